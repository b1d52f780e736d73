/*
 * Shows a full-screen info dialog whose content depends on the mode given at construction. Mode 1
 * shows the storage paths the app uses, and mode 2 shows the open-source licenses. Both modes set
 * a toolbar title and a close button that dismisses the dialog. Only mode 1 fills in path fields.
 */
package com.peldalor.nav;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.popmemo.R;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

public class InfoAboutDialog extends Dialog{

    private Context context;
    private int mode;

    /**
     * The mode is stored here and read only in onCreate.
     */
    public InfoAboutDialog(Context context, int mode) {
        super(context, R.style.TranslucentDialog);
        this.context = context;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the navigation bar colour is applied before the dialog is
        // created.
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(R.style.DialogAnimationFadeIn);

        // 1: data paths, 2: open-source licenses
        switch (mode){
            // Any value other than 1 or 2 matches no case, so no layout is set and the toolbar is
            // not set up.
            case 1:
                setContentView(R.layout.info_datapath_dialog);

                initToolbar(context.getString(R.string.info_16));

                initUI();
                break;

            case 2:
                setContentView(R.layout.info_license_dialog);

                initToolbar(context.getString(R.string.info_11));
                break;
        }
    }

    private void initToolbar(String titleStr){
        TextView title    = findViewById(R.id.toolbar_title);
        ImageView close   = findViewById(R.id.toolbar_close);

        title.setBackgroundResource(R.color.primary_background);
        title.setText(titleStr);

        close.setOnClickListener(v -> dismiss());
    }

    /**
     * Called only for mode 1, because these views exist only in info_datapath_dialog.
     */
    private void initUI(){
        TextView info_path_photo       = findViewById(R.id.info_path_photo);
        TextView info_path_audio       = findViewById(R.id.info_path_audio);
        TextView info_path_db          = findViewById(R.id.info_path_db);
        TextView info_path_takepicture = findViewById(R.id.info_path_takepictures);
        TextView info_path_gdrive      = findViewById(R.id.info_path_gdrive);

        info_path_photo.setText(PathUtils.DIRECTORY_PHOTO);
        info_path_audio.setText(PathUtils.DIRECTORY_AUDIO);
        info_path_db.setText(PathUtils.DIRECTORY_BACKUP);
        // The pictures path is built from the public Pictures directory with "/POPmemo/" appended.
        info_path_takepicture.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/POPmemo/");
        // The Drive row shows fixed text from resources, not a local path.
        info_path_gdrive.setText(context.getString(R.string.info_23));
    }
}
