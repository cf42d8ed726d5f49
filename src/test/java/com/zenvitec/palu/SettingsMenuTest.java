/*
 * Drives the settings dialog of a started MainActivity under Robolectric and checks what its rows
 * do. About shows the version and loads three pages into a web view dialog, while FAQ and
 * recommend start view intents. Backup and restore go through a confirm dialog and a document
 * picker whose result is handed back with a chosen file. The helpers reopen the settings dialog on
 * each call and call idle() between steps. Backup and restore outcomes are read by polling
 * CalendarTabsTest.latestMessage() in waitForMessage.
 */
package com.zenvitec.palu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.zenvitec.palu.dialog.SettingDialogFragment;
import com.zenvitec.palu.util.FileUtil;
import com.zenvitec.palu.util.PListUtil;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collections;

/** Jobs 12, 13 and 14: the settings menu, About, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest extends AppTestSupport {
	/**
	 * Set afresh before each test by start(); every helper reads the activity through this field.
	 */
	MainActivity main;

	@Before
	public void start() {
		skipIntro();
		main = startMain();
	}

	/**
	 * Opens the settings dialog anew on every call, then looks the row up by id in the view of the
	 * fragment tagged SettingDialogFragment. A test that calls it twice opens the dialog twice.
	 */
	View menuRow(int id) {
		main.gotoSettings(null);
		idle();
		return ((DialogFragment)main.getFragmentManager().findFragmentByTag("SettingDialogFragment")).getView().findViewById(id);
	}

	/**
	 * Clicks a row that opens the fragment tagged webview and returns the URL its WebView last
	 * loaded, as recorded by Robolectric's WebView shadow. The fragment is found by tag on each
	 * call, so every call reads the dialog the latest click opened.
	 */
	String webViewUrlAfterClick(View row) {
		row.performClick();
		idle();
		DialogFragment web = (DialogFragment)main.getFragmentManager().findFragmentByTag("webview");
		return shadowOf((WebView)web.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void aboutShowsTheVersionAndOpensItsPages() {
		menuRow(R.id.menu_about).performClick();
		idle();
		View about = ((DialogFragment)main.getFragmentManager().findFragmentByTag("AboutDialogFragment")).getView();
		assertEquals("1.0.0", text(about, R.id.version_code));
		// The legal notices page comes from the app's assets; the terms and privacy pages are URLs
		// kept in string resources.
		assertEquals("file:///android_asset/legalnotices.html", webViewUrlAfterClick(about.findViewById(R.id.legal_notices)));
		assertEquals(main.getString(R.string.tos_url), webViewUrlAfterClick(about.findViewById(R.id.service_usage)));
		assertEquals(main.getString(R.string.ppol_url), webViewUrlAfterClick(about.findViewById(R.id.privacy_policy)));
	}

	@Test
	public void faqOpensItsUrlAndRecommendIsHiddenOutsideJapanese() {
		// The recommend row stays in the layout, but its parent is GONE under the default,
		// non-Japanese test locale.
		assertEquals(View.GONE, ((View)menuRow(R.id.menu_recommend).getParent()).getVisibility());
		menuRow(R.id.menu_faq).performClick();
		// The click leaves the app with an ACTION_VIEW intent, which the activity shadow records
		// instead of launching.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(main.getString(R.string.faq_url), view.getDataString());
	}

	@Test
	@Config(qualifiers = "ja")
	public void recommendOpensItsUrlInJapanese() {
		// The ja qualifier changes only the resource configuration, so the JVM default locale is
		// set as well for code that reads Locale.getDefault().
		java.util.Locale.setDefault(java.util.Locale.JAPANESE);
		menuRow(R.id.menu_recommend).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(main.getString(R.string.su_pen_url), view.getDataString());
	}

	/**
	 * Gives the app up to 300 rounds of idle() to show the expected message and returns as soon as
	 * it matches. If the message never appears, the last assertEquals fails and reports both
	 * texts.
	 */
	static void waitForMessage(String expected) {
		for (int i = 0; i < 300; i++) {
			idle();
			if (expected.equals(CalendarTabsTest.latestMessage())) {
				return;
			}
		}
		assertEquals(expected, CalendarTabsTest.latestMessage());
	}

	/** Picks a menu row, confirms, and answers the document picker with the given file. */
	void throughPicker(int row, File document) {
		menuRow(row).performClick();
		idle();
		// The row first asks for confirmation; only after answerYes() is the picker started for a
		// result.
		CalendarTabsTest.answerYes();
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		// The picker's answer is delivered as RESULT_OK with the document's file Uri as data, as
		// if the user had chosen that file.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
	}

	@Test
	public void backupThenRestoreBringsBackDaysAndTabs() throws Exception {
		// A second calendar is added so the restore can be checked to bring back both tabs
		// (m_mainList size 2).
		currentPage(main).findViewById(R.id.btn_addcalendar).performClick();
		idle();
		Calendar day = Calendar.getInstance();
		// Day 6 of the current month is drawn into the first calendar's root folder.
		day.set(Calendar.DAY_OF_MONTH, 6);
		CalendarTabsTest.drawDay(main.getMainFrame(0).getRootPath(), day);
		File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked-backup.car");

		throughPicker(R.id.menu_cr_backup, document);
		waitForMessage(main.getString(R.string.succeed_to_backup_msg2));
		// The backup document is a zip archive, and at least one of its entries must lie under
		// Calendars/.
		try (ZipFile zip = new ZipFile(document)) {
			assertTrue(Collections.list(zip.getEntries()).stream().anyMatch(e -> e.getName().startsWith("Calendars/")));
		}

		// The drawn day lives in a folder named after its year in the first calendar's root.
		// Deleting that folder removes the image the restore must bring back.
		File year = new File(main.getMainFrame(0).getRootPath(), String.valueOf(day.get(Calendar.YEAR)));
		String image = year.list()[0];
		org.apache.commons.io.FileUtils.deleteDirectory(year);
		// The restore is started with the second tab selected.
		main.getMainFrame(1).getTab().performClick();
		idle();
		throughPicker(R.id.menu_re_backup, document);
		waitForMessage(main.getString(R.string.succeed_to_restore_msg));
		assertEquals(2, main.m_mainList.size());
		assertTrue(new File(year, image).exists());
	}

	@Test
	public void backupAndRestoreReportFailures() throws Exception {
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		// A document inside a folder that does not exist cannot be written, so the backup must
		// report failure.
		throughPicker(R.id.menu_cr_backup, new File(cache, "no-such-folder/backup.car"));
		waitForMessage(main.getString(R.string.failed_to_backup_msg));

		// the copy an earlier restore left behind is not what a missing document restores
		writeZip(new File(FileUtil.getBackupPathNew(main), "Backup-Palu.car"), "Calendars/old.txt");
		throughPicker(R.id.menu_re_backup, new File(cache, "missing.car"));
		waitForMessage(main.getString(R.string.notfound_restore_msg));

		// An archive that holds no Calendars/ entry must be refused as a failed restore.
		File noCalendars = new File(cache, "other.car");
		writeZip(noCalendars, "Other/readme.txt");
		throughPicker(R.id.menu_re_backup, noCalendars);
		waitForMessage(main.getString(R.string.failed_to_restore_msg));

		// A calendar list of four entries, each active and myCalendar with roots CAL0 to CAL3, is
		// saved through PListUtil and stored as text in the archive. The restore must refuse it
		// with the too-many-calendars message, leave three calendars in m_mainList and show at
		// least one alert dialog.
		File four = new File(cache, "four.car");
		File listFile = new File(cache, "calendarlist.plist");
		PListUtil list = new PListUtil(listFile);
		for (int i = 0; i < 4; i++) {
			java.util.HashMap<Object, Object> map = new java.util.HashMap<Object, Object>();
			map.put("active", true);
			map.put("myCalendar", true);
			map.put("root", "CAL" + i);
			list.add(map);
		}
		list.saveAtomically();
		writeZip(four, "Calendars/calendarlist.plist", org.apache.commons.io.FileUtils.readFileToString(listFile, "UTF-8"));
		throughPicker(R.id.menu_re_backup, four);
		waitForMessage(main.getString(R.string.msg_restore_error_toomany_calendars2));
		assertEquals(3, main.m_mainList.size());
		assertFalse(ShadowAlertDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void restoreFromTheDownloadFolderLeavesTheUsersBackupFolder() throws Exception {
		// A file the user keeps in the download folder's backup subfolder must still exist after a
		// restore from an archive in that same download folder.
		File download = FileUtil.getDownloadDir(main);
		File mine = new File(download, "backup/mine.txt");
		mine.getParentFile().mkdirs();
		org.apache.commons.io.FileUtils.writeStringToFile(mine, "mine", "UTF-8");
		File archive = new File(download, "Backup-Palu.car");
		writeZip(archive, "Calendars/restored.txt");
		// how a restore before Android 11 reads the archive (here without its progress dialog)
		SettingDialogFragment._restoreFromBackUp(main, null, archive);
		assertTrue(mine.exists());
	}

	/**
	 * Writes a zip with one entry using Ant's zip classes. The entry holds content[0] in UTF-8
	 * when it is given and the single character x otherwise, so the entry is never empty.
	 */
	static void writeZip(File file, String name, String... content) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write((content.length > 0 ? content[0] : "x").getBytes("UTF-8"));
			zip.closeEntry();
		}
	}
}
