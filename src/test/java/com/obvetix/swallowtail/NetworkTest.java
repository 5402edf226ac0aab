package com.obvetix.swallowtail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.obvetix.swallowtail.common.Constants;
import com.obvetix.swallowtail.common.Util;
import com.sun.net.httpserver.HttpServer;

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
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

/** A server on 127.0.0.1, started by the test, stands for the app's server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private static final byte[] SMALL = bytes(3000);
    private static final byte[] LARGE = bytes(50000);

    @Rule
    public final Page page = new Page();
    private HttpServer server;
    private String base;
    private volatile String uploaded;

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Before
    public void open() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            byte[] reply;
            if (path.equals("/upload")) {
                uploaded = body.toString("UTF-8");
                reply = "{\"code\":0,\"data\":{\"saved\":true}}".getBytes("UTF-8");
            } else if (path.equals("/refused")) {
                reply = "{\"code\":1,\"msg\":\"refused\"}".getBytes("UTF-8");
            } else if (path.equals("/large")) {
                reply = LARGE;
            } else if (path.equals("/small") || path.equals("/android/swallowtail/app1/ch1/prod/1.0/app.apk")) {
                reply = SMALL;
            } else {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void close() {
        server.stop(0);
    }

    @Test
    public void uploadSendsFieldsAndFilesAndRepliesWithTheServersData() throws Exception {
        Page.write(new File(Constants.filesRoot, "up.txt"), "file content".getBytes("UTF-8"));
        JSONObject reply = page.call("BaseNativeBridge", "NetworkService_Upload", "['u1', {url: '" + base + "/upload'},"
                + " {note: 'hi', photo: {scheme: 'app', src: 'app://com.obvetix.swallowtail/files/up.txt'}}]");
        assertEquals(0, reply.getInt("code"));
        assertTrue(reply.getJSONObject("data").getBoolean("saved"));
        assertTrue(uploaded.contains("name=\"note\"") && uploaded.contains("hi"));
        assertTrue(uploaded.contains("filename=\"up.txt\"") && uploaded.contains("file content"));
        page.awaitPush("u1", push -> push.optJSONObject("data") != null && push.optJSONObject("data").optInt("percent") == 100);
    }

    @Test
    public void uploadErrorsReachThePage() throws Exception {
        JSONObject refused = page.call("BaseNativeBridge", "NetworkService_Upload", "['u2', {url: '" + base + "/refused'}, {note: 'hi'}]");
        assertEquals(1, refused.getInt("code"));
        assertEquals("refused", refused.getString("msg"));

        page.send("BaseNativeBridge", "NetworkService_Upload", "['u3', {url: '" + base + "/missing'}, {note: 'hi'}]");
        assertEquals("Status code:500", page.awaitPush("u3").getString("msg"));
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
        for (String name : new String[] {"small", "large"}) {
            page.send("BaseNativeBridge", "NetworkService_Download", "['" + name + "', {url: '" + base + "/" + name + "'}, '" + name + ".bin']");
            JSONObject done = page.awaitPush(name, push -> push.optJSONObject("data") != null && push.optJSONObject("data").has("src")).getJSONObject("data");
            assertEquals(100, done.getInt("percent"));
            assertEquals("app://com.obvetix.swallowtail/files/" + name + ".bin", done.getString("src"));
            File file = Util.fromUri(Uri.parse(done.getString("src")));
            assertArrayEquals(name.equals("small") ? SMALL : LARGE, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void downloadErrorsReachThePage() throws Exception {
        JSONObject climbing = page.call("BaseNativeBridge", "NetworkService_Download", "['d1', {url: '" + base + "/small'}, '../x.bin']");
        assertEquals(1, climbing.getInt("code"));

        page.send("BaseNativeBridge", "NetworkService_Download", "['d2', {url: '" + base + "/missing'}, 'y.bin']");
        assertEquals("Status code:500", page.awaitPush("d2").getString("msg"));
        assertFalse(new File(Constants.filesRoot, "y.bin").exists());
    }

    @Test
    public void installDownloadsThisScaffoldsPackageAndOpensTheInstallerOnce() throws Exception {
        page.send("BaseNativeBridge", "NetworkService_Install", "['i1', '" + base + "', {buildOutputs: ["
                + "{scaffold: 'other', softwarePackage: 'other.apk'}, {scaffold: 'swallowtail', softwarePackage: 'app.apk'}],"
                + " platform: 'android', applicationId: 'app1', appChannelId: 'ch1', profile: 'prod', version: '1.0'}, {}]");
        Intent installer = page.await(() -> page.nextStarted(Intent.ACTION_VIEW));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.parse("content://com.obvetix.swallowtail/root/app.apk"), installer.getData());
        assertArrayEquals(SMALL, Files.readAllBytes(new File(Constants.root, "app.apk").toPath()));
        page.awaitPush("i1", push -> push.optJSONObject("data") != null && push.optJSONObject("data").has("src"));
        assertNull(page.nextStarted(Intent.ACTION_VIEW));
    }

    @Test
    public void installWithoutABuildForThisScaffoldAnswersAnError() throws Exception {
        JSONObject reply = page.call("BaseNativeBridge", "NetworkService_Install", "['i2', '" + base + "', {buildOutputs: ["
                + "{scaffold: 'other', softwarePackage: 'other.apk'}], platform: 'android'}, {}]");
        assertEquals(1, reply.getInt("code"));
        assertEquals(page.activity.getString(R.string.softwarepackage_no_value), reply.getString("msg"));
    }
}
