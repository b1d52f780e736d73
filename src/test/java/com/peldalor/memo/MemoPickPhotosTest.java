/*
 * Robolectric test of picking photos in the in-app gallery and adding them to a memo. setUp grants
 * partial media access and installs FakeMediaStore. The test writes two JPEGs and a GIF to the
 * cache, registers them under an Album folder and a Camera folder, and opens the gallery from the
 * memo toolbar. It checks the folder list, opens Camera, picks the GIF and then the big JPEG,
 * confirms, and returns the gallery's result to the memo. The GIF must arrive byte for byte and
 * the JPEG downsized.
 */
package com.peldalor.memo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.lib.louvre.home.GalleryActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MemoPickPhotosTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppState.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        FakeMediaStore.install();
    }

    static String label(RecyclerView grid, int position) {
        // Each grid cell's label is expected as the item view's second child, a TextView; the view
        // holder must already be bound at that position.
        return ((TextView) ((android.view.ViewGroup) grid.findViewHolderForAdapterPosition(position).itemView).getChildAt(1))
                .getText().toString();
    }

    @Test
    public void pickedPhotosAreResizedCopiedAndAddedToTheMemo() throws Exception {
        File dcim = new File(app.getCacheDir(), "DCIM");
        File big = FakeMediaStore.jpeg(new File(dcim, "big.jpg"), 2400, 1200, Color.RED);
        File gif = new File(dcim, "anim.gif");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "gif", gif);
        File other = FakeMediaStore.jpeg(new File(dcim, "other.jpg"), 100, 100, Color.BLUE);
        // The big JPEG and the GIF share the Camera folder and the second argument 7; the other
        // JPEG alone is in Album.
        FakeMediaStore.add(1, 7, "Camera", 100, 100, big);
        FakeMediaStore.add(2, 8, "Album", 200, 200, other);
        FakeMediaStore.add(3, 7, "Camera", 300, 300, gif);

        MemoAddActivity memo = Robolectric.buildActivity(MemoAddActivity.class,
                new Intent().putExtra("memo_mode", 0)).setup().get();
        memo.findViewById(R.id.toolbar_action_04).performClick();
        ShadowActivity.IntentForResult request = shadowOf(memo).getNextStartedActivityForResult();
        assertEquals(3000, request.requestCode);
        assertEquals(GalleryActivity.class.getName(), request.intent.getComponent().getClassName());

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) gallery.getSupportFragmentManager().findFragmentById(R.id.fragment_gallery).getView();
        // Folders by name, with their counts.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Album (1)", label(grid, 0));
        assertEquals("Camera (2)", label(grid, 1));

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();  // Camera: newest first
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();  // the GIF
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();  // the big JPEG
        shadowOf(Looper.getMainLooper()).idle();
        // The title counts the two selections.
        assertEquals("2 / 10", ((TextView) gallery.findViewById(R.id.toolbar_title)).getText().toString());
        gallery.findViewById(R.id.toolbar_action_01).performClick();
        assertTrue(gallery.isFinishing());

        // The gallery's own result code and intent are handed to the memo, as the system would
        // deliver them.
        shadowOf(memo).receiveResult(request.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        // The photos show up only after the result has been handled, so the loop idles the main
        // looper and yields until both paths are present or 10 seconds pass.
        for (long end = System.nanoTime() + 10_000_000_000L; memo.editor.itemPhotoArray().size() < 2 && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        ArrayList<String> photos = memo.editor.itemPhotoArray();
        assertEquals(2, photos.size());
        File first = new File(photos.get(1)), second = new File(photos.get(0));
        // The order within the list is not pinned, so the pair is swapped if needed to make first
        // the GIF.
        if (!first.getName().endsWith(".gif")) { File t = first; first = second; second = t; }
        assertTrue(first.getName(), first.getName().matches("\\d{14}_1\\.gif"));
        // The suffixes follow the order of picking: the GIF, picked first, gets _1 and the JPEG
        // gets _2.
        assertTrue(second.getName(), second.getName().matches("\\d{14}_2\\.jpg"));
        assertEquals(PathUtils.DIRECTORY_PHOTO, first.getParent() + File.separator);
        assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(first.toPath()));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(second.getPath(), bounds);
        // 2400 x 1200 comes back as 1600 x 800, keeping its 2:1 shape; as in the camera test, the
        // longer side ends at 1600.
        assertEquals("1600x800", bounds.outWidth + "x" + bounds.outHeight);
    }
}
