/*
 * Checks that files the cover or a memo refer to, but the device lacks, are fetched from the Drive
 * server when needed: the cover avatar as the main screen starts, a memo's photo when the memo
 * opens and its recording when play is pressed. The Drive side is filled through DriveFixture's
 * own client, and each waitFor polls the target directory until the file has content.
 */
package com.peldalor.sync;

import static com.peldalor.sync.DriveFixture.idle;
import static com.peldalor.AppState.memo;
import static com.peldalor.sync.DriveFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.api.services.drive.model.File;
import com.peldalor.AppState;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Cover;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DriveDownloadTest {
    private static final String AUDIO = "rec_20261210093000.wav";
    @Rule
    public final DriveFixture fx = new DriveFixture();

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The file is there with its content (a download writes it in place). */
    private static boolean local(String dir, String name) {
        // File.length gives 0 for a file that does not exist, so missing and still-empty files
        // both count as absent.
        return new java.io.File(dir, name).length() > 0;
    }

    @Test
    public void coverAvatarMemoPhotoAndAudioMissingLocallyComeFromDrive() throws Exception {
        int folder = AppState.defaultFolder();
        Cover cover = new Cover();
        cover.setId(1);
        cover.setAvatar("me.jpg");
        Utils.db.CreateCover(cover);
        // The memo is added to Utils.mMemoArray, which the open intent below addresses by position
        // 0; its img and rec markers name the photo and the recording.
        Utils.mMemoArray.add(Utils.db.getMemo(memo("trip", "2026-12-10 09:30", folder, "\u3014img\u3015pic.jpg", "\u3014rec\u3015" + AUDIO).getId()));
        File root = fx.folder("POPmemo", null);
        File photo = fx.folder("photo", root);
        fx.upload(fx.drive(), photo, "me.jpg", "image/jpeg", bytes("avatar"), "6");
        fx.upload(fx.drive(), photo, "pic.jpg", "image/jpeg", bytes("picture"), "7");
        // Photos and audio sit in separate subfolders of POPmemo on Drive.
        fx.upload(fx.drive(), fx.folder("audio", root), AUDIO, "audio/wav", bytes("sound"), "5");

        // Only setup is needed; the avatar download starts as the main screen comes up.
        Robolectric.buildActivity(PopMemoActivity.class).setup();
        waitFor("the avatar", () -> local(PathUtils.DIRECTORY_PHOTO, "me.jpg"));
        assertArrayEquals(bytes("avatar"), Files.readAllBytes(Paths.get(PathUtils.DIRECTORY_PHOTO, "me.jpg")));

        // The main list opens a memo this way (PopMemoActivity.ListItemIntent).
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MemoAddActivity.class)
                .putExtra("memo_mode", 1).putExtra("position", 0);
        Activity memo = Robolectric.buildActivity(MemoAddActivity.class, open).setup().get();
        waitFor("the memo's photo", () -> local(PathUtils.DIRECTORY_PHOTO, "pic.jpg"));
        assertArrayEquals(bytes("picture"), Files.readAllBytes(Paths.get(PathUtils.DIRECTORY_PHOTO, "pic.jpg")));

        idle(1000);
        // An unrelated partial download placed before play; the last two checks show the audio
        // download leaves it where it is and does not carry it into the audio directory.
        Files.write(Paths.get(PathUtils.DIRECTORY_DOWNLOAD, "other.part"), bytes("other"));
        memo.findViewById(R.id.audio_play).performClick();
        waitFor("the audio", () -> local(PathUtils.DIRECTORY_AUDIO, AUDIO));
        assertArrayEquals(bytes("sound"), Files.readAllBytes(Paths.get(PathUtils.DIRECTORY_AUDIO, AUDIO)));
        assertTrue(local(PathUtils.DIRECTORY_DOWNLOAD, "other.part"));
        assertFalse(local(PathUtils.DIRECTORY_AUDIO, "other.part"));
    }
}
