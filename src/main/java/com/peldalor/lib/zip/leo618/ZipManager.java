/*
 * Each public call posts onStart to the main looper, does the work on a new Thread, and posts
 * onFinish with the outcome when it ends; an IOException anywhere makes that outcome false.
 * Progress is kept in the one-element arrays done and lastPercent, which copy() updates across
 * every file of a job, so the percent runs over the whole job rather than per file. zip() totals
 * sizes first through sizeOf, and unzip() totals entry sizes in a first pass over the archive.
 */
package com.peldalor.lib.zip.leo618;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zips files into one archive and unzips an archive into a folder, on a background thread. The
 * callback's onStart, onProgress and onFinish are posted to the main thread.
 */
public class ZipManager {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Puts each file of the list, by its bare name, into the archive at destination. A folder in
     * the list is added with its contents under its own name.
     */
    public static void zip(final ArrayList<File> files, final String destination, final IZipCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Posted before the thread starts, so it is queued ahead of every progress post from the
        // worker.
        handler.post(callback::onStart);

        new Thread(() -> {
            boolean success = false;
            File zipFile = new File(destination);
            try {
                long total = 0;
                // The total is known before any bytes are written, so the percentages are over the
                // whole job.
                for (File file : files) total += sizeOf(file);
                // The arrays let the recursive helpers update counters shared by the job. A
                // lastPercent of -1 makes the first chunk always report.
                long[] done = {0};
                int[] lastPercent = {-1};

                File parent = zipFile.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();

                try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
                    for (File file : files) {
                        // Entries are named by the bare file name, so two listed files with the
                        // same name produce the same entry name, which ZipOutputStream rejects
                        // with an exception, failing the job.
                        addToZip(zos, file, file.getName(), total, done, lastPercent, handler, callback);
                    }
                }
                success = true;
            } catch (IOException e) {
                // A partly written archive is removed on failure.
                zipFile.delete();
            }
            final boolean result = success;
            handler.post(() -> callback.onFinish(result));
        }).start();
    }

    /**
     * Extracts every entry of the archive at source into folder. An entry whose path would leave
     * the folder fails the job.
     */
    public static void unzip(final String source, final String folder, final IZipCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(callback::onStart);

        new Thread(() -> {
            boolean success = false;
            try (ZipFile zipFile = new ZipFile(source)) {
                File destDir = new File(folder);
                // The trailing separator keeps a sibling folder that shares the prefix, such as
                // "out2" beside "out", from passing the startsWith check.
                String destPath = destDir.getCanonicalPath() + File.separator;

                long total = 0;
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    // getSize returns -1 when the archive does not record the size; such entries
                    // add nothing to the total.
                    long size = entries.nextElement().getSize();
                    if (size > 0) total += size;
                }
                long[] done = {0};
                int[] lastPercent = {-1};

                // The enumeration is used up by the counting pass, so a fresh one is taken for
                // extraction.
                entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File out = new File(destDir, entry.getName());
                    // The canonical path resolves "..", so an entry such as "../x" resolves
                    // outside destPath and stops the job.
                    if (!out.getCanonicalPath().startsWith(destPath))
                        throw new IOException("Entry outside the folder: " + entry.getName());

                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    File parent = out.getParentFile();
                    // The parent folder is created because an archive may hold files without
                    // separate folder entries.
                    if (parent != null && !parent.exists()) parent.mkdirs();

                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                        copy(in, os, total, done, lastPercent, handler, callback);
                    }
                }
                success = true;
            } catch (IOException e) {
                // Files extracted before the failure are left in place.
                success = false;
            }
            final boolean result = success;
            handler.post(() -> callback.onFinish(result));
        }).start();
    }

    private static void addToZip(ZipOutputStream zos, File file, String name, long total, long[] done,
                                 int[] lastPercent, Handler handler, IZipCallback callback) throws IOException {
        if (file.isDirectory()) {
            // The trailing slash is what marks a zip entry as a folder, so even an empty folder is
            // kept.
            zos.putNextEntry(new ZipEntry(name + "/"));
            zos.closeEntry();
            File[] children = file.listFiles();
            // listFiles returns null for a folder it cannot list; that folder's contents are then
            // skipped.
            if (children != null) {
                for (File child : children) {
                    // Paths stay relative to the listed folder, for example "photos/a.jpg".
                    addToZip(zos, child, name + "/" + child.getName(), total, done, lastPercent, handler, callback);
                }
            }
            return;
        }

        ZipEntry entry = new ZipEntry(name);
        entry.setTime(file.lastModified());
        zos.putNextEntry(entry);
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            copy(in, zos, total, done, lastPercent, handler, callback);
        }
        // Each entry is closed only after all of its bytes are written.
        zos.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out, long total, long[] done, int[] lastPercent,
                             Handler handler, IZipCallback callback) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            done[0] += read;
            // Integer division rounds down. With a total of 100000, the first 8192-byte read gives
            // 8. A job whose total is 0 reports 100 at once.
            final int percent = total > 0 ? (int) Math.min(100, done[0] * 100 / total) : 100;
            // Only a change of the whole percent is reported.
            if (percent != lastPercent[0]) {
                lastPercent[0] = percent;
                // percent is final, so the posted lambda keeps this chunk's value.
                handler.post(() -> callback.onProgress(percent));
            }
        }
    }

    private static long sizeOf(File file) {
        // A missing file reports a length of 0.
        if (!file.isDirectory()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) size += sizeOf(child);
        }
        return size;
    }
}
