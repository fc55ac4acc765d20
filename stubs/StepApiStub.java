/*
 * Stand-in for the web service's step endpoint (Const.TURTLE_API_URL), which can't be had here.
 * It takes the form that MainActivity posts through WebUtil (TURTLE=1, activity_exec_date,
 * today_steps, distance) with its Cookie header, keeps the steps it was sent for each date and
 * answers with what it now holds for that date. Each post it took is also queued for tests.
 * Run by itself: java stubs/StepApiStub.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class StepApiStub {
    /** One post taken: its form fields and its Cookie header. */
    public record Post(Map<String, String> form, String cookie) {
    }

    public final BlockingQueue<Post> posts = new LinkedBlockingQueue<>();
    private final Map<String, String> stepsByDate = new ConcurrentHashMap<>();
    private final HttpServer server;

    private StepApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StepApiStub start(int port) throws IOException {
        return new StepApiStub(port);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String date = form.get("activity_exec_date");
        String steps = form.get("today_steps");
        int status = 400;
        String answer = "";
        if ("POST".equals(exchange.getRequestMethod()) && "1".equals(form.get("TURTLE")) && date != null && steps != null) {
            posts.add(new Post(form, exchange.getRequestHeaders().getFirst("Cookie")));
            stepsByDate.put(date, steps);
            status = 200;
            answer = stepsByDate.get(date);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StepApiStub stub = start(Integer.parseInt(args[0]));
        System.out.println("step endpoint stand-in on " + stub.url("/"));
    }
}
