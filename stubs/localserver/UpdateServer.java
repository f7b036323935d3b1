// Stand-in for the app's two update servers (JS bundles and app version; not reachable here), serving a local folder.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On 127.0.0.1, ephemeral port. GET /v1/jsFiles/PAGE announces the newest XC_PAGE_VERSION.js in
 * the folder (code 0) or answers {"code":1}; GET /NAME serves the folder's file NAME (404 if none).
 */
public class UpdateServer {
    private static final String JS_PREFIX = "/v1/jsFiles/";
    // The pattern the app uses to read page name and version from a bundle's file name.
    private static final Pattern JS_NAME = Pattern.compile("^.*?\\/?XC_(.*?)_(\\d*)\\.js$");

    private final File folder;
    private final HttpServer server;

    private UpdateServer(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static UpdateServer start(File folder) throws IOException {
        return new UpdateServer(folder);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath(); // percent-decoded, '+' kept
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", new byte[0]);
            } else if (path.startsWith(JS_PREFIX)) {
                send(exchange, 200, "application/json", announce(path.substring(JS_PREFIX.length()))
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path).getCanonicalFile();
                boolean inside = file.getPath().startsWith(folder.getPath() + File.separator);
                if (inside && file.isFile()) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private String announce(String page) {
        String best = null;
        long bestVersion = -1;
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher m = JS_NAME.matcher(name);
            // A name without digits has no version to announce.
            if (m.find() && m.group(1).equals(page) && !m.group(2).isEmpty()
                    && Long.parseLong(m.group(2)) > bestVersion) {
                best = name;
                bestVersion = Long.parseLong(m.group(2));
            }
        }
        if (best == null) {
            return "{\"code\":1}";
        }
        String url = (baseUrl() + "/" + best).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"code\":0,\"jsFile\":{\"timeStamp\":" + bestVersion + ",\"url\":\"" + url + "\"}}";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        System.out.println(start(folder).baseUrl());
    }
}
