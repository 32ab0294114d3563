/*
 * Static helpers that read, insert and delete rows in named tables of the DataHelper database,
 * each opening the writable database from its singleton. getCollectData, delete and put first
 * check sqlite_master for the table; a name found missing is remembered, and later calls skip the
 * query and treat that table as absent even if it is created afterwards. select and
 * isVideoDataExist query directly without that check.
 */
package com.android.wolesdk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.wolesdk.util.Trace;

import java.util.Hashtable;

public class DataHandler {
	/**
	 * Values are table names found missing; keys come from the index counter and only keep the
	 * entries distinct.
	 */
	private static Hashtable<Integer,String> dictionary = new  Hashtable<Integer, String>();
	public static int index = 0;
	
	public static Cursor getCollectData(Context context,String tableName,String[] columns,String selection,String[] selectionArgs){
		DataHelper dh = DataHelper.getInstance(context);
		SQLiteDatabase db = dh.getWritableDatabase();
		boolean isTableExists = checkTableNameInDictionary(db, tableName);
		if(isTableExists){
			Cursor c = db.query(tableName, columns, selection, selectionArgs, null, null, null, null);
			// The caller owns the cursor and must close it; null is returned when the table is not
			// there.
			return c;
		}
		return null;
	}
	
	
	public static Cursor select(Context context,String tableName){
			DataHelper dh = DataHelper.getInstance(context);
			SQLiteDatabase db = dh.getWritableDatabase();
			// The table name is joined into the SQL text rather than bound as an argument.
			String sql = "select * from "+tableName;
			Cursor c = db.rawQuery(sql, null);
			return c;
		}
	
	public static void delete(Context context,String tableName,String whereClause,String[] whereArgs){
		DataHelper dh = DataHelper.getInstance(context);
		SQLiteDatabase db = dh.getWritableDatabase();
		try {
			boolean isTableExists = checkTableNameInDictionary(db, tableName);
			if(!isTableExists){
				// Thrown here and caught below, so a missing table or a failed delete is only
				// logged and the caller gets no signal.
				throw new IllegalStateException("Not exits such table !");	
			}
				db.delete(tableName, whereClause, whereArgs);
			
		} catch (Exception e) {
			e.printStackTrace();
			Trace.i("delete in datahandler,error");
		}
	}
	
	public static void put(Context context,String tableName,ContentValues contentValues) {
		DataHelper dh = DataHelper.getInstance(context);
		SQLiteDatabase db = dh.getWritableDatabase();
		boolean isTableExists = checkTableNameInDictionary(db, tableName);
		if(isTableExists){
			db.insert(tableName, null, contentValues);
		}else{
			// Unlike delete, the missing-table case reaches the caller as an exception.
			throw new IllegalStateException("Not exits such table !");
		}
	}
	// Tables found missing are remembered in the dictionary and reported as absent afterwards
	private static boolean checkTableNameInDictionary(SQLiteDatabase db,
			String tableName) {
		boolean b = false;
		// Hashtable.contains searches values, which is where the table names are stored.
		if(dictionary.contains(tableName)){
			b = false;
		}else{
			b = isTableExists(db, tableName);
			if(!b){
				dictionary.put(index++, tableName);
			}
		}
		return b;
			
	}
	private static boolean isTableExists(SQLiteDatabase db ,String tablename){
		boolean result = false;
		String sql = "select count(*) from sqlite_master where type='table' and name=?";
		Cursor c = null;
		try {
			c = db.rawQuery(sql, new String[]{tablename});
			c.moveToFirst();
			// count(*) always yields exactly one row, so moveToFirst has a row to read.
			int count = c.getInt(0);
			if(count == 0){
				result= false;
			}else{
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(c != null){
				c.close();
			}
		}
		return result;
	}

	public static boolean isVideoDataExist(Context context,String fvid) {
		SQLiteDatabase db = DataHelper.getInstance(context).getWritableDatabase();
		// SQLite column names are case-insensitive, so FVID matches the fvid column.
		Cursor cursor = db.rawQuery("SELECT * FROM download_table WHERE FVID = ?" , new String[]{fvid});
		int count = 0;
		if (cursor!=null){
			count = cursor.getCount();
			cursor.close();
		}
		if (count > 0){
			return true;
		}else{
			return false;
		}
	}
}
