// Stand-in for the health-card platform server, which can't be had here; tests only.
// A POST on one of HttpUtils' six paths is answered 200 with a JSON object of the path and the
// form fields it received; any other request gets 404.
package com.melrevik.ehelathcardsdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformServer {
    private static final List<String> PATHS = Arrays.asList(HttpUtils.url_register, HttpUtils.url_alterinfo,
            HttpUtils.url_close, HttpUtils.url_query, HttpUtils.url_generate, HttpUtils.url_verify);

    private final HttpServer server;
    /** What each answered request received: its path and its fields. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give sdk_seturl: scheme, host and port, no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer = new byte[0];
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && PATHS.contains(path)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JSONObject json = new JSONObject().put("path", path);
                for (String field : body.split("&")) {
                    String[] kv = field.split("=", 2);
                    json.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                received.add(json);
                answer = json.toString().getBytes(StandardCharsets.UTF_8);
                status = 200;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
