/*
 * Exercises DataHandler's table-name calls over DataHelper's database. It covers put, select,
 * filtered getCollectData, delete and isVideoDataExist on vv_table and download_table, and the
 * handling of an unknown table. The upgrade tests first write a database file by hand at an older
 * version, with an older schema and some rows, so the first DataHandler call opens it and must
 * migrate. The downgrade test does the same with a newer version.
 */
package com.android.wolesdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.wolesdk.Fresh;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataHandlerTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Fresh.start();
	}

	private static ContentValues vv(String time, String flvid) {
		ContentValues values = new ContentValues();
		values.put(DataHelper.VV_INSERT_TIME, time);
		values.put(DataHelper.VV_FLVID, flvid);
		values.put(DataHelper.VV_TYPE, "online");
		return values;
	}

	@Test
	public void putSelectAndDelete() {
		DataHandler.put(app, "vv_table", vv("1", "1001"));
		DataHandler.put(app, "vv_table", vv("2", "1002"));
		Cursor cursor = DataHandler.select(app, "vv_table");
		assertEquals(2, cursor.getCount());
		cursor.close();
		cursor = DataHandler.getCollectData(app, "vv_table", new String[] { "flvid" }, "vv_type=?", new String[] { "online" });
		assertEquals(2, cursor.getCount());
		cursor.close();
		DataHandler.delete(app, "vv_table", "insert_time=?", new String[] { "1" });
		cursor = DataHandler.select(app, "vv_table");
		assertTrue(cursor.moveToFirst());
		// Index 1 is the flvid column in vv_table's layout, after insert_time; the row with
		// insert_time "1" is the one deleted.
		assertEquals("1002", cursor.getString(1));
		assertEquals(1, cursor.getCount());
		cursor.close();

		ContentValues download = new ContentValues();
		download.put(DataHelper.DOWNLOAD_FVID, "1003");
		DataHandler.put(app, "download_table", download);
		assertTrue(DataHandler.isVideoDataExist(app, "1003"));
		assertFalse(DataHandler.isVideoDataExist(app, "1001"));
	}

	@Test
	public void aMissingTableIsRefused() {
		// An unknown table is handled unevenly: put throws, getCollectData returns null, and
		// delete returns quietly.
		assertThrows(IllegalStateException.class, () -> DataHandler.put(app, "no_table", vv("1", "1001")));
		assertNull(DataHandler.getCollectData(app, "no_table", null, null, null));
		DataHandler.delete(app, "no_table", null, null);
	}

	/** A database file at the given version, as an older or newer release left it. */
	private void leftAt(int version, String... sql) {
		// Writes straight through SQLite, not through DataHelper, so the file exists at the stated
		// user_version before the helper first opens it.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DataHelper.DATABASE_NAME), null);
		for (String statement : sql) {
			db.execSQL(statement);
		}
		db.setVersion(version);
		db.close();
	}

	/** Version 8 rebuilds the download table; 9 only adds the new columns. */
	private void anUpgradeAddsTheNewColumnsAndKeepsTheRows(int version) {
		// The databases folder is created first, so openOrCreateDatabase has a place to create the
		// file.
		app.getDatabasePath(DataHelper.DATABASE_NAME).getParentFile().mkdirs();
		leftAt(version, "create table vv_table (insert_time text primary key, flvid text)",
				"create table download_table (_id integer primary key autoincrement, fvid text, title text,"
						+ " filesize integer, status text, videoUrl text, completeSize integer, pic text)",
				"insert into vv_table values ('1', '1001')", "insert into download_table (fvid) values ('1003')");
		// The first access triggers the upgrade, and putting a row that holds vv_type shows the
		// column now exists.
		DataHandler.put(app, "vv_table", vv("2", "1002"));
		Cursor cursor = DataHandler.getCollectData(app, "vv_table", new String[] { "vv_type" }, null, null);
		assertEquals(2, cursor.getCount());
		cursor.close();
		assertTrue(DataHandler.isVideoDataExist(app, "1003"));
		// The row inserted at the old version must survive and read as 0 in video_quality through
		// getInt.
		cursor = DataHandler.getCollectData(app, "download_table", new String[] { "video_quality", "video_duration" }, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals(0, cursor.getInt(0));
		cursor.close();
	}

	@Test
	public void anUpgradeFromEight() {
		anUpgradeAddsTheNewColumnsAndKeepsTheRows(8);
	}

	@Test
	public void anUpgradeFromNine() {
		anUpgradeAddsTheNewColumnsAndKeepsTheRows(9);
	}

	@Test
	public void aDowngradeKeepsTheTables() {
		app.getDatabasePath(DataHelper.DATABASE_NAME).getParentFile().mkdirs();
		leftAt(11, "create table vv_table (insert_time text primary key, flvid text, vv_type text, vv_from text)",
				"create table download_table (_id integer primary key autoincrement, fvid text)",
				"insert into download_table (fvid) values ('1003')");
		assertTrue(DataHandler.isVideoDataExist(app, "1003"));
		// Opening the newer file leaves it at the helper's DATABASE_VERSION, while its rows stay
		// readable.
		assertEquals(DataHelper.DATABASE_VERSION, DataHelper.getWriteDatabase().getVersion());
	}
}
