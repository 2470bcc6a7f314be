// Stand-in for the consent SDK's servers (the consent script host and the consent log API): an HTTP server on
// 127.0.0.1, at the port of the app's "consent_log_url" setting, that serves the files under stubs/consent and answers
// each consent log POST with 200 (or the code a test sets); it keeps every request it receives and prints it to the
// start's output.
package flutter.host;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConsentHost {
    /** Each request received: "METHOD /path body". */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    /** The status code that each consent log POST is answered with. */
    public static volatile int logAnswer = 200;
    private static final Path ROOT = Paths.get("stubs/consent").toAbsolutePath().normalize();
    private static HttpServer server;
    private static volatile PrintStream out;

    public static synchronized void start(Context context, PrintStream printTo) throws IOException {
        out = printTo;
        if (server != null) return;
        int id = context.getResources().getIdentifier("consent_log_url", "string", context.getPackageName());
        URL url = new URL(context.getString(id));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + path + " " + body);
            Path file = ROOT.resolve(path.substring(1)).normalize();
            byte[] answer;
            int code = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                code = logAnswer;
                answer = "{}".getBytes(StandardCharsets.UTF_8);
            } else if (file.startsWith(ROOT) && Files.isRegularFile(file)) {
                answer = Files.readAllBytes(file);
            } else {
                code = 404;
                answer = "not found".getBytes(StandardCharsets.UTF_8);
            }
            if (out != null) out.println("consent host " + exchange.getRequestMethod() + " " + path + " " + code + " " + body);
            exchange.sendResponseHeaders(code, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }
}
