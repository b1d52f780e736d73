/*
 * Shows a bottom-sheet dialog with the stored folders in a grid, so the user can pick a memo's
 * folder or create a new one. Tapping a cell only records sFolderId and toggles selection markers.
 * The positive button hands the choice back to MemoAddActivity, and only when it changed. The
 * action button switches to an add form with a name field and a colour picker. Saving rejects
 * empty names and exact duplicates, writes the folder, rebuilds the grid and tells the activity
 * the folders changed.
 */
package com.peldalor.memo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.peldalor.folder.ColorPickerDialog;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.utils.Utils;

import java.util.ArrayList;

public class DialogFolder extends Dialog implements View.OnClickListener {
    /**
     * mFolderId is the folder passed in, sFolderId is the current pick, and sColor is the colour
     * for a new folder.
     */
    private int mFolderId, sFolderId, sColor;
    private GridView gridView;
    private DialogFolderAdapter folderAdapter;
    private EditText f_name;
    private ImageView f_icon;

    private ArrayList<Folder> folderArray = new ArrayList<>();
    private Context context;

    public DialogFolder(Context context, int folderId) {
        super(context, R.style.BottomDialog);
        this.context = context;
        this.mFolderId = folderId;
        this.sFolderId = folderId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.darkThemeNavigationBarColor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memo_dialog_folder);
        this.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
       
        findViews();
        initUI();
    }

    private void findViews() {
        gridView = findViewById(R.id.dialog_grid);

        findViewById(R.id.dialog_container).setOnClickListener(this);
        findViewById(R.id.dialog_action).setOnClickListener(this);
        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
    }

    private void initUI() {
        // get folder data from db
        folderArray = Utils.db.getAllFolderPos();

        folderAdapter = new DialogFolderAdapter(context, R.layout.memo_dialog_folder_item, folderArray, sFolderId);
        gridView.setAdapter(folderAdapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            sFolderId = folderArray.get(position).getId();
           
            for (int i = 0; i < parent.getChildCount(); i++) {
                // The first child of each visible cell is the image whose selected state marks the
                // chosen folder; all are cleared before the tapped one is set.
                View child = ((ViewGroup) parent.getChildAt(i)).getChildAt(0);
               
                if (child instanceof ImageView) {
                    child.setSelected(false);
                }
            }
            View v = ((ViewGroup) view).getChildAt(0);
            if (v instanceof ImageView) {
                Utils.playAnimateButton(v);
                v.setSelected(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The container is the area around the sheet, so tapping it dismisses without the button
        // animation.
        if (v.getId() != R.id.dialog_container) {
            Utils.playAnimateButton(v);
        }
       
        switch (v.getId()) {
            case R.id.dialog_action:
                findViewById(R.id.dialog_toolbar).setVisibility(View.GONE);
                findViewById(R.id.dialog_folder_add).setVisibility(View.VISIBLE);
                addFolderMode();
                break;
           
            case R.id.dialog_container:
            case R.id.negative:
                dismiss();
                break;
            case R.id.positive:
                // The cast means this dialog must be opened from a MemoAddActivity.
                if (mFolderId != sFolderId) {
                    ((MemoAddActivity) context).SetDialogFolderData(sFolderId);
                }
                dismiss();
                break;
        }
    }

    private void addFolderMode() {
        // Initial colour of a new folder; it is also the starting colour handed to the colour
        // picker.
        sColor = -11163465;
        f_name = findViewById(R.id.dialog_folder_name);
        f_icon = findViewById(R.id.dialog_folder_icon);

        f_name.requestFocus();
        enableImeOptions();

        f_name.setOnEditorActionListener((v, actionId, event) -> {
            // 6 is EditorInfo.IME_ACTION_DONE, the action that enableImeOptions sets on the
            // keyboard.
            if (actionId == 6) {
                saveAddFolder();
                return true;
            }
            return false;

        });
        f_icon.setOnClickListener(v -> {
            ColorPickerDialog cld = new ColorPickerDialog(context, sColor);

            cld.setOnDismissListener(dialog -> {
                // Only a picker closed through its done path changes sColor and the icon tint.
                if (cld.isDone()) {
                    sColor = cld.getColor();
                    f_icon.setColorFilter(sColor, PorterDuff.Mode.SRC_IN);
                }
            });
            cld.show();
        });

        findViewById(R.id.dialog_folder_save).setOnClickListener(v -> saveAddFolder());
    }

    private void saveAddFolder() {
        // All whitespace is removed only for the empty and duplicate checks; the stored name keeps
        // its inner spaces.
        String folderName = f_name.getText().toString().trim().replaceAll("\\p{Space}", "");
       
        if (folderName.length() == 0) {
            Utils.showToast(context, context.getString(R.string.memo_013));
        }else {
            // A folder counts as a duplicate only if both the whitespace-free name and the colour
            // match, so the same name in another colour is allowed.
            for (Folder existingFolder : folderArray) {
                if (isNoChangeData(existingFolder, folderName)) {
                    Utils.showToast(context, context.getString(R.string.memo_012));
                    return;
                }
            }
            // if not exists, save and return folder info
            CreateFolderAction();
            folderArray = Utils.db.getAllFolderPos();

            // A new adapter is built with the current sFolderId, so the picked folder stays marked
            // after the list grows.
            folderAdapter = new DialogFolderAdapter(context, R.layout.memo_dialog_folder_item, folderArray, sFolderId);
            gridView.setAdapter(folderAdapter);
            findViewById(R.id.dialog_layout).invalidate();
           
            f_name.setText("");
            ((MemoAddActivity) context).isUpdateFolder();
        }
    }

    // check duplicate folder data
    private boolean isNoChangeData(Folder folder, String name) {
        // Compares colours as the hex strings produced by Utils.getHex, the same form
        // CreateFolderAction stores.
        return folder.getColor().equals(Utils.getHex(sColor)) && folder.getName().replaceAll("\\p{Space}", "").equals(name);
    }

    private void CreateFolderAction() {
        Folder f = new Folder();
        f.setName(f_name.getText().toString().trim());
        f.setColor(Utils.getHex(sColor));
        // Uses the current folder count as the position, so the new folder goes to the end of the
        // order.
        f.setPosition(Utils.db.getAllFolderCount());
       
        Utils.db.CreateFolder(f);
    }

    private void enableImeOptions() {
        f_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        f_name.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }
}
