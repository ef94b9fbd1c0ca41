package dk.cyvatec.JavaTunes;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: an HTTP server on 127.0.0.1 set as the JVM's http proxy, so the program's own
 * addresses reach it. A request is answered by the first page whose key its URI contains (a
 * byte[] body or an HttpHandler), else 404; every request is recorded as "METHOD uri body".
 * After stop() the proxy settings stay, so requests fail as without network.
 */
public class ProxyServer implements HttpHandler {
    /**
     * Insertion order decides which page wins when several keys occur in one URI, so add the more
     * specific key first.
     */
    public final Map<String, Object> pages = new LinkedHashMap<String, Object>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public ProxyServer() throws IOException {
        // Port 0 lets the system pick a free port, so parallel test runs never collide; the real
        // port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        // A pooled executor lets an HttpHandler page block without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    public ProxyServer page(String key, Object body) throws IOException {
        // Strings become UTF-8 bytes so handle only meets byte[] or HttpHandler; any other value
        // fails there with a ClassCastException.
        pages.put(key, body instanceof String ? ((String) body).getBytes("UTF-8") : body);
        return this;
    }

    public void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        // Recorded before matching, so 404 requests are listed too.
        requests.add(ex.getRequestMethod() + " " + uri + " "
                + new String(HttpClient.readAll(ex.getRequestBody()), "UTF-8"));
        for (Map.Entry<String, Object> e : pages.entrySet()) {
            if (uri.contains(e.getKey())) {
                if (e.getValue() instanceof HttpHandler) {
                    ((HttpHandler) e.getValue()).handle(ex);
                    return;
                }
                byte[] body = (byte[]) e.getValue();
                // An empty byte[] gives length 0, which HttpExchange sends as a chunked reply with
                // no data.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
                return;
            }
        }
        // Length -1 sends the 404 with no body at all.
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }

    public void stop() {
        server.stop(0);
    }
}
