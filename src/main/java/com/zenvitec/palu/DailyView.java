/*
 * A calendar day cell that shows the day number, a thumbnail of that day's drawing and a
 * needs-sync marker, and that reads and writes the day's files. init, or initMemo for period-memo
 * cells, binds the child views, derives the date strings, colors the day number, attaches tap and
 * long-press handlers, and then calls loadLocalData. Every per-day file sits in a folder named
 * m_year under the MainFrame root path and is named by getDailyPrefix plus a suffix such as
 * -image.jpg, -background.jpg, -stroke.data, -valueId.txt or -retry.txt. getDataIntent, clearData
 * and setDataIntent move the same three files into or out of an Intent or delete them, and the
 * last two end with loadLocalData so the fields match the disk again.
 */
package com.zenvitec.palu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvitec.palu.passbase.PBObject;
import com.zenvitec.palu.util.FileUtil;
import com.zenvitec.palu.util.TaskUtil;
import com.zenvitec.palu.util.ViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class DailyView extends LinearLayout {
	public static final int REQUEST_CODE = 1;
	String m_day = null,/* 日 */
			m_month = null,/* 月 */
			m_year = null;/* 年 */
	/**
	 * For cells without a date, init sets this to the MainFrame's calendar instead of leaving it
	 * null.
	 */
	Calendar m_cal = null;
	/**
	 * Holds year, month and day as eight digits; it builds every file prefix and stays null for
	 * undated cells.
	 */
	String m_dateformat = null;
	int m_weekId = -1;
	int m_position = -1;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	MainFrame m_mainframe = null;
	TextView m_dayview = null;
	ImageView m_thumb = null;
	Bitmap m_bmp = null;
	LinearLayout m_square = null;
	FrameLayout m_frame = null;
	/**
	 * Holds the month length, which getDayVal uses to turn "A" and "B" into numbers past the last
	 * day.
	 */
	int m_dayMax = -1;
	boolean m_isHoliday;
	/**
	 * Read from -valueId.txt only when loadLocalData finds the drawing files; otherwise it is
	 * null.
	 */
	String m_valueId;// データのバージョン
	/**
	 * Holds the raw contents of -stroke.data, or null when the file is missing; hasData only tests
	 * it for null.
	 */
	String m_data;

	// コンテキストメニュー用
	int m_offX = 0;

	/**
	 * Changed only through setNeedsSync, which keeps the icon's visibility in step with it.
	 */
	boolean m_needSync;// 同期したい表示
	protected ImageView m_needsSyncIcon;
	
	boolean m_inSaving;

	PBObject pfObject = null;
	/**
	 * Set only by setThumb, and only when a thumbnail stream opened and -background.jpg exists.
	 */
	File m_background = null;

	// 期間メモ用
	String m_InfoLabel;
	String m_InfoUrl;
	boolean m_bOuterArea;
	String m_objectId;
	boolean m_linkModified; // リンクが変更されたフラグ
	boolean m_imageModified; // 画像が変更されたフラグ
	boolean m_loadLock;     // データ同期用の読み込みロック

	/**
	 * Built in setListeners; the tap handler dismisses it before doing anything else.
	 */
	PopupWindow m_popupWindow = null;

	protected Context m_context;

	public DailyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Child views are not looked up here; they are bound in init after inflation.
		m_context = context;
	}

	// 初期化
	public void init(MainFrame mainframe, Calendar cal, float cellWidth,
			float cellHeight, int position) {
		setOrientation(LinearLayout.HORIZONTAL);
		// Once the child views are bound, a second call returns here, so listeners and the popup
		// are never attached twice.
		if (m_dayview != null || m_thumb != null)
			return;

		setGravity(Gravity.CENTER);

		m_position = position;
		m_mainframe = mainframe;
		m_cal = cal;
		// This 4dp margin, converted to pixels, is taken off the thumbnail size.
		float thumb_margin = ViewUtil.convertDp2Px(4.0f, m_context);

		m_dayview = (TextView) ViewUtil.getViewById(this, R.id.dayText);

		// Using the smaller side keeps the thumbnail square. For example, a 120x90 px cell with an
		// 8 px margin gives a thumbSize of 82.
		cellWidth = Math.min(cellWidth, cellHeight); // 小さい方を選ぶ。

		m_thumb = (ImageView) ViewUtil.getViewById(this, R.id.dayThumb);
		int thumbSize = (int) cellWidth - (int) thumb_margin;
		m_thumb.setMinimumHeight(thumbSize);
		m_thumb.setMinimumWidth(thumbSize);
		m_thumb.setMaxHeight(thumbSize);

		m_needsSyncIcon = (ImageView) ViewUtil.getViewById(this,
				R.id.needsSyncIcon);
		m_needsSyncIcon.setVisibility(View.GONE); // 非表示にする。

		m_square = (LinearLayout) ViewUtil.getViewById(this, R.id.daySquare);
		m_frame = (FrameLayout) ViewUtil
				.getViewById(this, R.id.dailyFrame);

		// Without a MainFrame the views stay bound but no date, listeners or files are set up, and
		// the minimum height is skipped.
		if (m_mainframe == null)
			return;

		if (m_cal != null) {
			m_dateformat = sdf.format(m_cal.getTime());
			m_weekId = cal.get(Calendar.WEEK_OF_YEAR);
			m_day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
			m_year = Integer.toString(cal.get(Calendar.YEAR));
			// Calendar.MONTH is zero-based, so it indexes the month_names array directly.
			m_month = m_context.getResources().getStringArray(
					R.array.month_names)[cal.get(Calendar.MONTH)];
			m_dayMax = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			m_dayview.setText(m_day);

			// 日曜・祝日判定
			if (m_cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				// Sunday is tested before holidays and holidays before Saturday, so a Saturday
				// holiday turns red; other days keep the layout's color.
				m_dayview.setTextColor(0xFFFF0000);
			} else if (m_mainframe.isHoliday(m_dateformat)) {
				m_dayview.setTextColor(0xFFFF0000);
				// 土曜判定
			} else if (m_cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				m_dayview.setTextColor(0xFF0000FF);
			}

			// リスナーを設定・Viewデータを読み込む
			setListeners();
			// Runs last because the file paths need m_year and m_dateformat, which are set above.
			loadLocalData();

		} else {
			// 日付が不明な場合
			m_day = "";
			// An empty m_day makes isEmptyCell true and hasThumb false; m_dateformat stays null
			// for these padding cells.
			m_cal = m_mainframe.m_cal;
		}

		// 最小の高さを設定する
		int minh = (int) cellHeight;

		super.setMinimumHeight(minh);
	}

	/**
	 * Wires the tap handler that opens the drawing screen and the long-press handler that fills
	 * and shows a copy/cut/paste popup.
	 */
	private void setListeners() {
		// タップリスナー
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (m_popupWindow != null && m_popupWindow.isShowing()) {
					m_popupWindow.dismiss();
				}

				// 新しいバージョンののファイルは編集できない
				if (isNewerVersion()) {
					// The drawing is not opened when its stroke header is of an unknown version.
					ViewUtil.showAlertDialog(m_context, R.string.msg_title_newer_version, R.string.msg_text_newer_version);
					return;
				}
				
				m_mainframe.callDrawActivity(getPosition(), DailyView.this);
			}
		});

		// 長押しリスナー
		final LinearLayout menulayout = (LinearLayout) this.getLayoutInflater()
				.inflate(R.layout.contextmenu, null);
		// The popup and its menu layout are built once; each long press only rebinds and shows or
		// hides the items.
		m_popupWindow = new PopupWindow(m_context);
		m_popupWindow.setContentView(menulayout);
		m_popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		m_popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		m_popupWindow.setBackgroundDrawable(null);
		m_popupWindow.setOutsideTouchable(true);
		m_popupWindow.setFocusable(true);
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (m_mainframe.isMyView() == false) {
					// Returning true consumes the long press, so on someone else's view nothing
					// further happens.
					return true;
				}
				
				// コピーメニュー
				View item = menulayout.findViewById(R.id.copy_data);
				// Copy is offered only when the cell has a thumbnail. When it is, m_offX is set to
				// minus the cell width; when it is not, m_offX keeps its previous value.
				if (hasThumb()) {
					// コンテキストメニュー項目呼び出し
					item.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
			            	// MainActivityの参照を取得
			            	MainActivity act = (MainActivity) TaskUtil.getInstance().getCurrentActivity();
			            	m_popupWindow.dismiss();
			            	
			                if( act != null ){
			                	act.copyDailyData(DailyView.this);
			                }
						}
					});

					// メニューの表示位置を移動
					m_offX = -getWidth();

					// メニューの表示
					item.setVisibility(VISIBLE);

				} else {
					// メニューの非表示
					item.setVisibility(GONE);
				}

				// カットメニュー
				item = menulayout.findViewById(R.id.cut_data);
				View separator1 = menulayout.findViewById(R.id.separator1);
				// Cut uses the same condition as copy, and separator1 is shown or hidden with it.
				if (hasThumb()) {
					// コンテキストメニュー項目呼び出し
					item.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
			            	// MainActivityの参照を取得
			            	MainActivity act = (MainActivity) TaskUtil.getInstance().getCurrentActivity();
			            	m_popupWindow.dismiss();
			            	
			                if( act != null ){
			                	act.cutDailyData(DailyView.this);
			                }
						}
					});

					// メニューの表示
					item.setVisibility(VISIBLE);
					separator1.setVisibility(VISIBLE);

				} else {
					// メニューの非表示
					item.setVisibility(GONE);
					separator1.setVisibility(GONE);
				}

				// ペーストメニュー
				item = menulayout.findViewById(R.id.paste_data);
				View separator2 = menulayout.findViewById(R.id.separator2);

            	// Looked up when the menu opens and captured for the paste click. Paste appears
            	// only when this activity reports clipboard data for this cell.
            	final MainActivity act = (MainActivity) TaskUtil.getInstance().getCurrentActivity();
                if( act != null && act.hasClipboardData(DailyView.this)){
                	// コンテキストメニュー項目呼び出し
					item.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
			            	m_popupWindow.dismiss();
			            	act.pasteDailyData(DailyView.this);
						}
					});

					// メニューの表示
					separator2.setVisibility(VISIBLE);
					item.setVisibility(VISIBLE);
                }else{
					// メニューの非表示
                	separator2.setVisibility(GONE);
					item.setVisibility(GONE);
                }

				// showAsDropDown places the menu under the anchor, so a y offset of minus height
				// plus 50 lifts it. With a 100 px cell the offset is -150, which puts the menu top
				// 50 px above the cell.
				m_popupWindow.showAsDropDown(v, m_offX, -(getHeight()+50));
				
				return true;
			}
		});

	}

	public String getRootId() {
		return m_mainframe.getCalId();
	}

	// ルートパス取得
	public File getRootPath() {
		return m_mainframe.getRootPath();
	}

	// ユーザID取得
	public String getUserId() {
		return m_mainframe.getUserId();
	}

	public void setSavingEnd(boolean inSaving) {
		m_inSaving = inSaving;
	}
	
	// ローカルデータから読み込む
	public void loadLocalData() {
		// Needs m_year and m_dateformat set first, and does nothing when the MainFrame has no root
		// path.
		if (m_mainframe.getRootPath() == null)
			return;

		File thumb_val = null;
		File back_val = null;
		File stroke_val = null;
		File data_val = null;
		File retry_val = null;

		data_val = new File(getYearPath(), getDailyPrefix() + "-valueId.txt");
		thumb_val = new File(getYearPath(), getDailyPrefix() + "-image.jpg");
		back_val = new File(getYearPath(), getDailyPrefix() + "-background.jpg");
		stroke_val = new File(getYearPath(), getDailyPrefix() + "-stroke.data");

		// When the image is missing, setThumb is not called, so an earlier m_bmp and thumbnail
		// stay; clearData nulls them before calling here.
		if( thumb_val.exists() )
			setThumb(thumb_val);
		if( stroke_val.exists() ){
			m_data = new FileUtil(stroke_val).getContents();
		}else{
			m_data = null;
		}

		// 同期中データがなければvalueIdは取得しない
		if( thumb_val.exists() && (stroke_val.exists() || back_val.exists()) ){
			m_valueId = new FileUtil(data_val).getContents();
		}else{
			// データがない場合は不要なファイルを削除
			data_val.delete();
			m_valueId = null;
		}
		
		retry_val = new File(getYearPath(), getDailyPrefix() + "-retry.txt");
		// A retry file keeps the sync icon only when sharing and the view is the user's own;
		// otherwise the file is deleted. With no retry file, the flag is left unchanged.
		if(retry_val.exists()) {			
			if( m_mainframe.isSharing() ){
				// 再同期が必要
				if( m_mainframe.isMyView() == true) {
					setNeedsSync(true);
				}else{
					retry_val.delete();
					setNeedsSync(false);
				}
			}else{
				retry_val.delete();
				setNeedsSync(false);
			}
		}
	}

	public void setHighlight() {
		m_frame.setBackgroundResource(R.drawable.highlight_frame);
	}

	public ImageView setThumb(File thumb_fname) {
		// JPGからサムネイルを読み込む
		FileInputStream iStr = null;
		try {
			iStr = new FileInputStream(thumb_fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (iStr != null) {
			// BitmapFactory returns null for undecodable data, so m_bmp can be null even when the
			// file exists.
			m_bmp = BitmapFactory.decodeStream(iStr);
			m_thumb.setImageBitmap(m_bmp);
			m_thumb.setAdjustViewBounds(true);
			try {
				iStr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The background is recorded only here, so hasBackgroundData is true only after a
			// thumbnail file opened.
			File back = new File(getYearPath(), getDailyPrefix() + "-background.jpg");
			if( back.exists() ){
				m_background = back;
			}else{
				m_background = null;
			}
		} else {
			// A missing file is logged above and clears the bitmap, background and image.
			m_bmp = null;
			m_background = null;
			m_thumb.setImageBitmap(null);
		}

		return m_thumb;
	}

	// GETTER / SETTER
	public int getWeekId() {
		return m_weekId;
	}

	// 日
	public String getDay() {
		return m_day;
	}

	// 月
	public String getMonth() {
		return m_month;
	}

	// 年
	public String getYear() {
		return m_year;
	}

	// 日
	public int getDayVal() {
		// "A" and "B" mark cells after the month's last day. In a 30-day month, "B" gives 32; any
		// other text must parse as an integer or this throws.
		if (m_day.equals("A")) {
			return m_dayMax + 1;
		} else if (m_day.equals("B")) {
			return m_dayMax + 2;
		} else {
			return Integer.parseInt(m_day);
		}
	}

	// 月
	public int getMonthVal() {
		// Adds 1 because Calendar.MONTH is zero-based.
		return m_cal.get(Calendar.MONTH) + 1;
	}

	// 年
	public int getYearVal() {
		return m_cal.get(Calendar.YEAR);
	}

	// 年パス
	public File getYearPath() {
		if (m_mainframe.getRootPath() != null)
			return new File(m_mainframe.getRootPath(), m_year);
		else
			return null;
	}

	// 日付式
	public String getDateFormatStr() {
		return m_dateformat;
	}

	// ファイル接頭辞
	public String getDailyPrefix() {
		// The "D" plus the eight date digits start every per-day file name in the year folder.
		return "D" + m_dateformat;
	}

	// ViewPager位置
	public int getPosition() {
		return m_position;
	}

	// サムネイルパス
	public String getThumbnailPath() {
		File thumb_fname = new File(getYearPath(), getDailyPrefix()
				+ "-image.jpg");
		return thumb_fname.getAbsolutePath();
	}

	// ビットマップ消去
	public void close() {
		if (m_bmp != null) {
			// The image is cleared before recycling so the ImageView never draws a recycled
			// bitmap.
			m_thumb.setImageDrawable(null);
			m_bmp.recycle();
		}
	}

	// 四角いViewを返す
	public LinearLayout getSquareView() {
		return m_square;
	}

	// 日付タイルViewを返す
	public ImageView getThumb() {
		return m_thumb;
	}

	// サムネイルがあるか判定
	public boolean hasThumb() {
		// Empty cells never count. A loaded bitmap answers at once; otherwise the image file on
		// disk decides.
		if (m_day == null || m_day.length() == 0)
			return false;
		if (m_bmp != null)
			return true;

		String fname = getThumbnailPath();
		File f = new File(fname);
		if (f.exists()) {
			return true;
		} else {
			return false;
		}
	}

	// サムネイル画像を返す
	public Bitmap getThumbBmp() {
		return m_bmp;
	}
	
	// サムネイル画像の参照を消去
	public void clearThumbBmp() {
		// This drops only the field; the bitmap is not recycled and the ImageView still shows it.
		m_bmp = null;
	}

	// 期間メモ用
	public void initMemo(MainFrame mainframe, Calendar cal, String day, float cellWidth,
			float cellHeight, int position) {
		// 未定義ViewとしてDailyViewの基本的な初期化を呼ぶ
		init(mainframe, null, cellWidth, cellHeight, position);

		// init with a null calendar left m_day empty and m_cal set to the MainFrame's calendar, so
		// getMonthVal and getYearVal follow that calendar, not cal.
		m_day = day;

		m_year = String.format(Locale.US, "%04d", cal.get(Calendar.YEAR));
		m_dayMax = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// For month index 2 and day "A" in a 31-day month, this gives the year followed by "0332",
		// so memo cells get prefixes past the real days.
		m_dateformat = m_year
				+ String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1)
				+ String.format(Locale.US, "%02d", getDayVal());
		m_dayview.setText(m_day);

		// init already stopped early without a MainFrame; this skips listeners and file loading in
		// the same case.
		if (m_mainframe == null)
			return;

		setListeners();
		loadLocalData();

		m_day = day;
	}

	public boolean isNewerVersion() {
		// When there is no stroke data, the cell counts as not newer.
		String strokeStr = DrawActivity._readStrokeData(getYearPath(),
				getDailyPrefix());
		if (strokeStr == null) {
			return false;
		}
		// Needs at least two characters. The headers "1.", "I1", "2." and "I2" are known; any
		// other header counts as newer and blocks tapping into the drawing.
		String header = strokeStr.substring(0, 2);
		// 既知のバージョン(1.x / 2.x)は新しいバージョンではない
		if (header.equals("1.") || header.equals("I1") || header.equals("2.")
				|| header.equals("I2")) {
			return false;
		} else {
			// 未知のバージョン
			return true;
		}
	}

	public void setNeedsSync(boolean needSync) {
		m_needSync = needSync;
		// The icon is shown or hidden to match the flag, and the view is redrawn.
		m_needsSyncIcon.setVisibility(needSync ? View.VISIBLE : View.GONE);
		invalidate();
	}

	public boolean getNeedsSync() {
		return m_needSync;
	}

	public boolean hasData() {
		return m_data != null;
	}

	public File getBackgroundData() {
		return m_background;
	}

	public boolean hasBackgroundData() {
		return m_background != null;
	}

	public String getValueId() {
		return m_valueId;
	}

	public String getObjectId() {
		return m_objectId;
	}

	public void setObjectId(String objectId) {
		m_objectId = objectId;
	}

	// 空白セルか判定
	public boolean isEmptyCell() {
		// Uses the same empty-day test that hasThumb starts with.
		if (m_day == null || m_day.length() == 0)
			return true;
		else
			return false;
	}

	// サムネイルファイル存在チェック
	public boolean existsThumb() {
		File fname = new File(getYearPath(), getDailyPrefix() + "-image.jpg");
		return fname.exists();
	}

	// データファイルの存在チェック
	public boolean existsDataFile() {

		File fname = new File(getYearPath(), getDailyPrefix() + "-stroke.data");

		return fname.exists();
	}

	public boolean existsBackgroundFile() {

		File fname = new File(getYearPath(), getDailyPrefix()
				+ "-background.jpg");

		return fname.exists();
	}

	public void setValueId(String valueId) {
		m_valueId = valueId;
	}

	private LayoutInflater getLayoutInflater() {
		// Inflates through the current activity from TaskUtil rather than m_context, so a current
		// activity must exist.
		return (LayoutInflater) TaskUtil.getInstance().getCurrentActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * コンテキストメニュー拡張：日付データをIntentに変換して返す。
	 */
	public Intent getDataIntent() {
		// Each existing file is added as a byte array under "thumb", "background" or "data".
		// Missing or unreadable files leave their key out, and the value id and retry files are
		// not included.
		Intent intent = new Intent();
		File thumb_val = null;
		File back_val = null;
		File data_val = null;

		// サムネイル
		thumb_val = new File(getYearPath(), getDailyPrefix() + "-image.jpg");
		// 背景
		back_val = new File(getYearPath(), getDailyPrefix() + "-background.jpg");
		// ストローク
		data_val = new File(getYearPath(), getDailyPrefix() + "-stroke.data");

		if (thumb_val.exists()) {
			try {
				intent.putExtra("thumb", FileUtils.readFileToByteArray(thumb_val));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (back_val.exists()) {
			try {
				intent.putExtra("background", FileUtils.readFileToByteArray(back_val));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (data_val.exists()) {
			try {
				intent.putExtra("data", FileUtils.readFileToByteArray(data_val));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return intent;
	}

	/**
	 * コンテキストメニュー拡張：日付データを削除する。
	 */
	public void clearData() {
		File thumb_val = null;
		File back_val = null;
		File data_val = null;

		// サムネイル
		thumb_val = new File(getYearPath(), getDailyPrefix() + "-image.jpg");
		// 背景
		back_val = new File(getYearPath(), getDailyPrefix() + "-background.jpg");
		// ストローク
		data_val = new File(getYearPath(), getDailyPrefix() + "-stroke.data");


		// deleteQuietly swallows failures, so a file that cannot be deleted is left without
		// notice.
		if (thumb_val.exists()) {
			FileUtils.deleteQuietly(thumb_val);
		}

		if (back_val.exists()) {
			FileUtils.deleteQuietly(back_val);
		}

		if (data_val.exists()) {
			FileUtils.deleteQuietly(data_val);
		}

		// These are cleared by hand because loadLocalData leaves them alone once the image is
		// gone; that reload then also deletes -valueId.txt.
		m_bmp = null;
		m_background = null;
		m_thumb.setImageBitmap(null);

		loadLocalData();
	}

	/**
	 * コンテキストメニュー拡張：日付データを展開して保存する。
	 */
	public void setDataIntent(Intent intent) {
		File thumb_val = null;
		File back_val = null;
		File data_val = null;

		// Each key absent from the intent gives null.
		byte[] thumb_byte = (byte[])intent.getSerializableExtra("thumb");
		byte[] back_byte = (byte[])intent.getSerializableExtra("background");
		byte[] data_byte = (byte[])intent.getSerializableExtra("data");

		// サムネイル
		thumb_val = new File(getYearPath(), getDailyPrefix() + "-image.jpg");
		// 背景
		back_val = new File(getYearPath(), getDailyPrefix() + "-background.jpg");
		// ストローク
		data_val = new File(getYearPath(), getDailyPrefix() + "-stroke.data");

		try {
			// The thumbnail is written every time, while background and stroke files are written
			// only when their bytes are present; otherwise the existing files are left on disk.
			FileUtils.writeByteArrayToFile(thumb_val, thumb_byte);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (back_byte != null) {
			try {
				FileUtils.writeByteArrayToFile(back_val, back_byte);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (data_byte != null) {
			try {
				FileUtils.writeByteArrayToFile(data_val, data_byte);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reloads so the thumbnail, m_data and m_valueId reflect the written files.
		loadLocalData();
	}

}
