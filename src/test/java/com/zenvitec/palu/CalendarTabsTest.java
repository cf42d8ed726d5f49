/*
 * Drives MainActivity under Robolectric through its calendar tabs, day menus and system settings,
 * and checks both the views and the files left in storage(). Each test starts with the intro
 * skipped and the main activity open. Every helper follows a click with idle() so that queued UI
 * work finishes before the check. Dialogs are found by fragment tag, or through
 * ShadowAlertDialog's latest dialog for alert messages. Some tests destroy the controller's
 * activity and call startMain() again to prove that state survives in the plist files.
 */
package com.zenvitec.palu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvitec.palu.util.PListUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Calendar;

/** Jobs 6, 7 and 8: calendar tabs, copy/cut/paste of a day, and the system settings. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTabsTest extends AppTestSupport {
	/**
	 * The activity under test; a test that restarts the app replaces it with the new instance.
	 */
	MainActivity main;

	@Before
	public void start() {
		// Must come before startMain(): without it the first start launches the intro activity, as
		// MainActivityTest.introDoneIsStoredAndNotShownAgain shows.
		skipIntro();
		main = startMain();
	}

	/**
	 * One child view per shown tab, so getChildCount() is the number of tabs and child 0 is the
	 * first tab.
	 */
	LinearLayout tabs() {
		return main.findViewById(R.id.tab_parent);
	}

	/**
	 * Index counts children of the tab container from 0, in display order.
	 */
	String tabTitle(int index) {
		return text(tabs().getChildAt(index), R.id.tab_title);
	}

	/**
	 * The add button lives on the current month page; the new calendar becomes the current frame,
	 * which the tests read right after this.
	 */
	void addCalendar() {
		currentPage(main).findViewById(R.id.btn_addcalendar).performClick();
		idle();
	}

	/**
	 * Expects the tab at index to already be the active one, because that tap opens its settings
	 * rather than switching tabs; findFragmentByTag returns null if no dialog with this tag was
	 * added.
	 */
	DialogFragment tapActiveTab(int index) {
		tabs().getChildAt(index).performClick();
		idle();
		return (DialogFragment)main.getFragmentManager().findFragmentByTag("CalSettingDialogFragment");
	}

	/**
	 * Null means no alert has been shown yet in this test; otherwise this is the message text of
	 * the most recently shown alert.
	 */
	static String latestMessage() {
		return ShadowAlertDialog.getShownDialogs().isEmpty() ? null
				: ((TextView)((AlertDialog)ShadowAlertDialog.getLatestDialog()).findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * The idle lets the action confirmed by the positive button run before the caller checks its
	 * effects.
	 */
	static void answerYes() {
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps the active tab at index for its settings, deletes the calendar and confirms. */
	void deleteThroughActiveTab(int index) {
		tapActiveTab(index).getView().findViewById(R.id.menu_delete_calendar).performClick();
		idle();
		// Deletion asks for confirmation in an alert, and only the yes answer removes the
		// calendar.
		answerYes();
	}

	@Test
	public void threeTabsAtMostAndTheFourthIsRefused() {
		// Starting from the own calendar's single tab, two adds reach three tabs without any
		// alert.
		addCalendar();
		addCalendar();
		assertEquals(3, tabs().getChildCount());
		assertNull(latestMessage());
		// A fourth calendar is refused: the count stays at 3 and the refusal arrives as an alert
		// message.
		addCalendar();
		assertEquals(3, tabs().getChildCount());
		assertEquals("You can have at most 3 calendars.", latestMessage());
	}

	@Test
	public void switchingTabsShowsThatCalendar() {
		addCalendar();
		// The just-added calendar is current; its id is kept so it can be found again after
		// switching away.
		String second = main.getCurrentFrame().getCalId();
		tabs().getChildAt(0).performClick();
		idle();
		// Switching makes another frame current and visible, while the added frame is hidden as
		// INVISIBLE rather than GONE.
		assertFalse(second.equals(main.getCurrentFrame().getCalId()));
		assertEquals(View.VISIBLE, main.getCurrentFrame().getVisibility());
		assertEquals(View.INVISIBLE, main.getMainFrame(second).getVisibility());
	}

	@Test
	public void renameShowsTheNewNameAfterARestart() {
		DialogFragment settings = tapActiveTab(0);
		((EditText)settings.getView().findViewById(R.id.cal_name)).setText("Family");
		settings.dismiss();
		idle();
		assertEquals("Family", tabTitle(0));
		// Full teardown and a fresh start, so the second title check can only pass if the name was
		// written to storage.
		controller.pause().stop().destroy();
		main = startMain();
		assertEquals("Family", tabTitle(0));
	}

	@Test
	public void deleteRemovesTabEntryAndFolderButNotTheLastOne() {
		DialogFragment settings = tapActiveTab(0);
		settings.getView().findViewById(R.id.menu_delete_calendar).performClick();
		idle();
		// With only one calendar, delete shows this message directly, before any confirmation
		// dialog.
		assertEquals("The last calendar cannot be deleted.", latestMessage());

		addCalendar();
		String added = main.getCurrentFrame().getCalId();
		// Each added calendar gets a folder in storage named by its id; deletion must remove the
		// folder, the in-memory entry and the plist entry.
		assertTrue(new File(storage(), added).exists());
		deleteThroughActiveTab(1);
		assertEquals(1, tabs().getChildCount());
		assertFalse(new File(storage(), added).exists());
		assertNull(main.findFromCalendarList(added));
		assertEquals(1, new PListUtil(new File(storage(), "calendarlist.plist")).size());
	}

	@Test
	public void listBeyondThreeAndInactiveEntriesKeepTabsInStep() {
		// The calendar list is written directly: six entries after the own one, with CALB
		// inactive.
		PListUtil list = new PListUtil(new File(storage(), "calendarlist.plist"));
		for (String root : new String[] { "CALA", "CALB", "CALC", "CALD", "CALE", "CALF" }) {
			java.util.HashMap<Object, Object> map = new java.util.HashMap<Object, Object>();
			map.put("active", !root.equals("CALB"));
			map.put("myCalendar", true);
			map.put("root", root);
			list.add(map);
		}
		list.saveAtomically();	// one's own calendar is already first
		controller.pause().stop().destroy();
		main = startMain();
		// Even with seven entries in the list, only three tabs are built, and the list read back
		// after the start holds four entries.
		assertEquals(3, tabs().getChildCount());
		assertEquals(4, new PListUtil(new File(storage(), "calendarlist.plist")).size());

		// after one's own calendar and CALA, CALC is the third tab, past the inactive CALB in the list
		tabs().getChildAt(2).performClick();
		idle();
		assertEquals("CALC", main.getCurrentFrame().getCalId());
		// Deleting the third tab leaves two tabs, with CALA in frame 1 made current.
		deleteThroughActiveTab(2);
		assertNull(main.findFromCalendarList("CALC"));
		assertEquals(2, tabs().getChildCount());
		assertEquals("CALA", main.getMainFrame(1).getCalId());
		assertEquals("CALA", main.getCurrentFrame().getCalId());
	}

	@Test
	public void plistKeepsAnArrayBesideADictAndValuesAfterANestedDict() {
		// Round-trips one PListUtil file that holds both an array, with a dict followed by a
		// string, and a top-level dict key.
		File file = new File(storage(), "test.plist");
		PListUtil plist = new PListUtil(file);
		java.util.HashMap<Object, Object> nested = new java.util.HashMap<Object, Object>();
		nested.put("root", "CALA");
		plist.add(nested);
		plist.add("after");
		plist.put("key", true);
		plist.saveAtomically();
		PListUtil read = new PListUtil(file);
		// The string added after the nested dict must still be the second array element, and the
		// boolean must read back as Boolean.TRUE.
		assertEquals(2, read.getArray().size());
		assertEquals("after", read.getArray().get(1));
		assertEquals(Boolean.TRUE, read.getDict().get("key"));
	}

	/** Long-presses the day and returns its menu. */
	View longPress(int day) {
		// The popup belongs to the cell itself, so the returned content view is the menu that this
		// long press opened.
		DailyView cell = dayCell(main, day);
		cell.performLongClick();
		idle();
		return cell.m_popupWindow.getContentView();
	}

	/**
	 * Writes an image and a stroke file into root/<year>, named D plus the four-digit year,
	 * two-digit month and day. MONTH is zero-based, hence the +1: a MONTH of 2 with day 8 gives
	 * the month and day parts 03 and 08.
	 */
	static void drawDay(File root, Calendar date) throws Exception {
		File year = new File(root, String.valueOf(date.get(Calendar.YEAR)));
		year.mkdirs();
		String prefix = String.format("D%04d%02d%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
				date.get(Calendar.DAY_OF_MONTH));
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream os = new java.io.FileOutputStream(new File(year, prefix + "-image.jpg"))) {
			bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, os);
		}
		// A single stroke line, in the same form that the editor's done answer carries.
		org.apache.commons.io.FileUtils.writeStringToFile(new File(year, prefix + "-stroke.data"), "1.s|#000000|4|1|1,1 9,9", "UTF-8");
	}

	@Test
	public void menuOffersWhatTheDayAndClipboardAllow() {
		// A day with no files and an empty clipboard offers none of the three actions.
		View menu = longPress(4);
		assertEquals(View.GONE, menu.findViewById(R.id.copy_data).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.cut_data).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.paste_data).getVisibility());
	}

	@Test
	public void copyPasteAndCutADay() throws Exception {
		Calendar source = Calendar.getInstance();
		// Day 8 of the current month, so its cell is on the page the main activity shows.
		source.set(Calendar.DAY_OF_MONTH, 8);
		drawDay(main.getCurrentFrame().getRootPath(), source);
		// The files are written behind the view's back, so the frame is refreshed to make the cell
		// pick them up.
		main.getCurrentFrame().refreshView();
		idle();

		View menu = longPress(8);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.copy_data).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.cut_data).getVisibility());
		menu.findViewById(R.id.copy_data).performClick();
		// After the copy, an empty day hides copy but offers paste, because the clipboard now
		// holds day 8.
		menu = longPress(9);
		assertEquals(View.GONE, menu.findViewById(R.id.copy_data).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.paste_data).getVisibility());
		menu.findViewById(R.id.paste_data).performClick();
		idle();
		// The paste must copy the thumbnail, the stroke file and the in-memory data flag to day 9.
		DailyView target = dayCell(main, 9);
		assertTrue(target.hasThumb());
		assertTrue(target.existsDataFile());
		assertTrue(target.hasData());

		// Cut deletes the source day's files and clears its thumbnail.
		longPress(8).findViewById(R.id.cut_data).performClick();
		idle();
		DailyView cut = dayCell(main, 8);
		assertFalse(cut.existsThumb());
		assertFalse(cut.existsDataFile());
		assertFalse(cut.hasThumb());
	}

	DialogFragment openSystemSettings() {
		// The dialog is looked up by its fragment tag after idle(); the result is null if no
		// dialog with that tag was added.
		main.gotoSystemSettings();
		idle();
		return (DialogFragment)main.getFragmentManager().findFragmentByTag("SystemDialogFragment");
	}

	@Test
	public void mondayStartChangesHeaderAndGrid() {
		DialogFragment settings = openSystemSettings();
		// Clicking checkbox1 turns the Monday start on; the check state is read at once, before
		// the dialog is dismissed.
		settings.getView().findViewById(R.id.checkbox1).performClick();
		assertTrue(((CheckBox)settings.getView().findViewById(R.id.checkbox1)).isChecked());
		settings.dismiss();
		idle();
		LinearLayout week = currentPage(main).findViewById(R.id.weektitle);
		assertEquals("Mon", ((TextView)week.getChildAt(0)).getText().toString());
		assertEquals("Sun", ((TextView)week.getChildAt(6)).getText().toString());
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and (d + 5) % 7 maps Monday to 0 and
		// Sunday to 6; a month starting on a Wednesday (4) gives (4 + 5) % 7 = 2.
		int column = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		assertEquals(column, dayCell(main, 1).getPosition());
	}

	int dayColor(int year, int month, int day) {
		Calendar now = Calendar.getInstance();
		// Month offset from the current page: if today is MONTH 2 of the same year, January gives
		// 0 * 12 + 1 - 1 - 2 = -2, so the page is PAGE_THIS_MONTH - 2.
		int offset = (year - now.get(Calendar.YEAR)) * 12 + month - 1 - now.get(Calendar.MONTH);
		main.setPagePosition(MainFrame.PAGE_THIS_MONTH + offset);
		idle();
		return ((TextView)dayCell(main, day).findViewById(R.id.dayText)).getCurrentTextColor();
	}

	@Test
	public void holidayCountryDecidesTheRedDays() {
		// With the default country, the 19th of that January is red and the 12th is not; after the
		// change the two must swap.
		assertEquals(Color.RED, dayColor(2026, 1, 19));
		assertFalse(Color.RED == dayColor(2026, 1, 12));
		main.setPagePosition(MainFrame.PAGE_THIS_MONTH);
		idle();
		DialogFragment settings = openSystemSettings();
		Spinner country = (Spinner)settings.getView().findViewById(R.id.spinner1);
		country.setSelection(1);
		idle();
		// back to the country shown at open, then on again
		country.setSelection(0);
		idle();
		// The value is read while the dialog is still open, so each selection writes holidayCode
		// to settings.plist at once, not only on dismiss.
		assertEquals("US", new PListUtil(new File(storage(), "settings.plist")).getDict().get("holidayCode"));
		country.setSelection(1);
		idle();
		settings.dismiss();
		idle();
		assertEquals(Color.RED, dayColor(2026, 1, 12));
		assertFalse(Color.RED == dayColor(2026, 1, 19));
		// Paging back and forth in dayColor must still leave a current frame.
		assertNotNull(main.getCurrentFrame());
	}
}
