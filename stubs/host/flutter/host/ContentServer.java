// Stand-in for the publisher's content server: an HTTP server on 127.0.0.1, at the port of the app's
// "urls_reader_init" setting, that serves the files of stubs/data/reader under /reader/: the API-key check
// (/reader/init, keys in apikeys.txt), the config, an edition feed by its guid (/reader/editions/<guid>), a
// publication's edition feeds, newest first (/reader/publications/<pubGuid>), an edition folder as a zip
// (/reader/editions/<guid>.zip), a page image by name (/reader/pages/<file>), any other file.
package flutter.host;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {
    public static final File DATA = new File("stubs/data/reader");
    private static HttpServer server;

    public static synchronized void start(Context context) throws IOException {
        if (server != null) return;
        int id = context.getResources().getIdentifier("urls_reader_init", "string", context.getPackageName());
        URL url = new URL(context.getString(id));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext("/reader/", ContentServer::handle);
        server.start();
    }

    /** Stops serving, as a server that can't be reached; the next start serves again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/reader/".length());
        byte[] body = null;
        int status = 200;
        if (path.equals("init")) {
            String key = exchange.getRequestHeaders().getFirst("apiKey");
            boolean valid = key != null && Files.readAllLines(new File(DATA, "apikeys.txt").toPath()).contains(key);
            status = valid ? 200 : 401;
            body = ("{\"valid\": " + valid + "}").getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith(".zip")) {
            body = zip(new File(DATA, path.substring(0, path.length() - 4)));
        } else if (path.matches("editions/[^/.]+")) {
            body = feedWithGuid(path.substring("editions/".length()));
        } else if (path.startsWith("publications/")) {
            body = editionsOf(path.substring("publications/".length()));
        } else if (path.startsWith("pages/")) {
            File[] editions = new File(DATA, "editions").listFiles(File::isDirectory);
            for (File edition : editions == null ? new File[0] : editions) {
                body = read(new File(edition, path.substring("pages/".length())));
                if (body != null) break;
            }
        } else {
            body = read(new File(DATA, path));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Cache-Control", "max-age=300");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(File file) throws IOException {
        return file.isFile() && file.getCanonicalPath().startsWith(DATA.getCanonicalPath()) ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The JSON file of the data folder whose "guid" is this one. */
    private static byte[] feedWithGuid(String guid) throws IOException {
        for (JSONObject feed : feeds()) {
            if (guid.equals(feed.optString("guid"))) return feed.toString().getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The edition feeds of the data folder whose "pubGuid" is this one, newest first, as a JSON array. */
    private static byte[] editionsOf(String pubGuid) throws IOException {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        List<JSONObject> editions = new ArrayList<>();
        for (JSONObject feed : feeds()) {
            if (pubGuid.equals(feed.optString("pubGuid"))) editions.add(feed);
        }
        editions.sort(Comparator.comparing((JSONObject feed) -> LocalDate.parse(feed.optString("date"), format)).reversed());
        return new JSONArray(editions).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The JSON objects of the data folder. */
    private static List<JSONObject> feeds() throws IOException {
        List<JSONObject> found = new ArrayList<>();
        File[] feeds = DATA.listFiles((dir, name) -> name.endsWith(".json"));
        for (File feed : feeds == null ? new File[0] : feeds) {
            try {
                found.add(new JSONObject(new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // not a feed
            }
        }
        return found;
    }

    private static byte[] zip(File folder) throws IOException {
        File[] files = folder.isDirectory() ? folder.listFiles(File::isFile) : null;
        if (files == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
