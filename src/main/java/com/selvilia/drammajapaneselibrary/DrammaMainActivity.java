/*
 * Prepares the app, then switches screens in response to the tab bar and to messages from the
 * screens. onCreate copies the databases, fills Utilities' static settings and catalogue, binds
 * the music service and builds a TabHost with one custom button per tab. Each tab change goes
 * through onTabChanged. It swaps a new fragment into dramma_content and records its tag in
 * m_sShownTag. Fragments call passData to switch tabs, refresh the views or run a purchase. The
 * lifecycle callbacks tell the bound service whether this Activity is in the foreground.
 */
package com.selvilia.drammajapaneselibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.selvilia.drammajapaneselibrary.data.ContentCategory;
import com.selvilia.drammajapaneselibrary.fragment.BookmarkFragment;
import com.selvilia.drammajapaneselibrary.fragment.ContentDetailTabletFragment;
import com.selvilia.drammajapaneselibrary.fragment.LessonViewFragment;
import com.selvilia.drammajapaneselibrary.fragment.MessagesFragment;
import com.selvilia.drammajapaneselibrary.fragment.SearchFragment;
import com.selvilia.drammajapaneselibrary.fragment.SettingFragment;
import com.selvilia.drammajapaneselibrary.fragment.UnitTestFragment;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.data.IndexPath;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import billing.BillingStandIn;

/**
 * Start of the program: puts the shipped databases in place, loads the settings and the catalogue
 * into Utilities, binds PlayMusicService and hosts the screens in tabs. Phone tabs: lesson, search,
 * bookmarks, unit test, messages, settings. Tablet tabs: lesson (with its own dialogs), unit test,
 * messages. The unit test is a dialog shown over the tab before it.
 */
public class DrammaMainActivity extends FragmentActivity implements DataPassListener, TabHost.OnTabChangeListener {

    /**
     * Fragment tag used to show the unit test dialog and, in the result receiver, to check whether
     * the dialog is still open.
     */
    static final String TAB_UNIT_TEST = "UnitTest";
    /**
     * Only permission results with this code are handed on to the fragment in the content area.
     */
    static final int PERMISSION_REQUEST_CODE = 222;

    TabHost tabHost;
    Class<?>[] m_arrayTabClass;
    /**
     * Simple class name of the fragment in dramma_content; it is null until the first
     * onTabChanged, so that first call always adds a fragment.
     */
    String m_sShownTag = null;
    int m_iTabBeforeSetting = 0;
    int m_iTabBeforeUnitTest = 0;

    /**
     * Utilities.playMusicService is non-null only between onServiceConnected and a disconnect or
     * onDestroy, so every user must check it for null.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Utilities.playMusicService = ((PlayMusicService.SimpleBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Utilities.playMusicService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);                               // the screens are built afresh, not restored
        String sDataDir = FileLib.getExternalDataFileDir(this);
        // Both copies must finish before loadCategories reads the content database; a failed copy
        // throws and stops the start.
        copyAssetIfMissing(Constants.COURSES_DB_NAME_SOURCE, sDataDir + "/" + Constants.COURSES_DB_NAME_TARGET);
        copyAssetIfMissing(Constants.USERDB_NAME_SOURCE, sDataDir + "/" + Constants.USERDB_NAME_TARGET);
        Utilities.FILE_PATH = sDataDir + "/";

        SharedPreferences settings = getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        // Defaults when a key is absent: font size 0, speed 1 (1.0x), both play flags off.
        Utilities.m_iFontSize = settings.getInt("FontSize", 0);
        Utilities.m_iReadSpeed = settings.getInt("PlaySoundSpeed", 1);
        Utilities.m_bAutoPlayNext = settings.getBoolean("AutoPlayNext", false);
        Utilities.m_bBackgroundPlay = settings.getBoolean("BackgroundPlay", false);

        // Simplified Chinese readers get 3, everyone else Traditional (2; 0 for m_iChineseType).
        Locale locale = getResources().getConfiguration().locale;
        // For example, locale zh_CN or the script Hans gives 3 and 3, while zh_TW or en_US gives 2
        // and 0.
        boolean bSimplified = "CN".equals(locale.getCountry()) || "Hans".equals(locale.getScript());
        Utilities.m_iTransLanguage = bSimplified ? 3 : 2;
        Utilities.m_iDispLanguage = Utilities.m_iTransLanguage;
        Utilities.iDisplayLanguage = Utilities.m_iTransLanguage;
        Utilities.m_iChineseType = bSimplified ? 3 : 0;

        // The smallest width does not change on rotation, so a device keeps one tab set in both
        // orientations.
        Utilities.isPad = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        float density = getResources().getDisplayMetrics().density;
        // Pixels back to dp, truncated: 144 px at density 3.0 gives 48.
        Utilities.m_iTabHeightInDp = (int) (getResources().getDimensionPixelSize(R.dimen.DrammaTabHeight) / density);
        // getIdentifier returns 0 when the resource is missing, and the default in Utilities then
        // stays.
        int iStatusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (iStatusBarId > 0)
            Utilities.m_iStatusBarInDp = (int) (getResources().getDimensionPixelSize(iStatusBarId) / density);

        Utilities.loadCategories(this);
        // The free version locks the last lesson of the catalogue and every one after it.
        ContentCategory lastCategory = Utilities.m_arrayCategory.get(Utilities.m_arrayCategory.size() - 1);
        // Needs at least one category whose last lesson has a numeric SUBCAT_ID; otherwise this
        // line throws.
        Utilities.m_iStartDisabledSubgroupID = Integer.parseInt(lastCategory.m_arraySubCategory.get(lastCategory.m_arraySubCategory.size() - 1).get_sSubCatID());

        // The phone lesson screen opens on the last lesson read, or the first one.
        IndexPath lastLesson = new Utilities().getCategoryIndex(settings.getInt("LastLessonCategory", -1), settings.getInt("LastLessonSubCategory", -1));
        // getCategoryIndex gives (-1, -1) for the -1 defaults or for a lesson that is no longer in
        // the catalogue, so both fields fall back to 0.
        Utilities.m_iCurSelectedSection = lastLesson.section >= 0 ? lastLesson.section : 0;
        Utilities.m_iCurSelectedRow = lastLesson.section >= 0 ? lastLesson.row : 0;

        // Binding is asynchronous, so the service field can still be null during the first
        // onResume.
        bindService(new Intent(this, PlayMusicService.class), musicConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.dramma_main);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        String[] arrayTabName;
        // The name array is read by the same index as the class array, so it needs at least as
        // many entries.
        if (Utilities.isPad) {
            m_arrayTabClass = new Class<?>[] {ContentDetailTabletFragment.class, UnitTestFragment.class, MessagesFragment.class};
            arrayTabName = getResources().getStringArray(R.array.DrammaTabletTabs);
        } else {
            m_arrayTabClass = new Class<?>[] {LessonViewFragment.class, SearchFragment.class, BookmarkFragment.class,
                    UnitTestFragment.class, MessagesFragment.class, SettingFragment.class};
            arrayTabName = getResources().getStringArray(R.array.DrammaPhoneTabs);
        }
        // TabHost needs content for each tab; these empty views stand in, because the real screen
        // is put into dramma_content by a fragment transaction.
        TabHost.TabContentFactory emptyContent = new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(DrammaMainActivity.this);
            }
        };
        LinearLayout tabBar = (LinearLayout) findViewById(R.id.dramma_tabbar);
        for (int i = 0; i < m_arrayTabClass.length; i++) {
            // The tag is the class's simple name, which getTabIndex and m_sShownTag match against.
            tabHost.addTab(tabHost.newTabSpec(m_arrayTabClass[i].getSimpleName()).setIndicator(arrayTabName[i]).setContent(emptyContent));
            TextView tabButton = new TextView(this);
            tabButton.setText(arrayTabName[i]);
            tabButton.setGravity(Gravity.CENTER);
            tabButton.setSingleLine();
            tabButton.setTextSize(12);
            tabButton.setTextColor(ContextCompat.getColorStateList(this, R.color.dramma_tab_text));
            final int iTab = i;
            tabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changing the tab fires onTabChanged through the listener set below.
                    tabHost.setCurrentTab(iTab);
                }
            });
            // Width 0 with weight 1 gives every button an equal share of the bar.
            tabBar.addView(tabButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        tabHost.setOnTabChangedListener(this);
        // Called directly so that the first tab's screen appears, since adding the listener does
        // not report the tab that is already current.
        onTabChanged(tabHost.getCurrentTabTag());
    }

    private void copyAssetIfMissing(String sAsset, String sTarget) {
        // An existing file is kept, so the user database survives later starts.
        if (FileLib.isFileExsist(sTarget))
            return;
        try (InputStream in = getAssets().open(sAsset); OutputStream out = new FileOutputStream(sTarget)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shows a new fragment of the chosen tab in the content area in place of the one before, which
     * saves its state (last lesson, list positions) as it is destroyed and reads it back when its
     * tab is chosen again. The unit test opens as a dialog over the tab that was shown.
     */
    @Override
    public void onTabChanged(String tabId) {
        int iTab = tabHost.getCurrentTab();
        LinearLayout tabBar = (LinearLayout) findViewById(R.id.dramma_tabbar);
        // The selected state picks the colour from the dramma_tab_text colour list.
        for (int i = 0; i < tabBar.getChildCount(); i++)
            tabBar.getChildAt(i).setSelected(i == iTab);
        if (m_arrayTabClass[iTab] == SettingFragment.class)
            m_iTabBeforeSetting = getTabIndex(m_sShownTag);
        if (m_arrayTabClass[iTab] == UnitTestFragment.class) {
            // The content fragment and m_sShownTag stay unchanged. When the dialog later returns
            // to this tab, the tag check below then skips the replace.
            m_iTabBeforeUnitTest = getTabIndex(m_sShownTag);
            showUnitTest();
            return;
        }
        // Choosing the screen that is already shown keeps it and its state.
        if (tabId.equals(m_sShownTag))
            return;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dramma_content, Fragment.instantiate(this, m_arrayTabClass[iTab].getName()), tabId).commitNow();
        m_sShownTag = tabId;
    }

    /**
     * For example, "SearchFragment" on a phone gives 1; an unknown or null tag gives 0.
     */
    private int getTabIndex(String sTag) {
        for (int i = 0; i < m_arrayTabClass.length; i++) {
            if (m_arrayTabClass[i].getSimpleName().equals(sTag))
                return i;
        }
        return 0;
    }

    private void showUnitTest() {
        UnitTestFragment unitTest = new UnitTestFragment();
        Bundle bundle = new Bundle();
        // The category helpers in Utilities treat category 0 as all categories.
        bundle.putInt("MainCategory", 0);
        // Code 1 comes when the test stops; once it is closed the tab before it comes back.
        bundle.putParcelable("Receiver", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Code 1 while the dialog is still found leaves the tab on the unit test.
                if (resultCode == 1 && getSupportFragmentManager().findFragmentByTag(TAB_UNIT_TEST) == null)
                    tabHost.setCurrentTab(m_iTabBeforeUnitTest);
            }
        });
        unitTest.setArguments(bundle);
        unitTest.show(getSupportFragmentManager(), TAB_UNIT_TEST);
    }

    @Override
    public void passData(String src_fragment, String traget_fragment, String action, String data, Bundle bundle) {
        if (action.equals("SHOW_LESSON_CONTENT")) {
            // Tab 0 is the lesson screen in both tab sets.
            tabHost.setCurrentTab(0);
        } else if (action.equals("DONE_SETTING")) {
            tabHost.setCurrentTab(m_iTabBeforeSetting);
            // Runs after the synchronous tab switch, so the screen that was just restored gets the
            // refresh too.
            refreshViews();
        } else if (action.equals("BUY_PRO_VERSION") || action.equals("RESTORE_PURCHASE")) {
            BillingStandIn billing = new BillingStandIn(this);
            // The action picks the billing call, and its boolean result decides between unlocking
            // the full version and showing a toast.
            boolean bPaid = action.equals("BUY_PRO_VERSION") ? billing.purchaseFullVersion(this) : billing.restorePurchase(this);
            if (bPaid) {
                Utilities.m_bIsFullVersion = true;
                refreshViews();
            } else {
                Toast.makeText(this, R.string.PurchaseNotDoneKey, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Sends REFRESH_VIEW to the screens on show that take messages. */
    private void refreshViews() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The view check skips fragments that are added but not shown.
            if (fragment instanceof DataPassListener && fragment.getView() != null)
                ((DataPassListener) fragment).passData("DrammaMainActivity", "", "REFRESH_VIEW", "", null);
        }
    }

    /** The lesson page's text selection gets a look-up item that sends the selection to the dictionary. */
    @Override
    public void onActionModeStarted(final ActionMode mode) {
        super.onActionModeStarted(mode);
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.dramma_content);
        // On every other screen the selection menu stays unchanged.
        if (fragment instanceof LessonViewFragment) {
            mode.getMenu().add(R.string.LookUpKey).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ((LessonViewFragment) fragment).passData("DrammaMainActivity", "LessonFragment", "getSelectText", "", null);
                    // Ends text selection once the text has been sent for look-up.
                    mode.finish();
                    return true;
                }
            });
        }
    }

    /** The lesson screens ask for the record permission through the Activity, so their answer goes back to them. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.dramma_content);
        // With any other code, or with no fragment in the content area, only the Activity's own
        // handling runs.
        if (requestCode == PERMISSION_REQUEST_CODE && fragment != null)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Utilities.playMusicService != null)
            Utilities.playMusicService.setParentActive(true);
    }

    @Override
    protected void onPause() {
        // Called before super.onPause, so the service hears of the pause first.
        if (Utilities.playMusicService != null)
            Utilities.playMusicService.setParentActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(musicConnection);
        // Unbinding does not call onServiceDisconnected, so the static reference is cleared here.
        Utilities.playMusicService = null;
    }
}
