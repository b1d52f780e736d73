/*
 * A popup menu at the top right of the trash screen with three items: restore all, empty trash and
 * select. Each tap is forwarded to the hosting TrashActivity, and the popup then closes itself.
 */
package com.peldalor.dialog.popupwindows;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.group2.TrashActivity;
import com.peldalor.popmemo.R;

public class PopupTrash extends Dialog implements View.OnClickListener {

    private Context context;
    private CustomDialog mCustomDialog;

    private boolean isSelection;

    public PopupTrash(Context context, boolean isSelection) {
        // The context passed here must be a TrashActivity, because onClick casts it to reach the
        // menu actions.
        super(context, R.style.PopupWindow);
        this.context = context;
        this.isSelection = isSelection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_trash);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // RIGHT rather than END keeps the popup on the physical right side, even in right-to-left
        // layouts.
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.windowAnimations = R.style.Animations_GrowFromTop;

        TextView menu_item_01 = findViewById(R.id.menu_item_01);
        TextView menu_item_02 = findViewById(R.id.menu_item_02);
        TextView menu_item_03 = findViewById(R.id.menu_item_03);

        menu_item_01.setOnClickListener(this);
        menu_item_02.setOnClickListener(this);
        menu_item_03.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // The activity action runs first; the dismiss below is posted to the current thread's
        // message queue, so the popup stays open at least 50 ms after the action returns.
        switch (v.getId()) {

            case R.id.menu_item_01:         // Restore All
                ((TrashActivity) context).menuRestoreAll();
                break;

            case R.id.menu_item_02:         // Empty Trash
                ((TrashActivity) context).menuEmptyTrash();
                break;
            case R.id.menu_item_03:         // Select
                ((TrashActivity) context).TrashListItemLongClick(-1);
                break;
        }

        // Dismiss after a short delay of 50 ms
        new Handler().postDelayed(() -> dismiss(), 50);
    }
}
