/*
 * Exposes the channels table of the DatabaseHelper database through a ContentProvider, addressing
 * either the whole table or one row by numeric id. The static UriMatcher maps each incoming Uri to
 * CHANNELS or CHANNEL_ID, and each operation switches on that code, rejecting any other Uri with
 * IllegalArgumentException. dbHelper is created in onCreate, so the other methods rely on onCreate
 * having run first. delete and insert notify the ContentResolver, and query registers its cursor
 * for those notifications so observers can requery.
 */
package com.draviria.remote.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Content provider for the channels table
 */
@SuppressLint("Registered")
public class ChannelProvider extends ContentProvider {
	private static final String AUTHORITY = "com.draviria.remote.provider.ChannelProvider";

	// Used for the UriMacher
	private static final int CHANNELS = 1;
	private static final int CHANNEL_ID = 2;

	private static final String CHANNELS_PATH = "channels";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CHANNELS_PATH);

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// The # pattern matches only a numeric segment, so channels/7 gives CHANNEL_ID while
		// channels/abc gives NO_MATCH.
		uriMatcher.addURI(AUTHORITY, CHANNELS_PATH, CHANNELS);
		uriMatcher.addURI(AUTHORITY, CHANNELS_PATH + "/#", CHANNEL_ID);
	}

	private DatabaseHelper dbHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		int rows;
		switch (uriType) {
			case CHANNELS:
				rows = database.delete("channels", selection, selectionArgs);
				break;
			case CHANNEL_ID:
				// For channels/7 the id is "7"; a caller's selection is joined to _id=7 with
				// "and", and selectionArgs fill only the placeholders in that selection.
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					rows = database.delete("channels", "_id=" + id, null);
				}
				else {
					rows = database.delete("channels", "_id=" + id + " and " + selection, selectionArgs);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers of the Uri passed in, including cursors that query registered on it, are told
		// the data changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		long id;
		switch (uriType) {
			case CHANNELS:
				// SQLiteDatabase.insert returns the new row id, or -1 if the row could not be
				// inserted.
				id = database.insert("channels", null, values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// The returned Uri is the relative path channels/<id>, for example channels/12, with no
		// content scheme or authority.
		return Uri.parse(CHANNELS_PATH + "/" + id);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Using SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// Set the table
		queryBuilder.setTables("channels");
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
			case CHANNELS:
				break;
			case CHANNEL_ID:
				// Adding the ID to the original query
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int rowsUpdated;
		switch (uriType) {
			case CHANNELS:
				rowsUpdated = db.update("channels", values, selection, selectionArgs);
				break;
			case CHANNEL_ID:
				String id = uri.getLastPathSegment();
				// The id is handled as in delete: a selection, if given, narrows the match to that
				// row and the caller's conditions together.
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = db.update("channels", values, "_id=" + id, null);
				}
				else {
					rowsUpdated = db.update("channels", values, "_id=" + id + " and " + selection,
							selectionArgs);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return rowsUpdated;
	}
}
