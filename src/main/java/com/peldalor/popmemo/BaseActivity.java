package com.peldalor.popmemo;

import androidx.appcompat.app.AppCompatActivity;

import com.peldalor.utils.Utils;

/**
 * The activity every screen extends. applyTheme sets the night mode that the theme preferences
 * choose; PopMemoActivity calls it before super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    public void applyTheme() {
        Utils.applyTheme();
    }
}
