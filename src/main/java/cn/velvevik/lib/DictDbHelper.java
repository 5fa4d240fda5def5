/*
 * Opens a SQLite database whose single table is created from SQL the caller passes in.
 */
package cn.velvevik.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DictDbHelper extends SQLiteOpenHelper {
	private String createSql = "";
	private String tableName = "";

	public DictDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, String sql, String table) {
		super(context, name, factory, version);
		createSql = sql;
		tableName = table;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createSql);
	}

	/**
	 * Any version change drops the named table and recreates it from createSql, so all existing
	 * rows in it are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE " + tableName);
		onCreate(db);
	}

}
