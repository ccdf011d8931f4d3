/*
 * Keeps one SQLite database, opened by the inner helper as taDatabase.sql at schema version 3,
 * behind a lazily built shared object. Each read or write wrapper takes the stored connection from
 * getWritableDatabase and then calls closeDatabase, which leaves it open, so cursors from query
 * stay readable after the wrapper returns. wipeRecord overwrites a row's columns with a fill value
 * and then deletes the row, doing each step through these wrappers.
 */
package com.melbetia.access.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.FileUtils;

import java.io.File;

/**
 * Process-wide singleton around one SQLite connection. The connection is opened when the instance
 * is built and is never closed. Each wrapper prints any exception and returns -1 (or a null
 * cursor) instead of throwing.
 */
public class AppDatabase 
{
	private static AppDatabase instance = null;
	private DatabaseHelper dbHelper;
	private Context context;
	private String databaseDirectoryName = "databases";
	private String databasePath = Main.dataDirPath + databaseDirectoryName + File.separator;	
	/**
	 * Assigned only by openDatabase; if opening threw during initialize it stays null, and each
	 * try-wrapped call below then fails inside its try and returns -1 or a null cursor.
	 */
	private SQLiteDatabase database;
	
	/**
	 * The first call opens the database with Main.context, so that context must be set before
	 * anything touches this class.
	 */
	public static AppDatabase getInstance()
	{
		if (instance == null)
		{
			instance = new AppDatabase();
		}
		return instance;
	}
	// adding defualt constructor
	private AppDatabase()
	{
		initialize(Main.context);
		
	}  
	    
	/************************************ Empty Values ************************************/
			
	public static void wipeRecord(String tableName, String field)
	{
		instance = getInstance();
		
		// One 32-character value from FileUtils.createBlankChars fills every text column, so the
		// row's old content is overwritten in place before the row is removed.
		String value = new String(FileUtils.createBlankChars(32));
		ContentValues cv = new ContentValues();
		Cursor cursor = null;
		// Stays -1 when the lookup finds no row, so the later delete then uses the condition
		// ROWID=-1.
		int ROWID = -1;
		
		// Table names match case-insensitively; any other name leaves the database untouched.
		if(tableName.equalsIgnoreCase("TAMalware"))
		{
			// appPackage is the primary key, so at most one rowid comes back; the loop keeps the
			// last one read.
			cursor = instance.query(true, "TAMalware", new String[]{"ROWID"}, 
					"appPackage = ?", new String[]{String.valueOf(field)}, null, null, null, null);
			if(cursor != null && cursor.moveToFirst())
			{
			    do 
			    {
			      ROWID = cursor.getInt(0);
			    } while (cursor.moveToNext());
			}
			if(cursor != null)
			{
				cursor.close();
			}
			
			cv.put("serverStatus", value);
			cv.put("appName", value);
			cv.put("appPackage", value);
			cv.put("isSystemAPP", false);
			cv.put("appPermission", value);
			cv.put("appSize", value);
			cv.put("appHash", value);
			cv.put("malwareDatails", value);
			cv.put("appPath", value);
			cv.put("privacyDetails", value);
			cv.put("riskDetails", value);
			cv.put("appVersion", value);
			
			// The update returns the number of rows changed, possibly 0, or -1 only if the wrapper
			// caught an exception; only -1 skips the delete.
			long updatedRows = instance.update("TAMalware", cv, "appPackage = ?", new String[]{String.valueOf(field)});
			if(updatedRows != -1)
			{
				// The delete must use the rowid read earlier, because the update has just replaced
				// appPackage with the fill value and the original package no longer matches.
				instance.delete("TAMalware", "ROWID=" + ROWID, null);
			}
		}
		else if(tableName.equalsIgnoreCase("TAPolicy"))
		{
			cursor = instance.query(true, "TAPolicy", new String[]{"ROWID"}, 
					"key = ?", new String[]{String.valueOf(field)}, null, null, null, null);
			if(cursor != null && cursor.moveToFirst())
			{
			    do 
			    {
			      ROWID = cursor.getInt(0);
			    } while (cursor.moveToNext());
			}
			if(cursor != null)
			{
				cursor.close();
			}
			
			cv.put("key", value);
			cv.put("value", value);
			
			long updatedRows = instance.update("TAPolicy", cv, "key = ?", new String[]{String.valueOf(field)});
			if(updatedRows != -1)
			{
				// Deletes by rowid for the same reason: the key column now holds the fill value.
				instance.delete("TAPolicy", "ROWID=" + ROWID, null);
			}
		}
		else if(tableName.equalsIgnoreCase("TAOfflineServerOp"))
		{
			// This table gets no selection: every row is overwritten and then every row is
			// deleted, while RecordId is left as it is.
			cv.put("Parameters", value);
			cv.put("Priority", value);
			cv.put("ServerOpType", value);
			cv.put("TransactionId", value);
			
			long updatedRows = instance.update("TAOfflineServerOp", cv, null, null);
			if(updatedRows != -1)
			{
				instance.delete("TAOfflineServerOp", null, null);
			}
		}
	}

	
	/**
	 * Returns the affected row count from SQLiteDatabase.update, or -1 when any exception is
	 * caught.
	 */
	public long update( String tableName, ContentValues values, String whereClause, String[] whereArgs )
	{
		long value=-1;
		try
		{
			value = getWritableDatabase().update(tableName, values, whereClause, whereArgs);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeDatabase();
		}
		return value;
	}

	/**
	 * Returns the new rowid from SQLiteDatabase.insert, which itself yields -1 on a failed insert;
	 * null is passed as nullColumnHack.
	 */
	public long insert( String tableName, String nullColumnHack, ContentValues values )
	{
		long value = -1;
		try
		{
			value =  getWritableDatabase().insert(tableName, null, values);
			closeDatabase();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeDatabase();
		}
		return value;
	}


	public long delete( String tableName, String whereClause, String[] whereArgs )
	{
		long value = -1;
		try
		{

			value = getWritableDatabase().delete(tableName, whereClause, whereArgs);
			closeDatabase();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeDatabase();
		}
		return value;
	}
	
	/**
	 * Unlike the other wrappers this has no try block, so exceptions reach the caller, who must
	 * also close the returned cursor.
	 */
	public Cursor rawQuery(String sqlQuery, String[] key)
	{
		return database.rawQuery(sqlQuery, key);
	}
	
	/**
	 * The cursor is returned open and must be closed by the caller; it stays valid because
	 * closeDatabase leaves the connection open.
	 */
	public Cursor query( boolean distinct, String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit )
	{
		Cursor cursor = null;
		try
		{
			cursor = getWritableDatabase().query(distinct, tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			closeDatabase();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			closeDatabase();
		}
		return cursor;
	}
	
	public void initialize(Context context) 
	{ 
		this.context = context;
			// Create a new DatabaseHelper 
		try 
		{ 
			dbHelper = new DatabaseHelper(this.context,"taDatabase.sql"); 
			openDatabase();//open database 
	    } 
		catch (SQLException ex) ///catch SQL Exception 
	    { 
			ex.printStackTrace();  
		} 
		catch (Exception e) ///catch any other exception 
		{ 
			e.printStackTrace();  
		} 
	 }
	
	public long replace(String tableName ,String nullColumnHack,
			ContentValues values){
		long value = -1;
		try{
			value = getWritableDatabase().replace(tableName, null, values);
			closeDatabase();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			closeDatabase();
		}
		return value;
	}
    
	/**
     * Opens a writable database  
     * @throws SQLException  
     */ 

	public void openDatabase() throws SQLException 
	{ 
	    // The helper creates the file if needed and runs onCreate when the database is first
	    // created, or onUpgrade when the stored version is lower than 3.
	    database = dbHelper.getWritableDatabase(); 
	    AppLogger.logInfo("Database", "Version"+database.getVersion());
	} 
  
	 /** 
     * Returns the opened writable database
     * @return WritableDatabase  
     */ 
  
	public SQLiteDatabase getWritableDatabase() 
	{  
        return database; 
	} 
	/**
	 * Every wrapper calls this, so closing the connection here would leave the cached database
	 * field pointing at a closed connection for all later calls and would invalidate cursors
	 * already returned by query.
	 */
	public void closeDatabase()
	{
		// The database is kept open.
	} 

  
	private static class DatabaseHelper extends SQLiteOpenHelper { 

		/**  
		 * Constructor 
		* @param Context - Execution context 
		* @param String - databaseName
		*/
		DatabaseHelper(Context context, String databaseName) 
		{//constructor for the class 
		 
			super(context, databaseName, null, 3); 
		} 
    
		/** 
     		* onCreate 
     		* <P>Creates all the tables if they do not exist  </P>  
     		* @param SQLiteDatabase - databse Instance 
     		*/ 
		@Override
		public void onCreate(SQLiteDatabase db) 
		{ 
			// One try covers all the statements, so a failing statement skips the tables after it.
			try 
			{
			db.execSQL("create table if not exists TAPolicy (key text primary key NOT NULL , value blob ); ");
			db.execSQL("create table if not exists TAHistory (url text primary key NOT NULL , userFriendlyName text  , accessDate long ,isUploadedToServer boolean  ); ");
			db.execSQL("create table if not exists TAMalware (appPackage text primary key NOT NULL , appName text  , isSystemAPP boolean  , appPermission text  , appVersion text  , appSize text , appPath text  , appHash text  , serverStatus text  , riskDetails text  , privacyDetails text  , malwareDatails text ); ");
			db.execSQL("create table if not exists TAOfflineServerOp (ServerOpType INTEGER , Parameters text  , TransactionId INTEGER ,RecordId INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ,Priority Integer   ); ");
			db.execSQL("create table if not exists TASettings (key text primary key NOT NULL , value boolean ); ");
			db.execSQL("create table if not exists TAAppCatalog (appPackage text primary key NOT NULL , appName text  , description text  , appVersion text  , appSize text , appUrl text , appSourceType text  , isInstalled text  DEFAULT 'false', isBlacklisted text   DEFAULT 'false', isWhitelisted text  DEFAULT 'false' , isUpdateAvailable text  DEFAULT 'false' , isCompatible text  DEFAULT 'false' , isToBeDeleted text  DEFAULT 'false',appHash text , appLogo blob , extraOne text   ); ");
			}
			catch (Exception e) 
			{  
				e.printStackTrace(); 
			} 
	    }
    
		/** 
		 * onUpgrade 
		 * <P>Call onCreate  </P>  
		 * @param SQLiteDatabase - databse Instance 
		 * @param int - Old version value
		 * @param int - New version value
		* */ 

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{ 
			 // Rerunning the create-if-not-exists statements adds only missing tables; existing
			 // tables keep their columns and rows.
			 onCreate(db); 
		}
		
	} 

}
