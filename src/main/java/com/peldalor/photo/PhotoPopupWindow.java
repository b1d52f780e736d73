/*
 * Full-screen dialog with a transparent background that shows a photo's file name as its title,
 * followed by four prepared text lines. PhotoFullScreenActivity passes them in the order details,
 * taken time, address and device, and they fill the info, date, location and device views in that
 * order. Tapping the background container or the done button dismisses it.
 */
package com.peldalor.photo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldalor.popmemo.R;

import java.io.File;

public class PhotoPopupWindow extends Dialog {

    private Context context;
    private String photoPath, attr01, attr02, attr03, attr04;

    public PhotoPopupWindow(Context context, String photoPath, String attr01, String attr02, String attr03, String attr04) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.context = context;
        this.photoPath = photoPath;
        this.attr01 = attr01;
        this.attr02 = attr02;
        this.attr03 = attr03;
        this.attr04 = attr04;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.photo_popup_view);
        getWindow().getAttributes().windowAnimations = R.style.Animations_GrowFromTop;

        RelativeLayout relativeLayout = findViewById(R.id.photo_popup_container);
        TextView titleAttr = findViewById(R.id.photo_popup_title);
        TextView attr01txt = findViewById(R.id.photo_popup_info);
        TextView attr02txt = findViewById(R.id.photo_popup_date);
        TextView attr03txt = findViewById(R.id.photo_popup_location);
        TextView attr04txt = findViewById(R.id.photo_popup_device);
        TextView done = findViewById(R.id.photo_popup_done);

        // Takes the text after the last separator. A path with no separator gives -1 + 1 = 0, so
        // the whole path is shown.
        String filename = photoPath.substring(photoPath.lastIndexOf(File.separator) + 1);

        titleAttr.setText(filename);
        attr01txt.setText(attr01);
        attr02txt.setText(attr02);
        attr03txt.setText(attr03);
        attr04txt.setText(attr04);

        relativeLayout.setOnClickListener(v -> dismiss());
        done.setOnClickListener(v -> dismiss());
    }
}
