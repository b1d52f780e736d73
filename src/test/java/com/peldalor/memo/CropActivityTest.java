/*
 * Checks the photo crop round trip between the memo editor and CropActivity. The photo's crop
 * button starts CropActivity for a result, and a drag on the crop frame shrinks the selection.
 * Done writes a new JPEG whose name comes back in the result, and the memo puts that file in place
 * of the old photo. Robolectric builds both activities, and the test carries the request and
 * result intents between them by hand.
 */
package com.peldalor.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.peldalor.AppState;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    @Before
    public void setUp() {
        AppState.reset();
    }

    @Test
    public void croppingAMemoPhotoReplacesItsBlock() throws Exception {
        // A 400x200 picture, so the crop sizes below are easy to trace.
        FakeMediaStore.jpeg(new File(PathUtils.DIRECTORY_PHOTO + "20240101120000_1.jpg"), 400, 200, Color.RED);
        MemoAddActivity memo = Robolectric.buildActivity(MemoAddActivity.class,
                new Intent().putExtra("memo_mode", 0)).setup().get();
        memo.editor.insertImage(new ArrayList<>(Collections.singletonList("20240101120000_1.jpg")));
        // Runs the posted work so the image block exists before its menu is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        memo.findViewById(R.id.editor_image_menu).performClick();      // selects the photo, shows crop
        memo.findViewById(R.id.editor_image_crop).performClick();
        ShadowActivity.IntentForResult request = shadowOf(memo).getNextStartedActivityForResult();
        assertEquals(3004, request.requestCode);
        assertEquals(1, request.intent.getIntExtra("mode", 0));
        // The index names the photo block and must come back unchanged in the result.
        int index = request.intent.getIntExtra("index", -1);
        assertTrue(index > 0);

        CropActivity crop = Robolectric.buildActivity(CropActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View frame = ((FrameLayout) crop.findViewById(R.id.p_crop_container)).getChildAt(0);
        // The picture is fitted inside the frame less 16 dp padding on each side, aspect ratio
        // kept, and centred; scale is the smaller of the two fit ratios.
        float pad = 16 * crop.getResources().getDisplayMetrics().density;
        float scale = Math.min((frame.getWidth() - 2 * pad) / 400, (frame.getHeight() - 2 * pad) / 200);
        // Right and bottom edges of the drawn picture: centred, so each is half of frame size plus
        // drawn size, e.g. a 1080 wide frame at scale 2.5 gives right = (1080 + 1000) / 2 = 1040.
        float right = (frame.getWidth() + 400 * scale) / 2, bottom = (frame.getHeight() + 200 * scale) / 2;
        // Drag the bottom right corner to the middle of the picture.
        drag(frame, right, bottom, frame.getWidth() / 2f, frame.getHeight() / 2f);
        // Moving that corner to the frame centre halves both sides of the crop, so the saved file
        // is expected at 200x100.
        crop.findViewById(R.id.p_crop_done).performClick();

        Intent result = shadowOf(crop).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertEquals(1, result.getIntExtra("mode", 0));
        assertEquals(index, result.getIntExtra("index", -1));
        String saved = result.getStringExtra("saveName");
        // The new name is fourteen digits plus .jpg, unlike the source file's name.
        assertTrue(saved, saved.matches("\\d{14}\\.jpg"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size, without decoding pixels.
        BitmapFactory.decodeFile(PathUtils.DIRECTORY_PHOTO + saved, bounds);
        assertEquals("200x100", bounds.outWidth + "x" + bounds.outHeight);

        shadowOf(memo).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Once the result arrives, the editor's photo list holds only the cropped file, by full
        // path.
        assertEquals(Collections.singletonList(PathUtils.DIRECTORY_PHOTO + saved), memo.editor.itemPhotoArray());
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        // Down at the start point, a move to the end point, then up there; each event is recycled
        // after dispatch.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[][] points = {{x1, y1}, {x2, y2}, {x2, y2}};
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(0, 0, actions[i], points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
