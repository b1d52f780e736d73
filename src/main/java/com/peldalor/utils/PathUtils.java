/*
 * Computes the app's folder paths into static fields and offers small file helpers. DirPath must
 * run first: it fills every path field from the app's external files directory, falling back to
 * the internal one, and from the public Documents and Pictures folders. CreateFolder then makes
 * the six private folders on disk. The other helpers copy, delete, empty and probe files, and turn
 * a Uri into a file path; none of them reads the path fields.
 */
package com.peldalor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the app keeps its files. DirPath fills the folders (each ending in "/") from the app's
 * external files directory: photo/, audio/ and backup/ as in a POPmemo folder on Drive or on shared
 * storage, so that RestoreStorage can copy such a folder over them.
 */
public class PathUtils {

    /**
     * Each path field is null until DirPath runs, and each folder path ends with the separator, so
     * callers can append a file name directly.
     */
    public static String DIRECTORY_PHOTO;
    public static String DIRECTORY_AUDIO;
    public static String DIRECTORY_BACKUP;
    public static String DIRECTORY_DATABASE;
    public static String DIRECTORY_DOWNLOAD;
    public static String DIRECTORY_TEMP;
    public static String STORAGE_EXPORT;
    public static String STORAGE_CAMERA;
    /**
     * This is not a folder: it is the file path Context reports for the database named popmemodb.
     */
    public static File DATA_DIRECTORY_DATABASE;

    public static void DirPath(Context context) {
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is unavailable; the internal files
        // directory keeps every path non-null.
        if (base == null) base = context.getFilesDir();
        String root = base.getAbsolutePath() + File.separator;
        DIRECTORY_PHOTO = root + Utils.FOLDER_PHOTO + File.separator;
        DIRECTORY_AUDIO = root + Utils.FOLDER_AUDIO + File.separator;
        DIRECTORY_BACKUP = root + Utils.FOLDER_BACKUP + File.separator;
        DIRECTORY_DATABASE = root + "database" + File.separator;
        DIRECTORY_DOWNLOAD = root + "download" + File.separator;
        DIRECTORY_TEMP = root + "temp" + File.separator;
        // These two paths point into public shared folders outside the app's directory. They are
        // only computed here; CreateFolder never creates them.
        STORAGE_EXPORT = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()
                + File.separator + Utils.FOLDER_PARENT + File.separator;
        STORAGE_CAMERA = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                + File.separator + Utils.FOLDER_PARENT + File.separator;
        DATA_DIRECTORY_DATABASE = context.getDatabasePath("popmemodb");
    }

    /**
     * Requires DirPath first, since new File on a still-null path throws. Folders that already
     * exist are left as they are.
     */
    public static void CreateFolder() {
        createDirectory(DIRECTORY_PHOTO);
        createDirectory(DIRECTORY_AUDIO);
        createDirectory(DIRECTORY_BACKUP);
        createDirectory(DIRECTORY_DATABASE);
        createDirectory(DIRECTORY_DOWNLOAD);
        createDirectory(DIRECTORY_TEMP);
    }

    public static File createDirectory(String path) {
        File dir = new File(path);
        // The result of mkdirs is ignored, so the returned File may still not exist when creation
        // fails.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Overwrites the destination and creates any missing parent folders first. Both streams close
     * through try-with-resources even when a read or write throws; the IOException then reaches
     * the caller.
     */
    public static void CopyFile(File source, File destination) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file and never 0 with a non-empty buffer, so the > 0 test
            // ends the loop only at the end.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    public static void DeleteFile(String path) {
        File file = new File(path);
        // The result of delete is ignored; a directory that still has contents stays, because
        // File.delete removes only empty directories.
        if (file.exists()) file.delete();
    }

    /**
     * Deletes everything inside the directory; the directory itself stays.
     */
    public static void cleanDirectory(File directory) {
        File[] files = directory.listFiles();
        // listFiles returns null when the File is not a directory or cannot be read; then nothing
        // is deleted.
        if (files == null) return;
        for (File file : files) {
            // A subdirectory is emptied first because File.delete cannot remove a directory that
            // still holds files.
            if (file.isDirectory()) cleanDirectory(file);
            file.delete();
        }
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * @return the extension with its dot (".jpg"), or "" when the name has none
     */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name. For "a.b/c" the dot is at 1 and
        // the slash at 3, so the result is "". "photo/x.jpg" gives ".jpg", and a trailing dot
        // gives ".". The path must not be null.
        if (dot < 0 || dot < path.lastIndexOf('/')) return "";
        return path.substring(dot);
    }

    /**
     * The file path behind a file:// or MediaStore content:// uri, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex is -1 when the provider has no DATA column; the method then falls
                // through to null.
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception e) {
            // Any failure, such as a provider refusing the query, is printed and ends in null, the
            // same as an empty result.
            e.printStackTrace();
        }
        return null;
    }
}
