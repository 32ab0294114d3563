/*
 * Checks DataBaseLocal's play history through the singleton opened after Fresh clears it. It
 * covers inserts, reads newest first, the thirty-row cap, and updates and deletes keyed by flvid
 * or mid. played builds a row with a fixed played time of 10, and column drains a cursor into one
 * column's strings and closes it.
 */
package com.android.wolesdk.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.wolesdk.Fresh;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseLocalTest {
	private DataBaseLocal db;

	@Before
	public void setUp() throws Exception {
		Fresh.start();
		db = DataBaseLocal.getInstance(RuntimeEnvironment.getApplication());
	}

	private static ContentValues played(String flvid, String mid) {
		ContentValues values = new ContentValues();
		values.put(DataBaseLocal.FLV_ID, flvid);
		values.put(DataBaseLocal.MID, mid);
		values.put(DataBaseLocal.PLAYED_TIME, 10);
		return values;
	}

	private static List<String> column(Cursor cursor, String name) {
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
		}
		cursor.close();
		return values;
	}

	@Test
	public void historyIsNewestFirstAndKeepsThirty() {
		// 32 inserts against a cap of 30: f1 and f2 are dropped, leaving f32 down to f3.
		for (int i = 1; i <= 32; i++) {
			db.insertHistoryData(played("f" + i, "m" + i));
		}
		List<String> flvids = column(db.getHistoryAll(), DataBaseLocal.FLV_ID);
		assertEquals(30, flvids.size());
		assertEquals("f32", flvids.get(0));
		assertEquals("f3", flvids.get(29));
	}

	@Test
	public void updateAndDeleteByFlvidOrMid() {
		db.insertHistoryData(played("f1", "m1"));
		db.insertHistoryData(played("f2", "m2"));
		ContentValues update = new ContentValues();
		update.put(DataBaseLocal.PLAYED_TIME, 99);
		assertEquals(1, db.updateHistoryFlvid(update, "f1"));
		// The value is read back with getString, so the stored 99 compares as "99".
		assertEquals(List.of("99"), column(db.getHistoryFlvid("f1"), DataBaseLocal.PLAYED_TIME));
		update.put(DataBaseLocal.PLAYED_TIME, 77);
		assertEquals(1, db.updateHistoryMid(update, "m2"));
		assertEquals(List.of("77"), column(db.getHistoryMid("m2"), DataBaseLocal.PLAYED_TIME));

		assertEquals(1, db.deleteHistoryFlvid("f1"));
		assertEquals(1, db.deleteHistoryMid("m2"));
		assertEquals(0, db.getHistoryAll().getCount());
		// deleteHistoryAtFirst returns -1 on an empty table, after both rows are gone.
		assertEquals(-1, db.deleteHistoryAtFirst());
	}
}
