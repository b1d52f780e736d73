/*
 * Runs the folder management screen: a reorderable list of folders above an editor that either
 * creates a new folder or edits the one picked in the list. The editor state lives in sFolder,
 * which is null in create mode, and in sColor. The adapter calls selectedFolder and
 * initFolderEditor as rows are toggled. Saving checks the name against the existing folders,
 * writes to the database, then reloads the list and resets the editor. Each stored change sets
 * isUpdateFolder, which on exit becomes a RESULT_OK result for the caller.
 */
package com.peldalor.folder;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.folder.helper.SimpleItemTouchHelperCallback;
import com.peldalor.helper.SoftKeyboardDetector;
import com.peldalor.popmemo.BaseActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("DuplicatedCode")
public class FolderAddActivity extends BaseActivity implements FolderAddAdapter.OnStartDragListener {

    private ImageView f_icon, f_save, f_delete, f_floating;
    private TextView f_default;
    private EditText f_name;
    private RecyclerView folderList;

    private CustomDialog mCustomDialog;
    private FolderAddAdapter folderAdapter;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * After initUI and each updateViews, this is the same list object the adapter holds. Adapter
     * positions therefore index it directly, and in-place changes such as sorting or drag moves
     * affect both.
     */
    private ArrayList<Folder> folderArray = new ArrayList<>();
    /**
     * Null means create mode; otherwise it is the folder being edited, taken from folderArray.
     */
    private Folder sFolder;
    /**
     * Editor color as an int; Utils.getHex turns it into a hex string when it is saved or
     * compared.
     */
    private int sColor;

    /**
     * Set by create, update, delete, sort and reorder; read only by mFinish.
     */
    private boolean isUpdateFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_add_activity);

        findViews();

        initUI();
        setupSoftKeyboardDetector();

        backPressedCallback();
    }

    private void findViews(){
        f_icon = findViewById(R.id.folder_icon);
        f_name = findViewById(R.id.folder_name);
        f_default = findViewById(R.id.folder_default);

        folderList = findViewById(R.id.folder_list);
        f_save = findViewById(R.id.folder_action_save);
        f_delete = findViewById(R.id.folder_action_delete);
        f_floating = findViewById(R.id.folder_action_floating);
    }

    private void initUI(){

        //Load folderArray
        folderArray = Utils.db.getAllFolderPos();

        //folderList
        folderList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        folderList.setLayoutManager(llm);
        folderAdapter = new FolderAddAdapter(this, this, folderArray);
        folderList.setAdapter(folderAdapter);

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(folderAdapter, this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(folderList);

        initFolderEditor();

    }

    public void initFolderEditor(){
        // Resets the editor to create mode with the fixed starting color and an empty name. The
        // adapter also calls this when a selected row is tapped again, and updateViews calls it
        // after every reload.
        sFolder = null;
        sColor = -11163465;
        f_name.setText("");
        f_name.requestFocus();
        //show folder color
        f_icon.setColorFilter(-11163465, PorterDuff.Mode.SRC_IN);
        f_default.setSelected(false);
        //insert mode
        createFolderMode();
        // Pressing done on the keyboard runs the same save path as the save button. Each call
        // replaces the previous listener.
        f_name.setOnEditorActionListener((view, actionId, event) ->{
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                SaveFolderAction();
                return true;
            }
            return false;
        });
    }

    public void selectedFolder(int position){
        //select data
        sFolder = folderArray.get(position);
        // The stored color is a string that Color.parseColor must accept, such as "#0033CC"; a
        // value it cannot parse throws here.
        sColor = Color.parseColor(sFolder.getColor());
        f_name.setText(sFolder.getName());
        f_name.setSelection(f_name.length());
        f_icon.setColorFilter(Color.parseColor(sFolder.getColor()), PorterDuff.Mode.SRC_IN);
        // The default checkbox shows whether this folder's id equals the saved default id.
        f_default.setSelected(sFolder.getId() == Utils.getDefaultFolderId());
        editFolderMode();
    }

    private void createFolderMode(){
        f_save.setImageResource(R.drawable.ic_action_add);
        f_delete.setVisibility(View.GONE);
    }

    private void editFolderMode(){
        f_save.setImageResource(R.drawable.ic_action_save_2);
        f_delete.setVisibility(View.VISIBLE);
    }

    private void onCheckedBackAction(){

    }

    private void onCheckedTodoAction(){

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    private void setupSoftKeyboardDetector(){
        SoftKeyboardDetector softKeyboardDetector = new SoftKeyboardDetector(this);
        // The detector view fills the content area on top of the layout so it can sense the
        // keyboard. The floating button is hidden while the keyboard is up.
        addContentView(softKeyboardDetector, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        softKeyboardDetector.setOnShownKeyboard(() -> f_floating.setVisibility(View.GONE));

        softKeyboardDetector.setOnHiddenKeyboard(() -> f_floating.setVisibility(View.VISIBLE));
    }

    private void enableImeOptions(){
        f_name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        f_name.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }

    public void folderAddClick(View v){
        // When Utils.clickInterval returns false, the click is dropped before any animation or
        // action.
        if(!Utils.clickInterval()) return;
        Utils.playAnimateButton(v);
        switch (v.getId()) {
            case R.id.folder_action_floating:
                backAction();
                break;
            case R.id.folder_action_save:
                SaveFolderAction();
                break;
            case R.id.folder_action_delete:
                if(sFolder != null){
                    // The default folder cannot be deleted; only an explanatory dialog is shown.
                    if(sFolder.getId() == Utils.getDefaultFolderId()){
                        //기본 폴더는 삭제 할 수 없습니다.
                        String positive = getString(R.string.dialog_03);
                        String title = getString(R.string.category_20);
                        String message = getString(R.string.memo_015);
                        mCustomDialog = new CustomDialog(this, title, message, positive, dismissClickListener);
                        mCustomDialog.show();
                        return;
                    }

                    //this폴더를 삭제하면 foldername로 이동됩니다.
                    String title = getString(R.string.memo_017);
                    String positive = getString(R.string.dialog_05);
                    String negative = getString(R.string.dialog_01);
                    // The message names the folder being deleted and the default folder its memos
                    // will move to.
                    String message = String.format(getString(R.string.memo_016),
                            sFolder.getName(), Utils.db.getFolder(Utils.getDefaultFolderId()).getName());
                    mCustomDialog = new CustomDialog(this, title, message, positive, negative, deleteFolderClickListener, dismissClickListener);
                    mCustomDialog.show();
                }else{
                    // With nothing selected, the delete button only resets the editor.
                    initFolderEditor();
                }
                break;
            case R.id.folder_default:
                if(sFolder != null){
                    // While the default folder is being edited, its checkbox stays on. For any
                    // other folder, or a new one, the checkbox toggles.
                    if(sFolder.getId() != Utils.getDefaultFolderId()){
                        f_default.setSelected(!f_default.isSelected());
                    }
                }else{
                    f_default.setSelected(!f_default.isSelected());
                }
                break;
            case R.id.folder_order:
                String title = getString(R.string.memo_136);
                String message = getString(R.string.memo_137);
                String positive = getString(R.string.dialog_01);
                String negative = getString(R.string.dialog_03);
                // Here dismissClickListener takes the first listener slot and
                // sortFolderClickListener the second.
                mCustomDialog = new CustomDialog(this, title, message, positive, negative, dismissClickListener, sortFolderClickListener);
                mCustomDialog.show();
                break;
            case R.id.folder_icon:
                ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, sColor);
                // Only a dialog closed through its positive button changes sColor and the icon.
                // The folder itself is not written until the save action.
                colorPickerDialog.setOnDismissListener(dialogInterface -> {
                    //setColor
                    if(colorPickerDialog.isDone()){
                        sColor = colorPickerDialog.getColor();
                        //folderNew
                        f_icon.setColorFilter(sColor, PorterDuff.Mode.SRC_IN);
                    }
                });
                colorPickerDialog.show();
                break;
            default:
                break;
        }
    }

    private View.OnClickListener deleteFolderClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Memos are moved to the default folder before the folder row is deleted, so none is
            // left pointing at a removed folder.
            List<Memo> memoArray = Utils.db.getAllMemoListByFolder(sFolder.getId(),false);
            for(Memo memo : memoArray){
                //move memos of this folder to the default folder
                Utils.db.updateMemoFolder(memo.getId(), Utils.getDefaultFolderId());
            }
            //data
            Utils.db.deleteFolder(sFolder);
            // The list and editor are reloaded before the dialog closes, so they already reflect
            // the deletion.
            updateViews();
            Utils.showToast(FolderAddActivity.this, getString(R.string.file_05));
            mCustomDialog.dismiss();
            //Callback Action Update
            isUpdateFolder = true;
        }
    };

    private View.OnClickListener sortFolderClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(folderArray.isEmpty()) return;
            // Sorts by name ignoring case, so "apple", "Banana", "cherry" stay in that order.
            // Positions are then rewritten as 0, 1, 2 and each folder is stored.
            Collections.sort(folderArray, (folder1, folder2)
                    -> folder1.getName().compareToIgnoreCase(folder2.getName()));
            int pos = 0;
            for(Folder folder : folderArray){
                folder.setPosition(pos);
                Utils.db.updateFolder(folder);
                pos++;
            }
            updateViews();
            Utils.showToast(FolderAddActivity.this, getString(R.string.diary_05));
            mCustomDialog.dismiss();
            //Callback Action Update
            isUpdateFolder = true;
        }
    };

    public void setIsUpdateFolder(){
        isUpdateFolder = true;
    }

    /**
     * Shared by every CustomDialog here as the close-only action.
     */
    public View.OnClickListener dismissClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
        }
    };

    /**
     * True when the folder already has this name, the editor color, and a default status that
     * equals the checkbox state. The last clause groups as (defaultId == id) == selected. For
     * example, for the default folder with the box checked, (true) == true gives true.
     */
    private boolean isNoChangeData(Folder existingFolder, String checkName){
        // true: 경고창, false: 변경된 데이터
        return  existingFolder.getColor().equals(Utils.getHex(sColor)) &&
                existingFolder.getName().equals(checkName) &&
                Utils.getDefaultFolderId() == existingFolder.getId() == f_default.isSelected();
    }

    private void SaveFolderAction(){
        //폴더 편집 할때 중복 값 확인 및 변경 없을때 업데이트 방지 용도
        String checkName = f_name.getText().toString().trim();
        if(sFolder != null){
            // Saving an edit with nothing changed counts as finishing the edit. The editor and
            // selection are cleared and a notice is shown instead of a write.
            if(isNoChangeData(sFolder, checkName)){
                //변경된 내용 없이 업데이트 시도시 발생
                initFolderEditor();
                folderAdapter.clearSelection();
                Utils.showToast(this, getString(R.string.category_05));
                return;
            }
        }

        // Runs after the no-change test, so an unchanged folder is released even if the name field
        // is empty.
        if(checkName.length() == 0){
            Utils.showToast(this, getString(R.string.memo_013));
            return;
        }

        // Rejects the save when any folder matches the name, color and default state together; the
        // same name with another color passes. The folder being edited cannot match here, because
        // the earlier check would already have returned.
        for(Folder folder : folderArray){
            if(isNoChangeData(folder, checkName)){
                Utils.showToast(this, getString(R.string.memo_012));
                return;
            }
        }

        if(sFolder != null){
            UpdateFolderAction();
        }else{
            CreateFolderAction();
        }
        // Reloads from the database. This also clears the adapter selection and returns the editor
        // to create mode.
        updateViews();
    }

    private void UpdateFolderAction(){
        //data
        sFolder.setName(f_name.getText().toString().trim());
        sFolder.setColor(Utils.getHex(sColor));
        // saveDefaultFolder then runs with this id.
        Utils.db.updateFolder(sFolder);

        //default
        saveDefaultFolder(sFolder.getId());
        //update success
        Utils.showToast(this, getString(R.string.diary_05));
        //action update
        isUpdateFolder = true;
    }

    private void CreateFolderAction(){
        Folder folder = new Folder();
        folder.setName(f_name.getText().toString().trim());
        folder.setColor(Utils.getHex(sColor));
        // The position equals the current folder count, so with folders at 0 to 4 the new one gets
        // 5 and appears last.
        folder.setPosition(Utils.db.getAllFolderCount());
        // The id returned by the insert is the one that becomes the default when the checkbox is
        // on.
        long ankodeFolderId = Utils.db.CreateFolder(folder);

        //default
        saveDefaultFolder(ankodeFolderId);

        //create success
        Utils.showToast(this, getString(R.string.memo_014));
        //action update
        isUpdateFolder = true;
    }

    /**
     * Writes only when the checkbox is selected, so unchecking never clears the stored default
     * here.
     */
    private void saveDefaultFolder(long folderId){
        //폴더 기본 체크시 folderId 변경
        if(f_default.isSelected()){
            // The id is narrowed from long to int for storage.
            Utils.savePrefs("defaultFolderId", (int)folderId);
        }
    }

    private void updateViews(){
        folderArray = Utils.db.getAllFolderPos();
        folderAdapter.swapData(folderArray);
        initFolderEditor();
    }

    private void setIntent(){
        Intent intent = getIntent();
        // Returns the launching intent unchanged, only to carry RESULT_OK.
        setResult(RESULT_OK, intent);
    }

    private void mFinish(){
        // With no change, no result is set, so the caller gets the default cancelled result.
        if(isUpdateFolder) setIntent();
        finish();
    }

    private void backPressedCallback(){
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* 활성화 */) {
            @Override
            public void handleOnBackPressed() {
                // 뒤로 가기 버튼을 눌렀을 때 수행할 작업
                backAction();
            }
        };
        // Routes the system back action through backAction instead of finishing directly.
        getOnBackPressedDispatcher().addCallback(callback);
    }

    private void backAction(){
        // Back first leaves edit mode and clears the list selection; only back in create mode
        // closes the screen.
        if(sFolder != null) {
            //editor clear
            initFolderEditor();
            folderAdapter.clearSelection();
        }else{
            mFinish();
        }
    }
}
