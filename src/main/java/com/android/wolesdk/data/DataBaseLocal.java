/*
 * Keeps a capped play-history table in a local SQLite database through a nested SQLiteOpenHelper.
 * getInstance builds the singleton once, but on every call it opens a writable database into the
 * static mDb that all query, update and delete methods share. getHistoryAll trims the table to its
 * 30 newest rows before returning them, using deleteHistoryAtFirst, which removes the lowest _id.
 * Upgrading the schema drops the table, so history does not survive a version change.
 */
package com.android.wolesdk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseLocal {

	/**
	 * Shared by every method and replaced on each getInstance call; after close() the handle is
	 * closed, so getInstance must run again before further queries.
	 */
	private static SQLiteDatabase mDb = null;
	private static DatabaseHelper helper = null;

	public static DataBaseLocal instance = null;

	public static final String PLAYHISTORY_TABLE = "playhistory_table";

	// Table playhistory Columns
	public static final String FLV_ID = "flv_id";
	public static final String MID = "mid";
	public static final String PLAYED_TIME = "playedtime";
	public static final String VIDEO_JSON = "video_json";

	private static final String DATABASE_NAME = "db.android56_local";
	private static final int DATABASE_VERSION = 2;

	public static final String CREATE_PLAYHISTORY_TABLE = "create table "
			+ PLAYHISTORY_TABLE + " (_id integer primary key autoincrement, "
			+ FLV_ID + " varchar , " + MID + " varchar , " + PLAYED_TIME
			+ " INTEGER , " + VIDEO_JSON + " varchar " + ");";

	private DataBaseLocal(Context context) {
		DataBaseLocal.helper = new DatabaseHelper(context);
	}

	/**
	 * The Context is used only on the first call, to build the helper; later calls reuse that
	 * helper and only refresh mDb.
	 */
	public static DataBaseLocal getInstance(Context context) {
		if (DataBaseLocal.instance == null) {
			DataBaseLocal.instance = new DataBaseLocal(context);
		}

		mDb = helper.getWritableDatabase();
		helper.onOpen(mDb);
		return DataBaseLocal.instance;
	}

	public void close() {
		mDb.close();
	}

	public long insertHistoryData(ContentValues values) {
		return mDb.insert(PLAYHISTORY_TABLE, null, values);
	}

	public Cursor getHistoryAll() {
		// Newest first, because autoincrement gives each insert a higher _id.
		Cursor cursor = mDb.query(PLAYHISTORY_TABLE, null, null, null, null,
				null, "_id" + " DESC");
		if (cursor != null) {
			// Keep at most 30 history entries, dropping the oldest first
			int excess = cursor.getCount() - 30;
			boolean flag = false;
			// Each pass deletes the oldest row. Example: 32 rows gives 2 passes and leaves 30.
			for (; excess > 0; excess--) {
				flag = true;
				deleteHistoryAtFirst();
			}
			// The first cursor was filled before the deletions, so it is closed and re-queried to
			// match the trimmed table.
			if (flag) {
				cursor.close();
				cursor = mDb.query(PLAYHISTORY_TABLE, null, null, null, null,
						null, "_id" + " DESC");
			}
			return cursor;
		} else {
			return null;
		}
	}

	public Cursor getHistoryAllByAsc() {
		Cursor cursor = mDb.query(PLAYHISTORY_TABLE, null, null, null, null,
				null, "_id" + " ASC");
		return cursor;
	}

	public Cursor getHistoryMid(String mid) {
		// Exact match on mid with the value bound as an argument; the caller must close the
		// returned cursor.
		Cursor cursor = mDb.query(PLAYHISTORY_TABLE, null, MID + "=?",
				new String[] { mid }, null, null, null);
		return cursor;
	}

	public Cursor getHistoryFlvid(String flvid) {
		Cursor cursor = mDb.query(PLAYHISTORY_TABLE, null, FLV_ID + "=?",
				new String[] { flvid }, null, null, null);
		return cursor;
	}

	public int updateHistoryMid(ContentValues values, String mid) {
		// Returns how many rows changed; 0 when no row has this mid, and nothing is inserted in
		// that case.
		return mDb.update(PLAYHISTORY_TABLE, values, MID + "=?",
				new String[] { mid });
	}

	public int updateHistoryFlvid(ContentValues values, String flvid) {
		return mDb.update(PLAYHISTORY_TABLE, values, FLV_ID + "=?",
				new String[] { flvid });
	}

	/**
	 * Returns -1 when the table is empty. Otherwise returns the number of rows removed: the oldest
	 * row.
	 */
	public int deleteHistoryAtFirst() {
		int result = -1;
		// Ascending order puts the row with the lowest _id, the oldest one, first.
		Cursor cursor = getHistoryAllByAsc();
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					String firstId = cursor.getString(cursor
							.getColumnIndex("_id"));
					result = mDb.delete(PLAYHISTORY_TABLE, "_id" + "=?",
							new String[] { firstId });
				}
			}
			cursor.close();
		}
		return result;
	}

	public int deleteHistoryFlvid(String flvid) {
		return mDb.delete(PLAYHISTORY_TABLE, FLV_ID + "=?",
				new String[] { flvid });
	}

	public int deleteHistoryMid(String mid) {
		return mDb.delete(PLAYHISTORY_TABLE, MID + "=?", new String[] { mid });
	}
	
	public int deleteHistoryAll() {
		return mDb.delete(PLAYHISTORY_TABLE, null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_PLAYHISTORY_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading from an older version discards every history row before the table is
			// recreated.
			db.execSQL("DROP TABLE IF EXISTS " + PLAYHISTORY_TABLE);
			onCreate(db);
		}
	}
}
