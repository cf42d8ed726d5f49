/*
 * Robolectric helpers for the app's tests. They start MainActivity from the launcher intent, write
 * settings that skip the intro, and run the main looper so posted work finishes. They also search
 * the view tree for visible text and for the day cells of the current month page.
 */
package com.zenvitec.palu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvitec.palu.util.FileUtil;
import com.zenvitec.palu.util.PListUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.function.Predicate;

/** Starts the app the way the launcher does and finds what the user sees. */
abstract class AppTestSupport {
	ActivityController<MainActivity> controller;

	MainActivity startMain() {
		return startMain(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.zenvitec.palu"));
	}

	MainActivity startMain(Intent intent) {
		// setup runs create, start and resume. The controller is kept so tests can drive later
		// lifecycle steps.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity main = controller.get();
		idle();
		return main;
	}

	/** Marks the intro as seen, as its Done does, so a start shows the calendar alone. */
	static void skipIntro() {
		// Writes the same settings file that the app reads from storage, so it has to be written
		// before startMain.
		PListUtil settings = new PListUtil(new File(storage(), "settings.plist"));
		settings.put("lastIntroVersion", 1);
		settings.put("holidayCode", "US");
		settings.put("version", Config.getVersionName(RuntimeEnvironment.getApplication()));
		settings.saveAtomically();
	}

	static File storage() {
		return FileUtil.findStoragePath(RuntimeEnvironment.getApplication());
	}

	static void idle() {
		// Alternates advancing the looper clock with short real sleeps, so work that background
		// threads post back has time to arrive. Twenty rounds give about 200 ms of looper time.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent waitForStartedActivity(Activity activity) {
		// Tries for up to 100 idle rounds; null means no activity was started.
		for (int i = 0; i < 100; i++) {
			idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
		}
		return null;
	}

	static View findByText(View root, String text) {
		// isShown limits the match to views that are visible together with all their parents.
		return find(root, v -> v instanceof TextView && text.contentEquals(((TextView)v).getText()) && v.isShown());
	}

	// the first view under root, root included, that matches
	static View find(View root, Predicate<View> match) {
		if (match.test(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup)root).getChildCount(); i++) {
			View found = find(((ViewGroup)root).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static CalendarLayout currentPage(MainActivity main) {
		return main.getCurrentFrame().getCurrentCalendarLayout();
	}

	static String text(View root, int id) {
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	static DailyView dayCell(MainActivity main, int day) {
		for (DailyView dv : currentPage(main).getDailyViewList()) {
			// Compares the cell's day text with the number; null when no cell on the current page
			// matches.
			if (String.valueOf(day).equals(dv.getDay())) {
				return dv;
			}
		}
		return null;
	}
}
