/*
 * Reads a course database file at a fixed path under the app's external data directory and copies
 * its rows into the objects the screens use. These cover the category and lesson tree, a lesson's
 * explanations and dialogs, audio blobs written out as files, keyword hits and practice questions.
 * Every public method is self-contained: it opens the file, runs its queries with caller values
 * bound as arguments, reads the rows it needs, closes the cursor and then the connection, and
 * reports a count or a 1/0 found flag. Results go back through containers the caller passes in, so
 * the caller owns and reuses them.
 */
package com.selvilia.drammajapaneselibrary.tool;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvilia.drammajapaneselibrary.Constants;
import com.selvilia.drammajapaneselibrary.Utilities;
import com.selvilia.drammajapaneselibrary.data.ContentCategory;
import com.selvilia.drammajapaneselibrary.data.Dialog;
import com.selvilia.drammajapaneselibrary.data.PracticeData;
import com.selvilia.drammajapaneselibrary.data.SubCategory;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Read-only access to the content database (cell formats: data/dramma-courses.sql). Every method
 * opens its own read-only connection and closes it in finally.
 */
public class DataAccess {
    Context mycontext;
    /**
     * Connection of the call in progress; each method assigns it on open and its finally closes
     * it, and the null check there only matters if the first open on this instance throws.
     */
    SQLiteDatabase db;
    /**
     * Full path of the database file, fixed at construction; every method opens this same file.
     */
    String db_path;

    public DataAccess(Context context)
    {
        mycontext = context;
        // Nothing is checked here; if the file is absent, openDatabase throws a SQLite exception
        // in the first query method, and none of the methods catches it.
        db_path = FileLib.getExternalDataFileDir(context) + "/" + Constants.COURSES_DB_NAME_TARGET;
    }

    /**
     * Fills the catalogue: the categories in CATEGORY_INDEX order, each with its lessons in
     * SUBCAT_ID order. The list is cleared first. Returns the number of lessons.
     */
    public int readCategories(List<ContentCategory> arrayCategory)
    {
        arrayCategory.clear();
        int iCount = 0;
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            // All categories are read before any lesson query, so the second loop walks a finished
            // list. With no rows, moveToFirst fails and the loop runs zero times.
            Cursor cur = db.rawQuery("SELECT CATEGORY_INDEX, TCH_NAME, SCH_NAME, JPN_NAME, ENG_NAME FROM CATEGORY order by CATEGORY_INDEX", null);
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                ContentCategory category = new ContentCategory();
                category.m_iCategoryIndex = cur.getInt(0);
                category.setContent(cur.getString(1), cur.getString(2), cur.getString(3));
                category.m_sEngName = cur.getString(4);
                arrayCategory.add(category);
                cur.moveToNext();
            }
            cur.close();

            // Two more queries per category run on the same connection, one for its lessons and
            // one for its practice count, so 3 categories cost 1 + 2 × 3 = 7 queries.
            for (int i = 0; i < arrayCategory.size(); i++) {
                ContentCategory category = arrayCategory.get(i);
                cur = db.rawQuery("SELECT SUBCAT_ID, TCH_NAME, SCH_NAME, JPN_NAME, JPN_AUDIO_ID FROM SUBCATEGORY where CATEGORY_INDEX = ? order by SUBCAT_ID",
                        new String[]{String.valueOf(category.m_iCategoryIndex)});
                cur.moveToFirst();
                for (int j = 0; j < cur.getCount(); j++) {
                    // Counts lessons across all categories, not categories: categories with 4 and
                    // 3 lessons return 7.
                    iCount++;
                    SubCategory subCategory = new SubCategory();
                    subCategory.set_sSubCatID(cur.getString(0));
                    subCategory.set_sTChName(cur.getString(1));
                    subCategory.set_sSChName(cur.getString(2));
                    subCategory.set_sJpnName(cur.getString(3));
                    subCategory.set_sJpnAudioID(cur.getString(4));
                    category.m_arraySubCategory.add(subCategory);
                    cur.moveToNext();
                }
                cur.close();

                // count() always yields exactly one row, so moveToFirst lands on it even for a
                // category with no practices, which gets 0; rows whose PRACTICE_NUMBER is NULL are
                // not counted.
                cur = db.rawQuery("SELECT count(PRACTICE_NUMBER) FROM PRACTICES where MAINCATEGORY = ?",
                        new String[]{String.valueOf(category.m_iCategoryIndex)});
                cur.moveToFirst();
                category.m_iTotalPractices = cur.getInt(0);
                cur.close();
            }
        }
        finally {
            if (db!=null)
                db.close();
        }
        return iCount;
    }

    /**
     * Clears the three builders, then fills the lesson's explanations and title voice ID. Returns 1
     * when the lesson exists, else 0.
     */
    public int getExplainsAndAudio(String sSubCatID, StringBuilder tchExplain, StringBuilder schExplain, StringBuilder voiceID)
    {
        int iCount = 0;
        // Cleared before the file is opened, so on a miss, or if the open throws, the caller sees
        // empty builders rather than the previous lesson's text.
        tchExplain.delete(0, tchExplain.length());
        schExplain.delete(0, schExplain.length());
        voiceID.delete(0, voiceID.length());
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery("SELECT EXPLAIN_TCH, EXPLAIN_SCH, JPN_AUDIO_ID FROM SUBCATEGORY WHERE SUBCAT_ID = ?", new String[]{sSubCatID});
            // If SUBCAT_ID repeats, only the first matching row is read.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                iCount = 1;
                tchExplain.append(cur.getString(0));
                schExplain.append(cur.getString(1));
                voiceID.append(cur.getString(2));
            }
            cur.close();
        }
        finally {
            if (db!=null)
                db.close();
        }
        return iCount;
    }

    /**
     * Clears the list, then adds the lesson's dialogs in DIALOG_INDEX order, each with its
     * "||"-joined sentences and speakers as stored.
     */
    public int getConversationDialogs(String sSubCatID, List<Dialog> arrayDialog)
    {
        arrayDialog.clear();
        int iCount = 0;
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery("SELECT TCH_SPEAKERS, SCH_SPEAKERS, JPN_SPEAKERS, TCH_SENTENCES, SCH_SENTENCES, JPN_SENTENCES FROM CONVERSATION WHERE SUBCAT_ID = ? order by DIALOG_INDEX",
                    new String[]{sSubCatID});
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                // iCount ends equal to the number of dialogs added, since the list was cleared
                // first.
                iCount++;
                Dialog dialog = new Dialog();
                dialog.m_sTChSpeakers = cur.getString(0);
                dialog.m_sSChSpeakers = cur.getString(1);
                dialog.m_sJpnSpeakers = cur.getString(2);
                dialog.addSentences(cur.getString(3), cur.getString(4), cur.getString(5));
                arrayDialog.add(dialog);
                cur.moveToNext();
            }
            cur.close();
        }
        finally {
            if (db!=null)
                db.close();
        }
        return iCount;
    }

    /**
     * Writes the audio of voiceID to Utilities.FILE_PATH + fileName, overwriting it. IDs of 6 or
     * more digits are in VOICEDATA, every other ID in OTHER_VOICEDATA. Returns 1 when found, else 0.
     */
    public int getVoiceData(String voiceID, String fileName)
    {
        int iLength = voiceID.length();
        int i = 0;
        // Stops at the first non-digit, so i equals the length only when every character is a
        // digit.
        for (; i < iLength; i++) {
            char ch = voiceID.charAt(i);
            if (ch < '0' || ch > '9') {
                break;
            }
        }
        String tableName = "OTHER_VOICEDATA";
        // Worked cases: "123456" is all digits with length 6, so it uses VOICEDATA; "12345" is too
        // short and "A12345" stops at i = 0, so both use OTHER_VOICEDATA; an empty ID also goes
        // there.
        if (i >= iLength && iLength >= 6) {
            tableName = "VOICEDATA";
        }

        int iFound = 0;
        // The table name is formatted in because SQLite cannot bind identifiers; it is one of the
        // two constants above, and voiceID itself stays a bound argument.
        String sql = String.format("SELECT VDATA FROM %s WHERE VID = ?", tableName);
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery(sql, new String[]{voiceID});
            // Called before the count check; on an empty cursor it returns false and the branch
            // below is skipped.
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                iFound = 1;
                byte[] soundData = cur.getBlob(0);
                // The name is appended without a separator, so FILE_PATH must end with one;
                // FileOutputStream truncates an existing file of that name.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(Utilities.FILE_PATH + fileName));
                bos.write(soundData);
                bos.flush();
                bos.close();
            }
            cur.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (db!=null)
                db.close();
        }
        return iFound;
    }

    /**
     * Search: iSearchLang 3 searches SCH, 4 JPN, any other TCH. arrayLanguage1 gets the Chinese
     * line (SCH when iTransLanguage is 3, else TCH), arrayLanguage2 the Japanese line. The lists
     * are cleared first and stay parallel. Returns the number of hits, at most iMaxLimit.
     */
    public int getDataContainKeyword(int iSearchLang, String contained, int iMaxLimit, List<String> arrayKey, List<String> arrayLanguage1, List<String> arrayLanguage2, int iTransLanguage)
    {
        arrayKey.clear();
        arrayLanguage1.clear();
        arrayLanguage2.clear();

        int iCount = 0;
        // Only fixed column names are concatenated, while the keyword and limit are bound.
        // Example: iTransLanguage 3 and iSearchLang 4 give "select KEY,SCH, JPN from SEARCH_INDEX
        // WHERE JPN like ? limit ?".
        String sql = "select KEY,";
        if (iTransLanguage == 3)
            sql += "SCH";
        else
            sql += "TCH";
        sql += ", JPN from SEARCH_INDEX WHERE ";
        if (iSearchLang == 3)
            sql += "SCH like ? limit ?";
        else if (iSearchLang == 4)
            sql += "JPN like ? limit ?";
        else
            sql += "TCH like ? limit ?";

        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            // Wrapping the keyword in % makes a substring match. A % or _ inside contained still
            // acts as a LIKE wildcard, and an empty keyword matches every non-NULL value up to the
            // limit. In SQLite a negative iMaxLimit means no limit.
            Cursor cur = db.rawQuery(sql, new String[]{"%" + contained + "%", String.valueOf(iMaxLimit)});
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                iCount++;
                // One add per list per row keeps index i of the three lists on the same hit.
                arrayKey.add(cur.getString(0));
                arrayLanguage1.add(cur.getString(1));
                arrayLanguage2.add(cur.getString(2));
                cur.moveToNext();
            }
            cur.close();
        }
        finally {
            if (db!=null)
                db.close();
        }
        return iCount;
    }

    /**
     * Reads the cursor's current row by position, so the query must list PRACTICE_NUMBER, DIALOG,
     * OPTIONS, ANSWER, MAINCATEGORY and SUBCATEGORY in that order, as each of the three callers
     * does; the cursor is neither moved nor closed here.
     */
    private PracticeData readPractice(Cursor cur)
    {
        PracticeData practice = new PracticeData();
        practice.iPracticeNumber = cur.getInt(0);
        practice.sDialog = cur.getString(1);
        practice.sOptions = cur.getString(2);
        practice.iCorrectAnswer = cur.getInt(3);
        practice.iMainCategory = cur.getInt(4);
        practice.iSubCategory = cur.getInt(5);
        return practice;
    }

    /**
     * The practices of a category (every practice when mainCategory <= 0), all fields, in
     * PRACTICE_NUMBER order. The list is cleared first.
     */
    public int readPracticesByMainCategory(int mainCategory, List<PracticeData> arrayPracticeDatas)
    {
        arrayPracticeDatas.clear();
        String sql = "SELECT PRACTICE_NUMBER, DIALOG, OPTIONS, ANSWER, MAINCATEGORY, SUBCATEGORY FROM PRACTICES";
        // Null arguments suit the unfiltered query, which has no placeholder; a mainCategory of 0
        // or -1 reads the whole table.
        String[] args = null;
        if (mainCategory > 0) {
            sql += " where MAINCATEGORY = ?";
            args = new String[]{String.valueOf(mainCategory)};
        }
        // Appended after the optional filter so that ORDER BY follows WHERE.
        sql += " order by PRACTICE_NUMBER";
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery(sql, args);
            cur.moveToFirst();
            for (int i = 0; i < cur.getCount(); i++) {
                arrayPracticeDatas.add(readPractice(cur));
                cur.moveToNext();
            }
            cur.close();
        }
        finally {
            if (db!=null)
                db.close();
        }
        return arrayPracticeDatas.size();
    }

    /**
     * practiceNumbers is "n;n;…". The list is cleared, then filled in the input order; numbers
     * with no row are left out. Returns the list size.
     */
    public int readPracticesByPracticeNumbers(String practiceNumbers, List<PracticeData> arrayPracticeDatas)
    {
        arrayPracticeDatas.clear();
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            // One query runs per piece, so hits follow the input order, not PRACTICE_NUMBER order,
            // and a number given twice, as in "5;5", is added twice.
            String[] arrayPractice = OtekLib.OtekStringSplit(practiceNumbers, ";");
            for (int i = 0; i < arrayPractice.length; i++) {
                // Empty pieces are skipped without a query; other pieces are bound as text exactly
                // as they stand.
                if (arrayPractice[i].length() > 0) {
                    Cursor cur = db.rawQuery("SELECT PRACTICE_NUMBER, DIALOG, OPTIONS, ANSWER, MAINCATEGORY, SUBCATEGORY FROM PRACTICES where PRACTICE_NUMBER = ?",
                            new String[]{arrayPractice[i]});
                    if (cur.getCount() > 0) {
                        cur.moveToFirst();
                        arrayPracticeDatas.add(readPractice(cur));
                    }
                    cur.close();
                }
            }
        }
        finally {
            if (db!=null)
                db.close();
        }
        return arrayPracticeDatas.size();
    }

    /**
     * Fills practiceData from the row; returns 1 when found, else 0 (practiceData unchanged).
     */
    public int readPracticeData(int practiceNumber, PracticeData practiceData)
    {
        int iFound = 0;
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery("SELECT PRACTICE_NUMBER, DIALOG, OPTIONS, ANSWER, MAINCATEGORY, SUBCATEGORY FROM PRACTICES where PRACTICE_NUMBER = ?",
                    new String[]{String.valueOf(practiceNumber)});
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                // The row is read into a new object and handed to
                // practiceData.duplicateFromPracticeData, so the caller's own instance is kept
                // rather than replaced.
                practiceData.duplicateFromPracticeData(readPractice(cur));
                iFound = 1;
            }
            cur.close();
        }
        finally {
            if (db!=null)
                db.close();
        }
        return iFound;
    }

    /**
     * Fills the lesson's names and m_sExplain, the TCH explanation when iChineseType is 0, else the
     * SCH one. Returns 1 when found, else 0 (subCategory unchanged).
     */
    public int readSubCategoryData(int iSubCatID, SubCategory subCategory, int iChineseType)
    {
        int iFound = 0;
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            // The int ID is bound as its decimal string.
            Cursor cur = db.rawQuery("SELECT SUBCAT_ID, TCH_NAME, SCH_NAME, JPN_NAME, JPN_AUDIO_ID, EXPLAIN_TCH, EXPLAIN_SCH FROM SUBCATEGORY where SUBCAT_ID = ?",
                    new String[]{String.valueOf(iSubCatID)});
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                subCategory.set_sSubCatID(cur.getString(0));
                subCategory.set_sTChName(cur.getString(1));
                subCategory.set_sSChName(cur.getString(2));
                subCategory.set_sJpnName(cur.getString(3));
                subCategory.set_sJpnAudioID(cur.getString(4));
                // An iChineseType of 0 picks column 5, EXPLAIN_TCH; any other value, such as 1,
                // picks column 6, EXPLAIN_SCH.
                if (iChineseType == 0)
                    subCategory.m_sExplain = cur.getString(5);
                else
                    subCategory.m_sExplain = cur.getString(6);
                iFound = 1;
            }
            cur.close();
        }
        finally {
            if (db!=null)
                db.close();
        }
        return iFound;
    }
}
