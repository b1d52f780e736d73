/*
 * Robolectric tests that drive the memo editor's camera entry, from the toolbar menu to the photo
 * that comes back. setUp fakes a device that has a camera feature and an app resolving
 * ACTION_IMAGE_CAPTURE. Each test clicks the menu and reads the capture intent the screen started.
 * It then writes the camera's picture under PathUtils.STORAGE_CAMERA using the name taken from the
 * intent's output URI, and feeds RESULT_OK back to the activity. The tests check that the picture
 * reaches DIRECTORY_PHOTO downsized with its EXIF kept, including when the activity was recreated
 * between launch and result.
 */
package com.peldalor.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.peldalor.AppState;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MemoCameraTest {

    @Before
    public void setUp() {
        // As on a device, the public Pictures folder lies under the external storage root, which
        // the FileProvider's external-path serves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // AppState.reset returns the application whose package manager is faked here: the camera
        // feature flag plus one activity that resolves a plain ACTION_IMAGE_CAPTURE intent, so the
        // capture request has somewhere to go.
        PackageManager pm = AppState.reset().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void takenPhotoIsResizedKeepsExifAndIsAddedToTheMemo() throws Exception {
        MemoAddActivity memo = Robolectric.buildActivity(MemoAddActivity.class,
                new Intent().putExtra("memo_mode", 0)).setup().get();
        memo.findViewById(R.id.toolbar_action_02).performClick();           // opens the menu
        // idleFor advances the main looper's clock by a second so posted and delayed menu work
        // runs before the next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        memo.findViewById(R.id.menu_item_03).performClick();                // camera (free version)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ShadowActivity.IntentForResult shot = shadowOf(memo).getNextStartedActivityForResult();
        // The screen uses request code 3001 for camera shots; the result below is delivered back
        // with the same intent, and so with this code.
        assertEquals(3001, shot.requestCode);
        // A declared CAMERA permission that is not held makes this intent throw on a device.
        assertFalse(Arrays.asList(memo.getPackageManager().getPackageInfo(memo.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.CAMERA));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI from the app's own FileProvider, not a file URI; only its
        // last segment is used below, both as the file name and to locate the camera's file.
        assertEquals("com.peldalor.popmemo.fileprovider", output.getAuthority());
        String name = output.getLastPathSegment();
        // The name is 14 digits followed by _1.jpg; the test writes the picture at STORAGE_CAMERA
        // plus that name, treating it as the file the URI maps to.
        assertTrue(name, name.matches("\\d{14}_1\\.jpg"));

        // The camera app writes its picture.
        File taken = FakeMediaStore.jpeg(new File(PathUtils.STORAGE_CAMERA + name), 3200, 2400, Color.GREEN);
        ExifInterface exif = new ExifInterface(taken.getPath());
        // Date and maker tags go into the camera's file so the resized copy can be checked for
        // them afterwards.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:03:01 10:20:30");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.saveAttributes();
        // The result intent carries no data, so the screen has to find the picture from the output
        // it asked for.
        shadowOf(memo).receiveResult(shot.intent, Activity.RESULT_OK, null);

        File photo = new File(PathUtils.DIRECTORY_PHOTO + name);
        assertEquals(photo.getPath(), memo.editor.itemPhotoArray().get(0));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        // The 3200 x 2400 shot comes back as 1600 x 1200, the same 4:3 shape at half size.
        assertEquals("1600x1200", bounds.outWidth + "x" + bounds.outHeight);
        ExifInterface copied = new ExifInterface(photo.getPath());
        assertEquals("2024:03:01 10:20:30", copied.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals("Acme", copied.getAttribute(ExifInterface.TAG_MAKE));
        // After copying, the screen deletes the file the camera wrote under STORAGE_CAMERA.
        assertFalse("the camera copy is not kept", taken.exists());
    }

    @Test
    public void photoTakenWhileTheMemoScreenWasRecreatedIsAddedToTheMemo() throws Exception {
        ActivityController<MemoAddActivity> screen = Robolectric.buildActivity(MemoAddActivity.class,
                new Intent().putExtra("memo_mode", 0)).setup();
        screen.get().findViewById(R.id.toolbar_action_02).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.get().findViewById(R.id.menu_item_03).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowActivity.IntentForResult shot = shadowOf(screen.get()).getNextStartedActivityForResult();
        String name = ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();

        // recreate destroys and rebuilds the activity, as on a configuration change, and the
        // result goes to the new instance, so the pending output name has to survive recreation.
        MemoAddActivity memo = screen.recreate().get();
        FakeMediaStore.jpeg(new File(PathUtils.STORAGE_CAMERA + name), 800, 600, Color.GREEN);
        shadowOf(memo).receiveResult(shot.intent, Activity.RESULT_OK, null);

        // The photo list holds exactly that one path, with nothing duplicated or lost across the
        // rebuild.
        assertEquals(Arrays.asList(PathUtils.DIRECTORY_PHOTO + name), memo.editor.itemPhotoArray());
    }
}
