/*
 * Tests the main screen launched as the launcher would start it: the first start's default folder
 * and calendar page, a saved draft reopening in the editor, the one-time update notes, each drawer
 * item's target screen and request code, picking a cover photo from the gallery, and the two ways
 * back exits the app. Started activities are not run; each is taken from the shadow with next and
 * checked by class, extras and request code, and answers are fed back with receiveResult.
 */
package com.peldalor.popmemo;

import static com.peldalor.popmemo.MainScreen.click;
import static com.peldalor.popmemo.MainScreen.launch;
import static com.peldalor.popmemo.MainScreen.nav;
import static com.peldalor.popmemo.MainScreen.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldalor.dialog.AdDialog;
import com.peldalor.dialog.InfoDialog;
import com.peldalor.group.GroupFavoriteActivity;
import com.peldalor.group.GroupFolderActivity;
import com.peldalor.group.GroupReminderActivity;
import com.peldalor.group.GroupTagActivity;
import com.peldalor.group.GroupTodoActivity;
import com.peldalor.group2.SearchActivity;
import com.peldalor.group2.TrashActivity;
import com.peldalor.folder.FolderAddActivity;
import com.peldalor.lib.louvre.home.GalleryActivity;
import com.peldalor.memo.MemoAddActivity;
import com.peldalor.nav.SettingsActivity;
import com.peldalor.sqlite.table.Tag;
import com.peldalor.tag.TagAddActivity;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A phone-sized screen at xxhdpi, so the drawer and its lists are laid out at a real size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PopMemoActivityTest {

    @Before
    public void setUp() {
        MainScreen.reset();
    }

    @Test
    public void firstStartMakesTheDefaultFolderAndCoverAndOpensTheCalendarPage() {
        PopMemoActivity main = launch();

        // The first start leaves exactly one folder, id 1, stored as the default and given a
        // cover.
        assertEquals(1, Utils.db.getAllFolderCount());
        assertEquals(1, Utils.db.getFirstFolderPos().getId());
        assertEquals(1, Utils.prefs.getInt("defaultFolderId", 0));
        assertNotNull(Utils.db.getCover(1L));
        assertEquals(View.VISIBLE, main.findViewById(R.id.calendarView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.listView).getVisibility());
        // A fresh install stores the version without the update notes, and no editor opens.
        assertEquals(62, Utils.prefs.getInt("version", 0));
        assertFalse(ShadowDialog.getLatestDialog() instanceof InfoDialog);
        // Nothing was started, since there is no saved draft.
        assertNull(next(main));
    }

    @Test
    public void aSavedDraftReopensInTheEditorAndAnUpdateShowsItsNotesOnce() {
        // A leftover editor state in the savedState file: mode 10 and some HTML text.
        RuntimeEnvironment.getApplication().getSharedPreferences("savedState", Context.MODE_PRIVATE)
                .edit().putInt("mode", 10).putString("html", "\u3014txt\u3015draft").commit();
        // Version 61 is below the app's current 62, so the update notes are due.
        Utils.savePrefs("version", 61);

        PopMemoActivity main = launch();
        ShadowActivity.IntentForResult editor = next(main);
        assertEquals(MemoAddActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(10, editor.intent.getIntExtra("memo_mode", 0));
        // The draft reopens in mode 10 under request 100, the same code the drawer's add-memo item
        // uses.
        assertEquals(100, editor.requestCode);
        Dialog notes = ShadowDialog.getLatestDialog();
        assertTrue(notes instanceof InfoDialog && notes.isShowing());
        assertEquals(62, Utils.prefs.getInt("version", 0));

        // Forgetting the last dialog and clearing the draft lets the second launch show that the
        // notes, now recorded as seen by version 62, do not come back.
        ShadowDialog.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("savedState", Context.MODE_PRIVATE).edit().clear().commit();
        PopMemoActivity again = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(next(again));
    }

    @Test
    public void everyDrawerItemOpensItsScreen() {
        Utils.savePrefs(Utils.REMOVE_ADS, true);
        Utils.savePrefs("RESULT_PASSWORD", "1234");
        Tag tag = new Tag();
        tag.setName("work");
        tag.setColor("FF7473");
        tag.setPosition(0);
        Utils.db.CreateTag(tag);
        PopMemoActivity main = launch();

        // Each row holds the drawer item id, the activity it must start and its request code. With
        // a password saved, the lock item opens the secret group under 107, unlike the keypad
        // request 4003 seen in LoginActivityTest when no code exists.
        Object[][] items = {
                {R.id.nav_add_memo, MemoAddActivity.class, 100},
                {R.id.nav_search, SearchActivity.class, 205},
                {R.id.nav_favorite, GroupFavoriteActivity.class, 103},
                {R.id.nav_reminder, GroupReminderActivity.class, 103},
                {R.id.nav_checkbox, GroupTodoActivity.class, 103},
                {R.id.nav_lock, com.peldalor.secret.GroupSecretActivity.class, 107},
                {R.id.nav_trash, TrashActivity.class, 109},
                {R.id.nav_add_folder, FolderAddActivity.class, 101},
                {R.id.nav_add_tag, TagAddActivity.class, 102},
                {R.id.nav_settings, SettingsActivity.class, 110},
        };
        for (Object[] item : items) {
            nav(main, (Integer) item[0]);
            // next removes the intent it returns, so each pass sees only the screen its own tap
            // started.
            ShadowActivity.IntentForResult started = next(main);
            assertEquals(((Class<?>) item[1]).getName(), started.intent.getComponent().getClassName());
            // item[2] is a boxed Integer, so it compares equal to the autoboxed int request code.
            assertEquals(item[2], started.requestCode);
        }

        // The list page and back to the calendar.
        nav(main, R.id.nav_list);
        assertEquals(View.VISIBLE, main.findViewById(R.id.listView).getVisibility());
        // currentView 1 marks the list page.
        assertEquals(1, Utils.currentView);
        nav(main, R.id.nav_calendar);
        assertEquals(View.VISIBLE, main.findViewById(R.id.calendarView).getVisibility());

        // The folder list opens the folder's group.
        click(main, R.id.action_nav);
        click(main, R.id.nav_folder);
        RecyclerView folders = main.findViewById(R.id.nav_folderList);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_folderList_layout).getVisibility());
        // The first folder row is the default folder, so its group opens with folder_id 1.
        click(folders.getChildAt(0));
        ShadowActivity.IntentForResult group = next(main);
        assertEquals(GroupFolderActivity.class.getName(), group.intent.getComponent().getClassName());
        assertEquals(1, group.intent.getIntExtra("folder_id", 0));

        // A tag picked in the tag list opens the group of that tag.
        click(main, R.id.nav_tag);
        // Tag 0 is the "work" tag created above; tapping it selects it, and view memo then opens
        // the group for the selected tags.
        click(((com.peldalor.lib.tagview.TagContainerLayout) main.findViewById(R.id.nav_tagContaniner)).getTagView(0));
        click(main, R.id.nav_view_memo);
        ShadowActivity.IntentForResult tags = next(main);
        assertEquals(GroupTagActivity.class.getName(), tags.intent.getComponent().getClassName());
        assertEquals("work", tags.intent.getStringArrayListExtra("tags").get(0));
    }

    @Test
    public void theCoverPhotoIsPickedFromTheGalleryAndStored() throws Exception {
        // Media grants for the gallery path; the picked file is three arbitrary bytes in the cache
        // folder, so the check below must find a separate file under the photo folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        PopMemoActivity main = launch();

        click(main, R.id.action_nav);
        // The small avatar toggles the cover view: this tap opens it, the later one closes it.
        click(main, R.id.nav_avatar_s);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_cover_view).getVisibility());
        click(main, R.id.nav_cover_photo);
        ShadowActivity.IntentForResult gallery = next(main);
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        ArrayList<Uri> selection = new ArrayList<>();
        selection.add(Uri.fromFile(picked));
        // The gallery's answer lists the picked URIs under extra.SELECTION.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("extra.SELECTION", selection));
        // Leaving the cover view keeps the photo.
        click(main, R.id.nav_avatar_s);

        // The cover keeps a file name relative to the photo folder, ending in .jpg.
        String avatar = Utils.db.getCover(1L).getAvatar();
        assertTrue(avatar.endsWith(".jpg"));
        assertTrue(new File(PathUtils.DIRECTORY_PHOTO + avatar).exists());
    }

    @Test
    public void exitAsksAFreeUserThroughTheAdDialog() {
        PopMemoActivity main = launch();
        click(main, R.id.action_nav);
        // With the drawer open, back only closes the drawer and asks nothing.
        MainScreen.back(main);
        assertFalse(main.isOpenDrawer());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AdDialog);

        // A second back with the drawer shut shows the ad dialog to a free user.
        main.getOnBackPressedDispatcher().onBackPressed();
        MainScreen.idle(100);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad instanceof AdDialog);
        // The stand-in serves no ad, so the exit button shows.
        View exit = ad.findViewById(R.id.positive);
        assertEquals(View.VISIBLE, exit.getVisibility());
        assertFalse(main.isFinishing());
        exit.performClick();
        assertTrue(main.isFinishing());
        // Nothing changed, so no local backup was written.
        assertEquals(0, new File(PathUtils.DIRECTORY_BACKUP).list().length);
    }

    @Test
    public void exitAsksAPremiumUserForASecondBack() {
        Utils.savePrefs(Utils.REMOVE_ADS, true);
        PopMemoActivity main = launch();
        // Without ads, the first back only arms the exit and shows no dialog, and a second back
        // 500 ms later finishes the screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(main.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        MainScreen.idle(500);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }
}
