/*
 * Main calendar screen that keeps up to three calendars, each shown as a MainFrame view with a
 * matching PaluTab, built from plist files in the app's storage directory. onCreate calls
 * prepareStorage, which finds the directory and calls resetAllControllers; that method reads the
 * calendar list, user id, settings and holiday asset, then rebuilds every frame and tab.
 * m_calList, m_mainList, m_calparent and m_tabparent share one index space: a frame's position
 * equals its entry's rank among the active entries. m_current_index picks the visible frame
 * through changeSelection. A banner ad resizes the frames when it loads or fails, and onStop
 * writes the settings back.
 */
package com.zenvitec.palu;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.zenvitec.palu.dialog.AboutDialogFragment;
import com.zenvitec.palu.dialog.CalSettingDialogFragment;
import com.zenvitec.palu.dialog.SettingDialogFragment;
import com.zenvitec.palu.dialog.ShareSettingDialogFragment;
import com.zenvitec.palu.dialog.SystemDialogFragment;
import com.zenvitec.palu.intro.PaluIntro;
import com.zenvitec.palu.util.FileUtil;
import com.zenvitec.palu.util.PListUtil;
import com.zenvitec.palu.util.TaskUtil;
import com.zenvitec.palu.util.ViewUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends CommonActivity {
	public static final String HOLIDAYCODE_DEFAULT = "US";
	public static final boolean USEWAN_DEFAULT = true;
	public static final boolean SAVEPHOTO_DEFAULT = false;
	public static final boolean MONDAYSTART_DEFAULT = false;

	/**
	 * Request code for the drawing screen; a DrawActivity.RESULT_SAVE_OK result with this code
	 * stores the returned value id in the daily view at m_editing_position.
	 */
	public static final int REQUEST_CODE = 1;

	LayoutInflater  m_inflater = null;

	/**
	 * One MainFrame per active calendar, in the same order as the active entries of m_calList and
	 * the tab views in m_tabparent. getIndex, changeSelection and removeFromCalendarList all rely
	 * on the three staying aligned.
	 */
	List<MainFrame> m_mainList = Collections.synchronizedList(new ArrayList<MainFrame>());

	// Represents current tab index
	int m_current_index = 0;
	/**
	 * Position of the daily view being edited, or -1 when none. onActivityResult reads it when a
	 * drawing is saved and resets it to -1. It is also kept across recreation through
	 * onSaveInstanceState.
	 */
	int m_editing_position = -1;
	// PListUtil object of settings.plist
	private PListUtil m_settings;
	/**
	 * Set by prepareStorage; the settings, calendar list and user id files and every calendar's
	 * data directory are resolved against it.
	 */
	protected File m_storage_path = null;
	/**
	 * Page position shared by all frames; setPagePosition pushes it to each one and
	 * isPageScrolling compares each frame against it.
	 */
	protected int  m_page_position = MainFrame.PAGE_THIS_MONTH;
	protected String m_userId = null;

	/**
	 * Limit on active calendars. resetAllControllers removes every entry that follows the third
	 * active one. createNewCalendar and handleOpenURL refuse a new entry once the list, counting
	 * inactive entries, already holds this many.
	 */
	private final static int TAB_MAX_COUNT = 3;
	ShareSettingDialogFragment m_shareDlgFragment = null;
	// the calendar whose removal waits for the storage permission (code 13)
	String m_removeCalId = null;
    SettingDialogFragment m_settingDlgFragment = null;
	/**
	 * Starts true, so onCreate reads the ad network flag and onStart builds the banner.
	 */
	protected boolean m_useAd = true;
	protected boolean m_useWAN = USEWAN_DEFAULT;
	protected boolean m_savePhotoAlbum = SAVEPHOTO_DEFAULT;
	private boolean m_mondayStart = MONDAYSTART_DEFAULT;
	protected String  m_version = null;
	protected String m_storedVersion = null;
	protected boolean m_linkCreation = false;
	private String m_holidayCode = null;
	private Map<String, String> m_holidays;
    protected Date m_lastDisplayedDate = new Date(); // time displayed on the screen last
	protected boolean m_isUseABNetwork = false;
	protected boolean m_useInAppPurchase = false;
	protected boolean m_IAPdisableAllAdOns = false;
	protected boolean m_IAPallowAllAdOns = false;
	protected boolean m_IAPdisableOnlyAd = false;

	/**
	 * When true, readHolidays reloads the holiday asset. prepareForUpdate sets it only when the
	 * app version differs from the stored one, and readHolidays sets it whenever it has to create
	 * a new map.
	 */
	protected boolean m_checkHoliday = true;
	private File m_myListPath;
	private PListUtil m_myList;
	private File m_tabListPath;
	private File m_settingsPath;
	private File m_calListPath;
	private File m_userIdPath;
	private PListUtil m_calList;
	/**
	 * Below 1 means the intro has not been completed. onActivityResult sets it to 1 when the intro
	 * reports completion, and writeSettings persists it.
	 */
	protected int  m_lastIntroVersion = 0;

	/**
	 * Set only in onAdLoaded; once true, onStart no longer calls initAdView.
	 */
	protected boolean m_isAdLoaded = false;
	private FrameLayout m_calparent = null;
	private LinearLayout m_tabparent = null;

	// private variables
	private String m_root = null;

	// Activity states
	// indicates whether current activity is running restore process.
	private boolean m_inRestore = false;

	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
	 */
	protected static final String KEY_CURRENT_INDEX = "CURRENT_INDEX";
	protected static final String KEY_EDITING_POSITION = "EDITING_POSITION";
	protected static final String KEY_INRESTORE = "INRESTORE";

	/**
	 * Banner created by initAdView. Lifecycle calls forward resume, pause and destroy to it, and
	 * getAdHeight measures it.
	 */
	private AdView m_adView = null;

	/**
	 * The whole calendar state is built synchronously by prepareStorage before the intro check
	 * runs, so m_lastIntroVersion has already been read from settings. The same ordering means
	 * handleOpenURL finds m_calList and m_storage_path set.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initializes content view and TaskUtil
		setContentView(R.layout.activity_main);
		TaskUtil.initialize(getApplicationContext());
		TaskUtil.getInstance().setCurrentActivity(this);

		// Turns off HTTP keep-alive for connections the standard URL stack opens in this process.
		System.setProperty("http.keepAlive", "false");

		m_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Default from resources; readSettings replaces it with the stored code whenever a
		// settings file already exists.
		m_holidayCode = this.getResources().getString(R.string.default_holiday_code);
		m_version = Config.getVersionName(this);

		m_calparent = (FrameLayout) findViewById(R.id.calendar_parent);
		m_tabparent = (LinearLayout) findViewById(R.id.tab_parent);

		// Boolean.parseBoolean yields true only for "true" in any case, so any other resource text
		// leaves the flag false.
		if (m_useAd) {
			String useAB = this.getResources().getString(R.string.use_abnetwork);
			if (useAB != null) {
				m_isUseABNetwork = Boolean.parseBoolean(useAB);
			}
		}

		WebView.setWebContentsDebuggingEnabled(true);

		// for app first start
		prepareStorage();

		// Drops the ad height cached by an earlier run, so getAdHeight cannot use it until
		// onResume stores a fresh measurement.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		SharedPreferences.Editor e = sharedPreferences.edit();
		e.remove("AD_HEIGHT");
		e.commit();

		// The worker thread posts the check back with runOnUiThread, so it runs on the UI thread
		// after onCreate finishes. Request code 12 is the one onActivityResult matches for the
		// intro result.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final Intent introIntent = new Intent(MainActivity.this, PaluIntro.class);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// show the intro until it has been finished once
						if (m_lastIntroVersion < 1) {
							MainActivity.this.startActivityForResult(introIntent, 12);
						}
					}
				});
			}
		}).start();

		// Handles a link that launched the activity; links that arrive while it is running go
		// through onNewIntent.
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				handleOpenURL(uri);
			}
		}
	}

	/**
	 * Converts the screen width from pixels to dp for the adaptive size. For example, 1080 px at
	 * density 3.0 gives 360 dp. The SDK then returns an anchored banner size for that width in the
	 * current orientation.
	 */
	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
				this, adWidth);
	}

	/**
	 * Starts SDK initialization and adds a new AdView to the container. SDK initialization
	 * finishing, an ad loading and an ad failing to load each call adjustMainFrames, so the frames
	 * resize to the space the banner leaves.
	 */
	private void initAdView() {
		// To handle certain events, such as when Google Mobile Ads SDK is done initializing,
		// Google Mobile Ads SDK provides the option to pass in an OnInitializationCompleteListener
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				adjustMainFrames(true);
			}
		});

		FrameLayout adViewContainer = findViewById(R.id.adViewContainer);

		AdView adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.admob_unit_ad));
		adView.setBackgroundColor(getColor(R.color.areaLightGray));
		adViewContainer.addView(adView);
		m_adView = adView;

		// Start loading the ad in the background.
		if (!m_isAdLoaded) {
			adView.setAdSize(getAdSize());
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					m_isAdLoaded = true;
					adjustMainFrames(true);
				}

				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					adjustMainFrames(true);
				}

				@Override
				public void onAdOpened() {
				}

				@Override
				public void onAdClicked() {
					// Code to be executed when the user clicks on an ad.
				}

				@Override
				public void onAdClosed() {
					// Code to be executed when the user is about to return
					// to the app after tapping on an ad.
				}
			});
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	/**
	 * Frames size themselves in refreshView, which is why changeSelection calls this only after
	 * setting visibility.
	 */
	private void refreshMainFrames() {
		for (int i = 0; i < m_mainList.size(); i++) {
			MainFrame frame = m_mainList.get(i);
			frame.refreshView();
		}
	}

	private void adjustMainFrames(boolean animation) {
		for (int i = 0; i < m_mainList.size(); i++) {
			MainFrame frame = m_mainList.get(i);
			frame.adjustViewSize(animation);
		}
	}

	/**
	 * Rebuilds all state from the storage directory, which must already be in m_storage_path.
	 * Returns true when surplus entries were dropped and the list was rewritten. It is called at
	 * startup, after clearStorage, and on storage permission grant.
	 */
	public boolean resetAllControllers() {
		m_settingsPath = new File(this.getStoragePath(), "settings.plist");
		m_calListPath = new File(this.getStoragePath(), "calendarlist.plist");
		m_userIdPath = new File(this.getStoragePath(), "userID.txt");
		readCalList();
		// Captured before readSettings replaces m_holidayCode with the stored code, so a change
		// can be detected below.
		String oldHolidayCode = m_holidayCode;
		readUserId();
		// settings
		readSettings();
		// An index restored from settings can point past the list; for example, a stored 2 with
		// only two entries resets to 0.
		if (m_calList != null && m_calList.size() <= m_current_index) {
			m_current_index = 0;
		}
		else if (m_myList != null && m_myList.size() <= m_current_index) {
			m_current_index = 0;
		}

		prepareForUpdate();

		// Dropping the map makes readHolidays create a fresh one and set m_checkHoliday, so the
		// asset for the new code loads even when the version has not changed.
		if (oldHolidayCode != null && !oldHolidayCode.equals(m_holidayCode)) {
			if (m_holidays != null) {
				m_holidays = null;
			}
		}
		readHolidays();
		int num = m_calList.size();

		// remove old tab and views
		m_tabparent.removeAllViews();
		m_calparent.removeAllViews();
		m_mainList.clear();
		boolean changeCalList = false;
		int calIndex = 0;
		// Example: with five active entries, entries 0 to 2 become tabs. Entries 3 and 4 are then
		// removed, because i-- re-examines the entry that shifted into slot i, and num ends at 3.
		for (int i = 0; i < num; i++) {
			// active maximum of 3 calendars
			if (calIndex >= TAB_MAX_COUNT) {
				// the next entry moves into this index
				m_calList.remove(i--);
				num--;
				changeCalList = true;
				continue;
			}
			// Each entry must be a map with Boolean "active" and "myCalendar" values and a String
			// "root".
			Map<Object, Object> map = (Map<Object, Object>)m_calList.get(i);
			if ((Boolean)map.get("active")) {
				boolean myCalendar = (Boolean)map.get("myCalendar");
				final String root = (String)map.get("root");
				if (myCalendar) {
					createMyTab(root);
				}
				else {
					// This frame is never added to the list; it is initialised only so isMyView
					// can decide whether the reference tab is read-only.
					MainFrame frame = getNewMainFrame(root);
					frame.init(root);
					boolean isReadOnly = !frame.isMyView();

					createReferenceTab(root, isReadOnly);
				}
				calIndex++;
			}
		}
		// The trimmed list is saved. During a restore the warning is skipped, since
		// tooManyCalendarMessageForRestore covers that case.
		if (changeCalList) {
			writeCalList();
			if (!getInRestore()) {
				this.tooManyCalendarMessage();
			}
		}
		changeSelection();	// select tag

		return changeCalList;
	}

	/**
	 * When the file is missing, creates it holding the current user id, so readUserId must have
	 * run first.
	 */
	void readMyList() {
		m_myList = new PListUtil(m_myListPath);
		if (!m_myList.exists()) {
			m_myList.add(m_userId);
			m_myList.saveAtomically();
		}
	}

	/**
	 * addMainFrame inserts the frame at its active index and initialises it before the title is
	 * read. Sharing info is then read from disk; a frame found sharing during a restore is flagged
	 * and has that info rewritten. A tab with width 0 and weight 1 shares the bar evenly with the
	 * other tabs.
	 */
	private void createMyTab(final String root) {
		final MainFrame frame = getNewMainFrame(root);
		addMainFrame(frame, root);

		String title = frame.getTitle();
		frame.setTitle(title);
		frame.setSharing(false);

		m_root = root;
		frame.setCalId(m_root);
		frame.readSharingInfo();
		if (frame.isSharing()) {
			if (getInRestore()) {
				frame.setAfterRestore(true);
				frame.writeSharingInfo();
			}
		}

		//add tag for each calendar
		PaluTab t = (PaluTab) m_inflater.inflate(R.layout.custom_tab, m_tabparent, false);
		t.init(this, root, title, true);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		param.weight = 1.0f;
		m_tabparent.addView(t, param);

		frame.setTab(t);
	}

	/**
	 * Random UUID in upper case with the hyphen at index 8 replaced by X; for example,
	 * 1B4E28BA-2FA1-11D2-883F-0016D3CCA427 becomes 1B4E28BAX2FA1-11D2-883F-0016D3CCA427. The
	 * result serves as a calendar root, which is also its data directory name, and as the user id.
	 */
	public String createRoot() {
		String id = UUID.randomUUID().toString();
		id = id.toUpperCase(Locale.US);
		id = id.substring(0, 8) +  "X" + id.substring(9);
		return id;
	}

	/**
	 * A reference calendar can be removed only while the network is active; offline, an alert is
	 * shown and nothing changes.
	 */
	private void deleteSharingTab(final String calId) {
		if (!checkNetworkActive()) {
			ViewUtil.showAlertDialog(this, R.string.delete_message_title, R.string.offline_message);
			return;
		}
		removeFromCalendarList(calId);
	}

	/**
	 * For a shared own calendar, server contents are deleted first, and only with network access;
	 * without it nothing is removed. List, view and local data removal then goes through
	 * removeFromCalendarList.
	 */
	private void deleteMyTab(String calId) {
		int index = getIndex(calId);
		if (index >= 0) {
			final MainFrame frame = getMainFrame(index);
			if (frame.isSharing()) {
				if (!checkNetworkActive()) {
					ViewUtil.showAlertDialog(this, R.string.delete_message_title, R.string.offline_message);
					return;
				}
				frame.deleteAllContentsFromServer(null);
			}

			final MainFrame frame2 = m_mainList.get(index);
			if (frame2 != null) {
				removeFromCalendarList(calId);
			}
		}
	}

	/**
	 * Alerts the user when the calendar directory still exists after deletion or lies outside
	 * storage.
	 */
	private void deleteLocalContents(String calId) {
		if (!deleteDataPath(calId)) {
			ViewUtil.showAlertDialog(this, R.string.delete_message_title, R.string.delete_failed_message);
		}
	}

	/**
	 * Returns true when a confirmation dialog was shown. Returns false when calId has no frame,
	 * has no list entry, or is the only entry left, which cannot be removed. Own calendars get the
	 * delete dialog and others get the remove-reference dialog; removal runs only from the
	 * positive button.
	 */
	public boolean queryRemoveTab(final String calId) {
		MainFrame frame = this.getMainFrame(calId);
		if (frame != null) {
			if (m_calList.size() < 2) {
				cannotDeleteMessage();
				return false;
			}

			// find from cal list.
			Map<Object, Object> targetMap = null;
			for (int i = 0; i < m_calList.size(); i++) {
				Object obj = m_calList.get(i);
				if (obj == null) {
					continue; // something is wrong
				}
				if (obj instanceof Map) {
					Map<Object, Object> map = (Map<Object, Object>)obj;
					String mapRoot = (String)map.get("root");
					if (mapRoot.equals(calId)) {
						targetMap = map;
						break;
					}
				}
			}

			if (targetMap != null) {
				Boolean myCalendar = (Boolean)targetMap.get("myCalendar");

				if (myCalendar != null && myCalendar) {
					ViewUtil.showSelectDialog(this, R.string.delete_message_title,
							R.string.delete_message, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										deleteMyTab(calId);
									}
									else {
										dialog.dismiss();
									}
								}
							});
				}
				else {
					ViewUtil.showSelectDialog(this, R.string.title_remove_reference, R.string.confirm_remove_reference, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								deleteSharingTab(calId);
							}
							else {
								dialog.dismiss();
							}
						}
					});
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the frame for a calendar that is not the user's own, with the calendar id as its
	 * reference id. The frame is writable unless isReadOnly is set, and its sharing info is
	 * written before the tab is added. Attributes are reloaded at once unless manual refresh is
	 * on. The frame is returned so handleOpenURL can set its pass key.
	 */
	private MainFrame createReferenceTab(final String calId, final boolean isReadOnly) {
		MainFrame frame = getNewMainFrame(calId);
		addMainFrame(frame, calId);

		frame.readSharingInfo();
		String title = frame.getTitle();
		frame.setTitle(title);
		frame.setSharing(true);
		frame.setSharingName("Pal's Calendar");
		frame.setReferenceId(calId);
		frame.setIsMyView(!isReadOnly);

		m_root = calId;
		frame.setCalId(m_root);
		frame.writeSharingInfo();
		if (frame.isSharing()) {
			if (getInRestore()) {
				frame.setAfterRestore(true);
			}
		}

		//add tag for each calendar
		PaluTab t = (PaluTab) m_inflater.inflate(R.layout.custom_tab, m_tabparent, false);
		t.init(this, calId, title, false);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		param.weight = 1.0f;
		m_tabparent.addView(t, param);

		frame.setTab(t);
		if (!isManualRefresh()) {
			frame.reloadAttributes(null);
		}
		return frame;
	}

	private void tooManyCalendarMessage() {
		// TAB_MAX_COUNT is passed as the message's format argument.
		ViewUtil.showAlertDialog(this, R.string.title_toomany_calendars, R.string.msg_toomany_calendars, String.valueOf(TAB_MAX_COUNT));
	}

	public void tooManyCalendarMessageForRestore() {
		ViewUtil.showAlertDialog(this, R.string.title_toomany_calendars, R.string.msg_restore_error_toomany_calendars2);
	}

	private void cannotDeleteMessage() {
		ViewUtil.showAlertDialog(this, R.string.delete_message_title, R.string.msg_delete_error);
	}

	private void referenceErrorMessage() {
		ViewUtil.showAlertDialog(this, R.string.title_reference_error, R.string.msg_reference_error);
	}

	private void parameterErrorMessage() {
		ViewUtil.showAlertDialog(this, R.string.title_reference_error, R.string.msg_parameter_error);
	}

	// generic methods
	private String addMyTab() {
		String root = createRoot();
		addCalList(root, true);
		writeCalList();
		createMyTab(root);
		m_current_index = m_calList.size() - 1;
		changeSelection();

		return root;
	}

	/**
	 * Changes the list only in memory; callers persist it with writeCalList. The keys match those
	 * read by resetAllControllers and getIndex.
	 */
	private void addCalList(String calId, boolean myCalendar) {
		ConcurrentHashMap<Object, Object> map = new ConcurrentHashMap<Object, Object>();
		map.put("active", true);
		map.put("myCalendar", myCalendar);
		map.put("root", calId);
		m_calList.add(map);
	}

	/**
	 * Reloads only when forced by prepareForUpdate or when the map had to be created, so repeated
	 * resets keep the loaded holidays.
	 */
	private void readHolidays() {
        if (m_holidays == null) {
            m_holidays = new HashMap<String, String>();
			m_checkHoliday = true;
        }

		if (m_checkHoliday) {
			m_checkHoliday = false;
			reloadHolidays();
		}
	}

	/**
	 * Opens the asset holidays.<code in lower case>; for example, code US opens holidays.us. Each
	 * line whose first comma field starts with 20 maps that field to the second field. Shorter
	 * lines and other prefixes are skipped. A missing asset or read error is swallowed, leaving
	 * the map empty or partly filled.
	 */
	private void reloadHolidays() {
		m_holidays.clear();
		AssetManager am = this.getResources().getAssets();
		try {
			InputStream is = am.open(String.format(Locale.US, "holidays.%s", m_holidayCode.toLowerCase(Locale.US)));
			if (is != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"));
				String data;
				while ((data = br.readLine()) != null) {
					String[] dateAndHoliday = data.split(",");
					if (dateAndHoliday.length >= 2) {
						if (dateAndHoliday[0].startsWith("20")) { // 20xx date format
							m_holidays.put(dateAndHoliday[0], dateAndHoliday[1]);
						}
					}
				}
				br.close();
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * With no stored settings, the current field values are written as defaults. The stored
	 * version becomes the current one, so prepareForUpdate sees no update. Otherwise each key is
	 * read, and lastIntroVersion and lastCurrentCalendar are accepted as String or Integer. An
	 * exception stops reading and leaves the remaining fields as they were.
	 */
	private void readSettings() {
		m_settings = new PListUtil(m_settingsPath);
		if (m_settings.size() <= 0) {
			// no settings stored yet: write the defaults
			m_settings.put("manualRefresh", m_manualRefresh);
			m_settings.put("useWAN", m_useWAN);
			m_settings.put("savePhotoAlbum", m_savePhotoAlbum);
			m_settings.put("version", m_storedVersion = m_version);
			m_settings.put("holidayCode", m_holidayCode);
			m_settings.put("linkCreation", m_linkCreation);
			m_settings.put("mondayStart", m_mondayStart);
			m_settings.put("lastIntroVersion", m_lastIntroVersion);
			m_settings.put("lastCurrentCalendar", m_current_index);
			m_settings.saveAtomically();
		}
		else {
			try {
				m_manualRefresh = m_settings.getBoolean("manualRefresh", false);
				m_useWAN = m_settings.getBoolean("useWAN", true);
				m_savePhotoAlbum = m_settings.getBoolean("savePhotoAlbum", false);
				m_storedVersion = (String)m_settings.get("version");
				m_holidayCode = (String)m_settings.get("holidayCode");
				m_linkCreation = m_settings.getBoolean("linkCreation", m_linkCreation);
				m_mondayStart = m_settings.getBoolean("mondayStart", m_mondayStart);
				Object introVersion = m_settings.get("lastIntroVersion");
				if (introVersion != null) {
					if (introVersion instanceof String)
						m_lastIntroVersion = Integer.parseInt((String)introVersion);
					else if (introVersion instanceof Integer)
						m_lastIntroVersion = ((Integer)introVersion).intValue();
				}

				// A restore always starts on the first tab instead of the saved one.
				if (getInRestore()) {
					m_current_index = 0;
				}
				else {
					Object currentCalendar = m_settings.get("lastCurrentCalendar");
					if (currentCalendar != null) {
						if (currentCalendar instanceof String) {
							m_current_index = Integer.parseInt((String)currentCalendar);
						} else if (currentCalendar instanceof Integer) {
							m_current_index = ((Integer)currentCalendar).intValue();
						}
					}
				}
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Writes every setting key from the current fields and saves atomically. The current version
	 * is recorded, so prepareForUpdate treats the next start as no update. Called from onStop, on
	 * intro completion and on a version change.
	 */
	private void writeSettings() {
		PListUtil settings = new PListUtil(m_settingsPath);
		settings.put("holidayCode", m_holidayCode);
		settings.put("linkCreation", m_linkCreation);
		settings.put("manualRefresh", m_manualRefresh);
		settings.put("mondayStart", m_mondayStart);
		settings.put("savePhotoAlbum", m_savePhotoAlbum);
		settings.put("useWAN", m_useWAN);
		settings.put("version", m_version);
		settings.put("lastIntroVersion", m_lastIntroVersion);
		settings.put("lastCurrentCalendar", m_current_index);
		settings.saveAtomically();
	}

	/**
	 * Replaces m_calList with the file contents. An empty or missing list gets one active own
	 * calendar with a new root, saved at once, so the rest of the class can count on at least one
	 * entry.
	 */
	private void readCalList() {
		m_calList = new PListUtil(m_calListPath);
		if (m_calList.size() <= 0) {
			// initialize calendar list with default values
			String root = createRoot();
			addCalList(root, true);
			writeCalList();
		}
	}

	private void writeCalList() {
		m_calList.saveAtomically();
	}

	/**
	 * The first run creates and saves a new id; later runs reuse the stored file content.
	 */
	private void readUserId() {
		FileUtil fu = new FileUtil(m_userIdPath);
		String userId;
		if (!fu.exists()) {
			userId = createRoot();
			m_userId = userId;
			fu.setContents(userId);
			fu.saveAtomically();
		}
		else {
			userId = fu.getContents();
			m_userId = userId;
		}
	}


	/**
	 * On a version change, forces a holiday reload and writes settings with the new version.
	 * Otherwise holidays load only if readHolidays has to create its map.
	 */
	private void prepareForUpdate() {
		if (!m_version.equals(m_storedVersion)) {
			m_checkHoliday = true;
			m_storedVersion = m_version;
			writeSettings();
		}
		else {
			m_checkHoliday = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TaskUtil.getInstance().setCurrentActivity(this);

		MainFrame frame = getCurrentFrame();
		// For every request code other than 16 and 17, the current frame plays its scale-down
		// animation, or closes without animation when TaskUtil reports no current activity.
		if (requestCode != 16 && requestCode != 17) {
			if (TaskUtil.getInstance().getCurrentActivity() != null) {
				frame.scaleDownAnimation();
			}
			else {
				frame.closeWithoutAnimation(this);
			}
		}

		TaskUtil.getInstance().setCurrentActivity(this);

		// The returned value id is set on the daily view being edited and saved through the frame.
		// The save callback clears BACK_FROM_DRAW and deletes the temporary background file. The
		// position resets to -1 so a second result is ignored.
		if (requestCode == REQUEST_CODE && resultCode == DrawActivity.RESULT_SAVE_OK) {
			// from plcable view
			String valueId = data.getStringExtra("com.zenvitec.palu.valueId");

			if (m_editing_position >= 0) {
				final DailyView dailyView = frame.getDailyViewAt(m_editing_position);
				if (dailyView != null) {
					dailyView.setValueId(valueId);
					frame.readSharingInfo();
					frame.saveData(dailyView, new Runnable() {

						@Override
						public void run() {
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
							SharedPreferences.Editor e = sharedPreferences.edit();
							// Putting null removes the key, so onResume stops treating resumes as
							// returns from drawing.
							e.putString("BACK_FROM_DRAW", null);
							e.commit();

							File f = new File(dailyView.getYearPath(), dailyView.getDailyPrefix() + "-background.jpg.tmp");
							if (f.exists()) {
								f.delete();
							}
						}
					});

					m_editing_position = -1;
				}
			}
		}
		else if (requestCode == 12 && resultCode == PaluIntro.RESULT_CODE_INTRO_DONE) {
			// intro finished
			m_lastIntroVersion = 1;
			writeSettings();
		}
		else if (requestCode == 16) {
			// Backup (16) or restore (17) continues only on API 30 and above, and only when
			// Environment.isExternalStorageManager reports access.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Environment.isExternalStorageManager()) {
					SettingDialogFragment.onClickBackup(this);
				}
			}
		}
		else if (requestCode == 17) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (Environment.isExternalStorageManager()) {
					SettingDialogFragment.onClickRestore(this);
				}
			}
		}
		else if (requestCode == 18) {
			// The returned Uri is used for restore (18) or backup (19) only when the result is
			// RESULT_OK.
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				SettingDialogFragment.kickRestoreJob(this, uri);
			}
		}
		else if (requestCode == 19) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				SettingDialogFragment.kickBackupJob(this, uri);
			}
		}
	}

	/**
	 * Each request code resumes the action that asked for the permission once the first result is
	 * granted. Code 5 prepares storage, 7 backs up, and 11 restores. Codes 8 and 9 re-click the
	 * invite buttons in the share dialog if it is still showing. Code 10 clears storage and 13
	 * removes the pending calendar. A denial leaves the action undone.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 5) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				prepareStorage();
			}
		}
		else if (requestCode == 7) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				SettingDialogFragment.onClickBackup(this);
			}
		}
		else if (requestCode == 8) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (m_shareDlgFragment != null) {
					if (m_shareDlgFragment.isShowing()) {
						m_shareDlgFragment.getView(R.id.invite_writable_email).performClick();
					}
				}
			}
		}
		else if (requestCode == 9) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (m_shareDlgFragment != null) {
					if (m_shareDlgFragment.isShowing()) {
						m_shareDlgFragment.getView(R.id.invite_readonly_email).performClick();
					}
				}
			}
		}
		else if (requestCode == 11) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				SettingDialogFragment.onClickRestore(this);
			}
		}
		else if (requestCode == 10) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				clearStorage();
			}
		}
		else if (requestCode == 13) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (m_removeCalId != null) {
					removeFromCalendarList(m_removeCalId);
				}
			}
		}
	}

    /**
     * The banner is built only while no ad has loaded, so a successful load is not repeated when
     * the activity restarts.
     */
    @Override
	protected void onStart() {
		super.onStart();
		TaskUtil.getInstance().setCurrentActivity(this);
		if (m_useAd && !m_isAdLoaded) {
			initAdView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TaskUtil.getInstance().setCurrentActivity(this);

		if (m_adView != null) {
			m_adView.resume();
		}

		Intent intent = this.getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
		}

		// A banner not yet laid out reports height 0. Once layout completes, the frames are
		// resized and the measured height is cached for getAdHeight.
		if (m_adView != null && m_adView.getHeight() <= 0) {
			ViewUtil.waitForLayout(m_adView, new Runnable() {

				@Override
				public void run() {
					adjustMainFrames(true);

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
					SharedPreferences.Editor e = sharedPreferences.edit();
					e.putInt("AD_HEIGHT", getAdHeight());
					e.commit();
				}
			});
		}

		String fromDraw = null;
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			fromDraw = sharedPreferences.getString("BACK_FROM_DRAW", null);
		}
		catch (Exception e) {
		}

		// BACK_FROM_DRAW equal to "1" marks a return from drawing. In that case a sharing frame is
		// not refreshed, but any frame whose date changed still is. A frame that is still loading
		// is left alone.
		boolean isFromDraw = fromDraw != null && fromDraw.equals("1");

		MainFrame frame = getCurrentFrame();
		if (frame != null && !frame.getLoading()) {
			if ((frame.isSharing() && !isFromDraw) || frame.isDateChanged()) {
				frame.refreshView();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (m_adView != null) {
			m_adView.pause();
		}
	}

	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_adView != null) {
			m_adView.destroy();
		}
	}

	/**
	 * Only the index, editing position and restore flag are saved; onCreate rebuilds the frames
	 * and tabs from storage.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CURRENT_INDEX, m_current_index);
		outState.putInt(KEY_EDITING_POSITION, m_editing_position);
		outState.putBoolean(KEY_INRESTORE, m_inRestore);
	}

	/**
	 * Runs after onCreate has rebuilt the frames, so changeSelection can apply the restored index
	 * to them.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		m_current_index = savedInstanceState.getInt(KEY_CURRENT_INDEX);
		m_editing_position = savedInstanceState.getInt(KEY_EDITING_POSITION);
		m_inRestore = savedInstanceState.getBoolean(KEY_INRESTORE);

		changeSelection();
	}

	// change view and tag selection when current_index has changed.
	// need to check whether current_index is a valid value
	private void changeSelection() {
		for (int i = 0; i < m_mainList.size(); i++) {
			MainFrame frame = m_mainList.get(i);
			if (i != m_current_index) {
				frame.setVisibility(View.INVISIBLE);
			}
			else {
				frame.setVisibility(View.VISIBLE);
			}
		}

		for (int i = 0; i < m_tabparent.getChildCount(); i++) {
			PaluTab tab = (PaluTab) m_tabparent.getChildAt(i);
			tab.setHighlight(i == m_current_index);
		}

		// to adjust frame size. This must be done after visibility setting
		refreshMainFrames();
	}

	// get current view which is visible. We can also get this from m_current_index
	public MainFrame getCurrentFrame() {
		return getMainFrame(m_current_index);
	}

	/**
	 * Inserts the frame at the calendar's active index, clamped to the list end; for example,
	 * index 2 with one frame becomes 1. A calendar that is missing or inactive gets index -1 and
	 * is not added. frame.init runs here, so callers do not repeat it.
	 */
	public void addMainFrame(MainFrame frame, String calId) {
		int index = getIndex(calId);
		if (index >= 0) {
			if (index > m_mainList.size()) {
				index = m_mainList.size();
			}

			frame.init(calId);
			m_mainList.add(index, frame);
			m_calparent.addView(frame, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
	}

	// the position among the active calendars, which is the frame's and the tab's position
	public int getIndex(String calId) {
		int index = 0;
		for (int i = 0; i < m_calList.size(); i++) {
			Map<Object, Object> map = (Map<Object, Object>)m_calList.get(i);
			boolean active = (Boolean)map.get("active");
			if (active) {
				String root = (String)map.get("root");
				if (root.equals(calId)) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	public MainFrame getMainFrame(int index) {
		if (m_mainList != null && m_mainList.size() > index) {
			return m_mainList.get(index);
		}
		return null;
	}

	/**
	 * Matches the id given to each frame by setCalId in createMyTab and createReferenceTab.
	 */
	public MainFrame getMainFrame(String calId) {
		for (int i = 0; i < m_mainList.size(); i++) {
			MainFrame frame = m_mainList.get(i);
			if (frame.getCalId().equals(calId)) {
				return frame;
			}
		}
		return null;
	}

	/**
	 * The index is stored even with a single entry, but changeSelection runs only when the list
	 * has more than one.
	 */
	public void selectTag(String calId) {
		int index = getIndex(calId);
		m_current_index = index;

		// to scroll to selected tag
		if (m_calList.size() > 1) {
			changeSelection();
		}
	}

	public boolean isMondayStart() {
		return m_mondayStart;
	}

    /**
     * Returns defVal when the key is missing or maps to null.
     */
    public static boolean getBoolean(Map<Object,Object> obj, String key, boolean defVal)
    {
        Boolean val = (Boolean)obj.get(key);
        if (val != null) {
            return val;
        }

        return defVal;
    }

	// add calendar - create proper tab and empty view
	public void addCalendar(View view) {
		createNewCalendar();
	}

	/**
	 * Refuses once the list, counting inactive entries, already has TAB_MAX_COUNT entries.
	 */
	private void createNewCalendar(){
		if (m_calList.size() + 1 > TAB_MAX_COUNT) {
			tooManyCalendarMessage();
		}
		else {
			addMyTab();
		}
	}

	/**
	 * Offline, every frame updates its reload button state and nothing reloads; online, only the
	 * current frame reloads.
	 */
	public void doReload(View view) {
		MainFrame frame = getCurrentFrame();
		boolean active = checkNetworkActive();
		if (!active) {
			for (int i = 0; i < m_mainList.size(); i++) {
				MainFrame frame2 = m_mainList.get(i);
				frame2.updateReloadButtonEnability(active);
			}
			return ;
		}
		else {
			frame.reload();
		}
	}

	/**
	 * Showing a dialog fragment after the activity has saved its state throws
	 * IllegalStateException; the dialog is then skipped.
	 */
	public void gotoSettings(View view) {
        try {
    		m_settingDlgFragment = SettingDialogFragment.newInstance("settings");
			m_settingDlgFragment.showDialog(this);
        } catch (IllegalStateException e) {
        }
	}

	public void gotoSystemSettings() {
        try {
			SystemDialogFragment systemDialogFragment = SystemDialogFragment.newInstance(m_settingsPath.getAbsolutePath());
			systemDialogFragment.showDialog(this);
        } catch (IllegalStateException e) {
        }
	}

	public void gotoAboutPage() {
        try {
			AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
			aboutDialogFragment.showDialog(this);
        } catch (IllegalStateException e) {
        }
	}

	/**
	 * The fragment is kept so permission results 8 and 9 can click its invite buttons.
	 */
	public void gotoShareSettings() {
        try {
			m_shareDlgFragment = ShareSettingDialogFragment.newInstance();
			m_shareDlgFragment.showDialog(this);
        } catch (IllegalStateException e) {
        }
	}

	public File getStoragePath() {
		return m_storage_path;
	}

	/**
	 * Called from onCreate and again when permission 5 is granted. The absolute path is cached in
	 * shared preferences under STORAGE_PATH before the full rebuild.
	 */
	private void prepareStorage() {
        // Get the storage directory, creating it if needed.
        File storagePath = FileUtil.findStoragePath(this);
        if (!storagePath.exists()) {
            storagePath.mkdirs();
        }

        m_storage_path = storagePath;

		// store storage path
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		SharedPreferences.Editor e = sharedPreferences.edit();
		e.putString("STORAGE_PATH", m_storage_path.getAbsolutePath());
		e.commit();

		resetAllControllers();
	}

	// database module
	public boolean deleteDataPath(String root) {
        File nowPath = new File(m_storage_path, root);

        if (!isInStoragePath(nowPath)) {
        	return false;
        }

        if (nowPath != null && nowPath.exists()) {
        	FileUtil.deletePathRecursive(nowPath);
        }

		return !nowPath.exists();
	}

	/**
	 * Compares canonical paths against the base plus a trailing separator. This keeps /data/cal2
	 * from counting as inside /data/cal, and it means the storage directory itself is not inside.
	 * An IOException counts as outside.
	 */
	private boolean isInStoragePath(File path) {
		try {
			String base = new File(m_storage_path, "").getCanonicalPath();
			String target = path.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Exact match against the first fields loaded by reloadHolidays.
	 */
	public boolean isHoliday(String dateString) {
		String name = m_holidays.get(dateString);
		return name != null;
	}

	public boolean isUseWAN() {
		return m_useWAN;
	}

	public boolean isSavePhotoAlbum() {
		return m_savePhotoAlbum;
	}

	/**
	 * The dialog shows the title of the frame at the calendar's active position; inactive or
	 * unknown ids are ignored.
	 */
	public void showCalendarSettings(String calId) {
		int position = getIndex(calId);
		if (position < 0) {
			return;
		}

		CalSettingDialogFragment calSettingDialogFragment = CalSettingDialogFragment.newInstance(m_mainList.get(position).getTitle(), calId);
		calSettingDialogFragment.showDialog(this);
	}

	/**
	 * Updates the frame's sharing name and its tab title; inactive or unknown ids are ignored.
	 */
	public void changeCalName(String calId, String newName) {
		int position = getIndex(calId);
		if (position < 0) {
			return;
		}
		MainFrame frame = m_mainList.get(position);
		frame.changeSharingName(newName);
		frame.getTab().changeTitle(newName);
	}

	/**
	 * Inflates without attaching; addMainFrame adds the frame to m_calparent.
	 */
	public MainFrame getNewMainFrame(String calId) {
		return (MainFrame)m_inflater.inflate(R.layout.mainframe, m_calparent, false);
	}

	public void removeFromCalendarList(String calId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			// Before API 33 the write permission must be granted first; if it is not, removal
			// stops here and the grant callback for code 13 removes this calendar.
			if (!ViewUtil.checkPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13)) {
				m_removeCalId = calId;
				return;
			}
		}

		// calIndex is the raw list index, while position from getIndex is the active index shared
		// by frames and views. For example, removing B from [A inactive, B active] gives calIndex
		// 1 and position 0.
		boolean found = false;

		int calIndex = 0;
		for (calIndex = 0; calIndex < m_calList.size(); calIndex++) {
			Map<Object, Object> map = (Map<Object, Object>)m_calList.get(calIndex);
			String root = (String)map.get("root");
			if (root != null && calId.equals(root)) {
				found = true;
				break;
			}
		}

		if (!found) {
			return;
		}

		// remove from list array; frames and tabs exist for active calendars only
		int position = getIndex(calId);
		m_mainList.remove(position);
		m_calList.remove(calIndex);
		writeCalList();

		m_calparent.removeViewAt(position);
		m_tabparent.removeViewAt(position);

		// remove contents
		deleteLocalContents(calId);
		// Selection stays at the same position or moves back to the new last frame; for example,
		// removing position 2 of 3 selects 1.
		m_current_index = position > m_mainList.size() - 1 ? m_mainList.size() - 1 : position;
		changeSelection();
	}

	/**
	 * Renames only the first matching entry and saves it, then re-reads the list from disk. Frames
	 * and tabs are not rebuilt here.
	 */
	public void changeRootOfCalendarList(String oldValue, String newValue) {
		for (int i = 0; i < m_calList.size(); i++) {
			Map<Object, Object> map = (Map<Object, Object>)m_calList.get(i);
			String root = (String)map.get("root");
			if (oldValue.equals(root)) {
				map.put("root", newValue);
				writeCalList();
				break;
			}
		}
		readCalList();
	}

	public PListUtil getMyList() {
		return m_myList;
	}

	public String getAppUserId() {
		return m_userId;
	}

	public void setEditingPosition(int position) {
		m_editing_position = position;
	}

	public int getEditingPosition() {
		return m_editing_position;
	}

	public void setInRestore(boolean inRestore) {
		m_inRestore = inRestore;
	}

	public boolean getInRestore() {
		return m_inRestore;
	}

	/**
	 * Saves the list immediately, unlike addCalList.
	 */
	public void addToCalendarList(String calId, boolean myCalendar, boolean active) {
		HashMap<Object, Object> map = new HashMap<Object, Object>();
		map.put("myCalendar", Boolean.valueOf(myCalendar));
		map.put("root", calId);
		map.put("active", Boolean.valueOf(active));
		m_calList.add(map);
		writeCalList();
	}

	/**
	 * Returns the live entry, so changes to it affect m_calList until the next read.
	 */
	public Map findFromCalendarList(String calId) {
		for (int i = 0; i < m_calList.size(); i++) {
			Object obj = m_calList.get(i);
			if (obj != null && obj instanceof Map) {
				Map<Object, Object> map = (Map<Object, Object>)obj;
				String mapRoot = (String)map.get("root");
				if (mapRoot.equals(calId)) {
					return map;
				}
			}
		}
		return null;
	}

	/**
	 * Takes the URL text after "calendarID=" as the id, optionally followed by ";pass=" and a pass
	 * key. For example, ...calendarID=ABC;pass=K gives id ABC and key K. Returns true in every
	 * case. Ids resolving outside storage are rejected silently. An own calendar gets the
	 * reference error. A new reference without a key opens read-only.
	 */
	protected boolean handleOpenURL(Uri callUrl) {
		String url = callUrl.toString();
		String[] parts = url.split("calendarID=");
		if (parts.length != 2) {
			return true;	// invalid parameter
		}

		String calId = null;
		String passKey = null;
		String[] parts2 = parts[1].split(";pass=");
		if (parts2.length == 2) {
			calId = parts2[0];
			passKey = parts2[1];
		}
		else {
			calId = parts2[0];
		}

		if (calId == null || !isInStoragePath(new File(m_storage_path, calId))) {
			return true;	// invalid parameter
		}

        // At the limit the message appears even when the calendar is already listed.
        if (m_calList.size() + 1 > TAB_MAX_COUNT) {
			tooManyCalendarMessage();
        }
		else {
			if (calId != null) {
				boolean referenceOK = false;
				boolean referenceAdded = false;
				Map<Object, Object> map = findFromCalendarList(calId);
				if (map != null && getBoolean(map, "myCalendar", false)) {
					// own calendar cannot be referenced
				}
				else {
					if (map != null) {
						referenceOK = true;
					}
					else {
						addToCalendarList(calId, false, true);
						referenceOK = true;
						referenceAdded = true;
					}
				}

				if (referenceOK) {
					if (referenceAdded) {
						MainFrame frame = createReferenceTab(calId, passKey == null);
						if (passKey != null) {
							frame.setPassKey(passKey);
							frame.checkPermission();
							frame.writeSharingInfo();
						}
					}
					else {
						// An existing reference takes the new key, which may be null. Its
						// attributes reload unless manual refresh is on, and its permission is
						// checked and saved.
						MainFrame frame = getMainFrame(calId);
						if (frame != null) {
							frame.setPassKey(passKey);
							if (!m_manualRefresh) {
								frame.reloadAttributes(null);
							}
							frame.checkPermission();
							frame.writeSharingInfo();
						}
					}
					selectTag(calId);
				}
				else{
					referenceErrorMessage();
				}

			}
		}
		return true;
	}

	/**
	 * setIntent makes later getIntent calls, such as in onResume, see this intent.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				handleOpenURL(uri);
			}
		}
	}

	public void setPagePosition(int position) {
		m_page_position = position;

		for (MainFrame frame: m_mainList) {
			frame.setCurrentPosition(position, false);
		}
	}

	public int getPagePosition() {
		return m_page_position;
	}

	/**
	 * Returns true while any frame's current page differs from the shared position.
	 */
	public boolean isPageScrolling() {
		for (MainFrame frame: m_mainList) {
			if (frame.getCurrentPage() != getPagePosition()) {
				return true;
			}
		}
		return false;
	}

	// for context menu
	public void copyDailyData(View view) {
		DailyView dv = (DailyView)view;

		Intent intent = dv.getDataIntent();

		ClipData clipData = ClipData.newIntent("palu_data", intent);

		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(clipData);
	}

	/**
	 * Copies first, then clears the view and saves the cleared view through the current frame.
	 */
	public void cutDailyData(View view) {
		copyDailyData(view);

		DailyView dv = (DailyView)view;
		dv.clearData();
		getCurrentFrame().saveData(dv, null);
	}

	/**
	 * Applies the first clip item's intent to the view and saves it through the current frame; a
	 * clip without an intent changes nothing.
	 */
	public void pasteDailyData(View view) {
		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData cd = cm.getPrimaryClip();
		Intent intent = cd.getItemAt(0).getIntent();
		if (intent != null) {
			DailyView dv = (DailyView)view;
			dv.setDataIntent(intent);
			getCurrentFrame().saveData(dv, null);
		}
	}

	/**
	 * Only a clip whose first item is an intent with a non-empty "thumb" byte array counts as
	 * pasteable data.
	 */
	public boolean hasClipboardData(View view) {
		ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm.getPrimaryClip() == null) {
			return false;
		}
		ClipData cd = cm.getPrimaryClip();
		Intent intent = cd.getItemAt(0).getIntent();
		if (intent != null) {
			byte[] thumb = (byte[])intent.getSerializableExtra("thumb");
			if (thumb != null && thumb.length > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before API 33 the write permission is requested with code 10 first, and the grant callback
	 * calls this again. The internal and external storage directories are emptied separately, so a
	 * failure in one still lets the other run. resetAllControllers then creates a fresh calendar
	 * list, user id and default settings.
	 */
	public void clearStorage()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if (!ViewUtil.checkPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10)) {
				return;
			}
		}

        File storagePath = FileUtil.findStoragePath(this);

		try {
	        File[] list = storagePath.listFiles();
	        for (File f : list) {
	            FileUtil.deletePathRecursive(f);
	        }
		}
		catch (Exception e) {
			e.printStackTrace();
		}

        File exStoragePath = FileUtil.findExStoragePath(this);
		try {
	        File[] list = exStoragePath.listFiles();
	        for (File f : list) {
	            FileUtil.deletePathRecursive(f);
	        }
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		resetAllControllers();
	}

	/**
	 * Persists settings, including the current tab index, each time the activity stops.
	 */
	@Override
	public void onStop() {
		super.onStop();

		writeSettings();
	}

	/**
	 * Uses the measured banner height plus 1 dp converted to pixels. Before layout it falls back
	 * to the cached AD_HEIGHT, and then to the superclass value when neither is positive.
	 */
	@Override
	public int getAdHeight() {
		int h = 0;

		if (m_adView != null) {
			h = m_adView.getHeight();
		}

		if (h <= 0) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			h =  sharedPref.getInt("AD_HEIGHT", 0);
		}
		else {
			h += (int)ViewUtil.convertDp2Px(1, this);
		}

		if (h <= 0) {
			h = super.getAdHeight();
		}

		return h;
	}
	/**
	 * Returns "US" whatever m_holidayCode holds.
	 */
	public String getHolidayLang() {
		return "US";
	}
}
