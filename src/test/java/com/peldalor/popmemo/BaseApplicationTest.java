/*
 * Re-runs the application's start on nulled static state and checks that it reopens the database,
 * reloads preferences from storage, recreates the photo, audio and backup folders and applies the
 * stored dark theme.
 */
package com.peldalor.popmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatDelegate;

import com.peldalor.AppState;
import com.peldalor.sqlite.helper.MemoDBHelper;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void startOpensDatabaseLoadsPreferencesMakesFoldersAndAppliesTheme() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        AppState.reset();
        // commit writes at once, so the value is on disk before the field is nulled and must come
        // back through the reload.
        Utils.prefs.edit().putBoolean("THEME_DARK", true).commit();
        Utils.db = null;
        Utils.prefs = null;
        new File(PathUtils.DIRECTORY_PHOTO).delete();

        // Called directly, since the runtime already ran it once before the test began.
        app.onCreate();

        assertNotNull(Utils.db);
        assertTrue(MemoDBHelper.getDatabasePath().endsWith("popmemodb"));
        assertTrue(Utils.prefs.getBoolean("THEME_DARK", false));
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO).isDirectory());
        assertTrue(new File(PathUtils.DIRECTORY_AUDIO).isDirectory());
        assertTrue(new File(PathUtils.DIRECTORY_BACKUP).isDirectory());
        // THEME_DARK set to true maps to night mode YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
