/*
 * Static helpers shared across the app: URL encoding, time-stamp formatting, string joining,
 * mapping between files and URIs, stream copying, and lookups of device and package details.
 * buildAppUri and fromUri work as a pair. The first rewrites a URI to the "app" scheme and keeps
 * its path, and the second maps such a path back to a file under Constants.tempRoot, so
 * Constants.initialize must have run first. The device and package lookups use the
 * SwallowTailApplication instance as their context.
 */
package com.obvetix.swallowtail.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvetix.swallowtail.SwallowTailApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Util {

  /**
   * Pattern ZZZZ writes the zone as "GMT" plus the offset, which gmtDateString then rewrites; the
   * formatter uses the default time zone.
   */
  private static final SimpleDateFormat gmtFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.ENGLISH);

  /**
   * Letters, digits and "-_.*" stay as they are, as in form encoding. Filled once, read only.
   */
  private static final BitSet dontNeedEncoding = new BitSet(256);

  static {
    dontNeedEncoding.set('a', 'z' + 1);
    dontNeedEncoding.set('A', 'Z' + 1);
    dontNeedEncoding.set('0', '9' + 1);
    for (char c : "-_.*".toCharArray()) {
      dontNeedEncoding.set(c);
    }
  }

  /**
   * Percent-encodes the UTF-8 bytes but letters, digits and "-_.*", for example "é" becomes
   * "%C3%A9". A space becomes '+' only when the flag is set. Null input returns null.
   */
  public static String urlEncode(String string, boolean replaceSpacesWithPlus) {

    if(string == null) { return null; }

    StringBuilder buffer = new StringBuilder();
    ByteBuffer bytes = Charset.forName("UTF-8").encode(string);

    while (bytes.hasRemaining()) {
      // Java bytes are signed, and masking maps them to 0 to 255 so the BitSet lookup and the hex
      // digits work; byte 0xC3 is -61 and becomes 195.
      int nextByte = bytes.get() & 0xff;
      if (dontNeedEncoding.get(nextByte)) {
        buffer.append((char) nextByte);
      }
      else {
        if (replaceSpacesWithPlus && nextByte == 0x20) {
          buffer.append('+');
        }
        else {
          buffer.append("%");
          // High nibble first: 195 >> 4 is 12, giving 'c', upper-cased to 'C'; 195 & 0xF is 3.
          char hex1 = Character.toUpperCase(Character.forDigit((nextByte >> 4) & 0xF, 16));
          char hex2 = Character.toUpperCase(Character.forDigit(nextByte & 0xF, 16));
          buffer.append(hex1);
          buffer.append(hex2);
        }
      }
    }

    return buffer.toString();
  }

  public static String gmtDateString(Date date) {

    // Drops "GMT" from the trailing zone and puts a colon in the offset, so a suffix of
    // "GMT+08:00" or "GMT+0800" becomes "+08:00".
    return Util.gmtFormatter.format(date).replaceAll("GMT([-|+][0-9]{2})[:]?([0-9]{2})$", "$1:$2");
  }

  public static String gmDateString(Date date) {
    return Util.gmtFormatter.format(date);
  }

  /**
   * Puts the delimiter before every element, then removes the first character: ["a","b"] with "/"
   * builds "/a/b" and returns "a/b". Only a one-character delimiter is fully removed, and the
   * collection must not be empty, or deleteCharAt throws.
   */
  public static String join(Collection<String> s, String delimiter) {

    StringBuilder builder = new StringBuilder();
    Iterator iterator = s.iterator();
    while (iterator.hasNext()) {
      builder.append(delimiter);
      builder.append(iterator.next());
    }

    builder.deleteCharAt(0);

    return builder.toString();
  }

  public static boolean isNotEmpty(Collection c) {
    return c != null && c.size() > 0;
  }

  public static Uri fromFile(Context context, File imageFile) {

    Uri uri;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      uri = FileProvider.getUriForFile(context, context.getPackageName(), imageFile);
    } else {
      uri = Uri.fromFile(imageFile);
    }

    return uri;
  }

  public static Uri buildAppUri(Uri uploadedFileUri) {

    Uri.Builder uriBuilder = new Uri.Builder()
      .scheme("app")
      .authority(uploadedFileUri.getAuthority());
    List<String> pathSegments = uploadedFileUri.getPathSegments();
    for (String segment : pathSegments) {
      uriBuilder.appendPath(segment);
    }

    return uriBuilder.build();
  }

  public static File fromUri(Uri uploadedFileUri) {

    List<String> pathSegments = uploadedFileUri.getPathSegments();
    // The first segment names a folder under tempRoot and the rest form the path inside it, so
    // /images/sub/a.jpg maps to tempRoot/images/sub/a.jpg. The URI needs at least two segments,
    // because join throws on an empty list.
    String rootName = pathSegments.get(0);

    File rootFile = new File(Constants.tempRoot, rootName);
    File resultFile = new File(rootFile, Util.join(pathSegments.subList(1, pathSegments.size()), File.separator));

    return resultFile;
  }

  public static void copyFile(InputStream in, File dst) throws Exception {
    byte[] buf = new byte[4096];
    OutputStream out = null;
    try {
      out = new FileOutputStream(dst);
      int len;
      // The loop stops when read returns -1 at end of stream, or 0.
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } finally {
      // The caller's stream is closed here as well, after success or failure.
      if (in != null) {
        in.close();
      }
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * Uses the same copy loop as the stream version, but opens and closes both streams itself; dst
   * is created, or truncated if it exists.
   */
  public static void copyFile(File src, File dst) throws Exception {
    byte[] buf = new byte[4096];
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(src);
      out = new FileOutputStream(dst);
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } finally {
      if (in != null) {
        in.close();
      }
      if (out != null) {
        out.close();
      }
    }
  }


  public static boolean isPhone() {

    TelephonyManager mTelephony = (TelephonyManager) SwallowTailApplication.getInstance()
      .getSystemService(Context.TELEPHONY_SERVICE);
    // A device without a phone radio, such as a Wi-Fi-only tablet, reports PHONE_TYPE_NONE.
    return mTelephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  public static String getDeviceId() {

    Context context = SwallowTailApplication.getInstance();
    // A device with a phone radio returns TelephonyManager's device ID; any other device falls
    // back to the ANDROID_ID setting.
    if (isPhone()) {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      return tm.getDeviceId();
    } else {
      return android.provider.Settings.Secure.getString(context.getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID);
    }
  }

  public static boolean isApkDebugable() {

    Context context = SwallowTailApplication.getInstance();
    try {
      ApplicationInfo info = context.getApplicationInfo();
      // Reads the debuggable bit from the installed ApplicationInfo; any exception gives false.
      return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    } catch (Exception e) {
    }

    return false;
  }

  public static ApplicationInfo getApplicationInfo() {

    Context context = SwallowTailApplication.getInstance();
    ApplicationInfo appInfo = null;
    PackageManager packageManager = context.getPackageManager();

    try {
      // Flags 0 asks for no extra data; null is returned when the package lookup fails.
      appInfo = packageManager.getApplicationInfo((context.getPackageName()), 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("getApplicationInfo", e.toString());
    }

    return appInfo;
  }

  public static Bundle getApplicationMetaInfo() {

    Context context = SwallowTailApplication.getInstance();
    PackageManager packageManager = context.getPackageManager();

    try {
      // GET_META_DATA is needed for metaData to be filled in; it is still null when the manifest
      // declares no meta-data.
      ApplicationInfo appInfo = packageManager.getApplicationInfo((context.getPackageName()),
        PackageManager.GET_META_DATA);
      return appInfo.metaData;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("getApplicationMetaInfo", e.toString());
      return null;
    }
  }

  public static PackageInfo getPackageInfo() {

    Context context = SwallowTailApplication.getInstance();
    ApplicationInfo appInfo = null;
    PackageManager packageManager = context.getPackageManager();
    PackageInfo packageInfo = null;

    try {
      appInfo = packageManager.getApplicationInfo((context.getPackageName()),
        PackageManager.GET_META_DATA);
      // Makes two lookups, with the package name from the first feeding the second; null comes
      // back if either throws NameNotFoundException.
      packageInfo = packageManager.getPackageInfo(appInfo.packageName,
        PackageManager.GET_CONFIGURATIONS);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("getPackageInfo", e.toString());
    }

    return packageInfo;
  }

  public static PackageInfo getPackageInfo(String packagePath) {

    Context context = SwallowTailApplication.getInstance();
    PackageManager packageManager = context.getPackageManager();
    // Parses the APK file at the given path without installing it; null comes back when the file
    // cannot be parsed.
    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(packagePath, PackageManager.GET_CONFIGURATIONS);
    return packageInfo;
  }

  public Util() {
  }
}
