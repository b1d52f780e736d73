/*
 * Dialog that summarises the memos about to be exported and, on confirmation, writes them to an
 * encrypted export folder. The export is a chain: exportData builds the JSON and writes a .json
 * file, EncFileByKey encrypts it to .jsn and deletes the plain file, then zipFiles gathers
 * referenced photos (or the database file) into a .zip, which a second EncFileByKey encrypts to
 * .ase and deletes. The mode field is shared by the UI steps and decides what the positive button
 * does, and any failing step calls showErrorMessage with its own code from 401 to 405.
 */
package com.peldalor.export;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.lib.loadingview.CircularZoom;
import com.peldalor.lib.zip.leo618.IZipCallback;
import com.peldalor.lib.zip.leo618.ZipManager;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.sqlite.table.Tag;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportSummaryDialog extends Dialog {

    // Share
    private Context c;

    //UI
    private TextView content, description;
    private ProgressBar progressBar;
    private TextView percent;
    private CircularZoom loading;
    private TextView positive, negative;

    //Export
    private ArrayList<Memo> memoArray;
    /**
     * time is set once in exportData and names the folder and every file of one export, so all
     * steps must run after it.
     */
    private String period, time, exportPath;
    /**
     * Mode 0 offers to start, 1 means nothing to export, 2 means export running or finished.
     */
    private int mode;

    public ExportSummaryDialog(Context context, ArrayList<Memo> memoArray, String period, int mode) {
        super(context, R.style.Dialog);

        c = context;
        this.memoArray = memoArray;
        this.period = period;
        this.mode = mode; //0:normal 1:empty 2:process
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_export_summary_dialog);

        content = findViewById(R.id.export_content);
        description = findViewById(R.id.export_description);
        progressBar = findViewById(R.id.export_progressbar);
        percent = findViewById(R.id.export_percent);
        loading = findViewById(R.id.export_loading);
        positive = findViewById(R.id.positive);
        negative = findViewById(R.id.negative);

        description.setText(String.format(c.getString(R.string.setting_122), period));

        loading.setViewColor(ContextCompat.getColor(c, R.color.colorPrimary));

        switch (mode) {
            case 0: // Normal

                int memoCount = memoArray.size();

                // With zero memos the dialog switches to mode 1, so the positive button only
                // closes it.
                if (memoCount > 0) {
                    content.setText(String.format(c.getString(R.string.vivi_118), memoCount));
                    positive.setText(c.getString(R.string.dialog_21));
                } else {
                    content.setText(c.getString(R.string.setting_127));
                    progressBar.setVisibility(View.GONE);
                    negative.setVisibility(View.GONE);
                    // Changing mode here makes the click handler dismiss instead of exporting.
                    mode = 1;
                }

                break;

            case 1: // Empty

                content.setText(c.getString(R.string.setting_121));
                progressBar.setVisibility(View.GONE);
                negative.setVisibility(View.GONE);


                break;

        }

        positive.setOnClickListener(mClickListener);
        negative.setOnClickListener(mClickListener);

    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.negative:

                    dismiss();

                    break;

                case R.id.positive:

                    // Mode is read at click time, so the same button starts the export in mode 0
                    // and closes the dialog afterwards.
                    switch (mode) {
                        case 0: // Start export

                            content.setText(c.getString(R.string.vivi_140));
                            percent.setVisibility(View.VISIBLE);
                            // Hidden until the chain ends; EncFileByKey or showErrorMessage shows
                            // it again.
                            positive.setVisibility(View.INVISIBLE);
                            negative.setVisibility(View.GONE);
                            // Set before exportData so that a later click on the positive button
                            // dismisses instead of starting a second export.
                            mode = 2;

                            exportData();
                            break;

                        case 1: // Empty

                            dismiss();
                            break;

                        case 2: // Process

                            dismiss();
                            break;

                    }

                    break;
            }
        }
    };

    private void exportData() {
        time = Utils.getTime();
        // Example: time "X" gives folder memo_X holding X.json, then X.jsn, X.zip and X.ase.
        exportPath = PathUtils.STORAGE_EXPORT + "memo_" + time;
        PathUtils.createDirectory(exportPath);
        JSONObject jsonObject = toJSonObject();
        if (jsonObject != null) {
            String fileNameJSON = exportPath + File.separator + time + ".json";

            if (writeJSonToFile(jsonObject, fileNameJSON)) {
                String fileNameExportedJSON = exportPath + File.separator + time + ".jsn";
                // The plain .json is deleted in onPostExecute after encryption, whether or not it
                // succeeded.
                new EncFileByKey(fileNameJSON, fileNameExportedJSON, 1).execute();

            } else {
                showErrorMessage(402);
            }

        } else {
            showErrorMessage(401);
        }
    }

    /**
     * Builds one object with "app", a "memo" array, a "folder" array and a "tag" array; any
     * JSONException makes it return null, which exportData reports as 401.
     */
    public JSONObject toJSonObject() {

        try {

            JSONObject root = new JSONObject();
            root.put("app", "memo");

            JSONArray memoArray = new JSONArray();

            for (Memo memo : this.memoArray) {

                // The photo list is derived from the memo HTML and stored beside it under "image".
                String photoJson = HtmlUtils.getPhotoJSonFromHtml(memo.getHtml());

                JSONObject mJson = new JSONObject();
                mJson.put("id", memo.getId());
                mJson.put("created", memo.getCreated());
                mJson.put("edited", memo.getEdited());
                mJson.put("title", "");
                mJson.put("html", memo.getHtml());
                mJson.put("note", memo.getNote());
                mJson.put("image", photoJson);
                mJson.put("tag", memo.getTag());
                mJson.put("color", memo.getBgColor());
                mJson.put("font", "");
                mJson.put("favorite", memo.getFavorite());
                mJson.put("trashed", memo.getTrashed());

                Folder folder = Utils.db.getMemoFolder(memo.getId());
                String folderName = "";
                int folderId = folder.getId();
                // Folder id 1 is written with an empty folderName; every other folder writes its
                // name.
                if (!(folderId == 1)) {
                    folderName = folder.getName();
                }
                mJson.put("folderName", folderName);

                memoArray.put(mJson);
            }

            root.put("memo", memoArray);


            // All folders and tags are exported, not only those used by the chosen memos.
            ArrayList<Folder> folderArray = Utils.db.getAllFolderPos();

            JSONArray fJsonArray = new JSONArray();

            for (Folder folder : folderArray) {

                JSONObject fJson = new JSONObject();
                fJson.put("id", folder.getId());
                fJson.put("name", folder.getName());
                fJson.put("color", folder.getColor());
                fJson.put("image", "");
                fJson.put("position", folder.getPosition());

                fJsonArray.put(fJson);
            }

            root.put("folder", fJsonArray);


            ArrayList<Tag> tagArray = Utils.db.getAllTagPos();

            JSONArray tJsonArray = new JSONArray();

            for (Tag tag : tagArray) {

                JSONObject tJson = new JSONObject();
                tJson.put("id", tag.getId());
                tJson.put("name", tag.getName());
                tJson.put("color", tag.getColor());
                tJson.put("image", "");
                tJson.put("position", tag.getPosition());

                tJsonArray.put(tJson);
            }

            root.put("tag", tJsonArray);

            return root;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns true only when the whole string was written; an IOException gives false, and
     * exportData then reports 402.
     */
    private boolean writeJSonToFile(JSONObject json, String saveFile) {

        File jsonFile = new File(saveFile);
        FileWriter jsonFileWriter = null;

        try {

            jsonFileWriter = new FileWriter(jsonFile);
            jsonFileWriter.write(json.toString());

            // The finally block still closes the writer after this return, flushing the text to
            // disk.
            return true;

        } catch (IOException e) {

        } finally {

            if (jsonFileWriter != null) {
                try {
                    jsonFileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return false;
    }

    private void zipFiles(ArrayList<Memo> memoArray) {

        ArrayList<File> zipArray = new ArrayList<>();

        for (Memo memo : memoArray) {

            String html = memo.getHtml();

            if (!Utils.isEmpty(html)) { // if html is not empty
                // HTML is split on the separator marker, and pieces starting with the image marker
                // name a photo file.
                String[] splitedStrings = html.split("〔∵〕");

                for (String s : splitedStrings) {
                    if (s.startsWith("〔img〕")) {
                        // Drops the five-character image marker, leaving the file name under the
                        // photo directory.
                        s = s.substring(5);
                        File newFile = new File(PathUtils.DIRECTORY_PHOTO + s);
                        // Photos missing on disk are skipped rather than failing the export.
                        if (newFile.exists()) {
                            zipArray.add(newFile);
                        }
                    }
                }

            }

        }

        if (zipArray.isEmpty()) {
            // When no memo references an existing photo, the database file is zipped instead, so
            // the archive is never empty.
            zipArray.add(new File(PathUtils.DIRECTORY_DATABASE)); // Add database
        }

        zip(zipArray);
    }

    public void zip(ArrayList<File> fileArray) {

        final String fileNameZip = exportPath + File.separator + time + ".zip";

        ZipManager.zip(fileArray, fileNameZip, new IZipCallback() {
            @Override
            public void onStart() {
                content.setText(c.getString(R.string.vivi_133));
            }

            @Override
            public void onProgress(final int percentDone) {
                progressUpdate(percentDone);
                percent.setText(percentDone + "%");

            }

            @Override
            public void onFinish(boolean success) {
                if (success) {
                    String fileNameExportedZip = exportPath + File.separator + time + ".ase";
                    // The plain .zip is removed by EncFileByKey once encryption finishes.
                    new EncFileByKey(fileNameZip, fileNameExportedZip, 2).execute(); // Zip

                } else {
                    // A failed zip stops the chain here; no .ase is made.
                    showErrorMessage(405);
                }
            }
        });

    }

    protected void progressUpdate(Integer percent) {
        // Animates from the bar's current value to the new one over 100 ms instead of jumping.
        ObjectAnimator anim = ObjectAnimator.ofInt(progressBar, "progress", percent);
        anim.setDuration(100);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }

    private class EncFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        String inputPath, outputPath;
        /**
         * The type chooses both the next step after success and the error code on failure.
         */
        int fileType; // 1: json, 2: zip

        private EncFileByKey(String inputPath, String outputPath, int fileType) {
            this.inputPath = inputPath;
            this.outputPath = outputPath;
            this.fileType = fileType;
        }

        @Override
        protected void onPreExecute() {
            content.setText(c.getString(R.string.vivi_132));

            // For the zip the percent bar is swapped for the spinning loader, since encryption
            // reports no progress.
            if (fileType == 2) {
                progressBar.setVisibility(View.INVISIBLE);
                percent.setVisibility(View.INVISIBLE);
                loading.setVisibility(View.VISIBLE);
                loading.startAnim(100);
            }

        }

        @Override
        protected Boolean doInBackground(Void v) {

            File unencryptedFile = new File(inputPath);
            File encryptedFile = new File(outputPath);

            // Both streams are closed by try-with-resources even when encryption fails.
            try (FileInputStream fis = new FileInputStream(unencryptedFile);
                 FileOutputStream fos = new FileOutputStream(encryptedFile)) {
                Cipher cipher = AES.encFileByKey("YOUR_AES_KEY_16B");
                CipherOutputStream cos = new CipherOutputStream(fos, cipher);

                int b;
                byte[] d = new byte[1024];
                // Reads in 1024-byte chunks; read returns -1 at end of file, ending the loop.
                while ((b = fis.read(d)) != -1) {
                    cos.write(d, 0, b);
                }

                cos.flush();
                // Closing the CipherOutputStream writes the final padded block; without it the
                // file would be cut short.
                cos.close();
                fis.close();

                return true;

            } catch (Exception e) {
                // Any failure, including a bad key length or an I/O error, returns false and the
                // chain stops with 403 or 404.
                return false;

            }
        }


        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                if (fileType == 1) {
                    // Success on the JSON step moves on to zipping, keeping the export strictly in
                    // sequence.
                    zipFiles(memoArray);
                } else {
                    content.setText(c.getString(R.string.vivi_127));
                    // Shows the export folder name so the user can find the result.
                    description.setText("memo_" + time);

                    progressBar.setVisibility(View.VISIBLE);

                    loading.stopAnim();
                    loading.setVisibility(View.INVISIBLE);

                    positive.setText(c.getString(R.string.dialog_03));
                    positive.setVisibility(View.VISIBLE);
                }


            } else {

                if (fileType == 1) {
                    showErrorMessage(403);
                } else {
                    showErrorMessage(404);
                }


            }

            // Removes the unencrypted input in every outcome, so only the encrypted copy stays.
            PathUtils.DeleteFile(inputPath);

        }
    }


    /**
     * Puts the code into the message, resets the progress UI and shows the positive button, which
     * in mode 2 closes the dialog.
     */
    private void showErrorMessage(int errorcode) {
        content.setText(String.format(c.getString(R.string.vivi_129), errorcode));

        if (loading.getVisibility() == View.VISIBLE) {
            loading.stopAnim();
            loading.setVisibility(View.INVISIBLE);
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        percent.setVisibility(View.INVISIBLE);

        positive.setText(c.getString(R.string.dialog_03));
        positive.setVisibility(View.VISIBLE);

        //Delete all tmpfolder
        File tmpFolder = new File(PathUtils.DIRECTORY_TEMP);
        // Empties the temp directory, not the export folder, so files already written under the
        // export path remain.
        PathUtils.cleanDirectory(tmpFolder);

    }

}
