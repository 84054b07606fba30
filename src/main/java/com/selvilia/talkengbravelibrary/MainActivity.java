/*
 * Sets up shared state before any screen exists: the files path and copies of the shipped
 * databases, then the stored preferences, then the group-and-lesson tree, all placed in static
 * fields of Utilities that the fragments read. Phone navigation rests on four fields: the tab
 * shown, the tab left for settings, the kept course table, and whether a lesson took the table's
 * place. showTab detaches the course table or lesson so they keep their state, and removes any
 * other screen. Incoming passData messages switch tabs, mark a lesson as shown or handle
 * purchases. The activity pushes refreshes, look-up requests and permission results to whichever
 * fragment currently fills R.id.realtabcontent.
 */
package com.selvilia.talkengbravelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.google.android.vending.expansion.downloader.Helpers;
import com.selvilia.talkengbravelibrary.data.MainGroup;
import com.selvilia.talkengbravelibrary.fragment.BookmarkFragment;
import com.selvilia.talkengbravelibrary.fragment.ContentDetailTabletFragment;
import com.selvilia.talkengbravelibrary.fragment.LessonViewFragment;
import com.selvilia.talkengbravelibrary.fragment.SearchFragment;
import com.selvilia.talkengbravelibrary.fragment.SettingFragment;
import com.selvilia.talkengbravelibrary.fragment.contentTableFragment;
import com.selvilia.talkengbravelibrary.tool.DataAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import billing.BillingStandIn;

/**
 * Start of the program: puts the shipped databases in place, loads the settings and the course
 * tree into Utilities, binds the player service and shows the screens: on a phone four tabs
 * (lessons, bookmarks, search, settings) over R.id.realtabcontent, on a tablet
 * ContentDetailTabletFragment. Answers the screens' messages.
 */
public class MainActivity extends AppCompatActivity implements DataPassListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Four radio buttons whose child index is the tab number: 0 course, 1 bookmarks, 2 search, 3
     * settings.
     */
    RadioGroup mTabs;
    // the course tab's table, kept while another tab shows
    Fragment m_courseTableFragment;
    /**
     * Index of the tab shown; it starts at 0 to match the showTab(0) call in onCreate.
     */
    int m_iCurTab = 0;
    /**
     * Recorded only when settings is entered, so DONE_SETTING can return there.
     */
    int m_iTabBeforeSetting = 0;
    // the course tab shows a lesson (contentTableFragment replaced itself with it)
    boolean m_bLessonShown = false;

    /**
     * Publishes the bound service through Utilities. The connect callback arrives after onCreate
     * returns, so until then, and after a disconnect, the field is null and onResume and onPause
     * skip it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Utilities.playMusicService = ((PlayMusicService.SimpleBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            Utilities.playMusicService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ends with "/" so that file names can be appended directly.
        Utilities.FILE_PATH = getFilesDir().getPath() + "/";
        // the user database is copied only when missing, so it keeps the bookmarks
        copyAssetIfMissing(Constants.COURSES_DB_NAME_SOURCE, Helpers.getSaveFilePath(this) + "/" + Utilities.m_sWordDBPath);
        copyAssetIfMissing(Constants.USERDB_NAME_SOURCE, FileLib.getExternalDataFileDir(this) + "/" + Constants.USERDB_NAME_TARGET);

        // Defaults apply on a fresh install: auto-play, background and recycle play off, one
        // reading per word and per unit, delay 1000, font size 0, speed 1.
        SharedPreferences prefs = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        Utilities.m_bAutoPlayNext = prefs.getBoolean(Constants.kAutoPlayNextKey, false);
        Utilities.m_bBackgroundPlay = prefs.getBoolean(Constants.kBackgroundPlayKey, false);
        Utilities.m_bAutoRecyclePlay = prefs.getBoolean("AutoRecyclePlay", false);
        Utilities.m_iWordSentReadingTimes = prefs.getInt("WordSentReadingTimes", 1);
        Utilities.m_iUnitReadingTimes = prefs.getInt("UnitReadingTimes", 1);
        Utilities.m_readAllTimeDelay = prefs.getLong("ReadAllTimeDelay", 1000);
        Utilities.m_iFontSize = prefs.getInt(Constants.kFontSizeKey, 0);
        Utilities.m_iReadSpeed = prefs.getInt(Constants.kPlaySoundSpeed, 1);
        // An empty string means the value was never stored, so the install time is written once,
        // as year/month/day with 24-hour time; apply writes it in the background.
        if (prefs.getString("AppInstalledTime", "").length() == 0)
            prefs.edit().putString("AppInstalledTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date())).apply();

        DataAccess dataAccess = new DataAccess(this);
        List<String> arrayID = new ArrayList<>();
        List<String> arrayTitle = new ArrayList<>();
        // Fills two parallel lists with an ID and a title per group; each ID goes through
        // Integer.parseInt, which throws NumberFormatException on a non-numeric ID and ends
        // onCreate.
        dataAccess.getAllCategories(arrayID, arrayTitle);
        Utilities.m_arrayMainGroup = new ArrayList<>();
        for (int i = 0; i < arrayID.size(); i++) {
            MainGroup mainGroup = new MainGroup();
            mainGroup.iID = Integer.parseInt(arrayID.get(i));
            mainGroup.sTitle = arrayTitle.get(i);
            Utilities.m_arrayMainGroup.add(mainGroup);
        }
        // Lessons are attached only after every group exists, since this call is given the
        // finished list.
        dataAccess.getSubCategories(Utilities.m_arrayMainGroup);

        // smallestScreenWidthDp does not change with rotation, so a device of 600 dp or more
        // counts as a tablet in both orientations.
        Utilities.isPad = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        bindService(new Intent(this, PlayMusicService.class), mConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.talkeng_main);
        mTabs = (RadioGroup) findViewById(R.id.talkeng_tabs);
        // The tablet path hides the tabs and returns before the listener is set, so the tab fields
        // and showTab stay unused there.
        if (Utilities.isPad) {
            mTabs.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, new ContentDetailTabletFragment()).commit();
            return;
        }
        // The first screen is shown directly, and the button is checked before the listener is
        // installed, so check() does not run showTab a second time.
        showTab(0);
        mTabs.check(mTabs.getChildAt(0).getId());
        mTabs.setOnCheckedChangeListener(this);
    }

    /**
     * Copies an asset to sTarget in 8 KB chunks unless sTarget already exists, creating parent
     * directories first; a failure is printed and onCreate carries on.
     */
    private void copyAssetIfMissing(String sAsset, String sTarget) {
        File file = new File(sTarget);
        if (file.exists())
            return;
        file.getParentFile().mkdirs();
        try {
            InputStream in = getAssets().open(sAsset);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checking the button fires onCheckedChanged, which does the actual switch; checking the tab
     * already shown changes nothing, and on a tablet no listener is set.
     */
    private void setCurrentTab(int iTab) {
        mTabs.check(mTabs.getChildAt(iTab).getId());
    }

    // The course tab shows the lesson when one is open on it, else the course table; it keeps its
    // screen. The other tabs get a new screen, which reads back the state the one before saved.
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int iTab = group.indexOfChild(group.findViewById(checkedId));
        if (iTab == m_iCurTab)
            return; // RadioGroup.check also reports the tab that it leaves, and the new one twice
        // Index 3 is settings; moving to any other tab leaves the remembered tab as it was.
        if (iTab == 3)
            m_iTabBeforeSetting = m_iCurTab;
        m_iCurTab = iTab;
        showTab(iTab);
    }

    private void showTab(int iTab) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment current = fm.findFragmentById(R.id.realtabcontent);
        // The course table and the lesson are detached, which keeps their fragment and state for
        // reattaching; any other screen is removed and recreated on the next visit.
        if (current != null && (current == m_courseTableFragment || current == Utilities.subCourseFragment))
            ft.detach(current);
        else if (current != null)
            ft.remove(current);
        Fragment fragment = m_bLessonShown ? Utilities.subCourseFragment : m_courseTableFragment;
        // Example: on tab 0 with a lesson open, moving to search detaches the lesson, and
        // returning to tab 0 finds m_bLessonShown set and reattaches that same lesson. On the
        // first visit the field is null, so a new table is created.
        if (iTab == 0 && fragment != null && fragment.isDetached()) {
            ft.attach(fragment);
        } else {
            // Any index past 2 gives the settings screen.
            fragment = iTab == 0 ? new contentTableFragment() : iTab == 1 ? new BookmarkFragment() : iTab == 2 ? new SearchFragment() : new SettingFragment();
            // Only the table is stored here; the lesson comes from Utilities.subCourseFragment.
            if (iTab == 0)
                m_courseTableFragment = fragment;
            ft.add(R.id.realtabcontent, fragment);
        }
        // commit only schedules the change; getShownFragment runs pending transactions before it
        // looks.
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // On a phone, back from an open lesson on the course tab swaps in a new course table and
        // stays in the app; every other case takes the default back action.
        if (m_bLessonShown && m_iCurTab == 0 && !Utilities.isPad) {
            m_bLessonShown = false;
            m_courseTableFragment = new contentTableFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, m_courseTableFragment).commit();
            return;
        }
        super.onBackPressed();
    }

    // the visible screen: the tab's fragment, the lesson, or the tablet's screen
    private Fragment getShownFragment() {
        getSupportFragmentManager().executePendingTransactions();
        return getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    @Override
    public void passData(String src, String sub, String kind, String msg, Bundle bundle) {
        // kind must be non-null, since equals is called on it.
        if (kind.equals("SHOW_LESSON_CONTENT")) {
            // the course tab's screen takes the preset lesson
            setCurrentTab(0);
        } else if (kind.equals("ADD_SUBCOURSE_TO_BACK_STACK")) {
            // From now on the course tab keeps and reattaches the lesson, and back returns to the
            // table.
            m_bLessonShown = true;
        } else if (kind.equals("DONE_SETTING")) {
            // The tab switch is only committed here, but refreshView runs pending transactions
            // first, so the refresh reaches the screen of the restored tab.
            setCurrentTab(m_iTabBeforeSetting);
            refreshView();
        } else if (kind.equals("BUY_PRO_VERSION") || kind.equals("RESTORE_PURCHASE")) {
            // A new helper is made for each request; success unlocks the full version and
            // refreshes the shown screen, and failure shows a toast chosen by the request.
            BillingStandIn billing = new BillingStandIn(this);
            boolean bBuy = kind.equals("BUY_PRO_VERSION");
            if (bBuy ? billing.purchaseFullVersion(this) : billing.restorePurchase(this)) {
                Utilities.m_bIsFullVersion = true;
                refreshView();
            } else {
                Toast.makeText(this, bBuy ? R.string.talkeng_not_purchased : R.string.talkeng_nothing_restored, Toast.LENGTH_LONG).show();
            }
        }
        // SHOW_ADS and REMOVE_ADS: the ad service is a stand-in, there is no banner
    }

    private void refreshView() {
        Fragment fragment = getShownFragment();
        // Screens that do not implement DataPassListener are not refreshed.
        if (fragment instanceof DataPassListener)
            ((DataPassListener) fragment).passData("MainActivity", "", "REFRESH_VIEW", "", null);
    }

    // A look-up item on a text selection in a lesson page asks the lesson for the selected text.
    @Override
    public void onActionModeStarted(final ActionMode mode) {
        super.onActionModeStarted(mode);
        final Fragment fragment = getShownFragment();
        // Only a lesson page or the tablet screen gets the extra item, and other action modes stay
        // as they are. The item asks the screen for the selection with getSelectText, then closes
        // the mode.
        if (fragment instanceof LessonViewFragment || fragment instanceof ContentDetailTabletFragment) {
            mode.getMenu().add(0, R.id.talkeng_look_up, 0, R.string.talkeng_look_up).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    ((DataPassListener) fragment).passData("MainActivity", "", "getSelectText", "", null);
                    mode.finish();
                    return true;
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getShownFragment();
        // Only request code 222 is forwarded, and only to the screen shown now.
        if (requestCode == 222 && fragment != null)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the service that the activity is in the foreground; onPause sets this back before
        // the activity leaves it.
        if (Utilities.playMusicService != null)
            Utilities.playMusicService.setParentActive(true);
    }

    @Override
    protected void onPause() {
        if (Utilities.playMusicService != null)
            Utilities.playMusicService.setParentActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with bindService in onCreate, on phone and tablet alike.
        unbindService(mConnection);
        super.onDestroy();
    }
}
