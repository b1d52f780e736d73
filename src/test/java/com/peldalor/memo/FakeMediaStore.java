/*
 * Stands in for the device's image store in tests. install() builds an in-memory SQLite table and
 * registers this provider under the "media" authority; add() puts rows in it and query() answers
 * from it. db is static and shared by every instance, so install() must run before add() or any
 * query. Each install() starts a fresh, empty table. jpeg() writes solid-colour image files the
 * rows can point at.
 */
package com.peldalor.memo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's image store for tests: an in-memory table answering MediaStore image queries
 * (content://media/external/images/media[/id]).
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * Set by install(); null until then.
     */
    static SQLiteDatabase db;

    /** Registers the store under the "media" authority, empty. */
    public static void install() {
        // A null path makes the database live in memory only.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id INTEGER, bucket_display_name TEXT,"
                + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, _data TEXT)");
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    public static void add(long id, long bucketId, String bucket, long added, long modified, File file) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucket);
        // Only a name ending in lowercase ".gif" is stored as a GIF; any other name is recorded as
        // JPEG.
        v.put("mime_type", file.getName().endsWith(".gif") ? "image/gif" : "image/jpeg");
        v.put("date_added", added);
        v.put("date_modified", modified);
        v.put("_data", file.getPath());
        db.insert("images", null, v);
    }

    /** A JPEG of one colour. */
    public static File jpeg(File file, int width, int height, int color) throws IOException {
        // Creates the file's folders first, so callers may pass a path in a directory that does
        // not exist yet.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        // Returning true marks the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String id = uri.getLastPathSegment();
        // A numeric last segment, as in .../media/12, makes a single-image query: the caller's
        // selection and arguments are replaced by a match on _id. Any other URI is filtered only
        // by what the caller passes.
        if (id != null && id.matches("\\d+")) {
            selection = "_id=?";
            args = new String[]{id};
        }
        return db.query("images", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
