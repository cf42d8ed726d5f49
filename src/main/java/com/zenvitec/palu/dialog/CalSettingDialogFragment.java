/*
 * Offers settings for one calendar: renaming it, opening its share settings, or deleting it.
 * newInstance packs the name and id into the arguments, which onCreateView and onDismiss read
 * back; both act only when the current activity is a MainActivity. A rename goes through
 * MainActivity.changeCalName, both from the share settings command and on dismissal. Each time it
 * runs only if the edited text is non-empty and differs from the current frame's sharing name.
 */
package com.zenvitec.palu.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.palu.MainActivity;
import com.zenvitec.palu.MainFrame;
import com.zenvitec.palu.R;
import com.zenvitec.palu.util.TaskUtil;

import java.util.Map;

/**
 * カレンダー設定のダイアログ
 */
public class CalSettingDialogFragment extends AbsDialogFragment {
	private EditText	m_edit	= null;
	
	protected int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	
	public static CalSettingDialogFragment newInstance(String calName, String calId) {
		CalSettingDialogFragment frag = new CalSettingDialogFragment();
		Bundle args = new Bundle();
		args.putString("org_name", calName);
		args.putString("cal_id", calId);
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// 引数の取得
		final String calName= getArguments().getString("org_name");
		final String calId	= getArguments().getString("cal_id");
		
		View v = inflater.inflate(R.layout.cal_setting_dialog, container);
		
		// カレンダー名の設定
		m_edit  = (EditText)v.findViewById(R.id.cal_name);
		m_edit.setText(calName);
		
		// 削除＆名前変更ができないカレンダーには「カレンダー名変更」が出ないようにする
		final View titleView = v.findViewById(R.id.change_calname_title);
		final View inputView = v.findViewById(R.id.change_calname_input);
		Activity act = TaskUtil.getInstance().getCurrentActivity();
		if (act != null && act instanceof MainActivity) {
			MainActivity main = (MainActivity)act;
			Map cData = main.findFromCalendarList(calId);
			// The rename fields stay visible when the id is not in the calendar list or its entry
			// has myCalendar true; a found entry without that flag hides them. If the activity is
			// not a MainActivity, the layout's own visibility is kept.
			if (cData == null || MainActivity.getBoolean(cData, "myCalendar", false)==true) {
				titleView.setVisibility(View.VISIBLE);
				inputView.setVisibility(View.VISIBLE);
			} else {
				titleView.setVisibility(View.GONE);
				inputView.setVisibility(View.GONE);
			}
		}
		
		// 共有設定の処理
		TextView shareSetting = (TextView)v.findViewById(R.id.menu_sharesetting);
		shareSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity act = TaskUtil.getInstance().getCurrentActivity();
				if (act != null && act instanceof MainActivity) {
					String name = m_edit.getText().toString();
					MainActivity main = (MainActivity)act;
					MainFrame currentFrame = main.getCurrentFrame();
					// The text is compared with the current frame's sharing name, not with the
					// calName argument. With sharing name Work, typing Work changes nothing, while
					// typing Home calls changeCalName(calId, "Home") before the share screen
					// opens.
					if (name != null && name.length() > 0 && !(currentFrame.getSharingName().equals(name))) {
						main.changeCalName(calId, name);
					}
					main.gotoShareSettings();
					m_dialog.dismiss();
					dismissFlag = true;
				}
			}
		});
		
		// カレンダーの削除
		TextView delCal = (TextView)v.findViewById(R.id.menu_delete_calendar);
		delCal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity act = TaskUtil.getInstance().getCurrentActivity();
				if (act != null && act instanceof MainActivity) {
					MainActivity main = (MainActivity)act;
					// Removal is delegated to queryRemoveTab with only the id, and the dialog
					// closes right after the call.
					main.queryRemoveTab(calId);
					m_dialog.dismiss();
					dismissFlag = true;
				}
			}
		});
		
		return v;
	}
	
	@Override
	public void onDismiss (DialogInterface dialog) {
		final String calId	= getArguments().getString("cal_id");
		
		Activity act = TaskUtil.getInstance().getCurrentActivity();
		
		if (act != null && act instanceof MainActivity) {
			MainActivity main = (MainActivity)act;
			MainFrame currentFrame = main.getCurrentFrame();
			// m_edit is set in onCreateView, so this relies on the view having been created before
			// the dialog is dismissed.
			String name = m_edit.getText().toString();
			if (name != null && name.length() > 0 && !(currentFrame.getSharingName().equals(name))) {
				main.changeCalName(calId, name);
			}
		}
		super.onDismiss(dialog);
	}

}
