/*
 * Finds photo and audio files in the user's Google Drive folders that no longer appear in the
 * local database, shows their counts and deletes them once the user confirms. Setup runs from
 * onCreate: a saved or freshly picked account is used to build the Drive service, then a
 * connectivity check against the mobile-data preference starts the scan. The scan task locates a
 * folder titled "POPmemo" with "photo" and "audio" subfolders, lists their files by title and
 * subtracts the local lists. The delete task, started from the confirm button, reuses the folders,
 * title lists and counts that the scan left in fields. errorCode and NetworkUtils.syncStatus are
 * shared between the tasks and the UI.
 */
package com.peldalor.sync;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.lib.loadingview.CircularLoadingView;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RestoreCleanGDrive extends BaseActivity {

	/**
	 * Request codes that onActivityResult uses to tell an account-picker result from an
	 * authorization-consent result.
	 */
	private static final int REQUEST_ACCOUNT_PICKER = 91;
	private static final int REQUEST_AUTHORIZATION = 92;

	private Drive mService = null;
	private String mAccountName = null;
	/**
	 * Set by the scan task and read again by the delete task, which scopes each title query to the
	 * matching folder.
	 */
	private File parent = null, folderPhoto = null, folderAudio = null;
	private CircularLoadingView loading;
	private SyncGDriveCleanPhoto syncGDriveCleanPhoto;
	/**
	 * errorCode is reset to 0 when each task starts; the scan sets 11 when a folder lookup finds
	 * duplicates and 22 when it finds nothing to remove. The total* fields count listed Drive
	 * files, and the remove* fields count those missing locally.
	 */
	private int errorCode, removeDrive, removeAudio, totalPhoto, totalAudio;
	private CustomDialog mCustomDialog;
	private SyncGDriveDeletePhoto syncGDriveDeletePhoto;
	private TextView content, cancel, start, progressTxt;
	private ProgressBar progressBar;
	private LinearLayout buttonLayout, progressLayout, loadingLayout;
	/**
	 * Filled with Drive titles during the scan and then reduced to the titles absent from the
	 * local database; the delete task walks these lists.
	 */
	private ArrayList<String> driveFiles = new ArrayList<>(), driveAudioFiles = new ArrayList<>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.restore_clean_gdrive);
        findViews();
        // Starts the account, network and scan chain as soon as the views are bound.
        launchSyncDiaryGDrive();
        backPressedCallback();
    }

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// On API 26 the portrait lock requested in onCreate is not applied; every other release
		// passes the request through.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			super.setRequestedOrientation(requestedOrientation);
		}
	}
	
	private void findViews() {
		buttonLayout = findViewById(R.id.sync_button_layout);
		progressLayout = findViewById(R.id.sync_progress_layout);
		loadingLayout = findViewById(R.id.sync_loading_layout);
		content = findViewById(R.id.sync_gdrive_content);
		cancel = findViewById(R.id.negative);
		start = findViewById(R.id.positive);
		loading = findViewById(R.id.sync_gdrive_loading);
		progressBar = findViewById(R.id.sync_gdrive_progressbar);
		progressTxt = findViewById(R.id.sync_gdrive_text);
	}
	
    private void launchSyncDiaryGDrive() {
    	// Once both the service and account exist, setup is skipped and only the network check
    	// runs; otherwise the Play services package must be present before an account can be
    	// chosen.
    	if (mService != null && mAccountName != null) {
			gDriveNetwork();
    	} else if (isInstalledGooglePlayService()) {
    		initService();
		} else {
			installPlayService();
		}
    }
	
	private void gDriveNetwork() {
		// SYNCUSEDATA false means Wi-Fi only; true also accepts a mobile connection. Any other
		// state shows a toast and no scan starts.
		boolean sync_data = Utils.prefs.getBoolean("SYNCUSEDATA", false);
		int conn = NetworkUtils.getConnectivityStatus(this);
		if (!sync_data) {
			if (conn == NetworkUtils.TYPE_WIFI) {
				syncDiaryGDrive();
			} else {
				Utils.showToast(this, getString(R.string.sync_10));
			}
		} else {
			if (conn == NetworkUtils.TYPE_WIFI || conn == NetworkUtils.TYPE_MOBILE) {
				syncDiaryGDrive();
			} else {
				Utils.showToast(this, getString(R.string.sync_15));				
			}
		}
	}
	
	private void syncDiaryGDrive() {
		syncGDriveCleanPhoto = new SyncGDriveCleanPhoto();
		syncGDriveCleanPhoto.execute();
	}

    private static void deleteDriveFile(Drive service, String fileId) {
    	// An IOException here is swallowed, so the delete loops go on to the next file and still
    	// advance the progress count.
    	try {    		
			service.files().delete(fileId).execute();
      	} catch (IOException e) {}
    }

    // Escapes a value for use inside a quoted Drive query string.
    private static String escapeQuery(String value) {
    	// Backslashes are doubled first so the backslashes added for quotes are not doubled again;
    	// for example O'Neil becomes O\'Neil.
    	return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void initService() {
		// The credential is limited to the DRIVE_FILE scope.
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
		    getApplicationContext(), Collections.singletonList(DriveScopes.DRIVE_FILE));
		// With no saved account, a picker is launched and its result re-enters initService through
		// onActivityResult once the name has been saved.
		mAccountName = Utils.prefs.getString("ACCOUNT_NAME", null);
		if (mAccountName == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// From API 23 the platform chooser is used, filtered to Google account types;
				// older releases use the credential's own chooser intent.
				String[] accountTypes = new String[]{"com.google"};
				try {
					startActivityForResult(AccountManager.newChooseAccountIntent(null,
					                                                             null, accountTypes, null, null, null,
					                                                             null), REQUEST_ACCOUNT_PICKER);
				} catch (ActivityNotFoundException e) {
					// Shown when no activity can handle the chooser intent; its action opens the
					// Play Store listing.
					ShowSnackBar03(getString(R.string.sync_50), getString(R.string.dialog_04));
				}
			} else {
				try {
					startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
				} catch (ActivityNotFoundException e) {
					ShowSnackBar03(getString(R.string.sync_50), getString(R.string.dialog_04));
				}
			}
		} else {
			credential.setSelectedAccountName(mAccountName);
			mService = getDriveService(credential);
			gDriveNetwork();
		}
    }

    private Drive getDriveService(GoogleAccountCredential credential) {
    	// The root URL comes from GoogleDriveUtils instead of the client library default.
    	return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(GoogleDriveUtils.serverRootUrl).build();
    }
    
    /**
     * Collects every page of non-trashed folders titled "POPmemo". Exactly one match is returned.
     * Several matches set errorCode 11 and return null, and none returns null without touching
     * errorCode.
     */
    public File _isParentExists() throws IOException, IllegalArgumentException, SecurityException {
	    List<File> result = new ArrayList<>();
	    Drive.Files.List request = mService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder'" +
	            " and title = '" + "POPmemo" + "' and trashed = false");
	        do {try {
	    		FileList files = request.execute();
	              result.addAll(files.getItems());
	              request.setPageToken(files.getNextPageToken());
	        } catch (IOException e) {
	            // Clears the token before rethrowing so the request object is not left
	            // mid-pagination; the caller's catch handles the error.
	            request.setPageToken(null);
	            throw e;
	        }
	    } while (request.getPageToken() != null && !request.getPageToken().isEmpty());
	    if (result.size() == 1) { 
	    	return result.get(0);
	    } else if (result.size() > 1) {
	    	errorCode = 11;
	    	return null;
	    } else {
	    	return null;	    	
	    }
	} 
    
    /**
     * Same lookup as for the parent, but restricted to children of parentFolder. A null parent
     * returns null without a request, so both media sections of the scan are skipped.
     */
    public File _isFolderExists(String folder_name, File parentFolder) throws IOException, IllegalArgumentException, SecurityException {
    	if (parentFolder != null) {
		    List<File> result = new ArrayList<>();
		    Drive.Files.List request = mService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder'" +
		            " and title = '" + folder_name + "' and '" + parentFolder.getId() + "' in parents and trashed = false");
		        do {try {
		    		FileList files = request.execute();
		              result.addAll(files.getItems());
		              request.setPageToken(files.getNextPageToken());
		        } catch (IOException e) {
		            request.setPageToken(null);
		            throw e;
		        }
		    } while (request.getPageToken() != null && !request.getPageToken().isEmpty());
		    if (result.size() == 1) { 
		    	return result.get(0);
		    } else if (result.size() > 1) {
		    	errorCode = 11;
		    	return null;
		    } else {
		    	return null;	    	
		    }
    	} else {
    		return null;
    	}
	} 

    private boolean isInstalledGooglePlayService() {
    	boolean isInstalled;  	
    	try {
    	    PackageManager pm = getPackageManager();
    	    // Looking up the package's application info is used as the install check;
    	    // NameNotFoundException means it is absent.
    	    pm.getApplicationInfo("com.google.android.gms", 0);
    	    isInstalled = true;
    	} catch (PackageManager.NameNotFoundException e) {
    	    isInstalled = false;
    	}
    	return isInstalled;
    }
    
    private void installPlayService() {
		// The negative button closes the activity, and the positive one opens the Play Store.
		mCustomDialog = new CustomDialog(this, getString(R.string.sync_30),
		                                 getString(R.string.sync_31), getString(R.string.dialog_01),
		                                 getString(R.string.dialog_08), dismissClickListener, installClickListener);			
		mCustomDialog.show();
    }

	private View.OnClickListener installClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    try {
		        // The intent is pinned to the Play Store app package; if that app cannot handle
		        // it, a toast is shown instead. The dialog is dismissed in both cases.
		        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
		        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		        i.setPackage("com.android.vending");
		        startActivity(i);
		    } catch (ActivityNotFoundException e) {
		        showToast(getString(R.string.sync_32));
		    }
		    mCustomDialog.dismiss();			
		}
	};		

	private View.OnClickListener dismissClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Maps errorCode to a toast; 0 and unmapped codes show nothing, so some failures close the
	 * activity silently.
	 */
	private void ShowErrorMessage() {
		switch (errorCode) {
		case 11:
			showToast(getString(R.string.intro_21));
			break;
		case 12: 
			showToast(getString(R.string.intro_22));
			break;
		case 15: 
			showToast(getString(R.string.intro_15));
			break;
		case 22:
			showToast(getString(R.string.setting_110));
			break;
		}
	}

	private void catchUserRecoverableAuthIOException(UserRecoverableAuthIOException e) {
	    // Launches the consent screen carried by the exception; its result returns as
	    // REQUEST_AUTHORIZATION.
	    Utils.callActivityForResult(this, e.getIntent(), REQUEST_AUTHORIZATION, 0);
	}

	public void catchSecurityIOException(IOException e) {
		showToast(getString(R.string.backup_53));
	}

	public void catchSecurityException(Exception e) {
		showToast(getString(R.string.sync_52));
	}
	
	private void ShowSnackBar03(String message, String action) {
		Snackbar snackbar = 
		Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message,
		              Snackbar.LENGTH_LONG).setAction(action, v -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                i.setPackage("com.android.vending");
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.sync_32));
            }
        });
		Utils.SnackBarStyle(this, snackbar);
		snackbar.show();
	}
	
	public void showToast(final String toast) {
		// Posts to the UI thread so background task methods can call it directly.
		runOnUiThread(() -> Utils.showToast(RestoreCleanGDrive.this, toast));
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
		final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == RESULT_OK) {
				// A chosen account is saved, SYNC_NAME is cleared and the shared service in
				// GoogleDriveUtils is dropped before initService runs again with the new name.
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				mAccountName = accountName;
				if (mAccountName != null) {
					Utils.savePrefs("ACCOUNT_NAME", mAccountName);
					Utils.savePrefs("SYNC_NAME", "");
					GoogleDriveUtils.mService = null;
				    initService();
				}
			} else {
				// A cancelled picker leaves the service unset and starts no scan.
				mService = null;
			}
			break;
		case REQUEST_AUTHORIZATION:
				// Granted consent reruns the whole scan; a refusal closes the activity.
				if (resultCode == RESULT_OK) {
					syncDiaryGDrive();
				} else {
					mService = null;
					finish();
				}
				break;
			}
	}
	
	private void backPressedCallback() {
		getOnBackPressedDispatcher().addCallback(
				new OnBackPressedCallback(true) {
					@Override
					public void handleOnBackPressed() {
						backAction();
					}
				});
	}
	
	private void backAction() {
		// The delete task is checked first because it only exists once the scan has finished; in
		// every case the activity then closes.
		if (syncGDriveDeletePhoto != null && !syncGDriveDeletePhoto.isCancelled()) {
			syncGDriveDeletePhoto.shutDown();
		} else if (syncGDriveCleanPhoto != null && !syncGDriveCleanPhoto.isCancelled()) {
			syncGDriveCleanPhoto.shutDown();
		}
		finish();
	}
	
	private class SyncGDriveCleanPhoto extends AsyncTaskExecutorService<Void, Integer, Boolean> {

		/**
		 * Set when the scan stopped to show a consent screen, so onPostExecute keeps the activity
		 * open for the REQUEST_AUTHORIZATION result.
		 */
		private boolean authRequested = false;

		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
			loading.startAnim();
			// Marks a sync in progress for other code that reads NetworkUtils.syncStatus;
			// onPostExecute sets it back to "ready".
			NetworkUtils.syncStatus = "sync";
			errorCode = 0;
		}

		@Override
		protected Boolean doInBackground(Void params) {		
			try {
				// A missing or duplicated parent gives null here, so both folder lookups below
				// return null.
				parent = _isParentExists();
				folderPhoto = _isFolderExists("photo", parent);
				if (folderPhoto != null) {  						
					ArrayList<String> sqlPhoto = Utils.db.getAllPhotoList();
					// Drive is listed only when the local photo list is non-empty; with no local
					// photos, nothing in the folder is counted.
					if (!sqlPhoto.isEmpty()) {
						Drive.Files.List request = mService.files().list().setQ("mimeType contains 'image/' and '" + folderPhoto.getId() + "' in parents and trashed = false");
					    do { 
					    	try {
						    	// Cancellation is checked before each page request.
						    	if (isCancelled()) {return false;}
					    		FileList files = request.execute();
					    		if (!files.getItems().isEmpty()) {
					    			for (File file : files.getItems()) {
						    			driveFiles.add(file.getTitle());
					    			}
					    		}
					    		request.setPageToken(files.getNextPageToken());
							} catch (IOException e) {
								request.setPageToken(null);
								// A listing failure ends the scan with errorCode still 0, so
								// onPostExecute shows no message and closes the activity.
								return false;
							}
					    } while (request.getPageToken() != null && !request.getPageToken().isEmpty());
					    totalPhoto = driveFiles.size();
					    if (!driveFiles.isEmpty()) {
					    	// removeAll drops every occurrence of a locally known title. For
					    	// example, Drive titles [a, b, c] and local [b] give totalPhoto 3, a
					    	// list of [a, c] and removeDrive 2.
					    	driveFiles.removeAll(sqlPhoto);
					    }
					    if (!driveFiles.isEmpty()) {
					    	removeDrive = driveFiles.size();
					    }
					}
				}
				folderAudio = _isFolderExists("audio", parent);
				if (folderAudio != null) {  						
					ArrayList<String> sqlAudio = Utils.db.getAllAudioList();
					if (!sqlAudio.isEmpty()) {
						// Same listing and subtraction as for photos, limited to audio MIME types
						// in the audio folder.
						Drive.Files.List request = mService.files().list().setQ("mimeType contains 'audio/' and '" + folderAudio.getId() + "' in parents and trashed = false");
					    do { 
					    	try {
						    	if (isCancelled()) {return false;}
					    		FileList files = request.execute();
					    		if (!files.getItems().isEmpty()) {
					    			for (File file : files.getItems()) {
						    			driveAudioFiles.add(file.getTitle());
					    			}
					    		}
					    		request.setPageToken(files.getNextPageToken());
							} catch (IOException e) {
								request.setPageToken(null);
								return false;
							}
					    } while (request.getPageToken() != null && !request.getPageToken().isEmpty());
					    totalAudio = driveAudioFiles.size();
					    if (!driveAudioFiles.isEmpty()) {
					    	driveAudioFiles.removeAll(sqlAudio);
					    }
					    if (!driveAudioFiles.isEmpty()) {
					    	removeAudio = driveAudioFiles.size();
					    }
					}
				}
				// Any stale file makes the scan succeed; otherwise code 22 is set, unless an
				// earlier code such as 11 is already there.
				if (removeDrive > 0 || removeAudio > 0) {
					return true;
				} else if (errorCode == 0) {
					errorCode = 22;
				}
			} catch (UserRecoverableAuthIOException e) {
				// Only the consent case sets authRequested; other exceptions show a toast and the
				// activity closes.
				authRequested = true;
				catchUserRecoverableAuthIOException(e);		
			} catch (IOException e) {
				catchSecurityIOException(e);
			} catch (Exception e) {
				catchSecurityException(e);				
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			loadingLayout.setVisibility(View.GONE);
			loading.stopAnim();
			NetworkUtils.syncStatus = "ready";
			if (success) {
				// Each line takes the total and removal counts, or a fixed text when that media
				// type has nothing to remove; setting_109 joins the two.
				String tmp = (removeDrive > 0) ? String.format(getString(R.string.setting_111), totalPhoto, removeDrive) : getString(R.string.setting_113);
				String tmp2 = (removeAudio > 0) ? String.format(getString(R.string.setting_112), totalAudio, removeAudio) : getString(R.string.setting_114);
				content.setVisibility(View.VISIBLE);
				content.setText(String.format(getString(R.string.setting_109), tmp, tmp2));
				buttonLayout.setVisibility(View.VISIBLE);
				// Cancel closes the activity; start launches the delete task using the lists this
				// scan left behind.
				cancel.setOnClickListener(dismissClickListener);
				start.setOnClickListener(startClickListener);			
			} else {				
				ShowErrorMessage();
				if (!authRequested) {
					finish();
				}
			}
		}
	}
	
	private View.OnClickListener startClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			syncGDriveDeletePhoto = new SyncGDriveDeletePhoto();
			syncGDriveDeletePhoto.execute();
		}
	};
	
	private class SyncGDriveDeletePhoto extends AsyncTaskExecutorService<Void, Integer, Boolean> {

	    /**
	     * Counts titles whose query found files; it is reset between the photo and audio passes.
	     */
	    int progressCount = 0;

		@Override
		protected void onPreExecute() {
			content.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);			
			NetworkUtils.syncStatus = "sync";
			errorCode = 0;
		}

		@Override
		protected Boolean doInBackground(Void params) {
			try {
				// Each stale title is queried again inside its folder, and every match is deleted,
				// so one title can remove several Drive files.
				for (int i = (driveFiles.size() - 1); i >= 0; i--) {
					if (isCancelled()) {return false;}
					Drive.Files.List request = mService.files().list().setQ(
					            "title = '" + escapeQuery(driveFiles.get(i)) + "' and '" +
					            folderPhoto.getId() + "' in parents and trashed = false");
					do {
						try {
							FileList files = request.execute();
							if (!files.getItems().isEmpty()) {
								for (File file : files.getItems()) {
									deleteDriveFile(mService, file.getId());
								}
								// Advances once per title with matches. For example, with
								// removeDrive 4 the third title publishes 3 * 100 / 4 = 75.
								publishProgress((progressCount += 1) * 100 / removeDrive);
							}
							request.setPageToken(files.getNextPageToken());
						} catch (IOException e) {
							request.setPageToken(null);
							return false;
						}
					} while (request.getPageToken() != null && !request.getPageToken().isEmpty());
				} 
				// Restarts the count so the audio pass shows its own progress from zero.
				progressCount = 0;
				// removeDrive now holds the audio total for progress display
				removeDrive = removeAudio;
				for (int i = (driveAudioFiles.size() - 1); i >= 0; i--) {
					if (isCancelled()) {return false;}
					Drive.Files.List request = mService.files().list().setQ(
					            "title = '" + escapeQuery(driveAudioFiles.get(i)) + "' and '" + 
					            folderAudio.getId() + "' in parents and trashed = false");
					do {
						try {
							FileList files = request.execute();
							if (!files.getItems().isEmpty()) {
								for (File file : files.getItems()) {
									deleteDriveFile(mService, file.getId());
								}
								// Same percentage as the photo pass, now measured against the
								// audio count held in removeDrive.
								publishProgress((progressCount += 1) * 100 / removeDrive);
							}
							request.setPageToken(files.getNextPageToken());
						} catch (IOException e) {
							request.setPageToken(null);
							return false;
						}
					} while (request.getPageToken() != null && !request.getPageToken().isEmpty());
				}
				return true;
			} catch (UserRecoverableAuthIOException e) {
				catchUserRecoverableAuthIOException(e);		
			} catch (IOException e) {
				catchSecurityIOException(e);
			} catch (Exception e) {
				catchSecurityException(e);				
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer value) {
			progressBar.setProgress(value);
			// Reads the fields on the UI thread, so the text shows whatever count the background
			// loop has reached.
			progressTxt.setText(progressCount + " / " + removeDrive);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The sync status is released and the activity closes whether or not deletion
			// finished; only success shows a toast.
			NetworkUtils.syncStatus = "ready";
			if (success) {
				showToast(getString(R.string.setting_106));				
			}
			finish();
		}
	}

}
