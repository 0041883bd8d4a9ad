// Stand-in for the CUE web services, on the JDK's own HTTP server (no dependencies; not part of the
// app). Run: java stubs/cue-server/CueServer.java <port> <feed.json>
//   GET  /feed/<apiKey>                 the feed file (re-read on every request), for any key
//   POST /scores {serviceId,deviceId,score}  -> {"id":n}; a device's later score replaces its earlier one
//   GET  /rank?serviceId=&deviceId=     -> {"rank":n,"of":m} (1 = highest score), 404 if no score
//   POST /forms, /videoboard, /tokens   stored and logged -> {"ok":true}
//   GET  /received?kind=scores|forms|videoboard|tokens  -> JSON array of the bodies received
//   GET  /media/<name>                  a file of the folder media/ beside the feed file
// Any path with a segment "fail" (e.g. /feed/fail) gets 500. Each request is logged on stdout.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CueServer {
    private static final List<String> KINDS = List.of("scores", "forms", "videoboard", "tokens");
    private static final Map<String, List<String>> received = new HashMap<>();
    /** serviceId -> deviceId -> latest score */
    private static final Map<String, Map<String, Double>> scores = new HashMap<>();
    private static int nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path feed = Path.of(args[1]);
        Path media = feed.toAbsolutePath().resolveSibling("media");
        KINDS.forEach(kind -> received.put(kind, new ArrayList<>()));
        // No executor is set, so requests are handled one at a time on the server's thread.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String kind = path.substring(1);
            int status;
            String answer;
            if (Arrays.asList(path.split("/")).contains("fail")) {
                status = 500;
                answer = "{\"error\":\"refused\"}";
            } else if (method.equals("GET") && path.startsWith("/feed/")) {
                status = 200;
                answer = Files.readString(feed);
            } else if (method.equals("GET") && path.startsWith("/media/")
                    && Files.isRegularFile(media.resolve(Path.of(path).getFileName()))) {
                byte[] file = Files.readAllBytes(media.resolve(Path.of(path).getFileName()));
                System.out.println(method + " " + path + " -> 200");
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
                return;
            } else if (method.equals("POST") && KINDS.contains(kind)) {
                received.get(kind).add(body);
                status = 200;
                answer = kind.equals("scores") ? "{\"id\":" + addScore(body) + "}" : "{\"ok\":true}";
                System.out.println("received " + kind + ": " + (body.length() > 200 ? body.substring(0, 200) + "..." : body));
            } else if (method.equals("GET") && path.equals("/rank")) {
                Map<String, Double> ofService = scores.getOrDefault(query.get("serviceId"), Map.of());
                Double mine = ofService.get(query.get("deviceId"));
                status = mine == null ? 404 : 200;
                answer = mine == null ? "{\"error\":\"no score\"}"
                        : "{\"rank\":" + (1 + ofService.values().stream().filter(s -> s > mine).count())
                        + ",\"of\":" + ofService.size() + "}";
            } else if (method.equals("GET") && path.equals("/received") && KINDS.contains(query.get("kind"))) {
                status = 200;
                answer = "[" + String.join(",", received.get(query.get("kind"))) + "]";
            } else {
                status = 404;
                answer = "{\"error\":\"not found\"}";
            }
            System.out.println(method + " " + path + " -> " + status);
            send(exchange, status, answer);
        });
        server.start();
        System.out.println("CueServer listening on http://localhost:" + port);
    }

    private static int addScore(String body) {
        scores.computeIfAbsent(field(body, "serviceId"), k -> new HashMap<>())
                .put(field(body, "deviceId"), Double.valueOf(field(body, "score")));
        return nextId++;
    }

    /** The value of key in a flat JSON object, strings without their quotes; null if absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
