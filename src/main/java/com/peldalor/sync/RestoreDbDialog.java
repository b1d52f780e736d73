/*
 * Shows the database backups found under PathUtils.DIRECTORY_BACKUP as a list in a full-window
 * dialog, and restores the one the user taps. On creation a RestoreTask scans the folder tree off
 * the UI thread and fills the shared restoreArray. It sorts the list by descending name, deletes
 * entries past the fifteenth, and binds the list through RestoreDbAdapter. A tap stores the row in
 * pos and opens a confirming CustomDialog. Confirming copies the chosen file into the database
 * directory, runs DbExportRestore.restoreDb, records the time and refreshes the main activity, and
 * isRestore reports the outcome to the caller after dismissal.
 */
package com.peldalor.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.lib.loadingview.CircularLoadingView;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.DateUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class RestoreDbDialog extends Dialog {
    /**
     * ListView position of the tapped row. Because the list has one header row, the matching
     * restoreArray index is always pos - 1.
     */
    private int pos;
    private LinearLayout restore_empty;
    private ListView restore_list;
    /**
     * Set once the header has been added, so a later run of RestoreTask would not add a second
     * header.
     */
    private View headerView;
    private RestoreDbAdapter restoreDbAdapter;
    private ArrayList<Restore> restoreArray = new ArrayList<>();
    private Activity activity;
    private CustomDialog customDialog;
    /**
     * Set by the confirm listener and read through isRestore() once the dialog is dismissed.
     */
    private boolean isRestore;

    public RestoreDbDialog(Activity activity) {
        super(activity, R.style.TranslucentDialog);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.restore_database);
        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        initToolbar();

        // The toolbar and content view must exist first, because RestoreTask's constructor looks
        // up the list, empty and loading views.
        new RestoreTask().execute();
    }

    private void initToolbar() {
        // setStatusBar
        Utils.customStatusBarColor(this, R.color.color_setting);

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(activity.getString(R.string.backup_42));

        ImageView imageView = findViewById(R.id.toolbar_close);
        imageView.setOnClickListener(v -> dismiss());
    }

    /**
     * Scans on a background thread and binds the result on the UI thread. The constructor runs on
     * the caller's thread and caches the views that both phases use.
     */
    private class RestoreTask extends AsyncTaskExecutorService<Void, Void, ArrayList<Restore>> {
        private CircularLoadingView loading;
        private File mBackupFolder;

        RestoreTask() {
            restore_list = findViewById(R.id.restore_list);
            restore_empty = findViewById(R.id.restore_empty);
            loading = findViewById(R.id.restore_loading);

            mBackupFolder = new File(PathUtils.DIRECTORY_BACKUP);
        }

        @Override
        protected void onPreExecute() {
            restore_list.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
        }

        @Override
        protected ArrayList<Restore> doInBackground(Void params) {
            // getFileList writes into the outer restoreArray and may delete files, so the list
            // returned here is that same shared object.
            getFileList(mBackupFolder);
            return restoreArray;
        }

        @Override
        protected void onPostExecute(ArrayList<Restore> result) {
            restore_list.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            loading.stopAnim();

            if (headerView == null) {
                View header = getLayoutInflater().inflate(R.layout.restore_list_header, null, false);
                TextView infoText = header.findViewById(R.id.info_list_text);
                Utils.setReplaceText(infoText, activity.getString(R.string.backup_39));

                // Passing false for isSelectable keeps the header from firing the item click
                // listener. It still shifts item positions by one, which showCustomDialog and
                // restoreDatabase undo with pos - 1.
                restore_list.addHeaderView(header, null, false);
                headerView = header;
            }

            restoreDbAdapter = new RestoreDbAdapter(activity, R.layout.restore_database_item, result);
            restore_list.setAdapter(restoreDbAdapter);
            // With no backups the adapter is empty, and the ListView shows restore_empty in place
            // of the rows.
            restore_list.setEmptyView(restore_empty);

            restore_list.setOnItemClickListener((parent, view, position, id) -> {
                pos = position;
                showCustomDialog();
            });
        }
    }

    private void showCustomDialog() {
        // For a tap on the first backup, position is 1 and the restoreArray index is 0. The date
        // put into the message is the formatted one, which is null when parsing failed.
        customDialog = new CustomDialog(activity,
                activity.getString(R.string.backup_40),
                String.format(activity.getString(R.string.backup_41), restoreArray.get(pos - 1).getRestoreDate()),
                activity.getString(R.string.dialog_01),
                activity.getString(R.string.dialog_11),
                dismissClickListener, resroreClickListener);
        customDialog.show();
    }

    // リストアリスト取得
    private ArrayList<Restore> getFileList(File folder) {
        // The sort must run before the deletion, because deleteOldestFile keeps the first fifteen
        // entries, and after sorting those are the highest names.
        populateFileList(folder);

        if (!restoreArray.isEmpty()) {
            sortArray();
            deleteOldestFile();
        }

        return restoreArray;
    }

    // ファイルのリスト化
    private void populateFileList(File folder) {
        // listFiles gives null for a missing or unreadable folder, and this check treats that like
        // an empty folder. Subfolders are searched recursively, so nested backups are listed too.
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    populateFileList(file);
                } else {
                    fileList2Array(file);
                }
            }
        }
    }

    private void fileList2Array(File file) {
        if (file == null) return;

        String fileName = file.getName();
        // Only names starting with popmemo.20 count. The second dot-separated part is taken as the
        // timestamp, so a name of the form popmemo.<14 digits>.<ext> hands those 14 digits to
        // dateFormat.
        if (fileName.startsWith("popmemo.20")) {
            Restore restore = new Restore();
            String[] aryDbName = fileName.split("\\.");
            long fileSize = file.length();

            String size;
            // Integer division truncates before rounding. For example, 1,600,000 bytes gives
            // 16,000,000 / 1,048,576 = 15, then 15 / 10.0 = 1.5, so the text is 1.5MB.
            if (fileSize >= 1048576) {
                size = String.valueOf(Math.round(fileSize * 10 / 1048576) / 10.0) + "MB";
            } else {
                // Below 1,048,576 bytes the size is whole kilobytes rounded down. For example,
                // 5000 bytes gives 5000 / 1024 = 4, so the text is 4kB.
                size = String.valueOf(Math.round(fileSize / 1024)) + "kB";
            }
            restore.setRestoreName(fileName);
            restore.restore_file = file;
            restore.setRestoreDate(dateFormat(aryDbName[1]));
            restore.setRestoreSize(size);
            restoreArray.add(restore);
        }
    }

    /**
     * Reformats a yyyyMMddHHmmss string for display, and empty input gives null. Japanese and
     * Korean use their own 12-hour patterns with an AM/PM marker. Every other language is handed
     * to DateUtils.format3 without being parsed here.
     */
    private String dateFormat(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        String date = null;
        final SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        SimpleDateFormat outFormat;

        String locale = activity.getResources().getConfiguration().locale.getLanguage();
        switch (locale) {
            case "ja":
                outFormat = new SimpleDateFormat("yyyy年MM月dd日aahh時mm分", Locale.JAPAN);
                break;
            case "ko":
                outFormat = new SimpleDateFormat("yyyy년 MM월 dd일 aa hh시 mm분", Locale.KOREA);
                break;
            default:
                return DateUtils.format3(str);
        }

        try {
            Date d = sdFormat.parse(str);
            date = outFormat.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    private void sortArray() {
        // Names are compared ignoring case and then reversed into descending order. Since the
        // names share the popmemo.20 prefix followed by a timestamp, equal-width timestamps put
        // the most recent backups first.
        Comparator<Restore> comp = (left, right) -> left.getRestoreName().compareToIgnoreCase(right.getRestoreName());
        Collections.sort(restoreArray, comp);
        Collections.reverse(restoreArray);
    }

    private void deleteOldestFile() {
        // Keeps the first fifteen entries and deletes the files behind the rest. The loop walks
        // from the end, so each remove(i) leaves lower indices unchanged. With 18 entries it
        // removes indices 17, 16 and 15, leaving 15.
        if (restoreArray.size() > 15) {
            for (int i = restoreArray.size() - 1; i >= 15; i--) {
                Restore item = restoreArray.get(i);
                // The file found by the scan is deleted, wherever it sits under DIRECTORY_BACKUP.
                File backupFile = item.restore_file;
                backupFile.delete();
                // The entry leaves the list whether or not the file delete succeeded.
                restoreArray.remove(i);
            }
        }
    }

    private View.OnClickListener dismissClickListener = v -> customDialog.dismiss();

    /**
     * On success, the files under the database directory are removed once restoreDb has run, the
     * restore time is saved, the main screen is refreshed, and both dialogs close. On failure only
     * the confirmation closes, so another backup can be chosen.
     */
    private View.OnClickListener resroreClickListener = v -> {
        isRestore = restoreDatabase(pos);
        if (isRestore) {
            File database = new File(PathUtils.DIRECTORY_DATABASE);
            removeDirectory(database);

            saveTime();

            PopMemoActivity activity = (PopMemoActivity) PopMemoActivity.PopActivity;
            // PopActivity is a static reference that can be null or finishing, so the refresh is
            // skipped in those cases.
            if (activity != null && !activity.isFinishing()) {
                activity.RestoreUpdateViews();
            }

            Utils.showToast(RestoreDbDialog.this.activity, RestoreDbDialog.this.activity.getString(R.string.backup_51));
            customDialog.dismiss();
            dismiss();
        } else {
            Utils.showToast(RestoreDbDialog.this.activity, RestoreDbDialog.this.activity.getString(R.string.backup_38));
            customDialog.dismiss();
        }
    };

    /**
     * Copies the chosen backup to DIRECTORY_DATABASE/popmemodb and then calls
     * DbExportRestore.restoreDb. An IOException from the create or the copy is only logged. The
     * result is true only if that file exists and restoreDb returns true.
     */
    private boolean restoreDatabase(int pos) {
        String dbName = "popmemodb";

        File setDb = new File(PathUtils.DIRECTORY_DATABASE, dbName);
        File getDb = restoreArray.get(pos - 1).restore_file;
        try {
            setDb.createNewFile();
            PathUtils.CopyFile(getDb, setDb);
        } catch (IOException err) {
            err.printStackTrace();
        }
        return setDb.exists() && DbExportRestore.restoreDb();
    }

    // ディレクトリごと削除
    private void removeDirectory(File file) {
        // Walks the tree recursively and deletes every plain file in it. The directories
        // themselves are visited but not deleted.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File child : children) {
                removeDirectory(child);
            }
        } else {
            file.delete();
        }
    }

    // リストアした時間
    public void saveTime() {
        // Uses the same 14-digit pattern as the backup names, stored under the SAVE_TIME
        // preference key.
        final SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        final Date date = new Date(System.currentTimeMillis());
        Utils.savePrefs("SAVE_TIME", sdFormat.format(date));
    }

    // POPmemoが一度でもリストアされたかを判断
    public boolean isRestore() {
        return isRestore;
    }

    /**
     * Uses the view-holder pattern. A newly inflated row stores its three TextViews in its tag,
     * and a recycled row reads them back instead of searching its views again.
     */
    private class RestoreDbAdapter extends ArrayAdapter<Restore> {
        private LayoutInflater inflater;
        private int layoutResourceId;
        private ArrayList<Restore> array;

        RestoreDbAdapter(Context context, int resource, ArrayList<Restore> objects) {
            super(context, resource, objects);
            layoutResourceId = resource;
            array = objects;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View restoreView = convertView;
            RestoreDbAdapter.RestoreHolder holder;

            // Adapter positions do not count the ListView header, so no offset is applied here,
            // unlike the click position.
            Restore tmpArray = array.get(position);

            if (restoreView == null) {
                restoreView = inflater.inflate(layoutResourceId, parent, false);
                holder = new RestoreDbAdapter.RestoreHolder();
                holder.name = restoreView.findViewById(R.id.restore_name);
                holder.date = restoreView.findViewById(R.id.restore_date);
                holder.size = restoreView.findViewById(R.id.restore_size);

                restoreView.setTag(holder);
            } else {
                holder = (RestoreDbAdapter.RestoreHolder) restoreView.getTag();
            }

            holder.name.setText(tmpArray.getRestoreName());
            holder.date.setText(tmpArray.getRestoreDate());
            holder.size.setText(tmpArray.getRestoreSize());
            return restoreView;
        }

        private class RestoreHolder {
            TextView name;
            TextView date;
            TextView size;
        }
    }

    /**
     * Holds one backup's file name, formatted date, size text, and the File the scan found.
     */
    private class Restore {
        private String restore_name;
        private String restore_date;
        private String restore_size;
        private File restore_file;

        Restore() {}

        Restore(String name, String date, String size) {
            restore_name = name;
            restore_date = date;
            restore_size = size;
        }

        private String getRestoreName() {
            return restore_name;
        }

        private void setRestoreName(String name) {
            restore_name = name;
        }

        private String getRestoreDate() {
            return restore_date;
        }

        private void setRestoreDate(String date) {
            restore_date = date;
        }

        private String getRestoreSize() {
            return restore_size;
        }

        private void setRestoreSize(String size) {
            restore_size = size;
        }
    }
}
