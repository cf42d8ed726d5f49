// Small working replacement for the AppIntro library (not served here), with just the members
// PaluIntro calls: an Activity that shows the added slides one at a time, a Next button to the
// following slide, and on the last slide a Done button that calls onDonePressed().
package com.github.paolorotolo.appintro;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends Activity {
	private final List<Fragment> m_slides = new ArrayList<Fragment>();
	private int m_current = -1;
	private boolean m_showSkip = true;
	private boolean m_showDone = true;
	private FrameLayout m_container;
	private View m_separator;
	private LinearLayout m_bar;
	private Button m_skip;
	private Button m_next;
	private Button m_done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		m_container = new FrameLayout(this);
		m_container.setId(View.generateViewId());
		root.addView(m_container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		m_separator = new View(this);
		m_separator.setBackgroundColor(Color.LTGRAY);
		root.addView(m_separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		m_bar = new LinearLayout(this);
		m_bar.setBackgroundColor(Color.DKGRAY);
		m_skip = barButton("SKIP");
		m_skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSkipPressed();
			}
		});
		m_next = barButton("NEXT");
		m_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSlide(m_current + 1);
			}
		});
		m_done = barButton("DONE");
		m_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDonePressed();
			}
		});
		root.addView(m_bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	private Button barButton(String text) {
		Button b = new Button(this);
		b.setText(text);
		b.setTextColor(Color.WHITE);
		b.setBackgroundColor(Color.TRANSPARENT);
		m_bar.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		return b;
	}

	public void addSlide(Fragment fragment) {
		m_slides.add(fragment);
		if (m_current < 0) {
			showSlide(0);
		}
		updateButtons();
	}

	/**
	 * Slides change here only through the Next button, whereas the AppIntro library shows them in
	 * a ViewPager that also moves on swipes.
	 */
	private void showSlide(int index) {
		if (index < 0 || index >= m_slides.size()) {
			return;
		}
		m_current = index;
		getFragmentManager().beginTransaction().replace(m_container.getId(), m_slides.get(index)).commit();
		updateButtons();
	}

	private void updateButtons() {
		boolean last = m_current == m_slides.size() - 1;
		m_skip.setVisibility(m_showSkip ? View.VISIBLE : View.INVISIBLE);
		m_next.setVisibility(last ? View.GONE : View.VISIBLE);
		m_done.setVisibility(last && m_showDone ? View.VISIBLE : View.GONE);
	}

	public void setBarColor(int color) {
		m_bar.setBackgroundColor(color);
	}

	public void setSeparatorColor(int color) {
		m_separator.setBackgroundColor(color);
	}

	public void showStatusBar(boolean show) {
		if (show) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void showSkipButton(boolean show) {
		m_showSkip = show;
		updateButtons();
	}

	public void showDoneButton(boolean show) {
		m_showDone = show;
		updateButtons();
	}

	public void onSkipPressed() {
		onDonePressed();
	}

	public void onDonePressed() {
		finish();
	}
}
