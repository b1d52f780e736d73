/*
 * Runs a scrollable note editor whose single vertical LinearLayout holds a header at index 0,
 * followed by content blocks: rich-text edits, image blocks, audio blocks and checklists. Insert
 * methods split the edit that last had focus at its cursor and put the new block between the two
 * halves. Block removals run through a layout transition, and when that animation ends, the two
 * edits that became neighbours are merged. buildEditData walks the blocks in order and joins them
 * into one marker-prefixed string, and restoreDecoData parses such a string back into blocks. The
 * insertImages/saveImages and insertAudios/saveAudios lists compare what was added with what was
 * saved, so unreferenced media files can be deleted. The toolbar and activity must be set before
 * editing, and structural changes inside the class are bracketed by areStopMonitor and
 * areStartMonitor.
 */
package com.peldalor.lib.richeditor;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.peldalor.group2.TrashMemoActivity;
import com.peldalor.lib.are.AREditText;
import com.peldalor.lib.are.events.CustomMovementMethod;
import com.peldalor.lib.are.parser.Html;
import com.peldalor.lib.are.spans.AreUrlSpan;
import com.peldalor.lib.are.styles.toolbar.ARE_Toolbar;
import com.peldalor.lib.audiorecorder.AudioPlayback;
import com.peldalor.lib.bitmap.BitmapUtils;
import com.peldalor.lib.checklistview.models.CheckListView;
import com.peldalor.lib.checklistview.models.CheckListViewItem;
import com.peldalor.lib.checklistview.models.ChecklistManager;
import com.peldalor.lib.textspan.RoundedBackgroundSpan;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.popmemo.R;
import com.peldalor.sync.GoogleDriveUtils;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every index-based loop below starts at 1 because child 0 of allLayout is always the inflated
 * header, and content blocks never go before it.
 */
public class RichTextEditor extends ScrollView {

    /**
     * Set by removeChildView to the index the removed block had, and read by mergeEditText once
     * the disappearing animation ends. At that point the slot holds the view that was below the
     * block, and the slot before it holds the view that was above.
     */
    private int disappearingImageIndex = 0;
    /**
     * Index from which nextImageIndex searches for an edit to focus once a batch of images is
     * fully inserted. insertImage sets it to two past the split edit, or one past it when nothing
     * was split.
     */
    private int focusEditIndex = 0;
    /**
     * Position in imageArray of the image currently being inserted. insertImage(ArrayList) resets
     * it to 0 and nextImageIndex advances it until the batch is exhausted.
     */
    private int imageIndex = 0;
    /**
     * Layout index of the checklist whose header was last clicked or reported by
     * ifDialogChecklistViewHasFocus. updateChecklist and removeChecklist act on whatever child
     * sits at this index, so they assume no block above it has moved since.
     */
    private int todoViewIndex = 0;
    /**
     * Batch of image names being inserted; insertImage(ArrayList) replaces the whole list.
     */
    private ArrayList<String> imageArray = new ArrayList<>();
    private LayoutTransition mTransitioner;//子view添加或remove时，触发transition动画
    private LayoutInflater inflater;
    private LinearLayout allLayout;//这个是所有子view的容器，scrollView内部的唯一一个ViewGroup
    private AREditText lastFocusEdit;//最后聚焦的EditText
    public float spacing;
    public int maskColor;
    /**
     * Image and audio segments, still carrying their five-character marker, of the content last
     * passed to restoreDecoData. deleteAddFiles treats these names as files that already belong to
     * the note and must be kept.
     */
    public ArrayList<String> mMediaArray = new ArrayList<>();
    /**
     * Every image name a block was built for through addImageViewAtIndexR, including restored and
     * replaced images. It is compared with saveImages or mMediaArray to decide which files to
     * delete.
     */
    public ArrayList<String> insertImages = new ArrayList<>();
    /**
     * Image names referenced by the most recent buildEditData output; cleared and refilled on each
     * call.
     */
    public ArrayList<String> saveImages = new ArrayList<>();
    /**
     * Every audio name a block was built for through addAudioViewAtIndexR, including restored
     * ones.
     */
    public ArrayList<String> insertAudios = new ArrayList<>();
    public ArrayList<String> saveAudios = new ArrayList<>();
    /**
     * Raw content string last given to restoreDecoData.
     */
    public String mHtml = "";
    private Activity activity;
    /**
     * Bound to whichever edit gains focus. The focus listener in createEditText dereferences it,
     * so setAREToolbar must run before any edit can take focus.
     */
    private ARE_Toolbar editorBar;

    public RichTextEditor(Context context) {
        this(context, null);
    }

    public RichTextEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RichTextEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflater = LayoutInflater.from(context);
        // Fill-viewport stretches allLayout to the scroll view's height when the content is short.
        // The bottom edit, given MATCH_PARENT height by editLayoutParams, can then cover the empty
        // area below the blocks.
        setFillViewport(true);

        // 1. 初始化allLayout
        allLayout = new LinearLayout(context);
        allLayout.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding of 8sp, converted to pixels, keeps the last line of the last block off
        // the screen edge.
        allLayout.setPadding(0, 0, 0, Utils.sp2px(8));
        // The transition is installed before any child is added. Later add and remove calls
        // therefore animate, unless a caller clears the transition around the change as the
        // helpers below do.
        setupLayoutTransitions();
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(allLayout, lp);

        // 2. 加载header布局
        inflater.inflate(R.layout.memo_add_header, allLayout, true);

        // 3. 初始化第一个txt
        Utils.fontSize = Utils.prefs.getInt("note_font", Utils.DEFAULT_FONT_SIZE);
        // Font size goes into the shared Utils.fontSize and line spacing into this field. Both are
        // read from preferences before addFirstEdit, because createEditText applies them to every
        // edit it builds.
        spacing = Utils.prefs.getFloat("lineSpacing", Utils.DEFAULT_LINE_SPACING);
        maskColor = ContextCompat.getColor(context, R.color.white_background);
        // The first edit lands at index 1, directly under the header, where the rest of the class
        // expects content to start.
        addFirstEdit();
    }

    /**
     * Appends an edit showing the placeholder hint and makes it the insert target; used by the
     * constructor and by removeChildViews after it empties the content.
     */
    private void addFirstEdit() {
        // MATCH_PARENT height lets this lone edit fill the viewport until editLayoutParams
        // reassigns heights after blocks are added.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        AREditText firstEdit = createEditText(getContext().getString(R.string.memo_003));
        allLayout.addView(firstEdit, lp);
        lastFocusEdit = firstEdit;
    }

    /**
     * 初始化transition动画
     */
    private void setupLayoutTransitions() {
        // Builds the single transition object that all structural changes reuse, and hooks the end
        // of a removal to mergeEditText.
        mTransitioner = new LayoutTransition();
        allLayout.setLayoutTransition(mTransitioner);
        mTransitioner.addTransitionListener(new LayoutTransition.TransitionListener() {

            @Override
            public void startTransition(LayoutTransition transition,
                                        ViewGroup container, View view, int transitionType) {

            }

            @Override
            public void endTransition(LayoutTransition transition,
                                      ViewGroup container, View view, int transitionType) {
                // endTransition fires once per animated child. Merging only after the whole
                // transition has stopped and the finishing animation is CHANGE_DISAPPEARING
                // (siblings closing the gap) means the removed block is gone and indices are
                // stable.
                if (!transition.isRunning() && transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
                    mergeEditText();
                }
            }

        });
        // Applies 300 ms to every transition type; removeChildView ignores requests while an
        // animation of this length is running.
        mTransitioner.setDuration(300);
    }

    /**
     * 图片删除后，如果上下都是edittext，那么合并
     */
    public void mergeEditText() {
        // Example: header, editA at 1, image at 2, editB at 3. Removing the image records index 2,
        // and afterwards editA is at 1 and editB at 2, so both checks below see edits and the two
        // are merged.
        View imgView1 = allLayout.getChildAt(disappearingImageIndex - 1);
        View imgView2 = allLayout.getChildAt(disappearingImageIndex);
        if (imgView1 instanceof AREditText && imgView2 instanceof AREditText) {
            areStopMonitor();
            AREditText preEdit = (AREditText) imgView1;
            AREditText nextEdit = (AREditText) imgView2;
            Editable preString = preEdit.getEditableText();
            Editable nextString = nextEdit.getEditableText();
            // If both texts are non-empty they are joined with a newline, e.g. "ab" and "cd"
            // become "ab\ncd"; append keeps the spans of both parts. If one side is empty, the
            // other Editable is used unchanged.
            Editable mergedString = new SpannableStringBuilder("");
            if (nextString.length() > 0) {
                if (preString.length() > 0) {
                    mergedString.append(preString).append("\n").append(nextString);
                } else {
                    mergedString = nextString;
                }
            } else {
                mergedString = preString;
            }
            // The transition is cleared while the lower edit is removed, so that removal is not
            // animated and raises no second CHANGE_DISAPPEARING callback that would run this merge
            // again.
            allLayout.setLayoutTransition(null);
            allLayout.removeView(nextEdit);
            preEdit.setText(mergedString);
            preEdit.requestFocus();
            // The caret goes to the old length of the upper text, which is the join point:
            // position 2 in the "ab"/"cd" example.
            preEdit.setSelection(preString.length());
            allLayout.setLayoutTransition(mTransitioner);
            // The merge removed an edit, possibly the bottom one, so heights are reassigned and
            // the monitors are restarted after the text change.
            editLayoutParams();
            areStartMonitor();
        } else if (imgView2 instanceof AREditText) {
            AREditText edit = (AREditText) imgView2;
            edit.requestFocus();
            edit.setSelection(0);
        } else if (imgView1 instanceof AREditText) {
            AREditText edit = (AREditText) imgView1;
            edit.requestFocus();
            edit.setSelection(edit.getEditableText().length());
        }
        // Puts the placeholder hint back when the merge leaves only the header and one edit.
        setFirstEditHint();
    }

    /**
     * 处理backspace键
     */
    private void onBackspacePress(final AREditText edit) {
        // The selection end is used, so a selection that extends past position 0 is left to
        // ordinary deletion; only a caret at the very start is handled here.
        int startSelection = edit.getSelectionEnd();
        // 只处理光标在EditText起始处按下backspace键
        if (startSelection == 0) {
            // Index of the view directly above this edit; 0 means the header.
            int editIndex = allLayout.indexOfChild(edit) - 1;
            View viewPre = allLayout.getChildAt(editIndex);
            if (viewPre != null) {
                // Above is the header: an empty edit is removed, unless it is the last edit in the
                // layout, so at least one edit always remains to type into.
                if (viewPre == allLayout.getChildAt(0)) {
                    String editStr = edit.getText().toString();
                    if (editStr.length() == 0 && edit != getLastEdit()) {
                        allLayout.removeView(edit);
                        setFirstEditFocus();
                    }
                } else {
                    // Above is another edit: the two are joined, e.g. "ab" above and "cd" here
                    // give "ab" + "cd" = "abcd" with the caret at 2. The transition is cleared so
                    // the removal does not trigger mergeEditText.
                    if (viewPre instanceof AREditText) {
                        AREditText editPre = (AREditText) viewPre;
                        String editStrPre = editPre.getText().toString();
                        String editStr = edit.getText().toString();
                        allLayout.setLayoutTransition(null);
                        allLayout.removeView(edit);
                        allLayout.setLayoutTransition(mTransitioner);
                        editPre.setText(editStrPre + editStr);
                        editPre.requestFocus();
                        editPre.setSelection(editStrPre.length(), editStrPre.length());
                        lastFocusEdit = editPre;
                    } else {
                        // Above is a media block or checklist. viewPre2, the view above that
                        // block, is read before any removal so editIndex - 1 still refers to it.
                        View viewPre2 = allLayout.getChildAt(editIndex - 1);
                        // An empty edit below the block disappears, unless it is the bottom edit,
                        // which is kept so there is always somewhere to type under the last block.
                        if (edit.length() == 0 && edit != getLastEdit()) {
                            allLayout.removeView(edit);
                        }
                        // If an edit sits above the block, the caret moves to its end, letting
                        // backspace step over the block.
                        if (viewPre2 instanceof AREditText) {
                            AREditText editPre2 = (AREditText) viewPre2;
                            editPre2.requestFocus();
                            editPre2.setSelection(editPre2.length());
                            lastFocusEdit = editPre2;
                        } else {
                            // Otherwise (header or another non-text block above), an empty edit is
                            // inserted at editIndex, which pushes the block down so the new edit
                            // sits directly above it. Example: header, image at 1, this edit at 2
                            // yields header, new edit, image.
                            AREditText edit2 = createEditText("");
                            edit2.setText(new SpannableStringBuilder(""));
                            allLayout.addView(edit2, editIndex);
                            edit2.requestFocus();
                            lastFocusEdit = edit2;
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflated without a parent, so layout params come from the addView call or from
     * editLayoutParams later.
     */
    @SuppressLint("InflateParams")
    private AREditText createEditText(String hint) {
        AREditText editText = (AREditText) inflater.inflate(R.layout.memo_add_edittext, null);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.fontSize);
        editText.setLineSpacing(0, spacing);
        editText.setHint(hint);
        // Gaining focus makes this edit the target for every insert method and rebinds the toolbar
        // to it.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                lastFocusEdit = (AREditText) v;
                editorBar.setEditText(lastFocusEdit);
                lastFocusEdit.setFixedToolbar(editorBar);
            }
        });
        // Only the key-down of DEL is handled, so each press is processed once.
        editText.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL)
                onBackspacePress((AREditText) v);
            // Returning false lets the edit still process the key, so normal backspace deletion
            // happens after onBackspacePress.
            return false;
        });
        return editText;
    }

    /**
     * 在特定位置插入ImageView
     */
    public void insertImage(ArrayList<String> imagePaths) {
        // Starts a batch: the first image goes through insertImage(String), and nextImageIndex
        // chains the rest via nextInsertImage. An empty list throws at get(0).
        imageIndex = 0;
        imageArray = imagePaths;
        insertImage(imagePaths.get(0));
    }

    /**
     * If a checklist holds focus, ifChecklistViewHasFocus first moves focus, and lastFocusEdit, to
     * the edit after it, so the image lands below the checklist.
     */
    private void insertImage(String imagePath) {
        areStopMonitor();
        // Monitors stay stopped for the whole batch and are restarted in nextImageIndex after the
        // last image.
        ifChecklistViewHasFocus();
        // The hint is cleared because this edit will no longer be alone.
        lastFocusEdit.setHint("");
        Editable lastEditText = lastFocusEdit.getEditableText();
        int cursorIndex = lastFocusEdit.getSelectionStart();

        // Text before the caret with trailing whitespace removed. Its length decides whether the
        // edit is split or the image goes above it.
        Editable editStrEdit = rtrim(lastEditText.subSequence(0, cursorIndex));
        int editIdx = allLayout.indexOfChild(lastFocusEdit);

        // Example: "Hello world" with the caret at 5, in the edit at index 1. The edit keeps
        // "Hello", an edit holding ltrim(" world") = "world" goes to 2, then the image is inserted
        // at 2, pushing "world" to 3. focusEditIndex 3 therefore points at the trailing half.
        if (lastEditText.length() != 0 && editStrEdit.length() != 0) { // 1.光标不在文本框的开头位置
            // split editText and insert ImageView between them
            focusEditIndex = editIdx + 2;
            lastFocusEdit.setText(editStrEdit);
            Editable editStrEnd = ltrim(lastEditText.subSequence(cursorIndex, lastEditText.length()));
            addEditTextAtIndex(editIdx + 1, editStrEnd, 1);
            addImageViewAtIndex(editIdx + 1, imagePath);
        } else { // 2.光标在文本框的开头位置
            // add ImageView above it
            focusEditIndex = editIdx + 1;
            addImageViewAtIndex(editIdx, imagePath);
        }
        // Either inserts the next image of the batch or finishes the batch.
        nextImageIndex();
    }

    /**
     * After the block is placed, addEditTextPrevIndex puts an empty edit above it when the view
     * above is an image, an audio block or a checklist, so the user can type between adjacent
     * blocks.
     */
    private void addImageViewAtIndex(final int index, final String imagePath) {
        addImageViewAtIndexR(index, imagePath);
        addEditTextPrevIndex(index);
    }

    /**
     * 生成图片View
     */
    private void addImageViewAtIndexR(final int index, final String imagePath) {
        // The tag is what itemPhotoCount matches on; the block itself is recognised elsewhere by
        // being a RelativeLayout.
        final RelativeLayout imageLayout = (RelativeLayout) inflater.inflate(R.layout.memo_add_imageview, null);
        imageLayout.setTag("〔img〕");
        final DataImageView imageView = imageLayout.findViewById(R.id.editor_imageView);
        String mDirectory = PathUtils.DIRECTORY_PHOTO;
        String imagePathName = mDirectory + imagePath;
        // Display width is the screen width minus twice the dimen_20 margin. The same width scales
        // the image height in getBitmapHeight and sizes the placeholder in setEmptyView.
        int width = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.dimen_20) * 2;

        // If the file is present locally it loads at once; otherwise it is downloaded first, and
        // either loaded on success or replaced by the error placeholder on failure.
        boolean fileExist = PathUtils.fileExists(imagePathName);
        if (fileExist) {
            setImageGlide(imageView, imagePathName, width);
        } else {
            // The image view is still added and tagged with its name right away; only its content
            // waits for the download.
            GoogleDriveUtils.GDriveDownload download = new GoogleDriveUtils.GDriveDownload(getContext(), imagePath) {
                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    // The callback runs after the download finishes, possibly after the screen has
                    // closed, so the view is touched only while the task's activity is still
                    // valid.
                    if (Utils.isValidActivity(con)) {
                        if (aBoolean) {
                            setImageGlide(imageView, imagePathName, width);
                        } else {
                            setEmptyView(imageView, width);
                        }
                    }
                }
            };
            download.execute();
        }
        // The name stored on the view is what buildEditData, buildCopyData and the item*
        // collectors read back.
        imageView.setImageName(imagePath);
        // The file check is repeated on click because the download may have finished, or failed,
        // since the block was built. The context must be a MemoAddActivity for the cast.
        imageView.setOnClickListener(v -> {
            boolean fileExist1 = PathUtils.fileExists(imagePathName);
            if (fileExist1) {
                ((MemoAddActivity) getContext()).photoItemClick(imagePath);
            } else {
                Utils.showToast(getContext(), getContext().getString(R.string.memo_104));
            }
        });

        final View image_menu = imageLayout.findViewById(R.id.editor_image_menu);
        final View image_crop = imageLayout.findViewById(R.id.editor_image_crop);
        // Two-tap delete: the first tap arms the menu, shows the close icon and possibly the crop
        // button; a second tap on the armed menu removes the block.
        image_menu.setOnClickListener(v -> {
            // Focus is cleared from the last edit so the keyboard's target does not stay on text
            // while the image menu is open.
            if (!image_menu.isSelected()) {
                lastFocusEdit.clearFocus();
                Animation animFadein = AnimationUtils.loadAnimation(activity, R.anim.photo_fade_in);
                image_menu.setBackgroundResource(R.drawable.ic_photo_close_s);
                image_menu.setSelected(true);
                image_menu.startAnimation(animFadein);
                try {
                    // The extension is taken from the last dot. A name without a dot throws
                    // StringIndexOutOfBoundsException here, and the catch hides the crop button.
                    String ext = imagePath.substring(imagePath.lastIndexOf("."));
                    boolean exist = PathUtils.fileExists(imagePathName);
                    // Cropping is offered only for a local file that is not a GIF.
                    if (exist && !ext.equalsIgnoreCase(".gif")) {
                        image_crop.setVisibility(View.VISIBLE);
                        image_crop.startAnimation(animFadein);
                    } else {
                        image_crop.setVisibility(View.GONE);
                    }
                } catch (StringIndexOutOfBoundsException exception) {
                    image_crop.setVisibility(View.GONE);
                }
            } else {
                // Removal goes through removeChildView so the index is recorded and the
                // surrounding edits merge when the animation ends.
                final RelativeLayout parentView = (RelativeLayout) image_menu.getParent();
                removeChildView(parentView);
            }
        });

        // The block's current index is passed on click, not at build time, because blocks above it
        // may have been added or removed since. MemoAddActivity hands it back to replaceImage.
        image_crop.setOnClickListener(v -> {
            RelativeLayout parentView = (RelativeLayout) image_crop.getParent();
            int selection = allLayout.indexOfChild(parentView);
            ((MemoAddActivity) getContext()).startCropView(imagePath, selection);
        });

        // Recorded for every image built here, including restored and replaced ones; the delete*
        // methods compare this list with what was saved.
        insertImages.add(imagePath);
        allLayout.addView(imageLayout, index);
    }

    // 在图片View前面添加TextView
    private void addEditTextPrevIndex(int index) {
        // Inspects the view just above the new block. An image (RelativeLayout), an audio block
        // (FrameLayout) or a checklist gets an empty edit inserted between them.
        View view = allLayout.getChildAt(index - 1);
        if (view instanceof RelativeLayout || view instanceof FrameLayout || view instanceof CheckListView) {
            addEditTextAtIndex(index, new SpannableStringBuilder(""), 0);
        }
    }

    /**
     * With focus set to 1 the new edit becomes lastFocusEdit without requesting focus. insertImage
     * relies on this so the next images of a batch go above the trailing half.
     */
    private void addEditTextAtIndex(final int index, Editable editStr, final int focus) {
        AREditText editText2 = createEditText("");
        editText2.setText(editStr);
        // Clearing the transition keeps the insertion unanimated, so the index arithmetic of the
        // caller sees the new child immediately.
        allLayout.setLayoutTransition(null);
        allLayout.addView(editText2, index);
        allLayout.setLayoutTransition(mTransitioner);
        if (focus == 1)
            lastFocusEdit = editText2;
    }

    /**
     * Example with three images: imageIndex goes 0→1 and chains the second, 1→2 chains the third,
     * and 2→3 reaches the size, ending the batch.
     */
    private void nextImageIndex() {
        imageIndex++;
        if (imageIndex >= imageArray.size()) {
            editLayoutParams();
            areStartMonitor();
            // The search starts at focusEditIndex and focuses the first edit found with the caret
            // at its start. If none exists, lastFocusEdit is left as it was.
            for (int i = focusEditIndex; i < allLayout.getChildCount(); i++) {
                View view = allLayout.getChildAt(i);
                if (view instanceof AREditText) {
                    lastFocusEdit = (AREditText) view;
                    lastFocusEdit.requestFocus();
                    lastFocusEdit.setSelection(0);
                    break;
                }
            }
        } else {
            nextInsertImage(imageArray.get(imageIndex));
        }
    }

    /**
     * Each further image goes directly above lastFocusEdit, the trailing half after a split, so
     * images keep their order. addEditTextPrevIndex then puts an empty edit between each image and
     * the one before it.
     */
    private void nextInsertImage(String imagePath) {
        int index = allLayout.indexOfChild(lastFocusEdit);
        addImageViewAtIndex(index, imagePath);
        nextImageIndex();
    }

    /**
     * 根据屏幕宽度及图片原始尺寸，计算图片要展示的高度
     */
    private int getBitmapHeight(String imagePath, int width) {
        // Reads only the image bounds, without decoding pixels, and scales the height so the image
        // keeps its aspect ratio at the given display width.
        int photo_w;
        int orientation = BitmapUtils.GetExifOrientation(imagePath);
        // An EXIF rotation of 90 or 270 degrees means the stored width and height are swapped
        // relative to how the photo is shown.
        if (orientation == 90 || orientation == 270) {
            photo_w = 1;
        } else {
            photo_w = 0;
        }

        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 把options.inJustDecodeBounds 设为true，即只读边不读内容
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(imagePath, newOpts);
        int oldw = photo_w == 1 ? newOpts.outHeight : newOpts.outWidth;
        int w = photo_w == 1 ? newOpts.outWidth : newOpts.outHeight;
        try {
            // Example: a 4000×3000 photo at width 1040 gives 3000 × 1040 / 4000 = 780. Rotated 90
            // degrees, the same file gives 4000 × 1040 / 3000 = 1386.
            w = w * width / oldw;
        } catch (ArithmeticException exception) {
            w = photo_w == 1 ? width * 4 / 3 : width * 16 / 9;
        }

        return w;
    }

    /**
     * 이미지변경
     */
    public void replaceImage(int selection, String imagePath) {
        // Swaps the block at selection, the index given by the crop callback, for a freshly built
        // one holding imagePath. The new name is added to insertImages like any inserted image.
        View parentView = allLayout.getChildAt(selection);
        final View image_menu = parentView.findViewById(R.id.editor_image_menu);
        boolean isSelected = image_menu.isSelected();
        allLayout.removeView(parentView);
        addImageViewAtIndexR(selection, imagePath);
        View nextView = allLayout.getChildAt(selection);
        if (isSelected) {
            // If the old menu was armed, clicking the new menu replays the first-tap path, so the
            // close icon and crop button reappear.
            nextView.findViewById(R.id.editor_image_menu).performClick();
        }
    }

    /**
     * Applies only when fileType is 9992, and updates the first audio block whose name matches;
     * the scan starts at 1 to skip the header.
     */
    public void updateDownloadFile(String fileName, int progress, int fileType) {
        for (int index = 1; index < allLayout.getChildCount(); index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof FrameLayout && fileType == 9992) {
                AudioPlayback audioPlayback = view.findViewById(R.id.audioPlayback);
                if (fileName.equals(audioPlayback.getAudioName())) {
                    audioPlayback.onUpdateDownload(progress);
                    break;
                }
            }
        }
    }

    /**
     * Reports completion to the first matching audio block as the progress value 1000.
     */
    public void completeDownloadFile(String fileName, int fileType) {
        for (int index = 1; index < allLayout.getChildCount(); index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof FrameLayout && fileType == 9992) {
                AudioPlayback audioPlayback = view.findViewById(R.id.audioPlayback);
                if (fileName.equals(audioPlayback.getAudioName())) {
                    audioPlayback.onUpdateDownload(1000);
                    break;
                }
            }
        }
    }

    /**
     * 在特定位置插入音频
     */
    public void insertAudio(String audioPath) {
        // Same split-at-caret scheme as insertImage, but for a single item and with everything
        // done in one call. A focused checklist first hands focus to the edit after it.
        areStopMonitor();
        ifChecklistViewHasFocus();
        lastFocusEdit.setHint("");
        Editable lastEditText = lastFocusEdit.getEditableText();
        int cursorIndex = lastFocusEdit.getSelectionStart();

        Editable editStrEdit = rtrim(lastEditText.subSequence(0, cursorIndex));
        int editIdx = allLayout.indexOfChild(lastFocusEdit);

        // No text before the caret: the audio block goes above the current edit, which keeps its
        // text.
        if (lastEditText.length() == 0 || editStrEdit.length() == 0) {
            // add AudioView above it
            addAudioViewAtIndex(editIdx, audioPath);
        } else {
            // split editText and insert Audio between them
            lastFocusEdit.setText(editStrEdit);
            Editable editStrEnd = ltrim(lastEditText.subSequence(cursorIndex, lastEditText.length()));
            addEditTextAtIndex(editIdx + 1, editStrEnd, 1);
            addAudioViewAtIndex(editIdx + 1, audioPath);
        }
        // Afterwards the caret goes to the start of lastFocusEdit. After a split this is the
        // trailing half; otherwise it is the original edit, which now sits below the audio block.
        editLayoutParams();
        areStartMonitor();
        lastFocusEdit.requestFocus();
        lastFocusEdit.setSelection(0);
    }

    /**
     * Places the audio block, then adds an empty edit above it when the view above is another
     * block.
     */
    private void addAudioViewAtIndex(final int index, final String audioName) {
        addAudioViewAtIndexR(index, audioName);
        addEditTextPrevIndex(index);
    }

    /**
     * 생성 오디오 View
     */
    private void addAudioViewAtIndexR(final int index, final String audioName) {
        // The tag is what itemAudioCount matches on; the block is recognised elsewhere by being a
        // FrameLayout.
        final FrameLayout audioInFile = (FrameLayout) inflater.inflate(R.layout.memo_add_audioview, null);
        audioInFile.setTag("〔rec〕");

        final ImageView menu = audioInFile.findViewById(R.id.audio_menu);
        // Two-tap delete as with images: the first tap arms the menu with a close icon, and the
        // second removes the block through removeChildView.
        menu.setOnClickListener((v) -> {
            if (!menu.isSelected()) {
                Animation animFadein = AnimationUtils.loadAnimation(activity, R.anim.photo_fade_in);
                menu.setImageResource(R.drawable.ic_action_close);
                menu.setSelected(true);
                menu.startAnimation(animFadein);
            } else {
                final FrameLayout parentView = (FrameLayout) menu.getParent();
                removeChildView(parentView);
            }
        });

        final AudioPlayback audioPlayback = audioInFile.findViewById(R.id.audioPlayback);
        // Uses the activity from setActivity, which must therefore be set before any audio block
        // is built or restored.
        audioPlayback.initAudioPlayback(activity, audioName);

        insertAudios.add(audioName);
        allLayout.addView(audioInFile, index);
    }

    /**
     * 获取第一个txt，如果为空则返回它，否则返回null
     */
    private AREditText getEmptyFirstEdit() {
        // A count of 2 or less means the header plus at most one block, so a lone edit is never
        // handed out for removal. With count 3, an empty edit at 1 and an image at 2, the edit is
        // returned.
        if (allLayout.getChildCount() <= 2)
            return null;
        View view = allLayout.getChildAt(1);
        if (view instanceof AREditText) {
            AREditText edit = (AREditText) view;
            if (TextUtils.isEmpty(edit.getText().toString()))
                return edit;
        }
        return null;
    }

    /**
     * Goes through removeChildView, so the removal is animated and followed by mergeEditText.
     */
    public void removeFirstEdit() {
        AREditText edit = getEmptyFirstEdit();
        if (edit != null)
            removeChildView(edit);
    }

    /**
     * 删除子view，并记录其索引
     */
    public void removeChildView(View view) {
        // Requests are ignored while any transition is running. A second removal during the 300 ms
        // animation would otherwise overwrite disappearingImageIndex before mergeEditText reads
        // it.
        if (!mTransitioner.isRunning()) {
            disappearingImageIndex = allLayout.indexOfChild(view);
            allLayout.removeView(view);
        }
    }

    /**
     * 在特定位置插入ChecklistView
     */
    public void insertChecklist() {
        // Inserts a checklist with no title and no id, so no header click handler is wired.
        insertChecklist("", "");
    }

    /**
     * Same split-at-caret scheme as insertAudio, but it does not redirect focus away from a
     * focused checklist first.
     */
    public void insertChecklist(String title, String checklistID) {
        areStopMonitor();
        lastFocusEdit.setHint("");
        Editable lastEditText = lastFocusEdit.getEditableText();
        int cursorIndex = lastFocusEdit.getSelectionStart();

        Editable editStrEdit = rtrim(lastEditText.subSequence(0, cursorIndex));
        int editIdx = allLayout.indexOfChild(lastFocusEdit);

        if (lastEditText.length() == 0 || editStrEdit.length() == 0) { // 1.光标在文本框的开头位置
            // add ChecklistView above it
            addCheckListAtIndex(editIdx, title, checklistID);
        } else { // 2.光标不在文本框的开头位置
            // split editText and insert ChecklistView between them
            lastFocusEdit.setText(editStrEdit);
            Editable editStrEnd = ltrim(lastEditText.subSequence(cursorIndex, lastEditText.length()));
            addEditTextAtIndex(editIdx + 1, editStrEnd, 1);
            addCheckListAtIndex(editIdx + 1, title, checklistID);
        }
        editLayoutParams();
        areStartMonitor();
    }

    /**
     * New checklists are added in edit mode; the empty edit above is added only when the view
     * above is another block.
     */
    private void addCheckListAtIndex(final int index, final String title, final String checklistID) {
        final CheckListView checkListView = createChecklist(title, checklistID);
        addCheckListView(index, checkListView, title, checklistID, true);
        addEditTextPrevIndex(index);
    }

    /**
     * Restored checklists are added outside edit mode, and no separating edit is inserted, because
     * restoreDecoData appends the stored blocks as they were saved.
     */
    private void addCheckListAtIndexR(final int index, final String content, final String title, final String checklistID) {
        final CheckListView checkListView = restoreChecklist(content, title, checklistID);
        addCheckListView(index, checkListView, title, checklistID, false);
    }

    /**
     * The null check covers createChecklist and restoreChecklist, which return null when
     * ChecklistManager throws; in that case nothing is added.
     */
    private void addCheckListView(final int index, final CheckListView checklistView, final String title,
                                  final String checklistID, final boolean isChecklistEmpty) {
        if (checklistView != null) {
            checklistView.setTag("〔che〕");
            checklistView.setEditMode(isChecklistEmpty);
            if (!TextUtils.isEmpty(title)) {
                headerClickListener(checklistView, title, checklistID);
            }

            allLayout.addView(checklistView, index);
        }
    }

    private void headerClickListener(final CheckListView checkListView, final String title, final String checklistID) {
        CheckListViewItem headerView = checkListView.getChildAt(0);
        if (headerView != null && headerView.isHeaderView()) {
            headerView.setTag(title + "―" + checklistID);
            TextView headerTextView = headerView.findViewById(R.id.checkbox_title);
            headerTextView.setOnClickListener(v -> {
                todoViewIndex = allLayout.indexOfChild(checkListView);
                ((MemoAddActivity) getContext()).todoHeaderClick(headerView.getTag().toString());
            });
        }
    }

    public void updateChecklist(String title, String checklistID) {
        View childView = allLayout.getChildAt(todoViewIndex);
        if ((childView instanceof LinearLayout) && childView.getTag().equals("〔che〕")) {
            CheckListView checkListView = (CheckListView) childView;
            CheckListViewItem headerView = checkListView.getChildAt(0);
            if (headerView != null && headerView.isHeaderView()) {
                if (!TextUtils.isEmpty(title)) {
                    headerView.setTag(title + "―" + checklistID);
                    headerView.setTextTodoHeader(title, checklistID);
                } else {
                    checkListView.removeHeaderView(headerView);
                }
            } else if (!TextUtils.isEmpty(title)) {
                checkListView.addHeaderItem(title, checklistID);
                headerClickListener(checkListView, title, checklistID);
            }
        }
    }

    public void removeChecklist() {
        View childView = allLayout.getChildAt(todoViewIndex);
        if ((childView instanceof LinearLayout) && childView.getTag().equals("〔che〕")) {
            final CheckListView checkListView = (CheckListView) childView;
            removeChildView(checkListView);
        }
    }

    /**
     * The checked-item sort style is 1 when the "checkbox_bottom" preference is on, else 0. Any
     * exception is printed and null is returned.
     */
    private CheckListView createChecklist(String title, String checklistID) {
        try {
            final ChecklistManager mChecklistManager = new ChecklistManager(activity, this);
            final int checkedItemSortStyle = Utils.prefs.getBoolean("checkbox_bottom", false) ? 1 : 0;
            mChecklistManager.moveCheckedOnBottom(checkedItemSortStyle);
            return mChecklistManager.createCheckListView(title, checklistID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a checklist from its saved body with the same sort preference; failures return null.
     */
    private CheckListView restoreChecklist(String content, String title, String checklistID) {
        try {
            final ChecklistManager mChecklistManager = new ChecklistManager(activity, this);
            final int checkedItemSortStyle = Utils.prefs.getBoolean("checkbox_bottom", false) ? 1 : 0;
            mChecklistManager.moveCheckedOnBottom(checkedItemSortStyle);
            final CheckListView checkListView = mChecklistManager.convert(content, title, checklistID);

            return checkListView;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * An exception yields "", so a checklist that fails to serialize is saved as an empty body
     * after its marker.
     */
    private String convertChecklist(final ChecklistManager mChecklistManager, final CheckListView checkListView) {
        try {
            return mChecklistManager.convertChecklist(checkListView);
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Same fallback to "" for the plain-text form used by itemNoteString.
     */
    private String convertChecklistString(final ChecklistManager mChecklistManager, final CheckListView checkListView) {
        try {
            return mChecklistManager.convertChecklistString(checkListView);
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Looks for the first focused checklist. If it has a header, the header tag is refreshed from
     * the checklist's current title and style, the index is recorded, and the activity is
     * notified. It returns true for any focused checklist, with or without a header.
     */
    public boolean ifDialogChecklistViewHasFocus() {
        for (int index = 1; index < allLayout.getChildCount(); index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof CheckListView) {
                final CheckListView checkListView = (CheckListView) view;
                if (checkListView.hasFocus()) {
                    CheckListViewItem headerView = checkListView.getChildAt(0);
                    if (headerView != null && headerView.isHeaderView()) {
                        String title = checkListView.getChecklistTitle();
                        String checkListID = checkListView.getChecklistStyle();
                        headerView.setTag(title + "―" + checkListID);

                        todoViewIndex = allLayout.indexOfChild(checkListView);
                        ((MemoAddActivity) getContext()).todoHeaderClick(title + "―" + checkListID);
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Lets the focused checklist handle an enter action on its focused item; returns false when no
     * checklist holds focus.
     */
    public boolean ifInsertChecklistViewHasFocus() {
        for (int index = 1; index < allLayout.getChildCount(); index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof CheckListView) {
                final CheckListView checkListView = (CheckListView) view;
                if (checkListView.hasFocus()) {
                    final CheckListViewItem checkListViewItem = checkListView.getManager().getFocusedItemView();
                    checkListView.editorActionEnter(checkListViewItem);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves focus, and lastFocusEdit, to the edit after the focused checklist, creating one if
     * needed, so inserts never target the checklist.
     */
    public void ifChecklistViewHasFocus() {
        for (int index = 1; index < allLayout.getChildCount(); index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof CheckListView) {
                final CheckListView checkListView = (CheckListView) view;
                if (checkListView.hasFocus()) {
                    nextFocusEdit(checkListView);
                    return;
                }
            }
        }
    }

    // 다음 뷰가 EditText이면 다음 EditText에 포커스를 주고 없거나 다음 뷰가 EditText가 아니면 EditText를 만들어 주고 포커스를 준다
    public void nextFocusEdit(final CheckListView checkListView) {
        // Guarantees an edit directly below the checklist: the existing one if present, otherwise
        // a new empty edit at index + 1. The caret goes to its start.
        if (checkListView == null)
            return;
        final int index = allLayout.indexOfChild(checkListView);
        final View nextView = allLayout.getChildAt(index + 1);
        AREditText nextEdit = null;
        if (nextView instanceof AREditText) {
            nextEdit = (AREditText) nextView;
        } else {
            AREditText edit = createEditText("");
            edit.setText(new SpannableStringBuilder(""));
            allLayout.addView(edit, index + 1);
            nextEdit = edit;
        }
        nextEdit.requestFocus();
        nextEdit.setSelection(0);
        lastFocusEdit = nextEdit;
    }

    // Next 跳转到下一个view，若有必要置请求编辑框焦点
    public void nextFocusView(final CheckListView checkListView) {
        // Focuses the first edit anywhere below the checklist; if none exists, focus is left
        // unchanged.
        final int index = allLayout.indexOfChild(checkListView);
        for (int i = index + 1; i < allLayout.getChildCount(); i++) {
            final View nextView = allLayout.getChildAt(i);
            if (nextView instanceof AREditText) {
                AREditText nextEdit = (AREditText) nextView;
                nextEdit.requestFocus();
                nextEdit.setSelection(0);
                lastFocusEdit = nextEdit;
                break;
            }
        }
    }

    // Prev 跳转到前一view，若有必要置请求编辑框焦点
    public void prevFocusView(final CheckListView checkListView) {
        // Focuses the nearest edit above the checklist with the caret at its end.
        final int index = allLayout.indexOfChild(checkListView);
        // The walk stops at index 1, the first content child after the header.
        for (int i = index - 1; i >= 1; i--) {
            final View prevView = allLayout.getChildAt(i);
            if (prevView instanceof AREditText) {
                AREditText prevEdit = (AREditText) prevView;
                prevEdit.requestFocus();
                prevEdit.setSelection(prevEdit.length());
                lastFocusEdit = prevEdit;
                break;
            }
        }
    }

    public void insertLink(String title, String url) {
        if (TextUtils.isEmpty(url))
            return;
        if (TextUtils.isEmpty(title))
            title = url;
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        ifChecklistViewHasFocus();
        Editable edit = lastFocusEdit.getEditableText();
        int start = lastFocusEdit.getSelectionStart();
        int end = lastFocusEdit.getSelectionEnd();
        // With no selection, the title is inserted followed by a zero-width space. Example: title
        // "Docs" at caret 10 inserts five characters, the span covers 10–14, and the caret lands
        // at 14, just before the zero-width space.
        if (start == end) {
            edit.insert(start, title + "\u200b");
            end = start + title.length();
        }
        // With a selection, the span covers the selected text and the title is not inserted.
        // Exclusive-exclusive flags keep text typed at either edge out of the link.
        edit.setSpan(new AreUrlSpan(url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lastFocusEdit.requestFocus();
        lastFocusEdit.setSelection(end);
    }

    /**
     * Installs the shared CustomMovementMethod instance unless the edit already has one; viewMode
     * calls this for every edit.
     */
    private void initMovementMethod(AREditText are_EditText) {
        final MovementMethod mm = are_EditText.getMovementMethod();
        if ((mm == null || !(mm instanceof CustomMovementMethod))) {
            are_EditText.setMovementMethod(CustomMovementMethod.getInstance());
        }
    }

    /**
     * The key is compiled as a regular expression, not literal text, and an invalid pattern throws
     * PatternSyntaxException. Old highlights are removed from each edit before it is searched, and
     * the return value is the total over all edits, e.g. "a" in "banana" counts 3.
     */
    public int findAllMatches(String key) {
        int count = 0;
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View view = allLayout.getChildAt(i);
            if (view instanceof AREditText) {
                final AREditText are_EditText = (AREditText) view;
                Editable editText = are_EditText.getEditableText();
                if (!Utils.isEmpty(editText)) {
                    removeRoundedBackgorundSpan(editText);
                    Pattern p = Pattern.compile(key);
                    Matcher m = p.matcher(editText);
                    while (m.find()) {
                        // One RoundedBackgroundSpan per match, with flags 0; clearMatches and the
                        // next search remove them by type.
                        editText.setSpan(new RoundedBackgroundSpan(ContextCompat.getColor(getContext(), R.color.date_deep_orange), ContextCompat.getColor(getContext(), R.color.white_black),
                                Utils.sp2px(4)), m.start(), m.end(), 0);
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Strips the search highlights from every edit.
     */
    public void clearMatches() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View view = allLayout.getChildAt(i);
            if (view instanceof AREditText) {
                final AREditText are_EditText = (AREditText) view;
                Editable editText = are_EditText.getEditableText();
                if (!Utils.isEmpty(editText)) {
                    removeRoundedBackgorundSpan(editText);
                }
            }
        }
    }

    /**
     * Removes every RoundedBackgroundSpan in the whole editable, whatever created it.
     */
    protected void removeRoundedBackgorundSpan(Editable editable) {
        int start = 0;
        int end = editable.length();
        RoundedBackgroundSpan[] spans = editable.getSpans(start, end, RoundedBackgroundSpan.class);
        for (RoundedBackgroundSpan span : spans) {
            editable.removeSpan(span);
        }
    }

    /**
     * 收集编辑页面信息，拼接出保存数据
     */
    public String buildEditData() {
        // Output is one segment per block, each starting with a five-character marker (txt, img,
        // rec or che in brackets), and segments are joined by the segment separator. Example:
        // header, edit "hi", image "p.jpg" gives the txt marker plus the edit's HTML, the
        // separator, then the img marker plus "p.jpg".
        saveImages.clear();
        saveAudios.clear();
        StringBuilder content = new StringBuilder();
        int numChild = allLayout.getChildCount();

        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof AREditText) {
                final AREditText item = (AREditText) itemView;
                // An empty first edit is skipped entirely. Because continue bypasses the separator
                // step below, it adds nothing at all.
                if (index == 1 && TextUtils.isEmpty(item.getText().toString())) {
                    continue;
                }
                content.append("〔txt〕");
                content.append(item.getHtml());
            } else if (itemView instanceof RelativeLayout) {
                View childView = itemView.findViewById(R.id.editor_imageView);
                DataImageView imageView = (DataImageView) childView;
                content.append("〔img〕");
                content.append(imageView.getImageName());
                // saveImages and saveAudios are rebuilt here; deleteUnusedPhotos and
                // deleteUnusedAudios rely on this call having run first.
                saveImages.add(imageView.getImageName());
            } else if (itemView instanceof FrameLayout) {
                View childView = itemView.findViewById(R.id.audioPlayback);
                AudioPlayback audioPlayback = (AudioPlayback) childView;
                content.append("〔rec〕");
                content.append(audioPlayback.getAudioName());
                saveAudios.add(audioPlayback.getAudioName());
            } else if (itemView instanceof CheckListView) {
                content.append("〔che〕");

                CheckListView checkListView = (CheckListView) itemView;
                CheckListViewItem headerView = checkListView.getChildAt(0);
                // A header's "title―id" tag is written before the header separator only when a
                // header exists; the serialized checklist body always follows.
                if (headerView != null && headerView.isHeaderView()) {
                    String title = headerView.getTag().toString();
                    content.append(title);
                    content.append("\u3014\uff04\u3015");
                }
                String checkListJson = convertChecklist(checkListView.getManager(), checkListView);
                content.append(checkListJson);
            }

            // No separator follows the last child, so the string never ends with one.
            if (index < numChild - 1) {
                content.append("\u3014\u2235\u3015");
            }
        }

        return content.toString();
    }

    /**
     * 编辑页面，收集主要数据，用于复制memo
     */
    public String buildCopyData() {
        // Same format as buildEditData, but each image and audio file is duplicated under a new
        // name and the copy's name is written. The header separator is always written for
        // checklists, and saveImages and saveAudios are left untouched.
        StringBuilder content = new StringBuilder();
        int numChild = allLayout.getChildCount();

        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof AREditText) {
                final AREditText item = (AREditText) itemView;
                if (index == 1 && TextUtils.isEmpty(item.getText().toString())) {
                    continue;
                }
                content.append("〔txt〕");
                content.append(item.getHtml());
            } else if (itemView instanceof RelativeLayout) {
                View childView = itemView.findViewById(R.id.editor_imageView);
                DataImageView imageView = (DataImageView) childView;
                String sourceFileName = imageView.getImageName();
                // Path of the existing media file, which buildCopyFile uses as the copy source.
                String targetPathName = PathUtils.DIRECTORY_PHOTO + sourceFileName;
                String targetFileName = buildCopyFile(sourceFileName, targetPathName, index);
                content.append("〔img〕");
                content.append(targetFileName);
            } else if (itemView instanceof FrameLayout) {
                View childView = itemView.findViewById(R.id.audioPlayback);
                AudioPlayback audioPlayback = (AudioPlayback) childView;
                String sourceFileName = audioPlayback.getAudioName();
                String targetPathName = PathUtils.DIRECTORY_AUDIO + sourceFileName;
                String targetFileName = buildCopyFile(sourceFileName, targetPathName, index);
                content.append("〔rec〕");
                content.append(targetFileName);
            } else if (itemView instanceof CheckListView) {
                content.append("〔che〕");

                CheckListView checkListView = (CheckListView) itemView;
                CheckListViewItem headerView = checkListView.getChildAt(0);
                if (headerView != null && headerView.isHeaderView()) {
                    String title = headerView.getTag().toString();
                    content.append(title);
                }
                final String checkListString = convertChecklist(checkListView.getManager(), checkListView);
                content.append("\u3014\uff04\u3015");
                content.append(checkListString);
            }

            if (index < numChild - 1) {
                content.append("\u3014\u2235\u3015");
            }
        }

        return content.toString();
    }

    /**
     * 编辑页面，复制录音，photo文件
     */
    public String buildCopyFile(String sourceFileName, String sourcePathName, int order) {
        // The order suffix, the block's layout index, keeps names distinct between blocks of one
        // copy. Example: "memo.wav" with order 3 becomes "memo_3.wav"; an image becomes the
        // current time plus "_3.gif" or "_3.jpg".
        String targetFileName, targetPathName;
        String indexString = "_" + order;
        // The name must contain a dot; otherwise substring(-1) throws
        // StringIndexOutOfBoundsException.
        String extension = sourceFileName.substring(sourceFileName.lastIndexOf("."));
        if (extension.equalsIgnoreCase(".wav")) {
            String fileName = sourceFileName.replace(".wav", indexString + ".wav");
            targetFileName = fileName;
            targetPathName = PathUtils.DIRECTORY_AUDIO + fileName;
        } else if (extension.equalsIgnoreCase(".gif")) {
            String time = Utils.getTime();
            String fileName = time + indexString + ".gif";
            targetFileName = fileName;
            targetPathName = PathUtils.DIRECTORY_PHOTO + fileName;
        } else {
            String time = Utils.getTime();
            String fileName = time + indexString + ".jpg";
            targetFileName = fileName;
            targetPathName = PathUtils.DIRECTORY_PHOTO + fileName;
        }

        File srcFile = new File(sourcePathName);
        File destFile = new File(targetPathName);

        try {
            // IO errors are swallowed and the target name is returned anyway.
            destFile.createNewFile();
            PathUtils.CopyFile(srcFile, destFile);
        } catch (IOException e) {
        }

        return targetFileName;
    }

    /**
     * 收集页面信息，文字备忘录拼接
     *
     * @param type 0时用单个换行分隔，否则用两个换行分隔
     */
    public String itemNoteString(int type) {
        // Plain-text export: trimmed non-empty edits, plus each checklist as an optional
        // header-title line followed by its text form. Parts are separated by "\n" when type is 0
        // and "\n\n" otherwise, e.g. "a" and "b" give "a\nb" or "a\n\nb".
        int numChild = allLayout.getChildCount();
        StringBuilder content = new StringBuilder();

        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof AREditText) {
                final AREditText item = (AREditText) itemView;
                String content2 = item.getText().toString().trim();
                if (!TextUtils.isEmpty(content2)) {
                    if (content.length() > 0) {
                        content.append(type == 0 ? "\n" : "\n\n");
                    }
                    content.append(content2);
                }
            } else if (itemView instanceof CheckListView) {
                // The separator is added before the checklist even if its text turns out empty.
                if (itemView.getTag().equals("〔che〕")) {
                    if (content.length() > 0) {
                        content.append(type == 0 ? "\n" : "\n\n");
                    }
                    CheckListView checkListView = (CheckListView) itemView;
                    CheckListViewItem headerView = checkListView.getChildAt(0);
                    if (headerView != null && headerView.isHeaderView()) {
                        String title = headerView.getTag().toString();
                        String[] titles = title.split("―");
                        // Only the title part of the "title―id" tag is used, converted from HTML
                        // to text by the project's Html parser.
                        content.append(Html.fromHtml(titles[0]));
                        content.append("\n");
                    }
                    String todoString = convertChecklistString(checkListView.getManager(), checkListView);
                    content.append(todoString);
                }
            }
        }

        return content.toString();
    }

    /**
     * 收集页面信息，返回存在的photo文件路径
     */
    public ArrayList<String> itemPhotoArray() {
        // Full paths of image blocks whose files currently exist, in layout order.
        ArrayList<String> fileNameList = new ArrayList<String>();
        int numChild = allLayout.getChildCount();
        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof RelativeLayout) {
                View childView = itemView.findViewById(R.id.editor_imageView);
                final DataImageView item = (DataImageView) childView;
                String pathName = PathUtils.DIRECTORY_PHOTO + item.getImageName();

                File file = new File(pathName);
                if (file.exists()) {
                    fileNameList.add(pathName);
                }
            }
        }

        return fileNameList;
    }

    /**
     * 收集页面信息，拼接存在的图片文件名
     */
    public String itemImageName() {
        // Newline-joined names of image blocks with existing files. The local imageIndex counts
        // names appended so far and is independent of the field of the same name.
        int numChild = allLayout.getChildCount();
        int imageIndex = 0;
        StringBuilder content = new StringBuilder();
        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof RelativeLayout) {
                View childView = itemView.findViewById(R.id.editor_imageView);
                final DataImageView item = (DataImageView) childView;
                String imageName = item.getImageName();
                String pathName = PathUtils.DIRECTORY_PHOTO + imageName;
                File file = new File(pathName);
                if (file.exists()) {
                    if (imageIndex++ > 0) {
                        content.append("\n");
                    }
                    content.append(imageName);
                }
            }
        }

        return content.toString();
    }

    /**
     * 收集页面信息，返回存在的录音文件路径
     */
    public ArrayList<String> itemAudioArray() {
        // Full paths of audio blocks whose files currently exist, in layout order.
        ArrayList<String> fileNameList = new ArrayList<String>();
        int numChild = allLayout.getChildCount();
        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof FrameLayout) {
                View childView = itemView.findViewById(R.id.audioPlayback);
                final AudioPlayback item = (AudioPlayback) childView;
                String pathName = PathUtils.DIRECTORY_AUDIO + item.getAudioName();

                File file = new File(pathName);
                if (file.exists()) {
                    fileNameList.add(pathName);
                }
            }
        }

        return fileNameList;
    }

    /**
     * 查看拍照图片数
     */
    public int itemPhotoCount() {
        // Counts RelativeLayout children tagged as images.
        int photoIndex = 0;
        int numChild = allLayout.getChildCount();

        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof RelativeLayout) {
                if (itemView.getTag().equals("〔img〕")) {
                    photoIndex++;
                }
            }
        }
        return photoIndex;
    }

    /**
     * 查看图画数
     */
    public int itemDrawingCount() {
        // Counts RelativeLayout children tagged with the dwg marker.
        int index = 0;
        int numChild = allLayout.getChildCount();

        for (int num = 1; num < numChild; num++) {
            View itemView = allLayout.getChildAt(num);
            if (itemView instanceof RelativeLayout) {
                if (itemView.getTag().equals("〔dwg〕")) {
                    index++;
                }
            }
        }
        return index;
    }

    /**
     * 查看录音条数
     */
    public int itemAudioCount() {
        // Counts FrameLayout children tagged as audio.
        int recordIndex = 0;
        int numChild = allLayout.getChildCount();

        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof FrameLayout) {
                if (itemView.getTag().equals("〔rec〕")) {
                    recordIndex++;
                }
            }
        }
        return recordIndex;
    }

    /**
     * 查看是否为空数据
     */
    public boolean isEmptyData() {
        // Whitespace-only edits count as empty; any image, audio block or checklist makes the note
        // non-empty.
        int numChild = allLayout.getChildCount();
        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof AREditText) {
                final AREditText item = (AREditText) itemView;
                if (!TextUtils.isEmpty(item.getText().toString().trim())) {
                    return false;
                }
            } else if (itemView instanceof RelativeLayout) {
                return false;
            } else if (itemView instanceof FrameLayout) {
                return false;
            } else if (itemView instanceof CheckListView) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查看是否包含图像数据
     */
    public boolean isEmptyPhoto() {
        // True when no image block is present.
        int numChild = allLayout.getChildCount();
        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof RelativeLayout) {
                return false;
            }
        }
        return true;
    }

    /**
     * 查看是否包含录音数据
     */
    public boolean isEmptyAudio() {
        // True when no audio block is present.
        int numChild = allLayout.getChildCount();
        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof FrameLayout) {
                return false;
            }
        }
        return true;
    }

    /**
     * 删除未使用的图像文件
     */
    public void deleteUnusedPhotos() {
        // Deletes files built in this session, restored ones included, that the last buildEditData
        // did not reference. insertImages is reduced in place to the names that were deleted.
        if (!insertImages.isEmpty()) {
            insertImages.removeAll(saveImages);
            if (!insertImages.isEmpty()) {
                for (String fileName : insertImages) {
                    String pathName = PathUtils.DIRECTORY_PHOTO + fileName;
                    PathUtils.DeleteFile(pathName);
                }
            }
        }
    }

    /**
     * 删除未使用的录音文件
     */
    public void deleteUnusedAudios() {
        // Audio counterpart of deleteUnusedPhotos, using saveAudios from buildEditData.
        if (!insertAudios.isEmpty()) {
            insertAudios.removeAll(saveAudios);
            if (!insertAudios.isEmpty()) {
                for (String fileName : insertAudios) {
                    String pathName = PathUtils.DIRECTORY_AUDIO + fileName;
                    PathUtils.DeleteFile(pathName);
                }
            }
        }
    }

    /**
     * 删除插入的文件
     */
    public void deleteInsertFiles() {
        // Deletes every file in insertImages and insertAudios without consulting the saved lists.
        // Restored media built by addImageViewAtIndexR and addAudioViewAtIndexR are in these lists
        // too.
        if (!insertImages.isEmpty()) {
            for (String fileName : insertImages) {
                String pathName = PathUtils.DIRECTORY_PHOTO + fileName;
                PathUtils.DeleteFile(pathName);
            }
        }
        if (!insertAudios.isEmpty()) {
            for (String fileName : insertAudios) {
                String pathName = PathUtils.DIRECTORY_AUDIO + fileName;
                PathUtils.DeleteFile(pathName);
            }
        }
    }

    /**
     * 删除媒体文件（删除未添加到现有备忘录中的文件）
     */
    public void deleteAddFiles() {
        // These locals shadow the saveImages and saveAudios fields. They hold the names from the
        // restored content, with the five-character marker stripped, and those files are kept;
        // every other inserted file is deleted.
        ArrayList<String> saveImages = new ArrayList<String>();
        ArrayList<String> saveAudios = new ArrayList<String>();
        if (!mMediaArray.isEmpty()) {
            for (String mediaString : mMediaArray) {
                if (mediaString.startsWith("〔img〕")) {
                    String fileName = mediaString.substring(5);
                    saveImages.add(fileName);
                } else if (mediaString.startsWith("〔rec〕")) {
                    String fileName = mediaString.substring(5);
                    saveAudios.add(fileName);
                }
            }
        }

        insertImages.removeAll(saveImages);
        if (!insertImages.isEmpty()) {
            for (String fileName : insertImages) {
                String pathName = PathUtils.DIRECTORY_PHOTO + fileName;
                PathUtils.DeleteFile(pathName);
            }
        }

        insertAudios.removeAll(saveAudios);
        if (!insertAudios.isEmpty()) {
            for (String fileName : insertAudios) {
                String pathName = PathUtils.DIRECTORY_AUDIO + fileName;
                PathUtils.DeleteFile(pathName);
            }
        }
    }

    /**
     * Calls onDestroy on every audio block's playback.
     */
    public void itemAudioDestroy() {
        for (int index = 1; index < allLayout.getChildCount(); index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof FrameLayout) {
                AudioPlayback audioPlayback = view.findViewById(R.id.audioPlayback);
                audioPlayback.onDestroy();
            }
        }
    }

    /**
     * Same pass as itemAudioDestroy: onDestroy on every audio block.
     */
    public void destroyAllAudios() {
        for (int index = 1; index < allLayout.getChildCount(); index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof FrameLayout) {
                AudioPlayback audioPlayback = view.findViewById(R.id.audioPlayback);
                audioPlayback.onDestroy();
            }
        }
    }

    /**
     * Pauses every audio block's playback.
     */
    public void pauseAllAudios() {
        for (int index = 1; index < allLayout.getChildCount(); index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof FrameLayout) {
                AudioPlayback audioPlayback = view.findViewById(R.id.audioPlayback);
                audioPlayback.pauseAudio();
            }
        }
    }

    /**
     * Releases every audio block's playback.
     */
    public void releaseAllAudios() {
        for (int index = 1; index < allLayout.getChildCount(); index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof FrameLayout) {
                AudioPlayback audioPlayback = view.findViewById(R.id.audioPlayback);
                audioPlayback.releaseAudio();
            }
        }
    }

    /**
     * 数据解析
     */
    public void restoreDecoData(final String content, final boolean isEditMode) {
        // Empty content leaves the editor unchanged, including its placeholder edit.
        if (Utils.isEmpty(content)) {
            return;
        }

        mHtml = content;
        areStopMonitor();
        // Image and audio segments are remembered in mMediaArray so deleteAddFiles can keep the
        // files the note already had.
        String[] mediaArray = content.split("\u3014\u2235\u3015");
        for (String media : mediaArray) {
            if (media.startsWith("〔img〕") || media.startsWith("〔rec〕")) {
                mMediaArray.add(media);
            }
        }
        // The placeholder edit at index 1 is dropped so the parsed blocks follow the header
        // directly.
        View view = allLayout.getChildAt(1);
        allLayout.removeView(view);
        addItemAtIndexR(mediaArray, 1);

        int numChild = allLayout.getChildCount();
        View editView = allLayout.getChildAt(numChild - 1);
        // If the last block is not an edit, an empty one is appended so there is always somewhere
        // to type below it.
        if (!(editView instanceof AREditText)) {
            addEditTextAtIndexR(numChild, "");
        }
        editLayoutParams();
        areStartMonitor();
        // In edit mode, the caret moves to the start of the first edit.
        if (isEditMode)
            setFirstEditFocus();
    }

    /**
     * Each segment is appended at the current end of the layout; substring(5) strips the
     * five-character marker, and segments with any other prefix are ignored.
     */
    private void addItemAtIndexR(String[] items, int startIndex) {
        for (String item : items) {
            int index = allLayout.getChildCount();
            if (item.startsWith("〔txt〕")) {
                addEditTextAtIndexR(index, item.substring(5));
            } else if (item.startsWith("〔img〕")) {
                addImageViewAtIndexR(index, item.substring(5));
            } else if (item.startsWith("〔rec〕")) {
                addAudioViewAtIndexR(index, item.substring(5));
            } else if (item.startsWith("〔che〕")) {
                String title = "";
                String checklistID = "";
                String checklistString = "";
                // Example: "Shop―7", then the header separator, then a body gives title "Shop", id
                // "7" and that body. Without the separator, the whole remainder is the body and
                // the title stays empty.
                if (item.contains("\u3014\uff04\u3015")) {
                    checklistString = item.substring(5);
                    // A limit of -1 keeps empty trailing pieces, so a checklist saved with a
                    // header and an empty body still has element 1.
                    final String[] checkListStrings = checklistString.split("\u3014\uff04\u3015", -1);
                    final String[] headerStrings = checkListStrings[0].split("―", -1);
                    checklistString = checkListStrings[1];
                    title = headerStrings[0];
                    checklistID = headerStrings.length > 1 ? headerStrings[1] : "";
                } else {
                    checklistString = item.substring(5);
                }
                addCheckListAtIndexR(index, checklistString, title, checklistID);
            }
        }
    }

    /**
     * Builds the edit's spans from stored HTML and adds it without animation.
     */
    private void addEditTextAtIndexR(final int index, String editStr) {
        AREditText editText = createEditText("");
        editText.fromHtml(editStr);
        allLayout.setLayoutTransition(null);
        allLayout.addView(editText, index);
        allLayout.setLayoutTransition(mTransitioner);
    }

    /**
     * 텍스트 공유
     */
    public void insertShareText(String text) {
        // Replaces the whole text of the current edit and puts the caret at its end; empty text is
        // ignored.
        if (!TextUtils.isEmpty(text)) {
            lastFocusEdit.setText(text);
            lastFocusEdit.requestFocus();
            lastFocusEdit.setSelection(lastFocusEdit.length());
        }
    }

    /**
     * First edit below the header, or null when there is none.
     */
    public AREditText getFirstEdit() {
        for (int i = 1; i < allLayout.getChildCount(); i++) {
            View editA = allLayout.getChildAt(i);
            if (editA instanceof AREditText) {
                return (AREditText) editA;
            }
        }
        return null;
    }

    /**
     * Focuses the first edit at its start and makes it the insert target; does nothing if there is
     * no edit.
     */
    public void setFirstEditFocus() {
        final AREditText edit = getFirstEdit();

        if (edit != null) {
            edit.requestFocus();
            edit.setSelection(0);
            lastFocusEdit = edit;
        }
    }

    /**
     * Bottom-most edit, or null when there is none; the backspace handling never removes this one.
     */
    private AREditText getLastEdit() {
        for (int i = allLayout.getChildCount() - 1; i >= 1; i--) {
            View editA = allLayout.getChildAt(i);
            if (editA instanceof AREditText) {
                return (AREditText) editA;
            }
        }
        return null;
    }

    /**
     * The hint returns only when the header and exactly one edit remain.
     */
    private void setFirstEditHint() {
        if (allLayout.getChildCount() == 2) {
            View editA = allLayout.getChildAt(1);
            if (editA instanceof AREditText) {
                AREditText edit = (AREditText) editA;
                edit.setHint(getContext().getString(R.string.memo_003));
            }
        }
    }

    /**
     * Walking from the bottom, the first edit found gets MATCH_PARENT height and every other edit
     * WRAP_CONTENT, so only the bottom edit stretches.
     */
    private void editLayoutParams() {
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int num = 0;

        for (int i = allLayout.getChildCount() - 1; i >= 1; i--) {
            View view = allLayout.getChildAt(i);
            if (view instanceof AREditText) {
                AREditText edit = (AREditText) view;
                if (num++ == 0)
                    edit.setLayoutParams(lp1);
                else
                    edit.setLayoutParams(lp2);
            }
        }
    }

    /**
     * Removes every child except the header, from the end so indices stay valid, then adds a fresh
     * placeholder edit.
     */
    public void removeChildViews() {
        for (int i = allLayout.getChildCount() - 1; i >= 1; i--) {
            View view = allLayout.getChildAt(i);
            allLayout.removeView(view);
        }
        addFirstEdit();
    }

    // 모드 및 작업 관련
    public void viewMode() {
        // Read-only display: edits lose focusability and clicks but keep the movement method
        // installed here; image and audio menus are hidden; checklist headers and items stop
        // accepting edits.
        int numChild = allLayout.getChildCount();
        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof AREditText) {
                final AREditText item = (AREditText) itemView;
                initMovementMethod(item);
                item.setHint("");
                item.setFocusable(false);
                item.setFocusableInTouchMode(false);
                item.setClickable(false);
                item.setLongClickable(false);
            } else if (itemView instanceof RelativeLayout) {
                final View image_menu = itemView.findViewById(R.id.editor_image_menu);
                final View image_crop = itemView.findViewById(R.id.editor_image_crop);
                image_menu.setVisibility(View.GONE);
                image_crop.setVisibility(View.GONE);
            } else if (itemView instanceof FrameLayout) {
                final ImageView menu = itemView.findViewById(R.id.audio_menu);
                menu.setVisibility(View.GONE);
            } else if (itemView instanceof CheckListView) {
                final CheckListView checkListView = (CheckListView) itemView;
                CheckListViewItem headerView = checkListView.getChildAt(0);
                if (headerView != null && headerView.isHeaderView()) {
                    TextView headerTextView = headerView.findViewById(R.id.checkbox_title);
                    headerTextView.setFocusable(false);
                    headerTextView.setFocusableInTouchMode(false);
                    headerTextView.setClickable(false);
                    headerTextView.setLongClickable(false);
                }
                checkListView.setItemEditMode(false);
            }
        }
    }

    /**
     * Reverses viewMode and also resets image and audio menus to their unarmed state with the crop
     * button hidden.
     */
    public void editMode() {
        int numChild = allLayout.getChildCount();
        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof AREditText) {
                final AREditText item = (AREditText) itemView;
                item.setFocusable(true);
                item.setFocusableInTouchMode(true);
                item.setClickable(true);
                item.setLongClickable(true);
            } else if (itemView instanceof RelativeLayout) {
                final View image_menu = itemView.findViewById(R.id.editor_image_menu);
                final View image_crop = itemView.findViewById(R.id.editor_image_crop);
                image_menu.setBackgroundResource(R.drawable.ic_photo_menu_s);
                image_menu.setSelected(false);
                image_menu.setVisibility(View.VISIBLE);
                image_crop.setVisibility(View.GONE);
            } else if (itemView instanceof FrameLayout) {
                final ImageView menu = itemView.findViewById(R.id.audio_menu);
                menu.setImageResource(R.drawable.ic_action_menu_m);
                menu.setSelected(false);
                menu.setVisibility(View.VISIBLE);
            } else if (itemView instanceof CheckListView) {
                final CheckListView checkListView = (CheckListView) itemView;
                CheckListViewItem headerView = checkListView.getChildAt(0);
                if (headerView != null && headerView.isHeaderView()) {
                    TextView headerTextView = headerView.findViewById(R.id.checkbox_title);
                    headerTextView.setClickable(true);
                    headerTextView.setLongClickable(true);
                }
                checkListView.setItemEditMode(true);
            }
        }
    }

    /**
     * Used for animations, checklist managers and audio playback, so it must be set before blocks
     * are built.
     */
    public void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Binds the toolbar to the first edit and makes that edit the insert target; an edit must
     * already exist, as the constructor guarantees.
     */
    public void setAREToolbar(ARE_Toolbar toolbar) {
        editorBar = toolbar;
        final AREditText edit = getFirstEdit();
        editorBar.setEditText(edit);
        lastFocusEdit = edit;
        lastFocusEdit.setFixedToolbar(toolbar);
    }

    // 휴지통
    public void trashImageView() {
        // Rewires each image click to the trash screen's handler; the context must be a
        // TrashMemoActivity.
        int numChild = allLayout.getChildCount();
        for (int index = 1; index < numChild; index++) {
            View itemView = allLayout.getChildAt(index);
            if (itemView instanceof RelativeLayout) {
                View childView = itemView.findViewById(R.id.editor_imageView);
                DataImageView imageView = (DataImageView) childView;
                imageView.setOnClickListener(v -> ((TrashMemoActivity) getContext()).photoItemClick(imageView.getImageName()));
            }
        }
    }

    /**
     * Clears focus from the current insert target only.
     */
    public void clearFocusEditor() {
        lastFocusEdit.clearFocus();
    }

    public int getEditorSelectionStart() {
        return lastFocusEdit.getSelectionStart();
    }

    public int getEditorSelectionEnd() {
        return lastFocusEdit.getSelectionEnd();
    }

    /**
     * The new range is applied only when the current selection is collapsed; an existing range
     * selection is left alone.
     */
    public void setEditorSelection(int start, int end) {
        int selStart = lastFocusEdit.getSelectionStart();
        int selEnd = lastFocusEdit.getSelectionEnd();
        if (selStart == selEnd) {
            lastFocusEdit.setSelection(start, end);
        }
    }

    /**
     * Restarts monitoring on every edit; paired with areStopMonitor around the structural changes
     * above.
     */
    public void areStartMonitor() {
        for (int index = 1; index < allLayout.getChildCount(); index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof AREditText) {
                AREditText are_EditText = (AREditText) view;
                are_EditText.startMonitor();
            }
        }
    }

    /**
     * Stops monitoring on every edit before structural changes and programmatic setText calls.
     */
    public void areStopMonitor() {
        for (int index = 1; index < allLayout.getChildCount(); index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof AREditText) {
                AREditText are_EditText = (AREditText) view;
                are_EditText.stopMonitor();
            }
        }
    }

    /**
     * Any character up to and including the space, control characters among them, is trimmed, e.g.
     * "ab \n" becomes "ab". The cast needs a source whose subSequence returns an Editable, as
     * SpannableStringBuilder's does.
     */
    public Editable rtrim(CharSequence source) {
        int len = source.length();

        while (len > 0 && source.charAt(len - 1) <= ' ') {
            len--;
        }

        return (Editable) source.subSequence(0, len);
    }

    /**
     * Leading counterpart of rtrim, e.g. " \tworld" becomes "world"; it has the same cast
     * requirement.
     */
    public Editable ltrim(CharSequence source) {
        int i = 0;
        int len = source.length();

        while (i < len && source.charAt(i) <= ' ') {
            i++;
        }

        return (Editable) source.subSequence(i, len);
    }

    /**
     * The view is sized to the computed height before loading. Glide loads at that exact size with
     * center crop and with both memory and disk caching off, so every load reads the file itself.
     */
    private void setImageGlide(final ImageView imageView, final String imagePathName, final int width) {
        int height = getBitmapHeight(imagePathName, width);
        LayoutParams lp = new LayoutParams(width, height);
        imageView.setLayoutParams(lp);

        RequestOptions requestOptions = new RequestOptions()
                .override(width, height)
                .centerCrop();
        Glide.with(getContext()).load(imagePathName)
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade())
                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
        Utils.lightingColorFilter(imageView);
    }

    /**
     * Error placeholder: the full display width by the dimen_72 height, inset by a 1dp margin on
     * every side, showing the error icon from the top-left.
     */
    private void setEmptyView(final ImageView imageView, final int width) {
        final int height = getResources().getDimensionPixelSize(R.dimen.dimen_72);
        final int border = Utils.dp2px(1);
        final LayoutParams lp = new LayoutParams(width - border * 2, height - border * 2);
        lp.setMargins(border, border, border, border);
        imageView.setLayoutParams(lp);

        imageView.setBackgroundResource(R.drawable.rounded_audio);
        imageView.setImageResource(R.drawable.ic_iv_photo_error);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
    }

}
