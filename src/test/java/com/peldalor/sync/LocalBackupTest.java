/*
 * Checks the local backup written when the user leaves the main screen after a change. The
 * database file is copied into DIRECTORY_BACKUP under a popmemo name ending in a 14-digit stamp,
 * and the oldest files are dropped so that 15 remain. The test starts from 16 old files, reports a
 * saved memo back to the main screen, then leaves through back and the exit dialog, and checks
 * which names survive and what the newest file contains.
 */
package com.peldalor.sync;

import static com.peldalor.AppState.memo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.peldalor.AppState;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

    @Before
    public void setUp() {
        AppState.reset();
        // Moves the shadow clock forward one second before each test.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    @Test
    public void leavingAfterAChangeBacksUpTheDatabaseKeepingTheNewest15() throws Exception {
        File backups = new File(PathUtils.DIRECTORY_BACKUP);
        // Sixteen files, popmemo.20010101120000 to ...15, all older than any stamp written now;
        // with the new backup there are 17, so keeping 15 drops ...00 and ...01.
        for (int i = 0; i < 16; i++) {
            new File(backups, String.format("popmemo.200101011200%02d", i)).createNewFile();
        }
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PopMemoActivity.class))
                .setup().get();
        ShadowLooper.idleMainLooper();

        // A memo written in the editor, which reports back to the main screen.
        main.findViewById(R.id.floating_btn).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MemoAddActivity.class.getName(), editor.intent.getComponent().getClassName());
        memo("new memo", "2020-02-02 10:00", 1);
        // RESULT_OK from the editor tells the main screen a memo was saved, which is the change
        // this test relies on to trigger the backup.
        shadowOf(main).receiveResult(editor.intent, Activity.RESULT_OK, new Intent());

        // Leaving: back, then the exit button of the dialog shown on exit.
        main.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        // The exit dialog's positive button finishes the activity; the backup and pruning are
        // checked only after that.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertTrue(main.isFinishing());

        String[] names = backups.list();
        Arrays.sort(names);
        assertEquals(15, names.length);
        assertEquals("popmemo.20010101120002", names[0]);
        // Stamps have a fixed width of 14 digits, so sorted name order is time order and names[14]
        // is the newest, the only name not from 2001.
        File newest = new File(backups, names[14]);
        assertTrue(newest.getName().matches("popmemo\\.\\d{14}"));
        assertFalse(newest.getName().startsWith("popmemo.2001"));
        // The new backup must be a byte-for-byte copy of the live database file.
        assertArrayEquals(Files.readAllBytes(PathUtils.DATA_DIRECTORY_DATABASE.toPath()),
                Files.readAllBytes(newest.toPath()));
    }
}
