package com.peldalor.sync;

import static org.junit.Assert.assertTrue;

import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Shared steps of the backup, export and purchase tests. */
public final class Fixtures {

    private Fixtures() {
    }

    /** A memo as the editor stores it, created and edited at created ("yyyy-MM-dd HH:mm"). */
    public static long addMemo(String created, String html, long folderId) {
        Memo memo = new Memo();
        memo.setCreated(created);
        memo.setEdited(created);
        memo.setTitle("");
        memo.setHtml(html);
        memo.setNote(html.substring(5));
        memo.setReminder("");
        memo.setTag("");
        memo.setBgColor("color_00c");
        return Utils.db.CreateMemo(memo, folderId);
    }

    /** Runs the main looper until done holds; background work runs on real threads meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }
}
