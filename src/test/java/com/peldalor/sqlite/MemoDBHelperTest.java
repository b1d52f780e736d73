package com.peldalor.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldalor.AppState;
import com.peldalor.sqlite.helper.MemoDBHelper;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.sqlite.table.Tag;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MemoDBHelperTest {

    private MemoDBHelper db;

    @Before
    public void setUp() {
        AppState.reset();
        db = Utils.db;
    }

    @Test
    public void memoIsStoredFoundByFolderAndTagTrashedRestoredAndDeleted() {
        long folderId = db.CreateFolder(new Folder(0, "Work", "#55A8B7", 1));
        Tag tag = new Tag();
        tag.setName("plan");
        tag.setColor("#F54D40");
        db.CreateTag(tag);

        Memo memo = new Memo();
        memo.setTitle("Monday");
        memo.setHtml("\u3014txt\u3015<p>call Anna</p>");
        memo.setNote("call Anna");
        memo.setCreated("2026-12-17 09:30");
        memo.setEdited("2026-12-17 09:30");
        memo.setReminder("");
        memo.setTag("\u2015plan\u2015");
        memo.setBgColor("color_00c");
        long id = db.CreateMemo(memo, folderId);

        assertEquals("Monday", db.getMemo(id).getTitle());
        assertEquals(1, db.getAllMemoListByFolder(folderId, true).size());
        assertEquals("Work", db.getMemoFolder(id).getName());
        assertEquals(1, db.fetchAllMemoByTags(new ArrayList<>(Collections.singletonList("plan")), " OR ", true).size());
        assertEquals(0, db.fetchAllMemoByTags(new ArrayList<>(Collections.singletonList("pla")), " OR ", true).size());

        Memo stored = db.getMemo(id);
        stored.setTrashed(1);
        db.updateMemo(stored);
        assertEquals(1, db.getAllMemoTrashedCount());
        assertEquals(0, db.getAllMemoListByFolder(folderId, true).size());

        stored.setTrashed(0);
        db.updateMemo(stored);
        assertEquals(0, db.getAllMemoTrashedCount());
        assertEquals(1, db.getAllMemoListByFolder(folderId, true).size());

        db.deleteMemo(stored);
        assertNull(db.getMemo(id));
        assertEquals(0, db.getAllMemoCountByFolder(folderId));
    }
}
