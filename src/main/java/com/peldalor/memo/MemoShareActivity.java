/*
 * Takes content shared from other apps into a new memo, building on the memo-adding screen it
 * extends. receivedShareIntent reads the action and MIME type. It sends the subject and text to
 * the editor, and sends image Uris to a background task. On API 24 and up, SetPhotoViewNougat
 * scales each image, saves it as a JPEG in the photo directory and passes the saved file names to
 * editor.insertImage. Below API 24, the Uris go into the inherited mSelection and the inherited
 * SetPhotoView task runs instead. The isShareIntent flag has to be set before the superclass
 * onCreate runs.
 */
package com.peldalor.memo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.lib.bitmap.BitmapResizerFactory;
import com.peldalor.lib.bitmap.BitmapUtils;
import com.peldalor.lib.loadingview.CircularLoadingView;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class MemoShareActivity extends MemoAddActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before calling super.onCreate, so the flag already reads true during the inherited
        // setup.
        isShareIntent = true;
        super.onCreate(savedInstanceState);
    }

    void receivedShareIntent() {
        Intent intent        = getIntent();
        String action        = intent.getAction();
        String type          = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
            } else if (type.startsWith("image/")) {
                handleSendText(intent);
                handleSendImage(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendText(intent);
                handleSendMultipleImages(intent);
            }
        }
    }

    /**
     * For example, subject "Trip" with text "Photos" inserts "Trip\nPhotos", and subject "Trip"
     * with no text inserts "Trip". When both are empty, nothing is inserted.
     */
    void handleSendText(final Intent intent) {
        final String subj = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String body       = intent.getStringExtra(Intent.EXTRA_TEXT);

        // Prepend the subject to the shared text
        if(!TextUtils.isEmpty(subj)) body = TextUtils.isEmpty(body)? subj : subj + "\n" + body;
        if(!TextUtils.isEmpty(body)) editor.insertShareText(body);
    }

    void handleSendImage(final Intent intent) {
        // A share with no EXTRA_STREAM Uri adds no image; text handled earlier stays in place.
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
            //noinspection all
            if(Build.VERSION.SDK_INT >= 24){
                // The single Uri is wrapped in a one-element list, so single and multiple shares
                // use the same Nougat task.
                ArrayList<Uri> uriList = new ArrayList<>();
                uriList.add(imageUri);
                new SetPhotoViewNougat(loading, uriList).execute();
            }else {
                // mSelection is cleared first so that Uris from an earlier selection are not
                // carried into this share.
                mSelection.clear();
                mSelection.add(imageUri);
                new SetPhotoView(loading).execute();
            }
        }
    }

    void handleSendMultipleImages(final Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
            //noinspection all
            if(Build.VERSION.SDK_INT >= 24){
                new SetPhotoViewNougat(loading, imageUris).execute();
            }else {
                mSelection.clear();
                // Only the first min(size, Utils.PHOTOCOUNT) Uris are copied, and any extra shared
                // images are dropped.
                int count = Math.min(imageUris.size(), Utils.PHOTOCOUNT);
                for (int i = 0; i < count; i++)
                    mSelection.add(imageUris.get(i));
                new SetPhotoView(loading).execute();
            }
        }
    }

    /**
     * Shows the loading view, then decodes and saves images off the main thread. It hands the list
     * of saved file names to the editor on completion.
     */
    public class SetPhotoViewNougat extends AsyncTaskExecutorService<Uri, Void, ArrayList<String>> {
        /**
         * Names collect in this field, so each task instance serves one execute call.
         */
        ArrayList<String> imageArray = new ArrayList<>();
        CircularLoadingView loading;
        ArrayList<Uri> imageUris;

        private SetPhotoViewNougat(CircularLoadingView loading, ArrayList<Uri> imageUris) {
            super();
            this.loading = loading;
            this.imageUris = imageUris;
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
        }

        @Override
        protected ArrayList<String> doInBackground(Uri uri) {
            if(!imageUris.isEmpty()) {
                // The same PHOTOCOUNT cap as the pre-24 path applies here.
                final int count = Math.min(imageUris.size(), Utils.PHOTOCOUNT);
                for (int i = 0; i < count; i++) {

                    // Each image is scaled down to fit within 1600 by 1600 pixels in RGB_565. A
                    // null result, when decoding fails, skips that Uri.
                    Bitmap bitmap = BitmapResizerFactory.scaleDownBitmap(MemoShareActivity.this, imageUris.get(i), 1600, 1600, Bitmap.Config.RGB_565, false, false);

                    if(bitmap != null) {
                        // The suffix uses the 1-based list index, which keeps names distinct when
                        // getTime repeats within one batch. If the second of three images fails,
                        // the saved names end in _1 and _3.
                        String order = "_" + (i + 1);
                        String fileName = Utils.getTime() + order + ".jpg";
                        String path = PathUtils.DIRECTORY_PHOTO + fileName;

                        BitmapUtils.saveBitmap(bitmap, new File(path));

                        // Only the file name is kept; the directory part is
                        // PathUtils.DIRECTORY_PHOTO.
                        imageArray.add(fileName);
                    }
                }
            }
            return imageArray;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            loading.setVisibility(View.GONE);
            loading.stopAnim();

            // When no image was saved, the editor is left unchanged.
            if(!result.isEmpty()) editor.insertImage(result);
        }
    }

    @Override
    protected void CreateMemoAction(){
        // After the inherited create step, the flag is recorded only when PopMemoActivity's static
        // PopActivity exists and is not finishing.
        super.CreateMemoAction();
        if(PopMemoActivity.PopActivity != null && !PopMemoActivity.PopActivity.isFinishing()){
            Utils.savePrefs("SHARED_MEMO", true);
        }
    }
}
