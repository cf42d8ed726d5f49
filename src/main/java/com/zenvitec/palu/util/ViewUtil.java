/*
 * Static helpers for an Android app, with no instance state. The only mutable shared state is the
 * vibration flag and the vibrator field. Bitmap loading pairs defaultOptions with the
 * seven-argument decode, which gets its power-of-two downsampling from sampleSize, capped by
 * MAX_PIXELS. The saveToFile overloads compress bitmaps to files, and equalsBitmap compares raw
 * pixels. Other helpers poll a view until it is laid out, search view trees, build modal dialogs
 * shown through TaskUtil, copy files via a temporary file, and read density, orientation, locale
 * and permission state.
 */
package com.zenvitec.palu.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ViewUtil {
	public static final String INTENT_NAME_READONLY = "com.zenvitec.palu.readonly";
	public static final String INTENT_NAME_VALUEID = "com.zenvitec.palu.valueId";
	public static final String INTENT_NAME_SHARINGPATH = "com.zenvitec.palu.sharingpath";
	public static final String INTENT_NAME_ANIMATIONPARAM = "com.zenvitec.palu.animparam";
	public static final String INTENT_NAME_IMAGEPATH = "com.zenvitec.palu.imagepath";
	public static final String INTENT_NAME_SETTINGPATH = "com.zenvitec.palu.settingpath";
	public static final String INTENT_NAME_THUMBSIZE = "com.zenvitec.palu.thumbsize";
	public static final String INTENT_NAME_YEARPATH = "com.zenvitec.palu.dailyfilename";
	public static final String INTENT_NAME_SAVETOALBUM = "com.zenvitec.palu.savetoalbum";
	public static final String INTENT_NAME_YEARTEXT = "com.zenvitec.palu.yeartext";
	public static final String INTENT_NAME_MONTHTEXT = "com.zenvitec.palu.monthtext";
	public static final String INTENT_NAME_DAYTEXT = "com.zenvitec.palu.daytext";
	public static final String INTENT_NAME_DAILYPREFIX = "com.zenvitec.palu.dailyprefix";
	public static final String INTENT_NAME_SETTING_REFRESH = "com.zenvitec.palu.settingrefresh";
	public static final String INTENT_NAME_DRAWSIZE = "com.zenvitec.palu.drawsize";

	public static final String PHOTO_DATA = "background.jpg";
	public static final String STROKE_DATA = "stroke.data";
	public static final String VALUEID_TXT = "valueId.txt";
	public static final String OBJECTID_TXT = "objectId.txt";
	public static final String RETRY_TXT = "retry.txt";
	public static final String THUMB = "image.jpg";
	
	/**
	 * Poll interval in milliseconds used by waitForLayout while a view still has zero bounds;
	 * LAYOUT_INIT is the delay before the first check.
	 */
	public static final long LAYOUT_WAIT = 10;
	public static final long LAYOUT_INIT = 100;

	/**
	 * Pixel budget of 1,228,800 that sampleSize halves the source under before it considers the
	 * target size.
	 */
	public static final int MAX_PIXELS = 1280 * 960;

	public static final int TABLET_MINIMUM_HEIGHT = 680;
	
	/**
	 * Pattern for the EXIF date-time layout, with colons between the date fields.
	 */
	public static final SimpleDateFormat EXIF_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	
	public static final long VIBRATE_DURATION = 40;
	
	/**
	 * Global switch read by vibrate; vibrate does nothing while this is false or while vibrator
	 * has not been assigned.
	 */
	public static boolean vibration = true;
	
	public static Vibrator vibrator;
	
	public static final int MIN_ZOOM_RATE = 2;

	/**
	 * The Handler binds to the calling thread's Looper, so this must be called from a thread that
	 * has one, normally the UI thread. After LAYOUT_INIT ms it checks the view. While all four
	 * bounds are still zero it re-posts itself every LAYOUT_WAIT ms, so it keeps polling for as
	 * long as the view stays unlaid-out. The action runs once, on that same thread.
	 */
	public static void waitForLayout(final View view, final Runnable action) {
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (view.getLeft() == 0 && view.getTop() == 0
						&& view.getRight() == 0 && view.getBottom() == 0) {
					sendEmptyMessageDelayed(0, LAYOUT_WAIT);
				} else {
					action.run();
				}
			}
		}.sendEmptyMessageDelayed(0, LAYOUT_INIT);
	}

	/**
	 * Defers view.scrollTo by the given milliseconds on the calling thread's Looper, for example
	 * so a scroll lands after a pending layout pass.
	 */
	public static void scrollTo(final View view, final int x, final int y, final long time) {
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				view.scrollTo(x, y);
			}
		}.sendEmptyMessageDelayed(0, time);
	}
	
	public static void vibrate() {
		vibrate(VIBRATE_DURATION);
	}
	
	public static void vibrate(long millisec) {
		if(vibration&& vibrator != null) {
			vibrator.vibrate(millisec);
		}
	}

	/**
	 * The 64 KB inTempStorage gives BitmapFactory a decode buffer, so it does not allocate its own
	 * for each decode that reuses these options.
	 */
	public static BitmapFactory.Options defaultOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[64 * 1024];
		options.inDither = false;
		options.inPurgeable = true;
		return options;
	}
	
	/**
	 * Overwrites inSampleSize, inPreferredConfig, inJustDecodeBounds and inPurgeable on the
	 * caller's options object, so a bounds-only options object can be reused here. xSrc and ySrc
	 * are the source dimensions, usually read beforehand. An IOException from opening or closing
	 * propagates, and the stream is closed even if decoding throws.
	 */
	public static Bitmap decode(File path, int xSrc, int ySrc, int xDst, int yDst, Bitmap.Config config, BitmapFactory.Options options) throws IOException {
		options.inSampleSize = sampleSize(xSrc, ySrc, xDst, yDst);
		options.inPreferredConfig = config;
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		
		InputStream is = null;
		Bitmap ret;

		try {
			is = new FileInputStream(path);
			ret = BitmapFactory.decodeStream(is, null, options);
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return ret;
	}
	
	public static Bitmap decode(File path, String filename){
		File filePath = new File(path, filename);
		return decode(filePath);
	}
	
	/**
	 * Returns null when the file does not exist or BitmapFactory cannot decode it. It decodes at
	 * full size with default options.
	 */
	public static Bitmap decode(File filePath) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		if(filePath.exists()) {
			try {
				fis = new FileInputStream(filePath);
				bitmap = BitmapFactory.decodeStream(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				//close時のExceptionは無視
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * The first loop doubles sample until the subsampled pixel count fits MAX_PIXELS. The do-while
	 * then keeps doubling while both subsampled sides remain more than twice the target, and the
	 * final halving undoes the last step. Example: 4000x3000 to 500x400 reaches 4 in the first
	 * loop. Trying 8 gives 500, not above 1000, so the result is 4. With a 100x100 target, 8
	 * passes (500>200, 375>200) and 16 fails (187), so the result is 8.
	 */
	public static int sampleSize(int xSrc, int ySrc, int xDst, int yDst) {
		int sample;
		for (sample = 1; xSrc / sample * ySrc / sample > MAX_PIXELS; sample *= 2)
			;
		do {
			sample *= 2;
		} while (xSrc / sample > xDst * 2 && ySrc / sample > yDst * 2);
		return sample / 2;
	}

	/**
	 * Output is PNG when filename ends in "png" and JPEG otherwise, at quality 100. It returns
	 * false on any exception.
	 */
	public static boolean saveToFile(Bitmap bitmap, File path, String filename, Activity activity, float scale) {
		Bitmap.CompressFormat format = (filename.toLowerCase(Locale.US)
				.endsWith("png")) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		boolean saved = false;
		try {
			// The scaled copy is compressed and then recycled; the caller's bitmap is left for the
			// caller to manage.
			Bitmap bmp = createScaledBitmap(bitmap, scale);
			FileOutputStream os = new FileOutputStream(new File(path, filename));
			saved = bmp.compress(format, 100, os);
			os.flush();
			os.close();
			bmp.recycle();
		} catch(Exception e) {
			Log.e("ViewUtil", "saveToFile", e);
		}
		return saved;
	}

	/**
	 * Always writes PNG at quality 100, whatever the filename, with no scaling; it returns false
	 * if opening, compressing or closing throws.
	 */
	public static boolean saveToFile(Bitmap bitmap, File path, String filename, Activity activity) {
		boolean saved = false;
		try {
			FileOutputStream os = new FileOutputStream(new File(path, filename));
			saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.flush();
			os.close();
		} catch(Exception e) {
			Log.e("ViewUtil", "saveToFile", e);
		}
		return saved;
	}
	
	/** 指定の倍率で拡大縮小したBitmapを作成 */
	private static Bitmap createScaledBitmap(Bitmap bmp, float scale) {
		Matrix mat = new Matrix();
		// The same factor on both axes keeps the aspect ratio. The filter flag passed to
		// createBitmap smooths the resampled pixels.
		mat.postScale(scale, scale);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), mat, true);
	}

	// 指定したViewクラスを、Resource IDでのみ参照する
	public static View getViewById(ViewGroup parent, int id) {
		for (int index0 = 0; index0 < parent.getChildCount(); index0++) {
			final View child0 = parent.getChildAt(index0);
			if (child0.getId() == id) {
				return child0;
			}
			if (child0 instanceof ViewGroup) {
				for (int index1 = 0; index1 < ((ViewGroup) child0)
						.getChildCount(); index1++) {
					final View child1 = ((ViewGroup) child0).getChildAt(index1);
					if (child1.getId() == id) {
						return child1;
					}
					if (child1 instanceof ViewGroup) {
						for (int index2 = 0; index2 < ((ViewGroup) child1)
								.getChildCount(); index2++) {
							final View child2 = ((ViewGroup) child1)
									.getChildAt(index2);
							if (child2.getId() == id) {
								return child2;
							}
							if (child2 instanceof ViewGroup) {
								for (int index3 = 0; index3 < ((ViewGroup) child2)
										.getChildCount(); index3++) {
									final View child3 = ((ViewGroup) child2)
											.getChildAt(index3);
									if (child3.getId() == id) {
										return child3;
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	// 指定したViewクラスのViewを取得
	public static <T extends View> List<T> findViewsWithClass(View parent, Class<T> clazz) {
		List<T> lst = new ArrayList<T>();
		findViewsWithClass(parent, clazz.getName(), lst);
		return lst;
	}
	
	public static List<View> findViewsWithClassName(View parent, String clazz) {
		List<View> lst = new ArrayList<View>();
		findViewsWithClass(parent, clazz, lst);
		return lst;
	}
	
	/**
	 * Pre-order recursion: each view is tested before its children, so the list follows
	 * depth-first tree order. The cast is unchecked and relies on the name match.
	 */
	private static <T extends View> void findViewsWithClass(View parent, String clazz, List<T> lst) {
		if (parent.getClass().getName().equals(clazz)) {
			lst.add((T) parent);
		}
		if (parent instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) parent).getChildCount(); index++) {
				View child = ((ViewGroup) parent).getChildAt(index);
				findViewsWithClass(child, clazz, lst);
			}
		}
	}
	
	public static void dumpViewTree(View parent, String indent) {
		if (parent instanceof ViewGroup) {
			for (int index = 0; index < ((ViewGroup) parent).getChildCount(); index++) {
				View child = ((ViewGroup) parent).getChildAt(index);
				dumpViewTree(child, indent + " ");
			}
		}
	}
	
	/** エラーダイアログを表示 */
	public static AlertDialog showAlertDialog(Context context, int titleId, int messageId, String... args) {
		Context dialogContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(dialogContext);
		alertDialogBuilder.setTitle(titleId);
		
		if(args != null && args.length > 0) {
			String message = context.getResources().getString(messageId);
			alertDialogBuilder.setMessage(String.format(Locale.US, message, (Object[])args));
		} else {
			alertDialogBuilder.setMessage(messageId);
		}
		
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			/**
			 * ダイアログのボタンが押下された時
			 * @param dialog
			 *            ダイアログ
			 * @param which
			 *            押下されたボタン(ボタンはOKのみ)
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Non-cancelable, so back or an outside touch does not close it; only OK dismisses.
		alertDialogBuilder.setCancelable(false);

		final AlertDialog alertDialog = alertDialogBuilder.create();
		TaskUtil.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				alertDialog.show();
			}
		});

		return alertDialog;
	}
	
	/** 選択ダイアログを表示 */
	public static void showSelectDialog(Context context, int titleId, int messageId, DialogInterface.OnClickListener onClickListener) {
		Context dialogContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(dialogContext);
		alertDialogBuilder.setTitle(titleId);
		alertDialogBuilder.setMessage(messageId);

		alertDialogBuilder.setPositiveButton("YES", onClickListener);
		alertDialogBuilder.setNegativeButton("NO", onClickListener);
		alertDialogBuilder.setCancelable(false);

		TaskUtil.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				alertDialogBuilder.create().show();
			}
		});
	}
	
	/** 端末のsmallest width（=短い方のdp数）を取得 */
	public static int getSmallestWidth(Activity act) {
		DisplayMetrics dm = act.getResources().getDisplayMetrics();
		// Converts both pixel sides to dp and keeps the shorter, truncated to int. Example:
		// 1080x1920 at density 3.0 gives min(640, 360) = 360.
		int min = (int)Math.min(dm.heightPixels / dm.density, dm.widthPixels / dm.density);
		return min;
	}
	
	public static boolean isiPad(Activity act){
		boolean ret = false;
		
		return ret;
	}

	/** スタンプフォルダを列挙 */
	public static String[] getStampFolderList(Activity act) {
		AssetManager assetManager = act.getResources().getAssets();
	    String[] files = null;
	    try {
	        files = assetManager.list("stamps");
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    
	    List<String> list = new ArrayList <String> (); 
	    // The folder-name suffix depends on isiPad; only asset folders under stamps ending in it
	    // are returned, each as a "stamps/" relative path.
	    String postfix = (isiPad(act)) ? "320": "133";
	    for (String fileName: files ) {
	        if (fileName.endsWith(postfix)) {
	        	list.add("stamps" + File.separator + fileName);
	        }
	    }
	    String[] ret = list.toArray(new String[list.size()]);
		return ret;
	}
	
	/**
	 * 端末のオリエンテーションを取得する。
	 * 
	 * @return Configuration.ORIENTATION_LANDSCAPE (横) or
	 *         Configuration.ORIENTATION_PORTRAIT (縦)
	 */
	public static int getScreenOrientation(Context cContext) {
		return cContext.getResources().getConfiguration().orientation;
	}
	
	/**
	 * Stops at the first permission not granted. It then requests the whole array at once, so the
	 * answer arrives later in the activity's permission callback with requestCode. It returns true
	 * only when every permission was already granted, and false after a request has been made.
	 */
	public static boolean checkPermission(Activity activity, String[] permissions, int requestCode){
		boolean ret = true;
		int perm = PackageManager.PERMISSION_GRANTED;
		for(String permission:permissions){
			if(PackageManager.PERMISSION_GRANTED !=activity.checkSelfPermission(permission)){
				perm = PackageManager.PERMISSION_DENIED;
				break;
			}
		}
		if(perm == PackageManager.PERMISSION_DENIED){
			activity.requestPermissions(permissions, requestCode);
			ret = false;
		}
		return ret;
	}
		
	/**
	 * Compares raw pixel bytes only. Bitmaps of different height or row stride produce arrays of
	 * different lengths and compare unequal, and the same image stored in different configs
	 * usually does too. Both buffers are full copies, so memory use is about twice the combined
	 * pixel size.
	 */
	public static boolean equalsBitmap(Bitmap bitmap1, Bitmap bitmap2){
		if(bitmap1 == null || bitmap2 == null){
			return false;
		}
		ByteBuffer buffer1 = ByteBuffer.allocate(bitmap1.getHeight() * bitmap1.getRowBytes());
		bitmap1.copyPixelsToBuffer(buffer1);

		ByteBuffer buffer2 = ByteBuffer.allocate(bitmap2.getHeight() * bitmap2.getRowBytes());
		bitmap2.copyPixelsToBuffer(buffer2);

		return Arrays.equals(buffer1.array(), buffer2.array());
	}
	
	/**
	 * Data goes to dst + ".tmp" first and then is renamed. The result is the rename result, and it
	 * is false when the parent folder can't be created or the copy fails.
	 */
	public static boolean copyFile(File src, File dst){
		boolean ret = false;
		// The destination is only created by the rename, so a reader never sees a partly written
		// dst under its final name.
		File dstTmp = new File(dst.getAbsolutePath() + ".tmp");
		boolean mkdirs = true;
		if(!dst.getParentFile().exists()) {
			mkdirs = dst.getParentFile().mkdirs();
		}

		if(mkdirs){
			FileInputStream in = null;
			FileOutputStream out = null;

			// open temporary
			try {
				in = new FileInputStream(src);
				out = new FileOutputStream(dstTmp);

				// write to temporary
				byte[] buffer = new byte[1024];
				int ch = 0;
				// Copies in 1 KB chunks until read returns -1; only the ch bytes actually read are
				// written each round.
				while (-1 != (ch = in.read(buffer))) {
					out.write(buffer, 0, ch);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// a partial copy never replaces the destination
				dstTmp.delete();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			//rename to destination
			ret = dstTmp.renameTo(dst);
		} 
		return ret;
	}
	
	/**
	 * Multiplies by the display density, e.g. 16 dp at density 2.0 gives 32.0 px; convertPx2Dp
	 * divides by it instead.
	 */
	public static float convertDp2Px(float dp, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return dm.density * dp;
	}
	
	public static float convertPx2Dp(int px, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return px / dm.density;
	}
	
	public static String getLanguage(){
		Locale defaultLocale = Locale.getDefault();
		return defaultLocale.getLanguage();
	}
	
	/**
	 * Compares the default locale's language code with "ja", so region variants such as ja_JP also
	 * count as Japanese.
	 */
	public static boolean isLangJapanese(){
		boolean ret = false;
		String lang = getLanguage();
		if(lang != null){
			ret = lang.equals("ja");
		}
		
		return ret;
	}
}
