package com.zenvitec.palu.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

/**
 * Base of the app's menu dialogs: a title-less dialog shown through showDialog.
 */
public abstract class AbsDialogFragment extends DialogFragment {
	protected int gravity = Gravity.CENTER;
	// dialogのインスタンス
	protected Dialog m_dialog = null;
	// set when the dialog was closed from one of its own rows
	protected boolean dismissFlag = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		m_dialog = super.onCreateDialog(savedInstanceState);
		m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_dialog.getWindow().setGravity(gravity);
		return m_dialog;
	}

	/**
	 * ダイアログの表示
	 */
	public void showDialog(Activity activity) {
		String tag = getClass().getSimpleName();
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		Fragment prev = activity.getFragmentManager().findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		show(ft, tag);
	}

	/**
	 * A dialog closed from one of its own rows may already have shown the next dialog, whose back
	 * stack entry lies above this one: only this fragment is removed then, so the next one stays.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dismissFlag && getFragmentManager() != null) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			return;
		}
		super.onDismiss(dialog);
	}

	public boolean isShowing() {
		return m_dialog != null && m_dialog.isShowing();
	}
}
