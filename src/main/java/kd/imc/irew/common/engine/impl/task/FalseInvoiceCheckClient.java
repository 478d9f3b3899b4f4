/*
 * Shared HTTP client for the false-invoice check system, used by both submit and query. send walks
 * the log records, posts a JSON body built by the caller's function for each record in the
 * expected push status, and lets the caller's callback copy a successful answer into the record.
 * Every record is saved in one batch at the end. post opens a new connection for each record and
 * reads the base URL again each time.
 */
package kd.imc.irew.common.engine.impl.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 虚假发票查验系统的调用：地址取自设置 irew.falseinvoice.url。
 */
class FalseInvoiceCheckClient {

    private static final Log LOGGER = LogFactory.getLog(FalseInvoiceCheckClient.class);
    private static final String URL_KEY = "irew.falseinvoice.url";

    /**
     * 推送状态为 status 的记录逐条发送到 path，应答成功时交给 onAnswer；其他状态计为 error，
     * 被拒绝或无法连接计为 fail。处理后的记录全部保存。
     */
    static JSONObject send(DynamicObject[] logs, String status, String path, Function<DynamicObject, JSONObject> request,
                           BiConsumer<DynamicObject, JSONObject> onAnswer) {
        int success = 0;
        int fail = 0;
        int error = 0;
        for (DynamicObject log : logs) {
            // Records in any other status are counted and left unchanged, but they are still saved
            // with the rest.
            if (!status.equals(log.getString("push_status"))) {
                error++;
                continue;
            }
            try {
                JSONObject answer = post(path, request.apply(log));
                // Only code 0 counts as success; any other code stores the system's message on the
                // record.
                if ("0".equals(answer.getString("code"))) {
                    onAnswer.accept(log, answer);
                    success++;
                } else {
                    log.set("message", answer.getString("message"));
                    fail++;
                }
            } catch (IOException e) {
                // Connection failures, timeouts and HTTP error statuses surface as IOException,
                // which is recorded on the record instead of stopping the batch.
                LOGGER.error("虚假发票查验系统调用失败", e);
                log.set("message", e.getMessage());
                fail++;
            }
        }
        SaveServiceHelper.save(logs);
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("fail", fail);
        result.put("error", error);
        return result;
    }

    private static JSONObject post(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        connection.setRequestMethod("POST");
        // Connecting may take up to 5 seconds and reading up to 10 seconds; going over either ends
        // in an IOException.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes the scanner return the whole response body as one token.
            return JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            connection.disconnect();
        }
    }

    private static String url() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = FalseInvoiceCheckClient.class.getResourceAsStream("/irew.properties")) {
            if (in != null) {
                settings.load(in);
            }
        }
        // A system property overrides the classpath file. With neither, the URL text starts with
        // null, so opening it throws MalformedURLException, an IOException, and the record counts
        // as failed.
        return System.getProperty(URL_KEY, settings.getProperty(URL_KEY));
    }
}
