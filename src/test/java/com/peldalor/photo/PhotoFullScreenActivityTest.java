/*
 * Checks the full-screen photo pager as the memo screen opens it: the page counter follows the
 * pager, a tap on a photo hides and restores the top bar, the info button shows a dialog filled
 * from the file and its EXIF tags, and share sends the current page through a chooser. Two
 * generated JPEG files are the pages, and the tags are written into the first one before the
 * activity starts.
 */
package com.peldalor.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.peldalor.AppState;
import com.peldalor.memo.FakeMediaStore;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PhotoFullScreenActivityTest {

    @Before
    public void setUp() {
        // ACCESS_MEDIA_LOCATION is the permission the platform requires before location tags of
        // media can be read.
        shadowOf(AppState.reset()).grantPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesTogglesBarsShowsInfoAndShares() throws Exception {
        File first = FakeMediaStore.jpeg(new File(PathUtils.DIRECTORY_PHOTO + "20240101120000_1.jpg"), 400, 300, Color.RED);
        File second = FakeMediaStore.jpeg(new File(PathUtils.DIRECTORY_PHOTO + "20240101120000_2.jpg"), 300, 300, Color.BLUE);
        ExifInterface exif = new ExifInterface(first.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2023:07:14 18:05:00");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.setAttribute(ExifInterface.TAG_MODEL, "X1");
        exif.setLatLong(35.66, 139.70);
        exif.saveAttributes();

        // As the memo screen opens a tapped photo: all photos of the memo, at the tapped one.
        Intent intent = new Intent().putExtra("position", 1)
                .putStringArrayListExtra("photoArray", new ArrayList<>(Arrays.asList(first.getPath(), second.getPath())));
        PhotoFullScreenActivity activity = Robolectric.buildActivity(PhotoFullScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Position 1 is zero-based, so the counter shows it plus one over the list size: 2 / 2.
        assertEquals("2 / 2", text(root, R.id.photoView_count));

        ViewPager pager = activity.findViewById(R.id.photoView_pager);
        pager.setCurrentItem(0);                                    // swiped back to the first
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 / 2", text(root, R.id.photoView_count));
        assertTrue(pager.getChildAt(0) instanceof PhotoView);

        View top = activity.findViewById(R.id.photoView_top);
        // The first tap hides the top bar and the second shows it again, so the two taps must stay
        // paired for the later buttons to be reachable.
        pager.getChildAt(0).performClick();
        assertEquals(View.GONE, top.getVisibility());
        pager.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, top.getVisibility());

        activity.findViewById(R.id.photoView_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        View popup = info.getWindow().getDecorView();
        assertEquals("20240101120000_1.jpg", text(popup, R.id.photo_popup_title));
        String details = text(popup, R.id.photo_popup_info);
        assertTrue(details, details.contains(first.getPath()));
        // Size is whole kilobytes: the byte length divided by 1024, remainder dropped.
        assertTrue(details, details.contains(first.length() / 1024 + "kB"));
        // 400 x 300 is 120,000 pixels, shown with one decimal as 0.1MP.
        assertTrue(details, details.contains("400 x 300 (0.1MP)"));
        String taken = text(popup, R.id.photo_popup_date);
        // The EXIF time 18:05 is shown on a 12-hour clock as 6:05; only pieces are checked,
        // leaving the layout of the date open.
        assertTrue(taken, taken.contains("2023") && taken.contains("14") && taken.contains("6:05"));
        // The test device's geocoder knows no address for the place.
        assertEquals("No location", text(popup, R.id.photo_popup_location));
        // Make and model are joined by one space.
        assertEquals("Acme X1", text(popup, R.id.photo_popup_device));
        info.dismiss();

        activity.findViewById(R.id.photoView_share).performClick();
        // Share wraps an ACTION_SEND in a chooser; the inner intent carries a FileProvider content
        // URI for the page now shown, the first photo, with read permission granted to whoever
        // receives it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.peldalor.popmemo.fileprovider", stream.getAuthority());
        assertTrue(stream.toString(), stream.getPath().endsWith("/20240101120000_1.jpg"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
