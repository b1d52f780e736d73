/*
 * Checks, against the local Drive server from DriveFixture, that picking a Google account on the
 * main screen stores it, and that syncing under another account than the last sync offers that
 * account's Drive backup and restores it when asked. Ben's database is captured while it holds
 * only his memo, then the local data is switched to Anna's, so which memo note remains tells
 * whether the restore happened.
 */
package com.peldalor.sync;

import static com.peldalor.sync.DriveFixture.ACCOUNT;
import static com.peldalor.sync.DriveFixture.idle;
import static com.peldalor.AppState.memo;
import static com.peldalor.sync.DriveFixture.memoNotes;
import static com.peldalor.sync.DriveFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.peldalor.AppState;
import com.peldalor.dialog.SyncDialog;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DriveAccountTest {
    /**
     * A second Google account next to the fixture's ACCOUNT.
     */
    private static final String BEN = "ben@gmail.com";
    @Rule
    public final DriveFixture fx = new DriveFixture();

    @Test
    public void pickedAccountIsStoredAndChangedAccountOffersRestoreOfItsBackup() throws Exception {
        int folder = AppState.defaultFolder();
        com.peldalor.sqlite.table.Memo bens = memo("ben's memo", "2026-12-10 09:30", folder);
        // Snapshot of the database with only ben's memo in it; the upload below serves it as his
        // backup.
        byte[] bensDatabase = DriveFixture.databaseBytes();
        Utils.db.deleteMemo(bens);
        memo("anna's memo", "2026-12-10 09:30", folder);
        DriveFixture.addAccount(BEN);
        // This client sends BEN in its authorization header, so the folders and file land in his
        // Drive rather than in ACCOUNT's.
        Drive bensDrive = fx.drive(BEN);
        File backup = fx.folder(bensDrive, "backup", fx.folder(bensDrive, "POPmemo", null));
        // Title and description carry the same stamp; after the restore it shows up as SAVE_TIME.
        fx.upload(bensDrive, backup, "popmemo.20261201120000", "", bensDatabase, "20261201120000");
        Utils.savePrefs("SYNC_NAME", ACCOUNT);
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class).setup().get();

        // The cover's account row opens Android's account chooser; the choice is stored.
        idle(1000);
        main.findViewById(R.id.nav_cover_account).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SyncActivity.REQUEST_ACCOUNT_PICKER, chooser.requestCode);
        // The chooser itself is not run; its OK result is delivered straight to main with BEN as
        // the picked name.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, BEN));
        assertEquals(BEN, Utils.prefs.getString("ACCOUNT_NAME", ""));
        // Picking an account empties SYNC_NAME; the default x makes a missing key fail the check
        // too.
        assertEquals("", Utils.prefs.getString("SYNC_NAME", "x"));
        assertEquals(BEN, ((TextView) main.findViewById(R.id.nav_account)).getText().toString());

        // Last synced under anna, now under ben, whose Drive holds a backup: the user is asked.
        Utils.savePrefs("SYNC_NAME", ACCOUNT);
        idle(1000);
        main.findViewById(R.id.nav_sync).performClick();
        waitFor("the choice dialog", () -> ShadowDialog.getLatestDialog() instanceof SyncDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.sync_dia_content)).getText().toString().contains(BEN));
        assertEquals(Collections.singletonList("anna's memo"), memoNotes());

        // radio92 is the answer that leads to the restore checked below.
        dialog.findViewById(R.id.radio92).performClick();
        // Removed so that waitFor succeeds only once the restore writes the status again.
        Utils.prefs.edit().remove("SYNC_STATUS").commit();
        dialog.findViewById(R.id.positive).performClick();
        waitFor("the restore", () -> Utils.prefs.contains("SYNC_STATUS"));

        assertTrue(Utils.prefs.getBoolean("SYNC_STATUS", false));
        assertEquals(BEN, Utils.prefs.getString("SYNC_NAME", ""));
        assertEquals("20261201120000", Utils.prefs.getString("SAVE_TIME", ""));
        // Anna's local memo is gone and ben's backed-up one is back.
        assertEquals(Collections.singletonList("ben's memo"), memoNotes());
    }
}
