/*
 * A tab in the calendar tab strip, bound to a calendar id and a title. init finds the title text,
 * colors it dark gray for the default calendar and orange otherwise, and routes clicks to
 * onTabClick. setHighlight swaps the background and records whether the tab is selected. That flag
 * decides what a click does: an unselected tab asks the current MainActivity to create its
 * MainFrame if needed and select it, and the selected tab opens that calendar's settings.
 */
package com.zenvitec.palu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.palu.util.TaskUtil;

public class PaluTab extends LinearLayout {
    String m_calId;
    String m_title;
    TextView m_tv;

    private boolean m_bSelected = false;

    public PaluTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity act, String id, String title, boolean bDefault) {
        m_calId = id;
        m_title = title;

        // The tab's children must already be inflated, since the title view is looked up here.
        m_tv = (TextView) this.findViewById(R.id.tab_title);
        m_tv.setText(m_title);

        if (bDefault) {
        	m_tv.setTextColor(getResources().getColor(R.color.darkGray));
        } else {
            m_tv.setTextColor(getResources().getColor(R.color.orange));
        }

        this.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // clicked
                onTabClick();
            }
        });

    }

    public void changeTitle(String title_str) {
        m_tv.setText(title_str);
    }

    public void changeRoot(String cal_id) {
        // Only the id changes; the displayed title needs changeTitle.
        m_calId = cal_id;
    }

    public void setHighlight(boolean bHighlight) {
        if (bHighlight) {
            this.setBackgroundResource(R.drawable.tab_selected);
            m_bSelected = true;
        } else {
            this.setBackgroundResource(R.drawable.tab_noselected);
            // m_bSelected is changed only here and decides whether a click switches calendars or
            // opens settings.
            m_bSelected = false;
        }
    }

    private void onTabClick() {
        Activity act = TaskUtil.getInstance().getCurrentActivity();
        // Clicks are ignored unless the current activity is a MainActivity.
        if (act == null || act instanceof MainActivity == false) {
            return;
        }
        MainActivity mainAct = (MainActivity)act;

        if (!m_bSelected) {
            // 非アクティブのタブをクリックした場合

            // 動作中はページの切り替えを行わない
            if (mainAct.isPageScrolling()) {
                // Switching is refused while pages are scrolling, so the tap is simply lost.
                return;
            }

            MainFrame mainFrame = mainAct.getMainFrame(m_calId);
            // The frame for this calendar is created and added on its first selection.
            if (mainFrame == null) {
                // MainFrameがない場合はまず作成して追加
                mainFrame = mainAct.getNewMainFrame(m_calId);
                mainAct.addMainFrame(mainFrame, m_calId);
            }

            // タブの見た目を切り替え
            mainAct.selectTag(m_calId);

        } else {
            // アクティブのタブをクリックした場合
            // 設定メニューを表示
            mainAct.showCalendarSettings(m_calId);
            return;
        }
    }
}
