/*
 * Shows an about screen as a frameless Holo Light dialog. onCreate sets the style, and
 * onCreateView inflates the layout and wires the close button. interactSettings then attaches
 * three links and fills in the version. The legal notices link opens a bundled HTML asset, while
 * the terms of service and privacy policy links open URLs taken from string resources. Each page
 * is shown in a WebViewFragment on the activity that was current when the view was built.
 */
package com.zenvitec.palu.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.palu.Config;
import com.zenvitec.palu.R;
import com.zenvitec.palu.util.TaskUtil;

/**
 * 「このアプリについて」ダイアログ
 */
public class AboutDialogFragment extends AbsDialogFragment {
	
	LinearLayout	m_legalNotices;
	LinearLayout	m_serviceUsage;
	LinearLayout	m_privacyPolicy;
	TextView		m_version;
	
	protected int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	protected boolean bFullScreen = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME drops the standard dialog frame, so the inflated layout supplies the
		// whole visible dialog, including its close command.
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All four fields below must be assigned before interactSettings runs, because it
		// dereferences each one.
		View v = inflater.inflate(R.layout.about_dialog, container);
		
		// 閉じる
		v.findViewById(R.id.cmd_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				m_dialog.dismiss();
			}
		});
		
		m_legalNotices  = (LinearLayout)v.findViewById(R.id.legal_notices);
		m_serviceUsage  = (LinearLayout)v.findViewById(R.id.service_usage);
		m_privacyPolicy  = (LinearLayout)v.findViewById(R.id.privacy_policy);
		m_version= (TextView)v.findViewById(R.id.version_code);
		interactSettings();
		
		return v;
	}
	
	protected void interactSettings() {
		// The activity is read once here and captured by all three listeners, so a later click
		// opens its page on this same activity and reads the URL strings from its resources.
		final Activity act = TaskUtil.getInstance().getCurrentActivity();
		m_legalNotices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewFragment f=WebViewFragment.newInstance("file:///android_asset/legalnotices.html");
				f.showDialog(act);
			}
		});
		m_serviceUsage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewFragment f=WebViewFragment.newInstance(act.getString(R.string.tos_url));
				f.showDialog(act);
			}
		});
		m_privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewFragment f=WebViewFragment.newInstance(act.getString(R.string.ppol_url));
				f.showDialog(act);
			}
		});
		
		// バージョン情報を入れる
		m_version.setText(Config.getVersionName(act));
	}
	
}
