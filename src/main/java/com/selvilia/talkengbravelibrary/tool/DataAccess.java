/*
 * Reads the app's content database, a SQLite file under the downloader library's save directory,
 * and copies its rows into lists, builders and data objects that the caller passes in. Every query
 * method opens the file read-only into the shared db field, reads a cursor from its first row, and
 * closes the database in a finally block, so no connection stays open between calls. Most methods
 * clear their output containers first, and many return the number of rows read; getVoiceData
 * instead writes an audio blob to a file. Several columns pack values with separators such as
 * "||", "^^", "##", "@@" and ";", and these are split with OtekLib.OtekStringSplit.
 */
package com.selvilia.talkengbravelibrary.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.vending.expansion.downloader.Helpers;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.talkengbravelibrary.Utilities;
import com.selvilia.talkengbravelibrary.data.DialogData;
import com.selvilia.talkengbravelibrary.data.MainGroup;
import com.selvilia.talkengbravelibrary.data.PatternSentenceData;
import com.selvilia.talkengbravelibrary.data.PracticeData;
import com.selvilia.talkengbravelibrary.data.RelatedPattern;
import com.selvilia.talkengbravelibrary.data.SentenceData;
import com.selvilia.talkengbravelibrary.data.SubGroup;
import com.selvilia.talkengbravelibrary.data.WordData;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Only the context and the computed file path last between calls; each method opens its own
 * database handle.
 */
public class DataAccess {
    Context mycontext;
    /**
     * Each method reassigns this handle and closes it in its own finally block.
     */
    SQLiteDatabase db;
    String db_path;
    public DataAccess(Context context)
    {
        mycontext =context;

        // Helpers.getSaveFilePath gives the downloader library's save directory, and the database
        // file name from Utilities is appended to it.
        db_path = Helpers.getSaveFilePath(context) + "/" + Utilities.m_sWordDBPath;
    }
    /**
     * Fills the two lists in parallel from MainGroup in ID order, so iID.get(k) and sTitle.get(k)
     * describe the same row. Both lists are emptied first, and the return value equals the number
     * of pairs added.
     */
    public int getAllCategories(List<String> iID, List<String> sTitle)
    {
        iID.clear();
        sTitle.clear();
        int iCount  = 0;
        try {

            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery("SELECT ID, TITLE FROM MainGroup order by ID", null);
            cur.moveToFirst();

            // The loop runs getCount() times after moveToFirst and advances with moveToNext at the
            // end of each pass. On an empty table it runs zero times and the method returns 0.
            for (int i=0;i< cur.getCount();i++)
            {
                iCount ++;
                String id = cur.getString(0);
                String title = cur.getString(1);


                iID.add(id);
                sTitle.add(title);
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
     * Attaches each SubGroup row to the MainGroup in arrayMainGroup whose iID equals the row's
     * MAINGROUP column. The list must already hold the main groups, and their existing
     * arraySubGroup contents are kept, not cleared. The return value counts every row read,
     * including rows whose main group is not in the list and which are therefore dropped.
     */
    public int getSubCategories(List<MainGroup> arrayMainGroup)
    {
        int iCount  = 0;
        try {

            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery("SELECT ID, TITLE, MAINGROUP, PRO_VERSION, DETAIL, ALPHABETIC_ORDER FROM SubGroup order by ID", null);
            cur.moveToFirst();

            for (int i=0;i< cur.getCount();i++)
            {
                iCount ++;
                int id = cur.getInt(0);
                String category = cur.getString(1);
                int iMainGroup = cur.getInt(2);
                int iProVersion = cur.getInt(3);
                String sDetail = cur.getString(4);
                cur.getInt(5);

                SubGroup subgroup =new SubGroup();
                subgroup.iID = id;
                subgroup.sTitle = category;
                subgroup.iProVersion = iProVersion;
                subgroup.sDetail = sDetail;
                // Linear search: the first main group with a matching ID wins, and the break stops
                // the scan so a subgroup is added only once.
                for (int j=0;j<arrayMainGroup.size();j++)
                {
                    MainGroup mainGroup = arrayMainGroup.get(j);
                    if (iMainGroup == mainGroup.iID) {

                        // Both indexes record positions, not IDs. A main group at list position 2
                        // that already holds three subgroups gives the next one iMainGroupIndex 2
                        // and iSubGroupIndex 3, which is its index after the add.
                        subgroup.iMainGroupIndex = j;
                        subgroup.iSubGroupIndex =  mainGroup.arraySubGroup.size();
                        mainGroup.arraySubGroup.add(subgroup);

                        break;
                    }
                }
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
     * Returns the number of rows in the named table whose CATEGORY equals iCategory. The table
     * name is formatted straight into the SQL text, so it must name an existing table that has a
     * CATEGORY column.
     */
    public int getDataCountByCategory(String table, int iCategory)
    {
        int iCount = 0;
        try {

            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);

            String sql = String.format("select count(CATEGORY) from %s WHERE CATEGORY =%d", table,iCategory);
            Cursor cur = db.rawQuery(sql, null);
            cur.moveToFirst();
            // A COUNT query yields one row, so this check only guards the read; the result is 0
            // when nothing matches.
            if (cur.getCount() > 0)
            {
                iCount = cur.getInt(0);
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
     * Searches SEARCH_INDEX and fills three parallel lists with KEY, a target-language column and
     * a source-language column. iTargetCategory picks SCH (3), JPN (4) or otherwise TCH for the
     * second column. iSourceCategory picks JPN (4) or otherwise ENG for the third. iCategory picks
     * the searched column: ENG (1), SCH (3), JPN (4) or otherwise TCH.
     */
    public int getDataContainKeyword(int iCategory,String contained, int iMaxLimit,List<String> arrayKey, List<String> arrayTCH, List<String> arrayENG,int iSourceCategory, int iTargetCategory )
    {
        arrayKey.clear();
        arrayTCH.clear();
        arrayENG.clear();

        int iCount = 0;
        String sql = "";
        // With iTargetCategory 3, iSourceCategory 4, iCategory 1 and iMaxLimit 20, the text built
        // here is "select KEY,SCH, JPN from SEARCH_INDEX WHERE ENG like ? limit 20".
        sql = "select KEY,";
        if (iTargetCategory==3)	//SCH
        {
            sql += "SCH";
        }
        else if (iTargetCategory==4)
        {
            sql += "JPN";
        }
        else
        {
            sql += "TCH";
        }
        if (iSourceCategory==4){
            sql += ", JPN from SEARCH_INDEX WHERE ";
        }else {
            sql += ", ENG from SEARCH_INDEX WHERE ";
        }
        if (iCategory== 1)	//ENG
        {
            sql += String.format("ENG like ? limit %d",iMaxLimit);
        }else if(iCategory==3){
            sql += String.format("SCH like ? limit %d",iMaxLimit);
        }else if(iCategory == 4) {
            sql += String.format("JPN like ? limit %d",iMaxLimit);
        }else{
            sql += String.format("TCH like ? limit %d",iMaxLimit);
        }
        try {

            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            // The keyword is bound as a parameter and wrapped in % on both sides, so "go" matches
            // any value containing "go"; a % or _ inside the keyword keeps its LIKE meaning.
            Cursor cur = db.rawQuery(sql, new String[]{"%" + contained + "%"});
            cur.moveToFirst();

            for (int i = 0; i < cur.getCount(); i++) {
                iCount++;

                String key = cur.getString(0);
                String tch = cur.getString(1);
                String eng = cur.getString(2);

                arrayKey.add(key);
                arrayTCH.add(tch);
                // Only the first "||"-separated part of the third column is kept. This list
                // receives JPN text when iSourceCategory is 4.
                arrayENG.add(OtekLib.OtekStringSplit(eng, "||")[0]);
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
     * Runs the same search as the overload above, except that the third column is always ENG and
     * the second is SCH for iTargetCategory 3 or TCH otherwise. An iCategory of 4 still searches
     * the JPN column.
     */
    public int getDataContainKeyword(int iCategory,String contained, int iMaxLimit,List<String> arrayKey, List<String> arrayTCH, List<String> arrayENG,int iTargetCategory )
    {
        arrayKey.clear();
        arrayTCH.clear();
        arrayENG.clear();

        int iCount = 0;
        String sql = "";
        sql = "select KEY,";
        if (iTargetCategory==3)	//SCH
        {
            sql += "SCH";
        }
        else
        {
            sql += "TCH";
        }
        sql += ", ENG from SEARCH_INDEX WHERE ";

        if (iCategory==1)	//ENG
        {
            sql += String.format("ENG like ? limit %d",iMaxLimit);
        }else if(iCategory == 3){
            sql += String.format("SCH like ? limit %d",iMaxLimit);
        }else if(iCategory == 4) {
            sql += String.format("JPN like ? limit %d",iMaxLimit);
        } else {
            sql += String.format("TCH like ? limit %d",iMaxLimit);
        }

        try {

            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery(sql, new String[]{"%" + contained + "%"});
            cur.moveToFirst();

            for (int i = 0; i < cur.getCount(); i++) {
                iCount++;

                String key = cur.getString(0);
                String tch = cur.getString(1);
                String eng = cur.getString(2);

                arrayKey.add(key);
                arrayTCH.add(tch);
                arrayENG.add(OtekLib.OtekStringSplit(eng, "||")[0]);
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
     * Looks up one SUBCATEGORY row by ID and appends its two explanations, voice ID and ET to the
     * builders. It returns 1 if the row exists and 0 otherwise. The builders are emptied first, so
     * on 0 all of them are left empty; under StringBuilder rules a NULL column appends the text
     * "null".
     */
    public int getExplainsAndAudio(String key, StringBuilder tchExplain, StringBuilder schExplain, StringBuilder voiceID, StringBuilder et)
    {
        int iCount = 0;
        tchExplain.delete(0,tchExplain.length());
        schExplain.delete(0,schExplain.length());
        voiceID.delete(0,voiceID.length());
        et.delete(0,et.length());

        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery("SELECT EXPLAINTCH, EXPLAINSCH, VOICEID, ET FROM SUBCATEGORY WHERE ID = ?", new String[]{key});
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                iCount = 1;

                tchExplain.append(cur.getString(0));
                schExplain.append(cur.getString(1));
                voiceID.append(cur.getString(2));
                et.append(cur.getString(3));


            }
            cur.close();
        }finally {
            if (db!=null)
                db.close();
        }
        return iCount;
    }

    /**
     * Loads the dialog lines of one conversation, matched by SCID and ordered by DIALOG_INDEX,
     * into two parallel lists: the text in one and the ET values in the other. Both lists are
     * cleared first, and the return value is the row count.
     */
    public int getConversationDialogs(String sKey, List<String> arrayDialogs, List<Integer> arrayETs)
    {
        int iCount = 0;

        arrayDialogs.clear();
        arrayETs.clear();

        String sql = "SELECT DIALOG, ET FROM CONVERSATION WHERE SCID = ? order by DIALOG_INDEX";
        try{
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(sKey)});
            cur.moveToFirst();

            for (int i=0;i< cur.getCount();i++)
            {
                iCount ++;
                String dialog = cur.getString(0);
                int et = cur.getInt(1);


                arrayDialogs.add(dialog);
                arrayETs.add(et);
                cur.moveToNext();
            }
            cur.close();


        }finally {
            if (db!=null)
                db.close();
        }
        return iCount;
    }

    /**
     * Copies the audio BLOB for voiceID into the file Utilities.FILE_PATH + fileName, overwriting
     * any file already there. The loop leaves i at the length of the leading run of digits, and
     * that count both selects the table and forms the return value.
     */
    public int getVoiceData(String voiceID,String fileName)
    {
        int iLength = voiceID.length();
        int i=0;
        for (;i<iLength;i++) {
            char ch = voiceID.charAt(i);
            if (ch < '0' || ch > '9') {
                break;
            }
        }
        String tableName = "OTHER_VOICEDATA";

        // Only an ID made wholly of digits and at least six characters long reads VOICEDATA.
        // "123456" gives i = 6 and uses it, while "12345" (too short), "12a456" (i = 2) and an
        // empty ID all fall back to OTHER_VOICEDATA.
        if (i >= iLength && iLength >= 6)
        {
            tableName = "VOICEDATA";
        }

        // The table name is one of two fixed literals, and the ID itself is bound as a parameter.
        String sql = String.format("SELECT VDATA FROM %s WHERE VID = ?", tableName);
        try{
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery(sql, new String[]{voiceID});
            cur.moveToFirst();
            if (cur.getCount() > 0) {
                byte[] soundData = cur.getBlob(0);

                //bos 用来存储file
                String fullFileName = Utilities.FILE_PATH+fileName;
                // The stream is closed in its own finally block, so it is released even when the
                // write throws.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fullFileName));
                try {
                    bos.write(soundData); // 写入数据

                    bos.flush();// Save changes
                } finally {
                    bos.close();
                }

                // The return value is the count of leading digits, plus one when a row was found
                // and its file written. It is 0 only when the ID starts with a non-digit and no
                // file was written.
                i++;
            }
            cur.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (db!=null)
                db.close();
        }
        return i;
    }

    /**
     * The annotation silences the lint warning about String.format using the default locale. The
     * method fills only the practice number of each PracticeData, leaving the other fields at
     * their defaults. A mainCategory of 0 or below selects every practice, and any other value
     * selects only those with that MAINCATEGORY. No ORDER BY is given, so the order is whatever
     * SQLite returns.
     */
    @SuppressLint("DefaultLocale")
    public int readPracticesByMainCategory(int mainCategory, List<PracticeData> arrayPracticeDatas)
    {
        int iCount = 0;

        arrayPracticeDatas.clear();


        String sql = "SELECT PRACTICE_NUMBER FROM PRACTICES";
        if (mainCategory > 0)
        {
            sql = String.format("SELECT PRACTICE_NUMBER FROM PRACTICES where MAINCATEGORY=%d",mainCategory);
        }

        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery(sql, null);
            cur.moveToFirst();

            for (int i = 0; i < cur.getCount(); i++) {
                iCount++;
                int practiceNumber = cur.getInt(0);
                PracticeData practiceData = new PracticeData();
                practiceData.iPracticeNumber = practiceNumber;

                arrayPracticeDatas.add(practiceData);
                cur.moveToNext();
            }
            cur.close();


        }finally {
            if (db!=null)
                db.close();
        }

        return iCount;
    }

    /**
     * Parses a list such as "12^^1;7;" into practice numbers and loads each full Practices row in
     * input order, using one open database for all the queries. Empty entries between ";" are
     * skipped, and numbers with no matching row are left out. The method returns 0 whatever it
     * loads, so callers read the list size.
     */
    public int readPracticesByPracticeNumbers(String practiceData, List<PracticeData> arrayPracticeDatas)
    {
        arrayPracticeDatas.clear();

        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);

            String []arrayPractice = OtekLib.OtekStringSplit(practiceData, ";");
            for(int i=0; i<arrayPractice.length; i++) {
                String data = arrayPractice[i];
                if (data.length()>0) {
                    String []arrays = OtekLib.OtekStringSplit(data, "^^");
                    if (arrays.length>1){
                        // Any text after "^^" must still parse as an integer, or
                        // NumberFormatException is thrown and the finally block closes the
                        // database.
                        Integer.parseInt(arrays[1]);
                    }
                    String number = arrays[0];
                    // The number part must parse as an integer too, while the query binds the
                    // original string.
                    int practiceNumber = Integer.parseInt(number);
                    String sSql = "SELECT DIALOG, OPTIONS, ANSWER, MAINCATEGORY, SUBCATEGORY FROM Practices where PRACTICE_NUMBER = ?";

                    Cursor cur = db.rawQuery(sSql, new String[]{number});
                    // moveToFirst is called only after the count check, so an entry with no row is
                    // simply skipped.
                    if (cur.getCount() > 0) {
                        cur.moveToFirst();
                        String dialog = cur.getString(0);
                        String options = cur.getString(1);
                        int answer = cur.getInt(2);
                        int mainCategory = cur.getInt(3);
                        int subCategory = cur.getInt(4);
                        PracticeData practice = new PracticeData();
                        practice.iPracticeNumber = practiceNumber;
                        practice.sDialog = dialog;
                        practice.sOptions = options;
                        practice.iCorrectAnswer = answer;
                        practice.iMainCategory = mainCategory;
                        practice.iSubCategory = subCategory;

                        arrayPracticeDatas.add(practice);

                    }
                    cur.close();
                }

            }
        }
        finally {
            if (db!=null)
                db.close();
        }
        return 0;
    }
    /**
     * Fills practiceData from the row with this practice number. If no such row exists, the object
     * is left untouched, and 0 is returned in both cases.
     */
    public int readPracticeData(int practiceNumber, PracticeData practiceData)
    {

        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);

            String sSql = "SELECT DIALOG, OPTIONS, ANSWER, MAINCATEGORY, SUBCATEGORY FROM Practices where PRACTICE_NUMBER = ?";

            Cursor cur = db.rawQuery(sSql, new String[]{String.valueOf(practiceNumber)});
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                String dialog = cur.getString(0);
                String options = cur.getString(1);
                int answer = cur.getInt(2);
                int mainCategory = cur.getInt(3);
                int subCategory = cur.getInt(4);

                practiceData.iPracticeNumber = practiceNumber;
                practiceData.sDialog = dialog;
                practiceData.sOptions = options;
                practiceData.iCorrectAnswer = answer;
                practiceData.iMainCategory = mainCategory;
                practiceData.iSubCategory = subCategory;
            }
            cur.close();
        }
        finally {
            if (db!=null)
                db.close();
        }

        return 0;
    }
    /**
     * Loads the title, PRO_VERSION value and detail of one subgroup into subgroupData, leaving it
     * untouched when the ID is absent. The index fields are not set here, and the method always
     * returns 0.
     */
    public int readSubgroupData(int iID, SubGroup subgroupData)
    {
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);

            String sSql = "SELECT TITLE, PRO_VERSION, DETAIL FROM Subgroup where ID = ?";

            Cursor cur = db.rawQuery(sSql, new String[]{String.valueOf(iID)});
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                String title = cur.getString(0);
                int proversion = cur.getInt(1);
                String description = cur.getString(2);

                subgroupData.iID = iID;
                subgroupData.sTitle = title;
                subgroupData.sDetail = description;
                subgroupData.iProVersion = proversion;
            }
            cur.close();
        } finally {
            if (db!=null)
                db.close();
        }

        return 0;
    }

    /**
     * Loads the pattern sentences of one subgroup in SENT_INDEX order. Each row's stored audio
     * field is decoded with that row's ET before it is kept, and the ET itself is not stored.
     */
    public int readPatternSentences(int subGroup, List<PatternSentenceData> arrayPatternSentenceDatas)
    {
        int iCount = 0;
        arrayPatternSentenceDatas.clear();
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            String sql = "SELECT SENT_INDEX, SENTENCE, TRANSLATION, WORDDATA, SIMILAR_PATTERN, SENT_AUDIO, ET FROM PATTERNSENTENCE where SUBGROUP = ? order by SENT_INDEX";

            Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(subGroup)});
            cur.moveToFirst();

            for (int i = 0; i < cur.getCount(); i++) {
                iCount++;

                int iSentIndex = cur.getInt(0);
                String sentence = cur.getString(1);
                String translation = cur.getString(2);
                String wordData = cur.getString(3);
                String similarPattern = cur.getString(4);
                String sentAudio = cur.getString(5);
                int iET = cur.getInt(6);
                //decode voice id
                String voiceID = Utilities.decodeVoiceID(sentAudio, iET);

                PatternSentenceData patternSentenceData = new PatternSentenceData();
                patternSentenceData.iSentIndex = iSentIndex;
                patternSentenceData.sSentence = sentence;
                patternSentenceData.sTranslation = translation;
                patternSentenceData.sWordData = wordData;
                patternSentenceData.sSimilarPattern = similarPattern;
                patternSentenceData.sSentAudioID = voiceID;


                arrayPatternSentenceDatas.add(patternSentenceData);
                cur.moveToNext();
            }
            cur.close();

        } finally {
            if (db!=null)
                db.close();
        }
        return iCount;
    }

    /**
     * The annotation silences the lint warning about String.format using the default locale. The
     * method builds one DialogData per conversation group of the category and fills it with that
     * group's sentences. It always returns -1, so callers read arrayDialogDatas. Titles are read
     * first in GROUP_INDEX order, then sentences sorted by group index and sentence index.
     */
    @SuppressLint("DefaultLocale")
    public int readConversationDialogs(int category, List<DialogData> arrayDialogDatas)
    {
        arrayDialogDatas.clear();
        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            // Starting at -1 makes the first sentence row open a group, as long as no stored
            // GROUP_INDEX is -1.
            int iGroupId = -1;
            DialogData dialog = null;
            List<String> sTitles = new ArrayList<>();
            //group title, picture id
            String sql = String.format("SELECT TITLE FROM CONVERSATION_TITLE where CATEGORY=%d order by GROUP_INDEX", category);
            Cursor cur = db.rawQuery(sql, null);
            cur.moveToFirst();

            for (int i=0;i< cur.getCount();i++){
                String sTitle = cur.getString(0);
                sTitles.add(sTitle);

                cur.moveToNext();
            }
            cur.close();


            // Titles are matched to groups by order, not by value: the n-th distinct GROUP_INDEX
            // met in the sentence rows gets the n-th title, so groups 0, 1 and 5 take titles 0, 1
            // and 2. More distinct groups than titles throws IndexOutOfBoundsException.
            int iAppendedTitles = 0;
            sql = String.format("SELECT GROUP_INDEX, SENTENCE, ET FROM CONVERSATION where CATEGORY=%d order by GROUP_INDEX, SENT_INDEX",category);
            Cursor cur2 = db.rawQuery(sql, null);
            cur2.moveToFirst();

            for (int i=0;i< cur2.getCount();i++) {
                int iGroupIndex = cur2.getInt(0);
                String sentence = cur2.getString(1);
                int iET = cur2.getInt(2);

                if (iGroupIndex != iGroupId) {
                    //Add a group
                    int iTitleIndex = iAppendedTitles;
                    dialog = new DialogData();
                    // A title is stored as "title##picture"; without "##" the picture name is
                    // empty.
                    String[] split = OtekLib.OtekStringSplit(sTitles.get(iTitleIndex), "##");
                    String sGroupTitle = split[0];
                    String sPictureName = split.length>1?split[1]:"";

                    //add group title descriptions
                    dialog.m_sTitle = sGroupTitle;
                    dialog.m_sPictureID = sPictureName;

                    //Add the dialog to the array.
                    iAppendedTitles ++;
                    arrayDialogDatas.add(dialog);
                    iGroupId = iGroupIndex;
                }

                // A sentence has the form "speaker##tch^^sch^^jpn^^eng@@voice". Fewer than four
                // "^^" parts, or no "##", throws ArrayIndexOutOfBoundsException.
                String[] split = OtekLib.OtekStringSplit(sentence, "##");
                String sSpeaker = split[0];
                split = OtekLib.OtekStringSplit(split[1], "^^");
                String sTch = split[0];
                String sSch = split[1];
                String sJpn = split[2];
                split = OtekLib.OtekStringSplit(split[3],"@@");
                String sEng = split[0];

                String sVoiceID = "";
                if (split.length>1) {
                    sVoiceID = split[1];
                }
                // The voice ID is decoded with the row's ET whether or not it was present.
                sVoiceID = OtekLib.decodeVoiceID(sVoiceID, iET);


                //add value to dialog
                SentenceData data = new SentenceData();
                data.setContent(sTch, sSch, sJpn, sEng, sVoiceID, sSpeaker);
                // Each sentence attaches to the most recent group. Because rows are sorted by
                // GROUP_INDEX, each group's sentences arrive together.
                dialog.arraySentence.add(data);

                cur2.moveToNext();

            }
            cur2.close();

        } finally {
            if (db!=null)
                db.close();
        }
        return -1;
    }

    /**
     * Loads the vocabulary of one subgroup in WORD_INDEX order. A pronounciationType of 0 reads
     * the KK_PHONET column and any other value reads DJ_PHONET. WORD_SOUND is kept as stored, with
     * no voice-ID decoding.
     */
    public int readCoversationWords(int subGroup, List<WordData> arrayWords, int pronounciationType)
    {
        int iCount = 0;
        arrayWords.clear();
        String sql;

        if (pronounciationType == 0){
            sql = "SELECT WORD, KK_PHONET, BRIEF_TRANSLATION, WORD_SOUND FROM CONVERSATIONWORDDATA where SUBGROUP = ? order by WORD_INDEX";
        }
        else {
            sql = "SELECT WORD, DJ_PHONET, BRIEF_TRANSLATION, WORD_SOUND FROM CONVERSATIONWORDDATA where SUBGROUP = ? order by WORD_INDEX";
        }


        try {
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(subGroup)});
            cur.moveToFirst();

            for (int i = 0; i < cur.getCount(); i++) {
                iCount++;
                String sWord = cur.getString(0);
                String sPronounciation = cur.getString(1);
                String sTranslation = cur.getString(2);

                String sWordSound = cur.getString(3);
                //add
                WordData word = new WordData();
                word.sWord = sWord;
                word.sPronounciation = sPronounciation;
                word.sTranslation = sTranslation;
                word.sWordSound = sWordSound;

                arrayWords.add(word);

                cur.moveToNext();
            }
            cur.close();

        } finally {
            if (db!=null)
                db.close();
        }
        return iCount;
    }

    /**
     * Loads the related patterns of one subgroup in PATTERN_INDEX order. The list is cleared
     * first, and the return value is the number added, which is 0 when nothing matches.
     */
    public int readRelatedPatterns(int subGroup, List<RelatedPattern> arrayRelatedPatterns)
    {
        int iCount = 0;
        arrayRelatedPatterns.clear();
        try{
            db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
            String sql = "SELECT PATTERN, TRANSLATION, DESCRIPTION, EXAMPLE FROM RelatedPattern where SUBGROUP = ? order by PATTERN_INDEX";

            Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(subGroup)});
            cur.moveToFirst();

            for (int i = 0; i < cur.getCount(); i++) {
                iCount++;
                String sPattern = cur.getString(0);
                String sTranslation = cur.getString(1);
                String sDescription = cur.getString(2);
                String sExamples = cur.getString(3);
                //add
                RelatedPattern pattern = new RelatedPattern();
                pattern.sPattern = sPattern;
                pattern.sDescription = sDescription;
                pattern.sTranslation = sTranslation;
                pattern.sExamples = sExamples;
                arrayRelatedPatterns.add(pattern);

                cur.moveToNext();
            }
            cur.close();

        }finally {
            if (db!=null)
                db.close();
        }
        return iCount;
    }
}
