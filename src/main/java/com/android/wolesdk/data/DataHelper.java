/*
 * SQLiteOpenHelper singleton for the main database, which holds a view-report table and a download
 * table. getInstance builds the helper once under a lock and records the latest Context. onCreate
 * makes both tables. onUpgrade rebuilds the download table when coming from version 8: rename it
 * to a _temp table, recreate it, copy seven columns back and drop the temp copy. It then adds
 * columns with ALTER TABLE, and onDowngrade from 10 drops and recreates the download table. A
 * static helper deletes single files.
 */
package com.android.wolesdk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DataHelper extends SQLiteOpenHelper {

	private static final String TAG = "upload";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
	 * as oldVersion.
	 */
	public static final int DATABASE_VERSION = 10;
	public static final String DATABASE_NAME = "db.android56";

	// ----------------------------------TABLE Name-----------------------------------------------
	public static final String VV_TABLE = "vv_table";
	public static final String DOWNLOAD_TABLE = "download_table";
	public static final String UPLOAD_QUEUE_TABLE = "upload_queue";

	// ------------------------download table ---------------------------------
	public static final String DOWNLOAD_ID = "_id";
	public static final String DOWNLOAD_FVID = "fvid";
	public static final String DOWNLOAD_TITLE = "title";
	public static final String DOWNLOAD_FILESIZE = "filesize";
	public static final String DOWNLOAD_STATUS = "status";
	public static final String DOWNLOAD_VIDEO_URL = "videoUrl";
	public static final String DOWNLOAD_COMPLETE_SIZE = "completeSize";
	public static final String DOWNLOAD_PIC = "pic";
	public static final String DOWNLOAD_VIDEO_QUELITY = "video_quality";
	public static final String DOWNLOAD_VIDEO_DURATION = "video_duration";

	/**
	 * vv上报
	 */
	public static final String VV_INSERT_TIME = "insert_time";
	public static final String VV_FLVID = "flvid";
	public static final String VV_FROM = "vv_from";
	public static final String VV_TYPE = "vv_type";

	private static DataHelper instance;
	/**
	 * Overwritten on every getInstance call, while the helper itself keeps the Context it was
	 * built with on the first call.
	 */
	private static Context mContext;

	public static DataHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (DataHelper.class) {
				if (instance == null) {
					instance = new DataHelper(context, DATABASE_NAME, null,
							DATABASE_VERSION);
				}
			}
		}
		mContext = context;
		return instance;
	}

	public static SQLiteDatabase getWriteDatabase() {
		// Reads the static instance, so getInstance must have run first or instance is still null.
		return instance.getWritableDatabase();
	}

	public SQLiteDatabase getReadDatabase() {
		return this.getReadableDatabase();
	}

	private DataHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// VV表
		createVVTable(db);
		// download
		createDownloadTable(db);
	}

	private void createVVTable(SQLiteDatabase db) {
		// insert_time is the primary key, so two rows with the same insert_time text cannot both
		// be stored.
		String sql = "CREATE TABLE IF NOT EXISTS " + VV_TABLE + " ("
				+ VV_INSERT_TIME + " text " + "primary key" + ", " + VV_FLVID
				+ " text," + VV_TYPE + " text," + VV_FROM + " text" + ");";
		db.execSQL(sql);
	}

	private void createDownloadTable(SQLiteDatabase db) {
		// Also called by updateDownloadTable after the old table is renamed away, so the rebuilt
		// table gets the full current column set, including quality and duration.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DOWNLOAD_TABLE + " ("
				+ DOWNLOAD_ID
				+ " integer primary key autoincrement, "
				+ DOWNLOAD_FVID
				+ " text, "
				+ DOWNLOAD_TITLE
				+ " text, "
				+ DOWNLOAD_FILESIZE
				+ " integer, "
				+ DOWNLOAD_STATUS
				+ " text, "
				+ DOWNLOAD_VIDEO_URL
				+ " text, "
				+ DOWNLOAD_COMPLETE_SIZE + " integer, " + DOWNLOAD_PIC
				+ " text," + DOWNLOAD_VIDEO_QUELITY + " integer,"
				+ DOWNLOAD_VIDEO_DURATION + " integer"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade from 8 rebuilds the download table; every other old version falls
		// through to the ALTER steps below.
		switch (oldVersion) {
		case 8:
			updateDownloadTable(db);
			break;
		default:
			break;
		}
		// With DATABASE_VERSION at 10, oldVersion here is always below 10, so the next block runs
		// on every upgrade, and this one on every upgrade but from 8, whose rebuilt download table
		// already has the two columns.
		if (oldVersion < 11 && oldVersion != 8) {
			db.execSQL("ALTER TABLE " + DOWNLOAD_TABLE
					+ " ADD  video_quality  integer default 0");
			db.execSQL("ALTER TABLE " + DOWNLOAD_TABLE
					+ " ADD  video_duration  integer default 0");
		}
		if (oldVersion < 12) {
			db.execSQL("ALTER TABLE " + VV_TABLE + " ADD vv_type text");
			db.execSQL("ALTER TABLE " + VV_TABLE + " ADD vv_from text");
		}

	}

	public static boolean deleteFile(String sPath) {
		// Returns true only when the path names an existing regular file and File.delete succeeds;
		// a directory or a missing path gives false.
		File file = new File(sPath);
		// 路径为文件且不为空则进行删除
		if (!file.exists()) {
			Log.e("dev", "删除文件失败：" + sPath + "文件不存在");
			return false;
		}
		if (file.isFile()) {
			Log.e("dev", "删除文件成功：" + sPath);
			return file.delete();
		}
		return false;
	}

	/**
	 * 重建下载表并把旧数据拷贝回新表
	 * 
	 * @param db
	 */
	private void updateDownloadTable(SQLiteDatabase db) {
		// 旧数据文件转移或删除
		renameDownloadFiles();
		// 表重命名
		renameTable(db, DOWNLOAD_TABLE);
		// 重新创建表
		createDownloadTable(db);
		// 旧数据拷贝回新表中
		String columnsSrc = DOWNLOAD_FVID + ", " + DOWNLOAD_TITLE + ", "
				+ DOWNLOAD_FILESIZE + ", " + DOWNLOAD_STATUS + ", "
				+ DOWNLOAD_VIDEO_URL + ", " + DOWNLOAD_COMPLETE_SIZE + ", "
				+ DOWNLOAD_PIC;

		// Both lists are the same, so each old column goes to the same-named new column; _id is
		// not copied and is assigned anew, and video_quality and video_duration stay null in
		// copied rows.
		String columnsTarget = DOWNLOAD_FVID + ", " + DOWNLOAD_TITLE + ", "
				+ DOWNLOAD_FILESIZE + ", " + DOWNLOAD_STATUS + ", "
				+ DOWNLOAD_VIDEO_URL + ", " + DOWNLOAD_COMPLETE_SIZE + ", "
				+ DOWNLOAD_PIC;
		dataCopy(db, DOWNLOAD_TABLE, columnsSrc, columnsTarget);

		// 删除临时表
		deleteTempTable(db, DOWNLOAD_TABLE);
	}

	private void renameDownloadFiles() {
		// listFiles returns null when this directory is missing or unreadable, which skips the
		// loop.
		String downloadPath = "/mnt/sdcard/56/";
		File file = new File(downloadPath);
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".mp4")) {
					// Example: clip.mp4 is renamed to clip in the same directory.
					String newPath = f.getName().replace(".mp4", "");
					File file2 = new File(downloadPath + newPath);
					if (f.renameTo(file2)) {
						f.delete();
					}
				}
			}
		}
	}

	/**
	 * 表重命名
	 * 
	 * @param tableName
	 */
	private void renameTable(SQLiteDatabase db, String tableName) {
		// dataCopy and deleteTempTable build the same _temp name, so all three must use the same
		// suffix.
		String tempTableName = tableName + "_temp";
		String sql = "ALTER TABLE " + tableName + " RENAME TO "
				+ tempTableName;
		db.execSQL(sql);
	}

	/**
	 * 数据拷贝
	 * 
	 * @param db
	 * @param tableName
	 * @param columnsTarget
	 * @param columnsSrc
	 */
	private void dataCopy(SQLiteDatabase db, String tableName,
			String columnsSrc, String columnsTarget) {
		String sql = "INSERT INTO " + tableName + " (" + columnsSrc + ") "
				+ " SELECT " + columnsTarget + " FROM " + tableName + "_temp";
		db.execSQL(sql);
	}

	/**
	 * 表删除(删除_temp表)
	 * 
	 * @param db
	 * @param tableName
	 */
	private void deleteTempTable(SQLiteDatabase db, String tableName) {
		// IF EXISTS keeps this from failing when the temp table is already gone.
		db.execSQL("DROP TABLE IF EXISTS " + tableName + "_temp");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a downgrade from 10 is handled: the download table loses its rows and is rebuilt by
		// onCreate, while the view-report table, kept by IF NOT EXISTS, is left unchanged.
		if (oldVersion == 10) {
			db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_TABLE);
			onCreate(db);
		}
	}
}
