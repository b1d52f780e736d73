/*
 * Stores memos, folders, tags and covers in one SQLite database, building SQL strings for each
 * query and mapping cursor rows back to Memo, Folder, Tag and Cover objects. A single helper and
 * one writable SQLiteDatabase are kept in static fields, and getInstance or reInstance must run
 * first because nearly all methods query that shared handle. Memos reach folders through the
 * memo_folder link table, which CreateMemo, updateMemo and deleteMemo write alongside the memo
 * row. The memo_trashed value splits memos into three sets: 0 for the ordinary lists and counts, 1
 * for the trash methods and 2 for the Secret methods. Tag filters match LIKE patterns against the
 * memo_tag text, and ORDER BY bodies come from the getOrder overloads and getCheckboxOrder.
 */
package com.peldalor.sqlite.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.peldalor.sqlite.table.Cover;
import com.peldalor.sqlite.table.Folder;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.sqlite.table.Tag;
import com.peldalor.utils.HtmlUtils;
import com.peldalor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Subclasses SQLiteOpenHelper so the framework runs onCreate for a new file, onUpgrade when the
 * file's version is lower than DATABASE_VERSION, and onOpen on each open; the query methods then
 * work on the static db handle instead of calling getWritableDatabase each time.
 */
public class MemoDBHelper extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "popmemodb";

    // Table Names
    private static final String TABLE_MEMO = "memo";
    private static final String TABLE_FOLDER = "folder";
    /**
     * Link table between memos and folders: each row holds one memo id and one folder id.
     * CreateMemo inserts a row for a new memo, updateMemo(memo, folderId) rewrites the folder of
     * that memo's rows, and deleteMemo removes them.
     */
    private static final String TABLE_MEMO_FOLDER = "memo_folder";
    private static final String TABLE_TAG = "tag";
    private static final String TABLE_COVER = "cover";
    /**
     * Scratch table used only inside the version-1 branch of onUpgrade, where it is created,
     * filled, read back and dropped in the same pass.
     */
    private static final String TEMP_TABLE_MEMO_01 = "temp_memo_01";

    // Memo folder column names
    private static final String KEY_MEMO_ID = "key_memo_id";
    private static final String KEY_FOLDER_ID = "key_folder_id";
    /**
     * Primary key of the link rows; every lookup in this class goes through KEY_MEMO_ID and
     * KEY_FOLDER_ID instead.
     */
    private static final String KEY_MEMO_FOLDER_ID = "key_memo_folder_id";

    private static final String COLUMN_MEMO_ID = "memo_id";
    private static final String COLUMN_MEMO_TITLE = "memo_title";
    private static final String COLUMN_MEMO_HTML = "memo_html";
    private static final String COLUMN_MEMO_NOTE = "memo_note";
    /**
     * Created and edited times are TEXT. Sorting and filters wrap them in DATETIME(), DATE() and
     * strftime(), so a stored value must be in a form SQLite's date functions parse, such as
     * 'YYYY-MM-DD HH:MM:SS'; an unparseable value makes those functions return NULL, so the row
     * never matches a month or day filter.
     */
    private static final String COLUMN_MEMO_CREATED = "memo_created";
    private static final String COLUMN_MEMO_EDITED = "memo_edited";
    /**
     * Reminder time as TEXT; a NULL or empty string means no reminder, since the reminder lists
     * and counts exclude both. getAllMemoBootReminder passes it to DATETIME(), so it needs a
     * format SQLite can parse.
     */
    private static final String COLUMN_MEMO_REMINDER = "memo_reminder";
    private static final String COLUMN_MEMO_TAG = "memo_tag";
    /**
     * getMemoPhotos and getAllMemoPhotos read this value as a colon-separated list and split it on
     * ':'; a value "x:y" yields the two entries x and y.
     */
    private static final String COLUMN_MEMO_BGCOLOR = "memo_bgColor";
    /**
     * Favorite flag tested for 1; getAllMemoPhotos with sort 1 lists favorite rows before the
     * rest.
     */
    private static final String COLUMN_MEMO_FAVORITE = "memo_favorite";
    /**
     * Pinned flag; 1 places a memo in the pinned group. The ordering clauses can put pinned = 1
     * rows first, and the Month*Count methods exclude pinned rows while the Pinned*Count methods
     * count only them.
     */
    private static final String COLUMN_MEMO_PINNED = "memo_pinned";
    /**
     * State value rather than a plain flag: 0 rows feed the ordinary lists and counts, 1 rows the
     * trash methods, and 2 rows the Secret methods. getMemo, fetchMemobyTag,
     * getAllMemoBootReminder, getAllPhotoList, getAllAudioList and getExistingMemos apply no
     * filter on it.
     */
    private static final String COLUMN_MEMO_TRASHED = "memo_trashed";

    /**
     * Column name as stored in existing database files; changing the text would make queries look
     * for a column those files do not have.
     */
    private static final String COLUMN_FOLDER_ID = "foler_id";
    private static final String COLUMN_FOLDER_NAME = "folder_name";
    private static final String COLUMN_FOLDER_COLOR = "folder_color";
    /**
     * Display order of folders: getAllFolderPos and getFirstFolderPos sort by it ascending and
     * break ties on the folder id.
     */
    private static final String COLUMN_FOLDER_POSITION = "folder_position";

    private static final String COLUMN_TAG_ID = "tag_id";
    private static final String COLUMN_TAG_NAME = "tag_name";
    private static final String COLUMN_TAG_COLOR = "tag_color";
    /**
     * Display order of tags; getAllTagPos sorts by it with the tag id as tiebreaker, and
     * getTagByPos looks a tag up by this value.
     */
    private static final String COLUMN_TAG_POSITION = "tag_position";

    private static final String COLUMN_COVER_ID = "cover_id";
    /**
     * Text stored per cover; getAllPhotoList adds each non-empty one to its list of photo names.
     */
    private static final String COLUMN_COVER_AVATA = "cover_avata";

    // Memo table create statement
    private static final String CREATE_TABLE_MEMO_01 = "CREATE TABLE IF NOT EXISTS " + TABLE_MEMO
            + "(" + COLUMN_MEMO_ID + " INTEGER PRIMARY KEY,"
            + COLUMN_MEMO_TITLE + " TEXT,"
            + COLUMN_MEMO_HTML + " TEXT,"
            + COLUMN_MEMO_NOTE + " TEXT,"
            + COLUMN_MEMO_CREATED + " TEXT,"
            + COLUMN_MEMO_EDITED + " TEXT,"
            + COLUMN_MEMO_REMINDER + " TEXT,"
            + COLUMN_MEMO_TAG + " TEXT,"
            + COLUMN_MEMO_BGCOLOR + " TEXT,"
            + COLUMN_MEMO_FAVORITE + " INTEGER,"
            + COLUMN_MEMO_PINNED + " INTEGER,"
            + COLUMN_MEMO_TRASHED + " INTEGER)";

    private static final String CREATE_TABLE_MEMO = "CREATE TABLE IF NOT EXISTS " + TABLE_MEMO
            + "(" + COLUMN_MEMO_ID + " INTEGER PRIMARY KEY,"
            + COLUMN_MEMO_TITLE + " TEXT,"
            + COLUMN_MEMO_HTML + " TEXT,"
            + COLUMN_MEMO_NOTE + " TEXT,"
            + COLUMN_MEMO_CREATED + " TEXT,"
            + COLUMN_MEMO_EDITED + " TEXT,"
            + COLUMN_MEMO_REMINDER + " TEXT,"
            + COLUMN_MEMO_TAG + " TEXT,"
            + COLUMN_MEMO_BGCOLOR + " TEXT,"
            + COLUMN_MEMO_FAVORITE + " INTEGER,"
            + COLUMN_MEMO_TRASHED + " INTEGER)";

    // Folder table create statement
    private static final String CREATE_TABLE_FOLDER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_FOLDER + "(" + COLUMN_FOLDER_ID + " INTEGER PRIMARY KEY,"
            + COLUMN_FOLDER_NAME + " TEXT,"
            + COLUMN_FOLDER_COLOR + " TEXT,"
            + COLUMN_FOLDER_POSITION + " INTEGER)";

    // Memo Folder table create statement
    private static final String CREATE_TABLE_MEMO_FOLDER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_MEMO_FOLDER + "(" + KEY_MEMO_FOLDER_ID + " INTEGER PRIMARY KEY,"
            + KEY_MEMO_ID + " INTEGER,"
            + KEY_FOLDER_ID + " INTEGER)";

    // Tag table create statement
    private static final String CREATE_TABLE_TAG = "CREATE TABLE IF NOT EXISTS "
            + TABLE_TAG + "(" + COLUMN_TAG_ID + " INTEGER PRIMARY KEY,"
            + COLUMN_TAG_NAME + " TEXT,"
            + COLUMN_TAG_COLOR + " TEXT,"
            + COLUMN_TAG_POSITION + " INTEGER)";

    // Cover table create statement
    private static final String CREATE_TABLE_COVER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_COVER + "(" + COLUMN_COVER_ID + " INTEGER PRIMARY KEY,"
            + COLUMN_COVER_AVATA + " TEXT)";

    /**
     * Process-wide helper created lazily by getInstance and replaced by reInstance.
     */
    private static MemoDBHelper instance;
    /**
     * Shared writable handle that nearly every method queries. Only getInstance and reInstance set
     * it, so until one of them has run it is null and those methods throw NullPointerException.
     */
    private static SQLiteDatabase db;

    /**
     * Returns the existing helper or, on the first call, builds one and opens the writable
     * database, which is when the framework runs onCreate or onUpgrade. Later calls ignore the
     * context and reuse the same instance and handle.
     */
    public static MemoDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MemoDBHelper(context);
            db = instance.getWritableDatabase();
        }

        return instance;
    }

    /**
     * Closes the current handle if a helper exists, then builds a new helper and opens a fresh
     * writable handle, so the framework's create, upgrade and open callbacks run again against
     * whatever file is now at the database path.
     */
    public static MemoDBHelper reInstance(Context context) {

        if (instance != null) {
            db.close();
            instance = null;
        }

        instance = new MemoDBHelper(context);
        db = instance.getWritableDatabase();

        return instance;
    }

    /**
     * Path of the open database file, read from the shared handle; getInstance or reInstance must
     * have run first.
     */
    public static String getDatabasePath() {
        return db.getPath();
    }

    /**
     * Only configures the helper; nothing is opened and the static db is left as it is, so a
     * helper made this way still relies on getInstance or reInstance for its queries.
     */
    public MemoDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when no database file exists yet. The drops clear any leftover tables before the
     * creates run, and the memo table is built from CREATE_TABLE_MEMO_01, the layout that has the
     * pinned column.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // execute create table
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMO_FOLDER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COVER);

        db.execSQL(CREATE_TABLE_MEMO_01);
        db.execSQL(CREATE_TABLE_FOLDER);
        db.execSQL(CREATE_TABLE_MEMO_FOLDER);
        db.execSQL(CREATE_TABLE_TAG);
        db.execSQL(CREATE_TABLE_COVER);
    }

    @Override
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
        // Keeps the database in rollback-journal mode instead of write-ahead logging, so committed
        // data lives in the single file getDatabasePath returns with no separate -wal file beside
        // it.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version-1 file is migrated: the memo rows are copied into a temp table with the
        // version-1 layout, the memo table is dropped and recreated from CREATE_TABLE_MEMO_01, and
        // the rows come back with pinned set to 0. SQLiteOpenHelper runs onUpgrade inside a
        // transaction, so a failure in any step rolls the whole rebuild back.
        if (oldVersion == 1) {
            // create temp table
            db.execSQL("CREATE TABLE " + TEMP_TABLE_MEMO_01
                    + "(" + COLUMN_MEMO_ID + " INTEGER PRIMARY KEY,"
                    + COLUMN_MEMO_TITLE + " TEXT,"
                    + COLUMN_MEMO_HTML + " TEXT,"
                    + COLUMN_MEMO_NOTE + " TEXT,"
                    + COLUMN_MEMO_CREATED + " TEXT,"
                    + COLUMN_MEMO_EDITED + " TEXT,"
                    + COLUMN_MEMO_REMINDER + " TEXT,"
                    + COLUMN_MEMO_TAG + " TEXT,"
                    + COLUMN_MEMO_BGCOLOR + " TEXT,"
                    + COLUMN_MEMO_FAVORITE + " INTEGER,"
                    + COLUMN_MEMO_TRASHED + " INTEGER)");
            // copy data from org to temp
            String query = "INSERT INTO " + TEMP_TABLE_MEMO_01
                    + " SELECT " + COLUMN_MEMO_ID + ", "
                    + COLUMN_MEMO_TITLE + ", "
                    + COLUMN_MEMO_HTML + ", "
                    + COLUMN_MEMO_NOTE + " , "
                    + COLUMN_MEMO_CREATED + ", "
                    + COLUMN_MEMO_EDITED + ", "
                    + COLUMN_MEMO_REMINDER + ", "
                    + COLUMN_MEMO_TAG + ", "
                    + COLUMN_MEMO_BGCOLOR + ", "
                    + COLUMN_MEMO_FAVORITE + ", "
                    + COLUMN_MEMO_TRASHED
                    + " FROM " + TABLE_MEMO;
            // INSERT ... SELECT without a column list maps values by position, so the SELECT list
            // must follow the temp table's column order exactly.
            db.execSQL(query);
            // delete the original table
            db.execSQL("DROP TABLE " + TABLE_MEMO);
            // create new table
            db.execSQL(CREATE_TABLE_MEMO_01);

            // copy data from temp to new
            query = "INSERT INTO " + TABLE_MEMO
                    + " SELECT " + COLUMN_MEMO_ID + ", "
                    + COLUMN_MEMO_TITLE + ", "
                    + COLUMN_MEMO_HTML + ", "
                    + COLUMN_MEMO_NOTE + " , "
                    + COLUMN_MEMO_CREATED + ", "
                    + COLUMN_MEMO_EDITED + ", "
                    + COLUMN_MEMO_REMINDER + ", "
                    + COLUMN_MEMO_TAG + ", "
                    + COLUMN_MEMO_BGCOLOR + ", "
                    + COLUMN_MEMO_FAVORITE + ", "
                    + "0, "
                    + COLUMN_MEMO_TRASHED
                    + " FROM " + TEMP_TABLE_MEMO_01;
            // The literal 0 sits between favorite and trashed, matching the pinned column's
            // position in CREATE_TABLE_MEMO_01, so every migrated memo starts unpinned; moving it
            // would shift trashed values into the wrong column.
            db.execSQL(query);
            // delete temp table
            db.execSQL("DROP TABLE " + TEMP_TABLE_MEMO_01);
        }

    }

    // ------------------------ "Memo" table methods ----------------//
    public long CreateMemo(Memo memo, long folderId) {
        ContentValues values;
        long memo_id;

        // insert row
        values = setValuesMemo(memo);
        // insert returns the new row id, or -1 when the insert fails; that id then goes into the
        // memo_folder link row, and the two writes run as separate statements with no transaction
        // around them.
        memo_id = db.insert(TABLE_MEMO, null, values);
        // assigning the memo to its folder
        createMemoFolder(memo_id, folderId);

        return memo_id;
    }

    /**
     * Updates the memo row by id, then moves its link rows to folderId. The result reflects only
     * the memo update; if the memo has no link row, updateMemoFolder changes nothing and no link
     * is created.
     */
    public boolean updateMemo(Memo memo, long folderId) {
        ContentValues values = setValuesMemo(memo);
        long memo_id = memo.getId();
        // updating row
        int i = db.update(TABLE_MEMO, values, COLUMN_MEMO_ID + " = ?",
                new String[]{String.valueOf(memo_id)});

        updateMemoFolder(memo_id, folderId);

        return i!=0;
    }

    /**
     * Same memo row update without touching the folder link; true when a row with the memo's id
     * existed.
     */
    public boolean updateMemo(Memo memo){
        ContentValues values = setValuesMemo(memo);
        long memo_id = memo.getId();
        // updating row
        int i = db.update(TABLE_MEMO, values, COLUMN_MEMO_ID + " = ?",
                new String[]{String.valueOf(memo_id)});

        return i!=0;
    }

    /**
     * Deletes the memo row and then every link row for its id; the result is true when the memo
     * row existed, and the link removal runs either way.
     */
    public boolean deleteMemo(Memo memo) {
        long memo_id = memo.getId();
        // delete row
        int i = db.delete(TABLE_MEMO, COLUMN_MEMO_ID + " = ?",
                new String[]{String.valueOf(memo_id)});
        // delete folder assignment
        deleteMemoFolder(memo_id);
        return i!=0;
    }

    public Memo getMemo(long memo_id) {
        Memo memo = null;
        // memo_id is a long, so concatenation puts a plain number literal into the SQL. Returns
        // null when no row has that id.
        String selectQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_ID + " = " + memo_id;
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            memo = getColumnMemo(c);
        }
        if (c != null) c.close();
        return memo;
    }

    /**
     * Non-trashed memos ordered by getOrder(sort, order): sort 1 by created time, 2 by note text,
     * any other value by edited time, optionally after pinned-first grouping.
     */
    public ArrayList<Memo> getAllMemoList(int sort, int order) {
        ArrayList<Memo> memos = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY " + getOrder(sort, order);
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memos;
    }

    /**
     * Same filter as getAllMemoList but ordered by the single-argument getOrder, which always puts
     * pinned rows first, and cut to the first 100 rows after ordering.
     */
    public ArrayList<Memo> getAllMemoLimit(int sort) {
        ArrayList<Memo> memos = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY " + getOrder(sort) + " LIMIT 100";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memos;
    }

    /**
     * pageYearMonth must look like strftime '%Y-%m' output, a four-digit year, a dash and a
     * two-digit month, for the equality to match. sort 1 filters and orders by created time, any
     * other value by edited time; order 0 sorts oldest first with ids ascending as tiebreak, any
     * other value newest first.
     */
    public ArrayList<Memo> getAllMemoForYearMonth(String pageYearMonth, int sort, int order) {
        ArrayList<Memo> memos = new ArrayList<>();
        String date;
        if(sort == 1)
            date = COLUMN_MEMO_CREATED;
        else
            date = COLUMN_MEMO_EDITED;
        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 0" +
                " AND strftime('%Y-%m', " + date + ") = '" + pageYearMonth + "'" +
                " ORDER BY DATETIME(" + date + ") ";

        if (order == 0)
            selectQuery += "ASC, "+COLUMN_MEMO_ID+" ASC";
        else
            selectQuery += "DESC, "+COLUMN_MEMO_ID+" DESC";

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memos;
    }

    /**
     * calendarYearDay must match '%Y-%m-%d' output. The filter uses created time for sort 1 and
     * edited time otherwise, while ordering comes from getOrder(sort), so sort 2 filters by edited
     * day but orders by note text with pinned rows first.
     */
    public ArrayList<Memo> getAllMemoForDate(String calendarYearDay, int sort) {
        ArrayList<Memo> memos = new ArrayList<>();
        String date;
        if(sort == 1)
            date = COLUMN_MEMO_CREATED;
        else
            date = COLUMN_MEMO_EDITED;
        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 0" +
                " AND strftime('%Y-%m-%d', " + date + ") = '" + calendarYearDay + "'" +
                " ORDER BY " + getOrder(sort);
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memos;
    }

    /**
     * Looks up one non-trashed memo and splits its bgColor value on ':'. A missing or trashed
     * memo, or a NULL or empty value, gives an empty list rather than null.
     */
    public ArrayList<String> getMemoPhotos(long memoId){
        String selectQuery = "SELECT * FROM " + TABLE_MEMO +
                " WHERE " + COLUMN_MEMO_ID + " = " + memoId +
                " AND " + COLUMN_MEMO_TRASHED + " = 0";
        Cursor c = db.rawQuery(selectQuery, null);

        Memo memo = null;
        if (c != null && c.moveToFirst()) {
            memo = getColumnMemo(c);
        }
        if (c != null) c.close();

        ArrayList<String> photos = new ArrayList<>();
        if(memo==null || TextUtils.isEmpty(memo.getBgColor()))
            return photos;

        String bgColor = memo.getBgColor();
        Collections.addAll(photos, bgColor.split(":"));
        return photos;
    }

    /**
     * Collects the colon-separated bgColor values of all non-trashed memos and flattens them into
     * one list. sort 1 puts favorites first; getOrder(order) then adds pinned-first grouping and
     * sorts by created time for order 1, note text for 2, or edited time for other values.
     */
    public ArrayList<String> getAllMemoPhotos(int sort, int order) {
        ArrayList<String> images = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_TRASHED + " = 0";
        if (sort == 1)
            selectQuery += " ORDER BY CASE WHEN " + COLUMN_MEMO_FAVORITE + " = 1 THEN 1 ELSE 2 END, ";
        else
            selectQuery += " ORDER BY ";
        selectQuery += getOrder(order);

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                String photos = getColumnMemo(cursor).getBgColor();
                // Only NULL values are skipped, so an empty string reaches the split and
                // contributes one empty entry, since "".split(":") returns an array holding the
                // empty string.
                if (photos != null)
                    images.add(photos);
            } while (cursor.moveToNext());
        }
        cursor.close();

        ArrayList<String> photos = new ArrayList<>();
        for (String image : images)
            Collections.addAll(photos, image.split(":"));

        return photos;
    }

    /**
     * Trash list: rows with trashed = 1, newest edit first with id descending as tiebreak; no
     * pinned grouping applies.
     */
    public ArrayList<Memo> getAllMemoTrashed() {
        ArrayList<Memo> memos = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 1"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") DESC, "+COLUMN_MEMO_ID+" DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memos;
    }

    /**
     * Returns each distinct created (sort 1) or edited (any other sort) string of non-trashed
     * memos, in the order SQLite yields rows since the query has no ORDER BY. Strings are compared
     * whole, so two memos edited at different seconds of the same day give two entries.
     */
    public ArrayList<String> getAllPointList(int sort) {
        ArrayList<String> pointList = new ArrayList<>();

        String selectQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE " + COLUMN_MEMO_TRASHED + " = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                String point;
                if(sort == 1)
                    point = cursor.getString(cursor.getColumnIndex(COLUMN_MEMO_CREATED));
                else
                    point = cursor.getString(cursor.getColumnIndex(COLUMN_MEMO_EDITED));

                // ArrayList.contains also matches null, so a NULL timestamp appears at most once;
                // first-seen order is kept.
                if(!pointList.contains(point))
                    pointList.add(point);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return pointList;
    }

    /**
     * Non-trashed memos with a non-empty tag. getOrder(desc) sorts edited time ascending when desc
     * is true and descending when false, after optional pinned-first grouping.
     */
    public ArrayList<Memo> getAllMemoTag(boolean desc) {
        ArrayList<Memo> memos = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TAG + " IS NOT NULL"
                + " AND " + COLUMN_MEMO_TAG + " != ''"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY " + getOrder(desc);

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memos;
    }

    public ArrayList<Memo> fetchMemobyTag(String tag) {
        if(TextUtils.isEmpty(tag))
            return null;

        ArrayList<Memo> memos = new ArrayList<>();
        // Doubling single quotes keeps the tag inside the SQL string literal, so it's becomes
        // it''s.
        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TAG + " like '%" + tag.replace("'", "''") + "%'"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") ASC";
        // Opens through getReadableDatabase instead of the static handle; when this helper is the
        // one getInstance built, SQLiteOpenHelper hands back that already open database.
        Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memos;
    }

    public ArrayList<Memo> fetchAllMemoByTags(ArrayList<String> tags , String symbol_tag, boolean desc) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.get(i).replace("'", "''");
            // tags are stored between "―" separators
            if (i != tags.size() - 1) {
                // symbol_tag follows every clause except the last, so no connective is left
                // dangling before the closing parenthesis.
                sb.append(
                        COLUMN_MEMO_TAG + " like" + " '%\u2015"
                        + tag
                        + "\u2015%'"

                + symbol_tag);

            } else {
                sb.append(
                        COLUMN_MEMO_TAG + " like" + " '%\u2015"
                                + tag
                                + "\u2015%'"
                );
            }
        }

        ArrayList<Memo> memos = new ArrayList<>();
        String order = getOrder(desc);
        // The tag group is parenthesised so an OR connective cannot bind with the trashed
        // condition; only non-trashed memos are returned, ordered by getOrder(desc).
        String selectQuery = "SELECT * FROM "
                + TABLE_MEMO
                + " WHERE " +"(" + sb + ")"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY " + order;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return memos;
    }

    /**
     * Counts tagged, non-trashed, unpinned memos edited in pageYearMonth ('%Y-%m' form). Together
     * with getPinnedAllTagCount it splits tagged memos into unpinned ones per month and pinned
     * ones regardless of month.
     */
    public int getMonthAllTagCount(String pageYearMonth) {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TAG + " IS NOT NULL"
                + " AND " + COLUMN_MEMO_TAG + " != ''"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " AND " + COLUMN_MEMO_PINNED + " = 0" +
                " AND strftime('%Y-%m', " + COLUMN_MEMO_EDITED + ") = '" + pageYearMonth + "'";

        Cursor cursor = db.rawQuery(selectQuery, null);
        // COUNT(*) always returns exactly one row, even on an empty table, so moveToFirst succeeds
        // and column 0 holds the count.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Pinned counterpart of getMonthAllTagCount, with no date filter.
     */
    public int getPinnedAllTagCount() {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TAG + " IS NOT NULL"
                + " AND " + COLUMN_MEMO_TAG + " != ''"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " AND " + COLUMN_MEMO_PINNED + " = 1";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Tag-filtered form of getMonthAllTagCount: the clauses are built as in fetchAllMemoByTags,
     * then only unpinned, non-trashed memos edited in pageYearMonth are counted.
     */
    public int getMonthTagCount(ArrayList<String> folderTagIds, String pageYearMonth, String symbol_tag) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < folderTagIds.size(); i++) {
            String tag = folderTagIds.get(i).replace("'", "''");
            if (i != folderTagIds.size() - 1) {
                sb.append(
                        COLUMN_MEMO_TAG + " like" + " '%\u2015"
                                + tag
                                + "\u2015%'"

                                + symbol_tag);

            } else {
                sb.append(
                        COLUMN_MEMO_TAG + " like" + " '%\u2015"
                                + tag
                                + "\u2015%'"
                );
            }
        }
        String selectQuery =
                "SELECT COUNT(*) FROM "
                        + TABLE_MEMO
                        + " WHERE " +"(" + sb + ")"
                        + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                        + " AND " + COLUMN_MEMO_PINNED + " = 0"
                        + " AND strftime('%Y-%m', " + COLUMN_MEMO_EDITED + ") = '" + pageYearMonth + "'";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Pinned counterpart of getMonthTagCount: same tag clauses, no month filter.
     */
    public int getPinnedTagCount(ArrayList<String> folderTagIds, String symbol_tag) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < folderTagIds.size(); i++) {
            String tag = folderTagIds.get(i).replace("'", "''");
            if (i != folderTagIds.size() - 1) {
                sb.append(
                        COLUMN_MEMO_TAG + " like" + " '%\u2015"
                                + tag
                                + "\u2015%'"

                                + symbol_tag);

            } else {
                sb.append(
                        COLUMN_MEMO_TAG + " like" + " '%\u2015"
                                + tag
                                + "\u2015%'"
                );
            }
        }
        String selectQuery =
                "SELECT COUNT(*) FROM "
                        + TABLE_MEMO
                        + " WHERE " +"(" + sb + ")"
                        + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                        + " AND " + COLUMN_MEMO_PINNED + " = 1";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Renames a tag inside memo texts. SQLite replace() substitutes every occurrence of tagName
     * within memo_tag, the WHERE limits the update to rows containing it, and both names are
     * quote-doubled first; the tag table itself is not changed here.
     */
    public void replaceTagName(String tagName, String newTagName) {
        tagName = tagName.replace("'", "''");
        newTagName = newTagName.replace("'", "''");
        String selectQuery = "UPDATE " + TABLE_MEMO
                + " SET " + COLUMN_MEMO_TAG + " = replace(" + COLUMN_MEMO_TAG + ","
                +"'"+tagName+"'"+ ", "
                +"'"+newTagName+"'"+ ")"
                + " WHERE " + COLUMN_MEMO_TAG + " like "
                + "'%"+tagName+"%'";
        db.execSQL(selectQuery);
    }

    /**
     * Sets memo_tag to '' on rows whose whole value equals symbol_tag, since replacing a string by
     * itself with '' yields the empty string; rows where symbol_tag is only part of the value are
     * untouched.
     */
    public void replaceSeparator(String symbol_tag) {
        String selectQuery = "UPDATE " + TABLE_MEMO
                + " SET " + COLUMN_MEMO_TAG + " = replace(" + COLUMN_MEMO_TAG + ","
                +"'"+symbol_tag+"'"+ ", "+"''"+ ")"
                + " WHERE " + COLUMN_MEMO_TAG + " = "
                + "'"+symbol_tag+"'";
        db.execSQL(selectQuery);
    }

    /**
     * Counts non-trashed memos in pageYearMonth using created time for sort 1 and edited time
     * otherwise; pinned memos are included, unlike the tag, reminder and favorite month counts.
     */
    public int getMonthMemoCount(String pageYearMonth, int sort) {
        String dateField = sort == 1 ? COLUMN_MEMO_CREATED : COLUMN_MEMO_EDITED;
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 0"
                + " AND strftime('%Y-%m', " + dateField + ") = '" + pageYearMonth + "'";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Non-trashed pinned memos across all folders and dates.
     */
    public int getAllPinnedCount() {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 0"
                + " AND " + COLUMN_MEMO_PINNED + " = 1";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public int getAllMemoCount() {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Counts the same rows getAllMemoTrashed lists.
     */
    public int getAllMemoTrashedCount() {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 1";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Builds the ORDER BY body for getAllMemoList. When Utils.isPin() returns true, a CASE key
     * maps pinned rows to 1 and others to 2 so pinned memos come first; order 0 means ascending
     * with id ascending as tiebreak, any other value descending.
     */
    private String getOrder(int sort, int order) {
        String date;
        if (Utils.isPin())
            date = "CASE WHEN " + COLUMN_MEMO_PINNED + " = 1 THEN 1 ELSE 2 END, ";
        else
            date = "";

        String direction;
        if(order == 0)
            direction = "ASC, "+COLUMN_MEMO_ID+" ASC";
        else
            direction = "DESC, "+COLUMN_MEMO_ID+" DESC";

        switch (sort) {
            case 1:
                date += "DATETIME(" + COLUMN_MEMO_CREATED + ") " + direction;
                break;
            case 2:
                // This branch does not use direction, so order has no effect when sort is 2 and
                // notes that compare equal keep SQLite's row order.
                date += COLUMN_MEMO_NOTE + " COLLATE NOCASE";
                break;
            default:
                date += "DATETIME(" + COLUMN_MEMO_EDITED + ") " + direction;
                break;
        }

        return date;
    }

    /**
     * ORDER BY body driven by a boolean: true yields edited time ascending and false descending,
     * each with the memo id in the same direction as tiebreak; pinned-first grouping is prepended
     * when Utils.isPin() returns true.
     */
    private String getOrder(boolean desc) {
        String sort;
        if (Utils.isPin())
            sort = "CASE WHEN " + COLUMN_MEMO_PINNED + " = 1 THEN 1 ELSE 2 END, ";
        else
            sort = "";

        if (desc)
            sort += "DATETIME(" + COLUMN_MEMO_EDITED + ") ASC, "+COLUMN_MEMO_ID+" ASC";
        else
            sort += "DATETIME(" + COLUMN_MEMO_EDITED + ") DESC, "+COLUMN_MEMO_ID+" DESC";

        return sort;

    }

    /**
     * Maps a Memo to insert and update values. The id is left out, so inserts get a new id from
     * SQLite and updates keep the row's key, while every other column, pinned and trashed
     * included, is overwritten on update.
     */
    private ContentValues setValuesMemo(Memo memo) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MEMO_TITLE, memo.getTitle());
        values.put(COLUMN_MEMO_HTML, memo.getHtml());
        values.put(COLUMN_MEMO_NOTE, memo.getNote());
        values.put(COLUMN_MEMO_CREATED, memo.getCreated());
        values.put(COLUMN_MEMO_EDITED, memo.getEdited());
        values.put(COLUMN_MEMO_REMINDER, memo.getReminder());
        values.put(COLUMN_MEMO_TAG, memo.getTag());
        values.put(COLUMN_MEMO_BGCOLOR, memo.getBgColor());
        values.put(COLUMN_MEMO_FAVORITE, memo.getFavorite());
        values.put(COLUMN_MEMO_PINNED, memo.getPinned());
        values.put(COLUMN_MEMO_TRASHED, memo.getTrashed());

        return values;
    }

    /**
     * Reads columns by name, so it also works on joined result sets carrying extra columns as long
     * as the memo columns are present; the id is read with getInt.
     */
    private Memo getColumnMemo(Cursor c) {
        Memo memo = new Memo();
        memo.setId(c.getInt(c.getColumnIndex(COLUMN_MEMO_ID)));
        memo.setTitle((c.getString(c.getColumnIndex(COLUMN_MEMO_TITLE))));
        memo.setHtml((c.getString(c.getColumnIndex(COLUMN_MEMO_HTML))));
        memo.setNote((c.getString(c.getColumnIndex(COLUMN_MEMO_NOTE))));
        memo.setCreated((c.getString(c.getColumnIndex(COLUMN_MEMO_CREATED))));
        memo.setEdited((c.getString(c.getColumnIndex(COLUMN_MEMO_EDITED))));
        memo.setReminder(c.getString(c.getColumnIndex(COLUMN_MEMO_REMINDER)));
        memo.setTag((c.getString(c.getColumnIndex(COLUMN_MEMO_TAG))));
        memo.setBgColor((c.getString(c.getColumnIndex(COLUMN_MEMO_BGCOLOR))));
        memo.setFavorite((c.getInt(c.getColumnIndex(COLUMN_MEMO_FAVORITE))));
        memo.setPinned((c.getInt(c.getColumnIndex(COLUMN_MEMO_PINNED))));
        memo.setTrashed((c.getInt(c.getColumnIndex(COLUMN_MEMO_TRASHED))));

        return memo;
    }
    //------------------------ Folder table methods ----------------//
    public long CreateFolder(Folder folder) {
        long folder_id;
        ContentValues values;
        // insert row
        values = setValuesFolder(folder);
        // Inserts a folder with an id assigned by SQLite and returns it, or -1 when the insert
        // fails.
        folder_id = db.insert(TABLE_FOLDER, null, values);

        return folder_id;
    }

    /**
     * Rewrites name, color and position of the folder with the same id; true when such a row
     * existed.
     */
    public boolean updateFolder(Folder folder) {
        ContentValues values = setValuesFolder(folder);
        long folder_id = folder.getId();
        // updating row
        int i = db.update(TABLE_FOLDER, values, COLUMN_FOLDER_ID + " = ?",
                new String[]{String.valueOf(folder_id)});

        return i!=0;
    }

    /**
     * Removes only the folder row; link rows in memo_folder that point at it remain, and
     * getMemoFolder then falls back to the default folder for those memos.
     */
    public boolean deleteFolder(Folder folder) {
        long folder_id = folder.getId();
        // delete row
        int i = db.delete(TABLE_FOLDER, COLUMN_FOLDER_ID + " = ?",
                new String[]{String.valueOf(folder_id)});

        return i!=0;
    }

    /**
     * All folders in SQLite's own row order; getAllFolderPos gives the display order.
     */
    public ArrayList<Folder> getAllFolder() {
        ArrayList<Folder> folders = new ArrayList<Folder>();
        String selectQuery = "SELECT  * FROM " + TABLE_FOLDER;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Folder folder = getColumnFolder(cursor);

                // adding to folder list
                folders.add(folder);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return folders;
    }

    public ArrayList<Folder> getAllFolderPos() {
        ArrayList<Folder> folders = new ArrayList<Folder>();
        String selectQuery = "SELECT  * FROM " + TABLE_FOLDER
                + " ORDER BY " + COLUMN_FOLDER_POSITION + " ASC, "+COLUMN_FOLDER_ID+" ASC";

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Folder folder = getColumnFolder(cursor);

                // adding to folder list
                folders.add(folder);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return folders;
    }

    public Folder getFolder(long folder_id) {
        Folder folder = null;
        String selectQuery = "SELECT * FROM " + TABLE_FOLDER + " WHERE " + COLUMN_FOLDER_ID + " = " + folder_id;
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            folder = getColumnFolder(c);
        }
        if (c != null) c.close();
        return folder;
    }

    /**
     * Returns the folder with the lowest position, lowest id on ties.
     */
    public Folder getFirstFolderPos() {
        ArrayList<Folder> folders = new ArrayList<Folder>();
        String selectQuery = "SELECT  * FROM " + TABLE_FOLDER
                + " ORDER BY " + COLUMN_FOLDER_POSITION + " ASC, "+COLUMN_FOLDER_ID+" ASC" + " LIMIT 1";

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Folder folder = getColumnFolder(cursor);

                // adding to folder list
                folders.add(folder);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // With no folders the list stays empty and get(0) throws IndexOutOfBoundsException, so at
        // least one folder must exist before this is called.
        return folders.get(0);
    }

    public int getAllFolderCount() {
        String count = "SELECT COUNT(*) FROM " + TABLE_FOLDER;

        Cursor c = db.rawQuery(count, null);
        c.moveToFirst();

        int mCount = c.getInt(0);
        c.close();
        return mCount;
    }

    //------------------------ Memo Folder table methods ----------------//
    public long createMemoFolder(long memoId, long folderId) {
        long id;
        ContentValues values;
        // insert row
        values = new ContentValues();
        values.put(KEY_MEMO_ID, memoId);
        values.put(KEY_FOLDER_ID, folderId);
        // Inserts one link row and returns its id. No uniqueness is declared on the memo id, and
        // updateMemoFolder and deleteMemoFolder act on every row of a memo.
        id = db.insert(TABLE_MEMO_FOLDER, null, values);
        return id;
    }

    /**
     * Moves every link row of memoId to folderId and returns how many rows changed; 0 means the
     * memo had no link row, and none is created.
     */
    public int updateMemoFolder(long memoId, long folderId) {

        ContentValues values = new ContentValues();
        values.put(KEY_FOLDER_ID, folderId);
        // updating row
        int i = db.update(TABLE_MEMO_FOLDER, values,
                KEY_MEMO_ID + " = ?",
                new String[]{String.valueOf(memoId)});

        return i;
    }

    /**
     * Removes every link row of the memo; a memo id with no links leaves the table unchanged.
     */
    public void deleteMemoFolder(long memo_id) {
        // delete row
        db.delete(TABLE_MEMO_FOLDER, KEY_MEMO_ID + " = ?",
                new String[]{String.valueOf(memo_id)});
    }

    /**
     * Joins folder and link rows to find the memo's folder; with several link rows the first row
     * returned is used. When none matches it falls back to getFolder(Utils.getDefaultFolderId()),
     * which returns null if that id is absent too.
     */
    public Folder getMemoFolder(long memoId) {
        Folder folder = null;
        String selectQuery = "SELECT * FROM "
                + TABLE_FOLDER + " tf"
                + ", " + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE tmf." + KEY_MEMO_ID + " = " + memoId
                + " AND tmf." + KEY_FOLDER_ID + " = tf." + COLUMN_FOLDER_ID;

        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            folder = getColumnFolder(c);
        }

        if (folder == null)
            folder = getFolder(Utils.getDefaultFolderId());
        if (c != null) c.close();
        return folder;
    }

    /**
     * Non-trashed memos linked to folder_id, ordered by getOrder(desc). The join returns memo and
     * link columns together, and getColumnMemo picks the memo ones by name.
     */
    public ArrayList<Memo> getAllMemoListByFolder(long folder_id, boolean desc) {

        ArrayList<Memo> memos = new ArrayList<Memo>();
        String selectQuery = "SELECT * FROM "
                + TABLE_MEMO + " tm"
                + ", " + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE tmf." + KEY_FOLDER_ID + " = " + folder_id
                + " AND tmf." + KEY_MEMO_ID + " = tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_TRASHED + " = 0";

        selectQuery += " ORDER BY " + getOrder(desc);

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);

                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memos;
    }

    /**
     * Counts the same set getAllMemoListByFolder returns.
     */
    public int getAllMemoCountByFolder(long folder_id) {

        String selectQuery = "SELECT COUNT(*) FROM "
                + TABLE_MEMO + " tm"
                + ", " + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE tmf." + KEY_FOLDER_ID + " = " + folder_id
                + " AND tmf." + KEY_MEMO_ID + " = tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_TRASHED + " = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * Per-folder month count of memos edited in pageYearMonth that are non-trashed and unpinned;
     * getPinnedCountByFolder counts the pinned ones.
     */
    public int getMonthMemoCountByFolder(String pageYearMonth, long folder_id) {
        String selectQuery = "SELECT COUNT(*) FROM "
                + TABLE_MEMO + " tm"
                + ", " + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE tmf." + KEY_FOLDER_ID + " = " + folder_id
                + " AND tmf." + KEY_MEMO_ID + " = tm." + COLUMN_MEMO_ID
                + " AND strftime('%Y-%m', " + COLUMN_MEMO_EDITED + ") = '" + pageYearMonth + "'"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " AND " + COLUMN_MEMO_PINNED + " = 0";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    public int getPinnedCountByFolder(long folder_id) {
        String selectQuery = "SELECT COUNT(*) FROM "
                + TABLE_MEMO + " tm"
                + ", " + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE tmf." + KEY_FOLDER_ID + " = " + folder_id
                + " AND tmf." + KEY_MEMO_ID + " = tm." + COLUMN_MEMO_ID
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " AND " + COLUMN_MEMO_PINNED + " = 1";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * The id is left out, so inserts get a new one and updates keep the existing one.
     */
    private ContentValues setValuesFolder(Folder folder) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FOLDER_NAME, folder.getName());
        values.put(COLUMN_FOLDER_COLOR, folder.getColor());
        values.put(COLUMN_FOLDER_POSITION, folder.getPosition());

        return values;
    }

    /**
     * Reads by column name, so it also works on the joined rows of getMemoFolder.
     */
    private Folder getColumnFolder(Cursor c) {
        Folder folder = new Folder();
        folder.setId(c.getInt(c.getColumnIndex(COLUMN_FOLDER_ID)));
        folder.setName((c.getString(c.getColumnIndex(COLUMN_FOLDER_NAME))));
        folder.setColor(c.getString(c.getColumnIndex(COLUMN_FOLDER_COLOR)));
        folder.setPosition(c.getInt(c.getColumnIndex(COLUMN_FOLDER_POSITION)));

        return folder;
    }


    //Tag table
    public long CreateTag(Tag tag) {
        long folder_id;
        ContentValues values;
        // insert row
        values = setValuesTag(tag);
        // Inserts a tag with an id assigned by SQLite and returns it, or -1 when the insert fails.
        folder_id = db.insert(TABLE_TAG, null, values);

        return folder_id;
    }

    public boolean updateTag(Tag tag) {
        ContentValues values = setValuesTag(tag);
        long tag_id = tag.getId();
        // updating row
        int i = db.update(TABLE_TAG, values, COLUMN_TAG_ID + " = ?",
                new String[]{String.valueOf(tag_id)});

        return i!=0;
    }

    /**
     * Deletes only the tag row; the name still appears in the memo_tag text of memos, which
     * replaceTagName is the method here that edits.
     */
    public boolean deleteTag(Tag tag) {
        long tag_id = tag.getId();
        // delete row
        int i = db.delete(TABLE_TAG, COLUMN_TAG_ID + " = ?", new String[]{String.valueOf(tag_id)});

        return i!=0;
    }

    public ArrayList<Tag> getAllTag() {
        ArrayList<Tag> tags = new ArrayList<Tag>();
        String selectQuery = "SELECT * FROM " + TABLE_TAG;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Tag tag = getColumnTag(cursor);
                // adding to tag list
                tags.add(tag);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tags;
    }

    public ArrayList<Tag> getAllTagPos() {
        ArrayList<Tag> tags = new ArrayList<Tag>();
        String selectQuery = "SELECT  * FROM " + TABLE_TAG
                + " ORDER BY " + COLUMN_TAG_POSITION + " ASC, "+COLUMN_TAG_ID+" ASC";

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Tag tag = getColumnTag(cursor);
                // adding to tag list
                tags.add(tag);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tags;
    }

    public Tag getTag(long tag_id) {
        Tag tag = null;
        String selectQuery = "SELECT * FROM " + TABLE_TAG + " WHERE " + COLUMN_TAG_ID + " = " + tag_id;
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            tag = getColumnTag(c);
        }
        if (c != null) c.close();
        return tag;
    }

    /**
     * Returns the first tag row with that position, or null when none has it.
     */
    public Tag getTagByPos(int position) {
        Tag tag = null;
        String selectQuery = "SELECT * FROM " + TABLE_TAG + " WHERE " + COLUMN_TAG_POSITION + " = " + position;
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            tag = getColumnTag(c);
        }
        if (c != null) c.close();
        return tag;
    }

    public Tag getTagByName(String name) {
        Tag tag = null;
        // The name is quote-doubled and then compared for exact equality, so case and surrounding
        // spaces must match.
        name = name.replace("'", "''");
        String selectQuery = "SELECT * FROM " + TABLE_TAG + " WHERE " + COLUMN_TAG_NAME + " = '" + name + "'";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.moveToFirst()) {
            tag = getColumnTag(c);
        }
        if (c != null) c.close();
        return tag;
    }

    public int getAllTagCount() {
        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_TAG;

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    private ContentValues setValuesTag(Tag tag) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TAG_NAME, tag.getName());
        values.put(COLUMN_TAG_COLOR, tag.getColor());
        values.put(COLUMN_TAG_POSITION, tag.getPosition());

        return values;
    }

    private Tag getColumnTag(Cursor c) {
        Tag tag = new Tag();
        tag.setId(c.getInt(c.getColumnIndex(COLUMN_TAG_ID)));
        tag.setName((c.getString(c.getColumnIndex(COLUMN_TAG_NAME))));
        tag.setColor(c.getString(c.getColumnIndex(COLUMN_TAG_COLOR)));
        tag.setPosition(c.getInt(c.getColumnIndex(COLUMN_TAG_POSITION)));
        return tag;
    }

    /**
     * Non-trashed memos with a non-empty reminder, ordered by getOrder(desc).
     */
    public ArrayList<Memo> getAllMemoReminder(boolean desc) {
        ArrayList<Memo> memos = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_REMINDER + " IS NOT NULL"
                + " AND " + COLUMN_MEMO_REMINDER + " != ''"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY " + getOrder(desc);
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(c);
                memos.add(memo);
            } while (c.moveToNext());
        }
        c.close();

        return memos;
    }

    /**
     * Reminders at or after the current local time, soonest first with id as tiebreak. There is no
     * trashed filter, so memos in trash or in state 2 are included; a reminder text SQLite cannot
     * parse gives NULL from DATETIME and the row drops out.
     */
    public ArrayList<Memo> getAllMemoBootReminder() {
        ArrayList<Memo> memos = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_REMINDER + " IS NOT NULL"
                + " AND " + COLUMN_MEMO_REMINDER + " != ''"
                + " AND DATETIME(" + COLUMN_MEMO_REMINDER + ") >= DATETIME('now', 'localtime')"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_REMINDER + ") ASC, "+COLUMN_MEMO_ID+" ASC";
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(c);
                memos.add(memo);
            } while (c.moveToNext());
        }
        c.close();

        return memos;
    }

    /**
     * The month filter uses edited time, not reminder time: a memo counts when it has any
     * reminder, is non-trashed and unpinned, and was last edited in pageYearMonth.
     */
    public int getMonthReminderCount(String pageYearMonth) {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_REMINDER + " IS NOT NULL"
                + " AND " + COLUMN_MEMO_REMINDER + " != ''"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " AND " + COLUMN_MEMO_PINNED + " = 0"
                + " AND strftime('%Y-%m', " + COLUMN_MEMO_EDITED + ") = '" + pageYearMonth + "'";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * Pinned counterpart of getMonthReminderCount, with no date filter.
     */
    public int getPinnedReminderCount() {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_REMINDER + " IS NOT NULL"
                + " AND " + COLUMN_MEMO_REMINDER + " != ''"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " AND " + COLUMN_MEMO_PINNED + " = 1";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * Non-trashed favorite memos ordered by getOrder(desc).
     */
    public ArrayList<Memo> getAllMemoFavorite(boolean desc) {
        ArrayList<Memo> memos = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_FAVORITE + " = 1"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY " + getOrder(desc);
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(c);
                memos.add(memo);
            } while (c.moveToNext());
        }
        c.close();

        return memos;
    }

    /**
     * The ORDER BY does not change the single COUNT row; the result is the number of non-trashed
     * favorites.
     */
    public int getAllMemoFavoriteCount() {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_FAVORITE + " = 1"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") DESC, "+COLUMN_MEMO_ID+" DESC";
        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToFirst();
        int count = c.getInt(0);
        c.close();

        return count;
    }

    /**
     * Non-trashed, unpinned favorites edited in pageYearMonth; getPinnedFavoriteCount counts the
     * pinned favorites.
     */
    public int getMonthFavoriteCount(String pageYearMonth) {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_FAVORITE + " = 1"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " AND " + COLUMN_MEMO_PINNED + " = 0"
                + " AND strftime('%Y-%m', " + COLUMN_MEMO_EDITED + ") = '" + pageYearMonth + "'";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    public int getPinnedFavoriteCount() {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_FAVORITE + " = 1"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " AND " + COLUMN_MEMO_PINNED + " = 1";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * Rows with trashed = 2, ordered by getOrder(desc).
     */
    public ArrayList<Memo> getAllMemoSecret(boolean desc) {
        ArrayList<Memo> memos = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 2"
                + " ORDER BY " + getOrder(desc);
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(c);
                memos.add(memo);
            } while (c.moveToNext());
        }
        c.close();

        return memos;
    }

    public int getAllMemoSecretCount() {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 2";
        Cursor c = db.rawQuery(selectQuery, null);

        c.moveToFirst();
        int count = c.getInt(0);
        c.close();

        return count;
    }

    /**
     * Counts trashed = 2 rows edited in pageYearMonth; unlike the other month counts it does not
     * look at the pinned flag.
     */
    public int getMonthSecretCount(String pageYearMonth) {
        String selectQuery = "SELECT COUNT(*)"
                + " FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 2"
                + " AND strftime('%Y-%m', " + COLUMN_MEMO_EDITED + ") = '" + pageYearMonth + "'";

        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * State-2 counterpart of fetchAllMemoByTags: the same tag clauses joined by symbol_tag,
     * restricted to trashed = 2.
     */
    public ArrayList<Memo> fetchAllMemoSecretByTags(ArrayList<String> tags , String symbol_tag, boolean desc) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.get(i).replace("'", "''");
            // tags are stored between "―" separators
            if (i != tags.size() - 1) {
                sb.append(
                        COLUMN_MEMO_TAG + " like" + " '%\u2015"
                                + tag
                                + "\u2015%'"

                                + symbol_tag);

            } else {
                sb.append(
                        COLUMN_MEMO_TAG + " like" + " '%\u2015"
                                + tag
                                + "\u2015%'"
                );
            }
        }

        ArrayList<Memo> memos = new ArrayList<>();
        String order = getOrder(desc);
        String selectQuery = "SELECT * FROM "
                + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 2"
                + " AND " +"(" + sb + ")"
                + " ORDER BY " + order;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return memos;
    }

    /**
     * Joins memos with link rows and keeps state-2 memos linked to any listed folder id, the ids
     * joined with OR inside parentheses. A memo linked to two listed folders matches two link rows
     * and appears twice.
     */
    public ArrayList<Memo> fetchAllMemoSecretByFolders(ArrayList<Integer> folder, boolean desc) {
        StringBuilder sb = new StringBuilder();
        int cnt = 0;
        for(Integer id : folder) {
            if(cnt > 0)
                sb.append(" OR ");
            sb.append("(tmf." + KEY_FOLDER_ID + " = " + id + ")");
            cnt++;
        }

        ArrayList<Memo> memos = new ArrayList<>();
        String order = getOrder(desc);
        String selectQuery = "SELECT * FROM "
                + TABLE_MEMO + " tm"
                + ", " + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 2"
                + " AND tmf." + KEY_MEMO_ID + " = tm." + COLUMN_MEMO_ID
                + " AND (" + sb + ")"
                + " ORDER BY " + order;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);

                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memos;
    }

    public ArrayList<Memo> SearchMemoSecretByContents(String query, boolean desc) {
        ArrayList<Memo> resultMemos = new ArrayList<>();
        String order = getOrder(desc);
        query = query.replace("'", "''");
        // Splits on runs of whitespace and requires every part to occur in the note, so "red  box"
        // gives (memo_note like '%red%') AND (memo_note like '%box%'). A leading space produces an
        // empty first part whose '%%' pattern matches any non-null note.
        String[] parts = query.split("\\s+");

        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0)
                sb.append(" AND ");
            sb.append("(" + COLUMN_MEMO_NOTE + " like" + " '%" + part + "%')");
        }

        String selectQuery = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 2"
                + " AND " + sb
                + " ORDER BY " + order;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);

                resultMemos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return resultMemos;
    }

    /**
     * Combines an optional tag group, with tags joined by symbol_tag, and an optional word group,
     * with every word required in the note, using AND. Each group is wrapped in parentheses and
     * the leading " AND " is added only when some condition exists, so an empty tag list and empty
     * query return every state-2 memo.
     */
    public ArrayList<Memo> SearchMemoSecretByTags(String query, ArrayList<String> tags , String symbol_tag, boolean desc) {

        StringBuilder sb = new StringBuilder();

        if(!tags.isEmpty()) {
            sb.append("(");
            for (int i = 0; i < tags.size(); i++) {
                String tag = tags.get(i).replace("'", "''");
                // tags are stored between "―" separators
                if (i != tags.size() - 1) {
                    sb.append(
                            COLUMN_MEMO_TAG + " like" + " '%\u2015"
                                    + tag
                                    + "\u2015%'"

                                    + symbol_tag);

                } else {
                    sb.append(
                            COLUMN_MEMO_TAG + " like" + " '%\u2015"
                                    + tag
                                    + "\u2015%'"
                    );
                }
            }
            sb.append(")");
        }

        if(!TextUtils.isEmpty(query)) {
            if(sb.length() > 0)
                sb.append(" AND ");
            sb.append("(");
            query = query.replace("'", "''");
            String[] parts = query.split("\\s+");
            for (int i = 0; i < parts.length; i++) {
                if (i > 0)
                    sb.append(" AND ");
                sb.append("(" + COLUMN_MEMO_NOTE + " like" + " '%" + parts[i] + "%')");
            }
            sb.append(")");
        }

        if(sb.length() > 0)
            sb.insert(0, " AND ");

        ArrayList<Memo> memos = new ArrayList<>();
        String order = getOrder(desc);
        String selectQuery = "SELECT * FROM "
                + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 2"
                + sb
                + " ORDER BY " + order;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return memos;
    }

    /**
     * Same pattern as SearchMemoSecretByTags, but the first group is folder ids joined by OR on
     * the link table. The join to memo_folder is always applied, so state-2 memos without a link
     * row never appear, even when both filters are empty.
     */
    public ArrayList<Memo> SearchMemoSecretByFolders(String query, ArrayList<Integer> folder, boolean desc) {
        StringBuilder sb = new StringBuilder();
        if(!folder.isEmpty()) {
            sb.append("(");
            int cnt = 0;
            for (Integer id : folder) {
                if (cnt > 0)
                    sb.append(" OR ");
                sb.append("(tmf." + KEY_FOLDER_ID + " = " + id + ")");
                cnt++;
            }
            sb.append(")");
        }

        if(!TextUtils.isEmpty(query)) {
            if(sb.length() > 0)
                sb.append(" AND ");
            sb.append("(");
            query = query.replace("'", "''");
            String[] parts = query.split("\\s+");
            for (int i = 0; i < parts.length; i++) {
                if (i > 0)
                    sb.append(" AND ");
                sb.append("(" + COLUMN_MEMO_NOTE + " like" + " '%" + parts[i] + "%')");
            }
            sb.append(")");
        }

        if(sb.length() > 0)
            sb.insert(0, " AND ");

        ArrayList<Memo> memos = new ArrayList<>();
        String order = getOrder(desc);
        String selectQuery = "SELECT * FROM "
                + TABLE_MEMO + " tm"
                + ", " + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE " + COLUMN_MEMO_TRASHED + " = 2"
                + " AND tmf." + KEY_MEMO_ID + " = tm." + COLUMN_MEMO_ID
                + sb
                + " ORDER BY " + order;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);

                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memos;
    }


    public ArrayList<Memo> getAllMemoCheckbox(int range, int sort) {
        ArrayList<Memo> memos = new ArrayList<Memo>();
        String query = "SELECT * FROM "
                + TABLE_MEMO + " WHERE "
                + COLUMN_MEMO_HTML + " like '%"+"\u3014che"+"\u3015%' "
                + "AND " + COLUMN_MEMO_TRASHED + " = 0";
        switch (range) {
            case 1:
                query += " AND DATE(" + COLUMN_MEMO_EDITED + ") >= DATE('now', '-1 month')";
                break;
            case 2:
                query += " AND DATE(" + COLUMN_MEMO_EDITED + ") >= DATE('now', '-1 year')";
                break;
            case 3:
                query += "";
                break;
            default:
                query += " AND DATE(" + COLUMN_MEMO_EDITED + ") >= DATE('now', '-7 day')";
                break;
        }

        // sort 1 adds no ORDER BY, leaving rows in SQLite's own order; any other value uses
        // getCheckboxOrder.
        if (sort != 1) {
            String sorting =  getCheckboxOrder();
            query += " ORDER BY "+sorting;
        }

        Cursor cursor = db.rawQuery(query, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return memos;
    }

    //------------------------ Cover table methods ----------------//
    public long CreateCover(Cover cover) {
        long cover_id;
        ContentValues values;
        // insert row
        values = new ContentValues();
        // Unlike the other inserts, the id is written from cover.getId(), so the caller picks the
        // key; an id already present makes insert fail and return -1.
        values.put(COLUMN_COVER_ID, cover.getId());
        values.put(COLUMN_COVER_AVATA, cover.getAvatar());
        cover_id = db.insert(TABLE_COVER, null, values);

        return cover_id;
    }

    /**
     * Changes only the avatar text of the cover with that id; true when such a row existed.
     */
    public boolean updateCover(Cover cover) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_COVER_AVATA, cover.getAvatar());
        long cover_id = cover.getId();
        // updating row
        int i = db.update(TABLE_COVER, values, COLUMN_COVER_ID + " = ?",
                new String[]{String.valueOf(cover_id)});

        return i!=0;
    }

    public boolean deleteCover(Cover cover) {
        // Takes the database from getWritableDatabase into a local variable that shadows the
        // static db; for the helper getInstance built this is the same open handle.
        SQLiteDatabase db = this.getWritableDatabase();
        long cover_id = cover.getId();
        // delete row
        int i = db.delete(TABLE_COVER, COLUMN_COVER_ID + " = ?",
                new String[]{String.valueOf(cover_id)});

        return i!=0;
    }

    public Cover getCover(long cover_id) {
        Cover cover = null;
        String selectQuery = "SELECT * FROM " + TABLE_COVER + " WHERE " + COLUMN_COVER_ID + " = " + cover_id;
        Cursor c = db.rawQuery(selectQuery, null);

        // getCount guards against building a Cover from an empty result; null is returned when the
        // id is absent.
        if (c != null && c.getCount() != 0) {
            c.moveToFirst();
            cover = new Cover();
            cover.setId(c.getInt(c.getColumnIndex(COLUMN_COVER_ID)));
            cover.setAvatar(c.getString(c.getColumnIndex(COLUMN_COVER_AVATA)));
        }
        if (c != null) c.close();
        return cover;
    }

    /**
     * All covers in SQLite's own row order, each with id and avatar.
     */
    public ArrayList<Cover> getAllCover() {
        ArrayList<Cover> covers = new ArrayList<Cover>();
        String selectQuery = "SELECT * FROM " + TABLE_COVER;

        Cursor c = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Cover cover = new Cover();
                cover.setId(c.getInt(c.getColumnIndex(COLUMN_COVER_ID)));
                cover.setAvatar(c.getString(c.getColumnIndex(COLUMN_COVER_AVATA)));

                // adding to cover list
                covers.add(cover);
            } while (c.moveToNext());
        }
        c.close();
        return covers;
    }


    /**
     * Gathers photo names from two sources: first every non-empty cover avatar, then the names
     * HtmlUtils.getPhotoNameFromHtml extracts from memo html.
     */
    public ArrayList<String> getAllPhotoList() {
        ArrayList<String> covers = new ArrayList<>();
        String  selectQuery =  "SELECT * FROM " + TABLE_COVER;
        Cursor cover = db.rawQuery(selectQuery, null);
        if (cover.moveToFirst()) {
            do {
                String image_name = cover.getString(cover.getColumnIndex(COLUMN_COVER_AVATA));
                if(!TextUtils.isEmpty(image_name))
                    covers.add(image_name);
            } while (cover.moveToNext());
        }
        cover.close();

        String  query =  "SELECT * FROM "
                + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_HTML
                + " IS NOT NULL " + "AND "
                + COLUMN_MEMO_HTML + " != '' " + "AND "
                + "(" + COLUMN_MEMO_HTML + " LIKE '%\u3014img\u3015%'"
                + " OR " + COLUMN_MEMO_HTML + " LIKE '%\u3014dwg\u3015%')"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") DESC, "+COLUMN_MEMO_ID+" DESC";

        Cursor memos = db.rawQuery(query, null);
        // looping through all rows and adding to list
        if (memos.moveToFirst()) {
            do {
                String html = memos.getString(memos.getColumnIndex(COLUMN_MEMO_HTML));
                ArrayList<String> images = HtmlUtils.getPhotoNameFromHtml(html);
                if(!images.isEmpty())
                    covers.addAll(images);
            } while (memos.moveToNext());
        }
        memos.close();
        return covers;
    }

    public ArrayList<String> getAllAudioList() {
        ArrayList<String> audios = new ArrayList<>();
        String  query =  "SELECT * FROM "
                + TABLE_MEMO
                + " WHERE " + COLUMN_MEMO_HTML
                + " IS NOT NULL " + "AND "
                + COLUMN_MEMO_HTML + " != '' " + "AND "
                + COLUMN_MEMO_HTML + " LIKE '%\u3014rec\u3015%'"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") DESC, "+COLUMN_MEMO_ID+" DESC";

        Cursor memos = db.rawQuery(query, null);
        // looping through all rows and adding to list
        if (memos.moveToFirst()) {
            do {
                String html = memos.getString(memos.getColumnIndex(COLUMN_MEMO_HTML));
                ArrayList<String> audio = HtmlUtils.getAudioNameFromHtml(html);
                if(!audio.isEmpty())
                    audios.addAll(audio);
            } while (memos.moveToNext());
        }
        memos.close();
        return audios;
    }

    public ArrayList<Memo> fetchMemoByContents(String query) {
        ArrayList<Memo> resultMemos = new ArrayList<>();

        query = query.replace("'", "''");
        String[] parts = query.split("\\s+");

        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Every clause is followed by " AND " and the trashed condition closes the chain, so
            // "red box" becomes (memo_note like '%red%') AND (memo_note like '%box%') AND
            // memo_trashed = 0.
            sb.append("(" + COLUMN_MEMO_NOTE + " like" + " '%" + part + "%')");
            sb.append(" AND ");
        }

        String selectQuery = "SELECT * FROM " + TABLE_MEMO + " WHERE "
                + sb
                + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") DESC, "+COLUMN_MEMO_ID+" DESC";

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);

                resultMemos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return resultMemos;
    }

    public ArrayList<Memo> readCalendarEvent(String date_month) {

        ArrayList<Memo> memos = new ArrayList<Memo>();
        // substr(..., 3) drops the first two characters of the '%Y-%m' string, so date_month must
        // be a two-digit year, a dash and a two-digit month. Non-trashed memos edited in that
        // month are returned, oldest edit first.
        String where = "SELECT * FROM " + TABLE_MEMO
                + " WHERE " + "substr(strftime('%Y-%m', " + COLUMN_MEMO_EDITED + "), 3) = '" + date_month + "'"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") ASC";
        Cursor cursor = db.rawQuery(where, null);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                Memo memo = getColumnMemo(cursor);
                // adding to record list
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return memos;
    }

    /**
     * Exact match on the created string through a bound argument, in any trashed state; an empty
     * list means no memo carries that creation time.
     */
    public ArrayList<Memo> getExistingMemos(String created) {
        ArrayList<Memo> memos = new ArrayList<Memo>();

        String selectQuery = "SELECT * FROM "+TABLE_MEMO + " WHERE " + COLUMN_MEMO_CREATED + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(created)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Memo memo = getColumnMemo(cursor);

                // adding to memo list
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return memos;
    }

    /**
     * First folder whose name equals name exactly, passed as a bound argument, or null.
     */
    public Folder getFolder(String name) {
        Folder folder = null;
        String selectQuery = "SELECT * FROM " + TABLE_FOLDER + " WHERE " + COLUMN_FOLDER_NAME + " = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});

        if (c != null && c.moveToFirst()) {
            folder = getColumnFolder(c);
        }
        if (c != null) c.close();
        return folder;
    }

    /**
     * Non-trashed memos linked to any listed folder whose edited day lies between from_date and
     * to_date inclusive, oldest first. Both sides of BETWEEN are 'YYYY-MM-DD' strings, so text
     * comparison gives day order; a date SQLite cannot parse makes DATE() NULL and nothing
     * matches.
     */
    public ArrayList<Memo> getPDFMemoByFoldr(String from_date, String to_date, ArrayList<Integer> folder) {
        ArrayList<Memo> memos = new ArrayList<Memo>();

        StringBuilder sb = new StringBuilder();
        int cnt = 0;
        for(Integer id : folder) {
            if(cnt > 0)
                sb.append(" OR ");
            sb.append("(tmf." + KEY_FOLDER_ID + " = " + id + ")");
            cnt++;
        }

        String query = "SELECT * FROM "
                + TABLE_MEMO + " tm"
                + ", " + TABLE_MEMO_FOLDER + " tmf"
                + " WHERE (" + sb + ")"
                + " AND tmf." + KEY_MEMO_ID + " = tm." + COLUMN_MEMO_ID
                + " AND (strftime('%Y-%m-%d', " + COLUMN_MEMO_EDITED + ") "
                + "BETWEEN DATE('" + from_date + "') AND DATE('" + to_date + "'))"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") ASC, "+COLUMN_MEMO_ID+" ASC";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                Memo memo = getColumnMemo(cursor);
                // adding to record list
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return memos;
    }

    /**
     * Joins memo, folder and link tables. Only memos linked to folder_id whose edited day lies
     * within the inclusive range, and that are not trashed, are returned.
     */
    public ArrayList<Memo> getPDFMemoByFoldr(String from_date, String to_date, long folder_id) {
        // Joining the folder table as well means a memo is returned only when a folder row with
        // folder_id exists, not just a link row.
        ArrayList<Memo> memos = new ArrayList<Memo>();
        String query = "SELECT * FROM " + TABLE_MEMO + " tm" +
                ", " + TABLE_FOLDER + " tf" +
                ", " + TABLE_MEMO_FOLDER + " tmf" +
                " WHERE (tf." + COLUMN_FOLDER_ID + " = " + folder_id
                + " AND tf." + COLUMN_FOLDER_ID + " = tmf." + KEY_FOLDER_ID
                + " AND tm." + COLUMN_MEMO_ID + " = tmf." + KEY_MEMO_ID + ") "
                + "AND (strftime('%Y-%m-%d', " + COLUMN_MEMO_EDITED + ") "
                + "BETWEEN DATE('" + from_date + "') AND DATE('" + to_date + "')) "
                + "AND " + COLUMN_MEMO_TRASHED + " = 0 "
                + "ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") ASC, "+COLUMN_MEMO_ID+" ASC";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                Memo memo = getColumnMemo(cursor);
                // adding to record list
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return memos;
    }

    /**
     * Same date window and ordering as getPDFMemoByFoldr, with no folder restriction.
     */
    public ArrayList<Memo> getPDFMemoList(String from_date, String to_date) {
        ArrayList<Memo> memos = new ArrayList<Memo>();
        String query = "SELECT * FROM " + TABLE_MEMO
                + " WHERE (strftime('%Y-%m-%d', " + COLUMN_MEMO_EDITED + ") "
                + "BETWEEN DATE('" + from_date + "') AND DATE('" + to_date + "'))"
                + " AND " + COLUMN_MEMO_TRASHED + " = 0"
                + " ORDER BY DATETIME(" + COLUMN_MEMO_EDITED + ") ASC, "+COLUMN_MEMO_ID+" ASC";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                Memo memo = getColumnMemo(cursor);
                // adding to record list
                memos.add(memo);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        return memos;
    }

    /**
     * ORDER BY body with pinned rows always first: 1 orders by created time, 2 by note text
     * case-insensitively, any other value by edited time, each time order newest first with id
     * descending as tiebreak. Unlike getOrder(sort, order) it ignores Utils.isPin().
     */
    private String getOrder (int sort){
        String order = "";
        switch (sort) {
            case 1:
                order = "CASE WHEN " + COLUMN_MEMO_PINNED + " = 1 THEN 1 ELSE 2 END, "
                        + "DATETIME(" + COLUMN_MEMO_CREATED + ") DESC, "+COLUMN_MEMO_ID+" DESC";
                break;
            case 2:
                order = "CASE WHEN " + COLUMN_MEMO_PINNED + " = 1 THEN 1 ELSE 2 END, "
                        + COLUMN_MEMO_NOTE + " COLLATE NOCASE";
                break;
            default:
                order = "CASE WHEN " + COLUMN_MEMO_PINNED + " = 1 THEN 1 ELSE 2 END, "
                        + "DATETIME(" + COLUMN_MEMO_EDITED + ") DESC, "+COLUMN_MEMO_ID+" DESC";
        }
        return order;
    }

    /**
     * Two-key order: rows edited today or later sort first by date ascending, while earlier rows
     * get '9', which sorts after any date string whose year starts with a lower digit. The second
     * key gives earlier rows their date descending and today-or-later rows a constant '0', so
     * upcoming edits come soonest first, then past edits newest first.
     */
    public String getCheckboxOrder() {
        return "CASE WHEN DATE(" + COLUMN_MEMO_EDITED + ") >= DATE('now', 'localtime') THEN DATE(" + COLUMN_MEMO_EDITED + ") ELSE '9' END ASC, " +
                "CASE WHEN DATE(" + COLUMN_MEMO_EDITED + ") < DATE('now', 'localtime') THEN DATE(" + COLUMN_MEMO_EDITED + ") ELSE '0' END DESC";
    }
}
