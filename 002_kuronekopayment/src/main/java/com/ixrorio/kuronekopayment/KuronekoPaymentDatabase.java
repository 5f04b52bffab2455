/*
 * Keeps two SQLite tables in one local database file. errorlog holds JSON error records keyed by a
 * caller-chosen integer. consumelog holds seqno, item id and token triples with an id SQLite
 * assigns. The constructor opens the database for writing at once, and every method uses that one
 * handle until close. Inserts and deletes are synchronized on the instance; the queries are not.
 */
package com.ixrorio.kuronekopayment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

class KuronekoPaymentDatabase {

	private static final String TAG = "KuronekoPaymentDatabase";

	private static final String DATABASE_NAME = "ixrorio_kuroneko_payment.db";
	/**
	 * When this exceeds the stored version, SQLiteOpenHelper calls onUpgrade, which leaves the
	 * tables alone only when the old version is 2.
	 */
	private static final int DATABASE_VERSION = 2;

    private static final String ERRORLOG_TABLE_NAME = "errorlog";
    private static final String ERRORLOG_ID_COL = "_id";
    public static final String ERRORLOG_JSONLOG_COL = "jsonLog";

    private static final String[] ERRORLOG_COLUMNS = new String[] {
    	ERRORLOG_ID_COL,
    	ERRORLOG_JSONLOG_COL
    };
    
    private static final String CONSUMELOG_TABLE_NAME = "consumelog";
    private static final String CONSUMELOG_ID_COL = "_id";
    public static final String CONSUMELOG_SEQNO_COL = "seqno";
    public static final String CONSUMELOG_ITEMID_COL = "itemid";
    public static final String CONSUMELOG_TOKEN_COL = "token";
    
    private static final String[] CONSUMELOG_COLUMNS = new String[] {
    	CONSUMELOG_ID_COL,
    	CONSUMELOG_SEQNO_COL,
    	CONSUMELOG_ITEMID_COL,
    	CONSUMELOG_TOKEN_COL
    };
    
	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;
	
	public KuronekoPaymentDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// getWritableDatabase runs onCreate on first use, or onUpgrade when the stored version is
		// older, before the handle is kept.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}
	
	/**
	 * The caller supplies the primary key, so reusing an existing key fails; insert then returns
	 * -1 rather than throwing.
	 */
	public synchronized long insertErrorLog(int key, String jsonString) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(ERRORLOG_ID_COL, key);
		initialValues.put(ERRORLOG_JSONLOG_COL, jsonString);
		
		return mDb.insert(ERRORLOG_TABLE_NAME, null, initialValues);
	}
	
	/**
	 * _id is left out so SQLite assigns it; seqno has no unique constraint, so the same seqno can
	 * be stored more than once.
	 */
	public synchronized long insertConsumeLog(String seqno, String itemid, String token) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(CONSUMELOG_SEQNO_COL, seqno);
		initialValues.put(CONSUMELOG_ITEMID_COL, itemid);
		initialValues.put(CONSUMELOG_TOKEN_COL, token);
		
		return mDb.insert(CONSUMELOG_TABLE_NAME, null, initialValues);
	}

	/**
	 * The caller owns the returned cursor and must close it; queryAllTokens below follows the same
	 * rule.
	 */
	public Cursor queryAllLogs() {
		return mDb.query(ERRORLOG_TABLE_NAME, ERRORLOG_COLUMNS, null, null, null, null, null);
	}
	
	public Cursor queryAllTokens() {
		return mDb.query(CONSUMELOG_TABLE_NAME, CONSUMELOG_COLUMNS, null, null, null, null, null);
	}
	
	/**
	 * Returns the token of the first matching row, or null when no row matches. With duplicate
	 * seqnos, which row comes first is not fixed, since no order is given.
	 */
	public String queryToken(String seqno) {
		String token = null;
		
		Cursor cur = mDb.query(CONSUMELOG_TABLE_NAME, CONSUMELOG_COLUMNS, CONSUMELOG_SEQNO_COL + " = ?", new String[] {seqno}, null, null, null);
		if (cur.moveToFirst()) {
			token = cur.getString(cur.getColumnIndex(CONSUMELOG_TOKEN_COL));
		}
		cur.close();
		return token;
	}

	// Checks that the consume log table can be queried with the current columns;
	// if not, the old tables are dropped and recreated, which deletes all existing data.
	public void checkUpgradeConsumeLogTbl() {

		try{
			Cursor cur = queryAllTokens();
			if(cur!=null)cur.close();
		}catch(SQLiteException sqle){
			// Passing old version 1 steers onUpgrade past its early return for version 2, so both
			// tables are dropped and rebuilt.
			mDatabaseHelper.onUpgrade(mDb, 1, 2);
		}
	}
	
	public synchronized boolean deleteAllLog() {
		int ret = mDb.delete(ERRORLOG_TABLE_NAME, null, null);
		
		// True only when at least one row was removed; an already empty table gives false.
		return ret > 0 ? true : false;
	}

	public synchronized boolean deleteLog(int id) {

		int ret = mDb.delete(ERRORLOG_TABLE_NAME, ERRORLOG_ID_COL + " = ?", new String[]{String.valueOf(id)});

		return ret > 0 ? true : false;
	}
	
	public synchronized boolean delAllConsumeLog() {
		int ret = mDb.delete(CONSUMELOG_TABLE_NAME, null, null);
		
		return ret > 0 ? true : false;
	}
	
	public synchronized boolean delConsumeLog(String seqNo) {

		// Deletes every row with this seqno, so duplicates stored by insertConsumeLog all go at
		// once.
		int ret = mDb.delete(CONSUMELOG_TABLE_NAME, CONSUMELOG_SEQNO_COL + " = ?", new String[]{seqNo});

		return ret > 0 ? true : false;
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only an old version of 2 returns early. Any other value, including the 1 passed by
			// checkUpgradeConsumeLogTbl, falls through to the drop and recreate.
			switch(oldVersion){
			case 2:return;
			default:break;
			}
			
			KPayLog.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);

			db.execSQL("DROP TABLE IF EXISTS " + ERRORLOG_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + CONSUMELOG_TABLE_NAME);

			createTables(db);
		}
		
		/**
		 * Both tables use INTEGER PRIMARY KEY for _id. errorlog fills it from the caller, while
		 * consumelog leaves it for SQLite to assign the next row id.
		 */
		private void createTables(SQLiteDatabase db) {
			
			db.execSQL("CREATE TABLE "+ ERRORLOG_TABLE_NAME + "(" +
					ERRORLOG_ID_COL    + " INTEGER PRIMARY KEY, " +
					ERRORLOG_JSONLOG_COL + " TEXT" + ")");
			
			db.execSQL("CREATE TABLE "+ CONSUMELOG_TABLE_NAME + "(" +
					CONSUMELOG_ID_COL    + " INTEGER PRIMARY KEY, " +
					CONSUMELOG_SEQNO_COL + " TEXT, " +
					CONSUMELOG_ITEMID_COL + " TEXT, " +
					CONSUMELOG_TOKEN_COL + " TEXT)");
		}
	}
}
