/*
 * Dialog that shows the folders from the database with a title and two buttons, for picking one
 * folder or several. The constructors only store text, listeners and preselected ids; onCreate
 * inflates the layout, setLayout finds the views, setRecycler loads the folders and builds the
 * SFolderAdapter in the matching mode, and only then are title, button texts and listeners
 * applied, because those calls write to the views just found. The getters delegate to the adapter,
 * so they give results only after onCreate has created it.
 */
package com.peldalor.dialog.sfolderdialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.utils.Utils;

import java.util.ArrayList;

public class SFolderDialog extends Dialog {

    // Share
    private Context c;

    // View
    private TextView mTitleView;
    private String mTitle;
    private SFolderAdapter sAdapter;

    private String mLeftButtonText, mRightButtonText;
    private TextView mLeftButton, mRightButton;
    private View.OnClickListener mLeftClickListener, mRightClickListener;

    // Recycler
    private RecyclerView sList;
    /**
     * Replaced in setRecycler by the list loaded from the database.
     */
    private ArrayList<Folder> sArray = new ArrayList<>();

    // Multiple
    private ArrayList<Integer> multipleFolderIDs = new ArrayList<>();
    /**
     * Set only by the seven-argument constructor; decides which SFolderAdapter constructor
     * setRecycler uses.
     */
    private boolean isMultiple = false;

    public SFolderDialog(Context context) {
        super(context, R.style.Dialog);
    }

    /**
     * Title and button texts stay null here, so the texts from the layout are kept.
     */
    public SFolderDialog(Context context, View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context, R.style.Dialog);

        c = context;
        this.mLeftClickListener = leftListener;
        this.mRightClickListener = rightListener;

    }


    /**
     * Opens in multiple mode, with folderIDArray giving the folder ids to show as already checked.
     */
    public SFolderDialog(Context context, String title, String leftText, String rightText, View.OnClickListener leftListener, View.OnClickListener rightListener, ArrayList<Integer> folderIDArray) {
        super(context, R.style.Dialog);

        this.mTitle = title;
        this.mLeftButtonText = leftText;
        this.mRightButtonText = rightText;
        this.mLeftClickListener = leftListener;
        this.mRightClickListener = rightListener;
        this.multipleFolderIDs = folderIDArray;
        isMultiple = true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_sfolder);

        setLayout();

        setRecycler();

        // These run after setLayout because they write to the views it looks up.
        setTitle(mTitle);
        setLeftButtonText(mLeftButtonText);
        setRightButtonText(mRightButtonText);
        setClickListener(mLeftClickListener, mRightClickListener);


    }

    private void setLayout() {

        mTitleView = findViewById(R.id.dialog_title);
        mLeftButton = findViewById(R.id.negative);
        mRightButton = findViewById(R.id.positive);
    }

    private void setRecycler() {

        sList = findViewById(R.id.dialog_list);
        sList.setHasFixedSize(true);
        sList.setLayoutManager(new LinearLayoutManager(c));

        // Loaded on each onCreate, so the list reflects the folders in the database when the
        // dialog is built.
        sArray = Utils.db.getAllFolderPos();

        if (isMultiple) {
            sAdapter = new SFolderAdapter(c, sArray, multipleFolderIDs);
        } else {
            sAdapter = new SFolderAdapter(c, sArray);
        }

        // Clears the single-mode pick so the dialog opens with no row selected; the multiple-mode
        // preselection is stored separately and is not affected.
        sAdapter.setPosition(-1);
        sList.setAdapter(sAdapter);

    }

    public void setTitle(String title) {
        // A null title keeps the layout text; mTitleView is only found in setLayout during
        // onCreate.
        if (title != null) mTitleView.setText(title);
    }

    private void setLeftButtonText(String text) {
        if (text != null) mLeftButton.setText(text);
    }

    private void setRightButtonText(String text) {
        if (text != null) mRightButton.setText(text);
    }

    private void setClickListener(View.OnClickListener leftListener, View.OnClickListener rightListener) {
        // A null listener leaves that button with no click handler.
        mLeftButton.setOnClickListener(leftListener);
        mRightButton.setOnClickListener(rightListener);
    }

    public int getSFolderPosition() {
        return sAdapter.getPosition();
    }

    public void setSFolderPosition(int position) {
        // Only stores the index; no rebind is requested, so rows show the change when next bound.
        sAdapter.setPosition(position);
    }

    public long getSFolderId() {
        return sAdapter.getFolderId();
    }

    // Multiple
    public int getSelectedCount() {
        return sAdapter.getSelectedCount();
    }

    public SparseBooleanArray getSelectedIds() {
        // Keys are row positions, not folder ids; pass each true key to getSelectedFolderID to get
        // the folder id.
        return sAdapter.getSelectedIds();
    }

    /**
     * Maps a row position from getSelectedIds to the id of the folder shown there.
     */
    public int getSelectedFolderID(int itemPosition) {
        return sAdapter.getItem(itemPosition).getId();
    }

}
