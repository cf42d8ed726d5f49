/*
 * Holds one photo's file location and metadata, fills that metadata from EXIF or a bounds-only
 * decode, stores it as a fixed binary record, and keeps one downsampled decoded copy for building
 * display bitmaps. A caller fills the metadata through init, a constructor or loadInfo. decode
 * then loads the cached bitmap and sets bmRect and bmMatrix, which the createBitmap variants and
 * createBitmapDrawable read, and clearBitmap releases it. saveInfo, loadInfo and skipInfo must
 * agree on the field order of the record. Instances are equal, ordered and hashed by capture time
 * and then file name.
 */
package com.zenvitec.palu;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;

import com.zenvitec.palu.util.ViewUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Date;

public class PhotoData implements Comparable<PhotoData> {

	public static final int FACE_DETECTOR_VERSION = 2;
	public static final int CURRENT_VERSION = 5;
	public static final int UNKNOWN_SIZE = -1;                 // 画像サイズの不明値
	public static final float UNKNOWN_LAT_LONG = 1000.0f;

	public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;

	public static int REMOVE   = 0;   // 非表示
	public static int SECRET   = 1;   // 秘密
	public static int NORMAL   = 2;   // 表示
	public static int FAVORITE = 3;   // お気に入り
	public static int BANK     = 4;   // コピー＆ペースト的な転用

	public static int[] COLOR = { 0xffff0000, 0xff444444, 0xffffffff, 0xfffaeb9e, 0xff00ffff };

	protected final static Object DECODE_MONITOR = new Object();
	/**
	 * Every instance shares the one static lock unless this field is reassigned; it is handed out
	 * through decodeMonitor().
	 */
	protected Object decodeMonitor = DECODE_MONITOR;
	public final Object decodeMonitor() { return(this.decodeMonitor); }

	private File   m_thumbpath = null; // サムネイルパスのfileクラス
	private File   path = null;
	private String name = null;
	private int bitmapWidth = UNKNOWN_SIZE;  // 画像データの幅
	private int bitmapHeight = UNKNOWN_SIZE; // 画像データの高さ
	private int orientation = ExifInterface.ORIENTATION_NORMAL;
	private long time = 0L;            // ミリ秒単位の時間
	private float latitude = UNKNOWN_LAT_LONG;             // 緯度
	private float longitude = UNKNOWN_LAT_LONG;            // 経度
	private Rect faceFrame = null;     // 顔領域
	private Rect faceSquareFrame = null; // 顔領域を矩形に調整した物
	private int faceDetectorVersion = 0;
	private String place = "";         // 地名
	private String tag = "";           // タグ
	private int rank = 0;              // 評価
	private int status = 0;

	private Thumb thumb;
	
	private Bitmap bm = null;
	/**
	 * The power-of-two divisor bm was decoded with, and 0 until decode runs; bmRect and bmMatrix
	 * are measured in bm's sampled pixels.
	 */
	private int bmSampleSize = 0;
	private Rect bmRect = new Rect();
	private Matrix bmMatrix = new Matrix();

	public PhotoData() {
		thumb = null;
	}

	/**
	 * Copies the values cached in the thumbnail; orientation, location, place, tag and rank keep
	 * their defaults.
	 */
	public PhotoData(Thumb thumb) {
		this.thumb = thumb;
		m_thumbpath = thumb.getThumbPath();
		path = new File(thumb.getOriginPath());
		name = thumb.getOriginName();
		bitmapWidth = thumb.getBitmapWidth();
		bitmapHeight = thumb.getBitmapHeight();
		time = thumb.getTime();
		faceFrame = thumb.getFaceFrame();
		faceDetectorVersion = thumb.getFaceDetectorVersion();
	}

	/**
	 * Only the path and name are known here; the other fields keep their unknown defaults until
	 * init or loadInfo runs.
	 */
	public PhotoData(File p) {
		thumb = null;
		path = p;
		name = p.getName();
	}
	/**
	 * サムネイルパスを設定します
	 * @param p
	 */
	public void setThumbPath(File p){
		m_thumbpath = p;
		return;
	}

	/**
	 * サムネイルパスを返します
	 */
	public File getThumbPath(){
		return(m_thumbpath);
	}

	public long getTime() { return(time); }

	public File getPath() { return(path); }

	public String getName() { return(name); }

	public Thumb getThumb() { return(thumb); }

	public int getBitmapWidth() { return(bitmapWidth); }

	public int getBitmapHeight() { return(bitmapHeight); }

	public int getFaceDetectorVersion() { return(faceDetectorVersion); }

	public Rect getFaceFrame() { return(faceFrame); }

	public Rect getFaceSquareFrame() { return(faceSquareFrame); }

	public void setStatus(int s) { status = s; }

	public int getStatus() { return(status); }

	public String toString() {
		return(name + " " + ViewUtil.EXIF_DATE_FORMAT.format(time));
	}

	/**
	 * Uses only time and name, as compareTo and hashCode do, so two objects with the same file
	 * name and the same millisecond are equal whatever their folder.
	 */
	public boolean equals(Object o) {
		if(o == null || ! (o instanceof PhotoData)) {
			return(false);
		}
		PhotoData p2 = (PhotoData)o;
		if(time != p2.time) { return(false); }
		if(name == null && p2.name == null) { return(true); }
		if(name == null || p2.name == null) { return(false); }
		return(name.equals(p2.name));
	}
	@Override
	public int compareTo(PhotoData p2) {
		// Sorts by capture time ascending, then by name with a null name first; a null argument
		// sorts before this object.
		if(p2 == null) { return(1); }
		if(time != p2.time) { return(time < p2.time ? -1 : +1); }
		if(name == null && p2.name == null) { return(0); }
		if(name == null) { return(-1); }
		if(p2.name == null) { return(1); }
		return(name.compareTo(p2.name));
	}
	@Override
	public int hashCode() {
		// XOR of the time hash and the name hash; with a null name only the time hash is left.
		int code = Long.valueOf(time).hashCode();
		if(name != null) {  code ^= name.hashCode(); }
		return(code);
	}

	/**
	 * Resets every metadata field and the cached bitmap reference, then tries EXIF first; only
	 * when EXIF has no usable width does it open the file and read the size from a bounds-only
	 * decode.
	 */
	public int init(BitmapFactory.Options bmOptions) throws IOException {
		bitmapWidth = bitmapHeight = UNKNOWN_SIZE;
		orientation = ExifInterface.ORIENTATION_NORMAL;
		time = 0L;
		latitude = longitude = UNKNOWN_LAT_LONG;
		faceFrame = null;
		faceDetectorVersion = 0;
		bm = null;
		bmSampleSize = 0;
		thumb = null;
		place = "";
		tag = "";
		rank = 0;
		status = 0;

		if(loadExifInfo()) {
			return UNKNOWN_SIZE;
		}

		InputStream is = null;
		is = new FileInputStream(path);

		// These settings stay in the caller's options object; decode and decodeRegion set
		// inJustDecodeBounds back to false before they decode.
		bmOptions.inJustDecodeBounds = true;
		bmOptions.inSampleSize = 1;
		BitmapFactory.decodeStream(is, null, bmOptions);
		is.close();
		bitmapWidth = bmOptions.outWidth;
		bitmapHeight = bmOptions.outHeight;
		return UNKNOWN_SIZE;
	}

	/**
	 * Returns true only when EXIF gives a nonzero width. The date is parsed before that check, so
	 * time is set even when false sends init to the bounds decode. A missing or unparseable date
	 * gives time 0.
	 */
	private boolean loadExifInfo() throws IOException {
		ExifInterface exif = new ExifInterface(path.getAbsolutePath());

		String exifValue = exif.getAttribute(ExifInterface.TAG_DATETIME);
		if (exifValue == null || exifValue.length() == 0) {
			time = 0;
		} else {
			try {
				Date date = ViewUtil.EXIF_DATE_FORMAT.parse(exifValue);
				time = date.getTime();
			} catch (ParseException e) {
				time = 0;
			}
		}

		int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, UNKNOWN_SIZE);
		if (width == UNKNOWN_SIZE || width == 0) {
			return false;
		}
		bitmapWidth = width;
		bitmapHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH,	UNKNOWN_SIZE);
		orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		float[] latLong = new float[2];
		// Without GPS tags both coordinates get the 1000.0 marker, which lies outside every valid
		// latitude and longitude.
		if(exif.getLatLong(latLong)) {
			latitude = latLong[0];
			longitude = latLong[1];
		} else {
			latitude = longitude = UNKNOWN_LAT_LONG;
		}
		return true;
	}

	/**
	 * Reads one record in the exact order saveInfo writes it; every field is read whatever version
	 * is stored, and the version is only returned.
	 */
	public int loadInfo(DataInputStream ds) throws IOException {
		int version = ds.readInt();

		time = ds.readLong();
		bitmapWidth = ds.readInt();
		bitmapHeight = ds.readInt();
		orientation = ds.readInt();
		latitude = ds.readFloat();
		longitude = ds.readFloat();
		place = ds.readUTF();
		tag = ds.readUTF();
		rank = ds.readInt();
		status = ds.readInt();

		String pathStr = ds.readUTF();
		// A path already set by a constructor wins; the stored path is used only when the object
		// has none.
		if (path == null) {
			path = new File(pathStr);
			name = path.getName();
		}

		int l = ds.readInt();
		int t = ds.readInt();
		int r = ds.readInt();
		int b = ds.readInt();
		faceFrame = new Rect(l, t, r, b);
		// A zero-width rectangle is how saveInfo stores a missing face frame, so it is turned back
		// into null.
		if (faceFrame.width() == 0) {
			faceFrame = null;
		}

		faceDetectorVersion = ds.readInt();

		return version;
	}
	
	/**
	 * Moves past one record without keeping it. The byte counts must match saveInfo's fixed-width
	 * fields: 28 bytes are one long and five 4-byte values, and the last 20 are the four frame
	 * ints plus the detector version. The strings are read because writeUTF gives each one its own
	 * length prefix.
	 */
	public int skipInfo(DataInputStream ds) throws IOException {
		int version = ds.readInt();
		ds.skipBytes(8+4+4+4+4+4); // time/bitmapWidth/bitmapHeight/orientation/latitude/longitude
		ds.readUTF();         // place
		ds.readUTF();         // tag
		ds.skipBytes(4+4);    // rank/status
		ds.readUTF();         // pathStr
		ds.skipBytes(4+4+4+4+4); // faceFrame/faceDetectorVersion
		return version;
	}

	public int saveInfo(DataOutputStream ds) throws IOException {
		int version = CURRENT_VERSION;
		ds.writeInt(version);
		ds.writeLong(time);
		ds.writeInt(bitmapWidth);
		ds.writeInt(bitmapHeight);
		ds.writeInt(orientation);
		ds.writeFloat(latitude);
		ds.writeFloat(longitude);
		ds.writeUTF(place);
		ds.writeUTF(tag);
		ds.writeInt(rank);
		ds.writeInt(status);
		ds.writeUTF(path.toString());

		if (faceFrame == null) {
			ds.writeInt(0);
			ds.writeInt(0);
			ds.writeInt(0);
			ds.writeInt(0);
		} else {
			ds.writeInt(faceFrame.left);
			ds.writeInt(faceFrame.top);
			ds.writeInt(faceFrame.right);
			ds.writeInt(faceFrame.bottom);
		}
		ds.writeInt(faceDetectorVersion);
		return version;
	}

	/**
	 * Always uses BITMAP_CONFIG.
	 */
	public void decode(int dstWidth, int dstHeight, boolean crop, BitmapFactory.Options bmOptions) throws IOException {
		this.decode(dstWidth, dstHeight, crop, BITMAP_CONFIG, bmOptions);
	}

	/**
	 * Keeps the cached bitmap unless there is none, or it was subsampled and is now smaller than
	 * twice the target on either side; in that case it decodes again. It then sets bmMatrix to
	 * scale the sampled bitmap to the target and bmRect to the part to show.
	 */
	public void decode(int dstWidth, int dstHeight, boolean crop, Bitmap.Config config, BitmapFactory.Options bmOptions) throws IOException {
		float areaWidth, areaHeight;

		// 元ビットマップの保持
		if (bm == null || 1 < bmSampleSize && (bm.getWidth() < dstWidth * 2 || bm.getHeight() < dstHeight * 2)) {
			if (bm != null) { bm.recycle(); bm = null; }

			// inSampleSize and bmSampleSize are set together, so the scale math below matches what
			// was decoded.
			bmOptions.inSampleSize = bmSampleSize = sampleSize(bitmapWidth, bitmapHeight, dstWidth, dstHeight);
			bmOptions.inPreferredConfig = config;
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inPurgeable = true;

			InputStream is = null;
			try {
				is = new FileInputStream(path);
				bm = BitmapFactory.decodeStream(is, null, bmOptions);
			} finally {
				if (is != null) { is.close(); is = null; }
			}
		}

		float resizeRate = 0;
		// With crop, a source that is wider in proportion than the target fits its height, so the
		// width overflows and is cut. Without crop, the tighter side is fitted so the whole image
		// shows. The rate is multiplied by bmSampleSize because the matrix acts on the sampled
		// bitmap.
		if ((bitmapWidth * dstHeight >= bitmapHeight * dstWidth) == crop) {
			// use resizeRateH
			resizeRate = dstHeight / (float) bitmapHeight * bmSampleSize;
		} else {
			// use resizeRateW
			resizeRate = dstWidth / (float) bitmapWidth * bmSampleSize;
		}
		bmMatrix.setScale(resizeRate, resizeRate);

		if (crop) {
			// 表示領域に合わせて中央を切り出す
			areaWidth = dstWidth / resizeRate;
			areaHeight = dstHeight / resizeRate;
			int left = Math.round((bitmapWidth / (float) bmSampleSize - areaWidth) / 2); // センター
			int top = Math.round((bitmapHeight / (float) bmSampleSize - areaHeight) / 2); // センター
			bmRect.set(left, top, left + Math.round(areaWidth), top + Math.round(areaHeight));
		} else {
			// 画像全体
			bmRect.set(0, 0, bitmapWidth / bmSampleSize, bitmapHeight / bmSampleSize);
		}
	}

	public Rect getBitmapRect() { return(bmRect); }


	/**
	 * Decodes only rect at a power-of-two sample size, then rescales when the result is not
	 * exactly round(width*scale) by round(height*scale). Example: a 1000x800 rect at scale 0.25
	 * gets sample 1, so a full 1000x800 region is decoded and then scaled to 250x200.
	 */
	public Bitmap decodeRegion(Rect rect, float scale, boolean recyclable, boolean filter, Bitmap.Config config, BitmapFactory.Options bmOptions) throws IOException {
		int rectW = rect.width();
		int rectH = rect.height();
		int dstW = Math.round(rectW * scale);
		int dstH = Math.round(rectH * scale);
		int sampleSize = sampleSize(rectW, rectH, dstW, dstH);
		bmOptions.inSampleSize = sampleSize;
		bmOptions.inPreferredConfig = config;
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inPurgeable = true;
		Bitmap bm = null;
		InputStream is = null;
		try {
			is = new FileInputStream(path);
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, true);
			bm = decoder.decodeRegion(rect, bmOptions);
			decoder.recycle();
		} finally {
			if (is != null) { is.close(); }
		}
		if (bm.getWidth() != dstW || bm.getHeight() != dstH) {
			Bitmap bm2 = Bitmap.createScaledBitmap(bm, dstW, dstH, filter);
			bm.recycle();
			bm = bm2;
		}
		return(bm);
	}

	/**
	 * Returns a power of two. It first doubles until the sampled area is at most 1280x960 pixels,
	 * then keeps doubling while both sampled sides stay above twice the target. Example: 4000x3000
	 * to 100x75 stops the first loop at 4 (750,000 pixels). At 8 and 16 both sides still exceed
	 * 200x150, at 32 the width is 125, so 16 is returned.
	 */
	public static int sampleSize(int scrWidth, int srcHeight, int dstWidth, int dstHeight) {
		int samplingLevel = 1;
		while (scrWidth / samplingLevel * srcHeight / samplingLevel > 1280 * 960) {
			samplingLevel *= 2;
		}
		do {
			samplingLevel *= 2;
		} while (scrWidth / samplingLevel > dstWidth*2 && srcHeight / samplingLevel > dstHeight * 2);
		return(samplingLevel / 2);
	}

	/**
	 * Cuts bmRect out of the cached bitmap through bmMatrix, and rotate is passed as
	 * Bitmap.createBitmap's filter flag. right and bottom are clamped to the bitmap first, which
	 * changes bmRect itself.
	 */
	public Bitmap createBitmap(boolean rotate, boolean clear) {
		if(bm == null) { return(null); }
		final int wide = bm.getWidth();
		final int height = bm.getHeight();
		if(wide < bmRect.right) { bmRect.right = wide; }
		if(height < bmRect.bottom) { bmRect.bottom = height; }
		Bitmap ret = Bitmap.createBitmap(bm, bmRect.left, bmRect.top, bmRect.width(), bmRect.height(), bmMatrix, rotate);
		if(clear) { clearBitmap(); }
		return(ret);
	}

	/**
	 * Works like the method above, but for a caller rectangle in sampled pixels; that rectangle is
	 * also clamped in place.
	 */
	public Bitmap createBitmap(Rect dsrRect, boolean rotate, boolean clear) {
		if(bm == null) { return(null); }
		final int wide = bm.getWidth();
		final int height = bm.getHeight();
		if(wide < dsrRect.right) { dsrRect.right = wide; }
		if(height < dsrRect.bottom) { dsrRect.bottom = height; }
		Bitmap ret = Bitmap.createBitmap(bm, dsrRect.left, dsrRect.top, dsrRect.width(), dsrRect.height(), bmMatrix, rotate);
		if(clear) { clearBitmap(); }
		return(ret);
	}

	/**
	 * Takes dstRect in full-resolution pixels and divides it by bmSampleSize, so scale refers to
	 * the original image. Example: sample 4 and rect (400, 400, 1200, 1000) give a 200x150 cut at
	 * (100, 100), scaled by scale*4. A cut that would pass the right or bottom edge is shifted
	 * back inside and keeps its size.
	 */
	public Bitmap createBitmap(Rect dstRect, float scale, boolean rotate, boolean clear) {
		if(bm == null) { return(null); }
		Matrix matrix = new Matrix();
		matrix.setScale(scale * bmSampleSize, scale * bmSampleSize);

		// 切り出し範囲がビットマップの右端・下端を超えないように寄せる
		int left = Math.round((float) dstRect.left / bmSampleSize);
		int top = Math.round((float) dstRect.top / bmSampleSize);
		int width = Math.round((float) dstRect.width() / bmSampleSize);
		int height = Math.round((float) dstRect.height() / bmSampleSize);
		if (bm.getWidth() < left + width) {
			left = bm.getWidth() - width;
		}
		if (bm.getHeight() < top + height) {
			top = bm.getHeight() - height;
		}
		Bitmap ret = Bitmap.createBitmap(bm, left, top, width, height, matrix, rotate);
		if(clear) { clearBitmap(); }
		return(ret);
	}

	public BitmapDrawable createBitmapDrawable(Resources res, Matrix matrix) {
		if(bm == null) { return(null); }
		// The drawable wraps the cached bitmap itself, so clearBitmap recycles what it draws; the
		// caller's matrix receives a copy of bmMatrix.
		BitmapDrawable drawable = new BitmapDrawable(res, bm);
		drawable.setBounds(bmRect);
		matrix.set(bmMatrix);
		return(drawable);
	}

	public void clearBitmap() {
		if(bm == null) { return; }
		bm.recycle();
		bm = null;
	}
	/**
	 * Releases the thumbnail's bitmap and drops the reference; the metadata copied from it stays.
	 */
	public void clearThumb() {
		if(thumb == null) { return; }
		thumb.clearBitmap();
		thumb = null;
	}
	public boolean isDecoded() { return(bm != null); }

}
