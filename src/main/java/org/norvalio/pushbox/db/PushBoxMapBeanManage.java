/*
 * Reads and writes rows of the map table defined by PushBoxDbHelper, doing one operation per call.
 * Each method creates a new helper, opens a writable database, and runs a single insert, update,
 * delete or query, mostly keyed on _id. It then closes the database before returning, so no
 * connection is held between calls. A lookup that matches no row returns 0 or null, and a caller
 * cannot tell that apart from a stored 0. Time columns get local-time strings in yyyy-MM-dd
 * HH:mm:ss form.
 */
package org.norvalio.pushbox.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.norvalio.pushbox.model.PushBoxMapBean;

public class PushBoxMapBeanManage {
	private Context context;

	public PushBoxMapBeanManage(Context context) {
		this.context = context;
	}

	/**
	 * Inserts each bean as a new row through one open database and stamps each row's create time
	 * separately, so rows in one batch may differ by a second. An empty list opens and closes the
	 * database without writing anything. Remote id and the upload columns are not set, so they
	 * take their default of 0.
	 */
	public void insertPushBoxMapBean(List<PushBoxMapBean> beanList) {
		PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
		SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
SimpleDateFormat sdf = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss");		
for (PushBoxMapBean bean : beanList) {

ContentValues cv = new ContentValues();
cv.put(PushBoxDbHelper.PUSH_BOX_NAME, bean.getName());
cv.put(PushBoxDbHelper.PUSH_BOX_TYPE, bean.getType());
cv.put(PushBoxDbHelper.PUSH_BOX_SOLVED, bean.getIssolved());
cv.put(PushBoxDbHelper.PUSH_BOX_MAP_FILENAME, bean.getMapFileName());
		cv.put(PushBoxDbHelper.PUSH_BOX_CREATE_TIME, sdf.format(new Date()));
cv.put(PushBoxDbHelper.PUSH_BOX_ISDRAFT, bean.getIsdraft());
cv.put(PushBoxDbHelper.PUSH_BOX_MISSION_ID, bean.getMissionid());
database.insert(PushBoxDbHelper.PUSH_BOX_TABLE_NAME, null, cv);
		}
		
		database.close();	
	}

	/**
	 * Returns the new rowid narrowed to int; SQLiteDatabase.insert returns -1 when it fails.
	 * Solved and mission id are not written here, so the new row gets their column default of 0.
	 */
	public int insertSinglePushBoxMapBean(PushBoxMapBean bean) {
		PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
		SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
		SimpleDateFormat sdf = new SimpleDateFormat(
		        "yyyy-MM-dd HH:mm:ss");		

		ContentValues cv = new ContentValues();
		cv.put(PushBoxDbHelper.PUSH_BOX_NAME, bean.getName());
		cv.put(PushBoxDbHelper.PUSH_BOX_TYPE, bean.getType());
		cv.put(PushBoxDbHelper.PUSH_BOX_MAP_FILENAME, bean.getMapFileName());
		cv.put(PushBoxDbHelper.PUSH_BOX_CREATE_TIME, sdf.format(new Date()));
cv.put(PushBoxDbHelper.PUSH_BOX_ISDRAFT, bean.getIsdraft());
int  _id = (int) database.insert(PushBoxDbHelper.PUSH_BOX_TABLE_NAME, null, cv);
		
		database.close();		
		return _id;
	}

	/**
	 * Overwrites the name, type, map file name and draft flag of the row whose _id equals
	 * bean.getId(), and leaves every other column as stored. An id that matches no row changes
	 * nothing and raises no error.
	 */
	public void updateSinglePushBoxMapBean(PushBoxMapBean bean) {
		PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
		SQLiteDatabase database = phoneDbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(PushBoxDbHelper.PUSH_BOX_NAME, bean.getName());
		cv.put(PushBoxDbHelper.PUSH_BOX_TYPE, bean.getType());
		cv.put(PushBoxDbHelper.PUSH_BOX_MAP_FILENAME, bean.getMapFileName());
cv.put(PushBoxDbHelper.PUSH_BOX_ISDRAFT, bean.getIsdraft());
database.update(PushBoxDbHelper.PUSH_BOX_TABLE_NAME, cv, PushBoxDbHelper.PUSH_BOX_ID + "=" + bean.getId(), null);
		
		database.close();		
		
	}
	
	/**
	 * Stores the server-side id, sets the uploaded flag to 1 and stamps the upload time on row
	 * mapid, leaving the solved state untouched.
	 */
	public void updateUploadStateSuccess(int mapid,int roteid) {
		SimpleDateFormat sdf = new SimpleDateFormat(
		"yyyy-MM-dd HH:mm:ss");	
		PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
		SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
ContentValues cv = new ContentValues();

cv.put(PushBoxDbHelper.PUSH_BOX_REMOTE_ID, roteid);
cv.put(PushBoxDbHelper.PUSH_BOX_HASUPLOADED, 1);		
cv.put(PushBoxDbHelper.PUSH_BOX_UPLOADED_TIME, sdf.format(new Date()));		
database.update(PushBoxDbHelper.PUSH_BOX_TABLE_NAME, cv, PushBoxDbHelper.PUSH_BOX_ID + "=" + mapid, null);
		database.close();				
	}

	/**
	 * Returns null when no row matches or when the stored file name is null.
	 */
	public String getFileName(int id) {
		String ret = null;
		PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
		SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
		
		Cursor cursor = database.query(PushBoxDbHelper.PUSH_BOX_TABLE_NAME,
				new String[] { PushBoxDbHelper.PUSH_BOX_MAP_FILENAME },
				PushBoxDbHelper.PUSH_BOX_ID + "=" + id,
				null, null, null, null);
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(PushBoxDbHelper.PUSH_BOX_MAP_FILENAME);
			ret = cursor.getString(index);
		}
		cursor.close();
		database.close();		
		return ret;
	}
	
		public int getMissionId(int id) {
			int ret = 0;
			PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
			SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
			
			Cursor cursor = database.query(PushBoxDbHelper.PUSH_BOX_TABLE_NAME,
					new String[] { PushBoxDbHelper.PUSH_BOX_MISSION_ID },
					PushBoxDbHelper.PUSH_BOX_ID + "=" + id,
					null, null, null, null);
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(PushBoxDbHelper.PUSH_BOX_MISSION_ID);
				ret = cursor.getInt(index);
			}
			cursor.close();
			database.close();		
			return ret;
		}
	
	/**
	 * Gives 1 after updateUploadStateSuccess, and 0 by default or when no row matches.
	 */
	public int getUploadedStatus(int id) {
		int uploaded = 0;
		PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
		SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
		
		Cursor cursor = database.query(PushBoxDbHelper.PUSH_BOX_TABLE_NAME,
				new String[] { PushBoxDbHelper.PUSH_BOX_HASUPLOADED },
				PushBoxDbHelper.PUSH_BOX_ID + "=" + id,
				null, null, null, null);
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(PushBoxDbHelper.PUSH_BOX_HASUPLOADED);
			uploaded = cursor.getInt(index);
		}
		cursor.close();
		database.close();		
		return uploaded;
	}
	
	/**
	 * The solved column holds 0 by default, 1 after updatePushBoxMapBeanSuccess and 2 after
	 * updatePushBoxMapBeanToPush; a missing row also gives 0.
	 */
	public int getMissionStatus(int id) {
		int ret = 0;
		PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
		SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
		
		Cursor cursor = database.query(PushBoxDbHelper.PUSH_BOX_TABLE_NAME,
				new String[] { PushBoxDbHelper.PUSH_BOX_SOLVED },
				PushBoxDbHelper.PUSH_BOX_ID + "=" + id,
				null, null, null, null);
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(PushBoxDbHelper.PUSH_BOX_SOLVED);
			ret = cursor.getInt(index);
		}
		cursor.close();
		database.close();		
		return ret;
	}
	
	// type 1: classic maps
	public int getIdByMission(int missionId) {
		// Only the first matching row's _id is returned. A result of 0 means no type-1 row has
		// this mission, because AUTOINCREMENT ids start at 1.
		int ret = 0;
		PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
		SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
		
		Cursor cursor = database.query(PushBoxDbHelper.PUSH_BOX_TABLE_NAME,
				new String[] { PushBoxDbHelper.PUSH_BOX_ID },
				PushBoxDbHelper.PUSH_BOX_MISSION_ID + "=" + missionId
				+ " and "
				+ PushBoxDbHelper.PUSH_BOX_TYPE
				+ "=1",
				null, null, null, null);
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex(PushBoxDbHelper.PUSH_BOX_ID);
			ret = cursor.getInt(index);
		}
		cursor.close();
		database.close();		
		return ret;
	}
	
	/**
	 * Counts rows of type 1 whose solved value is exactly 1, so rows marked 2 are not included. A
	 * COUNT query always yields one row, which makes the result 0 on an empty table.
	 */
	public int getClassicPassCount() {
		int ret = 0;
		PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
		SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
		
		Cursor cursor = database.query(PushBoxDbHelper.PUSH_BOX_TABLE_NAME,
				new String[] { "count(" + PushBoxDbHelper.PUSH_BOX_ID + ") as cut" },
				PushBoxDbHelper.PUSH_BOX_TYPE 
				+ "=1"
				+ " and " + PushBoxDbHelper.PUSH_BOX_SOLVED 
				+ "=1",
				null, null, null, null);
		if (cursor.moveToFirst()) {
			// The column is found by its alias cut, so the alias in the projection and this name
			// must change together.
			int index = cursor.getColumnIndex("cut");
			ret = cursor.getInt(index);
		}
		cursor.close();
		database.close();		
		return ret;
	}
	
	/**
	 * Counts every type-2 row, whatever its solved or draft state.
	 */
	public int getMyCreateMapCount() {
		int ret = 0;
		PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
		SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
		
		Cursor cursor = database.query(PushBoxDbHelper.PUSH_BOX_TABLE_NAME,
				new String[] { "count(" + PushBoxDbHelper.PUSH_BOX_ID + ") as cut" },
				PushBoxDbHelper.PUSH_BOX_TYPE 
				+ "=2",
				null, null, null, null);
		if (cursor.moveToFirst()) {
			int index = cursor.getColumnIndex("cut");
			ret = cursor.getInt(index);
		}
		cursor.close();
		database.close();		
		return ret;
	}

public void delPushBoxMapBean(int id) {
	PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
	SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
	database.delete(PushBoxDbHelper.PUSH_BOX_TABLE_NAME, 
			PushBoxDbHelper.PUSH_BOX_ID + "=" + id
			, null);
	database.close();		
}

/**
 * The string "1" is stored in an INTEGER column, where SQLite's type affinity converts it to 1, so
 * the =1 tests in the queries above still match it.
 */
public void updatePushBoxMapBeanSuccess(int id) {
	SimpleDateFormat sdf = new SimpleDateFormat(
    "yyyy-MM-dd HH:mm:ss");	
	PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
	SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
	ContentValues cv = new ContentValues();
	cv.put(PushBoxDbHelper.PUSH_BOX_RESOLVE_TIME, sdf.format(new Date()));
	cv.put(PushBoxDbHelper.PUSH_BOX_SOLVED, "1");
	database.update(PushBoxDbHelper.PUSH_BOX_TABLE_NAME, cv, PushBoxDbHelper.PUSH_BOX_ID + "=" + id, null);
	database.close();			
	}

/**
 * Works like updatePushBoxMapBeanSuccess but stores 2, which getClassicPassCount does not count.
 */
public void updatePushBoxMapBeanToPush(int id) {
	SimpleDateFormat sdf = new SimpleDateFormat(
    "yyyy-MM-dd HH:mm:ss");	
	PushBoxDbHelper phoneDbHelper = new PushBoxDbHelper(context);
	SQLiteDatabase database = phoneDbHelper.getWritableDatabase();
	ContentValues cv = new ContentValues();
	cv.put(PushBoxDbHelper.PUSH_BOX_RESOLVE_TIME, sdf.format(new Date()));
	cv.put(PushBoxDbHelper.PUSH_BOX_SOLVED, "2");
	database.update(PushBoxDbHelper.PUSH_BOX_TABLE_NAME, cv, PushBoxDbHelper.PUSH_BOX_ID + "=" + id, null);
	database.close();			
	}

/**
 * An id of -1 marks a bean that has not been stored yet. Such a bean is inserted and its new rowid
 * is returned, so the caller should keep that rowid as the bean's id for later saves. Any other id
 * is updated in place and returned unchanged, even when no row has that id.
 */
public int insertOrUpdateBoxMapBean(PushBoxMapBean bean) {
		int _id = bean.getId();
				if (_id == -1) {
					_id = insertSinglePushBoxMapBean(bean);
				} else {
					updateSinglePushBoxMapBean(bean);
				}
return _id;
}

}
