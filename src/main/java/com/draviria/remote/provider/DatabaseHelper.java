/*
 * Opens or creates the SQLite file channels.db at schema version 1. SQLiteOpenHelper calls
 * onCreate only when the file is first made, and onCreate builds the one table.
 */
package com.draviria.remote.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The channel database behind ChannelProvider: one table "channels" holding a channel's name
 * (channel_id), its number on the TV (channel_list_number), its logo and its place in the grid.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "channels.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// channel_list_number is TEXT, so channel numbers compare as strings; the grid position is
		// kept apart in the INTEGER column channel_order.
		db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id TEXT, "
				+ "channel_list_number TEXT, channel_logo BLOB, channel_order INTEGER)");
	}

	/**
	 * Does nothing, so a higher DATABASE_VERSION keeps the old table and its rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
