package com.peldalor;

import android.app.Application;

import androidx.core.content.FileProvider;

import com.peldalor.sqlite.helper.MemoDBHelper;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Robolectric makes a new Application for every test, but Utils and MemoDBHelper keep their
 * static state from the test before, as a real process would never see: point it at this test's
 * application and database again.
 */
public final class AppState {

    private static String databaseFolder;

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
        // The app calls DirPath once, before DbExportRestore fixes its database folder: every
        // test keeps the run's first database folder, emptied as on a new install.
        if (databaseFolder == null) databaseFolder = PathUtils.DIRECTORY_DATABASE;
        PathUtils.DIRECTORY_DATABASE = databaseFolder;
        File[] left = new File(databaseFolder).listFiles();
        if (left != null) for (File file : left) file.delete();
        PathUtils.CreateFolder();
        return app;
    }

    /** The folder the main screen makes on first start, stored as the default. */
    public static int defaultFolder() {
        int id = (int) Utils.db.CreateFolder(new Folder(0, "Memo", "#55A8B7", 0));
        Utils.savePrefs("defaultFolderId", id);
        return id;
    }

    /** A stored memo as the editor writes it: the text, then the given blocks (e.g. "〔img〕a.jpg"). */
    public static Memo memo(String text, String edited, long folderId, String... blocks) {
        StringBuilder html = new StringBuilder("\u3014txt\u3015" + text);
        for (String block : blocks) html.append("\u3014\u2235\u3015").append(block);
        Memo memo = new Memo();
        memo.setTitle("");
        memo.setHtml(html.toString());
        memo.setNote(text);
        memo.setCreated(edited);
        memo.setEdited(edited);
        memo.setReminder("");
        memo.setTag("");
        memo.setBgColor(Utils.COLOR_00C);
        memo.setId((int) Utils.db.CreateMemo(memo, folderId));
        return memo;
    }
}
