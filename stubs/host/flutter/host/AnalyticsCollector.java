// Stand-in for the analytics collectors the app reports to (the obbeTro tracker's): an HTTP server on 127.0.0.1, at
// the port of the app's "obbetro_collector_url" setting, that answers 204 and keeps each request it receives.
package flutter.host;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsCollector {
    /** Each request received: "METHOD /path body". */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    public static synchronized void start(Context context) throws IOException {
        if (server != null) return;
        int id = context.getResources().getIdentifier("obbetro_collector_url", "string", context.getPackageName());
        URL url = new URL(context.getString(id));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }
}
