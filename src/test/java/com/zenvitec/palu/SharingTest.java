package com.zenvitec.palu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.palu.passbase.PBFile;
import com.zenvitec.palu.passbase.PBObject;
import com.zenvitec.palu.passbase.PBQuery;
import com.zenvitec.palu.util.HttpUtil;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import storageserver.StorageServer;

/** Jobs 9, 10 and 11: sharing through the storage server (its stand-in runs on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class SharingTest extends AppTestSupport {
	/**
	 * Created and started in start() and stopped in stopServer() after each test. Port 0 lets the
	 * system pick a free port, which url() then reports.
	 */
	StorageServer server;
	MainActivity main;

	@Before
	public void start() throws Exception {
		server = new StorageServer(0);
		server.start();
		// PBServerPath is a static field, so every later PBObject, PBQuery and PBFile call goes to
		// this server until a test changes it again.
		PBObject.PBServerPath = server.url();
		skipIntro();
		main = startMain();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Polls for up to 300 idle() rounds. If the condition is still false after that, the assertion
	 * fails with the text in what.
	 */
	static void waitUntil(String what, BooleanSupplier condition) {
		for (int i = 0; i < 300; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/**
	 * Lists the server rows of one class whose root equals the calendar id: element rows hold
	 * days, and attributes rows hold the calendar's sharing data.
	 */
	static ArrayList<PBObject> serverRows(String className, String calId) {
		PBQuery query = PBQuery.queryWithClassName(className);
		query.whereKey("root", calId);
		return query.findObjects();
	}

	/**
	 * Keeps the current year and month and replaces only the day, so day(3) is the 3rd of this
	 * month.
	 */
	static Calendar day(int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		return c;
	}

	/**
	 * Opens the share settings anew on each call and returns the fragment tagged
	 * ShareSettingDialogFragment.
	 */
	DialogFragment shareSettings() {
		main.gotoShareSettings();
		idle();
		return (DialogFragment)main.getFragmentManager().findFragmentByTag("ShareSettingDialogFragment");
	}

	/** Draws two days and turns sharing on, as the user does in the share settings. */
	String shareWithTwoDays() throws Exception {
		// Both days are drawn on disk before sharing starts, so turning sharing on must upload
		// them. The wait ends once the server holds exactly two element rows for this calendar.
		MainFrame frame = main.getCurrentFrame();
		CalendarTabsTest.drawDay(frame.getRootPath(), day(3));
		CalendarTabsTest.drawDay(frame.getRootPath(), day(4));
		// checkbox1 toggles sharing, and the click opens a confirm dialog that answerYes()
		// accepts.
		shareSettings().getView().findViewById(R.id.checkbox1).performClick();
		idle();
		CalendarTabsTest.answerYes();
		String calId = frame.getCalId();
		waitUntil("two days on the server", () -> serverRows("element", calId).size() == 2);
		return calId;
	}

	@Test
	public void sharingOnUploadsTheCalendarAndOffDeletesIt() throws Exception {
		String calId = shareWithTwoDays();
		ArrayList<PBObject> attributes = serverRows("attributes", calId);
		assertEquals(1, attributes.size());
		// The permissionKey stored on the server must equal the one the frame keeps in its sharing
		// info.
		assertEquals(main.getCurrentFrame().getSharingInfo().get("permissionKey"), attributes.get(0).objectForKey("permissionKey"));
		// A shared calendar shows the reload button on its page.
		assertEquals(View.VISIBLE, currentPage(main).findViewById(R.id.btn_doreload).getVisibility());

		// A second click on the same checkbox turns sharing off, and then both the element rows
		// and the attribute rows must disappear from the server.
		shareSettings().getView().findViewById(R.id.checkbox1).performClick();
		idle();
		CalendarTabsTest.answerYes();
		waitUntil("nothing left on the server", () -> serverRows("element", calId).isEmpty() && serverRows("attributes", calId).isEmpty());
		assertFalse(main.getCurrentFrame().isSharing());
	}

	/**
	 * Clicks an invite button, takes the chooser intent that was started, unwraps the ACTION_SEND
	 * intent inside it and returns its text.
	 */
	String invitationText(int button) {
		shareSettings().getView().findViewById(button).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
	}

	@Test
	public void invitationsCarryTheCalendarAndOnlyTheWritableOneTheKey() throws Exception {
		// a permission answer that finds no share dialog is dropped
		main.onRequestPermissionsResult(9, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		String calId = shareWithTwoDays();
		// The link carries the frame's permissionKey after it has gone through
		// MainFrame.encodePermissionKey.
		String key = MainFrame.encodePermissionKey((String)main.getCurrentFrame().getSharingInfo().get("permissionKey"));
		String writable = invitationText(R.id.invite_writable_email);
		// The invitation joins id and key with a semicolon, as in calendarID=<id>;pass=<encoded
		// key>; the read-only invitation has no pass= part.
		assertTrue(writable, writable.contains("calendarID=" + calId + ";pass=" + key));
		String readonly = invitationText(R.id.invite_readonly_email);
		assertTrue(readonly, readonly.contains("calendarID=" + calId));
		assertFalse(readonly, readonly.contains("pass="));
	}

	/** Another install: fresh app storage, then the link opens the app. */
	MainActivity openLinkOnAnotherInstall(String link) throws Exception {
		// Destroying the activity and deleting storage() leaves no local record of the calendars,
		// so the link is handled as on a device that never had them.
		controller.pause().stop().destroy();
		FileUtils.deleteDirectory(storage());
		skipIntro();
		return startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	@Test
	public void linksAddReadOnlyOrWritableReferencesAndWritesReachTheOwner() throws Exception {
		String calId = shareWithTwoDays();
		String key = MainFrame.encodePermissionKey((String)main.getCurrentFrame().getSharingInfo().get("permissionKey"));
		// The owner's storage is copied aside while the activity is stopped. It is put back at the
		// end to check that the owner's reload picks up the day another install wrote.
		File owner = new File(storage().getParentFile(), "owner-install");
		controller.pause().stop();
		FileUtils.copyDirectory(storage(), owner);

		// A link with only calendarID adds a calendar that is not the user's view (isMyView false)
		// and downloads the shared days 3 and 4.
		main = openLinkOnAnotherInstall("palucalendar://invite?calendarID=" + calId);
		MainFrame reference = main.getMainFrame(calId);
		assertNotNull(reference);
		assertFalse(reference.isMyView());
		waitUntil("the shared days", () -> dayCell(main, 3) != null && dayCell(main, 3).hasThumb() && dayCell(main, 4).hasThumb());

		// A wrong pass still reads the attributes, but the calendar stays read-only.
		main = openLinkOnAnotherInstall("palucalendar://invite?calendarID=" + calId + ";pass=wrong");
		waitUntil("attributes read", () -> main.getMainFrame(calId).getSharingInfo().get("permissionKey") != null);
		assertFalse(main.getMainFrame(calId).isMyView());

		// With the encoded key the calendar becomes writable, and saving a drawn day 9 makes a
		// third element row on the server.
		main = openLinkOnAnotherInstall("palucalendar://invite?calendarID=" + calId + ";pass=" + key);
		waitUntil("writable", () -> main.getMainFrame(calId).isMyView());
		waitUntil("the shared days", () -> dayCell(main, 3) != null && dayCell(main, 3).hasThumb());
		CalendarTabsTest.drawDay(main.getMainFrame(calId).getRootPath(), day(9));
		main.getMainFrame(calId).saveData(dayCell(main, 9), null);
		waitUntil("the day on the server", () -> serverRows("element", calId).size() == 3);

		// With the owner's storage back in place, pressing reload must download day 9 into the
		// owner's calendar.
		controller.pause().stop().destroy();
		FileUtils.deleteDirectory(storage());
		FileUtils.copyDirectory(owner, storage());
		main = startMain();
		currentPage(main).findViewById(R.id.btn_doreload).performClick();
		waitUntil("the owner's reload", () -> dayCell(main, 9).hasThumb());
	}

	@Test
	public void linksToOneselfOrAFourthCalendarAreRefused() throws Exception {
		// A link to the app's own calendar is refused with msg_reference_error.
		String own = main.getCurrentFrame().getCalId();
		controller.pause().stop().destroy();
		main = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("palucalendar://invite?calendarID=" + own)));
		assertEquals(main.getString(R.string.msg_reference_error), CalendarTabsTest.latestMessage());

		// Two more calendars make three, so a link to another calendar would be a fourth. It is
		// refused with the limit message, and OTHERXCAL must not enter the calendar list.
		for (int i = 0; i < 2; i++) {
			currentPage(main).findViewById(R.id.btn_addcalendar).performClick();
			idle();
		}
		main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("palucalendar://invite?calendarID=OTHERXCAL")));
		idle();
		assertEquals("You can have at most 3 calendars.", CalendarTabsTest.latestMessage());
		assertNull(main.findFromCalendarList("OTHERXCAL"));
	}

	@Test
	public void failedUploadKeepsARetryMarkAndTheNextReloadSendsIt() throws Exception {
		String calId = shareWithTwoDays();
		PBObject.PBServerPath = "http://127.0.0.1:1/storage";	// unreachable
		CalendarTabsTest.drawDay(main.getCurrentFrame().getRootPath(), day(7));
		// The save's upload cannot reach port 1, so a -retry.txt mark must appear beside day 7 and
		// the day's cell must show its needs-sync icon.
		main.getCurrentFrame().saveData(dayCell(main, 7), null);
		waitUntil("retry mark", () -> DrawActivityTest.dayFile(7, "-retry.txt").exists());
		waitUntil("needs-sync icon", () -> dayCell(main, 7).findViewById(R.id.needsSyncIcon).getVisibility() == View.VISIBLE);

		// With the real server path back, one reload must send day 7 (the third element row) and
		// remove the retry mark.
		PBObject.PBServerPath = server.url();
		currentPage(main).findViewById(R.id.btn_doreload).performClick();
		waitUntil("sent again", () -> serverRows("element", calId).size() == 3);
		waitUntil("retry mark gone", () -> !DrawActivityTest.dayFile(7, "-retry.txt").exists());
	}

	@Test
	public void offlineReloadShowsTheDisabledIcon() throws Exception {
		shareWithTwoDays();
		ConnectivityManager cm = (ConnectivityManager)main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline, and the reload button then shows
		// no_reload_icon, checked through the drawable's resource id.
		shadowOf(cm).setActiveNetworkInfo(null);
		ImageView reload = currentPage(main).findViewById(R.id.btn_doreload);
		reload.performClick();
		assertEquals(R.drawable.no_reload_icon, shadowOf(reload.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void serverObjectsSaveOnceSkipMissingValuesAndKeepTheirFiles() throws Exception {
		// PBObject is driven directly against the server. setObject takes the value first and the
		// key second.
		PBObject attributes = PBObject.objectWithClassName("attributes");
		attributes.setObject("CALX", "root");
		// The first save creates a row with neither title nor permissionKey. The second save of
		// the same object must modify that row rather than add one, which leaves a single row
		// titled Title.
		assertTrue(attributes.save());	// without a title or key
		attributes.setObject("Title", "title");
		assertTrue(attributes.save());
		ArrayList<PBObject> rows = serverRows("attributes", "CALX");
		assertEquals(1, rows.size());
		assertEquals("Title", rows.get(0).objectForKey("title"));
		// Deleting an id the server does not hold answers 404.
		assertEquals(404, HttpUtil.postRequest(server.url(), "/attributes/delete", "ObjectId", "none").getResponseCode());

		File jpg = new File(main.getCacheDir(), "image.jpg");
		FileUtils.writeStringToFile(jpg, "jpeg bytes", "UTF-8");
		PBFile image = PBFile.fileWithName("image.jpg", jpg.getPath());
		image.save();
		PBObject element = PBObject.objectWithClassName("element");
		element.setObject("CALX", "root");
		element.setObject(image, "image");
		assertTrue(element.save());
		// the next save of that row finds the day's image gone: it must not send an empty file
		PBObject again = PBObject.objectWithoutDataWithClassName("element", element.objectId());
		PBFile gone = PBFile.fileWithName("image.jpg", new File(main.getCacheDir(), "gone.jpg").getPath());
		gone.save();
		again.setObject("CALX", "root");
		again.setObject(gone, "image");
		// save reports false for the missing file, and the server row still holds the bytes of the
		// first upload.
		assertFalse(again.save());
		PBFile kept = (PBFile)serverRows("element", "CALX").get(0).objectForKey("image");
		assertEquals("jpeg bytes", FileUtils.readFileToString(kept.getData(), "UTF-8"));
	}
}
