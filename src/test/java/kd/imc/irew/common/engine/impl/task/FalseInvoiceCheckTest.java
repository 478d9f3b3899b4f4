/*
 * Checks the false-invoice log flow against a local HTTP check service. The service is started for
 * each test on a free port and fed a temp JSON file listing one issued invoice, and its address
 * reaches the code through a system property. Logs are saved directly and read back as invoice
 * no:push status:check result. Resubmit and requery act on logs selected in the list, and the
 * audit task runs both in one call.
 */
package kd.imc.irew.common.engine.impl.task;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import checksystem.CheckSystemServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.MemoryStore;
import kd.imc.irew.HostTestCase;
import kd.imc.irew.schedule.invoiceaudit.InputInvoiceAuditTask;

/** False-invoice checks from the log list and the task, through the check system's stand-in. */
public class FalseInvoiceCheckTest extends HostTestCase {

    private HttpServer server;

    @Before
    public void startCheckSystem() throws Exception {
        Path issued = Files.createTempFile("issued", ".json");
        // Only code 044001, number 0001, amount 100.00 is known, so log 0001 at 100 checks as
        // result 1 and the others as 2.
        Files.write(issued, "[{\"invoice_code\":\"044001\",\"invoice_no\":\"0001\",\"amount\":\"100.00\"}]".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        server = CheckSystemServer.start(0, issued);
        System.setProperty("irew.falseinvoice.url", "http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void stopCheckSystem() {
        // Stopping the server and clearing the property keep one test's service out of the next.
        server.stop(0);
        System.clearProperty("irew.falseinvoice.url");
    }

    private static DynamicObject log(String invoiceNo, String amount, String pushStatus) {
        // The serial is S plus the invoice number; code and issue date are the same for every log.
        return save("irew_false_check_log", "serial_no", "S" + invoiceNo, "invoice_code", "044001", "invoice_no", invoiceNo,
                "amount", amount, "issue_date", new Date(), "push_status", pushStatus);
    }

    private static List<String> states() {
        return MemoryStore.load("irew_false_check_log").stream()
                .map(l -> l.getString("invoice_no") + ":" + l.getString("push_status") + ":" + l.getString("check_result"))
                .collect(Collectors.toList());
    }

    @Test
    public void logListResubmitsAndRequeriesTheSelectedLogs() {
        DynamicObject genuine = log("0001", "100", "0");
        DynamicObject forged = log("0002", "100", "0");
        DynamicObject done = log("0003", "50", "2");
        FormView list = openList("irew_false_check_log");
        list.clickItem("resubmit");
        assertEquals("tip: 请先选中行再操作。", list.getNotifications().get(0));

        // Resubmit takes the two status 0 logs and skips 0003 at status 2. Requery then takes
        // those two, now pushed, and again skips 0003, which ends with no result.
        list.selectRows(genuine.getPkValue(), forged.getPkValue(), done.getPkValue());
        list.clickItem("resubmit");
        assertEquals("success: 成功执行2条，失败0条，1条状态不为未推送。", list.getNotifications().get(1));
        list.clickItem("requery");
        assertEquals("success: 成功执行2条，失败0条，1条状态不为已推送。", list.getNotifications().get(2));
        assertEquals(Arrays.asList("0001:2:1", "0002:2:2", "0003:2:null"), states());
    }

    @Test
    public void logsCountAsFailedWhileTheCheckSystemIsDown() {
        DynamicObject unpushed = log("0001", "100", "0");
        DynamicObject pushed = log("0002", "100", "1");
        // The service does not know this task number, so requery fails and stores the service's
        // message.
        pushed.set("task_no", "unknown-task");
        MemoryStore.save(pushed);
        FormView list = openList("irew_false_check_log");
        list.selectRows(pushed.getPkValue());
        list.clickItem("requery");
        assertEquals("success: 成功执行0条，失败1条，0条状态不为已推送。", list.getNotifications().get(0));
        assertEquals("任务不存在", MemoryStore.loadSingle(pushed.getPkValue(), "irew_false_check_log").getString("message"));

        // With the service stopped, resubmit fails and the log stays at status 0 with no result.
        server.stop(0);
        list.selectRows(unpushed.getPkValue());
        list.clickItem("resubmit");
        assertEquals("success: 成功执行0条，失败1条，0条状态不为未推送。", list.getNotifications().get(1));
        assertEquals(Arrays.asList("0001:0:null", "0002:1:null"), states());
    }

    @Test
    public void scheduledTaskSubmitsThenQueriesTheLogs() {
        log("0001", "100", "0");
        log("0002", "99", "0");
        // One run submits and then queries; 0002 differs from the issued invoice only in amount,
        // 99 against 100, and checks as 2.
        new InputInvoiceAuditTask().execute(null, Collections.emptyMap());
        assertEquals(Arrays.asList("0001:2:1", "0002:2:2"), states());
    }
}
