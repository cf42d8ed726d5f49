/*
 * Shows a web page, whose URL comes from the fragment arguments, in a frameless dialog placed at
 * the bottom of the screen. showDialog removes any fragment tagged "webview" and adds the
 * transaction to the back stack, so only one such dialog exists and the back key closes it.
 * onCreateDialog keeps the dialog in m_dialog so the back button in the layout can dismiss it.
 * onCreateView sets up the WebView for overview mode, wide viewport and built-in zoom, and loads
 * the URL.
 */
package com.zenvitec.palu.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvitec.palu.R;
import com.zenvitec.palu.util.TaskUtil;

public class WebViewFragment extends DialogFragment {
    WebView m_webView;
    protected int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    protected boolean bFullScreen = true;
    // dialogのインスタンス
    protected Dialog m_dialog = null;
    
    public static WebViewFragment newInstance(String url) {
        WebViewFragment f = new WebViewFragment();

        // 表示するURLを引数で渡す
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);

        return f;
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		m_dialog = super.onCreateDialog(savedInstanceState);
		// The no-title feature must be requested before the dialog's content is set, which is why
		// it is done here, before the view is attached.
		m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 画面下に出す。
		m_dialog.getWindow().setGravity(gravity);
		return m_dialog;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }
    /**
     * ダイアログの表示
     *
     */
    public void showDialog(Activity activity) {

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag("webview");
        // Removing the old fragment and showing the new one happen in the same transaction, so the
        // two never appear together.
        if (prev != null)    ft.remove(prev);
        // バックキーでダイアログを閉じる
        ft.addToBackStack(null);
        show(ft, "webview");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.palu_webview,container);
        view.findViewById(R.id.cmd_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_dialog.dismiss();
            }
        });

        TaskUtil.getInstance().getCurrentActivity();
        final WebView webView = (WebView)view.findViewById(R.id.webView1);
        m_webView = webView;
        // A plain WebViewClient makes followed links load inside this WebView instead of handing
        // them to an external browser.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        // WebViewの画面ロード時に表示するズーム率を設定する
        settings.setLoadWithOverviewMode(true);
        // viewportの指定を有効にする
        settings.setUseWideViewPort(true);
        
        Bundle args = getArguments();
        // The URL must have been supplied through newInstance; it is loaded once, when the view is
        // created.
        String url = args.getString("url");
        webView.loadUrl(url);

        //webViewがズームコントロールを利用できるようにします。
        settings.setBuiltInZoomControls(true);
        
        return view;
    }
}
