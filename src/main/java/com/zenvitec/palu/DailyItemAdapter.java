/*
 * Builds all 42 day cells of one month page in advance and hands them to a grid. init inflates and
 * sizes every cell, then gives each one a date, a memo label or nothing, based on its position.
 * The adapter methods only return views already stored in m_viewlist, so init must run before the
 * grid asks for views.
 */
package com.zenvitec.palu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The day cells of one month page: blanks before the 1st, the days, the "A" and "B" memo cells
 * after the month's end, then blanks up to six weeks.
 */
public class DailyItemAdapter extends BaseAdapter {
	public static final int CELL_COUNT = 42;

	Activity m_activity;
	LayoutInflater m_inflater;
	List<DailyView> m_viewlist = new ArrayList<DailyView>();

	public DailyItemAdapter(Activity activity) {
		m_activity = activity;
		m_inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	// monthは0始まり
	public void init(MainFrame mainFrame, int year, int month, float colWidth, float rowHeight, boolean mondayStart) {
		m_viewlist.clear();
		Calendar first = Calendar.getInstance();
		first.clear();
		first.set(year, month, 1);
		// Number of blank cells before the 1st, counted from the first day of the week. For
		// example, a month starting on Sunday with mondayStart gives 1 - 2 = -1, which wraps to 6.
		int lead = first.get(Calendar.DAY_OF_WEEK) - (mondayStart ? Calendar.MONDAY : Calendar.SUNDAY);
		if (lead < 0) {
			lead += 7;
		}
		int dayMax = first.getActualMaximum(Calendar.DAY_OF_MONTH);
		String[] memos = { "A", "B" };
		for (int position = 0; position < CELL_COUNT; position++) {
			DailyView dv = (DailyView)m_inflater.inflate(R.layout.daily_cell, null);
			dv.setLayoutParams(new AbsListView.LayoutParams((int)colWidth, (int)rowHeight));
			// day counts from 1 at the first cell after the blanks. memo is 0 on the cell right
			// after the month's last day: with dayMax 30 and lead 6, position 36 is day 31, memo
			// 0, which gives "A".
			int day = position - lead + 1;
			int memo = day - dayMax - 1;
			if (day >= 1 && day <= dayMax) {
				Calendar cal = (Calendar)first.clone();
				cal.set(Calendar.DAY_OF_MONTH, day);
				dv.init(mainFrame, cal, colWidth, rowHeight, position);
			} else if (memo >= 0 && memo < memos.length) {
				dv.initMemo(mainFrame, first, memos[memo], colWidth, rowHeight, position);
			} else {
				// Leading and trailing blanks get a null date and count as empty cells.
				dv.init(mainFrame, null, colWidth, rowHeight, position);
			}
			m_viewlist.add(dv);
		}
	}

	@Override
	public int getCount() {
		return m_viewlist.size();
	}

	@Override
	public Object getItem(int position) {
		return m_viewlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the prebuilt cell and ignores convertView, so each position keeps its own view
		// and state.
		return m_viewlist.get(position);
	}

	public List<DailyView> getViewlist() {
		return m_viewlist;
	}
}
