/*
 * Opens a day's DrawActivity from the calendar, acts for the editor's JavaScript through
 * Robolectric's WebView shadow, and checks the files written beside the day as well as the
 * calendar cell that shows them. openDay and save form the round trip. openDay clicks a day cell,
 * starts the intent the main activity asked for and fires page-load callbacks. save presses the
 * save button, feeds back the answer the editor would give, and hands the activity result back to
 * MainActivity. dayFile finds output by the same D-prefixed naming that the app uses. Native
 * graphics mode makes bitmaps compress and decode for real, so sizes and file headers can be
 * checked.
 */
package com.zenvitec.palu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TableRow;

import com.zenvitec.palu.util.FileUtil;
import com.zenvitec.palu.util.ViewUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

/** Jobs 4 and 5: drawing a day and its background photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawActivityTest extends AppTestSupport {
	/**
	 * A stroke line in the form that follows the ##strokedata## marker in the editor's done
	 * answer; tests compare stroke files against it.
	 */
	static final String STROKES = "1.s|#ed3624|4|1|10,10 120,140";
	MainActivity main;

	@Before
	public void start() {
		skipIntro();
		main = startMain();
	}

	/** Taps the day and starts the DrawActivity that the tap asked for, with its editor loaded. */
	DrawActivity openDay(int day) {
		dayCell(main, day).performClick();
		// The click only records the started intent; the test checks the target class and then
		// builds the activity itself.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DrawActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the editor's WebView exists before the
		// page-load callbacks.
		DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, intent).setup().get();
		idle();
		// Stands in for the editor page finishing its load, so that activity code waiting on the
		// page runs.
		shadowOf(webView(draw)).performSuccessfulPageLoadClientCallbacks();
		return draw;
	}

	static WebView webView(DrawActivity draw) {
		// Searches the descendants of imageFrame for the first WebView.
		return (WebView)find(draw.findViewById(R.id.imageFrame), v -> v instanceof WebView);
	}

	/** Save, with the test answering done as the editor's JavaScript would, then back to the calendar. */
	void save(DrawActivity draw, String answer, int day) {
		draw.findViewById(R.id.button03).performClick();
		WebView web = webView(draw);
		// Saving asks the editor for its data with a script command of type done; the answer must
		// come through that script's callback.
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("type:'done'"));
		// Robolectric's WebView has no engine to measure it: it is laid out at its given size by hand.
		web.setRight(web.getLayoutParams().width);
		web.setBottom(web.getLayoutParams().height);
		// evaluateJavascript delivers a string result JSON-encoded, so the answer is wrapped in
		// quotes as the real engine would send it.
		shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + answer + "\"");
		idle();
		assertTrue(draw.isFinishing());
		assertEquals(DrawActivity.RESULT_SAVE_OK, shadowOf(draw).getResultCode());
		// Hands the finished activity's result back to MainActivity as a returned
		// startActivityForResult call, so the calendar updates its cell.
		shadowOf(main).receiveResult(new Intent(main, DrawActivity.class), shadowOf(draw).getResultCode(),
				shadowOf(draw).getResultIntent());
		idle();
	}

	static File dayFile(int day, String suffix) {
		Calendar c = Calendar.getInstance();
		String prefix = String.format("D%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, day);
		File root = null;
		// The last directory that listFiles returns is taken as the calendar root, so this relies
		// on storage holding a single calendar folder.
		for (File f : storage().listFiles()) {
			if (f.isDirectory()) {
				root = f;
			}
		}
		return new File(new File(root, String.valueOf(c.get(Calendar.YEAR))), prefix + suffix);
	}

	@Test
	public void drawADaySavesItAndTheCellShowsTheThumbnail() throws Exception {
		DrawActivity draw = openDay(10);
		Calendar c = Calendar.getInstance();
		// The header shows the day number and the month name with year, compared against a
		// US-locale format.
		assertEquals("10", text(draw.getWindow().getDecorView(), R.id.dayText));
		assertEquals(new java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale.US).format(c.getTime()),
				text(draw.getWindow().getDecorView(), R.id.yearMonthText));

		// One save must produce the stroke file without its marker, a 200 by 200 JPEG thumbnail
		// and a -valueId.txt file.
		save(draw, "##strokedata##" + STROKES, 10);
		assertEquals(STROKES, new FileUtil(dayFile(10, "-stroke.data")).getContents());
		Bitmap thumb = BitmapFactory.decodeFile(dayFile(10, "-image.jpg").getPath());
		assertEquals(200, thumb.getWidth());
		assertEquals(200, thumb.getHeight());
		assertTrue(dayFile(10, "-valueId.txt").exists());
		DailyView cell = dayCell(main, 10);
		assertTrue(cell.hasThumb());
		assertNotNull(((ImageView)cell.findViewById(R.id.dayThumb)).getDrawable());

		DrawActivity again = openDay(10);
		// A second call replays the init command, so the last script sent holds the saved strokes
		// as drawData.
		again.initWebView();
		assertTrue(shadowOf(webView(again)).getLastEvaluatedJavascript().contains("drawData:'" + STROKES + "'"));
	}

	@Test
	public void aDaysInfoHeaderStaysOutOfTheEditorAndIsSavedAgain() throws Exception {
		File stroke = dayFile(11, "-stroke.data");
		stroke.getParentFile().mkdirs();
		// An info header ending in a tab sits before the strokes; the editor must get only the
		// strokes, and saving must put the header back in front.
		String header = "I1\nhttp://example.com/a/b\nLink\t";
		org.apache.commons.io.FileUtils.writeStringToFile(stroke, header + STROKES, "UTF-8");
		DrawActivity draw = openDay(11);
		draw.initWebView();
		assertTrue(shadowOf(webView(draw)).getLastEvaluatedJavascript().contains("drawData:'" + STROKES + "'"));
		save(draw, "##strokedata##" + STROKES, 11);
		assertEquals(header + STROKES, new FileUtil(stroke).getContents());
	}

	static void writeJpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		try (FileOutputStream os = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
	}

	@Test
	public void albumPhotoBecomesTheBackgroundAndRemoveDropsIt() throws Exception {
		File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
		// A 64 by 48 JPEG in the app's files folder serves as the picked album photo.
		writeJpeg(picked, 64, 48);
		DrawActivity draw = openDay(12);
		draw.findViewById(R.id.camera).performClick();
		idle();
		DialogFragment menu = (DialogFragment)draw.getFragmentManager().findFragmentByTag("CameraDialogFragment");
		menu.getView().findViewById(R.id.menu_fromalbum).performClick();
		Intent pick = shadowOf(draw).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result is a file Uri, and the background is written on save even though the
		// strokes are reported as unchanged.
		shadowOf(draw).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		save(draw, "##notmodified##", 12);
		assertTrue(dayFile(12, "-background.jpg").exists());
		assertTrue(dayCell(main, 12).hasBackgroundData());

		DrawActivity again = openDay(12);
		again.findViewById(R.id.camera).performClick();
		idle();
		menu = (DialogFragment)again.getFragmentManager().findFragmentByTag("CameraDialogFragment");
		// Removing the photo and saving again deletes the day's background file.
		menu.getView().findViewById(R.id.menu_deletephoto).performClick();
		save(again, "##notmodified##", 12);
		assertFalse(dayFile(12, "-background.jpg").exists());
	}

	@Test
	public void cameraIsAskedToWriteThroughTheFileProviderAndACancelKeepsTheBackground() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Robolectric keeps public Pictures outside its external storage folder; on a device it is inside.
		ShadowEnvironment.setExternalStorageDirectory(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
		// A background is written first so the test can show that a cancelled capture keeps it.
		writeJpeg(dayFile(3, "-background.jpg"), 64, 48);
		DrawActivity draw = openDay(3);
		// Called directly with the camera button as its view, after the CAMERA permission was
		// granted to the application.
		draw.startCamera(draw.findViewById(R.id.camera));
		Intent capture = shadowOf(draw).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture intent carries a content Uri under the app's FileProvider authority as its
		// output target.
		assertEquals("com.zenvitec.palu.provider", output.getAuthority());

		shadowOf(draw).receiveResult(capture, Activity.RESULT_CANCELED, null);
		draw.onResume();
		draw.findViewById(R.id.button03).performClick();
		shadowOf(webView(draw)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"##notmodified##\"");
		idle();
		// A cancelled capture followed by an unchanged save must leave the existing background
		// file in place.
		assertTrue(dayFile(3, "-background.jpg").exists());
	}

	@Test
	public void savedImagesKeepTheirFormatAndHeader() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// With a .png name the file starts with 0x89, the first byte of the PNG signature.
		assertTrue(ViewUtil.saveToFile(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), dir, "plain.png", null, 1.0f));
		assertEquals(0x89, java.nio.file.Files.readAllBytes(new File(dir, "plain.png").toPath())[0] & 0xff);

		File photo = new File(dir, "photo.jpg");
		writeJpeg(photo, 64, 48);
		BitmapFactory.Options options = new BitmapFactory.Options();
		PhotoData data = new PhotoData(photo);
		data.init(options);
		Thumb thumb = new Thumb(data);
		File saved = new File(dir, "thumb.dat");
		thumb.save(saved, false, options);
		Thumb loaded = Thumb.loadInstance(saved, new BitmapFactory.Options());
		// A thumb saved and loaded back must compare equal, keep its origin path and still decode
		// to a bitmap.
		assertEquals(thumb, loaded);
		assertEquals(photo.getPath(), loaded.getOriginPath());
		assertNotNull(loaded.bitmap());
	}

	@Test
	public void stampButtonShowsTheStampsAndATapAddsOne() {
		DrawActivity draw = openDay(7);
		findByText(draw.getWindow().getDecorView(), "Stamp").performClick();
		// Advances the main looper clock by 600 ms, so delayed work posted by the Stamp button
		// runs before the cover is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		StampCoverView cover = draw.findViewById(R.id.stampView);
		assertTrue(cover.isShown());
		StampTable table = (StampTable)find(cover, v -> v instanceof StampTable);
		TableRow row = (TableRow)table.getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			assertNotNull(((ImageView)row.getChildAt(i)).getDrawable());
		}
		// Every cell in the first row has an image, while the first cell of the second row has
		// none.
		assertNull(((ImageView)((TableRow)table.getChildAt(1)).getChildAt(0)).getDrawable());

		// A bare ACTION_UP on the second stamp is enough to send an addStamp command carrying that
		// stamp's name and path.
		row.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		String js = shadowOf(webView(draw)).getLastEvaluatedJavascript();
		assertTrue(js, js.contains("type:'addStamp'") && js.contains("{name:'green',path:'stamps/basic133/Pgreen.png'}"));
	}

	@Test
	public void colourPagesShowTheirOwnButtonsAfterSwipingThrough() {
		DrawActivity draw = openDay(6);
		ColorPaletteView palette = (ColorPaletteView)find(draw.getWindow().getDecorView(), v -> v instanceof ColorPaletteView);
		// Swiping out to page 3 and back to page 0 must leave page 0 showing its own six buttons,
		// each alone in its row.
		for (int page : new int[] { 1, 2, 3, 2, 1, 0 }) {
			palette.m_viewPager.setCurrentItem(page, false);
			idle();
		}
		java.util.List<android.widget.Button> buttons = palette.getCurrentButtonList();
		assertEquals(6, buttons.size());
		for (android.widget.Button button : buttons) {
			assertTrue(button.isShown());
			assertEquals(1, ((android.view.ViewGroup)button.getParent().getParent()).getChildCount());
		}
	}

	@Test
	public void resetMenuClearsOrCancelsTheDrawing() {
		DrawActivity draw = openDay(5);
		WebView web = webView(draw);
		// Each pair names a menu item id and the command type it must send once the confirmation
		// is answered with yes.
		String[][] rows = { { "menu_clearstrokes", "clear" }, { "menu_cancelstrokes", "reload" } };
		for (String[] row : rows) {
			draw.findViewById(R.id.button01).performClick();
			idle();
			DialogFragment menu = (DialogFragment)draw.getFragmentManager().findFragmentByTag("ResetDialogFragment");
			// The id is resolved from its name at run time, so one loop can cover both menu items.
			int id = draw.getResources().getIdentifier(row[0], "id", draw.getPackageName());
			menu.getView().findViewById(id).performClick();
			idle();
			AlertDialog confirm = (AlertDialog)ShadowAlertDialog.getLatestDialog();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(row[1], shadowOf(web).getLastEvaluatedJavascript().contains("type:'" + row[1] + "'"));
		}
	}
}
