package com.peldalor.dialog;

import static com.peldalor.sync.Fixtures.addMemo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.AppState;
import com.peldalor.lib.louvre.home.GalleryActivity;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppState.reset();
    }

    @Test
    public void freeUserGetsNoAdRowAndTheExitDialogStillExits() {
        addMemo("2020-01-01 09:00", "\u3014txt\u3015one", 1);
        addMemo("2020-01-02 09:00", "\u3014txt\u3015two", 1);
        Utils.prefs.edit().putInt("default_view", 1).commit();
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class, new Intent(app, PopMemoActivity.class))
                .setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(Utils.nativeAds.isEmpty());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.memoList)).getAdapter().getItemCount());

        main.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof AdDialog);
        assertEquals(View.INVISIBLE, exit.findViewById(R.id.positive).getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((ViewGroup) exit.findViewById(R.id.dialog_adView)).getChildCount());
        assertEquals(View.VISIBLE, exit.findViewById(R.id.positive).getVisibility());
        exit.findViewById(R.id.positive).performClick();
        assertTrue(main.isFinishing());

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class))
                .setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup banner = gallery.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }
}
