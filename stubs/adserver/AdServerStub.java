/*
 * Stand-in for the ad server (not the real service): a small HTTP server on this machine. It
 * serves each placement's settings from placements/<app_id>.json beside this file, answers the
 * tracking (/rec/...) and event (/event) calls with 200, and records every request it gets.
 * Run it on its own with: java -cp target/classes adserver.AdServerStub [port] [placements dir]
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class AdServerStub {
    private final File placementsDir;
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public AdServerStub(File placementsDir) {
        this.placementsDir = placementsDir;
    }

    /**
     * Starts listening on the loopback address; port 0 takes a free port.
     */
    public synchronized AdServerStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every request so far, as its path and query, in the order they came.
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Waits until a request whose path and query start with the prefix has come, and returns it;
     * null when none came in time.
     */
    public synchronized String awaitRequest(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (String request : requests) {
                if (request.startsWith(prefix)) {
                    return request;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            requests.add(path + (query != null ? "?" + query : ""));
            notifyAll();
        }
        int status = 200;
        byte[] body = new byte[0];
        if (path.equals("/getinfo")) {
            File file = new File(placementsDir, param(query, "app_id") + ".json");
            if (file.isFile() && file.getParentFile().equals(placementsDir)) {
                body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else {
                status = 404;
            }
        } else if (!path.startsWith("/rec/") && !path.equals("/event")) {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/adserver/placements");
        AdServerStub stub = new AdServerStub(dir.getAbsoluteFile()).start(port);
        System.out.println("ad server stand-in at " + stub.baseUrl() + " serving " + dir);
    }
}
