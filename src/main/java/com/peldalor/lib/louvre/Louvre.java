package com.peldalor.lib.louvre;

import android.app.Activity;

import com.peldalor.lib.louvre.home.GalleryActivity;

/**
 * Builder that opens the photo picker. The selection comes back in the result intent as the
 * parcelable list "extra.SELECTION".
 */
public class Louvre {

    private final Activity activity;
    private int requestCode = -1;
    private int maxSelection;

    private Louvre(Activity activity) {
        this.activity = activity;
    }

    public static Louvre init(Activity activity) {
        return new Louvre(activity);
    }

    public Louvre setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Louvre setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
        return this;
    }

    public void open() {
        GalleryActivity.startActivity(activity, requestCode, maxSelection, null);
    }
}
