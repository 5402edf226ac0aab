/*
 * Drives the app end to end under Robolectric. Each test sends an action to the BaseNativeBridge
 * plugin through the Page rule, then checks the JSON reply's code against the shadowed Android
 * service, or waits for the message the app pushes back to the page. Code 0 means success and 1
 * means failure. Several effects land asynchronously, so the tests poll with page.await, whose
 * lambda returns null for "not yet", rather than asserting right after the call.
 */
package com.obvetix.swallowtail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceResponse;

import com.obvetix.swallowtail.common.Constants;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule
    public final Page page = new Page();

    @Test
    public void exitAppRepliesThenFinishes() throws Exception {
        // The app replies before the activity finishes, so the reply and the still-running
        // activity are checked first and finishing is awaited after.
        assertEquals(0, page.call("BaseNativeBridge", "Exit_App", "[]").getInt("code"));
        assertFalse(page.activity.isFinishing());
        page.await(() -> page.activity.isFinishing() ? true : null);
    }

    @Test
    public void keyboardIsShownThenHidden() throws Exception {
        // Focus is put on the web view so the keyboard actions have a focused view to act on.
        shadowOf(page.activity).setCurrentFocus(page.webView);
        InputMethodManager imm = (InputMethodManager) page.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals(0, page.call("BaseNativeBridge", "Show_Keyboard", "[]").getInt("code"));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals(0, page.call("BaseNativeBridge", "Hide_Keyboard", "[]").getInt("code"));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void keyboardShownAndHiddenArePushedWhenTheVisibleFrameChanges() throws Exception {
        View root = page.activity.rootView;
        // A one-element array lets the anonymous view read a height the test changes later; 300 is
        // in dp and is scaled by density below.
        int[] keyboard = {300};
        // The host's part: the input method covers the bottom of the window's visible frame.
        page.activity.rootView = new View(page.activity) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect frame) {
                // The frame starts from the real root's frame and loses 300 dp worth of pixels at
                // the bottom, which the app reports back as 300.
                root.getWindowVisibleDisplayFrame(frame);
                frame.bottom -= (int) (keyboard[0] * getResources().getDisplayMetrics().density);
            }
        };
        try {
            // The listener sits on the original root's observer but measures through the replaced
            // activity.rootView, so dispatching here triggers it.
            root.getViewTreeObserver().dispatchOnGlobalLayout();
            assertEquals(300, page.awaitPush("Keyboard_Shown").getInt("data"));

            // A height of 0 leaves the frame whole, which the app reports as Keyboard_Hidden.
            keyboard[0] = 0;
            root.getViewTreeObserver().dispatchOnGlobalLayout();
            assertEquals(0, page.awaitPush("Keyboard_Hidden").getInt("code"));
        } finally {
            // Restored in finally, so the rule's own teardown sees the real root even when an
            // assertion fails.
            page.activity.rootView = root;
        }
    }

    @Test
    public void backKeyIsPushedToThePage() throws Exception {
        page.activity.onBackPressed();
        assertEquals(0, page.awaitPush("Navigate_Back").getInt("code"));
        // Only what is not a letter or digit is encoded.
        assertTrue(page.loadedUrls().contains("javascript:messageReceiver && messageReceiver.onMessage('Navigate_Back', '%7B%22code%22%3A0%7D')"));
        // The back key is handed to the page instead of closing the activity.
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void activityResultsReachThePageUnderTheirCorrelationId() throws Exception {
        // The correlationId extra names the push; on RESULT_OK the result extra becomes its data.
        Intent ok = new Intent().putExtra("correlationId", "c1").putExtra("result", "picked");
        page.activity.onActivityResult(1, Activity.RESULT_OK, ok);
        JSONObject result = page.awaitPush("c1");
        assertEquals(0, result.getInt("code"));
        assertEquals("picked", result.getString("data"));

        // A cancelled result is pushed with code 1 and the localized cancelled text; no result
        // extra is needed.
        page.activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("correlationId", "c2"));
        JSONObject cancelled = page.awaitPush("c2");
        assertEquals(1, cancelled.getInt("code"));
        assertEquals(page.activity.getString(R.string.operation_cancelled), cancelled.getString("msg"));
    }

    @Test
    public void permissionResultsReachThePluginThatAsked() throws Exception {
        int[] answered = {0};
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                answered[0] = requestCode;
            }
        };
        // The plugin asks with request code 7, but the activity receives whatever code Android
        // used, so the answer must be routed back to this plugin with 7 restored.
        page.appView.getPluginManager().getPlugin("BaseNativeBridge").cordova.requestPermission(plugin, 7, Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(7, answered[0]);
    }

    @Test
    public void appUrlsLoadTheirFileUnderTheCacheRoot() throws Exception {
        page.call("BaseNativeBridge", "start", "[]");
        File file = new File(Constants.filesRoot, "a/b.txt");
        file.getParentFile().mkdirs();
        Page.write(file, "hello".getBytes("UTF-8"));

        WebResourceResponse response = shadowOf(page.webView).getWebViewClient()
                .shouldInterceptRequest(page.webView, "app://com.obvetix.swallowtail/files/a/b.txt");
        assertEquals("hello", new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next());

        // A path with .. segments is left unmapped: remapUri returns the same Uri, so nothing
        // outside the root is served.
        Uri climbing = Uri.parse("app://com.obvetix.swallowtail/files/../../secret.txt");
        assertEquals(climbing, page.appView.getResourceApi().remapUri(climbing));
    }

    @Test
    public void dialCallsTheNumberUnlessResetOrEmpty() throws Exception {
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);

        // The arguments are a correlation id, an options object and the number; 10086 yields an
        // ACTION_CALL intent with tel:10086.
        assertEquals(0, page.call("BaseNativeBridge", "PhoneService_Dial", "['x', {}, '10086']").getInt("code"));
        assertEquals(Uri.parse("tel:10086"), page.nextStarted(Intent.ACTION_CALL).getData());

        // resetFlag true and an empty number both reply with success, but neither starts a call.
        assertEquals(0, page.call("BaseNativeBridge", "PhoneService_Dial", "['x', {resetFlag: true}, '10086']").getInt("code"));
        assertEquals(0, page.call("BaseNativeBridge", "PhoneService_Dial", "['x', {}, '']").getInt("code"));
        assertNull(page.nextStarted(Intent.ACTION_CALL));
    }

    @Test
    public void dialWithoutPermissionAnswersAnError() throws Exception {
        // CALL_PHONE is not granted here, so the reply is the permission error.
        page.assertWithoutPermission(page.call("BaseNativeBridge", "PhoneService_Dial", "['x', {}, '10086']"));
        assertNull(page.nextStarted(Intent.ACTION_CALL));
    }

    @Test
    public void vibrateVibratesForTheGivenTime() throws Exception {
        // The argument array [250] reaches VibrationService as its payload, and the shadow records
        // 250 ms.
        assertEquals(0, page.call("BaseNativeBridge", "VibrationService_Vibrate", "[250]").getInt("code"));
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) page.activity.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        assertEquals(250, vibrator.getMilliseconds());
    }
}
