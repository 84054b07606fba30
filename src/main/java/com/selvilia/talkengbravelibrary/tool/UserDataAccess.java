/*
 * Reads and writes a per-user SQLite file holding bookmarks, stored per-category memorize counts,
 * the practices marked known or not known, a system info row and messages. The constructor only
 * works out the file path, and each method opens the database itself, runs its statements and
 * closes it in a finally block, so no connection is kept between calls. Practices move between the
 * KnowPractice and DontKnowPractice tables through updateMemorizeStatusOfPractice.
 * readPracticesFromMemorizeTable returns them as "number^category" strings, the same entry format
 * that updateMemorizeStatusOfPractice parses.
 */
package com.selvilia.talkengbravelibrary.tool;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.talkengbravelibrary.Utilities;
import com.selvilia.talkengbravelibrary.data.BookmarkItem;
import com.selvilia.talkengbravelibrary.data.CategoryMemorizeStatusData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UserDataAccess {
	/**
	 * Shared handle that every method reassigns when it opens the file; it is closed again before
	 * each method returns.
	 */
	SQLiteDatabase db;
	Context mycontext;
    String db_path;
	public UserDataAccess(Context con)
	{
		mycontext = con;
        // A non-empty external data folder gets a slash appended, so "/x/files" gives
        // "/x/files/userdata.db". Otherwise Utilities.FILE_PATH is used as the prefix as-is, with
        // no separator added.
        String sFolder = FileLib.getExternalDataFileDir(con) ;
        if (sFolder.length() > 0) sFolder = sFolder + "/";
        else sFolder = Utilities.FILE_PATH;
        db_path=  sFolder + "userdata.db";
	}

    /**
     * Clears addedBookmark, then adds one entry per key in sKeyList order: 1 if at least one
     * Bookmark row has that key, else 0. For keys ["a","b"] with only "a" stored, the result is
     * [1,0]. An empty key list still opens and closes the file.
     */
    public void loadBookmarkInfo(List<String> sKeyList, List<Integer> addedBookmark) {
        addedBookmark.clear();

        try {
            db=SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            for(int n = 0; n < sKeyList.size(); n++)
            {
                String sKey = sKeyList.get(n);

                String sSql = "select count(KEY) from Bookmark WHERE KEY = ?";
                Cursor cur;
                cur = db.rawQuery( sSql, new String[] { sKey });

                cur.moveToFirst();
                int iCount = 0;
                // A count query returns one row; the guard leaves iCount at 0 if the cursor is
                // somehow empty.
                if( cur.getCount() > 0 )
                    iCount = cur.getInt(0);

                cur.close();

                if (iCount > 0) addedBookmark.add(1);
                else addedBookmark.add(0);
            }
        }
        finally {
            //always close any open connections
            if (db != null) { db.close();}
        }
    }

    /**
     * Deletes every Bookmark row with this key and returns 0 whether or not any row matched.
     */
    public int removeItemFromBookmark(String sKey) {

        String Sql = "delete from Bookmark WHERE KEY = ?";
        try {
            db=SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL( Sql, new Object[] { sKey } );
        }
        finally {
            //always close any open connections
            if (db != null) { db.close();}
        }
        return 0;
    }

    @SuppressLint("DefaultLocale")
    public int readBookmarkItems(String sPrefix, List<BookmarkItem> rcList ) {
        rcList.clear();
        String Sql;
        // A non-empty prefix becomes a LIKE pattern with "%" appended, so "ab" matches keys
        // starting with "ab". Any "%" or "_" inside the prefix also acts as a wildcard. Rows come
        // newest first because CREATE_TIME text sorts in time order.
        if (sPrefix.length() > 0)
            Sql = "SELECT KEY, DATA FROM BOOKMARK where KEY like ?  order by CREATE_TIME desc";
        else
            Sql = "SELECT KEY, DATA FROM BOOKMARK order by CREATE_TIME desc";

        int iCount = 0;
        try {
            db=SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur;
            if (sPrefix.length() > 0)
                cur = db.rawQuery( Sql, new String[] { sPrefix +"%"} );
            else
                cur = db.rawQuery( Sql, null );
            cur.moveToFirst();
            iCount = 0;
            // One item is added per cursor row, so the returned count always equals the number of
            // items put in rcList.
            for (int i = 0 ; i < cur.getCount() ; i++) {
                iCount++;
                String sKey  = cur.getString(0);
                String sData = cur.getString(1);
                BookmarkItem item = new BookmarkItem();
                item.sPrimaryKey = sKey;
                item.sData = sData;
                rcList.add(item);
                cur.moveToNext();
            }
            cur.close();
        }
        finally {
            //always close any open connections
            if (db != null) { db.close();}
        }
        return iCount;
    }

    /**
     * Replaces the list contents with one entry per stored CategoryMemorizeStatus row, ordered by
     * category number.
     */
    public void readCategoryMemorizeStatus(List<CategoryMemorizeStatusData> arCategoryMemorizeStatusData) {
        arCategoryMemorizeStatusData.clear();

        try {
            db=SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE);
            Cursor cur;
            cur = db.rawQuery("select CATEGORY, KNOW, DONTKNOW from CategoryMemorizeStatus order by CATEGORY", null);

            cur.moveToFirst();
            for(int i = 0; i < cur.getCount(); i++)
            {
                CategoryMemorizeStatusData data = new CategoryMemorizeStatusData();
                data.iCategory = cur.getInt(0);
                data.iKnowCount = cur.getInt(1);
                data.iDontKnowCount = cur.getInt(2);
                arCategoryMemorizeStatusData.add(data);
                cur.moveToNext();
            }
            cur.close();
        }
        finally {
            //always close any open connections
            if (db != null) { db.close();}
        }
    }

    @SuppressLint("DefaultLocale")
    public int readPracticesFromMemorizeTable(int iMainCategory, int iStatus, List<String> rcList ) {
        rcList.clear();
        String Sql;
        // A non-zero iStatus reads the known table and zero reads the not-known table. An
        // iMainCategory of 0 or less drops the category filter and lists all categories.
        if (iStatus != 0) {
            final String sqlForKnowPractice = "SELECT PRACTICE_NUMBER, MAINCATEGORY FROM KnowPractice where MAINCATEGORY = %d order by PRACTICE_NUMBER";
            if (iMainCategory > 0)
                Sql = String.format(sqlForKnowPractice, iMainCategory);
            else Sql = "SELECT PRACTICE_NUMBER, MAINCATEGORY FROM KnowPractice order by PRACTICE_NUMBER";
        }
        else
        {
            final String sqlForDontKnowPractice = "SELECT PRACTICE_NUMBER, MAINCATEGORY FROM DontKnowPractice where MAINCATEGORY = %d order by PRACTICE_NUMBER";
            if (iMainCategory > 0)
                Sql = String.format(sqlForDontKnowPractice, iMainCategory);
            else Sql= "SELECT PRACTICE_NUMBER, MAINCATEGORY FROM DontKnowPractice order by PRACTICE_NUMBER";
        }

        int iCount = 0;
        try {
            db=SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery( Sql, null);
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                iCount++;
                int iPracticeNumber = cur.getInt(0);
                int iCategory = cur.getInt(1);
                // Each row becomes "number^category", e.g. practice 12 in category 3 gives "12^3".
                String sData = String.format("%d^%d", iPracticeNumber, iCategory);
                rcList.add(sData);
                cur.moveToNext();
            }
            cur.close();
        }
        finally {
            //always close any open connections
            if (db != null) { db.close();}
        }
        return iCount;
    }

    @SuppressLint("DefaultLocale")
    public int updateMemorizeStatusOfPractice(int iMainCategory, String sPracticeIDCategoryData, int iStatus) {
        // An empty string returns 0 without opening the file. Otherwise entries are separated by
        // ";" and each is "number" or "number^category". With iMainCategory 2, "12^3;15" gives
        // practice 12 in category 3 and practice 15 in category 2. The return value is the number
        // of entries processed.
        if (sPracticeIDCategoryData.length() <= 0)
            return 0;

        String sql;
        String [] str = sPracticeIDCategoryData.split(";");
        int iCount = 0;
        if (str.length > 0) {
            try {
                db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE);
                // All moves run in one transaction, which is marked successful only after every
                // entry has been processed.
                db.beginTransaction();
                for (int i = 0; i < str.length; i++) {
                    String[] sData = OtekLib.OtekStringSplit(str[i], "^");
                    int iPracticeNumber = Integer.parseInt(sData[0]);
                    int iCategory = iMainCategory;
                    if (sData.length > 1)
                        iCategory = Integer.parseInt(sData[1]);

                    // iStatus 1 moves the practice to KnowPractice and any other value moves it to
                    // DontKnowPractice. The delete matches the practice number in any category, so
                    // it clears the entry from the opposite table before the insert.
                    if (iStatus == 1) {
                        sql = String.format("delete from DontKnowPractice WHERE PRACTICE_NUMBER=%d", iPracticeNumber);
                        db.execSQL(sql);
                        sql = String.format("INSERT INTO KnowPractice (MAINCATEGORY, PRACTICE_NUMBER) VALUES (%d,%d)", iCategory, iPracticeNumber);
                        db.execSQL(sql);
                    } else  {
                        sql = String.format("delete from KnowPractice WHERE PRACTICE_NUMBER=%d", iPracticeNumber);
                        db.execSQL(sql);
                        sql = String.format("INSERT INTO DontKnowPractice (MAINCATEGORY, PRACTICE_NUMBER) VALUES (%d,%d)", iCategory, iPracticeNumber);
                        db.execSQL(sql);
                    }
                    iCount++;
                }
                db.setTransactionSuccessful();
                db.endTransaction();

            } finally {
                //always close any open connections
                if (db != null) {
                    db.close();
                }

            }
        }
        return iCount;
    }

	/**
	 * Counts rows in each table, limited to iCategory when it is above 0, and writes the two
	 * counts into status. Other fields of status are left as passed in.
	 */
	public void getCategoryMemorizeStatus(int iCategory, CategoryMemorizeStatusData status) {
		try {
			
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            String sSql = "select COUNT(PRACTICE_NUMBER) from KnowPractice";
            if (iCategory > 0)
                sSql += " where MAINCATEGORY =" +String.valueOf(iCategory);

            Cursor cur = db.rawQuery(sSql, null);
            cur.moveToFirst();
            if (cur.getCount() > 0)
                status.iKnowCount = cur.getInt(0);

            cur.close();

			sSql = "select COUNT(PRACTICE_NUMBER) from DontKnowPractice";
            if (iCategory > 0)
                sSql += " where MAINCATEGORY =" +String.valueOf(iCategory);

            cur = db.rawQuery(sSql, null);
            cur.moveToFirst();
            if (cur.getCount() > 0)
				status.iDontKnowCount = cur.getInt(0);

			cur.close();
		}
		finally {
			//always close any open connections
			if (db != null) { db.close();}
		}
	}

    @SuppressLint("DefaultLocale")
    public int setCategoryMemorizeStatus(int iCategory, int iKnow, int iDontKnow) {
        boolean fInsertData = false;
        String sSql = String.format("select CATEGORY from CategoryMemorizeStatus where CATEGORY = %d", iCategory);
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE);
            Cursor cur = db.rawQuery(sSql, null);
            cur.moveToFirst();
            if (cur.getCount() > 0)
                fInsertData = false;
            else
                fInsertData = true;
            cur.close();

            if(fInsertData)
                sSql = String.format("INSERT INTO CategoryMemorizeStatus (CATEGORY, KNOW, DONTKNOW) VALUES (%d, %d, %d)", iCategory, iKnow, iDontKnow);
            else
                sSql = String.format("UPDATE CategoryMemorizeStatus SET KNOW= %d, DONTKNOW = %d WHERE CATEGORY = %d", iKnow, iDontKnow, iCategory);

            db.execSQL(sSql);
        }
        finally {
            //always close any open connections
            if (db != null) { db.close();}
        }
        return 0;
    }

	public int addItemToBookmark(String sKey, String sData) {
		try {
	        db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE);
            
            // Zero-padded, year-first fields make the text sort in chronological order, which the
            // ORDER BY in readBookmarkItems relies on.
            String sQryCreateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
			ContentValues newRecord = new ContentValues();
			newRecord.put("KEY", sKey);
			newRecord.put("DATA", sData);
            newRecord.put("CREATE_TIME", sQryCreateTime);

	        // SQLiteDatabase.insert returns -1 when the row could not be added, and this maps that
	        // to -1 and any row id to 0. The finally block still closes the file after either
	        // return.
	        long iRow= db.insert("Bookmark", null, newRecord);
	        if (iRow == -1) 
	            return -1;
	        else 
	            return 0;
		} finally {
	        //always close any open connections
	        if (db != null) { db.close();}
		}
	}

    /**
     * Returns LAST_UPDATE_TIME from the first SystemInfo row, or "" when the table has no rows.
     * The file is closed even though the return is inside the try.
     */
    public String readLastUpdateTime() {
        String sData="";
        try {
            db=SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery( "select LAST_UPDATE_TIME from SystemInfo", null);
            cur.moveToFirst();
            if(cur.getCount() > 0)
                sData = cur.getString(0);

            cur.close();
            return sData;
        }
        finally {
            //always close any open connections
            if (db != null) { db.close();}
        }
    }

    @SuppressLint("DefaultLocale")
    public int setLastUpdateTime(String sData) {
        try {
            db=SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE);
            // With no WHERE clause, every SystemInfo row gets the new time, and Language is reset
            // to 0 on each of them as well.
            String sql =  "UPDATE SystemInfo SET LAST_UPDATE_TIME = ?, Language=0";
            db.execSQL(sql, new Object[] { sData } );
        }
        finally {
            //always close any open connections
            if (db != null) { db.close();}
        }
        return 0;
    }

    /**
     * Deletes all rows from Messages without touching other tables, and returns 0.
     */
    public int removeAllMessageData()
    {
        try {
            db=SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READWRITE);
            String sql =  "delete from Messages";
            db.execSQL(sql );
        }
        finally {
            //always close any open connections
            if (db != null) { db.close();}
        }
        return 0;
    }
}
