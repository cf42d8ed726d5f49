/*
 * Shows one calendar month: a header with month and year titles, a weekday row, settings,
 * add-calendar and reload buttons, and a GridView of day cells. init(year, month, calId) must run
 * first; it stores the zero-based month, year and calendar id, fills the titles, and finds the
 * grid and reload button. setupAdapter then sizes the cells from the view size and fills the grid
 * with a DailyItemAdapter bound to the MainFrame registered for that calendar id. Every click
 * handler looks up the current activity through TaskUtil and acts only when it is a MainActivity.
 */
package com.zenvitec.palu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.palu.util.TaskUtil;
import com.zenvitec.palu.util.ViewUtil;

import java.util.List;

// カレンダー部分
public class CalendarLayout  extends LinearLayout {
    GridView m_daygrid = null;
    DailyItemAdapter m_adapter = null;
    /**
     * Stay at -1 until init supplies the year and the zero-based month.
     */
    int m_year = -1;
    int m_month = -1;
    LinearLayout m_weektitle = null;
    LinearLayout m_headerarea = null;
    MainFrame m_mainFrame = null;
    private String m_calId = null;
    Context m_context = null;
    ImageView m_btn_doReload = null;
    public CalendarLayout(Context context,AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
    }
    public int getYear()
    {
        return m_year;
    }
    public int getMonth()
    {
        return m_month;
    }
    // 曜日ヘッダーをセットする。
    public void setWeekTitle()
    {
        // 月曜から始まるかどうかを調べる。
        Activity act = TaskUtil.getInstance().getCurrentActivity();
        // Sunday-first order is the default whenever the current activity is not a MainActivity.
        boolean isMondayStart = false;
        if( act != null && (act instanceof MainActivity)) {
            isMondayStart = ((MainActivity)act).isMondayStart();
        }

        m_headerarea = (LinearLayout)findViewById(R.id.header_area);
        m_weektitle = (LinearLayout)findViewById(R.id.weektitle);
        String[] weeks = m_context.getResources().getStringArray(R.array.week_names);
        int FCOLOR = m_context.getResources().getColor(R.color.darkGray);
        // Labels are rewritten only when the header has exactly as many children as week_names has
        // entries; otherwise the header keeps whatever text it had.
        if( m_weektitle != null && m_weektitle.getChildCount() == weeks.length ) {
            for( int i = 0 ; i < m_weektitle.getChildCount() ; ++i ) {
                TextView w = (TextView)m_weektitle.getChildAt(i);
                // With 7 children and a Monday start, child i shows weeks[i+1], so child 0 shows
                // weeks[1], child 5 shows weeks[6] in blue, and child 6 wraps round to weeks[0] in
                // red. With a Sunday start, child i shows weeks[i], with the first in red and the
                // last in blue.
                if( isMondayStart ) {
                    if( i == m_weektitle.getChildCount()-1 ) {
                        w.setText(weeks[0]);
                        w.setTextColor(0xFFFF0000);
                    } else {
                        w.setText(weeks[i+1]);
                        if( i == m_weektitle.getChildCount()-2 ) {
                            w.setTextColor(0xFF0000FF);
                        } else {
                            w.setTextColor(FCOLOR);
                        }
                    }
                } else {
                    w.setText(weeks[i]);
                    if( i == 0 ) {
                        w.setTextColor(0xFFFF0000);
                    } else {
                        if( i == m_weektitle.getChildCount()-1 ) {
                            w.setTextColor(0xFF0000FF);
                        } else {
                            w.setTextColor(FCOLOR);
                        }
                    }
                }
            }
        }
    }
    public void setMonthTitle(int month)
    {
        TextView c = (TextView)findViewById(R.id.monthText);
        // The month is zero-based, so month 0 is shown as 1.
        c.setText(Integer.toString(month+1));
    }
    public void setYearMonthTitle(int year,int month,String[] monthStr)
    {
        TextView c = (TextView)findViewById(R.id.yearMonthText);
        // monthStr is indexed by the zero-based month, and the year follows after a space.
        c.setText(monthStr[month] + " " + Integer.toString(year));
        c.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = TaskUtil.getInstance().getCurrentActivity();
                if( act != null && (act instanceof MainActivity)) {
                    MainActivity ma = (MainActivity) act;
                    // ページスクロール中はタッチ無効
                    if( ma.isPageScrolling() )
                        return;
                    MainFrame mainFrame = ma.getMainFrame(m_calId);
                    mainFrame.gotoThisMonthPage();
                }
            }
        });
    }

    // ヘッダーの高さを返す。
    public int getHeaderHeight()
    {
        // m_headerarea is found in setWeekTitle, so this needs init (or setWeekTitle) to have run
        // first.
        return m_headerarea.getHeight();
    }
    public void init(int year,int month,String calId)
    {
        // カレンダーの年月情報の初期化
        String[] month_str = m_context.getResources().getStringArray(R.array.month_names);
        // These must be set before the title and adapter steps below, because those steps read the
        // stored values.
        m_calId = calId;
        m_month = month;
        m_year = year;
        // タイトル部に月を設置
        setMonthTitle(m_month);
        setYearMonthTitle(m_year,m_month,month_str);
        // 曜日タイトルを設置
        setWeekTitle();
        // デイリーセルを格納しているテーブル
        m_daygrid = (GridView)findViewById(R.id.daygrid);
        // 設定ボタン
        ImageView btn_sys= (ImageView) findViewById(R.id.btn_systemsetting);
        btn_sys.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = TaskUtil.getInstance().getCurrentActivity();
                if( act != null && (act instanceof MainActivity)) {
                    MainActivity ma = (MainActivity) act;
                    ma.gotoSettings(v);
                }
            }
        });
        // カレンダー追加ボタン
        ImageView btn_addcal= (ImageView) findViewById(R.id.btn_addcalendar);
        btn_addcal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = TaskUtil.getInstance().getCurrentActivity();
                if( act != null && (act instanceof MainActivity)) {
                    MainActivity ma = (MainActivity) act;
                    ma.addCalendar(v);
                }
            }
        });
        // リロードボタン
        m_btn_doReload = (ImageView) findViewById(R.id.btn_doreload);
        m_btn_doReload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = TaskUtil.getInstance().getCurrentActivity();
                if( act != null && (act instanceof MainActivity)) {
                    MainActivity ma = (MainActivity) act;
                    ma.doReload(v);
                }
            }
        });
        // The reload icon starts in step with the activity's server state; setupAdapter later
        // decides whether the button is shown at all.
        Activity act = TaskUtil.getInstance().getCurrentActivity();
        if( act != null && (act instanceof MainActivity)) {
            MainActivity ma = (MainActivity) act;
            changeReloadButtonEnability(ma.getServerActive());  // リロードボタンの状態を変更する。
        }
    }

    public void setupAdapter(boolean loadServerData) {
        // Uses the view's current size, which is 0 before the first layout pass and would give
        // negative cell sizes.
        setupAdapter(getWidth(), getHeight(), loadServerData);
    }

    public void setupAdapter(int width, int height, boolean loadServerData) {
        // Needs init to have run first, since m_daygrid is found there.
        Activity act = TaskUtil.getInstance().getCurrentActivity();
        if( act == null || !(act instanceof MainActivity))
            return;

        // The old adapter is detached first, so if either early return below fires, the grid is
        // left empty rather than showing the old month.
        if (m_daygrid.getAdapter() != null) {
            m_daygrid.setAdapter(null);
        }

        // 行間、列間のスペースを引いて、セル数で割る
        float colWidth = (width - ViewUtil.convertDp2Px(6.0f, m_context)) / 7.0f;
        float rowHeight = (height - ViewUtil.convertDp2Px(7.0f, m_context)) / 7.0f;

        MainActivity ctx = (MainActivity) act;
        // 登録済みのメインフレームを取得する。
        m_mainFrame = ctx.getMainFrame(m_calId);
        // Nothing more is set up when no MainFrame is registered under m_calId.
        if( m_mainFrame == null )
            return;

        // リロードボタンの可視非可視を設定
        changeReloadButtonVisibility(m_mainFrame.isSharing());

        // デイリーセルをgridviewに設定する。
        m_adapter = new DailyItemAdapter(act);
        m_adapter.init(m_mainFrame, m_year, m_month, colWidth, rowHeight, ctx.isMondayStart());
        m_daygrid.setAdapter(m_adapter);

        // Relabels the header so it follows the same isMondayStart value just passed to the
        // adapter.
        setWeekTitle();
        // 共有中ならサーバーのデータを読み込む
        if( loadServerData && m_mainFrame.isSharing() ) {
            m_mainFrame.loadServerData();
        }

        invalidate();
    }
    // リロードボタンの表示・非表示
    public void changeReloadButtonVisibility(boolean visible)
    {
        if( visible == false ) {
            // GONE also removes the button's space from the layout, unlike INVISIBLE.
            m_btn_doReload.setVisibility(View.GONE);
        } else {
            m_btn_doReload.setVisibility(View.VISIBLE);
        }
    }
    // リロードボタンの有効・無効
    public void changeReloadButtonEnability(boolean enable)
    {
        if( enable == false ) {
            // Only the icon changes; the click listener stays, so a tap still reaches doReload.
            m_btn_doReload.setImageResource(R.drawable.no_reload_icon); // リロードボタン無効
        } else {
            m_btn_doReload.setImageResource(R.drawable.icon_reload); // リロードボタン有効
        }
    }

    // カレンダデータを格納しているテーブルを返す。
    public GridView getGridView()
    {
        return m_daygrid;
    }
    // DailyViewを返す。
    public DailyView getDailyViewAt(int position)
    {
        // Reads from the adapter, so it needs setupAdapter to have succeeded first.
        return (DailyView)m_adapter.getItem(position);
    }
    // DailyViewの個数を返す。
    public int getDailyViewCount()
    {
        // The count comes from the grid, which takes it from whatever adapter is currently
        // attached.
        return m_daygrid.getCount();
    }

    public String getCalId() {
        return m_calId;
    }

    public void setCalId(String calId) {
        // Only the stored id changes; the new id takes effect at the next setupAdapter or title
        // click.
        m_calId = calId;
    }

    // アイテムのビューのリストを返す。
    public List<DailyView> getDailyViewList()
    {
        return m_adapter.getViewlist();
    }
}
