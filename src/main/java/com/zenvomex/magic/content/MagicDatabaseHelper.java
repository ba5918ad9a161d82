/*
 * Creates and opens the SQLite file holding the single goods table whose columns are named in
 * MagicDB.AccessoriesTable. One helper instance is kept, built from the context of the first
 * getInstance call.
 */
package com.zenvomex.magic.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MagicDatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "magic.db";
	public static final int DATABASE_VERSION = 1;
	private static MagicDatabaseHelper instance;


	public static MagicDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new MagicDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		return instance;
	}

	private MagicDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder("CREATE TABLE ");
		sb.append(MagicDB.AccessoriesTable.TABLE_NAME).append(" (");
		sb.append(MagicDB.AccessoriesTable._ID).append(" INTEGER PRIMARY KEY,");
		sb.append(MagicDB.AccessoriesTable._ProductID).append(" INTEGER,");
		sb.append(MagicDB.AccessoriesTable._Preview_catalog).append(" TEXT,");
		sb.append(MagicDB.AccessoriesTable._Catalogid).append(" INTEGER,");
		sb.append(MagicDB.AccessoriesTable._Name).append(" TEXT,");
		sb.append(MagicDB.AccessoriesTable._Image).append(" TEXT,");
		sb.append(MagicDB.AccessoriesTable._Like_degree).append(" INTEGER,");
		sb.append(MagicDB.AccessoriesTable._Code).append(" TEXT,");
		sb.append(MagicDB.AccessoriesTable._Thumb_img).append(" TEXT,");
		sb.append(MagicDB.AccessoriesTable._Preview_image).append(" TEXT");

		sb.append(");");

		db.execSQL(sb.toString()); // 创建配件url数据表

	}

	/**
	 * Left empty, so raising DATABASE_VERSION runs this and keeps the old table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

}
