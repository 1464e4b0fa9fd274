// Stand-in of the Mojang profile API and of proxycheck.io (neither can be reached here), on the
// JDK's HTTP server on 127.0.0.1. The lookups are real, from two small files read at each request:
// profiles ("<name> <uuid>" a line) and proxies ("<ip> <yes|no> <risk>" a line).
// Start: mvn -q compile exec:java@web -Dexec.args="<port> <profiles file> <proxies file>"
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class WebServices {
    private WebServices() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("Mojang profile API and proxycheck.io stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts both services on the port (0 takes a free one). */
    public static HttpServer start(int port, Path profiles, Path proxies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/users/profiles/minecraft/", exchange -> {
            String name = lastSegment(exchange);
            String[] profile = find(profiles, name);
            if (profile == null) {
                answer(exchange, 204, null);
            } else {
                answer(exchange, 200, "{\"id\":\"" + profile[1].replace("-", "") + "\",\"name\":\"" + profile[0] + "\"}");
            }
        });
        server.createContext("/v2/", exchange -> {
            String ip = lastSegment(exchange);
            String[] proxy = find(proxies, ip);
            // Every lookup answers status ok, and the query string is ignored; the real
            // proxycheck.io can also answer with a warning, denied or error status.
            answer(exchange, 200, "{\"status\":\"ok\",\"" + ip + "\":{\"proxy\":\"" + (proxy == null ? "no" : proxy[1])
                    + "\",\"risk\":" + (proxy == null ? "0" : proxy[2]) + "}}");
        });
        server.start();
        return server;
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The line of the file whose first word is the key, in any case, split into words; null if none. */
    private static String[] find(Path file, String key) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equalsIgnoreCase(key)) {
                return words;
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
