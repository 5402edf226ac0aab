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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private Page page;

    @Before
    public void open() throws Exception {
        page = Page.open();
    }

    @After
    public void close() {
        page.close();
    }

    private void grantMedia() {
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Waits for the photo's reply to the page and checks it names the file holding the photo. */
    private void assertPhotoReply(String correlationId) throws Exception {
        JSONObject data = page.awaitPush(correlationId).getJSONObject("data");
        assertEquals("app", data.getString("scheme"));
        assertTrue(data.getString("src").startsWith("app://com.obvetix.swallowtail/images/photo-"));
        assertArrayEquals(PHOTO, Files.readAllBytes(Util.fromUri(Uri.parse(data.getString("src"))).toPath()));
    }

    @Test
    public void cameraPhotoReachesThePage() throws Exception {
        grantMedia();
        assertEquals(0, page.call("BaseNativeBridge", "MediaService_TakePhoto", "['p1', {source: 'CAMERA'}]").getInt("code"));
        Intent camera = page.nextStarted(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = page.activity.getContentResolver().openOutputStream(output)) {
            out.write(PHOTO);
        }
        shadowOf(page.activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertPhotoReply("p1");
    }

    @Test
    public void cameraPhotoIsCroppedFirstWhenAsked() throws Exception {
        grantMedia();
        page.call("BaseNativeBridge", "MediaService_TakePhoto", "['p2', {source: 'CAMERA', needCut: true, width: 200, height: 100}]");
        Intent camera = page.nextStarted(MediaStore.ACTION_IMAGE_CAPTURE);
        try (OutputStream out = page.activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(PHOTO);
        }
        shadowOf(page.activity).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = page.await(() -> page.nextStarted("com.android.camera.action.CROP"));
        assertEquals(200, crop.getIntExtra("outputX", 0));
        assertEquals(100, crop.getIntExtra("outputY", 0));
        assertTrue(page.pushes("p2").isEmpty());
        shadowOf(page.activity).receiveResult(crop, Activity.RESULT_OK, null);
        assertPhotoReply("p2");
    }

    @Test
    public void albumPhotoIsCopiedIntoImagesAndReachesThePage() throws Exception {
        grantMedia();
        page.call("BaseNativeBridge", "MediaService_TakePhoto", "['p3', {source: 'ALBUM'}]");
        Intent pick = page.nextStarted(Intent.ACTION_PICK);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(page.activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(PHOTO));
        shadowOf(page.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertPhotoReply("p3");
    }

    @Test
    public void resetDeletesThePhotoAndRepliesWithAnEmptySrc() throws Exception {
        grantMedia();
        File photo = new File(Constants.imagesRoot, "photo-old.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(PHOTO);
        }
        page.call("BaseNativeBridge", "MediaService_TakePhoto",
                "['p4', {resetFlag: true}, {scheme: 'app', src: 'app://com.obvetix.swallowtail/images/photo-old.jpg'}]");
        assertEquals("", page.awaitPush("p4").getJSONObject("data").getString("src"));
        assertFalse(photo.exists());
        assertNull(page.nextStarted(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void withoutPermissionTakingAPhotoAnswersAnError() throws Exception {
        JSONObject reply = page.call("BaseNativeBridge", "MediaService_TakePhoto", "['p5', {source: 'CAMERA'}]");
        assertEquals(1, reply.getInt("code"));
        assertEquals(page.activity.getString(R.string.operation_without_permission), reply.getString("msg"));
        assertNull(page.nextStarted(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    @Test
    public void previewShowsThePhotoUntilBack() throws Exception {
        File photo = new File(Constants.imagesRoot, "photo-shown.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(PHOTO);
        }
        assertEquals(0, page.call("BaseNativeBridge", "MediaService_PreviewPhoto",
                "[{scheme: 'app', src: 'app://com.obvetix.swallowtail/images/photo-shown.jpg'}]").getInt("code"));
        Intent preview = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        while (!PreviewImageActivity.class.getName().equals(preview.getComponent().getClassName())) {
            preview = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        }

        ActivityController<PreviewImageActivity> controller = Robolectric.buildActivity(PreviewImageActivity.class, preview).setup();
        SimpleDraweeView view = controller.get().findViewById(R.id.previewImageView);
        assertTrue(view.getController().toString().contains(Uri.fromFile(photo).toString()));
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
