/*
 * Imports a memo backup from a user-picked storage folder and shows the progress and outcome in
 * this dialog. The steps run as a chain of background tasks, each started from the previous one's
 * completion callback. First the folder is copied into the temp directory. Then the .jsn file is
 * decrypted and parsed into memos and folders, and the .ase file is decrypted to a zip and
 * extracted. Finally the memos' images are copied into the photo directory. The tasks share the
 * dialog's views, the list of imported memo objects and the skip counter, and any failed step ends
 * the chain with its own numbered error message.
 */
package com.peldalor.export;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.lib.loadingview.CircularZoom;
import com.peldalor.lib.zip.leo618.IZipCallback;
import com.peldalor.lib.zip.leo618.ZipManager;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportSummaryDialog extends Dialog {

    private Context context;
    private Uri uri;
    private TextView content, positive, percent;
    private ProgressBar progressBar;
    private CircularZoom loading;
    /**
     * Memo objects that were actually written to the database by JsonParsingAsync;
     * ImportImagesAsync later walks this list to copy their images, and isImportSuccessful checks
     * its size.
     */
    ArrayList<JSONObject> jsonMemoObjects = new ArrayList<>();

    /**
     * Number of memos skipped because a memo with the same "created" value already exists; shown
     * in the final summary.
     */
    int excludeCount = 0;

    public ImportSummaryDialog(Context context, Uri uri) {
        super(context, R.style.Dialog);
        this.context = context;
        this.uri = uri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_import_summary_dialog);

        content = findViewById(R.id.import_content);
        progressBar = findViewById(R.id.import_progressbar);                                            //Progressbar
        percent = findViewById(R.id.import_percent);                                                    //Progressbar Percentage
        loading = findViewById(R.id.import_loading);                                                    //Loading View
        positive = findViewById(R.id.positive);                                                         //확인

        loading.setViewColor(ContextCompat.getColor(context, R.color.colorPrimary));

        positive.setOnClickListener(v -> dismiss());

        // The import starts as soon as the dialog is created, so the uri must already point at the
        // chosen folder tree.
        scopedStorage(uri);
    }

    private void scopedStorage(Uri treeUri) {
        // The selected folder must hold exactly one .jsn and one .ase file
        DocumentFile doc = DocumentFile.fromTreeUri(context, treeUri);
        boolean jsnFile = false;
        boolean aseFile = false;
        if (doc != null) {
            DocumentFile[] files = doc.listFiles();
            if (files.length == 2) {
                for (DocumentFile file : files) {
                    String s = file.getName();
                    String ext = PathUtils.getExtension(s);
                    if (".jsn".equals(ext)) {
                        jsnFile = true;
                    }
                    if (".ase".equals(ext)) {
                        aseFile = true;
                    }
                }
            }
        }
        // Both flags can only become true inside the null check, so doc is non-null when the copy
        // task gets it; otherwise the user just sees the message and the close button.
        if (jsnFile && aseFile) {
            new ScopedStorageAsync(doc).execute();
        } else {
            content.setText(context.getString(R.string.settings_054));
            positive.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recursively copies every file and subfolder of a document tree into dest, returning false on
     * the first file that can't be opened or copied; files copied before that point stay in dest.
     */
    public boolean DirCopy(DocumentFile dir, File dest) {
        for (DocumentFile dc : dir.listFiles()) {
            File inputDir = new File(dest.getAbsolutePath(), dc.getName());
            if (!dc.isDirectory()) {
                try {
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(dc.getUri(), "r");
                    FileChannel inChannel = null;
                    FileChannel outChannel = null;
                    try {
                        inChannel = new FileInputStream(pfd.getFileDescriptor()).getChannel();
                        outChannel = new FileOutputStream(inputDir).getChannel();
                        // Copies the whole file in one channel transfer, from offset 0 for
                        // inChannel.size() bytes.
                        inChannel.transferTo(0, inChannel.size(), outChannel);
                    } catch (IOException e) {
                        return false;
                    } finally {
                        try {
                            if (inChannel != null) inChannel.close();
                            if (outChannel != null) outChannel.close();
                        } catch (IOException ignored) {
                        }
                        try {
                            if (pfd != null) pfd.close();
                        } catch (IOException ignored) {
                        }
                    }
                } catch (Exception e) {
                    return false;
                }
            } else {
                // The mkdir result is not checked; a failure shows up later when copying a child
                // file into the missing directory fails.
                inputDir.mkdir();
                if (!DirCopy(dc, inputDir)) return false;
            }
        }
        return true;
    }

    /**
     * First task of the chain: copies the picked folder into the temp directory off the UI thread,
     * then starts decryption of the .jsn copy with action 1.
     */
    public class ScopedStorageAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        DocumentFile dir;
        File exportDir;

        protected ScopedStorageAsync(DocumentFile dir) {
            this.dir = dir;
        }

        protected void onPreExecute() {
            content.setText(context.getString(R.string.vivi_128));

            // The temp directory is emptied before copying so files left from an earlier import
            // can't be picked up by the extension scans that follow.
            exportDir = PathUtils.createDirectory(PathUtils.DIRECTORY_TEMP);
            PathUtils.cleanDirectory(exportDir);
        }

        @Override
        protected Boolean doInBackground(Void params) {
            return DirCopy(dir, exportDir);
        }

        protected void onPostExecute(Boolean result) {
            if (result) {
                // Only the .jsn file is handled here; the .ase file waits until the JSON has been
                // parsed successfully.
                for (File file : exportDir.listFiles()) {
                    String s = file.getName();
                    String ext = PathUtils.getExtension(s);
                    if (".jsn".equals(ext)) {
                        new DecFileByKey(exportDir + File.separator + s, exportDir + File.separator + "jsn.json", 1).execute();
                    }
                }
            } else {
                showErrorMessage(411);
            }
        }
    }

    /**
     * Reads the decrypted JSON by name from the temp directory path; an empty or unreadable file
     * gives error 414 and stops the chain.
     */
    private void importJSonFile(String f) {
        String s = getJsonString(f);
        if (!TextUtils.isEmpty(s)) {
            new JsonParsingAsync(s, f).execute();
        } else {
            showErrorMessage(414);
        }
    }

    /**
     * Returns an empty string when the file can't be read, which importJSonFile treats as failure.
     */
    private String getJsonString(String f) {
        String result = "";
        try {
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(PathUtils.DIRECTORY_TEMP + f));
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            result = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parses the backup JSON and writes each new memo, plus any folder it needs, to the database;
     * on success it starts decryption of the .ase file with action 2.
     */
    private class JsonParsingAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        String json;
        String jsonName;

        private JsonParsingAsync(String json, String jsonName) {
            this.json = json;
            this.jsonName = jsonName;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void voids) {
            boolean result = false;
            try {
                // "app" and "memo" are required, while "folder" is optional; a missing required
                // key throws and the task returns false, giving error 415.
                JSONObject rootObject = new JSONObject(json);
                String app = rootObject.getString("app");
                JSONArray folderObjects = null;
                if (rootObject.has("folder")) {
                    folderObjects = rootObject.getJSONArray("folder");
                }
                JSONArray memoObjects = rootObject.getJSONArray("memo");
                for (int i = 0; i < memoObjects.length(); i++) {
                    JSONObject memoObject = memoObjects.getJSONObject(i);
                    // A memo counts as a duplicate when one with the same "created" value exists;
                    // duplicates are counted, not written, and stay out of jsonMemoObjects, so
                    // their images are not copied either.
                    if (Utils.db.getExistingMemos(memoObject.getString("created")).isEmpty()) {
                        CreateMemoAction(app, memoObject, folderObjects);
                        jsonMemoObjects.add(memoObject);
                    } else {
                        excludeCount += 1;
                    }
                }
                // A JSONException partway through the loop leaves the memos written before it in
                // the database, even though the task then reports failure.
                result = true;
            } catch (JSONException e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                File dir = new File(PathUtils.DIRECTORY_TEMP);
                for (File file : dir.listFiles()) {
                    String s = file.getName();
                    String ext = PathUtils.getExtension(s);
                    if (".ase".equals(ext)) {
                        // The break means only the first .ase file found is decrypted.
                        new DecFileByKey(dir + File.separator + s, dir + File.separator + "ase.zip", 2).execute();
                        break;
                    }
                }
            } else {
                showErrorMessage(415);
            }
        }
    }

    /**
     * Builds a Memo from one JSON entry, converting its html and color according to the source
     * app, and resets title, reminder and pinned. It then writes the memo into the chosen folder.
     */
    private void CreateMemoAction(String app, JSONObject mo, JSONArray fo) throws JSONException {
        String html = importMemoHtml(app, mo.getString("html"));
        String color = importMemoColor(app, mo.getString("color"));
        Memo m = new Memo();
        m.setCreated(mo.getString("created"));
        m.setEdited(mo.getString("edited"));
        m.setTitle("");
        m.setHtml(html);
        m.setNote(mo.getString("note"));
        m.setReminder("");
        m.setTag(mo.getString("tag"));
        m.setBgColor(color);
        m.setFavorite(mo.getInt("favorite"));
        m.setPinned(0);
        m.setTrashed(mo.getInt("trashed"));
        // Folder id 1 is the fallback when there is no folder list, no folder name, or no folder
        // in the list with that name.
        long fid = 1;
        if (fo != null) {
            String folderName = mo.getString("folderName");
            if (!TextUtils.isEmpty(folderName)) {
                // An existing folder with the same name is reused, so importing the same backup
                // twice does not duplicate folders.
                Folder folderFirst = Utils.db.getFolder(folderName);
                if (folderFirst != null) {
                    fid = folderFirst.getId();
                } else {
                    for (int i = 0; i < fo.length(); i++) {
                        JSONObject folderObject = fo.getJSONObject(i);
                        if (folderName.equals(folderObject.getString("name"))) {
                            // The folder is created from the first list entry whose name matches,
                            // and the memo is written with the new id right away, so the write at
                            // the end is skipped by the return.
                            fid = CreateFolderAction(folderObject);
                            Utils.db.CreateMemo(m, fid);
                            return;
                        }
                    }
                }
            }
        }
        Utils.db.CreateMemo(m, fid);
    }

    private long CreateFolderAction(JSONObject fo) throws JSONException {
        Folder f = new Folder();
        f.setName(fo.getString("name"));
        f.setColor(fo.getString("color"));
        // The new folder goes after all existing ones: with 3 folders it gets position 3.
        f.setPosition(Utils.db.getAllFolderCount());
        return Utils.db.CreateFolder(f);
    }

    /**
     * Decrypts inputFile into outputFile and then continues the chain. Action 1 means the JSON
     * file, which is then parsed. Any other value means the image archive, which is then
     * extracted.
     */
    private class DecFileByKey extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        String inputFile;
        String outputFile;
        int neededAction;

        private DecFileByKey(String inputFile, String outputFile, int neededAction) {
            this.inputFile = inputFile;
            this.outputFile = outputFile;
            this.neededAction = neededAction;
        }

        @Override
        protected void onPreExecute() {
            content.setText(context.getString(R.string.vivi_136));
            progressBar.setVisibility(View.INVISIBLE);
            loading.setVisibility(View.VISIBLE);
            loading.startAnim(160);
        }

        @Override
        protected Boolean doInBackground(Void voids) {
            boolean result = false;
            // The output file is created even if decryption then fails.
            try (FileInputStream fis = new FileInputStream(inputFile);
                 FileOutputStream fos = new FileOutputStream(outputFile)) {
                Cipher c = AES.decFileByKey("YOUR_AES_KEY_16B");
                CipherInputStream cis = new CipherInputStream(fis, c);
                byte[] b = new byte[1024];
                // The decrypted bytes are streamed in 1024-byte chunks until read returns -1 at
                // end of input.
                for (int read = cis.read(b); read != -1; read = cis.read(b)) {
                    fos.write(b, 0, read);
                }
                fos.flush();
                fos.close();
                cis.close();
                result = true;
            } catch (Exception ignored) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (neededAction == 1) {
                    importJSonFile("jsn.json");
                } else {
                    unZip("ase.zip");
                }
            } else {
                // Failure gives 412 for the JSON step and 413 for the archive step, so the shown
                // code tells which decryption failed.
                int errCode = neededAction == 1 ? 412 : 413;
                showErrorMessage(errCode);
            }
        }
    }

    /**
     * Extracts the decrypted archive into the temp directory next to the other copied files. The
     * callbacks swap the spinner for the progress bar, update it, and on success start the image
     * copy task.
     */
    public void unZip(String f) {
        ZipManager.unzip(PathUtils.DIRECTORY_TEMP + f, PathUtils.DIRECTORY_TEMP, new IZipCallback() {
            @Override
            public void onStart() {
                content.setText(context.getString(R.string.vivi_134));

                loading.stopAnim();
                loading.setVisibility(View.INVISIBLE);

                progressBar.setVisibility(View.VISIBLE);                                                //Progressbar
                percent.setVisibility(View.VISIBLE);                                                    //Progressbar Percentage
            }

            @Override
            public void onProgress(int progress) {
                progressUpdate(progress);
                // The shown percentage is capped at 100 even if the zip library reports more.
                percent.setText(String.format(context.getString(R.string.vivi_141), Math.min(progress, 100)));
            }

            @Override
            public void onFinish(boolean success) {
                if (success) {
                    new ImportImagesAsync().execute();
                } else {
                    showErrorMessage(416);
                }
            }
        });
    }

    /**
     * Animates the bar from its current value to the new one over 100 ms instead of jumping to it.
     */
    protected void progressUpdate(Integer values) {
        ObjectAnimator progress = ObjectAnimator.ofInt(progressBar, "progress", values);
        progress.setDuration(100);
        progress.setInterpolator(new LinearInterpolator());
        progress.start();
    }

    /**
     * Last task of the chain: copies each imported memo's images from the temp directory to the
     * photo directory, reports progress per memo, and then shows the summary.
     */
    private class ImportImagesAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        int total = 0;

        @Override
        protected void onPreExecute() {
            content.setText(context.getString(R.string.vivi_131));
        }

        @Override
        protected Boolean doInBackground(Void voids) {
            boolean result = false;
            try {
                if (!jsonMemoObjects.isEmpty()) {
                    // Progress is counted per memo, not per image: with 3 memos the steps are 33,
                    // 66 and 100. An empty list skips the loop and still succeeds, with a total of
                    // 0.
                    total = jsonMemoObjects.size();
                    int finishImageCount = 0;
                    for (JSONObject mo : jsonMemoObjects) {
                        String img = mo.getString("image");
                        if (!TextUtils.isEmpty(img)) {
                            // The "image" field holds file names joined by "〔%〕"; empty pieces are
                            // skipped.
                            String[] arr = img.split("〔%〕");
                            for (String image : arr) {
                                if (!TextUtils.isEmpty(image)) {
                                    File source = new File(PathUtils.DIRECTORY_TEMP + image);
                                    File target = new File(PathUtils.DIRECTORY_PHOTO + image);
                                    // Names that resolve outside the temp or photo directory, such
                                    // as "../a.jpg", are skipped without failing the import.
                                    if (!isInsideDirectory(new File(PathUtils.DIRECTORY_TEMP), source)
                                            || !isInsideDirectory(new File(PathUtils.DIRECTORY_PHOTO), target)) {
                                        continue;
                                    }
                                    // Images listed in the JSON but absent from the archive are
                                    // silently skipped.
                                    if (PathUtils.fileExists(PathUtils.DIRECTORY_TEMP + image)) {
                                        PathUtils.CopyFile(source, target);
                                    }
                                }
                            }
                        }
                        finishImageCount += 1;
                        publishProgress((finishImageCount * 100) / total);
                    }
                }
                result = true;
            } catch (JSONException | IOException ignored) {
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer values) {
            progressUpdate(values);
            percent.setText(String.format(context.getString(R.string.vivi_141), Math.min(values, 100)));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The summary shows the number of memos imported and the number skipped as
                // duplicates.
                content.setText(String.format(context.getString(R.string.vivi_125), total, excludeCount));
                percent.setVisibility(View.INVISIBLE);
                positive.setVisibility(View.VISIBLE);
            } else {
                showErrorMessage(417);
            }
            // The temp directory is emptied whether or not the copy succeeded.
            PathUtils.cleanDirectory(new File(PathUtils.DIRECTORY_TEMP));
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
     * separator stops a sibling such as "/temp2/a" from matching the base "/temp".
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Converts memo content from the named source app into the block format used here. Content is
     * a list of blocks joined by "〔∵〕", each starting with a five-character tag such as "〔img〕",
     * "〔txt〕" or "〔che〕". Blocks with other tags are dropped.
     */
    public String importMemoHtml(String app, String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        } else {
            // Content from "memo" is already in the target format and is returned unchanged.
            if ("memo".equals(app)) {
                return content;
            } else {
                StringBuilder sb = new StringBuilder();
                String[] cols = content.split("〔∵〕");
                if ("vivi".equals(app)) {
                    // endsWithImage is true when the last block written is an image. At the end this
                    // forces a trailing empty text block, so converted content always ends with text.
                    boolean endsWithImage = false;
                    for (String col : cols) {
                        if (col.startsWith("〔img〕")) {
                            // substring(5) drops the five-character "〔img〕" tag.
                            String substring = col.substring(5);
                            String[] first = substring.split("〔＄〕");
                            // An image block can hold up to two images split by "〔%〕" and a
                            // caption after "〔＄〕". Only the first "―" field of each image is kept.
                            // Example: "〔img〕a.jpg―x〔%〕b.jpg―y〔＄〕hi" becomes
                            // "〔img〕a.jpg〔∵〕〔txt〕hi〔∵〕〔img〕b.jpg", and because it ends with an
                            // image, "〔∵〕〔txt〕" is added at the end.
                            String[] sp = first[0].split("〔%〕");
                            String[] sub = sp[0].split("―");
                            if (sb.length() > 0) {
                                sb.append("〔∵〕");
                            }
                            sb.append("〔img〕");
                            sb.append(sub[0]);
                            if (first.length > 1) {
                                if (sb.length() > 0) {
                                    sb.append("〔∵〕");
                                }
                                sb.append("〔txt〕");
                                sb.append(first[1]);
                                endsWithImage = false;
                            } else {
                                endsWithImage = true;
                            }
                            if (sp.length > 1) {
                                String[] ss = sp[1].split("―");
                                if (sb.length() > 0) {
                                    sb.append("〔∵〕");
                                }
                                sb.append("〔img〕");
                                sb.append(ss[0]);
                                endsWithImage = true;
                            }
                        } else if (col.startsWith("〔txt〕")) {
                            if (sb.length() > 0) {
                                sb.append("〔∵〕");
                            }
                            // Text blocks keep only the third "―" field. Example: "〔txt〕a―b―hello"
                            // gives "〔txt〕hello", and fewer than three fields give an empty text
                            // block.
                            String[] n = col.substring(5).split("―");
                            sb.append("〔txt〕");
                            sb.append(n.length > 2 ? n[2] : "");
                            endsWithImage = false;
                        }
                    }
                    if (endsWithImage) {
                        if (sb.length() > 0) {
                            sb.append("〔∵〕");
                        }
                        sb.append("〔txt〕");
                        sb.append("");
                    }
                } else {
                    // For "pop" only the first image of a block is kept, one text color is
                    // rewritten, and check blocks are dropped. For any other app, image and text
                    // blocks are copied as they are.
                    boolean fromPop = "pop".equals(app);
                    for (String col : cols) {
                        if (col.startsWith("〔img〕")) {
                            if (sb.length() > 0) {
                                sb.append("〔∵〕");
                            }
                            if (fromPop) {
                                String[] sp = col.substring(5).split("〔%〕");
                                sb.append("〔img〕");
                                sb.append(sp[0]);
                            } else {
                                sb.append("〔img〕");
                                sb.append(col.substring(5));
                            }
                        } else if (col.startsWith("〔txt〕")) {
                            if (sb.length() > 0) {
                                sb.append("〔∵〕");
                            }
                            if (fromPop) {
                                sb.append("〔txt〕");
                                sb.append(col.substring(5).replaceAll("color:#4A4A4A;", "color:#333333;"));
                            } else {
                                sb.append("〔txt〕");
                                sb.append(col.substring(5));
                            }
                        } else if (!fromPop && col.startsWith("〔che〕")) {
                            if (sb.length() > 0) {
                                sb.append("〔∵〕");
                            }
                            // A check block keeps its first "―" field plus the separator, then its
                            // item. Example: "〔che〕1―x〔＄〕milk" becomes "〔che〕1―〔＄〕milk".
                            if (col.contains("〔＄〕")) {
                                String code = col.substring(5);
                                // The -1 limit keeps trailing empty strings, so items[1] exists
                                // even when nothing follows "〔＄〕".
                                String[] items = code.split("〔＄〕", -1);
                                String[] section = items[0].split("―", -1);
                                String item = items[1];
                                String checked = section[0] + "―";
                                sb.append("〔che〕");
                                sb.append(checked);
                                sb.append("〔＄〕");
                                sb.append(item);
                            } else {
                                // Without "〔＄〕" the whole block becomes the item with an empty
                                // check part: "〔che〕milk" becomes "〔che〕〔＄〕milk".
                                sb.append("〔che〕");
                                sb.append("");
                                sb.append("〔＄〕");
                                sb.append(col.substring(5));
                            }
                        }
                    }
                }
                return sb.toString();
            }
        }
    }

    /**
     * Maps a memo color by source app. "vivi" and "pop" always get Utils.COLOR_00C. "deco" and
     * "tagn" keep the first "―" field, so "x―y" gives "x". Any other app keeps the value
     * unchanged.
     */
    private String importMemoColor(String app, String color) {
        if ("vivi".equals(app) || "pop".equals(app)) {
            return Utils.COLOR_00C;
        } else if ("deco".equals(app) || "tagn".equals(app)) {
            String[] arr = color.split("―");
            return arr[0];
        } else {
            return color;
        }
    }

    /**
     * Ends the chain in an error state that any step can reach. It shows the numbered message,
     * stops the spinner, resets the bar to 0 and relabels the close button.
     */
    private void showErrorMessage(int code) {
        content.setText(String.format(context.getString(R.string.vivi_129), code));
        if (loading.getVisibility() == View.VISIBLE) {
            loading.stopAnim();
            loading.setVisibility(View.INVISIBLE);
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        percent.setVisibility(View.INVISIBLE);
        positive.setText(context.getString(R.string.dialog_03));
        positive.setVisibility(View.VISIBLE);
    }

    /**
     * True once any memo has been written in this dialog, even if a later step such as the image
     * copy failed.
     */
    public boolean isImportSuccessful() {
        return jsonMemoObjects.size() > 0;
    }
}
