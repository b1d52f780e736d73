/*
 * Checks the photo gallery opened through the Louvre builder. It covers the selection limit and
 * its toast, the sort order and column count chosen in the grid menu and saved to prefs, the
 * returned selection, and the header shown only with partial media access. A fake media store
 * holds three small images with ids 1 to 3. Each open builds a throwaway host activity, takes the
 * intent it starts and builds GalleryActivity from that intent. Saved prefs therefore carry over
 * between the two galleries in the test.
 */
package com.peldalor.lib.louvre.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.lib.louvre.Louvre;
import com.peldalor.memo.FakeMediaStore;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppState.reset();
        // Adds three 10×10 gray JPEGs with ids 1 to 3 whose numeric fields grow with the id. In
        // the newest-first order id 3 appears first.
        FakeMediaStore.install();
        for (int i = 1; i <= 3; i++) {
            File file = FakeMediaStore.jpeg(new File(app.getCacheDir(), "p" + i + ".jpg"), 10, 10, Color.GRAY);
            FakeMediaStore.add(i, 5, "Camera", 100 * i, 100 * i, file);
        }
    }

    /**
     * Opens the gallery from a bare host activity with request code 3000 and the given selection
     * limit. It then builds GalleryActivity from the started intent and idles so the grid loads.
     */
    private GalleryActivity open(int max) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Louvre.init(host).setRequestCode(3000).setMaxSelection(max).open();
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    private static RecyclerView grid(GalleryActivity gallery) {
        // The gallery fragment's root view is the grid RecyclerView itself.
        return (RecyclerView) gallery.getSupportFragmentManager().findFragmentById(R.id.fragment_gallery).getView();
    }

    private static void tap(RecyclerView grid, int position) {
        // Clicks the view holder at that adapter position; the holder must be bound, or this
        // throws.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Content URI for an image id, in the same form GalleryActivity.getSelection returns.
     */
    private static Uri image(long id) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Test
    public void selectionLimitOrderAndColumnPreferences() {
        // Only user-selected media access is granted, which the gallery treats as partial access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        Utils.prefs.edit().putBoolean("gallery_image", true).commit();        // opens on all photos
        GalleryActivity gallery = open(2);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_header).getVisibility());  // partial access
        RecyclerView grid = grid(gallery);
        assertEquals(3, grid.getAdapter().getItemCount());

        tap(grid, 0);                                 // newest first: photo 3
        tap(grid, 2);                                 // photo 1
        // The limit is 2, so this tap is refused with a toast and the title stays at "2 / 2".
        tap(grid, 1);                                 // a third one is refused
        assertEquals("You can pick up to 2 photos.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString());
        assertEquals("2 / 2", ((TextView) gallery.findViewById(R.id.toolbar_title)).getText().toString());

        // Oldest first and 6 columns, chosen in the grid's menu, are kept.
        gallery.findViewById(R.id.toolbar_action_02).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        // Switches the sort order, which the test later reads as mediaOrderBy 2 where 1 is the
        // default.
        menu.findViewById(R.id.date_added).performClick();
        View columns = menu.findViewById(R.id.columns_seekBar);
        View root = menu.getWindow().getDecorView();
        // Lays out the dialog at 320 px wide so the seek bar has a real width to touch.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, 320, root.getMeasuredHeight());
        // A down and up at the seek bar's right edge, width − 1, moves it to its maximum, which
        // gives 6 columns.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, columns.getWidth() - 1, columns.getHeight() / 2f, 0);
            columns.dispatchTouchEvent(event);
            event.recycle();
        }
        menu.dismiss();
        // Prefs and the span count are read only after the dialog is dismissed and the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Utils.prefs.getInt("mediaOrderBy", 1));
        assertEquals(6, Utils.prefs.getInt("mediaColumns", 4));
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Oldest first puts photo 1 at position 0. It is already selected, so the tap removes it
        // and leaves only photo 3.
        tap(grid, 0);                                 // now photo 1: taken out of the selection
        gallery.findViewById(R.id.toolbar_action_01).performClick();
        List<Uri> picked = GalleryActivity.getSelection(shadowOf(gallery).getResultIntent());
        assertEquals(Arrays.asList(image(3)), picked);

        // Reopened, the grid keeps that order and those columns; with full access, no header.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        GalleryActivity again = open(2);
        assertEquals(View.GONE, again.findViewById(R.id.gallery_header).getVisibility());
        assertEquals(6, ((GridLayoutManager) grid(again).getLayoutManager()).getSpanCount());
        // A new gallery starts with an empty selection. Position 0 is photo 1 because the
        // oldest-first order was kept, so photo 1 alone is returned.
        tap(grid(again), 0);
        again.findViewById(R.id.toolbar_action_01).performClick();
        assertEquals(Arrays.asList(image(1)), GalleryActivity.getSelection(shadowOf(again).getResultIntent()));
    }
}
