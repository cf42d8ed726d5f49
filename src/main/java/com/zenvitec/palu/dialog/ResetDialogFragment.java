/*
 * Offers two commands for the drawing screen, clear every stroke or cancel, each forwarded to the
 * current DrawActivity before the dialog dismisses itself. Listeners are attached only if the
 * current activity is a DrawActivity when the view is built; otherwise both buttons do nothing.
 */
package com.zenvitec.palu.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.palu.DrawActivity;
import com.zenvitec.palu.R;
import com.zenvitec.palu.util.TaskUtil;

/**
 * 書き込みリセットコマンドを出すダイアログ
 */
public class ResetDialogFragment extends AbsDialogFragment {
	
	protected int gravity = Gravity.RIGHT | Gravity.TOP;
	
	public static ResetDialogFragment newInstance(String param) {
		ResetDialogFragment frag = new ResetDialogFragment();
		Bundle args = new Bundle();
		args.putString("parameter", param);
		frag.setArguments(args);

		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity mainAct = TaskUtil.getInstance().getCurrentActivity();
		
		// レイアウトの取り込み
		View v = inflater.inflate(R.layout.reset_dialog, null);
		
		if (mainAct != null && mainAct instanceof DrawActivity) {
			// 全て消す
			View delbtn = v.findViewById(R.id.menu_clearstrokes);
			delbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((DrawActivity)TaskUtil.getInstance().getCurrentActivity()).clearAllStrokes();
					ResetDialogFragment.this.dismiss();
				}
			});
			
			// キャンセル
			final View cancelbtn = v.findViewById(R.id.menu_cancelstrokes);
			cancelbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((DrawActivity)TaskUtil.getInstance().getCurrentActivity()).onClickCancel(cancelbtn);
					ResetDialogFragment.this.dismiss();
				}
			});

		}
		return v;
	}
}
