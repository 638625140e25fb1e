/*
 * Stand-in for the school's server, which is outside code that can't be had here. It takes each
 * location report that TrackingService POSTs as JSON, prints it as one line and answers 200.
 * JDK only: java stubs/SchoolServer.java PORT (listens on 127.0.0.1).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SchoolServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            System.out.println("Bus " + field(body, "busId") + " at " + field(body, "latitude") + ", "
                    + field(body, "longitude") + " (accuracy " + field(body, "accuracy") + " m, speed "
                    + field(body, "speed") + " m/s, time " + field(body, "time") + ")");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("School server stand-in listening on http://127.0.0.1:" + port + "/");
    }

    /** The value of one top-level field of the report's flat JSON object, unquoted. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(json);
        if (!m.find()) {
            return "?";
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }
}
