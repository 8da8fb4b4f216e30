/*
 * Runs AudioCacheService downloads against a local HTTP server with fixed responses: a normal
 * track, an HTML page, a 404 and a slow stream. Each test starts service intents and follows the
 * broadcasts from the service and its downloader. It then checks the files on disk and the cache
 * statuses. The server is created for each test on a free loopback port, and its handlers run on a
 * thread pool so a slow response doesn't hold up the others.
 */
package com.dalravik.djpengennangistapiisin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String ACTION = "com.dalravik.djpengennangistapiisin.AudioCache.action.";
    private static final String BROADCAST = "com.dalravik.djpengennangistapiisin.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.dalravik.djpengennangistapiisin.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dalravik.djpengennangistapiisin.extra.";
    /**
     * 200000 bytes, filled in setUp, so a download can be compared byte for byte and its size
     * checked against the progress total.
     */
    private static final byte[] AUDIO = new byte[200000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private TestServices.Broadcasts broadcasts;

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Before
    public void setUp() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port; url reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Without an executor the server handles exchanges on its one dispatcher thread, so the
        // slow stream would block the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> respond(exchange, 200, "audio/mpeg", AUDIO));
        server.createContext("/other.mp3", exchange -> respond(exchange, 200, "audio/mpeg", AUDIO));
        // The name ends in .mp3 but the content type is HTML, which the test expects to end in an
        // error.
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "audio/mpeg", new byte[0]));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 sends the response chunked, with no size given. 1000 chunks of 1 KiB
            // with 20 ms pauses take about 20 s, long enough to cancel mid-way.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        TestServices.reset();
        broadcasts = TestServices.Broadcasts.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "ERROR", DOWNLOADER + "ERROR", DOWNLOADER + "CANCELLED",
                DOWNLOADER + "PROGRESS");
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges, so the slow handler doesn't delay the
        // next test.
        server.stop(0);
    }

    private String url(String name) {
        // Uses the loopback host name and the port the server actually got.
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort() + "/" + name;
    }

    private Intent intent(String action, String uri) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadsATrackIntoTheCacheThenAnswersAlreadyInCacheAndDeletesIt() throws Exception {
        AudioCacheService service = TestServices.service(AudioCacheService.class);
        // A current cache file gives the service a name to save under, which the SAVED broadcast
        // below checks.
        service.setCurrent("downloads");
        TestServices.start(intent("DOWNLOAD", url("song.mp3")));
        Intent downloaded = broadcasts.next(BROADCAST + "DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(url("song.mp3"), downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The progress total equals the body's length, the size the server sent in its headers.
        assertEquals(AUDIO.length, broadcasts.next(DOWNLOADER + "PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertTrue(service.isCached(url("song.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url("song.mp3")).status);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals("downloads", broadcasts.next(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A second request for the same URL is answered from the cache, with the same path.
        TestServices.start(intent("DOWNLOAD", url("song.mp3")));
        assertEquals(path, broadcasts.next(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // the answer from the cache is no download, so the next one that ends saves and leaves the foreground
        TestServices.start(intent("DOWNLOAD", url("other.mp3")));
        assertEquals(url("other.mp3"), broadcasts.next(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("downloads", broadcasts.next(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // DELETE removes the file, clears the cached flag and sets the status back to READY.
        TestServices.start(intent("DELETE", url("song.mp3")));
        assertEquals(path, broadcasts.next(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url("song.mp3")));
        assertEquals(CacheItem.Status.READY, service.getItem(url("song.mp3")).status);
    }

    @Test
    public void anHtmlPageOrAnHttpErrorEndsInAnErrorAndLeavesNoFile() {
        // An HTML page and a 404 must both fail the same way.
        for (String name : new String[]{"page.mp3", "missing.mp3"}) {
            // start returns the service instance, which is used below to read its cache.
            AudioCacheService service = (AudioCacheService) TestServices.start(intent("DOWNLOAD", url(name)));
            Intent error = broadcasts.next(DOWNLOADER + "ERROR");
            // The message doubles as the assertion's text, so a failure shows what the downloader
            // said.
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            Intent cacheError = broadcasts.next(BROADCAST + "ERROR");
            // The service repeats the error under its own action, with the URL as FILE and the
            // same message.
            assertEquals(url(name), cacheError.getStringExtra(EXTRA + "FILE"));
            assertEquals(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), cacheError.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            String path = error.getStringExtra(EXTRA + "TO_PATH");
            // Polled, since the ERROR status isn't expected to be set yet when the broadcast
            // arrives.
            TestServices.await(() -> service.getItem(url(name)).status == CacheItem.Status.ERROR);
            // The .part name is checked as well as the final path, so no file of either name may
            // remain.
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
            assertFalse(service.isCached(url(name)));
        }
    }

    @Test
    public void cancelStopsADownloadUnderWayAndRemovesItsFile() {
        AudioCacheService service = (AudioCacheService) TestServices.start(intent("DOWNLOAD", url("slow.mp3")));
        // Waiting for the first PROGRESS makes sure the download is under way, and it gives the
        // target path.
        String path = broadcasts.next(DOWNLOADER + "PROGRESS").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(url("slow.mp3")).status);

        // Cancelling by URL broadcasts CANCELLED; the status turns CANCELLED later, hence the
        // poll.
        service.cancelDownload(url("slow.mp3"));
        broadcasts.next(DOWNLOADER + "CANCELLED");
        TestServices.await(() -> service.getItem(url("slow.mp3")).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }
}
