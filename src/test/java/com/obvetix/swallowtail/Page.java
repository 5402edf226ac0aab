/*
 * Drives the app from the page's side in tests. before() starts MainActivity, reads Cordova's
 * appView by reflection, signals the launch page by hand, then fetches the bridge object and its
 * secret. It returns once the application lists six services. send() and call() go through the
 * bridge's exec, and await() runs the main looper while draining the bridge's queue, so read() can
 * file JSON replies under their callback ids. Pushes are parsed from the static URL list that
 * RecordingWebView keeps. after() winds the activity down, and every call in between needs
 * before() to have run.
 */
package com.obvetix.swallowtail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page's side of the app for tests, as a rule: MainActivity started under Robolectric before
 * each test and destroyed after it, and calls made through Cordova's bridge (the _cordovaNative
 * interface, with the secret cordova.js gets from the "gap_init" prompt). Replies are read back
 * from the bridge's message queue, and pushes from the javascript: URLs the WebView loads.
 */
public class Page extends ExternalResource {
    /**
     * Group 1 is the name or correlation key and group 2 the URL-encoded JSON. For example,
     * "javascript:messageReceiver && messageReceiver.onMessage('scan', '%7B%7D')" gives key "scan"
     * and payload "{}". A quote inside either argument makes the whole URL fail to match.
     */
    private static final Pattern PUSH = Pattern.compile("javascript:messageReceiver && messageReceiver\\.on(?:Correlated)?Message\\('([^']*)', '([^']*)'\\)");

    private ActivityController<MainActivity> controller;
    public MainActivity activity;
    public CordovaWebView appView;
    public WebView webView;
    private ExposedJsApi bridge;
    private int secret;
    /**
     * Filled only by read() and looked up by callback id; entries are never removed, so a second
     * lookup of an id finds the same reply.
     */
    private final Map<String, JSONObject> replies = new HashMap<>();
    /**
     * One counter for all services, so ids stay unique: a call to "File" and then one to "Phone"
     * give "File1" and "Phone2".
     */
    private int callbackId;

    /** The host's part: storage is mounted and native libraries have a folder, as on a device. */
    public static class App extends SwallowTailApplication {
        @Override
        public void onCreate() {
            try {
                // FileProvider keeps the roots of the first app it served; each test's app has its own.
                Field cache = FileProvider.class.getDeclaredField("sCache");
                cache.setAccessible(true);
                ((Map<?, ?>) cache.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                // A failure here stops the app's creation instead of letting FileProvider serve
                // the previous app's roots.
                throw new IllegalStateException(e);
            }
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            getApplicationInfo().nativeLibraryDir = new File(getApplicationInfo().dataDir, "lib").getPath();
            // Runs last, so the parent's start-up already sees mounted storage and the lib path.
            super.onCreate();
        }
    }

    /** Keeps every URL the WebView loads, the pushes to the page among them. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, because Robolectric creates the shadow and Page never holds it. A copy-on-write
         * list lets pushes() iterate while URLs are added.
         */
        static final List<String> urls = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    @Override
    protected void before() throws Exception {
        // The static list outlives each Page, so without this a test would match the previous
        // test's pushes.
        RecordingWebView.urls.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        // appView is a field of CordovaActivity that the test reads by reflection.
        this.appView = (CordovaWebView) appView.get(activity);
        webView = (WebView) this.appView.getView();
        ShadowWebView shadow = Shadow.extract(webView);
        String launchUrl = "file:///android_asset/www/index.html";
        // The shadow loads no page, so the WebViewClient is told of the launch page's start and
        // finish by hand.
        shadow.getWebViewClient().onPageStarted(webView, launchUrl, null);
        shadow.getWebViewClient().onPageFinished(webView, launchUrl);
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
        JsPromptResult result = new JsPromptResult(r -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, launchUrl, "", "gap_init:0", result);
        // The prompt's answer lands in result; if none is given, parseInt throws and the test's
        // setup fails.
        secret = Integer.parseInt(result.getStringResult());
        // await() waits for a non-null value, so the check maps "not yet" to null. Six is the
        // number of services StartTest expects.
        await(() -> SwallowTailApplication.getInstance().getServiceList().size() >= 6 ? true : null);
    }

    /** Calls a plugin's action as cordova.exec does; args is the JSON array of arguments. */
    public JSONObject call(String service, String action, String args) throws Exception {
        String id = send(service, action, args);
        // This gives null until read() has stored a reply for this id, so await() keeps polling.
        return await(() -> replies.get(id));
    }

    /** Calls a plugin's action without waiting for its reply; returns the callback id. */
    public String send(String service, String action, String args) throws Exception {
        String id = service + (++callbackId);
        // exec can return messages that are already queued; reading them now keeps a reply
        // produced during the call from being missed.
        read(bridge.exec(secret, service, action, id, args));
        return id;
    }

    /** Waits for a push to the page under this name or correlationId that the test accepts. */
    public JSONObject awaitPush(String key, Predicate<JSONObject> accept) throws Exception {
        // Every turn rescans all recorded URLs, so a push loaded before the wait began is still
        // found. The first accepted push in load order wins.
        return await(() -> {
            for (JSONObject push : pushes(key)) {
                if (accept.test(push)) {
                    return push;
                }
            }
            return null;
        });
    }

    public JSONObject awaitPush(String key) throws Exception {
        return awaitPush(key, push -> true);
    }

    public List<JSONObject> pushes(String key) throws Exception {
        List<JSONObject> pushes = new ArrayList<>();
        for (String url : RecordingWebView.urls) {
            Matcher matcher = PUSH.matcher(url);
            if (matcher.matches() && matcher.group(1).equals(key)) {
                // URLDecoder also turns '+' into a space; a payload that is not a JSON object
                // throws here.
                pushes.add(new JSONObject(URLDecoder.decode(matcher.group(2), "UTF-8")));
            }
        }
        return pushes;
    }

    /** The next activity started with this action, passing over the others (permission requests). */
    public Intent nextStarted(String action) {
        // getNextStartedActivity consumes each intent, so the intents passed over are gone for
        // later calls. The loop gives null once the queue is empty.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    public List<String> loadedUrls() {
        // This is the live shared list, not a copy.
        return RecordingWebView.urls;
    }

    /** Runs the main looper, with its clock, until the condition gives a value (10 s at most). */
    public <T> T await(Callable<T> condition) throws Exception {
        // A collection while a reply is pending, as a device has often, must not lose it. One is
        // enough; one on every turn would starve the threads that do the work on a single core.
        System.gc();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock on 10 ms and runs the tasks that fall due, delayed
            // posts among them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // bridge is null until before() has fetched it.
            if (bridge != null) {
                read(bridge.retrieveJsMessages(secret, false));
            }
            T value = condition.call();
            if (value != null) {
                return value;
            }
            // The pause gives the threads doing the work time to run between polls.
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    /** Cordova's packed messages: "LEN S01 callbackId payload" for each plugin result. */
    private void read(String messages) throws Exception {
        while (messages != null && !messages.isEmpty()) {
            int space = messages.indexOf(' ');
            // LEN counts the characters after the first space. For "9 S01 id {}", space is 1 and
            // end is 1 + 1 + 9 = 11, so the body is "S01 id {}" and the reply {} is stored under
            // "id".
            int end = space + 1 + Integer.parseInt(messages.substring(0, space));
            String[] parts = messages.substring(space + 1, end).split(" ", 3);
            // The status part is not checked. A payload that is not an object is dropped, so
            // call() on such an action times out.
            if (parts.length == 3 && parts[2].startsWith("{")) {
                replies.put(parts[1], new JSONObject(parts[2]));
            }
            messages = messages.substring(end);
        }
    }

    @Override
    protected void after() {
        // Lifecycle steps in the order Android runs them.
        controller.pause().stop().destroy();
    }

    /**
     * Overwrites the file and returns it, so a test can build and use it in one expression.
     */
    public static File write(File file, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** The reply a service gives when the app lacks a permission the job needs. */
    public void assertWithoutPermission(JSONObject reply) throws Exception {
        // Checks the code 1 and the localized text that services give without a needed permission.
        assertEquals(1, reply.getInt("code"));
        assertEquals(activity.getString(R.string.operation_without_permission), reply.getString("msg"));
    }
}
