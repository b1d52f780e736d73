package com.peldalor;

import android.app.Application;

import androidx.core.content.FileProvider;

import com.peldalor.sqlite.helper.MemoDBHelper;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric makes a new Application for every test, but Utils and MemoDBHelper keep their
 * static state from the test before, as a real process would never see: point it at this test's
 * application and database again.
 */
public final class AppState {

    private AppState() {
    }

    public static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        Utils.prefs = null;
        Utils.initPreferences(app);
        Utils.db = MemoDBHelper.reInstance(app);
        Utils.mMemoArray.clear();
        Utils.currentView = -1;
        Utils.lockState2 = false;
        // Robolectric's clock starts near 0, inside the double-tap guard of a first click.
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -1000L);
        // FileProvider caches the first test's folders, which later tests no longer use.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        PathUtils.DirPath(app);
        PathUtils.CreateFolder();
        return app;
    }
}
