/*
 * Brings backups held in shared storage into the app's own external files directory, then opens
 * RestoreDbDialog over them. On Android 10 and later the user picks a folder through the Storage
 * Access Framework, and onActivityResult hands the tree URI to startScopedStorage. That method
 * requires the folder to be named POPmemo and to hold a non-empty backup subfolder. On older
 * versions startLegacyStorage checks the same layout directly in external storage. Either path
 * runs ScopedStorageAsync, which copies the tree with one of the two DirCopy overloads and, on
 * success, shows the restore dialog.
 */
package com.peldalor.sync;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.peldalor.dialog.SettingsInfoSaf;
import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.lib.loadingview.CircularLoadingView;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class RestoreStorage extends BaseActivity {
    /**
     * Shared by initUI and ScopedStorageAsync. The task hides the button and info link while
     * copying and shows them again after a failed folder-picker copy.
     */
    private TextView title, more, button;
    private CircularLoadingView loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_restore_stroage);

        initUI();

        backPressedCallback();
    }

    private void initUI() {
        title = findViewById(R.id.restore_title);
        loading = findViewById(R.id.restore_loading);

        button = findViewById(R.id.restore_button);
        more = findViewById(R.id.restore_more);

        // Below Q the button and info link are hidden, and the copy starts at once from the direct
        // path without asking the user for a folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            more.setOnClickListener(v -> new SettingsInfoSaf(RestoreStorage.this).show());
            button.setOnClickListener(v -> startSafForDirPermission());
        } else {
            title.setText(getString(R.string.settings_053));
            button.setVisibility(View.GONE);
            more.setVisibility(View.GONE);

            startLegacyStorage();
        }
    }

    // ディレクトリアクセス権限(SAF)
    private void startSafForDirPermission() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Request code 8002 is the one matched in onActivityResult.
        Utils.callActivityForResult(this, intent, 8002, R.anim.n_fade_in);
    }

    // Get Directory Permission
    public void getDirPermission() {
        // Reuses a folder URI saved under uriTree. The read and write grant bits are taken from
        // this activity's launching intent flags and persisted, then the scan starts. If nothing
        // is saved, or taking the permission throws SecurityException, the folder picker opens
        // instead.
        String uriTree = Utils.prefs.getString("uriTree", "");

        if (!TextUtils.isEmpty(uriTree)) {
            try {
                Uri dir_uri = Uri.parse(uriTree);

                int modeFlags = getIntent().getFlags();
                int takeFlags = modeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                ContentResolver resolver = getContentResolver();
                resolver.takePersistableUriPermission(dir_uri, takeFlags);

                startScopedStorage(dir_uri);
            } catch (SecurityException ex) {
                startSafForDirPermission();
            }
        } else {
            startSafForDirPermission();
        }
    }

    private void getDirInfo(Uri uri) {
        DocumentFile pickedDir = DocumentFile.fromTreeUri(this, uri);

        // List all existing files inside picked directory
        for (DocumentFile file : pickedDir.listFiles()) {

        }
    }

    /**
     * For content URIs the display name comes from the first row of a ContentResolver query. When
     * that yields nothing, or for other schemes, the last path segment is used. The cursor is
     * closed in finally even if reading the column throws.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The URI of the selected directory
        if (resultCode == Activity.RESULT_OK) {
            // A cancelled picker, another request code, or a missing intent or URI leads to no
            // action.
            switch (requestCode) {
                case 8002:
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            startScopedStorage(uri);
                        }
                    }
                    break;
            }
        }
    }

    private void startLegacyStorage() {
        // Expects backups at <external storage>/POPmemo/backup. The copy starts only when that
        // backup folder has at least one entry; otherwise the settings_055 toast is shown.
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "POPmemo");
        if (root.exists() && root.isDirectory()) {
            File[] files = root.listFiles();
            if (files != null) {
                for (File dir : files) {
                    if ("backup".equals(dir.getName()) && dir.isDirectory()) {
                        File[] backup_files = dir.listFiles();
                        if (backup_files != null && backup_files.length > 0) {
                            // The whole POPmemo folder is copied, not only backup, so the
                            // destination mirrors its layout.
                            new ScopedStorageAsync(root).execute();
                            return;
                        }
                    }
                }
            }
        }

        Utils.showToast(RestoreStorage.this, getString(R.string.settings_055));
    }

    private void startScopedStorage(final Uri uri) {
        DocumentFile root = DocumentFile.fromTreeUri(this, uri);
        // A null root, a folder not named POPmemo, and a POPmemo without a non-empty backup child
        // each end with their own toast and no copy.
        if (root != null) {
            if ("POPmemo".equals(root.getName())) {
                // get each directory
                for (DocumentFile dir : root.listFiles()) {
                    // Determining presence of backup directory
                    if ("backup".equals(dir.getName()) && dir.listFiles().length > 0) {
                        // start copy
                        new ScopedStorageAsync(uri).execute();
                        return;
                    }
                }

                Utils.showToast(RestoreStorage.this, getString(R.string.settings_055));
            } else {
                Utils.showToast(RestoreStorage.this, getString(R.string.settings_052));
            }
        } else {
            Utils.showToast(RestoreStorage.this, getString(R.string.settings_054));
        }
    }

    /**
     * Recursively copies the children of src into dst, which must already exist, creating
     * subfolders with mkdir before recursing. The first failure returns false at once and leaves
     * what was already copied. An existing file with the same name is overwritten.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean DirCopy(final File src, final File dst) {
        File[] files = src.listFiles();

        for (File src_file : files) {
            File dst_file = new File(dst.getAbsolutePath() + File.separator + src_file.getName());
            if (!src_file.isDirectory()) {
                FileChannel inChannel = null;
                FileChannel outChannel = null;
                FileInputStream fis = null;
                FileOutputStream fos = null;
                try {
                    fis = new FileInputStream(src_file);
                    fos = new FileOutputStream(dst_file);
                    inChannel = fis.getChannel();
                    outChannel = fos.getChannel();

                    // A single transferTo from position 0 for the source's size copies the bytes.
                    // The channels and streams are closed in finally, and errors while closing do
                    // not change the result.
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                } catch (Exception ex) {
                    return false;
                } finally {
                    try {
                        if (inChannel != null) inChannel.close();
                        if (outChannel != null) outChannel.close();
                        if (fis != null) fis.close();
                        if (fos != null) fos.close();
                    } catch (IOException ex) {
                        // closing errors are ignored
                    }
                }
            } else {
                // A folder that already exists is reused, and the recursive call fills it.
                dst_file.mkdir();
                if (!DirCopy(src_file, dst_file)) return false;
            }
        }
        return true;
    }

    /**
     * Follows the same walk as the File overload, but the source is a SAF tree. Each file is
     * opened through the ContentResolver as a read-only descriptor and copied from a stream on
     * that descriptor.
     */
    public boolean DirCopy(final DocumentFile src, final File dst) {
        DocumentFile[] files = src.listFiles();

        for (DocumentFile src_file : files) {
            File dst_file = new File(dst.getAbsolutePath() + File.separator + src_file.getName());
            if (!src_file.isDirectory()) {
                FileChannel inChannel = null;
                FileChannel outChannel = null;
                ParcelFileDescriptor pfd = null;

                try {
                    pfd = getContentResolver().openFileDescriptor(src_file.getUri(), "r");
                    FileDescriptor fd = pfd.getFileDescriptor();

                    inChannel = new FileInputStream(fd).getChannel();
                    outChannel = new FileOutputStream(dst_file).getChannel();
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                } catch (Exception ex) {
                    return false;
                } finally {
                    try {
                        if (inChannel != null) inChannel.close();
                        if (outChannel != null) outChannel.close();
                        if (pfd != null) pfd.close();
                    } catch (IOException ex) {
                        // closing errors are ignored
                    }
                }
            } else {
                dst_file.mkdir();
                // src_file is a DocumentFile here, so the recursion stays in this overload.
                if (!DirCopy(src_file, dst_file)) return false;
            }
        }
        return true;
    }

    /**
     * Each constructor sets either uri or root. A null uri selects the File copy of root;
     * otherwise the tree at uri is reopened and copied. The destination is
     * getExternalFilesDir(null), and a null there also counts as failure.
     */
    public class ScopedStorageAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        Uri uri;
        File root;

        protected ScopedStorageAsync(Uri uri) {
            this.uri = uri;
        }

        protected ScopedStorageAsync(File root) {
            this.root = root;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the prompt with the in-progress title and hides the controls while the copy
            // runs.
            title.setText(getString(R.string.settings_053));
            more.setVisibility(View.GONE);
            button.setVisibility(View.GONE);

            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
        }

        @Override
        protected Boolean doInBackground(Void unused) {
            File tmp = getExternalFilesDir(null);
            if (tmp != null) {
                if (uri == null) {
                    return DirCopy(root, tmp);
                } else {
                    DocumentFile root = DocumentFile.fromTreeUri(RestoreStorage.this, uri);
                    if (root != null) {
                        return DirCopy(root, tmp);
                    }
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            loading.stopAnim();
            loading.setVisibility(View.GONE);

            // On success RestoreDbDialog takes over. Its dismiss listener returns RESULT_OK with
            // the launching intent only if a restore succeeded, and finishes the activity in both
            // cases.
            if (aBoolean) {
                RestoreDbDialog dialog = new RestoreDbDialog(RestoreStorage.this);
                dialog.setOnDismissListener(dialogInterface -> {
                    if (dialog.isRestore()) {
                        Intent intent = getIntent();
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                });
                dialog.show();
            } else if (uri != null) {
                title.setText(getString(R.string.settings_050));
                more.setVisibility(View.VISIBLE);
                button.setVisibility(View.VISIBLE);
                Utils.showToast(RestoreStorage.this, getString(R.string.drive_036));
            } else {
                title.setText(getString(R.string.drive_036));
                title.setTextColor(ContextCompat.getColor(RestoreStorage.this, R.color.date_red));
            }
        }
    }

    private void backPressedCallback() {
        // Back simply finishes the activity, leaving the result unchanged.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }
}
