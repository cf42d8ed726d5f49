/*
 * Runs one calendar tab. It shows a ViewPager2 of month pages, where each page position is a month
 * offset from the current month. It also keeps the calendar's sharing state in a plist under the
 * calendar's folder and syncs its days with the server. init reads the sharing state before it
 * builds the pager, and page changes are pushed to MainActivity, which holds the page position.
 * Server work runs on TaskUtil's background thread and posts its results back to the UI thread,
 * where the fields and cells are updated. Each day is stored as files named D plus yyyyMMdd, a
 * dash and a suffix, inside a folder per year under the calendar's root.
 */
package com.zenvitec.palu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zenvitec.palu.passbase.PBFile;
import com.zenvitec.palu.passbase.PBObject;
import com.zenvitec.palu.passbase.PBQuery;
import com.zenvitec.palu.util.CryptoUtil;
import com.zenvitec.palu.util.FileUtil;
import com.zenvitec.palu.util.HttpResult;
import com.zenvitec.palu.util.PListUtil;
import com.zenvitec.palu.util.TaskUtil;
import com.zenvitec.palu.util.ViewUtil;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One calendar tab: the month pages (a ViewPager2 of CalendarLayout pages, page 500 is this
 * month), the calendar's folder and its sharing info.
 */
public class MainFrame extends FrameLayout {
	/**
	 * Page 500 is this month, so the pager reaches 500 months back and 499 months forward.
	 */
	public static final int PAGE_COUNT = 1000;
	public static final int PAGE_THIS_MONTH = 500;
	public static final String SHARING_INFO = "sharing.plist";
	public static final String DEFAULT_TITLE = "My Calendar";
	// 招待URLのパスキーを暗号化する鍵
	private static final String PERMISSION_CRYPT_KEY = "com.zenvitec.palu.permission";

	// 今日の日付 (空白セルの日付にも使う)
	Calendar m_cal = Calendar.getInstance();
	/**
	 * The yyyyMMdd of the day the pages were last built; isDateChanged compares it with today.
	 */
	private String m_displayedDate = null;

	private String m_calId = null;
	private String m_title = null;
	private PaluTab m_tab = null;
	private ViewPager2 m_viewPager = null;

	private PListUtil m_sharingInfo = null;
	private boolean m_sharing = false;
	private String m_sharingName = null;
	/**
	 * Non-null when this tab shows another user's shared calendar. In that case, write permission
	 * comes from the pass key.
	 */
	private String m_referenceId = null;
	/**
	 * When false, the draw screen opens read-only and saveData sends nothing to the server.
	 */
	private boolean m_isMyView = true;
	/**
	 * Key held for a referenced calendar; checkPermission compares it with the encoded permission
	 * key.
	 */
	private String m_passKey = null;
	/**
	 * Only stored here and written back to the plist.
	 */
	private boolean m_afterRestore = false;
	/**
	 * Keeps loadServerData from starting while a load is running. It is set before the background
	 * task and cleared in the callback posted to the UI thread.
	 */
	protected boolean m_loading = false;

	public MainFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private MainActivity getMainActivity() {
		return (MainActivity)getContext();
	}

	/**
	 * Reads the sharing info on every call but builds the pager only once. A later call changes
	 * m_calId and the sharing fields, and keeps the existing pager.
	 */
	public void init(String calId) {
		m_calId = calId;
		readSharingInfo();
		if (m_viewPager != null) {
			return;
		}
		m_viewPager = new ViewPager2(getContext());
		m_viewPager.setAdapter(new MonthPagerAdapter());
		// Keeps one page bound on each side of the current one, so a swipe finds the next month
		// ready.
		m_viewPager.setOffscreenPageLimit(1);
		addView(m_viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Opens on the page position MainActivity holds, without animating the scroll.
		m_viewPager.setCurrentItem(getMainActivity().getPagePosition(), false);
		m_viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				MainActivity ma = getMainActivity();
				// Skips the write when MainActivity already holds this position.
				if (position != ma.getPagePosition()) {
					ma.setPagePosition(position);
				}
			}
		});
		m_displayedDate = today();
	}

	class PageHolder extends RecyclerView.ViewHolder {
		PageHolder(CalendarLayout layout) {
			super(layout);
		}
	}

	// ページ位置 → 年月
	class MonthPagerAdapter extends RecyclerView.Adapter<PageHolder> {
		@Override
		public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			CalendarLayout layout = (CalendarLayout)LayoutInflater.from(parent.getContext())
					.inflate(R.layout.calendar_page, parent, false);
			layout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
					RecyclerView.LayoutParams.MATCH_PARENT));
			return new PageHolder(layout);
		}

		@Override
		public void onBindViewHolder(PageHolder holder, int position) {
			bindPage((CalendarLayout)holder.itemView, position);
		}

		@Override
		public int getItemCount() {
			return PAGE_COUNT;
		}
	}

	/**
	 * Maps a page position to its month: day 1 of m_cal's month, moved by position - 500 months.
	 * For example, position 502 viewed in January shows March of the same year.
	 */
	private void bindPage(CalendarLayout layout, int position) {
		Calendar month = (Calendar)m_cal.clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.add(Calendar.MONTH, position - PAGE_THIS_MONTH);
		layout.init(month.get(Calendar.YEAR), month.get(Calendar.MONTH), m_calId);
		// Sizes the page from the pager's current width and height, which are 0 until the pager
		// has been laid out.
		layout.setupAdapter(m_viewPager.getWidth(), m_viewPager.getHeight(), true);
	}

	private static String today() {
		// Locale.US keeps the digits ASCII on any device locale, so the strings compare equal.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	private CalendarLayout getCalendarLayout(int position) {
		if (m_viewPager == null) {
			return null;
		}
		// The first child of ViewPager2 is its internal RecyclerView. A page that is not bound has
		// no holder, so the result is null.
		RecyclerView rv = (RecyclerView)m_viewPager.getChildAt(0);
		RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
		return holder == null ? null : (CalendarLayout)holder.itemView;
	}

	public CalendarLayout getCurrentCalendarLayout() {
		return m_viewPager == null ? null : getCalendarLayout(m_viewPager.getCurrentItem());
	}

	// 表示中のページを作り直す
	public void refreshView() {
		// Resetting m_cal moves page 500 to the current month after a date change. Only the bound
		// pages are rebound here; the others pick up the change when they are next bound.
		m_cal = Calendar.getInstance();
		m_displayedDate = today();
		for (CalendarLayout layout : getBoundLayouts()) {
			int position = ((RecyclerView)m_viewPager.getChildAt(0)).getChildAdapterPosition(layout);
			if (position != RecyclerView.NO_POSITION) {
				bindPage(layout, position);
			}
		}
	}

	public void adjustViewSize(boolean animation) {
		refreshView();
		if (animation) {
			ScaleAnimation ani = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, getWidth() / 2.0f, getHeight() / 2.0f);
			ani.setDuration(200);
			startAnimation(ani);
		}
	}

	public void setCurrentPosition(int position, boolean smoothScroll) {
		if (m_viewPager != null && m_viewPager.getCurrentItem() != position) {
			m_viewPager.setCurrentItem(position, smoothScroll);
		}
	}

	public int getCurrentPage() {
		return m_viewPager == null ? PAGE_THIS_MONTH : m_viewPager.getCurrentItem();
	}

	public void gotoThisMonthPage() {
		getMainActivity().setPagePosition(PAGE_THIS_MONTH);
	}

	public boolean isDateChanged() {
		// False until init has stored a date. True once the day has changed while the pages still
		// show the earlier day.
		return m_displayedDate != null && !m_displayedDate.equals(today());
	}

	public boolean getLoading() {
		return m_loading;
	}

	public DailyView getDailyViewAt(int position) {
		CalendarLayout layout = getCurrentCalendarLayout();
		return layout == null ? null : layout.getDailyViewAt(position);
	}

	// 日付をタップした時に描画画面を開く
	public void callDrawActivity(int position, DailyView dailyView) {
		MainActivity ma = getMainActivity();
		// Records the cell position in MainActivity before the draw screen starts for a result.
		ma.setEditingPosition(position);
		String date = dailyView.getDateFormatStr();
		String[] months = getResources().getStringArray(R.array.month_names);
		Intent intent = new Intent(ma, DrawActivity.class);
		intent.putExtra(ViewUtil.INTENT_NAME_YEARPATH, dailyView.getYearPath().getAbsolutePath());
		intent.putExtra(ViewUtil.INTENT_NAME_DAILYPREFIX, dailyView.getDailyPrefix());
		intent.putExtra(ViewUtil.INTENT_NAME_DAYTEXT, dailyView.getDay());
		// Characters 4 and 5 of the yyyyMMdd string are the 1-based month. For example, month 03
		// gives index 2 of month_names.
		intent.putExtra(ViewUtil.INTENT_NAME_MONTHTEXT, months[Integer.parseInt(date.substring(4, 6)) - 1]);
		intent.putExtra(ViewUtil.INTENT_NAME_YEARTEXT, dailyView.getYear());
		// A referenced calendar without write permission opens read-only.
		intent.putExtra(ViewUtil.INTENT_NAME_READONLY, !m_isMyView);
		ma.startActivityForResult(intent, MainActivity.REQUEST_CODE);
	}

	// 描画画面から戻った時
	public void scaleDownAnimation() {
		ScaleAnimation ani = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, getWidth() / 2.0f, getHeight() / 2.0f);
		ani.setDuration(300);
		startAnimation(ani);
	}

	public void closeWithoutAnimation(Activity activity) {
		clearAnimation();
	}

	/**
	 * Shows the day's saved files in its cell; a shared calendar that this user may write also
	 * sends the day to the server, keeping a retry mark when that fails. after runs at the end.
	 */
	public void saveData(final DailyView dailyView, final Runnable after) {
		// Reloads the cell from its local files before any send, so the drawing shows even without
		// a network.
		dailyView.loadLocalData();
		// Without sharing, or on a read-only reference, nothing is sent and after runs right away
		// on the calling thread.
		if (!m_sharing || !m_isMyView) {
			if (after != null) {
				after.run();
			}
			return;
		}
		// The folder and date are read on the UI thread before the background task starts.
		final File yearPath = dailyView.getYearPath();
		final String date = dailyView.getDateFormatStr();
		TaskUtil.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				final boolean sent = sendDay(yearPath, date);
				TaskUtil.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						// A failed send marks the cell as needing sync; sendDay has already
						// written the retry file.
						dailyView.setNeedsSync(!sent);
						if (after != null) {
							after.run();
						}
					}
				});
			}
		});
	}

	// 表示中のページ
	private List<CalendarLayout> getBoundLayouts() {
		// Returns only the pages the RecyclerView currently holds as children, which are the
		// current page and its bound neighbours.
		List<CalendarLayout> layouts = new ArrayList<CalendarLayout>();
		if (m_viewPager != null) {
			RecyclerView rv = (RecyclerView)m_viewPager.getChildAt(0);
			for (int i = 0; i < rv.getChildCount(); i++) {
				layouts.add((CalendarLayout)rv.getChildAt(i));
			}
		}
		return layouts;
	}

	public void updateReloadButtonEnability(boolean enable) {
		for (CalendarLayout layout : getBoundLayouts()) {
			layout.changeReloadButtonEnability(enable);
		}
	}

	// 日付セルをローカルのファイルから読み直す
	private void refreshCells() {
		for (CalendarLayout layout : getBoundLayouts()) {
			for (DailyView dv : layout.getDailyViewList()) {
				if (dv.isEmptyCell()) {
					continue;
				}
				// A cell that still shows a bitmap whose thumbnail file is gone, for example one
				// removed by the sync, is cleared. Every other non-empty cell reloads from its
				// files.
				if (!dv.existsThumb() && dv.getThumbBmp() != null) {
					dv.clearData();
				} else {
					dv.loadLocalData();
				}
			}
		}
	}

	/**
	 * Attributes are loaded first, because for a reference they can change m_isMyView, and
	 * loadServerData uses it to decide whether to send retries.
	 */
	public void reload() {
		reloadAttributes(new Runnable() {
			@Override
			public void run() {
				loadServerData();
			}
		});
	}

	/**
	 * Sends the days marked for retry, then fetches the calendar's days from the server: a day
	 * whose valueId differs is downloaded into the local files, a day the server no longer holds
	 * is removed, and the cells are refreshed.
	 */
	public void loadServerData() {
		if (m_loading || !m_sharing) {
			return;
		}
		m_loading = true;
		final File root = getRootPath();
		TaskUtil.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				final CXPassData pass = new CXPassData();
				pass.root = m_calId;
				if (m_isMyView) {
					// Pending retries are sent before the fetch, so the server's copy of these
					// days is current before it is compared with the local files.
					for (String[] day : listDays(root, ViewUtil.RETRY_TXT)) {
						sendDay(new File(root, day[0]), day[1]);
					}
				}
				pass.query = PBQuery.queryWithClassName(ELEMENT);
				pass.query.whereKey("root", m_calId);
				pass.resultList = pass.query.findObjects();
				// A null list counts as a network failure. The reload button is then disabled, and
				// no local file is changed or deleted.
				pass.error = pass.resultList == null ? ErrorCodes.NETWORK_UNREACHABLE : ErrorCodes.RESULT_OK;
				if (pass.error == ErrorCodes.RESULT_OK) {
					pass.dateList = new ArrayList<String>();
					for (PBObject element : pass.resultList) {
						String date = (String)element.objectForKey("date");
						pass.dateList.add(date);
						// The year folder is the first four characters of the date, the same
						// layout that listDays reads.
						downloadDay(element, new File(root, date.substring(0, 4)), "D" + date);
					}
					for (String[] day : listDays(root, ViewUtil.THUMB)) {
						File yearPath = new File(root, day[0]);
						String prefix = "D" + day[1];
						// A local day the server no longer holds is deleted, unless a retry file
						// shows it is still waiting to be sent. This keeps drawings that were not
						// sent yet.
						if (!pass.dateList.contains(day[1]) && !new File(yearPath, prefix + "-" + ViewUtil.RETRY_TXT).exists()) {
							for (String suffix : DAY_FILES) {
								new File(yearPath, prefix + "-" + suffix).delete();
							}
						}
					}
				}
				TaskUtil.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						m_loading = false;
						// The reload button stays enabled only after a successful fetch.
						updateReloadButtonEnability(pass.error == ErrorCodes.RESULT_OK);
						if (pass.error == ErrorCodes.RESULT_OK) {
							refreshCells();
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the calendar's attributes from the server: a reference takes its title and permission
	 * key from them; a shared own calendar whose attributes are missing sends them again.
	 */
	public void reloadAttributes(final Runnable after) {
		TaskUtil.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				PBQuery query = PBQuery.queryWithClassName(ATTRIBUTES);
				query.whereKey("root", m_calId);
				if (m_referenceId != null) {
					query.logKey("referrerId", getUserId());
				}
				final PBObject attributes = query.getFirstObject();
				// The attributes are sent again only when the request succeeded but found nothing,
				// for the owner of a shared calendar. A failed request sends nothing.
				if (query.getResponseCode() == HttpResult.RES_OK && attributes == null && m_referenceId == null && m_sharing) {
					saveAttributes();
				}
				TaskUtil.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						// Only a reference takes the owner's title and permission key.
						// checkPermission then recomputes m_isMyView before the plist is written.
						if (attributes != null && m_referenceId != null) {
							m_sharingInfo.put("permissionKey", attributes.objectForKey("permissionKey"));
							setTitle((String)attributes.objectForKey("title"));
							if (m_tab != null) {
								m_tab.changeTitle(getTitle());
							}
							checkPermission();
							writeSharingInfo();
						}
						if (after != null) {
							after.run();
						}
					}
				});
			}
		});
	}

	/**
	 * Starts sharing: a new permission key, then the calendar's attributes and every drawn day go
	 * to the server.
	 */
	public void saveAllContentsToServer() {
		// The sharing flag and the new key are saved locally before any server call. If a send
		// fails, the calendar stays marked as shared and the failed days keep retry files.
		m_sharing = true;
		m_sharingInfo.put("permissionKey", UUID.randomUUID().toString());
		writeSharingInfo();
		final File root = getRootPath();
		TaskUtil.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				saveAttributes();
				// Every day with a thumbnail is sent, and each failure leaves a retry mark that
				// loadServerData sends again.
				for (String[] day : listDays(root, ViewUtil.THUMB)) {
					sendDay(new File(root, day[0]), day[1]);
				}
				TaskUtil.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						refreshView();
					}
				});
			}
		});
	}

	/**
	 * Stops sharing: the calendar's data on the server is deleted, then after runs.
	 */
	public void deleteAllContentsFromServer(final Runnable after) {
		m_sharing = false;
		writeSharingInfo();
		// Works on a copy of the id, so a later setCalId does not change which calendar is
		// deleted.
		final String calId = m_calId;
		TaskUtil.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				PBQuery query = PBQuery.queryWithClassName("calendar");
				query.whereKey("root", calId);
				query.deleteCalendar();
				TaskUtil.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						refreshView();
						if (after != null) {
							after.run();
						}
					}
				});
			}
		});
	}

	// サーバーとのやりとり (バックグラウンドで呼ぶ)
	private static final String ELEMENT = "element";
	private static final String ATTRIBUTES = "attributes";
	private static final String[] DAY_FILES = { ViewUtil.THUMB, ViewUtil.PHOTO_DATA, ViewUtil.STROKE_DATA, ViewUtil.VALUEID_TXT };
	/**
	 * Matches day file names: group 1 is the 8-digit date and group 2 is the suffix after the
	 * dash.
	 */
	private static final Pattern DAY_FILE = Pattern.compile("D(\\d{8})-(.*)");

	// {year folder, yyyyMMdd} of each day that has a file with the given suffix
	private static List<String[]> listDays(File root, String suffix) {
		List<String[]> days = new ArrayList<String[]>();
		// listFiles returns null for a missing root, so a calendar without a folder gives an empty
		// list. Plain files directly under root are skipped.
		File[] years = root.listFiles();
		for (int i = 0; years != null && i < years.length; i++) {
			File[] files = years[i].isDirectory() ? years[i].listFiles() : null;
			for (int j = 0; files != null && j < files.length; j++) {
				Matcher m = DAY_FILE.matcher(files[j].getName());
				if (m.matches() && m.group(2).equals(suffix)) {
					days.add(new String[] { years[i].getName(), m.group(1) });
				}
			}
		}
		return days;
	}

	private boolean saveAttributes() {
		PBQuery query = PBQuery.queryWithClassName(ATTRIBUTES);
		query.whereKey("root", m_calId);
		// Looks up an existing attributes row and updates it by objectId rather than creating a
		// second one.
		PBObject found = query.getFirstObject();
		PBObject attributes = found != null ? PBObject.objectWithoutDataWithClassName(ATTRIBUTES, found.objectId())
				: PBObject.objectWithClassName(ATTRIBUTES);
		attributes.setObject(getUserId(), "userID");
		attributes.setObject(m_sharingInfo.get("permissionKey"), "permissionKey");
		attributes.setObject(m_calId, "root");
		attributes.setObject(getSharingName(), "title");
		return attributes.save();
	}

	// sends the day, keeping a retry mark when that fails
	private boolean sendDay(File yearPath, String date) {
		// The retry file holds the date, and it is what listDays with RETRY_TXT finds on the next
		// load.
		File retry = new File(yearPath, "D" + date + "-" + ViewUtil.RETRY_TXT);
		boolean sent = uploadDay(yearPath, date);
		if (sent) {
			retry.delete();
		} else {
			FileUtil.writeToFile(retry, date);
		}
		return sent;
	}

	/**
	 * Sends one day to the server as an element, or deletes its element when the day holds no
	 * drawing any more. Returns true when the server took it.
	 */
	private boolean uploadDay(File yearPath, String date) {
		String prefix = "D" + date + "-";
		PBQuery query = PBQuery.queryWithClassName(ELEMENT);
		query.whereKey("root", m_calId);
		query.whereKey("date", date);
		PBObject found = query.getFirstObject();
		// A failed lookup counts as a failed send, so the day is not mistaken for one whose
		// element should be deleted.
		if (query.getResponseCode() != HttpResult.RES_OK) {
			return false;
		}
		File image = new File(yearPath, prefix + ViewUtil.THUMB);
		if (!image.exists()) {
			// No thumbnail means the day was erased. Its server element is deleted, and a day with
			// no element counts as sent.
			return found == null || found.delete();
		}
		PBObject element = found != null ? PBObject.objectWithoutDataWithClassName(ELEMENT, found.objectId())
				: PBObject.objectWithClassName(ELEMENT);
		FileUtil valueId = new FileUtil(new File(yearPath, prefix + ViewUtil.VALUEID_TXT));
		// The valueId is created on the first send and then stays with the day. downloadDay
		// compares it to decide whether to fetch the day again.
		if (!valueId.exists()) {
			valueId.setContents(UUID.randomUUID().toString());
			valueId.saveAtomically();
		}
		element.setObject(getUserId(), "userID");
		element.setObject(m_calId, "root");
		element.setObject(date, "date");
		element.setObject(valueId.getContents(), "valueId");
		element.setObject(attach(image, ViewUtil.THUMB), "image");
		File background = new File(yearPath, prefix + ViewUtil.PHOTO_DATA);
		if (background.exists()) {
			element.setObject(attach(background, ViewUtil.PHOTO_DATA), "background");
		}
		File data = new File(yearPath, prefix + ViewUtil.STROKE_DATA);
		if (data.exists()) {
			// Stroke data is attached under the file name data.txt, while the other parts keep
			// their suffix names.
			element.setObject(attach(data, "data.txt"), "data");
		}
		return element.save();
	}

	/**
	 * Each file is saved to the server on its own before the element that refers to it is saved.
	 */
	private static PBFile attach(File file, String name) {
		PBFile f = PBFile.fileWithName(name, file.getAbsolutePath());
		f.save();
		return f;
	}

	// サーバーの日付データが新しければローカルに取り込む
	private void downloadDay(PBObject element, File yearPath, String prefix) {
		String valueId = (String)element.objectForKey("valueId");
		FileUtil local = new FileUtil(new File(yearPath, prefix + "-" + ViewUtil.VALUEID_TXT));
		// A valueId equal to the local one means the day is already current, and nothing is
		// downloaded.
		if (valueId.equals(local.getContents())) {
			return;
		}
		yearPath.mkdirs();
		String[][] parts = { { "image", ViewUtil.THUMB }, { "background", ViewUtil.PHOTO_DATA }, { "data", ViewUtil.STROKE_DATA } };
		for (String[] part : parts) {
			File target = new File(yearPath, prefix + "-" + part[1]);
			PBFile file = (PBFile)element.objectForKey(part[0]);
			// A part the server does not hold also removes the local file, for example a day whose
			// photo background was taken out.
			if (file == null) {
				target.delete();
				continue;
			}
			File data = file.getData();
			try {
				FileUtils.copyFile(data, target);
				data.delete();
			} catch (Exception e) {
				return;	// the valueId stays old, so the next reload tries again
			}
		}
		// The valueId is written only after every part has been copied.
		local.setContents(valueId);
		local.saveAtomically();
	}

	public static String encodePermissionKey(String permissionKey) {
		return CryptoUtil.encryptBASE64String(permissionKey, PERMISSION_CRYPT_KEY);
	}

	public void setPassKey(String passKey) {
		m_passKey = passKey;
	}

	// パスキーが共有元の権限キーと一致すれば書き込み可
	public void checkPermission() {
		if (m_referenceId == null) {
			return;	// one's own calendar is always writable
		}
		String permissionKey = m_sharingInfo == null ? null : (String)m_sharingInfo.get("permissionKey");
		// Writable only when the stored pass key equals the encoded permission key. If either key
		// is missing, the calendar is read-only.
		m_isMyView = m_passKey != null && permissionKey != null && m_passKey.equals(encodePermissionKey(permissionKey));
	}

	// 共有情報
	private File getSharingInfoPath() {
		return new File(getRootPath(), SHARING_INFO);
	}

	public void readSharingInfo() {
		m_sharingInfo = new PListUtil(getSharingInfoPath());
		// On first use, the defaults from the fields are written, so the file exists from then on.
		if (!m_sharingInfo.exists()) {
			writeSharingInfo();
			return;
		}
		m_sharing = m_sharingInfo.getBoolean("sharing", false);
		m_sharingName = (String)m_sharingInfo.get("sharingName");
		m_title = (String)m_sharingInfo.get("title");
		m_referenceId = (String)m_sharingInfo.get("referenceId");
		m_isMyView = m_sharingInfo.getBoolean("isMyView", true);
		m_passKey = (String)m_sharingInfo.get("passKey");
		m_afterRestore = m_sharingInfo.getBoolean("afterRestore", false);
	}

	public void writeSharingInfo() {
		if (m_sharingInfo == null) {
			m_sharingInfo = new PListUtil(getSharingInfoPath());
		}
		m_sharingInfo.put("sharing", m_sharing);
		m_sharingInfo.put("sharingName", getSharingName());
		m_sharingInfo.put("title", getTitle());
		m_sharingInfo.put("isMyView", m_isMyView);
		m_sharingInfo.put("afterRestore", m_afterRestore);
		// referenceId and passKey are only written when set, so a null field never clears a value
		// already in the plist.
		if (m_referenceId != null) {
			m_sharingInfo.put("referenceId", m_referenceId);
		}
		if (m_passKey != null) {
			m_sharingInfo.put("passKey", m_passKey);
		}
		m_sharingInfo.saveAtomically();
	}

	public PListUtil getSharingInfo() {
		return m_sharingInfo;
	}

	public void changeSharingName(String name) {
		m_sharingName = name;
		// Sets both names. Only the owner of a shared calendar sends the new title to the server.
		m_title = name;
		writeSharingInfo();
		if (m_sharing && m_referenceId == null) {
			TaskUtil.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					saveAttributes();
				}
			});
		}
	}

	// GETTER / SETTER
	public String getCalId() {
		return m_calId;
	}

	public void setCalId(String calId) {
		m_calId = calId;
	}

	public String getTitle() {
		if (m_title != null) {
			return m_title;
		}
		// The title falls back to the sharing name, then to DEFAULT_TITLE.
		return m_sharingName != null ? m_sharingName : DEFAULT_TITLE;
	}

	public void setTitle(String title) {
		m_title = title;
	}

	public PaluTab getTab() {
		return m_tab;
	}

	public void setTab(PaluTab tab) {
		m_tab = tab;
	}

	public File getRootPath() {
		return new File(getMainActivity().getStoragePath(), m_calId);
	}

	public String getUserId() {
		return getMainActivity().getAppUserId();
	}

	public boolean isHoliday(String dateString) {
		return getMainActivity().isHoliday(dateString);
	}

	public boolean isSharing() {
		return m_sharing;
	}

	public void setSharing(boolean sharing) {
		m_sharing = sharing;
	}

	public String getSharingName() {
		// Falls back to getTitle, which ends at DEFAULT_TITLE, so the two getters do not call each
		// other in a loop.
		return m_sharingName != null ? m_sharingName : getTitle();
	}

	public void setSharingName(String sharingName) {
		m_sharingName = sharingName;
	}

	public String getReferenceId() {
		return m_referenceId;
	}

	public void setReferenceId(String referenceId) {
		m_referenceId = referenceId;
	}

	public boolean isMyView() {
		return m_isMyView;
	}

	public void setIsMyView(boolean isMyView) {
		m_isMyView = isMyView;
	}

	public void setAfterRestore(boolean afterRestore) {
		m_afterRestore = afterRestore;
	}
}
