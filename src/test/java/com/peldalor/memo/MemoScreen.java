package com.peldalor.memo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.peldalor.AppState;
import com.peldalor.lib.richeditor.RichTextEditor;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Drives MemoAddActivity for the tests of its jobs: start it as callers do, click, read the database. */
final class MemoScreen {

    private MemoScreen() {
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    /** A tap after the screen's double-tap guard (300 ms) has passed. */
    static void click(View v) {
        idle(400);
        assertTrue(v.performClick());
        idle(10);
    }

    /** Lets view animations (dropdown menu, drawer) run to their end by drawing frames. */
    static void frames(Activity a, long ms) {
        View root = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth() + 1, root.getHeight() + 1, Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 100) {
            idle(100);
            root.draw(canvas);
        }
        idle(10);
    }

    /** Opens the dropdown menu, taps one of its items and lets the menu close and act. */
    static void menu(Activity a, int item) {
        click(a, R.id.toolbar_action_02);
        frames(a, 1000);
        click(a, item);
        frames(a, 1500);
    }

    static RichTextEditor editor(Activity a, int page) {
        return a.findViewById(R.id.memo_pager).findViewWithTag(page + "_editor");
    }

    static Intent intent(int mode, int position) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MemoAddActivity.class);
        i.putExtra("memo_mode", mode);
        i.putExtra("position", position);
        return i;
    }

    static MemoAddActivity start(Intent i) {
        MemoAddActivity a = Robolectric.buildActivity(MemoAddActivity.class, i).setup().get();
        // Mode 20 switches to editing after 400 ms.
        idle(500);
        return a;
    }

    static MemoAddActivity start(int mode, int position) {
        return start(intent(mode, position));
    }

    /** A stored memo in folder 1, put into the list the view mode pages through. */
    static Memo seed(String text, String created, String reminder, String... blocks) {
        if (Utils.db.getAllFolderCount() == 0) {
            Utils.db.CreateFolder(new Folder(1, "Memo", "#5D8AA8", 0));
            Utils.savePrefs("defaultFolderId", 1);
        }
        Memo m = AppState.memo(text, created, 1, blocks);
        m.setReminder(reminder);
        Utils.db.updateMemo(m);
        Memo memo = Utils.db.getMemo(m.getId());
        Utils.mMemoArray.add(memo);
        return memo;
    }

    static int rows() {
        Cursor c = Utils.db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM memo", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    static void premium() {
        Utils.prefs.edit().putBoolean(Utils.REMOVE_ADS, true).commit();
    }
}
