/*
 * Supplies the create SQL and table list that SQLiteOpenHelper runs: onCreate when the file is
 * first made, and onUpgrade when the stored version is lower than the one given.
 */
package cn.xiaoneng.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's database: a new file runs every given create SQL; a new version drops the given
 * tables and runs them again.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
	private String[] _createsql = null;
	private String[] _tablenames = null;

	public DatabaseOpenHelper(Context context, String dbname, int version, String[] createsql, String[] tablenames) {
		// A null cursor factory means the platform's default cursors.
		super(context, dbname, null, version);
		_createsql = createsql;
		_tablenames = tablenames;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : _createsql) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String tablename : _tablenames) {
			// Every listed table is dropped, so all its stored rows are lost on an upgrade. A
			// table missing from the list is kept as it is.
			db.execSQL("drop table if exists " + tablename);
		}
		onCreate(db);
	}
}
