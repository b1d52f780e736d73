/*
 * Lists the database backups kept in a "backup" folder under a single "POPmemo" folder on Google
 * Drive and restores the one the user picks, or the newest one when launched with mode 0. onCreate
 * resolves the account and builds the Drive client, then syncDiaryGDrive checks connectivity and
 * starts one of three background tasks: the listing task, the restore task, or a folder check that
 * chains into the restore. The tasks share mService, folderBackup, errorCode, authException,
 * syncType and dbName. Lookups write errorCode on the worker thread, and ShowErrorMessage reads it
 * on the UI thread. Account picking (request 91) and consent (request 92) come back through
 * onActivityResult, which re-runs the action saved in syncType.
 */
package com.peldalor.sync;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.lib.errorview.ErrorView;
import com.peldalor.lib.loadingview.CircularLoadingView;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RestoreSyncGDrive extends BaseActivity{
    
    private ProgressBar gDriveProgress;
    private TextView gDriveProgress_txt;
    private ListView gDriveList;
    private CircularLoadingView loading;
    private ErrorView emptyView;

    /**
     * Filled by searchGDriveDbArray on the worker thread and handed as the same list object to
     * GdriveAdapter, so clearing it in onPreExecute also empties what the list shows.
     */
    private ArrayList<Gdrive> gDriveArray = new ArrayList<>();
    private GdriveAdapter gDriveAdapter;

    private LinearLayout intro01;
    private LinearLayout intro05;
    private TextView intro_05_txt;
    private ImageView intro_05_img;
    private TextView intro_05_btn;
    private TextView intro_15_btn;
    private RelativeLayout intro_05_check;
    private CheckBox intro_05_checkbox;

    private View headerView;
    private Snackbar snackbar;
    private CustomDialog mCustomDialog;
    
    /**
     * The action to resume after account picking, consent or the retry button: 1 lists backups, 2
     * restores.
     */
    private int syncType = 1;
    /**
     * Read from the launching intent with a default of 1. A value of 0 runs headless, with the
     * toolbar and list hidden, and checks for the folder before restoring. The syncDiaryGDrive
     * parameter of the same name shadows this field.
     */
    private int mode;
    private int totalDrive;
    private int doneDrive;
    /**
     * Reset to 0 when each task starts. The lookups set 10 when nothing matches and 11 when more
     * than one folder matches, and syncError can set 13. ShowErrorMessage reads it to pick the
     * message.
     */
    private int errorCode;

    private Animation fadeIn;
    private Animation fadeOut;

    private Drive mService = null;
    private String mAccountName = null;
    /**
     * Resolved by the listing or check task. The restore task reads folderBackup's id, so one of
     * those tasks must have run first.
     */
    private File parent = null;
    private File folderBackup = null;

    /**
     * Kept so the cancel dialog can shut the running restore down.
     */
    private restoreDiaryGDriveNetwork restoreGDriveNetwork;

    /**
     * Set when a consent screen has been launched. While true, the tasks do not show an error or
     * finish, and onActivityResult clears it once consent is granted.
     */
    private boolean authException = false;

    private View toolbar;
    /**
     * Set to the current time when the restore starts, then replaced by the downloaded backup's
     * description, and finally saved as SAVE_TIME.
     */
    public String timeStamp;
    /**
     * Title of the backup the user tapped. In non-zero modes the restore query matches it exactly.
     */
    private String dbName ="";

    /**
     * initTheme has to run before super.onCreate so the theme chosen for mode 0 is in place before
     * any view is inflated. findViews has to precede initUI because initUI uses the fields it
     * fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_gdrive);
        findViews();
        initUI();
        launchSyncDiaryGDrive();
        backPressedCallback();
    }

    private void findViews() {
        gDriveProgress = findViewById(R.id.gdrive_progress);
        gDriveProgress_txt = findViewById(R.id.gdrive_progress_text);

        gDriveList = findViewById(R.id.gDriveList);
        loading = findViewById(R.id.gdrive_loading);
        emptyView = findViewById(R.id.gDrive_empty);
        toolbar = findViewById(R.id.gDrive_toolbar);

        intro01 = findViewById(R.id.intro_01);
        intro05 = findViewById(R.id.intro_05);
        intro_05_txt = findViewById(R.id.intro_05_txt);
        intro_05_img = findViewById(R.id.intro_05_img);
        intro_05_btn = findViewById(R.id.intro_05_btn);
        intro_15_btn = findViewById(R.id.intro_15_btn);
        intro_05_check = findViewById(R.id.intro_05_check);
        intro_05_checkbox = findViewById(R.id.intro_05_checkbox);

        fadeIn = AnimationUtils.loadAnimation(this, R.anim.intro_fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.intro_fade_out);
        
    }
    
    private void initTheme() {
        // Any extra other than 0, including a missing extra, keeps the default theme.
        mode = getIntent().getIntExtra("mode", 1);
        if (mode == 0) setTheme(R.style.NotchFullScreenActivity);
    }
    
    private void initToolbar() {
        Utils.customStatusBarColor(this ,R.color.color_setting);
        
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.backup_44));
 
        ImageView close = findViewById(R.id.toolbar_close);
        close.setOnClickListener(v -> backAction());
    }

    private void initUI(){

        // In mode 0 nothing is browsed, so the toolbar and list stay hidden and no toolbar
        // handlers are set.
        if(mode == 0) {
            toolbar.setVisibility(View.GONE);
            gDriveList.setVisibility(View.GONE);
        } else {
            initToolbar();
        }

        boolean syncData = Utils.prefs.getBoolean("SYNCUSEDATA", false);
        intro_05_checkbox.setChecked(syncData);

        // Toggling the row saves SYNCUSEDATA at once, and syncDiaryGDrive rereads it on every
        // attempt, so the next retry already follows the new setting.
        intro_05_check.setOnClickListener(v -> {
            intro_05_checkbox.setChecked(!intro_05_checkbox.isChecked());
            Utils.savePrefs("SYNCUSEDATA", intro_05_checkbox.isChecked());
        });

        // Re-runs whichever action the last failure recorded in syncType. A value other than 1 or
        // 2 makes the button do nothing.
        intro_05_btn.setOnClickListener(v -> {
            if(syncType == 1 ){
                syncDiaryGDrive(1);

            } else if(syncType == 2 ){
                syncDiaryGDrive(2);

            }
        });

        intro_15_btn.setOnClickListener(v -> {
            finish();
        });

        emptyView.setRetryListener(() -> Utils.sendEmail(this));
    }

    /**
     * On a fresh instance mService is still null, so the first branch is skipped and the presence
     * of Play services decides between starting the account flow and offering to install it.
     */
    private void launchSyncDiaryGDrive(){
        if ((mService != null)   && (mAccountName != null)) {
            syncDiaryGDrive(1);
        } else {
            if(isInstalledGooglePlayService())  {
                initService(1);
            } else {
                installPlayService(this);
            }
        }
    }

    /**
     * Wi-Fi always counts as connected. Mobile data counts only when SYNCUSEDATA is true. For
     * example, on mobile data with the preference off, connectionOK is false, and the wifi panel
     * appears with syncType set to this call's mode, ready for the retry button.
     */
    private void syncDiaryGDrive(int mode) {

        boolean syncData = Utils.prefs.getBoolean("SYNCUSEDATA", false);
        int networkStatus = NetworkUtils.getConnectivityStatus(this);
        boolean connectionOK;

        if(syncData){
            connectionOK = (networkStatus == NetworkUtils.TYPE_WIFI) || (networkStatus == NetworkUtils.TYPE_MOBILE);
        }else{
            connectionOK =  (networkStatus == NetworkUtils.TYPE_WIFI);
        }
        
        if(connectionOK){
        
            // The field, not the parameter, picks the path: in headless mode the parameter is
            // ignored and the folder check runs instead.
            if(this.mode == 0){
                new CheckGDriveNetwork().execute();
            } else {
                if (mode == 1) {
                    new SyncDiaryGDriveDbList().execute();
                } else  if (mode == 2) {
                    restoreGDriveNetwork = new restoreDiaryGDriveNetwork();
                    restoreGDriveNetwork.execute();
                }
            }
            
        } else {
            showErrorMessage(mode, getString(R.string.intro_09));
        }
    }
    
    /**
     * Used only for connectivity failures. It stores the failed action in syncType so the panel's
     * button can repeat it. ShowErrorMessage, spelled with a capital S, handles Drive lookup
     * failures.
     */
    private void showErrorMessage(int mode, String txt){
        gDriveList.setVisibility(View.GONE);
        intro_05_img.setImageResource(R.drawable.iv_intro_wifi);
        intro_05_txt.setText(txt);
        intro05.setVisibility(View.VISIBLE);
        intro05.startAnimation(fadeIn);
        syncType = mode;  
    }

   
    /**
     * The credential is scoped to drive.file. Without a saved account, the picker is launched with
     * request 91, using AccountManager on API 23 and above or the credential's own intent below
     * that, and syncType remembers which action to resume. With a saved account, the client is
     * built and the action runs immediately.
     */
    private void initService(int mode) {

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
        mAccountName = Utils.prefs.getString("ACCOUNT_NAME", null); 

        if (mAccountName == null) {
            try{
                syncType = mode;
                // 91: account picker request
                startActivityForResult((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                        (AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null)) :
					    (credential.newChooseAccountIntent()), 91);
            }catch (ActivityNotFoundException ignored){
                ShowSnackBar03(getString(R.string.sync_50), getString(R.string.dialog_04));
            }

        } else {
            credential.setSelectedAccountName(mAccountName);
            mService = getDriveService(credential);
            syncDiaryGDrive(mode); 
        }
    }

    /**
     * Builds the Drive client from the Android HTTP transport, Gson parsing, the account
     * credential and the root URL held in GoogleDriveUtils.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(GoogleDriveUtils.serverRootUrl).build();
    }

    
    /**
     * Background listing: resolves the POPmemo folder and its backup subfolder, then collects the
     * backups. It returns null on any miss or failure, and onPostExecute decides what to show from
     * errorCode and authException.
     */
    private class SyncDiaryGDriveDbList extends AsyncTaskExecutorService<Void, Integer, ArrayList<Gdrive>> {

        @Override
        protected void onPreExecute() {
            intro05.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
            NetworkUtils.syncStatus = "sync";
            errorCode = 0;
            // Clearing and notifying before the worker refills the shared list keeps the old
            // entries from showing while the new ones load.
            gDriveArray.clear();
            if (gDriveAdapter != null) gDriveAdapter.notifyDataSetChanged();
        }

        @Override
        protected ArrayList<Gdrive> doInBackground(Void v) {
            if (mService != null) {
                try{
                    // Each lookup returns null and sets errorCode when it finds no match or more
                    // than one. A null parent makes the backup lookup return null too, so the code
                    // from the parent lookup is what the error screen shows.
                    parent = _isParentExists();
                    folderBackup = _isFolderExists("backup", parent);
                    if (folderBackup != null) {
                        return searchGDriveDbArray(folderBackup);
                    }

                } catch (UserRecoverableAuthIOException e) {
                    catchUserRecoverableAuthIOException(e);
                } catch (IOException e) {
                    catchSecurityIOException(e);
                } catch (Exception e) {
                    catchSecurityException(e);
                }

            }

            return null;
            
        }

        @Override
        protected void onPostExecute(ArrayList<Gdrive> gdrive) {
            
            loading.setVisibility(View.GONE);
            loading.stopAnim();
            NetworkUtils.syncStatus = "ready";
            
            if (gdrive != null) {
                
                // The header is inflated and added only once. A second run reuses it, since adding
                // it again would stack another header.
                if (headerView == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    headerView = inflater.inflate(R.layout.restore_list_header, null, false);
                    TextView pathText = headerView.findViewById(R.id.info_list_text);
                    Utils.setReplaceText(pathText,getString(R.string.backup_39));
                    gDriveList.addHeaderView(headerView,null,false);
                }

                gDriveAdapter = new GdriveAdapter(RestoreSyncGDrive.this, R.layout.restore_gdrive_item, gdrive);
                gDriveList.setAdapter(gDriveAdapter);

                emptyGdriveList();

                // Once a header is attached, parent.getAdapter() is the ListView's header wrapper,
                // so getItem(position) already skips the header row.
                gDriveList.setOnItemClickListener((parent, view, position, id) -> {
                    Gdrive gdrive1 = (Gdrive) parent.getAdapter().getItem(position);
                    String gdrive_date = gdrive1.getGdriveDate();
                    // Saved for the restore query. Confirming the dialog runs
                    // resroreGdriveClickListener, which starts syncDiaryGDrive(2).
                    dbName = gdrive1.getGdriveName();
                    mCustomDialog = new CustomDialog(RestoreSyncGDrive.this, getString(R.string.backup_40), 
                    String.format(getString(R.string.backup_41),gdrive_date),
                    getString(R.string.dialog_01), getString(R.string.dialog_11), dismissClickListener, resroreGdriveClickListener);
                    mCustomDialog.show();
                        
                });
 
            } else {
                // A null result with no client means the account flow still has to run. With a
                // client, the error screen is skipped while a consent screen is pending.
                if (mService == null) {
                    initService(1); 
                } else {
                    if (!authException) {
                        ShowErrorMessage();
                    }
                }
            }
            
        }
    }

    /**
     * Downloads one backup into the database directory and hands it to DbExportRestore.restoreDb.
     * On success it saves the sync preferences and closes the activity with a "restoreOK" result.
     */
    private class restoreDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            if(mode == 1){
                gDriveList.setVisibility(View.GONE);
            }
            if(intro05.getVisibility() == View.VISIBLE){
                intro05.setVisibility(View.GONE);
            }
            intro01.setVisibility(View.VISIBLE);
            intro01.startAnimation(fadeIn);

            // The yyyyMMddHHmmss stamp is saved to SYNC_TIME before any network work, so it is
            // recorded even if the restore fails.
            SimpleDateFormat timeformat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
            Date now = new Date();
            timeStamp = timeformat.format(now);
            Utils.savePrefs("SYNC_TIME", timeStamp);

            NetworkUtils.syncStatus = "sync";
            errorCode = 0;

        }

        @Override
        protected Boolean doInBackground(Void v) {
            if (mService != null) {

                try{               
                    List<File> result = new ArrayList<File>();
                    Drive.Files.List request;

					// Backslashes are escaped before quotes. Done the other way round, the
					// backslash added for a quote would be doubled again. For example, a'b becomes
					// a\'b.
					if(mode != 0){
						// quotes in the title are escaped for the Drive query
						String safeDbName = dbName.replace("\\", "\\\\").replace("'", "\\'");
						request = mService.files().list()
                                    .setQ("title = '" + safeDbName + "' and '" + folderBackup.getId() + "' in parents and trashed = false");
					} else {
                        request = mService.files().list()
                        .setQ("title contains 'popmemo.20' and '" + folderBackup.getId() + "' in parents and trashed = false");
					} 

                    // Pages continue until the next-page token is null or empty. A page that fails
                    // ends the task with false, bypassing the catch blocks below, so no toast
                    // appears and errorCode stays 0.
                    do {
                        try {
                            FileList files = request.execute();
                            result.addAll(files.getItems());
                            request.setPageToken(files.getNextPageToken());
                        } catch (IOException e) {
                            request.setPageToken(null);
                            return false;
                        }
                        
                    } while (request.getPageToken() != null && request.getPageToken().length() > 0);
                    
                    // Titles are sorted in descending order ignoring case, and the first is taken.
                    // In mode 0 this picks the greatest title: of titles "A" and "B", "B" is
                    // restored. In other modes the query already matched the chosen title.
                    if (!result.isEmpty()) {
                        GDriveFileSortArray(result);
                        File file = result.get(0);
                        // The file is fetched again by id to get full metadata before downloading
                        // to popmemodb. Its description, or the tail of its title, becomes the
                        // saved timestamp.
                        File downLoadfile = mService.files().get(file.getId()).execute();
                        java.io.File targetFile = new java.io.File(PathUtils.DIRECTORY_DATABASE + "popmemodb");
                        new DownloadManager(downLoadfile, targetFile).download(mService);
                        timeStamp = getDescription(downLoadfile);

                        // When restoreDb reports false, control falls through to return false with
                        // errorCode still 0, so ShowErrorMessage shows its default message.
                        if (DbExportRestore.restoreDb()){
                            java.io.File dir = new java.io.File(PathUtils.DIRECTORY_DATABASE);
                            removeDirectory(dir); 
                            return true;
                        }

                    }

                } catch (UserRecoverableAuthIOException e) {
                    // Resumes the restore, not the listing, once consent is granted.
                    syncType = 2;
                    catchUserRecoverableAuthIOException(e);
                } catch (IOException e) {
                    catchSecurityIOException(e);
                } catch (Exception e) {
                    catchSecurityException(e);
                }
            } else {
                // Runs the account flow from the worker thread when no client exists yet.
                initService(2); 
            }
            return false;

        }

        @Override
        protected void onProgressUpdate(Integer value) {
            // Values above 100 are ignored. The text shows the doneDrive and totalDrive counters.
            if (value <= 100) {
                gDriveProgress.setProgress(value);
                gDriveProgress_txt.setText(doneDrive +" / "+totalDrive); 
            }
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            NetworkUtils.syncStatus = "ready";
            if (result) {

                // Only in list mode is the main screen asked to reload, and only if that activity
                // still exists and is not finishing.
                if(mode == 1){ 
                    PopMemoActivity activity = (PopMemoActivity) PopMemoActivity.PopActivity;
                    if(activity != null && !activity.isFinishing()) {
                        activity.RestoreUpdateViews();
                    }
                }

                // The preference writes are batched and written with a single commit.
                Utils.edit.putBoolean("SYNC_STATUS", true);
                Utils.edit.putString("SYNC_NAME", mAccountName);
                Utils.edit.putString("SAVE_TIME", timeStamp);
                Utils.edit.putBoolean("isIntro", true);
				Utils.edit.commit();

                showToast(getString(R.string.backup_51));
				setResult("restoreOK");
				finish();
						 
            } else {
                // The failure screen appears only with a client, no pending consent, and errorCode
                // other than 1. Without a client the account flow starts again for a restore.
                Utils.savePrefs("SYNC_STATUS", false);

                if (mService != null) {
                    if (!authException && errorCode != 1) {

                        if (intro01.getVisibility() == View.VISIBLE) {
                            intro01.setVisibility(View.GONE);
                            intro01.startAnimation(fadeOut);
                        }

                        ShowErrorMessage();

                    }
                } else {
                    initService(2);
                }

            }
        }

    }

    /**
     * Used only in headless mode. It confirms the backup folder exists before the restore runs.
     * Non-auth failures are swallowed, so the activity just finishes with a plain result.
     */
    private class CheckGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
            errorCode = 0;
        }

        @Override
        protected Boolean doInBackground(Void v) {
            if (mService != null) {

                try{
                    
                    parent = _isParentExists();
                    folderBackup = _isFolderExists("backup", parent);
                    if (folderBackup != null) {
                        return true;
                    }

                } catch (UserRecoverableAuthIOException e) {
                    catchUserRecoverableAuthIOException(e);
                } catch (Exception e) {
                    // any other failure just ends the check
                }
                return false;
            } 
        
            // With no client the check reports true. onPostExecute then sees folderBackup still
            // null and finishes with an empty result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            loading.setVisibility(View.GONE);
            loading.stopAnim();
            if (result) {
                if (folderBackup != null) {
                    restoreGDriveNetwork = new restoreDiaryGDriveNetwork();
                    restoreGDriveNetwork.execute();
                } else {
					setResult(null);
					finish();
                }
            } else {
                // While a consent screen is open, the activity stays alive. onActivityResult then
                // calls syncDiaryGDrive, which runs this check again because mode is still 0.
                if (!authException) {
                    setResult(null);
                    finish();
                }
            }

        }
        
    }

    /**
     * Searches all of Drive for non-trashed folders titled POPmemo, reading every page. It returns
     * the folder only when exactly one exists. Two matches set errorCode to 11 and none sets 10,
     * and both return null. A failing page clears the token and rethrows.
     */
    public File _isParentExists() throws IOException, IllegalArgumentException, SecurityException {
        
        List<File> result = new ArrayList<File>();
        Drive.Files.List request = mService.files().list()
                .setQ("mimeType = 'application/vnd.google-apps.folder' and title = 'POPmemo' and trashed = false");

        do {
            try {
                FileList files = request.execute();
                result.addAll(files.getItems());
                request.setPageToken(files.getNextPageToken());
            } catch (IOException e) {
                request.setPageToken(null);
                throw e;
            }
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        if (result.size() == 1) {
            return result.get(0);
        } else {
            if (result.size() > 1) {
                errorCode = 11;
                return null;
            } else {
                errorCode = 10;
                return null;
            }
        }

    }

    /**
     * Same exact-one rule as _isParentExists, but limited to direct children of parent: one match
     * is returned, several set 11. folderName is inserted into the query as given.
     */
    public File _isFolderExists(String folderName, File parent) throws IOException, IllegalArgumentException, SecurityException {

        if (parent != null) {
            List<File> result = new ArrayList<File>();
            Drive.Files.List request = mService.files().list()
                    .setQ("mimeType = 'application/vnd.google-apps.folder' and title = '" + folderName + "' and '" + parent.getId() + "' in parents and trashed = false");

            do {
                try {
                    FileList files = request.execute();
                    result.addAll(files.getItems());
                    request.setPageToken(files.getNextPageToken());
                } catch (IOException e) {
                    request.setPageToken(null);
                    throw e;
                }
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
            if (result.size() == 1) {
                return result.get(0);
            } else {
                if (result.size() > 1) {
                    errorCode = 11;
                    return null;
                }
            }
        }

        // Reached when parent is null or nothing matched. A missing parent keeps the code its
        // lookup set.
        if (parent != null) errorCode = 10;
        return null;

    }
    
    /**
     * Appends each non-trashed file in the backup folder whose title contains "popmemo.20" to
     * gDriveArray. The date column comes from the description or, failing that, the title tail.
     * Entries are sorted by name in descending order. A failing page returns null with errorCode
     * still 0. An empty folder sets errorCode from syncError.
     */
    private ArrayList<Gdrive> searchGDriveDbArray(File folderBackup) throws IOException, IllegalArgumentException, SecurityException {
        
        List<File> result = new ArrayList<File>();
        Drive.Files.List request = mService.files().list()
                .setQ("title contains 'popmemo.20' and '" + folderBackup.getId() + "' in parents and trashed = false");

        do {
            try {
                FileList files = request.execute();
                result.addAll(files.getItems());
                request.setPageToken(files.getNextPageToken());
            } catch (IOException e) {
                request.setPageToken(null);
                return null;
            }
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        if (!result.isEmpty()) {
            for (File gdriveName : result) {
                String fileDisplay = gdriveName.getTitle();
                String gdriveDate = getDescription(gdriveName);
                gDriveDbArray(fileDisplay, gdriveDate);
            }
            gdriveSortArray();
            return gDriveArray;
        }

        errorCode = syncError();
        return null;
        
    }

    /**
     * An empty or null description falls back to the title from index 8 on. A title shorter than 8
     * characters makes substring throw, which the callers' generic catch turns into a toast.
     */
    private String getDescription(File file){

        String description = file.getDescription();
        if(TextUtils.isEmpty(description)){
            description =  file.getTitle().substring(8);
        }
        return description;
    }

    private void gDriveDbArray(String name, String date) {
        // dateFormat can return null, and the entry keeps that null as its date.
        Gdrive gDriveinfo  = new Gdrive(name, dateFormat(date));
        gDriveArray.add(gDriveinfo);
    }

    /**
     * Ascending comparison, then reversed in place. Names equal ignoring case also end up in the
     * reverse of their ascending order.
     */
    private void gdriveSortArray(){
        Comparator<Gdrive> comparator = (o1, o2) -> {
            return o1.getGdriveName().compareToIgnoreCase(o2.getGdriveName());
        };
        Collections.sort(gDriveArray, comparator);
        // names in descending order
        Collections.reverse(gDriveArray);
    }

    /**
     * Sorts the Drive results in place the same way, so index 0 holds the greatest title.
     */
    private void GDriveFileSortArray(List<File> copyList) {
        Comparator<File> comparator = (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle());
        Collections.sort(copyList, comparator);
        Collections.reverse(copyList);
    }

    /**
     * Exactly one of the empty view and the list is shown.
     */
    private void emptyGdriveList(){
        boolean isEmpty = gDriveArray.isEmpty();
        emptyView.setVisibility(isEmpty?View.VISIBLE:View.GONE);
        gDriveList.setVisibility(isEmpty?View.GONE:View.VISIBLE);
    }

    /**
     * Runs when the backup folder holds no backups. It checks the POPmemo folder's photo subfolder
     * for images and returns 13 as soon as a page contains one, otherwise 10. The lookups it calls
     * may set errorCode along the way, but the caller overwrites it with this return value.
     */
    private int syncError() throws IOException, IllegalArgumentException, SecurityException {

        File imageFolder = _isFolderExists("photo", _isParentExists());
        if (imageFolder != null) {
            List<File> result = new ArrayList<File>();
            Drive.Files.List request = mService.files().list().setQ("mimeType contains 'image/' and '" + imageFolder.getId() + "' in parents and trashed = false");

            do {
                try {
                    FileList files = request.execute();
                    result.addAll(files.getItems());

                    if (!result.isEmpty()) {
                        return 13;
                    } else {
                        request.setPageToken(files.getNextPageToken());
                    }

                } catch (IOException e) {
                    request.setPageToken(null);
                    throw e;
                }
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        }
        
        return 10;

    }

    /**
     * Code 10 in list mode shows only the empty view. In other modes it finishes with a plain
     * result instead. Every other code writes its message into the panel, showing the wifi image
     * for 15 and the failure image otherwise, and fades the panel in.
     */
    private void ShowErrorMessage() {

        switch (errorCode) {
            case 10:
                if(mode == 1){
                    emptyView.setVisibility(View.VISIBLE);
                }else{
				    setResult(null);
					finish();
                }
                break;
            case 11:
                intro_05_txt.setText(getString(R.string.intro_21));
                break;
            case 13:
                intro_05_txt.setText(getString(R.string.intro_16));
                break;
            case 15:
                intro_05_txt.setText(getString(R.string.intro_15));
                break;
            default:
                intro_05_txt.setText(getString(R.string.intro_12));
        }

        if(errorCode != 10){
            intro_05_img.setImageResource((errorCode == 15)? R.drawable.iv_intro_wifi: R.drawable.iv_intro_fail);
            intro05.setVisibility(View.VISIBLE);
            intro05.startAnimation(fadeIn);
        }
        
    }

    /**
     * Launches the consent intent under request 92. The flag keeps the tasks from reporting an
     * error meanwhile.
     */
    private void catchUserRecoverableAuthIOException(UserRecoverableAuthIOException e) {
        // 92: authorization request
        Utils.callActivityForResult(this, e.getIntent(), 92, 0);
        authException = true;
    }

    /**
     * Called from worker threads, which is why showToast posts to the UI thread.
     */
    public void catchSecurityIOException(IOException e) {
        showToast(getString(R.string.backup_53));
    }

    public void catchSecurityException(Exception e) {
        showToast(getString(R.string.sync_52));
    }

    /**
     * Recurses into subdirectories and deletes only files, so the directory tree itself remains.
     */
    public void removeDirectory(java.io.File dir) {
        if (dir.isDirectory()) {
            java.io.File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                removeDirectory(files[i]);
            }
        } else {
            dir.delete();
        }
    }

    
    /**
     * Uses the view-holder pattern. A recycled row's views are looked up once, stored in its tag,
     * and reused.
     */
    private class GdriveAdapter extends ArrayAdapter<Gdrive> {
        private ArrayList<Gdrive> gdriveArray;
        private int layoutResourceId;
        private LayoutInflater inflater;

        private GdriveAdapter(Context context, int layoutResourceId, ArrayList<Gdrive> gdriveArray) {
            super(context, layoutResourceId, gdriveArray);
            this.layoutResourceId = layoutResourceId;
            this.gdriveArray = gdriveArray;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            GdriveHolder holder;
            // Reads the list given at construction, which is the same list as gDriveArray.
            Gdrive gdrives = gdriveArray.get(position);

            if (row == null) {
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new GdriveHolder();

                holder.name = row.findViewById(R.id.gdrive_name);
                holder.date = row.findViewById(R.id.gdrive_date);
                
                row.setTag(holder);
            } else {
                holder = (GdriveHolder) row.getTag();
            }

            holder.name.setText(gdrives.getGdriveName());
            holder.date.setText(gdrives.getGdriveDate());

            return row;
            
        }

        private class GdriveHolder {
            TextView name;
            TextView date;

        }

    }


    /**
     * One list entry: the Drive title as the name, and the display date built by dateFormat.
     */
    private class Gdrive {
        private String gdrive_name;
        private String gdrive_date;

        private Gdrive() {
        }

        private Gdrive(String gdrive_name, String gdrive_date){
            this.gdrive_name = gdrive_name;
            this.gdrive_date = gdrive_date;
        }

        private String getGdriveName() {
            return gdrive_name;
        }

        private void setGdriveName(String gdrive_name) {
            this.gdrive_name = gdrive_name;
        }

        private String getGdriveDate() {
            return gdrive_date;
        }

        private void setGdriveDate(String gdrive_date) {
            this.gdrive_date = gdrive_date;
        }

    }

    /**
     * Parses the yyyyMMddHHmmss string in Locale.US. For Korean and Japanese it reformats with a
     * localized pattern. Every other language passes the raw string to DateUtils.format3. An empty
     * input or a parse failure returns null.
     */
    private String dateFormat(String date){

        if(!TextUtils.isEmpty(date)){
            SimpleDateFormat sdformat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String locale = getResources().getConfiguration().locale.getLanguage();

            SimpleDateFormat d = null;
			switch (locale) {
				case "ko":
					// returns <yyyy년 MM월 dd일 __ hh시 mm분 >
					d = new SimpleDateFormat("yyyy년 MM월 dd일 aa hh시 mm분", Locale.KOREA);
					break;
				case "ja":
					d = new SimpleDateFormat("yyyy年MM月dd日aahh時mm分", Locale.JAPAN);
					break;
				default:
					return DateUtils.format3(date);
			}
            try {
                return d.format(sdformat.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Only checks that the Play services package is present. Its version is not checked.
     */
    private boolean isInstalledGooglePlayService() {
        boolean installed;
        try {
            getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * The context parameter is not used. The dialog is bound to this activity, and its confirm
     * button opens the store page.
     */
    private void installPlayService(Context context) {
        mCustomDialog = new CustomDialog(this, getString(R.string.sync_30), getString(R.string.sync_31),
                getString(R.string.dialog_01), getString(R.string.dialog_08), dismissClickListener, installClickListener);
        mCustomDialog.show();
    }

    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            
            try {

                // Restricted to the Play Store package. If that package is absent,
                // ActivityNotFoundException leads to a toast, and the dialog is dismissed either
                // way.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                goToMarket.setPackage("com.android.vending");
                startActivity(goToMarket);
                
            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.sync_32));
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

    private View.OnClickListener resroreGdriveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The restore starts before the dialog is dismissed, using the dbName saved when the
            // row was tapped.
            syncDiaryGDrive(2);
            mCustomDialog.dismiss();
        }
    };

    public void showToast(final String msg) {
        runOnUiThread(() -> Utils.showToast(RestoreSyncGDrive.this, msg));
    }

    /**
     * Kept in a field so the first back press dismisses the snackbar instead of leaving the
     * screen.
     */
    private void ShowSnackBar03(String msg1, String msg2) {
        snackbar = Snackbar
                .make(getWindow().getDecorView().findViewById(android.R.id.content), msg1, Snackbar.LENGTH_LONG)
                .setAction(msg2, v -> {
                    try {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        goToMarket.setPackage("com.android.vending");
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        showToast(getString(R.string.sync_32));
                    }

                });
                Utils.SnackBarStyle(this, snackbar);
                snackbar.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Granting consent clears the flag and repeats the interrupted action. Refusing drops
            // the client and closes the screen.
            case 92: // authorization
                if (resultCode == RESULT_OK) {
                    authException = false;
                    syncDiaryGDrive(syncType); 
                } else {
                    mService = null;
                    finish();
                }
                break;
            
            case 91: // account picker
                if (resultCode == RESULT_OK) {
                    // The picked account is saved. SYNC_NAME is blanked and the shared
                    // GoogleDriveUtils client is cleared, so no client built for another account
                    // is reused. initService then finds the account and continues with syncType.
                    mAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (mAccountName != null) {
                        Utils.savePrefs("ACCOUNT_NAME", mAccountName);
                        Utils.savePrefs("SYNC_NAME","");
                        GoogleDriveUtils.mService = null;
                        initService(syncType);
                    }
                } else {
                    mService = null;
                    finish();
                }
                break;
        }
    }
	
	/**
	 * Reuses the launching intent as the result intent. A non-null name is added as a boolean
	 * extra set to true, so setResult("restoreOK") returns restoreOK=true, and null returns
	 * RESULT_OK with no extra.
	 */
	private void setResult(String data) {
		Intent returnIntent = getIntent();
		if(data != null) returnIntent.putExtra(data, true);
		setResult(RESULT_OK,returnIntent);
	}

    private void backPressedCallback() {
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backAction();
            }
        });
    }

    /**
     * Order matters: an open snackbar is closed first. While NetworkUtils.syncStatus is "sync",
     * the user must confirm leaving. Otherwise the screen closes.
     */
    private void backAction(){
        if(snackbar != null && snackbar.isShown()){
            snackbar.dismiss();
        } else {
            if(NetworkUtils.syncStatus.equals("sync")){
                mCustomDialog = new CustomDialog(RestoreSyncGDrive.this, getString(R.string.backup_67), getString(R.string.backup_68),
                        getString(R.string.backup_69), getString(R.string.backup_70), cancelClickListener, dismissClickListener);
                mCustomDialog.show();
            }  else {
                finish();
            }    
        }
    }
    
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the restore task is shut down here. The screen then closes and a toast confirms
            // the cancel.
            if(restoreGDriveNetwork != null && !restoreGDriveNetwork.isCancelled()){
                restoreGDriveNetwork.shutDown();
            } 

            mCustomDialog.dismiss();
            finish();
            Utils.showToast(RestoreSyncGDrive.this, getString(R.string.backup_71));
        }
    };
   
}
