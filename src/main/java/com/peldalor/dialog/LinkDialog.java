/*
 * Collects a link's display name and address from two text fields. The positive button trims both
 * inputs, stores them, sets isOK and dismisses. The negative button only dismisses.
 */
package com.peldalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import com.peldalor.popmemo.R;

public class LinkDialog extends Dialog {

    private Context c;
    private EditText input_name, input_address;
    private String name, url;
    private boolean isOK;

    public LinkDialog(Context c) {
        super(c, R.style.Dialog);
        this.c = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_url);

        input_name = findViewById(R.id.dialog_input_name);
        input_address = findViewById(R.id.dialog_input_address);

        setClickListener();
    }

    private void setClickListener() {
        findViewById(R.id.negative).setOnClickListener(v -> dismiss());

        // isOK becomes true even when both fields are empty, so callers get empty strings in that
        // case.
        findViewById(R.id.positive).setOnClickListener(v -> {
            name = input_name.getText().toString().trim();
            url = input_address.getText().toString().trim();

            isOK = true;
            dismiss();
        });
    }

    /**
     * Null until the positive button has been pressed.
     */
    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isOK() {
        return isOK;
    }

}
