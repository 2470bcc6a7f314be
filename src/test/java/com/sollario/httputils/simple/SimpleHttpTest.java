/*
 * Runs SimplePoster, SimpleGetter and the older PS_HttpPosterV2 against a local JDK HttpServer
 * that echoes each request, then checks the responses and which listener fires on which thread.
 * run() installs a listener, starts the request and pumps Robolectric's main looper until an
 * answer or a cancellation arrives or five seconds pass. Pumping is needed because results are
 * posted to the main thread and would not be delivered otherwise. postV2 does the same for
 * PS_HttpPosterV2 and records every callback as a string.
 */
package com.sollario.httputils.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpPosterV2;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Pair;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleHttpTest {

    private HttpServer server;
    private String base;
    private SimpleResponse response;
    private boolean cancelled, onMainThread;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes method, content type, X-Token and body; /missing answers 404.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The parts are joined with | so a test can check method, content type, token and body
            // in one string. A header that was not sent prints as null.
            String echo = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "|" + exchange.getRequestHeaders().getFirst("X-Token") + "|" + body;
            // Two Set-Cookie headers with the same name let the tests see that both lines survive.
            exchange.getResponseHeaders().add("Set-Cookie", "a=1");
            exchange.getResponseHeaders().add("Set-Cookie", "b=2");
            byte[] out = echo.getBytes(StandardCharsets.UTF_8);
            // Only /missing answers 404; every other path answers 200 with the same echo.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void run(SimpleHttp http) throws InterruptedException {
        http.mListener = new SimpleHttp.HttpResponseListener() {
            @Override
            public void finished(SimpleResponse r) {
                response = r;
                // Records whether delivery happened on the main looper.
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
            }

            @Override
            public void cancelled() {
                cancelled = true;
            }
        };
        http.execute();
        // Each pass idles the main looper so posted callbacks run, then sleeps 10 ms to let the
        // background request progress. The loop exits as soon as either callback has fired.
        for (long end = System.currentTimeMillis() + 5000; response == null && !cancelled && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void postsJsonWithHeadersAndReturnsEveryHeaderLine() throws Exception {
        SimplePoster poster = new SimplePoster();
        poster.mUrl = base + "/login";
        poster.mJObject = new JSONObject().put("user", "ann");
        poster.mCustomHeaders = new HashMap<>();
        poster.mCustomHeaders.put("X-Token", "t1");
        run(poster);

        assertNotNull(response);
        assertTrue(onMainThread);
        assertEquals(200, response.mStatusCode);
        // The poster serialises mJObject and sends a JSON content type with a utf-8 charset.
        assertEquals("POST|application/json; charset=utf-8|t1|{\"user\":\"ann\"}", response.mContent);
        int cookies = 0;
        for (Pair<String, String> header : response.mHeaders) {
            if ("Set-Cookie".equalsIgnoreCase(header.getFirst())) cookies++;
        }
        // Both Set-Cookie lines come back as separate header pairs and are not merged into one.
        assertEquals(2, cookies);
    }

    @Test
    public void postsFormWithCustomContentType() throws Exception {
        SimplePoster poster = new SimplePoster();
        poster.mUrl = base + "/token";
        poster.mFormContent = new HashMap<>();
        poster.mFormContent.put("scope", "a b");
        poster.mCustomContentType = "application/x-www-form-urlencoded; charset=utf-8";
        run(poster);

        // The space in a form value is percent-encoded as %20 rather than +. No X-Token was set,
        // so the echo shows null in its place.
        assertEquals("POST|application/x-www-form-urlencoded; charset=utf-8|null|scope=a%20b", response.mContent);
    }

    @Test
    public void errorStatusReachesFinished() throws Exception {
        SimpleGetter getter = new SimpleGetter();
        getter.mUrl = base + "/missing";
        run(getter);

        assertEquals(404, response.mStatusCode);
        assertTrue(response.mContent.startsWith("GET|"));
    }

    @Test
    public void noServerReachesCancelled() throws Exception {
        SimpleGetter getter = new SimpleGetter();
        getter.mUrl = base + "/";
        // Stopping the server first leaves nothing listening on the port. The request cannot
        // connect, and the getter calls cancelled instead of finished.
        server.stop(0);
        run(getter);

        assertTrue(cancelled);
    }

    private static String where() {
        // Gives no prefix on the main thread and marks any other thread as background.
        return Looper.myLooper() == Looper.getMainLooper() ? "" : "background ";
    }

    /** The older PS_HttpPosterV2: what its listeners hear ("background" for a call off the main thread). */
    private List<String> postV2(String path) throws InterruptedException {
        List<String> heard = new CopyOnWriteArrayList<>();
        PS_HttpPosterV2 poster = new PS_HttpPosterV2(RuntimeEnvironment.getApplication(), base + path, new JSONObject(), new PS_HttpPosterV2.HttpPosterListener() {
            public void finished(String html) {
                heard.add(where() + "finished");
            }

            public void cancelled() {
                heard.add(where() + "cancelled");
            }

            public void failed(DownloaderException exception) {
                heard.add(where() + "failed " + exception.error());
            }
        });
        // The completion listener receives the cookie list; only its size is recorded, with no
        // thread prefix.
        poster.setCompletionListener((html, cookies) -> heard.add("cookies " + cookies.size()));
        poster.execute();
        // Waits until some entry is neither a background callback nor a cookie count, that is, a
        // main-thread answer, or until five seconds pass.
        for (long end = System.currentTimeMillis() + 5000; heard.stream().noneMatch(h -> !h.startsWith("background") && !h.startsWith("cookies"))
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return heard;
    }

    @Test
    public void posterV2AnswersOnceOnTheMainThread() throws Exception {
        // The lists are compared in order. The cookie count must come before finished, and each
        // must appear once. A 404 gives only failed with REQUEST_404, and with the server stopped
        // only failed with EXCEPTION. Any background entry would make a list unequal.
        assertEquals(Arrays.asList("cookies 2", "finished"), postV2("/login"));
        assertEquals(Collections.singletonList("failed REQUEST_404"), postV2("/missing"));
        server.stop(0);
        assertEquals(Collections.singletonList("failed EXCEPTION"), postV2("/login"));
    }
}
