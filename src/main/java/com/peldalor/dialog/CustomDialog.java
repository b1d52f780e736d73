/*
 * Builds a generic title-and-message dialog with up to two buttons from constructor arguments. The
 * constructors only store strings and listeners. onCreate inflates the layout, looks up the views,
 * copies the stored text into them and attaches listeners, so the views exist only after the
 * dialog has been created. The title is hidden when empty, and the left button is hidden whenever
 * no left listener was given, so the constructors without a left listener show only the right
 * button.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.peldalor.popmemo.R;

public class CustomDialog extends Dialog {

    private TextView mTitleView, mContentView;
    /**
     * Public so callers can reach the buttons, but they stay null until onCreate has run
     * setLayout.
     */
    public TextView mLeftButton;
    public TextView mRightButton;
    private String mTitle,mContent,mLeftButtonText,mRightButtonText;

    // 이벤트 처리를 위한 리스너
    private View.OnClickListener mLeftClickListener, mRightClickListener;

    /**
     * Leaves every text and listener null, giving an untitled dialog with an empty message and a
     * right button that just dismisses.
     */
    public CustomDialog(Context context) {
        super(context, R.style.Dialog);
    }

    public CustomDialog(Context context, String content, String myButton) {
        super(context, R.style.Dialog);
        this.mContent = content;
        this.mRightButtonText = myButton;
    }

    public CustomDialog(Context context, String title, String content, String myButton) {
        super(context, R.style.Dialog);
        this.mTitle = title;
        this.mContent = content;
        this.mRightButtonText = myButton;
    }

    public CustomDialog(Context context, String title,
                        String content, String myButton,
                        View.OnClickListener singleListener) {
        super(context, R.style.Dialog);
        this.mTitle = title;
        this.mContent = content;
        this.mRightButtonText = myButton;
        this.mRightClickListener = singleListener;
    }

    public CustomDialog(Context context, String title, String content,
                        View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context, R.style.Dialog);
        this.mTitle = title;
        this.mContent = content;
        this.mLeftClickListener = leftListener;
        this.mRightClickListener = rightListener;
    }

    public CustomDialog(Context context, String title, String content,
                        String leftButton, String rightButton,
                        View.OnClickListener leftListener, View.OnClickListener rightListener) {
        super(context, R.style.Dialog);
        this.mTitle = title;
        this.mContent = content;
        this.mLeftButtonText = leftButton;
        this.mRightButtonText = rightButton;
        this.mLeftClickListener = leftListener;
        this.mRightClickListener = rightListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);

        setLayout();

        // setLayout must run first, because these setters write into the views it looks up.
        setTitle(mTitle);
        setContent(mContent);
        setLeftButtonText(mLeftButtonText);
        setRightButtonText(mRightButtonText);
        setClickListener(mLeftClickListener, mRightClickListener);

        if (TextUtils.isEmpty(mTitle)) mTitleView.setVisibility(View.GONE);
        // The left button is hidden whenever its listener is null, even if left button text was
        // supplied.
        if (mLeftClickListener == null) mLeftButton.setVisibility(View.GONE);
    }

    private void setLayout() {
        mTitleView = findViewById(R.id.dialog_title);
        mContentView = findViewById(R.id.dialog_content);
        mLeftButton = findViewById(R.id.negative);
        mRightButton = findViewById(R.id.positive);
    }

    private void setTitle(String title){
        mTitleView.setText(title);
    }

    private void setContent(String content){
        mContentView.setText(content);
    }

    private void setLeftButtonText(String text) {
        mLeftButton.setText(text);
    }

    private void setRightButtonText(String text){
        mRightButton.setText(text);
    }

    /**
     * Chooses the wiring by which listeners exist. A supplied right listener replaces dismissal,
     * so the dialog stays open unless that listener closes it. With no right listener, the right
     * button falls back to dismiss(). A left listener is attached whenever it is present.
     */
    private void setClickListener(View.OnClickListener left, View.OnClickListener right){
        if (left!=null && right!=null) {
            mLeftButton.setOnClickListener(left);
            mRightButton.setOnClickListener(right);
        }else if (left==null && right!=null){
            mRightButton.setOnClickListener(right);
        }else {
            if (left != null) mLeftButton.setOnClickListener(left);
            mRightButton.setOnClickListener(v -> dismiss());
        }
    }

}
