package com.peldalor.sync;

import android.content.Context;
import android.os.Environment;

import com.peldalor.utils.PathUtils;

import java.io.File;
import java.io.IOException;

/**
 * Moves the app database to and from a file named popmemodb under PathUtils.DIRECTORY_DATABASE;
 * export and restore use the same file name.
 */
public class DbExportRestore {
	private final static File DATABASE_DIRECTORY = new File(PathUtils.DIRECTORY_DATABASE);
	private final static File IMPORT_FILE = new File(DATABASE_DIRECTORY, "popmemodb");

	/**
	 * Copies the database file to popmemodb in the database directory on the SD card.
	 * 
	 * @return true/false if ok
	 */
	public static boolean exportDb() {
		if (!SdIsPresent()) {
			return false;
		}
		String backupDBPath = "popmemodb";
		File exportFile = new File(DATABASE_DIRECTORY, backupDBPath);

		// The copy needs the target directory to exist first.
		if (!DATABASE_DIRECTORY.exists()) {
			DATABASE_DIRECTORY.mkdirs();
		}

		try {
			exportFile.createNewFile();
			PathUtils.CopyFile(PathUtils.DATA_DIRECTORY_DATABASE, exportFile);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Overwrites the live database with popmemodb, and returns false without touching it if that
	 * file is absent.
	 */
	public static boolean restoreDb() {
		if (!SdIsPresent()) {
			return false;
		}
		File oldDB = PathUtils.DATA_DIRECTORY_DATABASE;
		File newDB = IMPORT_FILE;
		if (!newDB.exists()) {
			return false;
		}
		try {
			oldDB.createNewFile();
			PathUtils.CopyFile(newDB, oldDB);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the SD card data can be imported into the database
	 * 
	 * @param ctx
	 *            : ctx of the activity who call the function
	 * @return ok/fail
	 */
	protected static boolean importIntoDb(Context ctx) {

		if (!SdIsPresent()) {
			return false;
		}
		if (!checkDbIsValid(IMPORT_FILE)) {

			return false;
		}

		return true;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only storage is treated as absent.
	 */
	public static boolean SdIsPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	protected static boolean checkDbIsValid(File db) {
		// TODO : check if db is a valid db for us.
		return true;
	}
}
