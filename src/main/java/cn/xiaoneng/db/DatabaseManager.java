/*
 * Keeps one process-wide holder of the current SQLiteOpenHelper and opens or closes databases
 * through it. initializeInstance must run first: until then getInstance returns null, and every
 * database call needs a helper.
 */
package cn.xiaoneng.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Hands out the current user's database. Each initializeInstance replaces the helper, as the
 * database changes with the user.
 */
public class DatabaseManager {
	private static DatabaseManager _instance = null;
	private SQLiteOpenHelper _helper = null;

	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (_instance == null) {
			_instance = new DatabaseManager();
		}
		// The earlier helper is replaced without being closed.
		_instance._helper = helper;
	}

	public static synchronized DatabaseManager getInstance() {
		return _instance;
	}

	public static boolean isDatabaseExisted(Context context, String dbname) {
		// A null dbname counts as not existing, without touching the file system.
		return dbname != null && context.getDatabasePath(dbname).exists();
	}

	public synchronized SQLiteDatabase writableDatabase() {
		return _helper.getWritableDatabase();
	}

	public synchronized SQLiteDatabase readableDatabase() {
		return _helper.getReadableDatabase();
	}

	public synchronized void closeDatabase() {
		_helper.close();
	}
}
