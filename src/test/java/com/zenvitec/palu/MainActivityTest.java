/*
 * Covers the app's first start under Robolectric: the storage files it creates, the current month
 * page, the intro and its stored result, and paging between months. Each test builds the activity
 * with AppTestSupport's startMain and reads views through its helpers. Expected month titles come
 * from a local English name table, so they do not depend on the app's own formatting.
 */
package com.zenvitec.palu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.palu.intro.PaluIntro;
import com.zenvitec.palu.util.PListUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;

/** Jobs 1-3: the first start, the intro, and browsing months. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {
	private static final String[] MONTHS = { "January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December" };

	/**
	 * Gives the month name and the year, for example January and the year for a MONTH of 0.
	 */
	private static String monthTitle(Calendar cal) {
		return MONTHS[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR);
	}

	@Test
	public void firstStartMakesStorageAndShowsThisMonth() {
		skipIntro();
		MainActivity main = startMain();
		for (String name : new String[] { "userID.txt", "settings.plist", "calendarlist.plist" }) {
			assertTrue(name, new File(storage(), name).exists());
		}
		Calendar today = Calendar.getInstance();
		CalendarLayout page = currentPage(main);
		assertEquals(monthTitle(today), text(page, R.id.yearMonthText));
		assertEquals(String.valueOf(today.get(Calendar.MONTH) + 1), text(page, R.id.monthText));
		LinearLayout week = page.findViewById(R.id.weektitle);
		assertEquals(7, week.getChildCount());
		// By default the week header starts on Sunday; CalendarTabsTest checks the Monday-start
		// setting.
		assertEquals("Sun", ((TextView)week.getChildAt(0)).getText().toString());
		assertEquals("Sat", ((TextView)week.getChildAt(6)).getText().toString());
		int days = today.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			assertNotNull("day " + day, dayCell(main, day));
		}
		// Steps from the 1st until it reaches the first Sunday, at most six steps; that day's
		// number must be red.
		Calendar sunday = (Calendar)today.clone();
		sunday.set(Calendar.DAY_OF_MONTH, 1);
		while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			sunday.add(Calendar.DAY_OF_MONTH, 1);
		}
		TextView sundayText = dayCell(main, sunday.get(Calendar.DAY_OF_MONTH)).findViewById(R.id.dayText);
		assertEquals(Color.RED, sundayText.getCurrentTextColor());
		// the own calendar's tab
		assertEquals(1, ((LinearLayout)main.findViewById(R.id.tab_parent)).getChildCount());
	}

	@Test
	public void introDoneIsStoredAndNotShownAgain() {
		MainActivity main = startMain();
		// No skipIntro here, so the first start launches PaluIntro.
		Intent introIntent = waitForStartedActivity(main);
		assertEquals(PaluIntro.class.getName(), introIntent.getComponent().getClassName());

		PaluIntro intro = Robolectric.buildActivity(PaluIntro.class, introIntent).setup().get();
		findByText(intro.getWindow().getDecorView(), "NEXT").performClick();
		idle();
		findByText(intro.getWindow().getDecorView(), "DONE").performClick();
		assertTrue(intro.isFinishing());
		assertEquals(PaluIntro.RESULT_CODE_INTRO_DONE, shadowOf(intro).getResultCode());
		// MainActivity handles the intro's result, which stores lastIntroVersion as 1 in
		// settings.plist.
		shadowOf(main).receiveResult(introIntent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());

		Object stored = new PListUtil(new File(storage(), "settings.plist")).get("lastIntroVersion");
		assertEquals(1, stored);
		controller.pause().stop().destroy();

		MainActivity again = startMain();
		// After a restart the stored version keeps the intro from starting again.
		assertNull(waitForStartedActivity(again));
	}

	@Test
	public void swipeToNextMonthAndTapTitleForThisMonth() {
		skipIntro();
		MainActivity main = startMain();
		MainFrame frame = main.getCurrentFrame();
		// PAGE_THIS_MONTH is the current month's page, so +1 is the next month.
		frame.setCurrentPosition(MainFrame.PAGE_THIS_MONTH + 1, true);
		idle();
		assertEquals(MainFrame.PAGE_THIS_MONTH + 1, main.getPagePosition());
		Calendar next = Calendar.getInstance();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		assertEquals(monthTitle(next), text(currentPage(main), R.id.yearMonthText));

		// Tapping the month title returns the pager to the current month's page.
		currentPage(main).findViewById(R.id.yearMonthText).performClick();
		idle();
		assertEquals(MainFrame.PAGE_THIS_MONTH, main.getPagePosition());
		assertEquals(monthTitle(Calendar.getInstance()), text(currentPage(main), R.id.yearMonthText));
	}
}
