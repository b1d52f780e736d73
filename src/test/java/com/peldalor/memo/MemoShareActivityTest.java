/*
 * Robolectric tests that hand share intents to MemoShareActivity and check what its save button
 * stores. One test shares a subject and plain text; the other shares two PNG pictures. Before each
 * test, AppState.reset supplies a fresh application and the default view settings are reset. The
 * picture helper writes real image files for the shared URIs, and the share helper builds the
 * screen and drains the main looper. Results are read back from the database and the photo folder.
 */
package com.peldalor.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MemoShareActivityTest {

    /**
     * Application returned by AppState.reset; its cache directory holds the shared pictures and
     * its package manager resolves the share intent.
     */
    private Application app;

    @Before
    public void setUp() {
        app = AppState.reset();
        // Per the settings tests, default_view 1 with currentView cleared makes the main screen
        // open on its list page, which the first test counts through R.id.memoList.
        Utils.prefs.edit().putInt("default_view", 1).commit();
        Utils.currentView = -1;
    }

    private static ArrayList<Memo> memos() {
        return Utils.db.getAllMemoList(0, 0);
    }

    /**
     * Builds a 64 by 48 bitmap filled with one colour and writes it as a PNG at quality 100 under
     * the cache directory. It returns a file URI, which is what EXTRA_STREAM carries.
     */
    private Uri picture(String name, int color) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static MemoShareActivity share(Intent intent) {
        // setup() drives the screen through create, start and resume, and idling the main looper
        // then runs the tasks those steps posted.
        MemoShareActivity screen = Robolectric.buildActivity(MemoShareActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void sharedTextBecomesANewMemoAndTheMainListRefreshes() {
        // The main screen starts before the share with an empty list, so the later count shows
        // that it picked up the new memo.
        ActivityController<PopMemoActivity> main = Robolectric.buildActivity(PopMemoActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.memoList);
        assertEquals(0, list.getAdapter().getItemCount());

        MemoShareActivity screen = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Trip").putExtra(Intent.EXTRA_TEXT, "pack socks"));
        // toolbar_action_01 is the save action of the share screen.
        screen.findViewById(R.id.toolbar_action_01).performClick();

        assertEquals(1, memos().size());
        // The stored note holds both the EXTRA_SUBJECT and the EXTRA_TEXT values, and saving also
        // sets the SHARED_MEMO preference.
        assertTrue(memos().get(0).getNote().contains("Trip"));
        assertTrue(memos().get(0).getNote().contains("pack socks"));
        assertTrue(Utils.prefs.getBoolean("SHARED_MEMO", false));

        // A pause and resume of the main screen is enough for its list to show the shared memo.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void sharedPicturesAreCopiedIntoThePhotoFolderOfANewMemo() throws Exception {
        ArrayList<Uri> pictures = new ArrayList<>();
        pictures.add(picture("a.png", Color.RED));
        pictures.add(picture("b.png", Color.BLUE));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        // Checks that the manifest routes ACTION_SEND_MULTIPLE of image/png to this screen, so the
        // test uses the same path a real share takes.
        assertEquals(MemoShareActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        MemoShareActivity screen = share(intent);
        File photos = new File(PathUtils.DIRECTORY_PHOTO);
        // The screen hides memo_loading once the pictures are in; the loop keeps running the main
        // looper until then and stops waiting after 10 s (10_000_000_000 ns).
        long end = System.nanoTime() + 10_000_000_000L;
        while (screen.findViewById(R.id.memo_loading).getVisibility() != android.view.View.GONE && System.nanoTime() < end) {
            ShadowLooper.idleMainLooper();
        }
        screen.findViewById(R.id.toolbar_action_01).performClick();

        String[] saved = photos.list();
        // Both PNG inputs end up as two files named with .jpg, and the saved memo's HTML refers to
        // each by name.
        assertEquals(2, saved.length);
        String html = memos().get(0).getHtml();
        for (String name : saved) {
            assertTrue(name.endsWith(".jpg"));
            assertTrue(html.contains(name));
        }
    }
}
