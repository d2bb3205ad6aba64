package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the datahub server (config and collection upload), plain JDK, for the tests and the
 * example. GET /collection/config?appId=ID answers {"data": ...} with that app id's entry of the JSON
 * file given at start, 404 for an app id the file lacks. POST /collection/upload takes a JSON array
 * of events, prints each on a line and keeps it in {@link #events}.
 * Alone: java stubs/DatahubStub.java PORT CONFIG_FILE
 */
public class DatahubStub {
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final AtomicInteger configRequests = new AtomicInteger();
    public final String url;
    private final Map<String, String> config = new HashMap<>();

    public DatahubStub(int port, String configFile) throws IOException {
        List<String> apps = elements(new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
        for (int i = 0; i + 1 < apps.size(); i += 2) {
            config.put(apps.get(i).replace("\"", ""), apps.get(i + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/collection/config", exchange -> {
            configRequests.incrementAndGet();
            String query = exchange.getRequestURI().getQuery();
            String data = config.get(query == null ? "" : query.replaceFirst("^appId=", ""));
            answer(exchange, data == null ? 404 : 200, data == null ? "" : "{\"data\":" + data + "}");
        });
        server.createContext("/collection/upload", exchange -> {
            for (String event : elements(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))) {
                System.out.println(event);
                events.add(event);
            }
            answer(exchange, 200, "{}");
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The top-level items of a JSON array, or of an object as key, value, key, value..., as text.
     */
    static List<String> elements(String json) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            inString = c == '"';
            if ((c == '{' || c == '[') && ++depth == 1) {
                start = i + 1;
            }
            boolean closed = (c == '}' || c == ']') && --depth == 0;
            if (closed || depth == 1 && (c == ',' || c == ':')) {
                String item = json.substring(start, i).trim();
                if (!item.isEmpty()) {
                    items.add(item);
                }
                start = i + 1;
            }
        }
        return items;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("datahub stand-in at " + new DatahubStub(Integer.parseInt(args[0]), args[1]).url);
    }
}
