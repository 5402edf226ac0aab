/*
 * Runs the bridge's upload, download and install actions against a local HttpServer. The server's
 * replies are chosen by path: a 408 on the first /retry, a redirect, a held-back /slow, a chunked
 * body, or a 500 for unknown paths. Bodies are fixed seeded bytes, so landed files can be compared
 * exactly. The tests read synchronous replies for immediate results and poll the pushes for
 * progress, completion and timeouts.
 */
package com.obvetix.swallowtail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.obvetix.swallowtail.common.Constants;
import com.obvetix.swallowtail.common.Util;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.plugins.RxJavaPlugins;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A server on 127.0.0.1, started by the test, stands for the app's server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Random seeded with the size gives the same bytes every time, so a downloaded file can be
     * compared byte for byte.
     */
    private static final byte[] SMALL = bytes(3000);
    private static final byte[] LARGE = bytes(50000);

    @Rule
    public final Page page = new Page();
    private HttpServer server;
    private String base;
    /**
     * volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String uploaded;
    /**
     * Counts /retry requests; only the first one gets a 408.
     */
    private int retried;
    /** Holds back the body of /slow until the test lets it go (5 s at most). */
    private final CountDownLatch release = new CountDownLatch(1);

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The request body is read fully before any reply, including for paths that ignore it.
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            byte[] reply;
            // retried++ == 0 is true only on the first /retry; the second falls through to the
            // upload branch below and is saved.
            if (path.equals("/retry") && retried++ == 0) {
                // The client may send the same request again after a 408.
                exchange.sendResponseHeaders(408, -1);
                exchange.close();
                return;
            } else if (path.equals("/redirect")) {
                // /redirect sends the client to /slow, so a redirected download also waits for the
                // release.
                exchange.getResponseHeaders().set("Location", "/slow");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            } else if (path.equals("/upload") || path.equals("/retry")) {
                uploaded = body.toString("UTF-8");
                reply = "{\"code\":0,\"data\":{\"saved\":true}}".getBytes("UTF-8");
            } else if (path.equals("/refused")) {
                reply = "{\"code\":1,\"msg\":\"refused\"}".getBytes("UTF-8");
            } else if (path.equals("/large")) {
                reply = LARGE;
            } else if (path.equals("/small") || path.equals("/chunked") || path.equals("/slow")
                    || path.equals("/android/swallowtail/app1/ch1/prod/1.0/app.apk")) {
                reply = SMALL;
            } else {
                // Any other path, such as /missing, answers 500, which the app reports as "Status
                // code:500".
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            // A length of 0 sends the body in chunks, of unknown length.
            exchange.sendResponseHeaders(200, path.equals("/chunked") ? 0 : reply.length);
            if (path.equals("/slow")) {
                try {
                    // await returns after 5 s even without countDown, so a test that never
                    // releases still ends.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void close() {
        // stop(0) shuts the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void uploadSendsFieldsAndFilesAndRepliesWithTheServersData() throws Exception {
        Page.write(new File(Constants.filesRoot, "up.txt"), "file content".getBytes("UTF-8"));
        // The arguments are the correlation id, options with the url, then the fields; a {scheme,
        // src} value is sent as a file part named after its file.
        JSONObject reply = page.call("BaseNativeBridge", "NetworkService_Upload", "['u1', {url: '" + base + "/upload'},"
                + " {note: 'hi', photo: {scheme: 'app', src: 'app://com.obvetix.swallowtail/files/up.txt'}}]");
        assertEquals(0, reply.getInt("code"));
        assertTrue(reply.getJSONObject("data").getBoolean("saved"));
        assertTrue(uploaded.contains("name=\"note\"") && uploaded.contains("hi"));
        assertTrue(uploaded.contains("filename=\"up.txt\"") && uploaded.contains("file content"));
        // Progress is pushed under u1, and the test waits for the push at 100 percent.
        page.awaitPush("u1", push -> push.optJSONObject("data") != null && push.optJSONObject("data").optInt("percent") == 100);
    }

    @Test
    public void uploadErrorsReachThePage() throws Exception {
        // A server reply with code 1 comes back in the synchronous reply, with the server's msg.
        JSONObject refused = page.call("BaseNativeBridge", "NetworkService_Upload", "['u2', {url: '" + base + "/refused'}, {note: 'hi'}]");
        assertEquals(1, refused.getInt("code"));
        assertEquals("refused", refused.getString("msg"));

        // send is used where the outcome is checked only as a push, here the 500 from /missing.
        page.send("BaseNativeBridge", "NetworkService_Upload", "['u3', {url: '" + base + "/missing'}, {note: 'hi'}]");
        assertEquals("Status code:500", page.awaitPush("u3").getString("msg"));
    }

    @Test
    public void uploadSentAgainByTheClientOrOfAnEmptyFileEndsAt100() throws Exception {
        Page.write(new File(Constants.filesRoot, "up.txt"), "file content".getBytes("UTF-8"));
        // The first attempt gets a 408, and the saved body proves the file part arrived on the
        // repeat.
        JSONObject reply = page.call("BaseNativeBridge", "NetworkService_Upload", "['r1', {url: '" + base + "/retry'},"
                + " {photo: {scheme: 'app', src: 'app://com.obvetix.swallowtail/files/up.txt'}}]");
        assertEquals(0, reply.getInt("code"));
        assertTrue(uploaded.contains("file content"));

        Page.write(new File(Constants.filesRoot, "empty.txt"), new byte[0]);
        // An empty file with a 1 s maxWaitTimeout must still reach 100 percent, and no timeout
        // error may follow.
        assertEquals(0, page.call("BaseNativeBridge", "NetworkService_Upload", "['e1', {url: '" + base + "/upload', maxWaitTimeout: 1},"
                + " {photo: {scheme: 'app', src: 'app://com.obvetix.swallowtail/files/empty.txt'}}]").getInt("code"));
        page.awaitPush("e1", push -> push.optJSONObject("data") != null && push.optJSONObject("data").optInt("percent") == 100);
        // The main looper runs on, as on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Waits 1.5 s, past the 1 s timeout, then requires every e1 push to have code 0.
        long end = System.currentTimeMillis() + 1500;
        page.await(() -> System.currentTimeMillis() > end ? true : null);
        for (JSONObject push : page.pushes("e1")) {
            assertEquals(push.toString(), 0, push.getInt("code"));
        }
    }

    @Test
    public void uploadWithResetFlagDeletesTheNamedFiles() throws Exception {
        File file = Page.write(new File(Constants.filesRoot, "old.txt"), "old".getBytes("UTF-8"));
        assertEquals(0, page.call("BaseNativeBridge", "NetworkService_Upload", "['u4', {resetFlag: true},"
                + " {photo: {scheme: 'app', src: 'app://com.obvetix.swallowtail/files/old.txt'}}]").getInt("code"));
        assertEquals(0, page.awaitPush("u4").getInt("code"));
        assertFalse(file.exists());
    }

    @Test
    public void downloadLandsTheWholeFileAndPushesItsAppUri() throws Exception {
        // Fixed-length, large and chunked bodies, the last with no length, must all land complete;
        // the final push holds percent 100 and the app URI under files/.
        for (String name : new String[] {"small", "large", "chunked"}) {
            assertEquals(0, page.call("BaseNativeBridge", "NetworkService_Download", "['" + name + "', {url: '" + base + "/" + name + "'}, '" + name + ".bin']").getInt("code"));
            JSONObject done = page.awaitPush(name, push -> push.optJSONObject("data") != null && push.optJSONObject("data").has("src")).getJSONObject("data");
            assertEquals(100, done.getInt("percent"));
            assertEquals("app://com.obvetix.swallowtail/files/" + name + ".bin", done.getString("src"));
            File file = Util.fromUri(Uri.parse(done.getString("src")));
            assertArrayEquals(name.equals("large") ? LARGE : SMALL, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void downloadThroughARedirectPushesTheFileOnceItHasLanded() throws Exception {
        page.send("BaseNativeBridge", "NetworkService_Download", "['r2', {url: '" + base + "/redirect'}, 'r.bin']");
        // For a second the /slow body is held back, so no push may appear while the file is still
        // on its way.
        long end = System.currentTimeMillis() + 1000;
        page.await(() -> System.currentTimeMillis() > end ? true : null);
        // Nothing is reported while the file is still on its way.
        assertTrue(page.pushes("r2").toString(), page.pushes("r2").isEmpty());
        release.countDown();
        JSONObject done = page.awaitPush("r2", push -> push.optJSONObject("data") != null && push.optJSONObject("data").has("src")).getJSONObject("data");
        assertArrayEquals(SMALL, Files.readAllBytes(Util.fromUri(Uri.parse(done.getString("src"))).toPath()));
    }

    @Test
    public void progressTimeoutsArePushedToThePageAndGoNoFurther() throws Exception {
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        // Collects errors that RxJava could not deliver; a timeout must reach the page instead of
        // this list.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            page.send("BaseNativeBridge", "NetworkService_Download", "['t1', {url: '" + base + "/slow', maxWaitTimeout: 1}, 't.bin']");
            // The 1 s progress timeout fires while /slow is held and is pushed with code 1.
            page.awaitPush("t1", push -> push.optInt("code") == 1);
            release.countDown();

            Page.write(new File(Constants.filesRoot, "up.txt"), "file content".getBytes("UTF-8"));
            // Binds a socket to get a free port, then closes it, so the upload targets a port
            // where nothing listens.
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                closedPort = socket.getLocalPort();
            }
            page.send("BaseNativeBridge", "NetworkService_Upload", "['t2', {url: 'http://127.0.0.1:" + closedPort + "/upload', maxWaitTimeout: 1},"
                    + " {photo: {scheme: 'app', src: 'app://com.obvetix.swallowtail/files/up.txt'}}]");
            // The timeout message names the limit, here "1 seconds".
            page.awaitPush("t2", push -> push.optString("msg").contains("1 seconds"));
            assertTrue(unhandled.toString(), unhandled.isEmpty());
        } finally {
            // Reset to null so later tests get RxJava's default handling.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    public void downloadErrorsReachThePage() throws Exception {
        // "../x.bin" is refused at once with code 1, before any request is made.
        JSONObject climbing = page.call("BaseNativeBridge", "NetworkService_Download", "['d1', {url: '" + base + "/small'}, '../x.bin']");
        assertEquals(1, climbing.getInt("code"));

        page.send("BaseNativeBridge", "NetworkService_Download", "['d2', {url: '" + base + "/missing'}, 'y.bin']");
        assertEquals("Status code:500", page.awaitPush("d2").getString("msg"));
        // A failed download leaves no file behind.
        assertFalse(new File(Constants.filesRoot, "y.bin").exists());
    }

    @Test
    public void installDownloadsThisScaffoldsPackageAndOpensTheInstallerOnce() throws Exception {
        // Only the build whose scaffold is swallowtail is used; its URL is base +
        // /android/swallowtail/app1/ch1/prod/1.0/app.apk, built from platform, scaffold,
        // applicationId, appChannelId, profile, version and package.
        page.send("BaseNativeBridge", "NetworkService_Install", "['i1', '" + base + "', {buildOutputs: ["
                + "{scaffold: 'other', softwarePackage: 'other.apk'}, {scaffold: 'swallowtail', softwarePackage: 'app.apk'}],"
                + " platform: 'android', applicationId: 'app1', appChannelId: 'ch1', profile: 'prod', version: '1.0'}, {}]");
        Intent installer = page.await(() -> page.nextStarted(Intent.ACTION_VIEW));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI for app.apk under root, with the package archive MIME
        // type.
        assertEquals(Uri.parse("content://com.obvetix.swallowtail/root/app.apk"), installer.getData());
        assertArrayEquals(SMALL, Files.readAllBytes(new File(Constants.root, "app.apk").toPath()));
        page.awaitPush("i1", push -> push.optJSONObject("data") != null && push.optJSONObject("data").has("src"));
        // After the final push no second installer is opened.
        assertNull(page.nextStarted(Intent.ACTION_VIEW));
    }

    @Test
    public void installWithoutABuildForThisScaffoldAnswersAnError() throws Exception {
        // With no build for swallowtail the reply is code 1 with the softwarepackage_no_value
        // text, and nothing is downloaded.
        JSONObject reply = page.call("BaseNativeBridge", "NetworkService_Install", "['i2', '" + base + "', {buildOutputs: ["
                + "{scaffold: 'other', softwarePackage: 'other.apk'}], platform: 'android'}, {}]");
        assertEquals(1, reply.getInt("code"));
        assertEquals(page.activity.getString(R.string.softwarepackage_no_value), reply.getString("msg"));
    }
}
