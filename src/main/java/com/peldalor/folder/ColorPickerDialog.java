/*
 * Lets the user pick a folder color in a dialog that shows the starting color beside a live
 * preview and its hex code. The picker view reports each change to onColorChanged, which updates
 * the new preview and the hex text. The positive button stores the picked color in preferences,
 * marks the dialog done and dismisses it. Callers read isDone and getColor from their dismiss
 * listener, so both are meant to be read after dismissal.
 */
package com.peldalor.folder;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalor.lib.colorpickerview.ColorPickerView;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

public class ColorPickerDialog extends Dialog implements ColorPickerView.OnColorChangedListener, View.OnClickListener {

    //folder_color_dialog
    private ImageView folderOld, folderNew;
    private TextView folderHex;
    private Context context;
    private ColorPickerView colorPicker;
    private int oldColor;
    /**
     * Stays false unless the positive button is pressed, so closing or cancelling leaves the
     * caller's color as it was.
     */
    private boolean isDone;

    public ColorPickerDialog(Context context, int oldColor){
        super(context, R.style.TranslucentDialog);
        this.context = context;
        this.oldColor = oldColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set custom style
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().setWindowAnimations(R.style.DialogAnimation);
        setContentView(R.layout.folder_color_dialog);

        //findViews
        folderOld = findViewById(R.id.folder_old);
        folderNew = findViewById(R.id.folder_new);
        folderHex = findViewById(R.id.folder_hex);
        colorPicker = findViewById(R.id.colorPickerView);
        initPicker();

        ImageView dialogToolbarClose = findViewById(R.id.toolbar_close);
        TextView dialogToolbarNegative = findViewById(R.id.folder_negative);
        TextView dialogToolbarPositive = findViewById(R.id.folder_positive);

        //setOnClickListener
        dialogToolbarClose.setOnClickListener(this);
        dialogToolbarNegative.setOnClickListener(this);
        dialogToolbarPositive.setOnClickListener(this);

    }

    private void initPicker(){
        colorPicker.setOnColorChangedListener(this);
        // The listener is registered before the color is set, so any change callback the picker
        // raises for the starting color reaches onColorChanged. Both previews start at the old
        // color, and only the new one follows later changes.
        colorPicker.setColor(oldColor, true);
        folderOld.setColorFilter(oldColor, PorterDuff.Mode.SRC_IN);
        folderNew.setColorFilter(oldColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onColorChanged(int color) {
        //get color Hex value
        folderHex.setText(getHex(color));
        //folderNew color change
        folderNew.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.folder_positive: //콜백(ok)
                int color = colorPicker.getColor();
                // Set before dismiss so that a dismiss listener sees true when it runs.
                Utils.savePrefs("folder_color", color);
                isDone = true;
                dismiss();
                break;
            case R.id.folder_negative:
                dismiss();
                break;
            case R.id.toolbar_close:
                dismiss();
                break;
        }
    }

    public boolean isDone(){
        return isDone;
    }

    /**
     * Reads the picker view directly, so it still answers after dismissal and returns the last
     * picked color even when the dialog was cancelled.
     */
    public int getColor(){
        return colorPicker.getColor();
    }

    private String getHex(int color){
        // Masking with 0xFFFFFF drops the alpha byte and %06X pads to six uppercase digits, so
        // 0xFF0033CC becomes "#0033CC".
        return "#" + String.format("%06X", (0xFFFFFF & color));
    }

}
