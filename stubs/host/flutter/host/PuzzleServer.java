// Stand-in for the host that serves puzzle zips: an HTTP server on 127.0.0.1, at the port and path of the app's
// "puzzles_server_url" setting, serving the files of stubs/data/puzzles (404 for others).
package flutter.host;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts once per process, and later calls keep the first port and path. Every file is sent as
 * application/zip, whatever it holds.
 */
public class PuzzleServer {
    static final Path DIR = Paths.get("stubs/data/puzzles");
    private static HttpServer server;

    public static synchronized void start(Context context) throws IOException {
        if (server != null) return;
        int id = context.getResources().getIdentifier("puzzles_server_url", "string", context.getPackageName());
        URL url = new URL(context.getString(id));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            String name = exchange.getRequestURI().getPath().substring(url.getPath().length());
            Path file = DIR.resolve(name).normalize();
            if (name.isEmpty() || !file.startsWith(DIR) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }
}
