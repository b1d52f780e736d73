/*
 * Downloads one named file from a Drive folder called audio inside a single top-level POPmemo
 * folder, staging it in the download directory and then moving it into the audio directory.
 * launchSyncDiaryGDrive is the entry point: it checks for Google Play services, builds the Drive
 * client from the stored account name, then applies the network policy before starting
 * DownloadGDriveNetwork. The background task finds the folders, pages through matching files and
 * streams the first match in chunks while reporting percentages to MemoAddActivity. onPostExecute
 * moves the file and resets the shared sync status and download list; only fileType 9992 downloads
 * anything, other types end as a failure.
 */
package com.peldalor.sync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.lib.audiorecorder.AudioPlayback;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadGDrive {

    /**
     * Shared by the install dialog and its two click listeners, which dismiss whichever dialog was
     * last stored here.
     */
    private CustomDialog mCustomDialog;
    /**
     * Stays null until initService finds a stored account name; launchSyncDiaryGDrive and
     * doInBackground both use null here as the cue to initialise again.
     */
    private com.google.api.services.drive.Drive mService = null;
    private String mAccountName = null;
    private com.google.api.services.drive.model.File folderBackup = null;
    /**
     * Used both as the Drive title to search for and as the local file name in the download and
     * destination folders.
     */
    private String fileName = "";
    private int totalDrive;
    private int progress;
    private TextView fileSize;
    private TextView download;
    /**
     * Set by the folder lookups and the background task (10 no match, 11 several matches, 1
     * cancelled, 15 status changed), reset to 0 in onPreExecute, and read by ShowErrorMessage.
     */
    private int errorCode;
    /**
     * The task currently running; cleared by onPostExecute only when it is still this same task,
     * and checked by isRunning and the cancel listener.
     */
    private DownloadGDriveNetwork downloadGDriveNetwork;
    /**
     * Set when a recovery intent for Drive authorisation has been launched.
     */
    private boolean authoException = false;
    Activity activity;
    AudioPlayback audioPlayback;
    //9992 : audio
    private int fileType = -1;

    /**
     * The status text view comes from the playback object, so progress and error text appear in
     * that player's UI.
     */
    public DownloadGDrive(Activity activity, AudioPlayback audioPlayback, String fileName, int fileType) {
        this.activity = activity;
        this.audioPlayback = audioPlayback;
        this.download = audioPlayback.getDownloadText();
        this.fileName = fileName;
        this.fileType = fileType;
    }

    public void launchSyncDiaryGDrive() {

        // A missing client or account name means initialisation has not succeeded yet, so the call
        // goes through the Play services check first; otherwise it goes straight to the network
        // check.
        if (mService == null || mAccountName == null) {

            if (isInstalledGooglePlayService())
                initService();
            else
                installPlayService(activity);

        } else
            syncDiaryGDrive();
    }

    private void syncDiaryGDrive() {
        // SYNCUSEDATA defaults to false, which limits downloads to Wi-Fi; when true, mobile data
        // is also accepted, and the snackbar message changes to match the policy in force.
        boolean isSyncUseData = Utils.prefs.getBoolean("SYNCUSEDATA", false);
        int networkStatus = NetworkUtils.getConnectivityStatus(activity);
        String msgNetwork;

        boolean isNeedToUpload = false;

        if (!isSyncUseData) {
            isNeedToUpload = networkStatus == NetworkUtils.TYPE_WIFI;
            msgNetwork = activity.getString(R.string.sync_10);
        } else {
            isNeedToUpload = networkStatus == NetworkUtils.TYPE_WIFI || networkStatus == NetworkUtils.TYPE_MOBILE;
            msgNetwork = activity.getString(R.string.sync_15);
        }

        if (isNeedToUpload) {
            downloadGDriveNetwork = new DownloadGDriveNetwork();
            downloadGDriveNetwork.execute();
        } else {
            Utils.ShowSnackBar(activity, msgNetwork);
        }
    }

    /**
     * Drive object
     */
    private void initService() {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                activity, Collections.singletonList("https://www.googleapis.com/auth/drive.file"));

        // Without a stored account name no client is built and an informational dialog is shown,
        // so mService stays null and the next launch retries.
        mAccountName = Utils.prefs.getString("ACCOUNT_NAME", null);

        if (mAccountName == null) {

            String description = activity.getString(R.string.deco_064);
            String descriptL2 = activity.getString(R.string.deco_065);
            String btn = activity.getString(R.string.dialog_03);
            new CustomDialog(activity, description, descriptL2, btn).show();
        } else {
            credential.setSelectedAccountName(mAccountName);
            mService = getDriveService(credential);
            syncDiaryGDrive();
        }
    }

    private Drive getDriveService(GoogleAccountCredential credential) {
        // The builder uses the shared root URL from GoogleDriveUtils in place of the library
        // default, with Gson for JSON and the OAuth2 credential limited to the drive.file scope.
        return new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(GoogleDriveUtils.serverRootUrl).build();
    }

    /**
     * ShowErrorMessage
     */
    private void ShowErrorMessage() {
        // A toast appears only when several folders matched (11); the status text is reset in
        // every case.
        if (errorCode == 11)
            showToast(activity.getString(R.string.intro_21));

        download.setText(activity.getString(R.string.ss_029));
    }

    /**
     * UserRecoverableAuthIOException
     *
     * @param userRecoverableException
     */
    private void catchUserRecoverableAuthIOException(UserRecoverableAuthIOException userRecoverableException) {
        authoException = true;
        Intent recoveryIntent = userRecoverableException.getIntent();
        // Starts the consent screen that Google returns with the exception, using the Utils helper
        // and request code 92.
        Utils.callActivityForResult(activity, recoveryIntent, 92, 0);
    }

    public void catchSecurityIOException(IOException exception) {
        showToast(activity.getString(R.string.backup_53));
    }

    public void catchSecurityException(Exception exception) {
        showToast(activity.getString(R.string.sync_52));
    }

    /**
     * Checks whether or not a folder exists
     *
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws SecurityException
     */
    public com.google.api.services.drive.model.File _isParentExists() throws IOException, IllegalArgumentException, SecurityException {
        // Collects every page of results, so the count below reflects all matches across pages.
        List<com.google.api.services.drive.model.File> list = new ArrayList<com.google.api.services.drive.model.File>();

        String query = "mimeType = 'application/vnd.google-apps.folder' and title = 'POPmemo' and trashed = false";

        // The query matches non-trashed folders whose title is POPmemo, anywhere in the Drive.
        Drive.Files.List request = mService.files().list().setQ(query);

        do {
            try {

                FileList children = request.execute();
                list.addAll(children.getItems());
                // A null or empty next-page token ends the loop after this page.
                request.setPageToken(children.getNextPageToken());
            } catch (IOException e) {

                // Clearing the token before rethrowing leaves the request object with no page
                // state.
                request.setPageToken(null);

                throw e;
            }
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);

        // Exactly one match is required: with two POPmemo folders the result is null and errorCode
        // 11, with none it is null and errorCode 10.
        if (list.size() == 1) {
            return list.get(0);
        } else if (list.size() > 1) {
            errorCode = 11;
        } else {
            errorCode = 10;
        }
        return null;
    }

    /**
     * Checks whether or not a folder exists
     *
     * @param nameOfFolder
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws SecurityException
     */
    public com.google.api.services.drive.model.File _isFolderExists(String nameOfFolder) throws IOException, IllegalArgumentException, SecurityException {
        // A missing or ambiguous parent returns null and keeps the errorCode set by
        // _isParentExists.
        com.google.api.services.drive.model.File parent = _isParentExists();
        if (parent != null) {
            List<com.google.api.services.drive.model.File> list = new ArrayList<com.google.api.services.drive.model.File>();

            // escape quotes so the name cannot alter the query
            String escapedName = nameOfFolder.replace("\\", "\\\\").replace("'", "\\'");
            // Backslashes are escaped before quotes so the added escape characters are not
            // doubled; for example it's becomes it\'s inside the quoted title.
            String query = "mimeType = 'application/vnd.google-apps.folder' and title = '" + escapedName + "' and '" + parent.getId() + "' in parents and trashed = false";
            Drive.Files.List request = mService.files().list().setQ(query);

            do {
                try {

                    FileList children = request.execute();
                    list.addAll(children.getItems());
                    request.setPageToken(children.getNextPageToken());

                } catch (IOException e) {

                    request.setPageToken(null);

                    throw e;
                }
            } while (request.getPageToken() != null &&
                    request.getPageToken().length() > 0);


            // Same rule as the parent lookup: only a single matching child folder is returned.
            if (list.size() == 1) {
                return list.get(0);
            } else if (list.size() > 1) {
                errorCode = 11;
            } else {
                errorCode = 10;
            }
        }
        return null;
    }

    public void removeDirectory(java.io.File dir) {
        // Recurses through subfolders and deletes each plain file it reaches.
        if (dir.isDirectory()) {
            java.io.File[] files = dir.listFiles();
            for (java.io.File file : files) {
                removeDirectory(file);
            }
        } else {
            dir.delete();
        }
    }

    /**
     * Canonical paths resolve dot segments and links before comparing.
     */
    private boolean isInsideFolder(java.io.File base, java.io.File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // A separator is appended so a sibling with a longer name does not pass: base /d/dl
        // accepts /d/dl/a.m4a but rejects /d/dl2/a.m4a.
        return filePath.startsWith(basePath.endsWith(java.io.File.separator) ? basePath : basePath + java.io.File.separator);
    }

    private void DeleteFile(String fileName) {
        java.io.File ff = new java.io.File(fileName);
        if (ff.exists()) {
            ff.delete();
        }
    }

    /**
     * renameTo can fail, for example across mount points, so for a directory the fallback copies
     * the tree and then deletes the source files.
     */
    private boolean MoveFile(java.io.File src, java.io.File dest) {
        // A source that no longer exists counts as a failed move.
        if (src.exists()) {
            if (src.renameTo(dest)) {
                removeDirectory(src);
                return true;
            } else {
                // The copy fallback applies only to directories; a plain file whose rename fails
                // is reported as not moved.
                if (src.isDirectory() && DirCopy(src, dest)) {
                    removeDirectory(src);
                    return true;
                }
            }
        }
        return false;
    }


    public boolean DirCopy(java.io.File srcDir, java.io.File dstDir) {
        for (java.io.File f : srcDir.listFiles()) {
            // The destination path is built from the destination directory and the source entry's
            // own name.
            java.io.File dstFile = new java.io.File(dstDir.getAbsolutePath() + java.io.File.separator
                    + f.getName());
            if (f.isDirectory()) {
                dstFile.mkdir();
                // The first failed entry stops the whole copy and returns false.
                if (!DirCopy(f, dstFile)) {
                    return false;
                }
            } else {
                FileInputStream in = null;
                FileOutputStream out = null;
                try {
                    in = new FileInputStream(f);
                    out = new FileOutputStream(dstFile);
                    // Copies in 4096-byte blocks until read returns -1 at end of file.
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } catch (Exception e) {
                    return false;
                } finally {
                    // Both streams are closed here whether or not the copy succeeded; a close
                    // failure also makes the result false.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks whether Google Play services is installed
     *
     * @return
     */
    private boolean isInstalledGooglePlayService() {
        boolean installed = false;
        try {
            // Asks the package manager for the Google Play services package; a
            // NameNotFoundException leaves the result false.
            activity.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return installed;
    }

    private void installPlayService(Context ctx) {
        String description = activity.getString(R.string.sync_30);
        String content = activity.getString(R.string.sync_31);
        String textBtnYes = activity.getString(R.string.dialog_01);
        String textBtnDismiss = activity.getString(R.string.dialog_08);

        // Dismiss is passed before install, matching the CustomDialog constructor's listener
        // order.
        mCustomDialog = new CustomDialog(activity, description, content, textBtnYes, textBtnDismiss, dismissClickListener, installClickListener);
        mCustomDialog.show();
    }

    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, (Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Restricting the intent to the Play Store package means a device without it
                // raises ActivityNotFoundException and gets a toast instead.
                goToMarket.setPackage("com.android.vending");
                activity.startActivity(goToMarket);
            } catch (ActivityNotFoundException anfe) {
                showToast(activity.getString(R.string.sync_32));
            }

            mCustomDialog.dismiss();
        }
    };

    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
        }
    };

    // OnClickListener
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Stops the running task through shutDown, then dismisses the dialog and confirms with
            // a toast.
            if (downloadGDriveNetwork != null && !downloadGDriveNetwork.isCancelled()) {
                downloadGDriveNetwork.shutDown();
            }

            mCustomDialog.dismiss();
            Utils.showToast(activity, activity.getString(R.string.backup_71));
        }
    };

    private Snackbar snackbar;

    /**
     * showToast
     *
     * @param msg
     */
    public void showToast(final String msg) {

        // Posted to the UI thread because the exception handlers call this from doInBackground.
        activity.runOnUiThread(() -> {
            Utils.showToast(activity, msg);
        });
    }


    /**
     * ShowSnackBar
     */
    private void ShowSnackBar03(final String msg, final String btnName) {

        // The snackbar is anchored to the activity's content view, and its action opens the Play
        // Store page for Google Play services.
        snackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).setAction(btnName,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, (Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            goToMarket.setPackage("com.android.vending");
                            activity.startActivity(goToMarket);
                        } catch (ActivityNotFoundException anfe) {
                            showToast(activity.getString(R.string.sync_32));
                        }
                    }
                });

        Utils.SnackBarStyle(activity, snackbar);

        // Afficher le Snackbar
        snackbar.show();
    }

    /**
     * is download is running.
     *
     * @return boolean
     */
    public boolean isRunning() {
        // A task counts as running until onPostExecute clears the field or it is cancelled.
        if (downloadGDriveNetwork != null && !downloadGDriveNetwork.isCancelled()) {
            return true;
        }
        return false;
    }

    private class DownloadGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        protected void onPreExecute() {

            download.setText(activity.getString(R.string.ss_020));
            download.setVisibility(View.VISIBLE);

            // The staging folder must exist before doInBackground opens an output file inside it.
            final java.io.File fileFolder2 = new java.io.File(PathUtils.DIRECTORY_DOWNLOAD);

            if (!fileFolder2.exists()) {
                fileFolder2.mkdirs();
            }

            // The name stays in the shared download list until onPostExecute removes it.
            Utils.downloadList.add(fileName);

            // The shared status is set to sync here and rechecked in doInBackground; any other
            // value there aborts the download.
            NetworkUtils.syncStatus = "sync";
            errorCode = 0;
        }

        /**
         * DoInBackground
         */
        @Override
        protected Boolean doInBackground(Void unused) {

            if (mService != null) {
                try {

                    if (fileType == 9992) {

                        // Both folder lookups must find exactly one match, otherwise the method
                        // falls through and returns false.
                        com.google.api.services.drive.model.File downloadFileFolder = _isFolderExists("audio");
                        if (downloadFileFolder != null) {

                            if (isCancelled()) {

                                NetworkUtils.syncStatus = "ready";

                                errorCode = 1;
                                return false;
                            }

                            // If the shared status has been changed from sync since onPreExecute,
                            // the download is abandoned with errorCode 15 and the status is reset
                            // to ready.
                            if (!NetworkUtils.syncStatus.equals("sync")) {

                                NetworkUtils.syncStatus = "ready";

                                errorCode = 15;
                                return false;
                            }

                            // Reports 0 so the UI shows the download as started before any bytes
                            // arrive.
                            publishProgress(0);

                            // escape quotes so the file name cannot alter the query
                            String escapedName = fileName.replace("\\", "\\\\").replace("'", "\\'");
                            // Limits the search to non-trashed items with this exact title
                            // directly inside the audio folder.
                            String query = "title = '" + escapedName + "' and '" + downloadFileFolder.getId() + "' in parents and trashed = false";

                            Drive.Files.List request = mService.files().list().setQ(query);
                            com.google.api.services.drive.model.File downloadFile = null;
                            do {
                                try {

                                    FileList children = request.execute();
                                    // Pages are read until one has items; only the first item of
                                    // that page is downloaded and any further matches are ignored.
                                    if (!children.getItems().isEmpty()) {
                                        downloadFile = children.getItems().get(0);

                                        // The local path joins the download folder with the Drive
                                        // title, so the containment check below rejects titles
                                        // that would resolve outside that folder.
                                        java.io.File file1 = new java.io.File(PathUtils.DIRECTORY_DOWNLOAD + downloadFile.getTitle());
                                        if (!isInsideFolder(new java.io.File(PathUtils.DIRECTORY_DOWNLOAD), file1)) {
                                            break;
                                        }
                                        try (FileOutputStream fos = new FileOutputStream(file1)) {

                                            Drive.Files.Get get0 = mService.files().get(downloadFile.getId());
                                            MediaHttpDownloader downloader = get0.getMediaHttpDownloader();
                                            // Disabling direct download makes the downloader fetch
                                            // the file in ranged chunks of 524288 bytes (512 KiB),
                                            // and each chunk fires the progress listener.
                                            downloader.setDirectDownloadEnabled(false);
                                            downloader.setChunkSize(524288);
                                            downloader.setProgressListener(new CustomProgressListener());
                                            get0.executeMediaAndDownloadTo(fos);
                                            fos.close();

                                            return true;

                                        } catch (Exception io1) {

                                            // A failed transfer removes the partial file and
                                            // leaves the loop, so the task returns false.
                                            if (file1.exists()) {
                                                file1.delete();
                                            }
                                        }
                                        break;

                                    } else {
                                        request.setPageToken(children.getNextPageToken());
                                    }
                                } catch (IOException e) {
                                    request.setPageToken(null);
                                    // UserRecoverableAuthIOException is a subclass of IOException,
                                    // so it is rethrown to reach the outer handler that starts the
                                    // consent screen; other request failures just return false.
                                    if (e instanceof UserRecoverableAuthIOException) {
                                        throw e;
                                    }
                                    return false;
                                }
                            } while (request.getPageToken() != null &&
                                    request.getPageToken().length() > 0);

                            return false;
                        }
                    }

                    return false;
                } catch (UserRecoverableAuthIOException userRecoverableException) {
                    catchUserRecoverableAuthIOException(userRecoverableException);
                } catch (IOException exception1) {
                    catchSecurityIOException(exception1);
                } catch (Exception e) {
                    catchSecurityException(e);
                }
                return false;
            } else {
                // With no client yet, initialisation is started again and the task reports
                // failure.
                initService();
            }
            return false;
        }

        /**
         * onProgressUpdate
         *
         * @param progress
         */
        @Override
        protected void onProgressUpdate(Integer progress) {

            // Updates are delivered only to a MemoAddActivity that is not finishing, passing the
            // file name, value and type.
            if (activity instanceof MemoAddActivity && !activity.isFinishing())
                ((MemoAddActivity) activity).onDownloadUpdate(fileName, progress, fileType);
        }

        /**
         * onPostExecute
         *
         * @param isSuccess
         */
        @Override
        protected void onPostExecute(Boolean isSuccess) {

            NetworkUtils.syncStatus = "ready";
            Utils.downloadList.remove(fileName);
            // Clears the field only when it still points to this task, so a newer task started
            // meanwhile is still tracked.
            if (downloadGDriveNetwork == this) {
                downloadGDriveNetwork = null;
            }

            if (isSuccess) {
                String destFolder = PathUtils.DIRECTORY_DOWNLOAD;

                if (fileType == 9992)
                    destFolder = PathUtils.DIRECTORY_AUDIO;

                // Moves only this file from the download folder into the audio folder for
                // fileType 9992.
                if (MoveFile(new java.io.File(PathUtils.DIRECTORY_DOWNLOAD + fileName), new java.io.File(destFolder, fileName))) {
                    // 1000 is sent after a successful move, outside the 0 to 100 range used for
                    // percentages during the transfer.
                    onProgressUpdate(1000);
                } else {
                    ShowErrorMessage();
                }

            } else if (mService != null) {
                ShowErrorMessage();
            } else {
                initService();
            }
        }

        class CustomProgressListener implements MediaHttpDownloaderProgressListener {
            @Override
            public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                switch (downloader.getDownloadState()) {
                    case MEDIA_IN_PROGRESS:
                        // getProgress returns a fraction of the total, so 0.374 becomes 37 after
                        // scaling and rounding.
                        int progress = (int) Math.round(downloader.getProgress() * 100);
                        publishProgress(progress);
                        break;
                    case MEDIA_COMPLETE:
                        publishProgress(100);
                        break;
                }
            }
        }
    }
}
