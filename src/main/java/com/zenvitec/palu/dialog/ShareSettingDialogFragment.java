/*
 * Runs the sharing dialog for the current MainActivity frame. It reads the frame's sharing
 * property list, shows or hides the full-access invite area and the sharing checkbox, and enables
 * the two invite buttons only while "sharing" is true. Ticking the checkbox asks for confirmation,
 * saves "sharing" and uploads to the server; unticking asks again, saves false and deletes server
 * data, then dismisses the dialog once deletion finishes. An invite button runs startMailIntent,
 * getInvitationUrl, shortenUrlForMail and formatInvitationText to fill a raw template and hand an
 * HTML mail to a chooser, with bButtonUnable blocking repeated taps meanwhile.
 */
package com.zenvitec.palu.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenvitec.palu.MainActivity;
import com.zenvitec.palu.MainFrame;
import com.zenvitec.palu.R;
import com.zenvitec.palu.util.FileUtil;
import com.zenvitec.palu.util.PListUtil;
import com.zenvitec.palu.util.TaskUtil;
import com.zenvitec.palu.util.ViewUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.tools.ant.util.FileUtils;

public class ShareSettingDialogFragment extends AbsDialogFragment {
    protected int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    protected boolean bFullScreen = true;

    /**
     * Set to true once a checkbox tap finds an existing sharing file, before the user answers the
     * confirmation, so a cancelled change still leaves it true.
     */
    boolean bSettingChanged = false;
    View m_content = null;
    View inviteReadonlyButton = null;
    View inviteWritableButton = null;
    TextView writableEmailText = null;
    TextView writableConfText = null;
    TextView readonlyEmailText = null;
    TextView readonlyConfText = null;
    LinearLayout chkRow = null;
    TextView chkTitle = null;

    /**
     * Holds the keys "sharing", "sharingName" and "permissionKey". It is fetched again from the
     * current frame in onCreateView, in the checkbox handler and in getInvitationUrl, so each of
     * these works on the frame that is current at that moment.
     */
    PListUtil m_sharing = null; // Sharing情報

    public static ShareSettingDialogFragment newInstance() {        
        ShareSettingDialogFragment frag = new ShareSettingDialogFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(R.layout.sharing_dialog,container);
        MainFrame frame = null;
        final Activity act = TaskUtil.getInstance().getCurrentActivity();
        // If the current activity is not a MainActivity, the bare layout is returned with no
        // listeners attached, so the close and invite buttons do nothing.
        if(act == null || !(act instanceof MainActivity)) {
            // 共有できない
            return m_content;
        }

        m_sharing = ((MainActivity) act).getCurrentFrame().getSharingInfo();
        if(act instanceof MainActivity) {
            frame = ((MainActivity) act).getCurrentFrame();
        }

        // Besides dismissing, the close button sets the inherited dismissFlag, the same way
        // onDismiss does.
        m_content.findViewById(R.id.cmd_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dialog.dismiss();
                dismissFlag = true;
            }
        });

        inviteReadonlyButton = m_content.findViewById(R.id.invite_readonly_email);
        inviteWritableButton = m_content.findViewById(R.id.invite_writable_email);
        // Taps are ignored while bButtonUnable is true. startMailIntent sets it at once, so a
        // second tap during the permission check or the mail chooser has no effect. The read-only
        // button passes true and the writable one passes false.
        inviteReadonlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bButtonUnable) {
                    return;
                }
                startMailIntent(true);
            }
        });

        inviteWritableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bButtonUnable) {
                    return;
                }
                startMailIntent(false);
            }
        });

        writableEmailText = (TextView)m_content.findViewById(R.id.invite_writable_email_text);
        writableConfText = (TextView)m_content.findViewById(R.id.invite_writable_email_conf_text);
        readonlyEmailText = (TextView)m_content.findViewById(R.id.invite_readonly_email_text);
        readonlyConfText = (TextView)m_content.findViewById(R.id.invite_readonly_email_conf_text);


        TextView faTitle = (TextView)m_content.findViewById(R.id.invite_fullaccess_title);
        LinearLayout faAreaLayout = (LinearLayout)m_content.findViewById(R.id.invite_writable_area);
        // The full-access (writable) area and its title appear only for the user's own view. For
        // any other view, only read-only invitations can be sent.
        if(!frame.isMyView()) {
            // 自分のビューでない時にはフルアクセスの選択肢を見せない。
            faAreaLayout.setVisibility(View.GONE);
            faTitle.setVisibility(View.GONE);
        } else {
            faAreaLayout.setVisibility(View.VISIBLE);
            faTitle.setVisibility(View.VISIBLE);
        }

        chkRow = (LinearLayout)m_content.findViewById(R.id.share_check_row);
        chkTitle = ((TextView)m_content.findViewById(R.id.share_check_title));

        // A missing "sharing" key counts as false, so the invite buttons start disabled and grey.
        boolean sharing = m_sharing.getBoolean("sharing", false);
        updateInvitationButtons(sharing, act);
        // With a reference id, the checkbox row and title are hidden and sharing cannot be toggled
        // here. The invite buttons still follow the stored "sharing" value.
        if(frame.getReferenceId() != null) {
            // Reference mode ならチェックボックスと説明の非表示
            chkRow.setVisibility(View.GONE);
            chkTitle.setVisibility(View.GONE);
        } else {
            // チェック状態にする。
            CheckBox chk = (CheckBox)m_content.findViewById(R.id.checkbox1);
            chk.setChecked(sharing);
            // Upload and server deletion use the frame captured when the view was built. The
            // sharing info, in contrast, is fetched again at tap time, so the two can come from
            // different frames if the current frame changed in between.
            final MainFrame currentFrame = frame;
            chk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Sharing info is read again at click time, so the change goes to the frame
                    // that is current when tapped. When no sharing file exists yet, nothing is
                    // written and the checkbox is put back.
                    m_sharing = ((MainActivity) act).getCurrentFrame().getSharingInfo();
                    if(m_sharing == null || !m_sharing.exists()) {
                        // 共有情報がまだ無いので何もしない
                        ((CheckBox) v).setChecked(!((CheckBox) v).isChecked());
                        return;
                    }
                    bSettingChanged = true;
                    // The click listener runs after the checkbox has toggled, so isChecked() is
                    // the new state: true means the user has just ticked it and wants to start
                    // sharing.
                    if (((CheckBox) v).isChecked()) {
                        // まだ共有を開始していなかった時
                        showShareConfirmDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On confirmation, the flag is saved before the buttons are
                                // enabled and the upload starts. Any other button puts the
                                // checkbox back to unticked.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // 共有開始
                                    m_sharing.put("sharing", true);
                                    m_sharing.saveAtomically();
                                    updateInvitationButtons(true, act);
                                    // アップロードを開始
                                    startUpload(currentFrame, m_sharing);
                                } else {
                                    // キャンセル
                                    ((CheckBox) v).setChecked(false);
                                    dialog.dismiss();
                                }
                            }
                        });
                    } else {
                        // 共有開始してたのを解除してた時
                        showStopShareConfirmDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On confirmation, the flag is cleared both in the saved property
                                // list and on the current frame, the buttons are greyed, and
                                // deleteServerData later dismisses this whole dialog. Cancelling
                                // re-ticks the checkbox.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // 共有解除 情報を初期化し、サーバーのデータを全削除
                                    m_sharing.put("sharing", false);
                                    m_sharing.saveAtomically(); //共有情報保存
                                    if (act instanceof MainActivity) {
                                        ((MainActivity) act).getCurrentFrame().setSharing(false);
                                    }
                                    updateInvitationButtons(false, act);
                                    deleteServerData( currentFrame );

                                } else {
                                    // キャンセル
                                    ((CheckBox) v).setChecked(true);
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }
            });
        }
        return m_content;
    }

    /**
     * The temporary HTML mail file is removed only if it exists. The dialog is then dismissed
     * directly and dismissFlag is set, without calling the superclass onDismiss.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // 招待本文の一時ファイルを削除
        File mailHtmlTmpPath = FileUtil.getMailHtmlTmpPath(TaskUtil.getInstance().getCurrentActivity());
        if(mailHtmlTmpPath.exists()) {
            FileUtils.delete(mailHtmlTmpPath);
        }

        m_dialog.dismiss();
        dismissFlag = true;
    }


    /**
     * Keeps the enabled state and the text colour of all four invite labels in step. Enabled
     * labels take a colour state list resource; disabled labels take a fixed grey.
     */
    private void updateInvitationButtons(boolean sharing, final Context context) {
        if(sharing) {
            // 共有開始したあとはメール出せるようにする。
            inviteReadonlyButton.setEnabled(true);
            inviteWritableButton.setEnabled(true);
            ColorStateList cs = ContextCompat.getColorStateList(context, R.color.setting_button_text);
            writableEmailText.setTextColor(cs);
            writableConfText.setTextColor(cs);
            readonlyEmailText.setTextColor(cs);
            readonlyConfText.setTextColor(cs);

        } else {
            inviteReadonlyButton.setEnabled(false);
            inviteWritableButton.setEnabled(false);
            int dColor = getResources().getColor(R.color.gray);
            writableEmailText.setTextColor(dColor);
            writableConfText.setTextColor(dColor);
            readonlyEmailText.setTextColor(dColor);
            readonlyConfText.setTextColor(dColor);
        }
    }

    /**
     * 共有解除ダイアログ
     * @param clickListener
     */
    protected void showStopShareConfirmDialog(final DialogInterface.OnClickListener clickListener) {
		// Both confirmation dialogs differ only in their title and message resources. The caller's
		// listener alone decides what happens on each button.
		Context context = m_dialog.getContext();
        ViewUtil.showSelectDialog(context, R.string.confirm_stop_sharing, R.string.stop_sharing_message, clickListener );
	}

    /**
     * 共有開始ダイアログ
     * @param clickListener
     */
    private void showShareConfirmDialog(final DialogInterface.OnClickListener clickListener) {
        Context context = m_dialog.getContext();
        ViewUtil.showSelectDialog(context, R.string.confirm_start_sharing, R.string.confirm_upload, clickListener );
    }

    /**
     * 招待URL生成
     * @param act
     * @return
     */
    private String getInvitationUrl(final Activity act, boolean readOnly) {
        // Reads the sharing info and calendar id from the current frame, so any activity passed in
        // must be a MainActivity.
        MainFrame currentFrame = ((MainActivity) act).getCurrentFrame();
        m_sharing = currentFrame.getSharingInfo();
        String calID = currentFrame.getCalId();
        String lang = Locale.getDefault().getLanguage();

        // 招待URL
        Resources res = act.getResources();
        // Placeholders are filled in order. Name and calendar id are URL-encoded, and language is
        // the bare code such as "en". [#P###] becomes ";pass=<encoded key>" for writable
        // invitations and is empty for read-only ones.
        String invite = res.getString(R.string.invite_url);
        // Any exception, for example a missing "sharingName" making URLEncoder.encode fail, ends
        // the replacements early. The string is then returned with the remaining placeholders
        // still in it.
        try {
            invite = invite.replace("[#D###]", "calendar.example");
            invite = invite.replace("[#N###]", URLEncoder.encode((String) m_sharing.get("sharingName"), "UTF-8"));
            invite = invite.replace("[#S###]", res.getString(R.string.calSchemeRelease));
            // Writable invites get ";pass=" plus the encoded permission key, formatted with
            // Locale.US so the output does not depend on the device locale.
            invite = invite.replace("[#P###]", (readOnly) ? "" : String.format(Locale.US, ";pass=%s", MainFrame.encodePermissionKey((String) m_sharing.get("permissionKey"))));
            invite = invite.replace("[#I###]", URLEncoder.encode(calID, "UTF-8"));
            invite = invite.replace("[#L###]", lang);
        } catch (Exception e) {
            // OK
        }
        return invite;
    }


    /**
     * 招待用のメールのインテントを投げる
     *
     * readOnly/writable共通の処理
     */
    public void startMailIntent(boolean bReadOnly) {
        // The guard is raised before the permission check, so it also covers the time the
        // permission prompt is open.
        bButtonUnable = true;

        // Invite文言
        final Activity act = TaskUtil.getInstance().getCurrentActivity();
        // Below API 33 (TIRAMISU), sending needs WRITE_EXTERNAL_STORAGE. The request code tells
        // read-only (9) from writable (8). If the check fails, the guard is lowered and the user
        // has to tap again.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
            // 外部ストレージ書き込みのパーミッションを確認
            int nRequestCode = bReadOnly ? 9 : 8;
            if (!ViewUtil.checkPermission(act, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, nRequestCode)) {
                bButtonUnable = false;
                // WRITE_EXTERNAL_STORAGEのパーミッションを取得できないのにやっちゃダメ！
                return;
            }
        }

        MainFrame currentFrame = ((MainActivity) act).getCurrentFrame();
		String sharingName = currentFrame.getSharingName();
        String calID = currentFrame.getCalId();
        // The calendar id, sharing name and read-only flag travel as a string array. The flag
        // becomes "true" or "false" and is parsed back in shortenUrlForMail.
        String invite = getInvitationUrl(act, bReadOnly);
        shortenUrlForMail(invite, new String[]{calID, sharingName, String.valueOf(bReadOnly)});
    }

	/**
	 * Simple HTML strings to CharSequence.
	 *
	 * @param text HTML string to decode.
	 * @return Decoded HTML string.
	 */
	public static CharSequence fromHtml(String text){
        // lang属性が含まれている場合は特殊文字列に変換
        text = text.replace("lang", "[#L###]");

        // Every "lang" in the text, inside tags or not, is masked before parsing and restored
        // afterwards. Any "[#L###]" already present also comes back as "lang".
        Spanned spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        // toString() drops all spans, so the caller gets plain text even though the return type is
        // CharSequence.
        String result = spanned.toString();

        // 特殊文字列を元に戻す
        result =result.replace("[#L###]", "lang");

        return result;
    }


    /**
     * 招待文言読み出し
     * @param res
     * @param resId
     * @return
     */
    private static String getInvitationText(Resources res, int resId) {
		// Reads the whole raw resource as UTF-8, one line at a time, and appends "\n" after every
		// line. For example, "a\r\nb" becomes "a\nb\n". On an IOException the error is logged and
		// whatever was read so far is returned.
		StringBuilder ret = new StringBuilder();
		InputStream	inputStream = res.openRawResource(resId);
		BufferedReader bufferedReader = null;
		String line;

		try {
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream,"UTF8"));
			while ( (line = bufferedReader.readLine()) != null ) {
				ret.append(line).append("\n");
			}

		} catch (IOException e) {
			Log.e("Palu", e.toString());
		} finally {
			// Closing the BufferedReader also closes the wrapped resource stream.
			if (bufferedReader != null) {
				try {bufferedReader.close();}catch (IOException e) {

				}
			}
		}

		return ret.toString();
	}


    /**
     * 招待文言組み立て
     * @param res
     * @param resId
     * @param sURL 招待URL
     * @return
     */
    private static String formatInvitationText(Resources res, int resId, String sURL, String sharingname, String calid, boolean bReadOnlyMode) {
		//招待文言取得
		String invitation = getInvitationText(res, resId);
		// Each replace swaps every occurrence. "[#S###]" cannot match inside "[#SURL###]" because
		// the fourth characters differ ('#' vs 'U'), so the order of these two calls does not
		// matter. The sharing name is inserted as is, not URL-encoded as it is in the link.
		invitation = invitation.replace("[#N###]", sharingname);
		invitation = invitation.replace("[#S###]", res.getString(R.string.calSchemeRelease));
		invitation = invitation.replace("[#D###]", "calendar.example");
		invitation = invitation.replace("[#R###]", bReadOnlyMode ? res.getString(R.string.readonly) : res.getString(R.string.readonly_or_editable));
		invitation = invitation.replace("[#I###]", calid);
		invitation = invitation.replace("[#SURL###]", sURL);
		return invitation;
	}

    /**
     * Blocks the invite buttons while an invitation is being prepared. It is cleared only by a
     * failed permission check or by a null result from the mail chooser.
     */
    boolean bButtonUnable = false;
    /**
     * 招待URL付きのメールインテントを投げる（URLの短縮化はしない）
     * @param longUrl
     */
    public void shortenUrlForMail(String longUrl, String[] longUrlarg) {
        String calID = longUrlarg[0];
        String sharingName = longUrlarg[1];
        boolean bReadOnly = Boolean.parseBoolean(longUrlarg[2]);
        Activity currentActivity = TaskUtil.getInstance().getCurrentActivity();
        Resources res = currentActivity.getResources();
        String shortUrl = longUrl; // 短縮化せずに呼び出してみる。

        // Invitation
        String invite = formatInvitationText(res, R.raw.invitation, shortUrl, sharingName, calID, bReadOnly);

        // メール送信インテント
        String subject = res.getString(R.string.invitation_title).replace("%@",sharingName);
        // The type is "text/html", but EXTRA_TEXT receives the plain text produced by fromHtml.
        // The subject replaces "%@" in the title resource with the sharing name.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        CharSequence htmlBody =fromHtml(invite);
        intent.putExtra(Intent.EXTRA_TEXT, htmlBody);
        // Request code 14 routes the chooser's result back to onActivityResult in this fragment.
        startActivityForResult(Intent.createChooser(intent, "Email:"), 14); // リクエストコード 14
    }

    /**
     * メール送信時のインテントResult時の処理
     * @param requestCode request code.
     * @param resultCode result code.
     * @param data intent data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a null result clears the guard. A non-null result leaves both invite buttons
        // ignoring taps until this fragment builds a new one.
        if(data==null) {
            // ここに来るときは送信前に閉じたときとはず。
            bButtonUnable = false;
        }
    }

    /**
     * サーバー上のデータを削除する。
     */
    private void deleteServerData(MainFrame frame) {
        // サーバー上にすでにある共有データを削除
        final Dialog dlg = m_dialog;
        // The dialog reference is copied before the call, so the completion callback dismisses the
        // dialog that was showing when deletion began.
        frame.deleteAllContentsFromServer(new Runnable() {
            @Override
            public void run() {
                dlg.dismiss();
            }
        });
    }

    private void startUpload(MainFrame frame, PListUtil sharing) {
        // Unlike deleteServerData, the upload does not close the dialog; the user can send
        // invitations right away.
        frame.saveAllContentsToServer();
    }


    /**
     * Looks up a child of the inflated layout, so it works only after onCreateView has run.
     */
    public View getView(int resId) {
        return m_content.findViewById(resId);
    }
}
