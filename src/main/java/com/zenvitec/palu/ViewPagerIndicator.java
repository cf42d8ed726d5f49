/*
 * Draws page dots in a centred horizontal row. setCount and setResource each rebuild all the dots,
 * using the given image or, when the resource is 0, a dark grey oval. setCurrentPosition makes one
 * dot opaque and dims the rest.
 */
package com.zenvitec.palu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvitec.palu.util.ViewUtil;

/**
 * A row of dots, one per page; the current page's dot is opaque, the others faint.
 */
public class ViewPagerIndicator extends LinearLayout {
	private int m_resId = 0;
	private int m_count = 0;
	private int m_position = 0;

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setResource(int resId) {
		m_resId = resId;
		rebuild();
	}

	public void setCount(int count) {
		m_count = count;
		rebuild();
	}

	public void setCurrentPosition(int position) {
		m_position = position;
		// A position outside 0 to count - 1 leaves every dot at 0.3 alpha.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setAlpha(i == m_position ? 1.0f : 0.3f);
		}
	}

	private void rebuild() {
		removeAllViews();
		// Each dot is 8 dp square, with half that size as margin on each side, so neighbouring
		// dots sit one dot-width apart.
		int size = (int)ViewUtil.convertDp2Px(8, getContext());
		for (int i = 0; i < m_count; i++) {
			ImageView dot = new ImageView(getContext());
			if (m_resId != 0) {
				dot.setImageResource(m_resId);
			} else {
				GradientDrawable d = new GradientDrawable();
				d.setShape(GradientDrawable.OVAL);
				d.setColor(Color.DKGRAY);
				dot.setImageDrawable(d);
			}
			LayoutParams lp = new LayoutParams(size, size);
			lp.setMargins(size / 2, 0, size / 2, 0);
			addView(dot, lp);
		}
		// Reapplies the stored position, so dots rebuilt after setCount or setResource keep their
		// highlight.
		setCurrentPosition(m_position);
	}
}
