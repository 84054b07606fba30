package com.selvilia.talkengbravelibrary;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;

import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.google.android.vending.expansion.downloader.Helpers;
import com.selvilia.talkengbravelibrary.data.BookmarkItem;
import com.selvilia.talkengbravelibrary.data.PracticeData;
import com.selvilia.talkengbravelibrary.fragment.BookmarkFragment;
import com.selvilia.talkengbravelibrary.fragment.LessonViewFragment;
import com.selvilia.talkengbravelibrary.tool.DataAccess;
import com.selvilia.talkengbravelibrary.tool.UserDataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on, and the slips mended in issues 5 and 17. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends TalkEngTestBase {

    /** A conversation bookmark: its key parses back into the stored data, and the page marks exactly that key. */
    @Test public void bookmarkKeyRoundTripAndMarksReadBack() {
        LessonViewFragment lvf = openLesson(1);
        WebView web = web(lvf);
        click(lvf.getView(), R.id.btnConversation);
        page(web);
        String key = "1-102-3-0-1-0-1"; // sentence 1 of dialog 0
        link(web, "bookmark:" + key);
        List<BookmarkItem> items = new ArrayList<>();
        new UserDataAccess(a).readBookmarkItems("", items);
        assertEquals(key, items.get(0).sPrimaryKey);
        assertEquals("1^102^3^0^1^0^1^Turn left at the corner.;;在轉角左轉。;;1020002", items.get(0).sData);
        click(lvf.getView(), R.id.btnPatternSentence);
        click(lvf.getView(), R.id.btnConversation);
        String html = page(web);
        assertTrue(html.matches("(?s).*bookmark:1-102-3-0-1-0-1\"[^>]*><img src=\"images/bookmark_s2.*"));
        assertTrue(html.matches("(?s).*bookmark:1-102-3-0-1-0-0\"[^>]*><img src=\"images/bookmark_s1.*"));
        link(web, "bookmark:" + key); // a second tap removes it
        assertEquals(0, new UserDataAccess(a).readBookmarkItems("", items));
    }

    /** The user database is copied only when missing, so a new start keeps the bookmarks. */
    @Test public void aNewStartKeepsTheBookmarks() {
        new UserDataAccess(start()).addItemToBookmark("1-101-1-1-0-0-0", "1^101^1^1^0^0^0^Nice to meet you.;;很高興認識你。;;101001");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, new UserDataAccess(a).readBookmarkItems("", new ArrayList<BookmarkItem>()));
    }

    /** The service looks up the voice with the id cut at ";". */
    @Test public void theServicePlaysAnItemWhoseIdCarriesAVolumeMark() throws Exception {
        start();
        Utilities.playMusicService.setArrayList(new ArrayList<>(Arrays.asList("101001;1^^^^table-1-0-0-0")), 0, 0, false, new DataPassListener() {
            public void passData(String s, String t, String k, String m, Bundle b) { }
        });
        idle(600);
        assertEquals("101001", heardByService());
    }

    /** Read-all of the bookmarks through the service starts at the selected row even when a row above has no voice. */
    @Test public void bookmarkReadAllStartsAtTheSelectedRow() throws Exception {
        start();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(FileLib.getExternalDataFileDir(a) + "/userdata.db", null, SQLiteDatabase.OPEN_READWRITE);
        String[][] rows = {{"1-102-4-0-0-0-0", "1^102^4^0^0^0^0^Where is ...?;;在哪裡？", "2024/01/03 00:00:00"},
                {"1-101-1-1-0-0-0", "1^101^1^1^0^0^0^Nice to meet you.;;很高興認識你。;;101001", "2024/01/02 00:00:00"},
                {"1-102-1-1-1-0-0", "1^102^1^1^1^0^0^Turn left at the corner.;;在轉角左轉。;;102002", "2024/01/01 00:00:00"}};
        for (String[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("KEY", r[0]);
            v.put("DATA", r[1]);
            v.put("CREATE_TIME", r[2]);
            db.insert("Bookmark", null, v);
        }
        db.close();
        a.getSharedPreferences("AppPrefsFile", 0).edit().putInt("LastBookmarkSelection", 1).commit();
        Utilities.m_bBackgroundPlay = true;
        tab(1);
        BookmarkFragment bf = shown();
        click(bf.getView(), R.id.btnReadAll);
        idle(600);
        assertEquals("101001", heardByService());
    }

    /** With background play on and the service not bound yet, read-all reads in the app. */
    @Test public void backgroundPlayBeforeTheServiceIsBoundReadsHere() throws Exception {
        LessonViewFragment lvf = openLesson(0);
        Utilities.m_bBackgroundPlay = true;
        Utilities.playMusicService = null;
        click(lvf.getView(), R.id.btnReadAll);
        idle(600);
        assertEquals("101", heard("word_audio_file.mp3"));
    }

    /** A practice read by its number carries that number, as the ones read by a list of numbers do. */
    @Test public void aPracticeReadByItsNumberKeepsIt() {
        start();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Helpers.getSaveFilePath(a) + "/courses.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO PRACTICES VALUES (7, 1, 101, 'Hello.', 'Hi.;;Bye.', 1)");
        db.close();
        PracticeData p = new PracticeData();
        new DataAccess(a).readPracticeData(7, p);
        assertEquals(7, p.iPracticeNumber);
    }
}
