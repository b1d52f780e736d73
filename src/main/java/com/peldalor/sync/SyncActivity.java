/*
 * Backs up, restores and two-way syncs the app's local database and its photo and audio folders
 * with Google Drive through the Drive v2 API, and keeps a local rolling set of database copies.
 * Entry methods call goSyncDiaryGDrive, which checks the account permission, builds the static
 * Drive client through initService when needed, and then syncDiaryGDrive checks the network
 * preferences and starts one of four background task classes. Each task calls setPreExecute on
 * start and setPostExecute on finish. Runs share state through fields: NetworkUtils.syncStatus,
 * timeStamp, authStatus, folderError and the photo and audio flags. syncStatus reads "sync" while
 * a run is active, and the Drive work methods do nothing and return false unless it does.
 */
package com.peldalor.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.dialog.SyncDialog;
import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.PermissionUtils;
import com.peldalor.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base activity for screens that sync with Drive. Its public fields are read and written both by
 * UI-thread callbacks and by the background tasks, so a run's outcome depends on their values when
 * setPostExecute runs.
 */
public class SyncActivity extends BaseActivity {
    /**
     * These request codes are 20 and above, so onRequestPermissionsResult never treats them as
     * sync modes; it resumes a sync only for codes below 10.
     */
    public static final int REQUEST_PERMISSION_SETTINGS = 20;
    public static final int REQUEST_ACCOUNT_PICKER = 21;
    public static final int REQUEST_AUTHORIZATION_SYNC = 22;
    public static final int REQUEST_AUTHORIZATION_BACKUP = 23;
    public static final int REQUEST_AUTHORIZATION_RESTORE = 24;
    public static final int REQUEST_RESTORE_SYNC_GDRIVE = 25;
    /**
     * Reloaded from the "ACCOUNT_NAME" preference by goSyncDiaryGDrive and initService, and stored
     * as "SYNC_NAME" after a successful run.
     */
    public String mAccountName = null;
    /**
     * Static, so one Drive client is shared by every instance of this activity. It stays null
     * until initService builds it, and every task checks it before touching Drive.
     */
    public static Drive mService;

    public ImageView sync_info, sync_fail;

    public TextView sync_date, sync_account;

    public ImageView nav_sync, nav_add_memo;
    public SymmetricProgress mSymmetricProgress;
    /**
     * A yyyyMMddHHmmss stamp. setPreExecute sets it to the current time. A restore, or a sync with
     * equal times, replaces it with the Drive backup's stamp. Backups use it as title suffix and
     * description, and setPostExecute saves it as "SAVE_TIME" on success.
     */
    public String timeStamp = "";
    public SyncDialog syncDialog;
    public CustomDialog mCustomDialog;
    /**
     * authStatus is true when a run reached Drive before failing. setPostExecute then shows the
     * failure icons instead of only clearing the status. Each Drive method sets it true before its
     * calls, and the exception handlers set it again.
     */
    public boolean isCoverView, authStatus = false;
    /**
     * The photo and audio flags turn on media uploads inside backupDiaryGDrive only.
     * startSyncDiaryGDrive sets them and setPostExecute clears them, so they last for a single
     * run.
     */
    public boolean isSyncPhoto, isSyncAudio, isSave = false;
    /**
     * Set when Drive holds more than one matching app folder. Folder creation is then blocked so
     * no further duplicate is made, and setPostExecute shows a dialog about it. setPreExecute
     * clears it at the start of each run.
     */
    public boolean folderError;
    /**
     * Description stamp of the newest backup found on Drive, in yyyyMMddHHmmss form.
     */
    public String driveSyncTime;
    public Snackbar mSnackbar;

    /**
     * Closes the sync dialog without acting. It is used by the folder error dialog and the account
     * change dialog.
     */
    public View.OnClickListener dismissSyncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View await) {
            syncDialog.dismiss();
        }
    };

    /**
     * Acts on the choice made in the account change dialog. Choice 1 uploads local data over the
     * new account's Drive, and choice 2 restores that account's newest backup. Any other value
     * only closes the dialog.
     */
    public View.OnClickListener setSyncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View await) {
            // Read before dismiss, so the selection is still taken from the open dialog.
            int sync = syncDialog.getSync();

            switch (sync) {
                case 1:
                    new backupDiaryGDriveNetwork().execute();
                    break;
                case 2:
                    new restoreDiaryGDriveNetwork().execute();
                    break;
            }
            syncDialog.dismiss();
        }
    };

    /**
     * Opens the platform account chooser and returns the result to the given activity under
     * REQUEST_ACCOUNT_PICKER. Below API 23 it uses the credential's own chooser intent. From API
     * 23 it uses AccountManager, limited to accounts of type "com.google".
     */
    public void launchGooglePicker(Activity activity) {
        GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                this, Collections.singletonList("https://www.googleapis.com/auth/drive.file"));

        try {
            activity.startActivityForResult((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? mCredential.newChooseAccountIntent() :
                    AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null), REQUEST_ACCOUNT_PICKER);
        } catch (ActivityNotFoundException e) {
            // No activity could handle the chooser, so a snackbar offers to install Play services
            // instead.
            ShowSnackBarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
        }
    }

    /**
     * Runs silently only when Drive sync is enabled. It turns on photo and audio uploads for this
     * run and starts mode 1 (sync).
     */
    public void startSyncDiaryGDrive() {
        if (!Utils.isSyncGoogleDrive())
            return;

        initSyncVar(true);

        goSyncDiaryGDrive(1);
    }

    /**
     * Starts mode 1 like startSyncDiaryGDrive but leaves the media flags as they are, and shows a
     * toast when Drive sync is off.
     */
    public void launchSyncDiaryGDrive() {
        if (!Utils.isSyncGoogleDrive()) {
            Utils.showToast(this, getString(R.string.deco_032));
            return;
        }

        goSyncDiaryGDrive(1);
    }

    /**
     * When Drive sync is off, a save is only counted toward the periodic reminder; otherwise a
     * mode 2 backup starts.
     */
    public void launchBackupDiaryToGDrive() {
        if (!Utils.isSyncGoogleDrive()) {
            saveDiaryCount();
            return;
        }

        goSyncDiaryGDrive(2);
    }

    /**
     * Mode numbers: 1 is sync, 2 is backup and 4 is restore. The mode is passed to the permission
     * check so that, if a permission request is raised, onRequestPermissionsResult can resume the
     * same mode from its request code.
     */
    public void goSyncDiaryGDrive(int sync) {
        // Read fresh on every call so that an account picked since the last run is used.
        mAccountName = Utils.prefs.getString("ACCOUNT_NAME", null);

        //Manifest permissions
        if (PermissionUtils.checkAccountPermission(SyncActivity.this, sync)) {
            // With a client and an account, it goes straight to the network checks. Otherwise it
            // builds the client if Play services is installed, or prompts to install it.
            if (mService != null && mAccountName != null)
                syncDiaryGDrive(sync);
            else if (isInstalledGooglePlayService())
                initService(sync);
            else
                installPlayService(SyncActivity.this);
        }
    }

    /**
     * Chooses the task to run. It requires mAccountName to be non-null, which both callers check
     * before calling. "SYNCUSEDATA" allows mobile data; without it only Wi-Fi proceeds, and
     * otherwise a snackbar explains why nothing happened.
     */
    public void syncDiaryGDrive(int sync) {
        boolean useData = Utils.prefs.getBoolean("SYNCUSEDATA", false);
        int connectivityStatus = NetworkUtils.getConnectivityStatus(this);
        String syncName = Utils.prefs.getString("SYNC_NAME", "");

        if (useData) {
            if (connectivityStatus == NetworkUtils.TYPE_WIFI || connectivityStatus == NetworkUtils.TYPE_MOBILE) {
                // An account change is detected only when a previous sync stored a name. On the
                // very first sync "SYNC_NAME" is empty, so the requested mode runs directly. On a
                // change, any mode is diverted to the account change check.
                if (!mAccountName.equals(syncName) && !syncName.isEmpty()) {
                    //If the account differs from the last synced one
                    new accountChangeGDriveNetwork().execute();
                } else {
                    // Only 1, 2 and 4 start a task; any other mode does nothing here.
                    switch (sync) {
                        case 1:
                            new syncDiaryGDriveNetwork().execute();
                            break;
                        case 2:
                            new backupDiaryGDriveNetwork().execute();
                            break;
                        case 4:
                            new restoreDiaryGDriveNetwork().execute();
                            break;
                    }
                }
            } else {
                showSnackBarOnUiThread(getString(R.string.sync_15));
            }
        } else {
            // Wi-Fi-only branch, with the same account change rule and mode switch as above.
            if (connectivityStatus == NetworkUtils.TYPE_WIFI) {
                if (!mAccountName.equals(syncName) && !syncName.isEmpty()) {
                    //If the account differs from the last synced one
                    new accountChangeGDriveNetwork().execute();
                } else {
                    switch (sync) {
                        case 1:
                            new syncDiaryGDriveNetwork().execute();
                            break;
                        case 2:
                            new backupDiaryGDriveNetwork().execute();
                            break;
                        case 4:
                            new restoreDiaryGDriveNetwork().execute();
                            break;
                    }
                }
            } else {
                showSnackBarOnUiThread(getString(R.string.sync_10));
            }
        }
    }

    /**
     * Records the local save time and, unless a run is already active, posts a backup 100 ms later
     * on this thread's looper.
     */
    public void saveTime_launchBackupMemo() {
        saveTime();

        if (!NetworkUtils.syncStatus.equals("sync")) {
            new Handler().postDelayed(this::launchBackupDiaryToGDrive, 100);
        }
    }

    /**
     * "SAVE_TIME" marks when local data last changed. The sync task compares it with the newest
     * Drive backup's stamp to decide the direction.
     */
    public void saveTime() {
        String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        Utils.savePrefs("SAVE_TIME", date);
        isSave = true;
        // The "savedState" preferences are wiped on every save.
        clearSaved();
    }

    /**
     * Sets both media upload flags together.
     */
    public void initSyncVar(boolean status) {
        isSyncPhoto = status;
        isSyncAudio = status;
    }

    /**
     * Counts saves in "SAVE_COUNT" and shows a settings reminder on every 15th. For example, a
     * stored 14 becomes 15, and 15 % 15 == 0 shows the dialog; 15 is stored, and the next reminder
     * comes at 30.
     */
    public void saveDiaryCount() {
        int count = Utils.prefs.getInt("SAVE_COUNT", 0);

        //Show the dialog on every 15th save
        if ((count = count + 1) % 15 == 0) {
            new Handler().postDelayed(() -> {
                mCustomDialog = new CustomDialog(SyncActivity.this, getString(R.string.ss_047), getString(R.string.ss_046),
                        getString(R.string.dialog_19), getString(R.string.dialog_20), dismissClickListener, goSettingsListener);
                mCustomDialog.show();
            }, 100);
        }

        Utils.savePrefs("SAVE_COUNT", count);
    }

    /**
     * The view updates are posted to the UI thread from a new thread, so they happen after this
     * method returns. The stamp, the status flag and the folder error reset are applied at once,
     * before the background work reads them.
     */
    public void setPreExecute() {
        //Update views on the UI thread
        new Thread(() -> runOnUiThread(() -> {
            mSymmetricProgress.setVisibility(View.VISIBLE);
            if (!isCoverView) {
                Animation mRotate = AnimationUtils.loadAnimation(SyncActivity.this, R.anim.rotate_around);
                nav_sync.startAnimation(mRotate);
            }
            sync_fail.setVisibility(View.GONE);
            sync_info.setVisibility(View.GONE);
            sync_date.setText(getString(R.string.title_30));
        })).start();

        // "SYNC_TIME" records when the run started, whether or not it succeeds; setSyncDate shows
        // this value.
        timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        Utils.savePrefs("SYNC_TIME", timeStamp);

        // Must be "sync" before the background work: backupDiaryGDrive and restoreDiaryGDrive
        // return false at once otherwise, and the upload loops stop as soon as it changes.
        NetworkUtils.syncStatus = "sync";
        folderError = false;
    }

    /**
     * Runs on the main thread when a task finishes. It stops the progress display, marks the
     * status "ready" and clears the media flags before recording the outcome.
     */
    public void setPostExecute(Boolean result) {
        mSymmetricProgress.setVisibility(View.GONE);
        nav_sync.clearAnimation();
        NetworkUtils.syncStatus = "ready";

        initSyncVar(false);

        // On success "SYNC_NAME" is stored, so the next run with this account is not treated as an
        // account change. "SAVE_TIME" is set to the run's stamp. After a backup stamped T, the
        // next sync reads T both from Drive and from "SAVE_TIME", finds neither later, and only
        // uploads missing media.
        if (result) {
            setSyncDate();

            Utils.edit.putBoolean("SYNC_STATUS", true);
            Utils.edit.putString("SYNC_NAME", mAccountName);
            Utils.edit.putString("SAVE_TIME", timeStamp);
            Utils.edit.commit();
        } else {
            Utils.savePrefs("SYNC_STATUS", false);

            // A failure after reaching Drive shows the failure icons and records "AUTH_STATUS" as
            // true. The folder error dialog is shown only on a live PopMemoActivity.
            if (authStatus) {
                sync_fail.setVisibility(View.VISIBLE);
                sync_info.setVisibility(View.VISIBLE);
                setSyncDate();
                Utils.savePrefs("AUTH_STATUS", true);

                if (PopMemoActivity.PopActivity != null && !PopMemoActivity.PopActivity.isFinishing() && folderError) {
                    syncDialog = new SyncDialog(PopMemoActivity.PopActivity, 3, getString(R.string.sync_37),
                            getString(R.string.sync_38), dismissSyncClickListener);
                    syncDialog.show();
                }
            } else {
                Utils.savePrefs("AUTH_STATUS", false);
            }
        }
    }

    /**
     * Shows the formatted "SYNC_TIME" stamp, or a fallback text when no run has started yet.
     */
    public void setSyncDate() {
        String date = Utils.prefs.getString("SYNC_TIME", "");
        if (!date.isEmpty()) {
            sync_date.setText(DateUtils.format3(date));
        } else {
            sync_date.setText(getString(R.string.title_09));
        }
    }

    public void initAccount() {
        // Falls back to a placeholder text when no account is stored.
        sync_account.setText(Utils.prefs.getString("ACCOUNT_NAME", getString(R.string.profile_004)));
    }

    /**
     * Launches the consent screen carried by the exception with the given request code, so the
     * result can be matched to sync, backup or restore. authStatus is cleared so no failure icons
     * appear while consent is pending.
     */
    public void catchUserRecoverableAuthIOException(final UserRecoverableAuthIOException e, int requestAuth) {
        Utils.callActivityForResult(SyncActivity.this, e.getIntent(), requestAuth, 0);
        authStatus = false;
    }

    /**
     * The snackbar is skipped when a folder error is set, because setPostExecute shows the folder
     * dialog in that case.
     */
    public void catchSecurityIOException(final IOException e) {
        if (!folderError)
            showSnackBarOnUiThread(getString(R.string.backup_53));

        authStatus = true;
    }

    /**
     * Any other failure, including a stamp that cannot be parsed, shows a generic message and
     * counts as not having reached Drive.
     */
    public void catchSecurityException(final Exception e) {
        showSnackBarOnUiThread(getString(R.string.sync_52));

        authStatus = false;
    }

    /**
     * Task for mode 2. It uploads the local database and, if the media flags are set, the missing
     * media files.
     */
    public class backupDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            //Main Thread
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void await) {
            // Background Thread
            boolean result = false;

            if (mService != null) {
                result = backupDiaryGDrive();
            } else {
                // Without a client, it re-enters initialization with mode 2, which either builds
                // the client and starts the flow again or opens the account picker. This run still
                // reports false.
                initService(2);
                authStatus = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            //Main Thread
            setPostExecute(result);
        }
    }

    /**
     * Task for mode 4. It replaces the local database with the newest Drive backup and refreshes
     * the main activity's views on success.
     */
    public class restoreDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            //Main Thread
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void await) {
            // Background Thread
            boolean result = false;

            if (mService != null) {
                result = restoreDiaryGDrive();
            } else {
                initService(4);
                authStatus = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            //Main Thread
            setPostExecute(result);
            if (result)
                updateRestoreSync();
        }
    }

    /**
     * Task run when the account differs from the last synced one. If the new account's Drive
     * already has backups, it does not touch them and asks the user through a dialog. If there are
     * none, or no backup folder, it uploads local data directly.
     */
    public class accountChangeGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        /**
         * Set only when backups were found, so onPostExecute shows the choice dialog in that case
         * alone.
         */
        boolean syncRadio = false;

        @Override
        protected void onPreExecute() {
            //Main Thread
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void await) {
            // Background Thread
            Boolean result = false;

            if (mService != null) {
                try {
                    // Set before any Drive call, so early false returns below still count as
                    // failures that reached Drive.
                    authStatus = true;

                    File popmemoFolder = _isParentExists();
                    File backupFolder = _isFolderExists("backup", popmemoFolder);

                    if (backupFolder != null) {
                        List<File> resultDb = new ArrayList<>();
                        // Backup titles are "popmemo." plus a yyyyMMddHHmmss stamp whose year
                        // starts with 20, so this query selects this folder's backups that are not
                        // in the trash.
                        Drive.Files.List requestDb = mService.files().list().setQ("title contains 'popmemo.20' and '"
                                + backupFolder.getId() + "' in parents and trashed = false");

                        // Collects every page of results: it repeats while the next page token is
                        // non-empty. A listing error ends the task with false.
                        do {
                            try {
                                FileList fileList = requestDb.execute();
                                resultDb.addAll(fileList.getItems());
                                requestDb.setPageToken(fileList.getNextPageToken());
                            } catch (IOException e) {
                                requestDb.setPageToken(null);
                                return result;
                            }
                        } while (requestDb.getPageToken() != null && !requestDb.getPageToken().isEmpty());

                        // The list is sorted newest first. Returning false with syncRadio set
                        // makes onPostExecute ask the user instead of overwriting either side;
                        // setPostExecute still records a failed status for this run.
                        if (!resultDb.isEmpty()) {
                            GDriveFileSortArray(resultDb);
                            File lastFile = resultDb.get(0);
                            driveSyncTime = getDescription(lastFile);

                            syncRadio = true;
                            return result;
                        }
                    }

                    // No backups exist for this account, so the local data is uploaded right away.
                    return backupDiaryGDrive();
                } catch (UserRecoverableAuthIOException e) {
                    catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_SYNC);
                } catch (IOException e) {
                    catchSecurityIOException(e);
                } catch (Exception e) {
                    catchSecurityException(e);
                }
            } else {
                initService(1);
                authStatus = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            //Main Thread
            setPostExecute(result);
            // The dialog needs all three: a failed result, a live PopMemoActivity and backups
            // found on Drive.
            if (!result && PopMemoActivity.PopActivity != null && !PopMemoActivity.PopActivity.isFinishing() && syncRadio) {
                String time1 = "";
                String time2 = "";
                String time3 = "";

                // Characters 0 to 4, 4 to 6 and 6 to 8 of the stamp are year, month and day, so
                // the stamp must have at least 8 characters. An empty stamp leaves all three parts
                // empty.
                if (!TextUtils.isEmpty(driveSyncTime)) {
                    time1 = driveSyncTime.substring(0, 4);
                    time2 = driveSyncTime.substring(4, 6);
                    time3 = driveSyncTime.substring(6, 8);
                }

                // Fills the message with the account name, then year, month and day.
                String joinedString = String.format(getString(R.string.sync_53), mAccountName, time1, time2, time3);

                // Dialog type 1 with both buttons; the chosen action goes through
                // setSyncClickListener.
                syncDialog = new SyncDialog(PopMemoActivity.PopActivity, 1, getString(R.string.sync_17),
                        joinedString, dismissSyncClickListener, setSyncClickListener);
                syncDialog.show();
            }
        }
    }

    /**
     * Task for mode 1, the two-way sync. It compares the newest Drive backup's stamp with the
     * local "SAVE_TIME" and restores, backs up, or only uploads missing media.
     */
    public class syncDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        /**
         * True only when the restore branch ran, so onPostExecute refreshes the main views only
         * after an actual restore.
         */
        boolean restoreStatus = false;

        @Override
        protected void onPreExecute() {
            //Main Thread
            setPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void await) {
            // Background Thread
            Boolean result = false;

            if (mService != null) {
                try {
                    authStatus = true;

                    // Both lookups return null when the folder is missing or duplicated.
                    // Duplicates also set folderError.
                    File popmemoFolder = _isParentExists();
                    File backupFolder = _isFolderExists("backup", popmemoFolder);

                    if (backupFolder != null) {
                        List<File> resultDb = new ArrayList<>();
                        Drive.Files.List requestDb = mService.files().list().setQ("title contains 'popmemo.20' and '"
                                + backupFolder.getId() + "' in parents and trashed = false");

                        do {
                            try {
                                FileList fileList = requestDb.execute();
                                resultDb.addAll(fileList.getItems());
                                requestDb.setPageToken(fileList.getNextPageToken());
                            } catch (IOException e) {
                                requestDb.setPageToken(null);
                                return result;
                            }
                        } while (requestDb.getPageToken() != null && !requestDb.getPageToken().isEmpty());

                        if (!resultDb.isEmpty()) {
                            GDriveFileSortArray(resultDb);
                            File lastFile = resultDb.get(0);
                            driveSyncTime = getDescription(lastFile);

                            // The fixed default stands in for the save time when the app has never
                            // recorded one.
                            String saveTime = Utils.prefs.getString("SAVE_TIME", "20190317200000");
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            // Both values must be yyyyMMddHHmmss. A description in another form
                            // throws here and is handled by the generic catch.
                            Date fileSyncTime = simpleDateFormat.parse(driveSyncTime);
                            Date fileSaveTime = simpleDateFormat.parse(saveTime);

                            // Drive newer than the local save means a restore. Local newer means a
                            // backup. When they are equal, the Drive stamp becomes timeStamp, so
                            // setPostExecute writes the same value back as "SAVE_TIME", and only
                            // missing media is uploaded.
                            if (fileSyncTime.after(fileSaveTime)) {
                                restoreStatus = true;
                                return restoreDiaryGDrive();
                            } else if (fileSaveTime.after(fileSyncTime)) {
                                return backupDiaryGDrive();
                            } else {
                                timeStamp = driveSyncTime;
                                result = syncGDriveFiles(popmemoFolder);
                            }
                        } else {
                            // The folder exists but holds no backups, so one is created.
                            return backupDiaryGDrive();
                        }
                    } else {
                        //If there is no backup folder in Google Drive
                        if (folderError)
                            return result;

                        // With folderError clear, the backup creates the missing folders;
                        // duplicates instead end the run as a failure.
                        result = backupDiaryGDrive();
                    }
                } catch (UserRecoverableAuthIOException e) {
                    catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_SYNC);
                } catch (IOException e) {
                    catchSecurityIOException(e);
                } catch (Exception e) {
                    catchSecurityException(e);
                }
            } else {
                initService(1);
                authStatus = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            //Main Thread
            setPostExecute(result);
            if (result && restoreStatus) {
                updateRestoreSync();
            }
        }
    }

    /**
     * Exports the database to a local file, uploads it as "popmemo."+timeStamp into
     * POPmemo/backup, prunes old backups, deletes the export, then uploads missing photos and
     * audio if the flags are set. It returns true only when the database upload succeeded and no
     * media step failed or was stopped.
     */
    public boolean backupDiaryGDrive() {
        if (NetworkUtils.syncStatus.equals("sync")) {
            try {
                authStatus = true;

                // Null means duplicate parent folders were found, so nothing is uploaded.
                File popmemoFolder = _createParent();
                if (popmemoFolder == null)
                    return false;

                // If the export fails, control falls through to the final false.
                if (DbExportRestore.exportDb()) {
                    java.io.File directory = new java.io.File(PathUtils.DIRECTORY_DATABASE + "popmemodb");

                    FileContent mediaContent = new FileContent("", directory);
                    File databaseFile = null;

                    File backupFolder = _createFolder("backup", popmemoFolder);
                    if (backupFolder != null) {
                        File fileMetadata = new File();
                        fileMetadata.setTitle("popmemo." + timeStamp);
                        fileMetadata.setMimeType("");
                        // The stamp is stored as the description, and getDescription reads it
                        // back; the sync task compares this value with "SAVE_TIME".
                        fileMetadata.setDescription(timeStamp);
                        fileMetadata.setParents(Collections.singletonList(new ParentReference().setId(backupFolder.getId())));
                        databaseFile = mService.files().insert(fileMetadata, mediaContent).execute();
                        // Pruning runs only after a successful insert, so the new backup counts
                        // among the 15 kept.
                        deleteOldGDriveDb(backupFolder);
                    }

                    // The exported copy is removed even when no backup folder could be obtained.
                    removeDirectory(directory);

                    if (databaseFile == null)
                        return false;

                    if (isSyncPhoto) {
                        File photoFolder = _createFolder("photo", popmemoFolder);
                        if (photoFolder != null) {
                            // Names recorded in the database minus names already on Drive give the
                            // uploads. For example, a.jpg, b.jpg and c.jpg locally with a.jpg on
                            // Drive uploads b.jpg and c.jpg, and only files of those names
                            // actually present in the photo directory are sent.
                            ArrayList<String> baseList = Utils.db.getAllPhotoList();
                            if (!baseList.isEmpty()) {
                                ArrayList<String> result = new ArrayList<>();
                                Drive.Files.List requestPhoto = mService.files().list().setQ("mimeType contains 'image/' and '"
                                        + photoFolder.getId() + "' in parents and trashed = false");
                                do {
                                    try {
                                        FileList fileList = requestPhoto.execute();
                                        if (!fileList.getItems().isEmpty()) {
                                            for (File file : fileList.getItems()) {
                                                result.add(file.getTitle());
                                            }
                                        }
                                        requestPhoto.setPageToken(fileList.getNextPageToken());
                                    } catch (IOException e) {
                                        requestPhoto.setPageToken(null);
                                        return false;
                                    }
                                } while (requestPhoto.getPageToken() != null && !requestPhoto.getPageToken().isEmpty());

                                //Compare Drive data with Local data
                                baseList.removeAll(result);

                                //Upload
                                if (!baseList.isEmpty()) {
                                    java.io.File[] imageFiles = new java.io.File(PathUtils.DIRECTORY_PHOTO).listFiles();

                                    if (imageFiles != null) {
                                        for (java.io.File imageFile : imageFiles) {
                                            if (baseList.contains(imageFile.getName())) {
                                                //syncStatus
                                                if (!NetworkUtils.syncStatus.equals("sync")) {
                                                    NetworkUtils.syncStatus = "ready";
                                                    return false;
                                                }

                                                java.io.File file = new java.io.File(imageFile.getPath());
                                                FileContent mediaContentPhoto = new FileContent("image/jpeg", file);

                                                File fileMetadatad = new File();
                                                fileMetadatad.setTitle(file.getName());
                                                fileMetadatad.setMimeType("image/jpeg");
                                                // The description holds the file size in bytes.
                                                fileMetadatad.setDescription(String.valueOf(file.length()));
                                                fileMetadatad.setParents(Collections.singletonList(new ParentReference().setId(photoFolder.getId())));
                                                File photoFile = mService.files().insert(fileMetadatad, mediaContentPhoto).execute();

                                                if (photoFile == null) {
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Same as the photo step for the audio folder, with "audio/" listing and
                    // "audio/wav" uploads.
                    if (isSyncAudio) {
                        File audioFolder = _createFolder("audio", popmemoFolder);
                        if (audioFolder != null) {
                            ArrayList<String> baseList = Utils.db.getAllAudioList();
                            if (!baseList.isEmpty()) {
                                ArrayList<String> result = new ArrayList<>();
                                Drive.Files.List requestAudio = mService.files().list().setQ("mimeType contains 'audio/' and '"
                                        + audioFolder.getId() + "' in parents and trashed = false");
                                do {
                                    try {
                                        FileList fileList = requestAudio.execute();
                                        if (!fileList.getItems().isEmpty()) {
                                            for (File file : fileList.getItems()) {
                                                result.add(file.getTitle());
                                            }
                                        }
                                        requestAudio.setPageToken(fileList.getNextPageToken());
                                    } catch (IOException e) {
                                        requestAudio.setPageToken(null);
                                        return false;
                                    }
                                } while (requestAudio.getPageToken() != null && !requestAudio.getPageToken().isEmpty());

                                //Compare Drive data with Local data
                                baseList.removeAll(result);

                                //Upload
                                if (!baseList.isEmpty()) {
                                    java.io.File[] imageFiles = new java.io.File(PathUtils.DIRECTORY_AUDIO).listFiles();

                                    if (imageFiles != null) {
                                        for (java.io.File imageFile : imageFiles) {
                                            if (baseList.contains(imageFile.getName())) {
                                                //syncStatus
                                                if (!NetworkUtils.syncStatus.equals("sync")) {
                                                    NetworkUtils.syncStatus = "ready";
                                                    return false;
                                                }

                                                java.io.File file = new java.io.File(imageFile.getPath());
                                                FileContent mediaContentAudio = new FileContent("audio/wav", file);

                                                File fileMetadata = new File();
                                                fileMetadata.setTitle(file.getName());
                                                fileMetadata.setMimeType("audio/wav");
                                                fileMetadata.setDescription(String.valueOf(file.length()));
                                                fileMetadata.setParents(Collections.singletonList(new ParentReference().setId(audioFolder.getId())));
                                                File audioFile = mService.files().insert(fileMetadata, mediaContentAudio).execute();

                                                if (audioFile == null) {
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    return true;
                }
            } catch (UserRecoverableAuthIOException e) {
                catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_BACKUP);
            } catch (IOException e) {
                catchSecurityIOException(e);
            } catch (Exception e) {
                catchSecurityException(e);
            }
        }

        return false;
    }

    /**
     * Downloads the newest backup over the local database file, takes its stamp as timeStamp and
     * restores it. It returns false when the folder is missing or duplicated, no backup exists, or
     * the restore fails.
     */
    public boolean restoreDiaryGDrive() {
        if (NetworkUtils.syncStatus.equals("sync")) {
            try {
                authStatus = true;

                File popmemoFolder = _isParentExists();
                File backupFolder = _isFolderExists("backup", popmemoFolder);

                if (backupFolder != null) {
                    List<File> resultDb = new ArrayList<>();
                    Drive.Files.List requestDb = mService.files().list().setQ("title contains 'popmemo.20' and '"
                            + backupFolder.getId() + "' in parents and trashed = false");

                    do {
                        try {
                            FileList fileList = requestDb.execute();
                            resultDb.addAll(fileList.getItems());
                            requestDb.setPageToken(fileList.getNextPageToken());
                        } catch (IOException e) {
                            requestDb.setPageToken(null);
                            return false;
                        }
                    } while (requestDb.getPageToken() != null && !requestDb.getPageToken().isEmpty());

                    if (!resultDb.isEmpty()) {
                        // Stamps have fixed width, so sorting titles in descending order puts the
                        // newest backup at index 0.
                        GDriveFileSortArray(resultDb);
                        File lastFile = resultDb.get(0);
                        // Fetches the full file metadata for the download and for its description
                        // stamp.
                        File driveFile = mService.files().get(lastFile.getId()).execute();
                        java.io.File databaseFile = new java.io.File(PathUtils.DIRECTORY_DATABASE + "popmemodb");

                        DownloadManager downloadManager = new DownloadManager(driveFile, databaseFile);
                        downloadManager.download(mService);

                        // Saved as "SAVE_TIME" on success, so the next sync finds local and Drive
                        // times equal.
                        timeStamp = getDescription(driveFile);

                        if (DbExportRestore.restoreDb()) {
                            // Clears the downloaded files from the database directory after the
                            // restore. removeDirectory deletes files only, so the directory tree
                            // itself remains.
                            removeDirectory(new java.io.File(PathUtils.DIRECTORY_DATABASE));
                            return true;

                        }
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_RESTORE);
            } catch (IOException e) {
                catchSecurityIOException(e);
            } catch (Exception e) {
                catchSecurityException(e);
            }
        }
        return false;
    }

    /**
     * Uploads local photos and audio missing from Drive, whatever the media flags say; the sync
     * task calls it only when times match. Listing errors return false, while folder lookup and
     * insert errors propagate to the calling task's handlers.
     */
    public boolean syncGDriveFiles(File popmemoFolder) throws IOException, IllegalArgumentException, SecurityException {
        //Sync Photo
        File photoFolder = _createFolder("photo", popmemoFolder);
        if (photoFolder != null) {
            ArrayList<String> baseList = Utils.db.getAllPhotoList();
            if (!baseList.isEmpty()) {
                ArrayList<String> result = new ArrayList<>();
                Drive.Files.List requestPhoto = mService.files().list().setQ("mimeType contains 'image/' and '"
                        + photoFolder.getId() + "' in parents and trashed = false");

                //Get Drive Photo files list
                do {
                    try {
                        FileList fileList = requestPhoto.execute();
                        if (!fileList.getItems().isEmpty()) {
                            for (File file : fileList.getItems()) {
                                result.add(file.getTitle());
                            }
                        }
                        requestPhoto.setPageToken(fileList.getNextPageToken());
                    } catch (IOException e) {
                        requestPhoto.setPageToken(null);
                        return false;
                    }
                } while (requestPhoto.getPageToken() != null && !requestPhoto.getPageToken().isEmpty());

                //Compare Drive data with Local data
                baseList.removeAll(result);

                //Sync
                if (!baseList.isEmpty()) {
                    java.io.File[] imageFiles = new java.io.File(PathUtils.DIRECTORY_PHOTO).listFiles();

                    if (imageFiles != null) {
                        for (java.io.File imageFile : imageFiles) {
                            if (baseList.contains(imageFile.getName())) {
                                //syncStatus
                                if (!NetworkUtils.syncStatus.equals("sync")) {
                                    NetworkUtils.syncStatus = "ready";
                                    return false;
                                }

                                java.io.File file = new java.io.File(imageFile.getPath());
                                FileContent mediaContent = new FileContent("image/jpeg", file);

                                File fileMetadata = new File();
                                fileMetadata.setTitle(file.getName());
                                fileMetadata.setMimeType("image/jpeg");
                                fileMetadata.setDescription(String.valueOf(file.length()));
                                fileMetadata.setParents(Collections.singletonList(new ParentReference().setId(photoFolder.getId())));
                                File photoFile = mService.files().insert(fileMetadata, mediaContent).execute();

                                if (photoFile == null) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        //Sync Audio
        File audioFolder = _createFolder("audio", popmemoFolder);
        if (audioFolder != null) {
            ArrayList<String> baseList = Utils.db.getAllAudioList();
            if (!baseList.isEmpty()) {
                ArrayList<String> result = new ArrayList<>();
                Drive.Files.List requestAudio = mService.files().list().setQ("mimeType contains 'audio/' and '"
                        + audioFolder.getId() + "' in parents and trashed = false");

                //Get Drive Audio files list
                do {
                    try {
                        FileList fileList = requestAudio.execute();
                        if (!fileList.getItems().isEmpty()) {
                            for (File file : fileList.getItems()) {
                                result.add(file.getTitle());
                            }
                        }
                        requestAudio.setPageToken(fileList.getNextPageToken());
                    } catch (IOException e) {
                        requestAudio.setPageToken(null);
                        return false;
                    }
                } while (requestAudio.getPageToken() != null && !requestAudio.getPageToken().isEmpty());

                //Compare Drive data with Local data
                baseList.removeAll(result);

                //Sync
                if (!baseList.isEmpty()) {
                    java.io.File[] imageFiles = new java.io.File(PathUtils.DIRECTORY_AUDIO).listFiles();

                    if (imageFiles != null) {
                        for (java.io.File imageFile : imageFiles) {
                            if (baseList.contains(imageFile.getName())) {
                                //syncStatus
                                if (!NetworkUtils.syncStatus.equals("sync")) {
                                    NetworkUtils.syncStatus = "ready";
                                    return false;
                                }

                                java.io.File file = new java.io.File(imageFile.getPath());
                                FileContent mediaContent = new FileContent("audio/wav", file);

                                File fileMetadata = new File();
                                fileMetadata.setTitle(file.getName());
                                fileMetadata.setMimeType("audio/wav");
                                fileMetadata.setDescription(String.valueOf(file.length()));
                                fileMetadata.setParents(Collections.singletonList(new ParentReference().setId(audioFolder.getId())));
                                File audioFile = mService.files().insert(fileMetadata, mediaContent).execute();

                                if (audioFile == null) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Builds the Drive client for the stored account and continues into syncDiaryGDrive with the
     * same mode. When the tasks call it, this happens on their background thread. Without a stored
     * account it opens the account picker instead.
     */
    public void initService(int sync) {
        GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                this, Collections.singletonList("https://www.googleapis.com/auth/drive.file"));

        mAccountName = Utils.prefs.getString("ACCOUNT_NAME", null);

        if (mAccountName != null) {
            mCredential.setSelectedAccountName(mAccountName);
            // Init drive service
            mService = getDriveService(mCredential);

            syncDiaryGDrive(sync);
        } else {
            try {
                startActivityForResult((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? mCredential.newChooseAccountIntent() :
                        AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null), REQUEST_ACCOUNT_PICKER);
            } catch (ActivityNotFoundException e) {
                ShowSnackBarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
            }
        }
    }

    /**
     * Creates the Drive client with the compatible HTTP transport, Gson parsing and the given
     * OAuth credential, and points it at the root URL from GoogleDriveUtils.
     */
    public Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setRootUrl(GoogleDriveUtils.serverRootUrl)
                .build();
    }

    /**
     * Returns the backup's stamp. If the description is empty, it takes the title after its first
     * 8 characters: "popmemo." is 8 characters, so "popmemo.X" gives "X".
     */
    public String getDescription(File file) {
        //Getting Description attribute
        String description = file.getDescription();

        if (TextUtils.isEmpty(description)) {
            //Fall back to the timestamp after "popmemo."
            description = file.getTitle().substring(8);
        }

        return description;
    }

    /**
     * Returns the single existing POPmemo folder, or creates one at the Drive root when none
     * exists. It returns null when duplicates exist, since folderError blocks creation.
     */
    public File _createParent() throws IOException, IllegalArgumentException, SecurityException {
        File popmemoFolder = _isParentExists();

        if (popmemoFolder != null) {
            return popmemoFolder;
        } else {
            if (!folderError) {
                File fileMetadata = new File();
                fileMetadata.setTitle("POPmemo");
                fileMetadata.setMimeType("application/vnd.google-apps.folder");
                popmemoFolder = mService.files().insert(fileMetadata)
                        .execute();
                return popmemoFolder;
            }
        }

        return null;
    }

    /**
     * Same rule as _createParent for a named child of root: reuse exactly one, create when none
     * exists, or return null when duplicated. A null root gives null without any Drive call.
     */
    public File _createFolder(String title, File root) throws IOException, IllegalArgumentException, SecurityException {

        File folder = null;

        if (root != null) {
            folder = _isFolderExists(title, root);

            if (folder != null) {
                return folder;
            } else {
                if (!folderError) {
                    File fileMetadata = new File();
                    fileMetadata.setTitle(title);
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");
                    fileMetadata.setParents(Collections.singletonList(new ParentReference().setId(root.getId())));
                    folder = mService.files().insert(fileMetadata).execute();
                    return folder;
                }
            }
        }

        return null;
    }

    /**
     * Searches every non-trashed folder titled POPmemo anywhere on the Drive. Exactly one match is
     * returned. None returns null. More than one sets folderError and also returns null. Listing
     * errors are rethrown to the caller.
     */
    public File _isParentExists() throws IOException, IllegalArgumentException, SecurityException {
        List<File> result = new ArrayList<>();
        Drive.Files.List reqFolderParent = mService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' and title = 'POPmemo' and trashed = false");
        do {
            try {
                FileList fileList = reqFolderParent.execute();
                result.addAll(fileList.getItems());
                reqFolderParent.setPageToken(fileList.getNextPageToken());
            } catch (IOException e) {
                reqFolderParent.setPageToken(null);
                throw e;
            }
        } while (reqFolderParent.getPageToken() != null && !reqFolderParent.getPageToken().isEmpty());

        File folderParentResult = null;

        if (result.size() == 1) {
            folderParentResult = result.get(0);
        } else if (result.size() > 1) {
            folderError = true;
        }

        return folderParentResult;
    }

    /**
     * Looks for a non-trashed folder with this title directly under root. Exactly one match is
     * returned; more than one sets folderError; otherwise it returns null. A null root skips the
     * query.
     */
    public File _isFolderExists(String title, File root) throws IOException, IllegalArgumentException, SecurityException {
        File folderMetadata;

        if (root != null) {
            List<File> result = new ArrayList<>();
            Drive.Files.List reqFolderChild = mService.files().list()
                    .setQ("mimeType = 'application/vnd.google-apps.folder' and title = '" + title + "' and '" + root.getId() + "' in parents and trashed = false");
            do {
                try {
                    FileList fileList = reqFolderChild.execute();
                    result.addAll(fileList.getItems());
                    reqFolderChild.setPageToken(fileList.getNextPageToken());
                } catch (IOException e) {
                    reqFolderChild.setPageToken(null);
                    throw e;
                }
            } while (reqFolderChild.getPageToken() != null && !reqFolderChild.getPageToken().isEmpty());

            if (result.size() == 1) {
                folderMetadata = result.get(0);
                return folderMetadata;
            } else {
                if (result.size() > 1) {
                    folderError = true;
                }
            }
        }

        return null;
    }

    /**
     * Sorts in place by title, ignoring case, and then reverses, giving newest first for stamped
     * backup titles.
     */
    private void GDriveFileSortArray(List<File> array) {
        Collections.sort(array, (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
        Collections.reverse(array);
    }

    /**
     * Keeps the 15 newest backups in the folder. With 18 backups sorted newest first, indices 17,
     * 16 and 15 (the oldest three) are looked up again by title, and every file with that title is
     * deleted. It returns false if a listing fails or no backups are found.
     */
    public boolean deleteOldGDriveDb(File folder) throws IOException, IllegalArgumentException, SecurityException {
        List<File> resultDb = new ArrayList<>();
        Drive.Files.List requestDb = mService.files().list().setQ("title contains 'popmemo.20' and '"
                + folder.getId() + "' in parents and trashed = false");

        do {
            try {
                FileList fileList = requestDb.execute();
                resultDb.addAll(fileList.getItems());
                requestDb.setPageToken(fileList.getNextPageToken());
            } catch (IOException e) {
                requestDb.setPageToken(null);
                return false;
            }
        } while (requestDb.getPageToken() != null && !requestDb.getPageToken().isEmpty());

        ArrayList<String> resultArray = new ArrayList<>();
        if (!resultDb.isEmpty()) {
            for (File db : resultDb) {
                resultArray.add(db.getTitle());
            }

            ArrayList<String> dbArray = driveDbSortArray(resultArray);
            if (dbArray.size() > 15) {
                for (int i = dbArray.size() - 1; i >= 15; i--) {
                    List<File> resultDeleteDb = new ArrayList<>();
                    Drive.Files.List requestDeleteDb = mService.files().list().setQ("title = '" + dbArray.get(i)
                            + "' and '" + folder.getId() + "' in parents and trashed = false");

                    do {
                        try {
                            FileList fileList = requestDeleteDb.execute();
                            resultDeleteDb.addAll(fileList.getItems());
                            requestDeleteDb.setPageToken(fileList.getNextPageToken());
                        } catch (IOException e) {
                            requestDeleteDb.setPageToken(null);
                            return false;
                        }
                    } while (requestDeleteDb.getPageToken() != null && !requestDeleteDb.getPageToken().isEmpty());

                    if (!resultDeleteDb.isEmpty()) {
                        for (File db : resultDeleteDb) {
                            deleteDriveFile(mService, db.getId());
                        }
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * A failed delete is ignored, so pruning goes on to the next file.
     */
    public static void deleteDriveFile(Drive service, String fileId) {
        try {
            service.files().delete(fileId).execute();
        } catch (IOException e) {
        }
    }

    /**
     * Sorts the given list in place, newest title first, and returns that same list.
     */
    public ArrayList<String> driveDbSortArray(ArrayList<String> resultObjects) {
        Collections.sort(resultObjects, String::compareToIgnoreCase);
        Collections.reverse(resultObjects);
        return resultObjects;
    }

    /**
     * Recursively deletes every file below the path, leaving the directories themselves in place.
     */
    public void removeDirectory(java.io.File path){
        if (path.isDirectory())
        {
            java.io.File[] files = path.listFiles();

            for (final java.io.File file : files) {
                removeDirectory(file);
            }
        }
        else
        {
            path.delete();
        }
    }

    /**
     * Writes a local copy of the database into the backup directory, named "popmemo." plus the
     * current stamp. It creates the directory first when needed and returns false if the copy
     * fails.
     */
    public boolean exportDatabase() {
        String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        String folderPath = PathUtils.DIRECTORY_BACKUP;
        java.io.File f = new java.io.File(folderPath);
        if (!f.exists()) {
            f.mkdirs();
        }

        java.io.File file = new java.io.File(f, "popmemo." + name);

        try {
            file.createNewFile();
            PathUtils.CopyFile(PathUtils.DATA_DIRECTORY_DATABASE, file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Keeps the 15 newest local copies. Names sorted in descending order put the oldest last, and
     * indices from the end down to 15 are deleted.
     */
    public void deleteOldestFile() {
        java.io.File folder = new java.io.File(PathUtils.DIRECTORY_BACKUP);

        ArrayList<String> filename = new ArrayList<String>(Arrays.asList(folder.list()));
        Collections.sort(filename);
        Collections.reverse(filename);

        if (filename.size() > 15) {
            for (int i = filename.size() - 1; i >= 15; i--) {
                String getFileName = filename.get(i);
                java.io.File file = new java.io.File(PathUtils.DIRECTORY_BACKUP, getFileName);
                file.delete();
            }
        }
    }

    /**
     * Refreshes the main activity's views through its static instance after restored data is in
     * place.
     */
    public void updateRestoreSync() {
        PopMemoActivity PopActivity = (PopMemoActivity) PopMemoActivity.PopActivity;
        PopActivity.RestoreUpdateViews();
    }

    /**
     * Commits synchronously, so the cleared state is written before saveTime returns.
     */
    public void clearSaved() {
        SharedPreferences savedState = getSharedPreferences("savedState", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = savedState.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Request codes below 10 are sync modes passed by goSyncDiaryGDrive. When the first permission
     * is granted, that mode is resumed; a denial leaves the run unstarted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode < 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                goSyncDiaryGDrive(requestCode);
            }
        }
    }

    /**
     * Only checks whether the Play services package is installed, not its version or state.
     */
    public boolean isInstalledGooglePlayService() {
        try {
            getPackageManager().getApplicationInfo(
                    "com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks the user to install Play services; the confirm button goes to installClickListener.
     */
    public void installPlayService(Context context) {
        mCustomDialog = new CustomDialog(SyncActivity.this, getString(R.string.sync_30), getString(R.string.sync_31),
                getString(R.string.dialog_01), getString(R.string.dialog_08), dismissClickListener, installClickListener);
        mCustomDialog.show();
    }

    /**
     * Opens the Play services page in the store app. If the store app is missing, it shows a toast
     * instead. The dialog is dismissed in both cases.
     */
    public View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.setPackage("com.android.vending");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utils.showToast(SyncActivity.this, getString(R.string.sync_32));
            }
            mCustomDialog.dismiss();
        }
    };

    /**
     * Closes the reminder and opens settings through the main activity's static instance.
     */
    public View.OnClickListener goSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();

            PopMemoActivity PopActivity = (PopMemoActivity) PopMemoActivity.PopActivity;
            PopActivity.goSettings();
        }
    };

    public View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
        }
    };

    /**
     * Can be called from the background tasks, because the snackbar is shown through the UI
     * thread.
     */
    public void showSnackBarOnUiThread(final String message) {
        runOnUiThread(() -> Utils.ShowSnackBar(this, message));
    }

    /**
     * A long snackbar whose action opens the Play services store page, with the same toast
     * fallback as installClickListener.
     */
    public void ShowSnackBarPlayService(String message, String action) {
        mSnackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction(action, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            intent.setPackage("com.android.vending");
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Utils.showToast(SyncActivity.this, getString(R.string.sync_32));
                        }
                    }
                });

        Utils.SnackBarStyle(this, mSnackbar);
        mSnackbar.show();
    }
}
