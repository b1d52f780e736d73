/*
 * Shows a sync message dialog whose look depends on an integer type given at construction. Type 1
 * offers a two-option radio choice, and types 3 to 6 show an error image and a string-resource
 * code; any other value leaves the inflated layout unchanged. The constructors only store the
 * title, content and listeners, and onCreate inflates the layout, applies them, then adjusts the
 * views per type. For types 3 and 4 the help row works in two steps: the first tap rewrites the
 * help and content text and moves type to 7, and the second tap opens an external app and closes
 * the dialog. Callers read the radio choice through getSync.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peldalor.popmemo.R;

public class SyncDialog extends Dialog {

    private Context context;
    private TextView mTitleView;
    private TextView mContentView;
    private TextView mLeftButton;
    private TextView mRightButton;
    /**
     * Stays 0 until the user checks a radio button in type 1, then holds 1 or 2.
     */
    private int selectedSync;

    /**
     * Also read and rewritten by the help click listener, which advances 3 or 4 to 7.
     */
    private int type;
    private String mTitle;
    private String mContent;
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;

    private ImageView helpIcon;
    private TextView helpText;

    /**
     * This form leaves mRightClickListener null, which lets setSingleButton reduce the error types
     * to a single button.
     */
    public SyncDialog(Context context, int type, String title, String content,
                      View.OnClickListener l) {
        super(context, R.style.Dialog);
        this.context = context;
        this.type = type;
        this.mTitle = title;
        this.mContent = content;
        this.mLeftClickListener = l;
    }

    public SyncDialog(Context context, int type, String title, String content,
                      View.OnClickListener l, View.OnClickListener r) {
        super(context,R.style.Dialog);
        this.context = context;
        this.type = type;
        this.mTitle = title;
        this.mContent = content;
        this.mLeftClickListener = l;
        this.mRightClickListener = r;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sync);

        mTitleView = findViewById(R.id.sync_dia_title);
        mContentView = findViewById(R.id.sync_dia_content);
        mLeftButton = findViewById(R.id.negative);
        mRightButton = findViewById(R.id.positive);
        TextView errorCode = findViewById(R.id.sync_error_code);
        RadioGroup radioGroup = findViewById(R.id.radiogroup_sync);
        ImageView errorImg = findViewById(R.id.sync_state_image);
        LinearLayout helpLayout = findViewById(R.id.sync_dia_help);
        helpIcon = findViewById(R.id.sync_dia_help_icon);
        helpText = findViewById(R.id.sync_dia_help_text);

        setTitle(mTitle);
        setContent(mContent);
        // Both listeners are attached even when the right one is null; for error types,
        // setSingleButton then hides the right button in that case.
        setClickListener(mLeftClickListener, mRightClickListener);
        helpLayout.setOnClickListener(helpOnClickListener);

        switch (type) {
            case 1: // Sync choice
                errorImg.setBackgroundResource(R.drawable.sync_info);
                errorCode.setVisibility(View.GONE);
                radioGroup.setVisibility(View.VISIBLE);
                helpLayout.setVisibility(View.GONE);
                // clearCheck runs before the listener is attached, so it cannot change
                // selectedSync; the value stays 0 until the user makes a choice.
                radioGroup.clearCheck();

                radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    switch (checkedId) {
                        case R.id.radio91: selectedSync = 1; break;
                        case R.id.radio92: selectedSync = 2; break;
                    }
                });
                break;
            case 3:
                // Among the error types, the help row is hidden for 5 and 6 but not for 3 and 4,
                // the types the help listener acts on.
                setSingleButton();
                errorImg.setBackgroundResource(R.drawable.sync_error);
                errorCode.setText(R.string.sync_41);
                break;
            case 4:
                setSingleButton();
                errorImg.setBackgroundResource(R.drawable.sync_error);
                errorCode.setText(R.string.sync_42);
                break;
            case 5:
                setSingleButton();
                errorImg.setBackgroundResource(R.drawable.sync_error);
                errorCode.setText(R.string.sync_43);
                helpLayout.setVisibility(View.GONE);
                break;
            case 6:
                setSingleButton();
                errorImg.setBackgroundResource(R.drawable.sync_error);
                errorCode.setText(R.string.sync_44);
                helpLayout.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Acts only when no right listener was given: the right button is hidden and the left one is
     * relabeled with dialog_13. A dialog built with the two-listener constructor keeps both
     * buttons.
     */
    private void setSingleButton() {
        if (mRightClickListener == null) {
            mRightButton.setVisibility(View.GONE);
            mLeftButton.setText(context.getString(R.string.dialog_13));
        }
    }

    private void setTitle(String text) {
        mTitleView.setText(text);
    }

    private void setContent(String text) {
        mContentView.setText(text);
    }

    private void setClickListener(View.OnClickListener l, View.OnClickListener r) {
        mLeftButton.setOnClickListener(l);
        mRightButton.setOnClickListener(r);
    }

    /**
     * Returns 1 or 2 for the checked radio button, or 0 if none was checked.
     */
    public int getSync() {
        return selectedSync;
    }

    /**
     * Example: in type 3 the first tap swaps the icon and help text, replaces the content with
     * sync_56 and sets type to 7, so the next tap falls into case 7. In any type other than 3, 4
     * and 7 a tap does nothing.
     */
    private View.OnClickListener helpOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (type) {
                case 3:
                    helpIcon.setBackgroundResource(R.drawable.ic_iv_gdrive_f);
                    helpText.setText(context.getString(R.string.sync_57));
                    setContent(context.getString(R.string.sync_56));
                    type = 7;
                    break;
                case 4:
                    helpIcon.setBackgroundResource(R.drawable.ic_iv_gdrive_f);
                    helpText.setText(context.getString(R.string.sync_57));
                    setContent(context.getString(R.string.sync_58));
                    type = 7;
                    break;
                case 7: // Open Google Drive, or its store page if not installed
                    // getLaunchIntentForPackage returns null when that package is not installed,
                    // which selects the store-page branch below.
                    Intent foundIntent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
                    if (foundIntent != null) {
                        context.startActivity(foundIntent);
                    } else {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=com.google.android.apps.docs"));
                        context.startActivity(goToMarket);
                    }
                    // Reached only in type 7, after either intent has been started.
                    dismiss();
                    break;
            }
        }
    };

}
