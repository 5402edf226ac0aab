package com.obvetix.swallowtail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvetix.swallowtail.common.Constants;
import com.obvetix.swallowtail.common.Util;
import com.obvetix.swallowtail.media.PreviewImageActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Fixed bytes that the tests compare byte for byte after each copy.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    @Rule
    public final Page page = new Page();

    private void grantMedia() {
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Waits for the photo's reply to the page and checks it names the file holding the photo. */
    private void assertPhotoReply(String correlationId) throws Exception {
        // Util.fromUri maps the app URI back to the file, whose bytes must equal PHOTO exactly.
        JSONObject data = page.awaitPush(correlationId).getJSONObject("data");
        assertEquals("app", data.getString("scheme"));
        assertTrue(data.getString("src").startsWith("app://com.obvetix.swallowtail/images/photo-"));
        assertArrayEquals(PHOTO, Files.readAllBytes(Util.fromUri(Uri.parse(data.getString("src"))).toPath()));
    }

    /** The page asks for a photo; the camera (the host) writes it to the given output and returns. */
    private void takeWithCamera(String args) throws Exception {
        grantMedia();
        assertEquals(0, page.call("BaseNativeBridge", "MediaService_TakePhoto", args).getInt("code"));
        // The app supplies the output URI in EXTRA_OUTPUT; the result then carries no data and
        // only signals that the photo is written.
        Intent camera = page.nextStarted(MediaStore.ACTION_IMAGE_CAPTURE);
        try (OutputStream out = page.activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(PHOTO);
        }
        shadowOf(page.activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void cameraPhotoReachesThePage() throws Exception {
        takeWithCamera("['p1', {source: 'CAMERA'}]");
        assertPhotoReply("p1");
    }

    @Test
    public void cameraPhotoIsCroppedFirstWhenAsked() throws Exception {
        takeWithCamera("['p2', {source: 'CAMERA', needCut: true, width: 200, height: 100}]");
        // With needCut the app starts a crop intent carrying the requested size, 200 by 100, as
        // outputX and outputY.
        Intent crop = page.await(() -> page.nextStarted("com.android.camera.action.CROP"));
        assertEquals(200, crop.getIntExtra("outputX", 0));
        assertEquals(100, crop.getIntExtra("outputY", 0));
        // Nothing is pushed until the crop returns.
        assertTrue(page.pushes("p2").isEmpty());
        shadowOf(page.activity).receiveResult(crop, Activity.RESULT_OK, null);
        assertPhotoReply("p2");
    }

    @Test
    public void albumPhotoIsCopiedIntoImagesAndReachesThePage() throws Exception {
        grantMedia();
        page.call("BaseNativeBridge", "MediaService_TakePhoto", "['p3', {source: 'ALBUM'}]");
        Intent pick = page.nextStarted(Intent.ACTION_PICK);
        // The album source picks from the external images store; the picked content URI is served
        // by the shadow resolver and copied into the images root.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(page.activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PHOTO));
        shadowOf(page.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertPhotoReply("p3");
    }

    @Test
    public void resetDeletesThePhotoAndRepliesWithAnEmptySrc() throws Exception {
        grantMedia();
        File photo = Page.write(new File(Constants.imagesRoot, "photo-old.jpg"), PHOTO);
        // resetFlag with the previous photo's descriptor deletes that file and replies with an
        // empty src, without opening the camera.
        page.call("BaseNativeBridge", "MediaService_TakePhoto",
                "['p4', {resetFlag: true}, {scheme: 'app', src: 'app://com.obvetix.swallowtail/images/photo-old.jpg'}]");
        assertEquals("", page.awaitPush("p4").getJSONObject("data").getString("src"));
        assertFalse(photo.exists());
        assertNull(page.nextStarted(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void withoutPermissionTakingAPhotoAnswersAnError() throws Exception {
        // No permissions are granted in this test, so the reply is the permission error.
        page.assertWithoutPermission(page.call("BaseNativeBridge", "MediaService_TakePhoto", "['p5', {source: 'CAMERA'}]"));
        assertNull(page.nextStarted(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void previewShowsThePhotoUntilBack() throws Exception {
        File photo = Page.write(new File(Constants.imagesRoot, "photo-shown.jpg"), PHOTO);
        assertEquals(0, page.call("BaseNativeBridge", "MediaService_PreviewPhoto",
                "[{scheme: 'app', src: 'app://com.obvetix.swallowtail/images/photo-shown.jpg'}]").getInt("code"));
        // Other activities may have been started first, so started intents are skipped until the
        // preview intent appears.
        Intent preview = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        while (!PreviewImageActivity.class.getName().equals(preview.getComponent().getClassName())) {
            preview = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        }

        // The preview activity is built from the captured intent; its drawee controller's
        // description includes the photo's file URI.
        ActivityController<PreviewImageActivity> controller = Robolectric.buildActivity(PreviewImageActivity.class, preview).setup();
        SimpleDraweeView view = controller.get().findViewById(R.id.previewImageView);
        assertTrue(view.getController().toString().contains(Uri.fromFile(photo).toString()));
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
