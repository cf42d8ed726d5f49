/*
 * Offers three photo commands for the drawing screen: take a picture, pick one from the album, or
 * remove the background photo. The buttons are wired only if the current activity is a
 * DrawActivity when the view is built; otherwise the menu is returned with no listeners. Each
 * listener passes its own button to the matching DrawActivity method.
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
 * カメラ起動のコマンドを出すダイアログ
 */
public class CameraDialogFragment extends AbsDialogFragment {
	protected int gravity = Gravity.RIGHT | Gravity.TOP;
	
	public static CameraDialogFragment newInstance(String param) {
		CameraDialogFragment frag = new CameraDialogFragment();
		Bundle args = new Bundle();
		args.putString("parameter", param);
		frag.setArguments(args);

		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity mainAct = TaskUtil.getInstance().getCurrentActivity();
		
		// レイアウトの取り込み
		View v = inflater.inflate(R.layout.camera_dialog, null);
		
		if (mainAct != null && mainAct instanceof DrawActivity) {
			// カメラ起動
			final View cameraBtn = v.findViewById(R.id.menu_startcamera);
			cameraBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((DrawActivity)TaskUtil.getInstance().getCurrentActivity()).startCamera(cameraBtn);
					CameraDialogFragment.this.dismiss();
				}
			});
			
			// ライブラリ選択
			final View albumBtn = v.findViewById(R.id.menu_fromalbum);
			albumBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Unlike the other two buttons, this one checks the activity again. If it is
					// no longer a DrawActivity, the album is not opened and the dialog is not
					// dismissed.
					Activity act = TaskUtil.getInstance().getCurrentActivity();
					if(act!=null && act instanceof DrawActivity) {
						((DrawActivity)act).openAlbum(albumBtn);
						CameraDialogFragment.this.dismiss();
					}
				}
			});
			
			// 画像の削除
			final View delBtn = v.findViewById(R.id.menu_deletephoto);
			delBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((DrawActivity)TaskUtil.getInstance().getCurrentActivity()).removeBackgroundPhoto(delBtn);
					CameraDialogFragment.this.dismiss();
				}
			});
			
		}
		return v;
	}
}
