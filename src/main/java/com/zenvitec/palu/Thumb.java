/*
 * Holds a thumbnail of a photo, backed by a cache file that has a fixed binary header (type, time,
 * sizes, face frame, origin path and name) followed by a JPEG. save writes the header through
 * saveInfo and then the image from createThumb. createThumb fits the size to frameSize and has
 * PhotoData decode and render the image. loadInstance and load read the header back through
 * loadInfo in the same order and, when options are given, decode the JPEG that follows. Sorting
 * and equality use time first, then originName. bitmap holds the latest decoded or created image
 * until clearBitmap recycles it.
 */
package com.zenvitec.palu;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// サムネイル
public class Thumb implements Comparable<Thumb> {
	public static final Bitmap.Config BITMAP_CONFIG	= Bitmap.Config.ARGB_8888;
	
	/**
	 * This is the default limit for the longer side of a thumbnail, in pixels.
	 */
	public static final int	SQUARE_FRAME_SIZE	= 200;
	
	public static final int STYLE_SOLID		= 0;
	public static final int STYLE_CORNER_R	= 1;
	
	// サムネイル情報
	protected File	 m_thumbpath;		// サムネイルパス
	protected long	 time	 = 0;		// 保存日時
	protected int	 width;				// 幅
	protected int	 height;			// 高さ
	/**
	 * -1 marks a source size that is not known yet; the PhotoData, bitmap and copy constructors
	 * and load fill it in.
	 */
	protected int	 bitmapWidth  = -1;
	protected int	 bitmapHeight = -1;
	protected int	 faceDetectorVersion = 0;
	protected Rect	 faceFrame = null;
	protected String originPath;
	protected String originName;
	
	protected int	flag = 0;
	protected PhotoData	data;		// オリジナル画像データ
	protected int	frameSize;		// 幅/高さの最大サイズ。
	protected Bitmap orgBitmap;
	
	// サムネイル画像
	protected Bitmap bitmap;
	
	/**
	 * Wraps a bitmap already in memory: it keeps the original and its size, and has no PhotoData
	 * or cache path.
	 */
	public Thumb(Bitmap bmp) {
		orgBitmap = bmp;
		frameSize = SQUARE_FRAME_SIZE;
		bitmapWidth = bmp.getWidth();
		bitmapHeight = bmp.getHeight();
		bitmap = null;
	}
	
	public Thumb(PhotoData data, int frameSize) {
		this.frameSize	= frameSize;
		bitmapWidth  = data.getBitmapWidth();
		bitmapHeight = data.getBitmapHeight();
		this.data		= data;
		this.bitmap		= null;
		time				= data.getTime();
		faceDetectorVersion = data.getFaceDetectorVersion();
		faceFrame			= data.getFaceFrame();
		originPath		= data.getPath().getAbsolutePath();
		originName		= data.getName();
	}
	
	/**
	 * Copies only the metadata, not the bitmap or the PhotoData, so the copy can take another
	 * frame size; data() rebuilds the PhotoData when it is first needed.
	 */
	public Thumb(Thumb orig, int frameSize) {
		this.m_thumbpath	= orig.m_thumbpath;
		this.frameSize		= frameSize;
		this.bitmapWidth	= orig.bitmapWidth;
		this.bitmapHeight	= orig.bitmapHeight;
		this.data			= null;
		this.bitmap			= null;
		this.time			= orig.time;
		this.faceDetectorVersion = orig.faceDetectorVersion;
		this.faceFrame		= orig.faceFrame;
		this.originPath		= orig.originPath;
		this.originName		= orig.originName;
		this.flag			= orig.flag;
	}
	
	/**
	 * Only the path and the size are set; load fills in the rest from the file.
	 */
	public Thumb(File path, int size) {
		m_thumbpath	= path;
		frameSize	= size;
	}

	public static Thumb loadInstance(File path) throws IOException {
		return loadInstance(path, SQUARE_FRAME_SIZE);
	}
	
	public static Thumb loadInstance(File path, int size) throws IOException {
		Thumb  thumb = new Thumb(path, size);
		// A missing cache file gives null rather than an exception.
		if(!thumb.exists()) {
			return null;
		}
		thumb.load();
		return(thumb);
	}
	
	public static Thumb loadInstance(File path, Options options) throws IOException {
		return loadInstance(path, SQUARE_FRAME_SIZE, options);
	}
	
	public static Thumb loadInstance(File path, int size, Options options) throws IOException {
		Thumb  thumb = new Thumb(path, size);
		if(!thumb.exists()) {
			return null;
		}
		thumb.load(options);
		return(thumb);
	}

	public Thumb(Thumb orig) {
		this(orig, SQUARE_FRAME_SIZE);
	}

	public Thumb(PhotoData data) {
		this(data, SQUARE_FRAME_SIZE);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof Thumb)) {
			return false;
		}
		Thumb thumb = (Thumb)obj;
		// Two thumbs are equal when their times match and their names match, with both names null
		// counting as a match.
		return	time == thumb.time	&&
				  ((originName == null  && thumb.originName == null) ||
				  (originName != null &&	 thumb.originName != null && originName.equals(thumb.originName)));
	}

	@Override
	public int hashCode() {
		// the fields that equals compares
		return Long.hashCode(time) * 31 + (originName != null ? originName.hashCode() : 0);
	}

	@Override
	public int compareTo(Thumb thumb) {
		// A null argument sorts before any thumb.
		if(thumb == null) {
			return(1);
		}
		if(time < thumb.time) {
			return(-1);
		} else if(time > thumb.time) {
			return(1);
		} else if(originName == null  && thumb.originName == null) {
			return(0);
		} else if(originName == null) {
			return(-1);
		} else if(thumb.originName == null) {
			return(1);
		} else {
			return(originName.compareTo(thumb.originName));
		}
	}
	
	/**
	 * The longer side becomes frameSize and the other side is scaled and rounded; with frameSize
	 * 200, a 800x600 source gives scale 0.25 and 200x150, and a 600x800 source gives 150x200.
	 */
	protected float setSize(int srcW, int srcH) {
		float	scale;
		
		if(srcW >= srcH) {
			scale	= (float)frameSize / (float)srcW;
			width	= frameSize;
			height	= Math.round((float)srcH * scale);
		} else {
			scale	= (float)frameSize / (float)srcH;
			width	= Math.round((float)srcW * scale);
			height	= frameSize;
		}
		return(scale);
	}
	
	public boolean exists() {
		File path = thumbPath();
		return(path.exists());
	}
	
	public File thumbPath() {
		return(m_thumbpath);
	}
	
	public Bitmap bitmap() {
		return(bitmap);
	}
	
	public void setThumbPath(File path) {
		m_thumbpath	= path;
	}
	
	public File getThumbPath() {
		return(m_thumbpath);
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public long getTime() {
		return(time);
	}
	
	public int getWidth() {
		return(width);
	}
	
	public int getHeight() {
		return(height);
	}
	
	public int getBitmapWidth() {
		return(bitmapWidth);
	}
	
	public int getBitmapHeight() {
		return(bitmapHeight);
	}
	
	public Rect getFaceFrame() {
		return(faceFrame);
	}
	
	public int getFaceDetectorVersion() {
		return(faceDetectorVersion);
	}
	
	public String getOriginPath() {
		return(originPath);
	}
	
	public String getOriginName() {
		return(originName);
	}
	
	public void setFlag(int flag) {
		this.flag = flag;
	}
	
	public int flag() {
		return(flag);
	}
	
	public PhotoData data() {
		if(data == null) {
			data = new PhotoData(this);
		}
		return(data);
	}
	
	public int load() throws IOException {
		return(load(null));
	}
	
	public int load(Options options) throws IOException {
		File			path = thumbPath();
		DataInputStream dis	= null;
		int				type = 0;
		
		// A missing file returns type 0 and leaves every field as it was.
		if(path.exists()) {
			try {
				dis = new DataInputStream(new FileInputStream(path));
				type = loadInfo(dis);
				// Without options, only the header is read and bitmap keeps its earlier value.
				if(options != null) {
					// The caller's options are overwritten so that the whole image decodes at full
					// size in ARGB_8888.
					options.inJustDecodeBounds	= false;
					options.inPreferredConfig	= Thumb.BITMAP_CONFIG;
					options.inSampleSize		= 1;
					// The stream is positioned just after the header, so the decoder reads the
					// JPEG that follows it.
					bitmap = BitmapFactory.decodeStream(dis, null, options);
				}
			} finally {
				if(dis != null) {
					dis.close();
				}
			}
		}
		return(type);
	}
	/**
	 * This needs non-null options and an existing file, so that load leaves a decoded bitmap to
	 * crop.
	 */
	public int load(int w, int h, Options options) throws IOException {
		int type = load(options);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// 必要であれば、指定されたサイズに合わせてクロップ + 縮小拡大する
		boolean needClip = true;
		if(w == width && h == height) {
			needClip = false;
		}
		if(needClip) {
			float scale;
			// Aspect ratios are compared by cross-multiplying, and the scale is chosen so that the
			// image covers w x h; a 200x150 bitmap with a 100x100 target gives scale 100/150, a
			// 150x150 source region starting at left 25, top 0, and a 100x100 result.
			if(width * h >= height * w) {
				scale = h / (float)height;
			} else {
				scale = w / (float)width;
			}
			
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			
			float srcW = w / scale;
			float srcH = h / scale;
			int left = Math.round((width - srcW) / 2);
			int top  = Math.round((height - srcH) / 2);
			
			Rect srcRect = new Rect(left, top, left + Math.round(srcW), top + Math.round(srcH));
			// Rounding can push the region one pixel past the bitmap, so it is clamped to the
			// bitmap's edges.
			if(srcRect.right > width) {
				srcRect.right = width;
			}
			if(srcRect.bottom > height) {
				srcRect.bottom = height;
			}
			Bitmap swap = bitmap;
			bitmap = Bitmap.createBitmap(swap, srcRect.left, srcRect.top, srcRect.width(), srcRect.height(), matrix, true);
			// The uncropped bitmap is recycled once the scaled copy exists.
			swap.recycle();
		}
		return(type);
	}
	
	private int loadInfo(DataInputStream dis) throws IOException {
		// The fields are read in the exact order saveInfo writes them; any change must be made in
		// both methods.
		int type = dis.readInt();
		time = dis.readLong();
		width = dis.readInt();
		height = dis.readInt();
		bitmapWidth = dis.readInt();
		bitmapHeight = dis.readInt();
		faceDetectorVersion = dis.readInt();
		int left = dis.readInt();
		int top = dis.readInt();
		int right = dis.readInt();
		int bottom = dis.readInt();
		// A right edge of 0 means no face frame, which matches the empty Rect that saveInfo writes
		// for null.
		if(right == 0) {
			faceFrame = null;
		} else {
			faceFrame = new Rect(left,  top, right, bottom);
		}
		// saveInfo writes "" for a null path or name, so after a reload these come back as "", not
		// null.
		originPath = dis.readUTF();
		originName = dis.readUTF();
		return(type);
	}
	
	public Bitmap save(File path, boolean square, Options options) throws IOException {
		DataOutputStream dos = null;

		bitmap = null;
		try {
			File dir = path.getParentFile();
			// Missing parent directories are created before the file is opened; the result of
			// mkdirs is not checked.
			if(!dir.exists()) {
				dir.mkdirs();
			}
			dos = new DataOutputStream(new FileOutputStream(path));
			bitmap = save(square, dos, options);
		} finally {
			if(dos != null) {
				dos.close();
			}
		}
		return(bitmap);
	}
	
	private Bitmap save(boolean square, DataOutputStream dos, Options options) throws IOException {
		Bitmap thumbnail = createThumb(square, options);
		// The header that load reads comes first, then the image.
		saveInfo(dos);
		// The JPEG is written at quality 100 straight after the header.
		thumbnail.compress(CompressFormat.JPEG, 100, dos);
		return(thumbnail);
	}

	/**
	 * Writes the fields in the order loadInfo reads them. No face frame is written as 0,0,0,0.
	 */
	private void saveInfo(DataOutputStream dos) throws IOException {
		// The type field is always written as 0.
		dos.writeInt(0);
		dos.writeLong(time);
		dos.writeInt(width);
		dos.writeInt(height);
		dos.writeInt(bitmapWidth);
		dos.writeInt(bitmapHeight);
		dos.writeInt(faceDetectorVersion);
		Rect r = (faceFrame != null) ? faceFrame : new Rect();
		dos.writeInt(r.left);
		dos.writeInt(r.top);
		dos.writeInt(r.right);
		dos.writeInt(r.bottom);
		dos.writeUTF(originPath != null ? originPath : "");
		dos.writeUTF(originName != null ? originName : "");
	}
	
	public Bitmap createThumb(boolean square, Options options) throws IOException {
		// Rounded corners are always on here.
		return(createThumb(true, square, BITMAP_CONFIG, options));
	}
	
	public Bitmap createThumb(boolean corner, boolean square, Bitmap.Config config, Options options) throws IOException {
		// The PhotoData is created on first use, from this thumb's own fields.
		if(data == null) {
			data  = new PhotoData(this);
		}
		
		// This sets width and height to fit frameSize, and the photo is decoded at that size.
		setSize(bitmapWidth, bitmapHeight);
		data.decode(width, height, true, config, options);
		bitmap = data.createBitmap(corner, square);
		return(bitmap);
	}
	
	public Bitmap createThumb(Rect r, boolean oval, boolean square, Bitmap.Config config, Options options) throws IOException {
		// The scale comes from region r, and the whole photo is decoded at that scale; r 400x300
		// with frameSize 200 gives scale 0.5, so a 1600x1200 photo decodes at 800x600. This uses
		// data as it stands, so a PhotoData must already exist.
		float scale = setSize(r.width(), r.height());
		int	decoW = Math.round((float)bitmapWidth * scale);
		int	decoH = Math.round((float)bitmapHeight * scale);
		data.decode(decoW, decoH, true, config, options);
		bitmap = data.createBitmap(r, scale, oval, square);
		return(bitmap);
	}
	
	public void clearBitmap() {
		// Calling this again after a clear does nothing.
		if(bitmap == null) {
			return;
		}
		bitmap.recycle();
		bitmap = null;
	}
}
