/*
 * Drives the "PuzzlerSDK" channel, checking puzzle zip downloads into the cache directory and the
 * puzzle pager that loadpuzzle opens. It also covers a page rebuilt from its arguments, a download
 * cut short, the bookmark, share and print taps, and the offline behaviour. Zips come from the
 * host on port 18471, which serves the same bytes as stubs/data/puzzles; one test runs its own
 * socket server that ends each response early. page() reads the HTML each page's WebView was given
 * through ShadowWebView. waitUntil() polls because downloads and page loads finish later than the
 * channel reply. leave() presses back until MainActivity is on top.
 */
package com.sollario.feedapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.feedapp.puzzle.PuzzleFragment;
import com.sollario.feedapp.puzzle.PuzzlePagerAdapter;
import com.sollario.reader_sdk.widget.PSViewPager;

import flutter.host.Host;
import flutter.host.PrintSpooler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PuzzlesTest {
    /**
     * item() appends a zip name to this base to form each puzzle's url.
     */
    private static final String URL = "http://127.0.0.1:18471/puzzles/";
    private final Host host = new Host(null);

    @Before
    public void start() {
        host.start();
    }

    /** Leaves the puzzles, so their pages stop taking print events. */
    @After
    public void leave() {
        while (!(host.top() instanceof MainActivity)) host.back();
    }

    private void waitUntil(BooleanSupplier done) {
        // Polls up to 200 times with a 20 ms wait, about four seconds, then asserts once more so a
        // timeout fails on the condition itself.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) host.waitFor(20);
        assertTrue(done.getAsBoolean());
    }

    private static Map<String, Object> item(String name, String zip, String id) {
        // puzzlerType reuses the name, and puzzleid is the id that later shows up as
        // data-puzzle-id in the page HTML.
        return Map.of("name", name, "url", URL + zip, "puzzlerType", name, "zipname", zip, "puzzleid", id);
    }

    private void loadPuzzles() {
        loadPuzzles(List.of(item("crossword", "crossword-1.zip", "c1"), item("sudoku", "sudoku-2.zip", "s2")));
    }

    private void loadPuzzles(List<Map<String, Object>> items) {
        // The colours are six hex digits without a leading '#', and position 0 shows the first
        // item.
        assertEquals("success true", host.call("PuzzlerSDK", "loadpuzzle", Map.of("puzzle", Map.of("items", items),
                "position", 0, "toolbarColor", "1a2b3c", "paletteName", "classic", "toolbarIconColor", "ffffff",
                "bottombarColor", "eeeeee", "bottombarIconColor", "333333", "fontName", "Georgia"), 0).text());
    }

    /** The HTML that page i's WebView was given, or null. */
    private String page(int i) {
        PSViewPager pager = (PSViewPager) host.find("viewPager");
        // This assumes the pager is on top and page i's fragment has been registered with its
        // view; otherwise it throws instead of returning null.
        View view = ((PuzzlePagerAdapter) pager.getAdapter()).getRegisteredFragment(i).getView();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        // The result stays null until the WebView has been given data, which is what the waitUntil
        // calls poll for.
        return data == null ? null : data.data;
    }

    private String count() {
        return ((TextView) host.find("tvCount")).getText().toString();
    }

    /** A puzzle host whose connections drop after the first bytes of the zip; the url of a zip there. */
    private static String cutShortUrl(String zip) throws IOException {
        // Port 0 takes any free port, with a backlog of 10, bound to loopback only.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Every connection is answered the same way, so a retry is cut short too. The loop
            // ends when accept or I/O throws.
            while (true) {
                try (Socket socket = server.accept()) {
                    // The request is read once and not parsed; reading it just lets the client
                    // finish sending before the reply.
                    socket.getInputStream().read(new byte[8192]);
                    // The chunk header announces 0x400, that is 1024, bytes but only "PK" follows.
                    // The socket then closes at the end of the try, so the body ends early.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\nPK").getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        });
        // As a daemon, the endless accept loop does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/puzzles/" + zip;
    }

    @Test
    public void downloadPuzzlesStoresTheZipInTheCache() throws Exception {
        File cached = new File(host.top().getCacheDir(), "crossword-1.zip");
        assertEquals("success true", host.call("PuzzlerSDK", "downloadPuzzles", Map.of("puzzleUrl", URL + "crossword-1.zip"), 0).text());
        byte[] served = Files.readAllBytes(Paths.get("stubs/data/puzzles/crossword-1.zip"));
        // A matching length is the sign that the asynchronous write has finished, so the bytes are
        // compared only after that.
        waitUntil(() -> cached.length() == served.length);
        assertArrayEquals(served, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void loadpuzzleWithoutArgumentsAnswersWithAnError() {
        // With null arguments the reply is an error and no puzzle screen opens.
        assertTrue(host.call("PuzzlerSDK", "loadpuzzle", null, 0).text().startsWith("error COULD NOT LOAD PUZZLE loadpuzzle"));
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void loadpuzzleOpensTwoFilledPagesThatNextAndPreviousPageThrough() {
        loadPuzzles();
        // Both pages must be filled before their data attributes are checked.
        waitUntil(() -> page(0) != null && page(1) != null);
        String zip = new File(host.top().getCacheDir(), "crossword-1.zip").getPath();
        // The page refers to the zip by its path in the cache directory and carries the puzzle id,
        // palette and keyboard flag as data attributes.
        assertTrue(page(0).contains("data-zip=\"" + zip + "\" data-puzzle-id=\"c1\" data-palette=\"classic\" data-force-keyboard-hidden=\"false\""));
        assertTrue(page(0).contains("font-family: 'Georgia'"));
        assertTrue(page(1).contains("data-puzzle-id=\"s2\""));
        assertEquals("Puzzle 1 of 2", count());
        // The first page has no previous button and the last page has no next button, so find
        // returns null for them.
        assertNull(host.find("linearPrev"));
        host.tap("linearNext");
        assertEquals("Puzzle 2 of 2", count());
        assertNull(host.find("linearNext"));
        host.tap("linearPrev");
        assertEquals("Puzzle 1 of 2", count());
    }

    @Test
    public void aPuzzlePageThatTheSystemRecreatesShowsItsPuzzle() {
        loadPuzzles();
        waitUntil(() -> page(0) != null);
        // the system recreates a fragment with its class's empty constructor and its arguments
        PuzzlePagerAdapter adapter = (PuzzlePagerAdapter) ((PSViewPager) host.find("viewPager")).getAdapter();
        // The empty constructor plus arguments copied from page 0 rebuild the fragment the way the
        // system does. The fragment must show its puzzle from those arguments alone.
        PuzzleFragment recreated = new PuzzleFragment();
        recreated.setArguments(adapter.getRegisteredFragment(0).getArguments());
        ((AppCompatActivity) host.top()).getSupportFragmentManager().beginTransaction().add(recreated, "recreated").commitNow();
        // The fragment's view is read right after commitNow, which attaches the fragment
        // synchronously.
        WebView webView = recreated.getView().findViewById(R.id.webview);
        waitUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("data-puzzle-id=\"c1\""));
    }

    @Test
    public void aDownloadCutShortLeavesNoPuzzleInTheCache() throws Exception {
        String url = cutShortUrl("cut-3.zip");
        File cached = new File(host.top().getCacheDir(), "cut-3.zip");
        host.call("PuzzlerSDK", "downloadPuzzles", Map.of("puzzleUrl", url), 0);
        CountDownLatch over = new CountDownLatch(1);
        // A task run on the serial executor runs after the tasks queued on it before, and await
        // gives that up to ten seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(over::countDown);    // runs once the download is over
        assertTrue(over.await(10, TimeUnit.SECONDS));
        // The truncated download must not leave a partial zip behind.
        assertFalse(cached.exists());

        // the puzzle screen says it has no puzzle
        loadPuzzles(List.of(Map.of("name", "cut", "url", url, "puzzlerType", "cut", "zipname", "cut-3.zip", "puzzleid", "x3")));
        // The wait ends on either the no-content text or a filled page, so the assertion below
        // decides which one happened rather than timing out.
        waitUntil(() -> host.find("noContentTv") != null || page(0) != null);
        assertNull(page(0));
        assertFalse(cached.exists());
    }

    @Test
    public void bookmarkFollowsDartsAnswerAndShareSendsThePuzzle() {
        // Dart answers true to isBookmark, so the first tap removes the bookmark and the second
        // adds it again.
        host.answer("PuzzlerSDK", "isBookmark", true);
        loadPuzzles();
        host.tap("imgBookmark");
        host.tap("imgBookmark");
        host.tap("imgShare");
        // The item reaches Dart as a JSON string inside the JSON arguments, so its quotes are
        // escaped and its slashes appear as \/.
        String crossword = " \"{\\\"name\\\":\\\"crossword\\\",\\\"url\\\":\\\"http:\\/\\/127.0.0.1:18471\\/puzzles\\/crossword-1.zip\\\"";
        List<String> log = host.dartLog;
        // Exactly four invokes are expected: isBookmark first, then removeBookmark and
        // bookmarkPuzzle from the two taps, then share.
        assertEquals(4, log.size());
        assertTrue(log.get(0).startsWith("invoke PuzzlerSDK isBookmark" + crossword));
        assertTrue(log.get(1).startsWith("invoke PuzzlerSDK removeBookmark" + crossword));
        assertTrue(log.get(2).startsWith("invoke PuzzlerSDK bookmarkPuzzle" + crossword));
        assertTrue(log.get(3).startsWith("invoke PuzzlerSDK share" + crossword));
    }

    @Test
    public void printStartsOnePrintJobForTheShownPuzzle() {
        loadPuzzles();
        // Moving to page 2 makes sudoku the shown puzzle.
        host.tap("linearNext");
        // PrintSpooler.jobs is shared by all tests, so only the jobs added after this count are
        // compared.
        int before = PrintSpooler.jobs.size();
        host.tap("imgPrint");
        // One job named "Feed Document" with A4 media.
        assertEquals(List.of("Feed Document ISO_A4"), PrintSpooler.jobs.subList(before, PrintSpooler.jobs.size()));
    }

    @Test
    public void withoutNetworkOnlyCachedPuzzlesOpenAndTheRestSayNoInternet() throws Exception {
        host.network(false);
        // Offline, downloadPuzzles shows a toast and writes no file.
        host.call("PuzzlerSDK", "downloadPuzzles", Map.of("puzzleUrl", URL + "sudoku-2.zip"), 0);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        File sudoku = new File(host.top().getCacheDir(), "sudoku-2.zip");
        assertFalse(sudoku.exists());
        // Putting only the crossword zip in the cache by hand means only page 0 has something to
        // open.
        Files.copy(Paths.get("stubs/data/puzzles/crossword-1.zip"), new File(host.top().getCacheDir(), "crossword-1.zip").toPath());
        // The reset makes the later toast check see the one raised by loadPuzzles, not the earlier
        // one from downloadPuzzles.
        ShadowToast.reset();
        loadPuzzles();
        waitUntil(() -> page(0) != null);
        assertNull(page(1));
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(sudoku.exists());
    }
}
