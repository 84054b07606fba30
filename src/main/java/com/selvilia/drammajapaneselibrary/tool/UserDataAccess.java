/*
 * Stores the user's own data in an SQLite file named userdata.db: bookmarks, which practices are
 * known or not known, saved per-category counts, a last-update time and messages. The file lives
 * in the external data directory, or under Utilities.FILE_PATH when that directory comes back
 * empty. Each public method opens its own connection, read-only or read-write, runs its statements
 * and closes the connection in a finally block, so no connection stays open between calls. Results
 * come back as return codes or by filling a list the caller passes in, which is cleared first.
 * Exceptions from opening or querying reach the caller after the close.
 */
package com.selvilia.drammajapaneselibrary.tool;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.BookmarkItem;
import com.selvilia.drammajapaneselibrary.data.CategoryMemorizeStatusData;
import com.selvilia.drammajapaneselibrary.data.LTTCMessageData;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UserDataAccess {
	
	/**
	 * Holds the connection of the call in progress; every method reassigns it and closes it before
	 * returning, so between calls it refers to a closed database.
	 */
	SQLiteDatabase db;
	Context mycontext ;
	String db_path;
	
	public UserDataAccess(Context context){
		mycontext = context;
		// When the external directory string is empty, Utilities.FILE_PATH is used as given and no
		// slash is added before the file name.
		String sExternalDataFileDir = FileLib.getExternalDataFileDir(context);
		if (sExternalDataFileDir.length() > 0)
			sExternalDataFileDir = sExternalDataFileDir + "/";
		else
			sExternalDataFileDir = Utilities.FILE_PATH;
		db_path = sExternalDataFileDir + "userdata.db";
	}
	
	/**
	 * Writes one flag per key into arrayBookmark, in the same order, so index i of arrayBookmark
	 * answers for index i of arrayPrimaryKey. The flag is 1 when the key has at least one bookmark
	 * row and 0 otherwise. An empty key list leaves arrayBookmark empty.
	 */
	public void loadBookmarkInfo(List<String> arrayPrimaryKey, List<Integer> arrayBookmark){
		int ii =0 ;
		arrayBookmark.clear();
		String scommand = "select count(PRIMARYKEY) from Table9999_99_99_99_99_99 WHERE PRIMARYKEY = ?";
		try{
			db = SQLiteDatabase.openDatabase(db_path,
					null, SQLiteDatabase.OPEN_READONLY);
			for (int i = 0 ; i < arrayPrimaryKey.size(); i++)
			{
				String sPrimaryKey = arrayPrimaryKey.get(i);
				Cursor c = db.rawQuery(scommand, new String[] {sPrimaryKey});
				c.moveToFirst();
				// A COUNT query yields one row, so this guard only matters if the cursor comes
				// back empty.
				if (c.getCount() > 0)
				{
					ii = c.getInt(0);
				}
				else
				{
					ii = 0;
				}
				c.close();
				
				// A key stored twice gives a count of 2 but is still reported as 1.
				if (ii > 0)
					arrayBookmark.add(1);
				else 
					arrayBookmark.add(0);
			}
		}finally {
    		if (db != null) db.close();
		}
	} 

	/**
	 * Deletes every bookmark row with this key. It returns 0 even when no row matched, and a
	 * failure surfaces as an exception rather than -1.
	 */
	public int removeItemFromBookmark(String sKey) {
		int iRetCode = -1;
		String scommand;
		scommand = "delete from Table9999_99_99_99_99_99 WHERE PRIMARYKEY = ?";
		try{
			db = SQLiteDatabase.openDatabase(db_path,
					null, SQLiteDatabase.OPEN_READWRITE);
			db.execSQL(scommand, new Object[] {sKey});
			iRetCode = 0;
		} finally {
    		if (db != null) db.close();
		}
		return iRetCode;
	}

	@SuppressLint("DefaultLocale")
	public int readBookmarkItems(String sTable, List<BookmarkItem> ArrayBookmarkItem) {
		int ii = 0;
		ArrayBookmarkItem.clear();
		String scommand = String.format("SELECT PRIMARYKEY,DATA,CREATE_TIME FROM %s order by CREATE_TIME desc", sTable);
		try{
			db = SQLiteDatabase.openDatabase(db_path,
					null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery(scommand, null);
			c.moveToFirst();
			// On an empty result the loop body never runs, so reading columns after a failed
			// moveToFirst is never attempted.
			for (int i = 0; i < c.getCount(); i++) {
				ii += 1;
	   			String sPrimaryKey = c.getString(0);
	   			String sData = c.getString(1);
	   			String sCreateTime = c.getString(2);
	   			BookmarkItem bookmarkItem = new BookmarkItem();
	   			bookmarkItem.sPrimaryKey = sPrimaryKey;
	   			bookmarkItem.sData = sData;
	   			bookmarkItem.sCreateTime = sCreateTime;
	   			ArrayBookmarkItem.add(bookmarkItem);
				c.moveToNext();
			}

			c.close();
		}finally {
    		if (db != null) db.close();
		}
		
		return ii;
	}
	/**
	 * Fills the list with saved per-category counts, ordered by category. The connection is opened
	 * read-write although this method only reads.
	 */
	public void readCategoryMemorizeStatus(List<CategoryMemorizeStatusData> arrayMemorizeStatus)
	{
		arrayMemorizeStatus.clear();
		String scommand = "select CATEGORY, KNOW, DONTKNOW from CategoryMemorizeStatus order by CATEGORY";
		try{
			db = SQLiteDatabase.openDatabase(db_path,
					null, SQLiteDatabase.OPEN_READWRITE);
			Cursor c = db.rawQuery(scommand, null);
 			c.moveToFirst();
 			for (int i =0; i < c.getCount(); i++ ) 
 			{
 				CategoryMemorizeStatusData memorizeStatusData = new CategoryMemorizeStatusData();
   				memorizeStatusData.iCategory = c.getInt(0);
   				memorizeStatusData.iKnowCount = c.getInt(1);
   				memorizeStatusData.iDontKnowCount = c.getInt(2);
   				arrayMemorizeStatus.add(memorizeStatusData);
    			c.moveToNext();
 			}
 			
 			c.close();  			
		}finally {
    		if (db != null) db.close();
		}
	}
	
	@SuppressLint("DefaultLocale")
	public int readPracticesFromMemorizeTable(int iMainCategory, int iKnowStatus, List<String> ArrayPracticeNumber){
		int ii = 0;
		ArrayPracticeNumber.clear();
		String scommand; 
		
		if (iKnowStatus != 0)
		{
			if (iMainCategory > 0)
				scommand = String.format("SELECT PRACTICE_NUMBER, MAINCATEGORY FROM KnowPractice where MAINCATEGORY = %d order by PRACTICE_NUMBER",iMainCategory);
			else
				scommand = "SELECT PRACTICE_NUMBER, MAINCATEGORY FROM KnowPractice order by PRACTICE_NUMBER";
		}
		else
		{
			if (iMainCategory > 0)
				scommand = String.format("SELECT PRACTICE_NUMBER, MAINCATEGORY FROM DontKnowPractice where MAINCATEGORY = %d order by PRACTICE_NUMBER",iMainCategory);
			else
				scommand = "SELECT PRACTICE_NUMBER, MAINCATEGORY FROM DontKnowPractice order by PRACTICE_NUMBER";
		}
		try{
			db = SQLiteDatabase.openDatabase(db_path,
					null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery(scommand, null);
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++){
				ii += 1;
				int iPracticeNumber = c.getInt(0);
				int iMainCat = c.getInt(1);
   				String ss = String.format("%d^%d", iPracticeNumber, iMainCat);
   				ArrayPracticeNumber.add(ss);
				c.moveToNext();
			}
			c.close();
		}finally {
    		if (db != null) db.close();
		}
		
		return ii;
	}

	@SuppressLint("DefaultLocale")
	public int updateMemorizeStatusOfPractice(int iMainCategory, String sWordNumbers, int iMemorizeStatus) {
		int iRetCode = -1;
		if (sWordNumbers.length() <= 0)
		{
			// An empty string returns 0 before any database work.
			iRetCode = 0;
			return iRetCode;
		}
		String[] listItem = sWordNumbers.split(";");
		if (listItem.length > 0)
		{
			int iWordNumber; 
			try{
				db = SQLiteDatabase.openDatabase(db_path,
						null, SQLiteDatabase.OPEN_READWRITE);
				// All items share one transaction and it is marked successful only after the last
				// item runs, so an exception midway, such as a NumberFormatException from a
				// non-numeric item, leaves nothing marked successful.
				db.beginTransaction();
				for (int i=0; i< listItem.length; i++)
				{
					String[] listSubItem = OtekLib.OtekStringSplit(listItem[i], "^");
					iWordNumber = Integer.parseInt(listSubItem[0]); 
					int iRealMainCategory;
					if (listSubItem.length > 1)
						iRealMainCategory = Integer.parseInt(listSubItem[1]);
					else
						iRealMainCategory = iMainCategory;
					
					String scommand;
					if (iMemorizeStatus == 1)
					{
						// The delete matches on PRACTICE_NUMBER alone, so the row leaves the other
						// table whatever category it was stored under.
						scommand = String.format("delete from DontKnowPractice WHERE PRACTICE_NUMBER=%d", iWordNumber);
						db.execSQL(scommand);

						scommand = String.format("INSERT INTO KnowPractice (MAINCATEGORY, PRACTICE_NUMBER) VALUES (%d,%d)", iRealMainCategory, iWordNumber);
						db.execSQL(scommand);
					}
					else
					{
						scommand = String.format("delete from KnowPractice WHERE PRACTICE_NUMBER=%d", iWordNumber);
						db.execSQL(scommand);

						scommand = String.format("INSERT INTO DontKnowPractice (MAINCATEGORY, PRACTICE_NUMBER) VALUES (%d,%d)", iRealMainCategory, iWordNumber);
						db.execSQL(scommand);
					}
					// The count starts at -1, so the result is the item count minus one: two items
					// return 1. A string of only separators such as ";" splits to no items and
					// returns -1.
					iRetCode += 1;
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} finally {
	    		if (db != null) db.close();
			}
		
		}
		
		return iRetCode;
	}

	/**
	 * Sets only iKnowCount and iDontKnowCount on the passed object, counting the rows in
	 * KnowPractice and DontKnowPractice for the category, or across all categories when
	 * iMainCategory is 0 or less. Other fields are left as they were.
	 */
	public void  getCategoryMemorizeStatus(int iMainCategory, CategoryMemorizeStatusData memorizeStatusData) {
		String scommand;
		try{
			db = SQLiteDatabase.openDatabase(db_path,
					null, SQLiteDatabase.OPEN_READONLY);
			
			if (iMainCategory > 0)
				scommand = "select COUNT(PRACTICE_NUMBER) from KnowPractice where MAINCATEGORY =" + String.valueOf(iMainCategory);
			else
				scommand = "select COUNT(PRACTICE_NUMBER) from KnowPractice";
			Cursor c = db.rawQuery(scommand, null);
			c.moveToFirst();
			if (c.getCount() > 0)
 			{
				memorizeStatusData.iKnowCount = c.getInt(0);
 			}
 			c.close();

 			if (iMainCategory > 0)
 				scommand = "select COUNT(PRACTICE_NUMBER) from DontKnowPractice where MAINCATEGORY =" + String.valueOf(iMainCategory);
 			else
 				scommand = "select COUNT(PRACTICE_NUMBER) from DontKnowPractice";
 			c = db.rawQuery(scommand, null);
 			c.moveToFirst();
 			if (c.getCount() > 0)
 			{
 				memorizeStatusData.iDontKnowCount = c.getInt(0);
 			}
 			c.close();
		} finally {
    		if (db != null) db.close();
		}
	}

	@SuppressLint("DefaultLocale")
	public int setCategoryMemorizeStatus(int iMainCategory, int iKnowCount, int iDontKnowCount) {
		int iRetCode = -1;
		String scommand;
		boolean bNewRecord;

		scommand = String.format("select CATEGORY from CategoryMemorizeStatus where CATEGORY = %d", iMainCategory);
		try{
			db = SQLiteDatabase.openDatabase(db_path,
					null,SQLiteDatabase.OPEN_READWRITE);
			Cursor c = db.rawQuery(scommand, null);
			c.moveToFirst();
			if (c.getCount() > 0)
				bNewRecord = false;
			else
				bNewRecord = true;
			c.close();

			if (bNewRecord)
				scommand = String.format("INSERT INTO CategoryMemorizeStatus (CATEGORY, KNOW, DONTKNOW) VALUES (%d, %d, %d)", iMainCategory, iKnowCount, iDontKnowCount);
			else
				scommand = String.format("UPDATE CategoryMemorizeStatus SET KNOW= %d, DONTKNOW = %d WHERE CATEGORY = %d", iKnowCount, iDontKnowCount, iMainCategory);

			db.execSQL(scommand);
			iRetCode = 0;
		} finally {
    		if (db != null) db.close();
		}

		return iRetCode;
	}

	/**
	 * Returns 0 when the insert yields a row id and -1 when db.insert reports failure with -1, for
	 * example a rejected row. Errors from opening the database propagate instead.
	 */
	public int addItemToBookmark(String sPrimaryKey, String sData)
	{
	    int iRetCode = -1;
	    long row;
 		try{
 			db = SQLiteDatabase.openDatabase(db_path,
 					null,SQLiteDatabase.OPEN_READWRITE);

 			// The pattern is zero-padded with the largest unit first, which lets readBookmarkItems
 			// sort by this text. It uses the device's default locale and time zone.
 			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
 			String sCreateTime = sdf.format(new Date(System.currentTimeMillis()));

 			final ContentValues insertValues = new ContentValues();
 			insertValues.put("PRIMARYKEY",sPrimaryKey);
 			insertValues.put("DATA",sData);
 			insertValues.put("CREATE_TIME",sCreateTime);

 			row = db.insert("Table9999_99_99_99_99_99",null,insertValues);
 		} finally {
     		if (db != null) db.close();
 		}

 		if (row !=-1)
 			iRetCode = 0;
 		return iRetCode;	
	}

	/**
	 * Returns LAST_UPDATE_TIME from the first SystemInfo row, or an empty string when the table
	 * has no rows.
	 */
	public String readLastUpdateTime()
	{
		String sLastUpdateTime = "";
		String scommand;
		scommand = "select LAST_UPDATE_TIME from SystemInfo";
		try{
 			db = SQLiteDatabase.openDatabase(db_path,
 					null,SQLiteDatabase.OPEN_READONLY);

 			Cursor c = db.rawQuery(scommand, null);
 			c.moveToFirst();
 			if (c.getCount() > 0)
 			{
 				sLastUpdateTime = c.getString(0);
 			}
 			c.close();
 		} finally {
  			if (db != null) db.close();
 		}

		return sLastUpdateTime;
	}


	@SuppressLint("DefaultLocale")
	public int setLastUpdateTime(String sLastUpdateTime){
		int iRetCode = -1;
		String scommand;
 		try{
 			db = SQLiteDatabase.openDatabase(db_path,
 					null,SQLiteDatabase.OPEN_READWRITE);

			// There is no WHERE clause, so every SystemInfo row gets the new time and Language
			// reset to 0. With no rows nothing changes, yet 0 is still returned.
			scommand = "UPDATE SystemInfo SET LAST_UPDATE_TIME = ?, Language=0";
			db.execSQL(scommand, new Object[] {sLastUpdateTime});
			iRetCode = 0;
 		} finally {
     		if (db != null) db.close();
 		}

		return iRetCode;
	}

	/**
	 * Empties the Messages table and returns 0 once the delete has run.
	 */
	public int removeAllMessageData() {
		int iRetCode = -1;
		String scommand;
		scommand = "delete from Messages";
		try{
			db = SQLiteDatabase.openDatabase(db_path,
					null, SQLiteDatabase.OPEN_READWRITE);
			db.execSQL(scommand);
			iRetCode = 0;
		} finally {
    		if (db != null) db.close();
		}
		return iRetCode;
	}

	/**
	 * Stores the message text and post time as one new row, returning 0 on success and -1 when
	 * db.insert reports failure.
	 */
	public int insertMessageData(LTTCMessageData messageData)
	{
	    int iRetCode = -1;
	    long row;
 		try{
 			db = SQLiteDatabase.openDatabase(db_path,
 					null,SQLiteDatabase.OPEN_READWRITE);

 			final ContentValues insertValues = new ContentValues();
 			insertValues.put("MESSAGE",messageData.get_sMessage());
 			insertValues.put("POST_TIME",messageData.get_sPostTime());

 			row = db.insert("Messages",null,insertValues);
 		} finally {
     		if (db != null) db.close();
 		}

 		if (row !=-1)
 			iRetCode = 0;
 		return iRetCode;	
	}

	/**
	 * Fills the list with messages, newest POST_TIME first, sorted as text. The result is 0 when
	 * at least one message was read and -1 when the table is empty, since the code is only set
	 * inside the loop.
	 */
	public int readMessageList(List<LTTCMessageData> arrayMessage) {
		int iRetCode = -1;
		String scommand;

		arrayMessage.clear();

		scommand = "SELECT MESSAGE, POST_TIME FROM Messages order by POST_TIME desc";
		try{
			db = SQLiteDatabase.openDatabase(db_path,
					null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.rawQuery(scommand, null);
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				iRetCode = 0;
	   			String sMessage = c.getString(0);
	   			String sPostTime = c.getString(1);
	   			LTTCMessageData messageDataData = new LTTCMessageData();
	   			messageDataData.set_sMessage(sMessage);
	   			messageDataData.set_sPostTime(sPostTime);
	   			arrayMessage.add(messageDataData);
				c.moveToNext();
			}
			c.close();
		}finally {
    		if (db != null) db.close();
		}

		return iRetCode;
	}

	/**
	 * Forgets every test result of the category (of all categories when iMainCategory <= 0):
	 * its rows in KnowPractice and DontKnowPractice are deleted.
	 */
	public int resetMemorizeStatus(int iMainCategory) {
		// Saved totals in CategoryMemorizeStatus are left untouched; only
		// setCategoryMemorizeStatus changes them.
		int iRetCode = -1;
		try{
			db = SQLiteDatabase.openDatabase(db_path,
					null, SQLiteDatabase.OPEN_READWRITE);
			if (iMainCategory > 0) {
				// The category is passed as a bound argument, while the other methods format
				// numbers into the SQL text.
				db.execSQL("delete from KnowPractice WHERE MAINCATEGORY = ?", new Object[] {iMainCategory});
				db.execSQL("delete from DontKnowPractice WHERE MAINCATEGORY = ?", new Object[] {iMainCategory});
			} else {
				db.execSQL("delete from KnowPractice");
				db.execSQL("delete from DontKnowPractice");
			}
			iRetCode = 0;
		} finally {
    		if (db != null) db.close();
		}
		return iRetCode;
	}
}
