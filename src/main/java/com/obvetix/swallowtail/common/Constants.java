/*
 * Holds app-wide request codes and the storage directories that other code reads as static fields.
 * initialize must run before any File field is used, since they are null until then. It prefers
 * external app storage when it is mounted, falls back to internal storage, and creates images,
 * files and download folders under the cache root.
 */
package com.obvetix.swallowtail.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Constants {

  /**
   * Activity request codes run from 1 to 4 (REQUEST_CUT_PHOTO is 4); permission codes run from
   * 10001 to REQUEST_BLUE_ADMIN_PERMISSION at 10005, so the two ranges do not overlap.
   */
  public final static int REQUEST_ASYNC = 1;
  public final static int REQUEST_TAKE_PHOTO = REQUEST_ASYNC + 1;
  public final static int REQUEST_PICK_FROM_ALBUM = REQUEST_TAKE_PHOTO + 1;
  public final static int REQUEST_CUT_PHOTO = REQUEST_PICK_FROM_ALBUM + 1;

  public static final int REQUEST_CAMERA_PERMISSION = 10000 + REQUEST_ASYNC;
  public static final int REQUEST_FINE_LOCATION_PERMISSION = REQUEST_CAMERA_PERMISSION + 1;
  public static final int REQUEST_RECORD_AUDIO_PERMISSION = REQUEST_FINE_LOCATION_PERMISSION + 1;
  public static final int REQUEST_CALL_PHONE_PERMISSION = REQUEST_RECORD_AUDIO_PERMISSION + 1;
  public static final int REQUEST_BLUE_ADMIN_PERMISSION = REQUEST_CALL_PHONE_PERMISSION + 1;

  public static File root;
  public static File tempRoot;
  public static File imagesRoot;
  public static File filesRoot;
  public static File downloadRoot;

  public static void initialize(Context context) {

    if (Environment.getExternalStorageState().equals(
      Environment.MEDIA_MOUNTED)) {
      Constants.root = context.getExternalFilesDir(".");
      Constants.tempRoot = context.getExternalCacheDir();
    } else {
      Constants.root = context.getFilesDir();
      Constants.tempRoot = context.getCacheDir();
    }

    // These three folders sit under the cache root, not under root; mkdir creates only this last
    // level and its boolean result is not checked.
    Constants.imagesRoot = new File(Constants.tempRoot, "images");
    if (!Constants.imagesRoot.exists()) {
      Constants.imagesRoot.mkdir();
    }

    Constants.filesRoot = new File(Constants.tempRoot, "files");
    if (!Constants.filesRoot.exists()) {
      Constants.filesRoot.mkdir();
    }

    Constants.downloadRoot = new File(Constants.tempRoot, "download");
    if (!Constants.downloadRoot.exists()) {
      Constants.downloadRoot.mkdir();
    }
  }
}
