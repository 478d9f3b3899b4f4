// Stand-in of the false-invoice check system, an outside system that the irew app submits invoices
// to and asks for their results. A small HTTP server on this machine: it is started with a port and
// a JSON file of the invoices that were really issued ([{invoice_code, invoice_no, amount}, ...]);
// POST /submit takes an invoice and answers a task number, POST /query answers whether that invoice
// is in the issued list with that amount ("1" genuine) or not ("2" false).
package checksystem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CheckSystemServer {

    private final JSONArray issued;
    private final Map<String, JSONObject> tasks = new ConcurrentHashMap<>();

    private CheckSystemServer(JSONArray issued) {
        this.issued = issued;
    }

    /** Starts the server on the port (0: any free one) with the issued invoices of the file. */
    public static HttpServer start(int port, Path issuedFile) throws IOException {
        CheckSystemServer system = new CheckSystemServer(JSON.parseArray(new String(Files.readAllBytes(issuedFile), StandardCharsets.UTF_8)));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/submit", exchange -> system.answer(exchange, system.submit(system.read(exchange))));
        server.createContext("/query", exchange -> system.answer(exchange, system.query(system.read(exchange))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("false-invoice check system on http://localhost:" + server.getAddress().getPort());
    }

    private JSONObject submit(JSONObject invoice) {
        String taskNo = UUID.randomUUID().toString();
        tasks.put(taskNo, invoice);
        JSONObject answer = new JSONObject();
        answer.put("code", "0");
        answer.put("task_no", taskNo);
        return answer;
    }

    private JSONObject query(JSONObject request) {
        JSONObject invoice = tasks.get(request.getString("task_no"));
        JSONObject answer = new JSONObject();
        if (invoice == null) {
            answer.put("code", "1");
            answer.put("message", "任务不存在");
            return answer;
        }
        boolean genuine = issued.stream().map(JSONObject.class::cast).anyMatch(one ->
                one.getString("invoice_code").equals(invoice.getString("invoice_code"))
                        && one.getString("invoice_no").equals(invoice.getString("invoice_no"))
                        && new BigDecimal(one.getString("amount")).compareTo(new BigDecimal(invoice.getString("amount"))) == 0);
        answer.put("code", "0");
        answer.put("check_result", genuine ? "1" : "2");
        return answer;
    }

    private JSONObject read(HttpExchange exchange) {
        return JSON.parseObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
    }

    private void answer(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
