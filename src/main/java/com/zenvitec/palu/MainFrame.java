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

import com.zenvitec.palu.util.CryptoUtil;
import com.zenvitec.palu.util.PListUtil;
import com.zenvitec.palu.util.ViewUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One calendar tab: the month pages (a ViewPager2 of CalendarLayout pages, page 500 is this
 * month), the calendar's folder and its sharing info.
 */
public class MainFrame extends FrameLayout {
	public static final int PAGE_COUNT = 1000;
	public static final int PAGE_THIS_MONTH = 500;
	public static final String SHARING_INFO = "sharing.plist";
	public static final String DEFAULT_TITLE = "My Calendar";
	// 招待URLのパスキーを暗号化する鍵
	private static final String PERMISSION_CRYPT_KEY = "com.zenvitec.palu.permission";

	// 今日の日付 (空白セルの日付にも使う)
	Calendar m_cal = Calendar.getInstance();
	private String m_displayedDate = null;

	private String m_calId = null;
	private String m_title = null;
	private PaluTab m_tab = null;
	private ViewPager2 m_viewPager = null;
	private MonthPagerAdapter m_adapter = null;

	private PListUtil m_sharingInfo = null;
	private boolean m_sharing = false;
	private String m_sharingName = null;
	private String m_referenceId = null;
	private boolean m_isMyView = true;
	private String m_passKey = null;
	private boolean m_afterRestore = false;
	protected boolean m_loading = false;

	public MainFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private MainActivity getMainActivity() {
		return (MainActivity)getContext();
	}

	public void init(String calId) {
		m_calId = calId;
		readSharingInfo();
		if (m_viewPager != null) {
			return;
		}
		m_viewPager = new ViewPager2(getContext());
		m_adapter = new MonthPagerAdapter();
		m_viewPager.setAdapter(m_adapter);
		m_viewPager.setOffscreenPageLimit(1);
		addView(m_viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		m_viewPager.setCurrentItem(getMainActivity().getPagePosition(), false);
		m_viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				MainActivity ma = getMainActivity();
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
			Calendar month = (Calendar)m_cal.clone();
			month.set(Calendar.DAY_OF_MONTH, 1);
			month.add(Calendar.MONTH, position - PAGE_THIS_MONTH);
			CalendarLayout layout = (CalendarLayout)holder.itemView;
			layout.init(month.get(Calendar.YEAR), month.get(Calendar.MONTH), m_calId);
			layout.setupAdapter(m_viewPager.getWidth(), m_viewPager.getHeight(), true);
		}

		@Override
		public int getItemCount() {
			return PAGE_COUNT;
		}
	}

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	private CalendarLayout getCalendarLayout(int position) {
		if (m_viewPager == null) {
			return null;
		}
		RecyclerView rv = (RecyclerView)m_viewPager.getChildAt(0);
		RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
		return holder == null ? null : (CalendarLayout)holder.itemView;
	}

	public CalendarLayout getCurrentCalendarLayout() {
		return m_viewPager == null ? null : getCalendarLayout(m_viewPager.getCurrentItem());
	}

	// 表示中のページを作り直す
	public void refreshView() {
		m_cal = Calendar.getInstance();
		m_displayedDate = today();
		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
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
		ma.setEditingPosition(position);
		String date = dailyView.getDateFormatStr();
		String[] months = getResources().getStringArray(R.array.month_names);
		Intent intent = new Intent(ma, DrawActivity.class);
		intent.putExtra(ViewUtil.INTENT_NAME_YEARPATH, dailyView.getYearPath().getAbsolutePath());
		intent.putExtra(ViewUtil.INTENT_NAME_DAILYPREFIX, dailyView.getDailyPrefix());
		intent.putExtra(ViewUtil.INTENT_NAME_DAYTEXT, dailyView.getDay());
		intent.putExtra(ViewUtil.INTENT_NAME_MONTHTEXT, months[Integer.parseInt(date.substring(4, 6)) - 1]);
		intent.putExtra(ViewUtil.INTENT_NAME_YEARTEXT, dailyView.getYear());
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
	 * Shows the day's saved files in its cell, then runs after.
	 */
	public void saveData(DailyView dailyView, Runnable after) {
		dailyView.loadLocalData();
		if (after != null) {
			after.run();
		}
	}

	public void updateReloadButtonEnability(boolean enable) {
		for (int i = 0; i < PAGE_COUNT && m_viewPager != null; i++) {
			CalendarLayout layout = getCalendarLayout(i);
			if (layout != null) {
				layout.changeReloadButtonEnability(enable);
			}
		}
	}

	public void reload() {
		loadServerData();
	}

	public void loadServerData() {
	}

	public void reloadAttributes(Runnable after) {
		if (after != null) {
			after.run();
		}
	}

	public void saveAllContentsToServer() {
	}

	public void deleteAllContentsFromServer(Runnable after) {
		if (after != null) {
			after.run();
		}
	}

	public static String encodePermissionKey(String permissionKey) {
		return CryptoUtil.encryptBASE64String(permissionKey, PERMISSION_CRYPT_KEY);
	}

	public void setPassKey(String passKey) {
		m_passKey = passKey;
	}

	// パスキーが共有元の権限キーと一致すれば書き込み可
	public void checkPermission() {
		String permissionKey = m_sharingInfo == null ? null : (String)m_sharingInfo.get("permissionKey");
		m_isMyView = m_passKey != null && permissionKey != null && m_passKey.equals(encodePermissionKey(permissionKey));
	}

	// 共有情報
	private File getSharingInfoPath() {
		return new File(getRootPath(), SHARING_INFO);
	}

	public void readSharingInfo() {
		m_sharingInfo = new PListUtil(getSharingInfoPath());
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
		m_title = name;
		writeSharingInfo();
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
		return getMainActivity().getUserId_2();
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
