/*
 * Hands the package installer a read-only file descriptor for updates/verified.apk in the app's
 * cache directory, and answers only for the path /verified.apk. getType and openFile check that
 * same path, so every other path gets no type and no file. query, insert, update and delete change
 * nothing and return null or zero, leaving opening the file as the only thing the provider does.
 */
package cn.renvatra.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://<package>.updates/verified.apk, the archive that AppUpdater has checked, to
 * the package installer: read-only, and nothing else.
 */
public final class UpdateApkProvider extends ContentProvider {
  private static final String APK = "application/vnd.android.package-archive";

  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri uri) {
    // The match is exact, so a path with a trailing slash or extra segments gets no type.
    return "/verified.apk".equals(uri.getPath()) ? APK : null;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only mode "r" passes, so "w", "rw" and "rwt" all throw before the file is touched; the same
    // exception comes from open when the archive is absent.
    if (!"/verified.apk".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "updates/verified.apk"),
        ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }

  @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
}
