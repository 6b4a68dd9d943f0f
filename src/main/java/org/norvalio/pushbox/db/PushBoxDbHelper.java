/*
 * Defines the one SQLite table that stores push-box maps and manages it through Android's
 * SQLiteOpenHelper. The helper calls onCreate when the database file is first made and onUpgrade
 * when DATABASE_VERSION is higher than the stored version. PushBoxMapBeanManage builds its queries
 * and values from the column-name constants declared here.
 */
package org.norvalio.pushbox.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PushBoxDbHelper extends SQLiteOpenHelper {
	// 数据库相关信息设置
	public static final String DATABASE_NAME = "ni_push_box";
	/**
	 * Raising this number makes the helper call onUpgrade on the next open, which removes every
	 * stored row.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final String PUSH_BOX_TABLE_NAME = "push_box_table";
	public static final String PUSH_BOX_ID = "_id";
	public static final String PUSH_BOX_NAME = "name";
	public static final String PUSH_BOX_SOLVED = "issolved";
	public static final String PUSH_BOX_RESOLVE_FILENAME = "resove_filename";
	public static final String PUSH_BOX_MAP_FILENAME = "map_filename";
	public static final String PUSH_BOX_RESOLVE_TIME = "resolve_time";
	public static final String PUSH_BOX_CREATE_TIME = "create_time";
	public static final String PUSH_BOX_REMOTE_ID = "remoteid";
	public static final String PUSH_BOX_HASUPLOADED = "hasuploaded";
	public static final String PUSH_BOX_UPLOADED_TIME = "uploaded_time";
	public static final String PUSH_BOX_ISDRAFT = "isdraft";
	public static final String PUSH_BOX_TYPE = "type";
	public static final String PUSH_BOX_MISSION_ID = "missionid";
	
	
	public PushBoxDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The integer flag columns default to 0, so a row inserted without solved, draft, mission,
		// remote or upload values reads back 0 for them. Type has no default and stays null when
		// it is not supplied. The time columns are declared TIMESTAMP, but the manager class fills
		// them with formatted text.
		String sql1 = "CREATE TABLE " + PUSH_BOX_TABLE_NAME + " (" + PUSH_BOX_ID + 
		        " INTEGER PRIMARY KEY AUTOINCREMENT, "  
                + PUSH_BOX_NAME + " TEXT, " + PUSH_BOX_SOLVED + " INTEGER default 0, " + PUSH_BOX_ISDRAFT + " INTEGER default 0,"
                + PUSH_BOX_TYPE + " INTEGER,"
                + PUSH_BOX_MISSION_ID + " INTEGER default 0, " + PUSH_BOX_REMOTE_ID + " INTEGER default 0,"
		        + PUSH_BOX_RESOLVE_FILENAME + " TEXT," + PUSH_BOX_MAP_FILENAME + " TEXT,"
				+ PUSH_BOX_RESOLVE_TIME + " TIMESTAMP,"
				+ PUSH_BOX_CREATE_TIME + " TIMESTAMP,"
				+ PUSH_BOX_HASUPLOADED + " INTEGER default 0,"
				+ PUSH_BOX_UPLOADED_TIME + " TIMESTAMP)";
		db.execSQL(sql1);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading keeps no data: the table is dropped, and calling onCreate recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS " + PUSH_BOX_TABLE_NAME);
		onCreate(db);
	}

}
