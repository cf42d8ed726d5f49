/*
 * Shows stamp images as swipeable pages. init lists every image in each stamp asset folder, splits
 * each folder into pages no larger than a stamp table holds, and passes them to a horizontal
 * ViewPager2 whose adapter builds one StampTable per page. A page indicator follows the selected
 * page, and init reopens the page holding the stamp saved under LAST_STAMP. init looks up its
 * children by id, so it must run after they exist. slideIn and slideOut animate the view onto and
 * off the screen.
 */
package com.zenvitec.palu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zenvitec.palu.util.TaskUtil;
import com.zenvitec.palu.util.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StampCoverView extends LinearLayout{
	/**
	 * One entry per page, holding the asset paths of the stamps on it; init never puts more on a
	 * page than one table holds.
	 */
	private List<String[]> m_stampArrayList = new ArrayList<String[]>();
	int stampViewId = R.layout.stamp_table;
	ViewPager2 m_viewPager = null;
	LayoutInflater m_inflater = null;

	public StampCoverView(Context context) {
		super(context);
		m_context = context;
	}

	public StampCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
	}

	protected Context m_context;

	/**
	 * Does nothing when there is no current activity; otherwise it empties the page list before
	 * rebuilding it.
	 */
	protected void init(){
		Activity act = TaskUtil.getInstance().getCurrentActivity();
		if(act == null)	return;

		m_stampArrayList.clear();

		m_inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		m_viewPager = (ViewPager2)findViewById(R.id.stamppager);

		StampPagerAdapter adapter = new StampPagerAdapter(m_context);
		m_viewPager.setAdapter(adapter);
		m_viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
		m_viewPager.setOffscreenPageLimit(2);

		String[] fileNames = ViewUtil.getStampFolderList(act);

		AssetManager assets = m_context.getResources().getAssets();
		// This table is inflated only to learn how many stamps one page holds and is never added
		// to the view.
		StampTable table = (StampTable)m_inflater.inflate(stampViewId, null);
		int stampItemNum = table.getMaxItemCount();

		for (String filePath : fileNames) {
			try {
				String[] files = assets.list(filePath);

				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						// Prefixes the folder so each entry is a full asset path, both for the
						// table and for the LAST_STAMP lookup.
						files[i] = filePath + File.separator + files[i];
					}

					// 1ページに収まらない場合はページ単位に分割する
					if(files.length <= stampItemNum) {
						m_stampArrayList.add(files);
					}
					else {
						// Example: 23 files at 10 per page give slices starting at 0, 10 and 20,
						// with lengths 10, 10 and 3; exactly 10 files take the single-page branch
						// above.
						for(int iSegment = 0; iSegment < files.length; iSegment += stampItemNum) {
							String[] slice = new String[Math.min(stampItemNum, files.length - iSegment)];
							System.arraycopy(files,  iSegment,  slice, 0, slice.length);
							m_stampArrayList.add(slice);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		ViewPagerIndicator indicator = (ViewPagerIndicator)findViewById(R.id.indicator);
		// The adapter reads m_stampArrayList directly, so the page count is already final at this
		// point.
		indicator.setCount(adapter.getItemCount());

		m_viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				indicator.setCurrentPosition(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		adapter.notifyDataSetChanged();

		// 以前のカテゴリを選択・表示した状態にする。
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		final String LAST_STAMP = "LAST_STAMP";
		String lastStamp = prefs.getString(LAST_STAMP, null);

		// スタンプ画像ファイル名->カテゴリ名逆引き
		if(lastStamp != null) {
			// Picks the first page that has a path containing the saved value; because the match
			// is on a substring, an earlier page with a similar name wins. With no match the pager
			// stays on its first page.
			int iPrev = -1;
			for (int iGroup = 0; iGroup < m_stampArrayList.size(); ++iGroup) {
				String[] group = m_stampArrayList.get(iGroup);
				for (String filePath : group) {
					if (filePath.contains(lastStamp)) {
						iPrev = iGroup;
						break;
					}
				}
				if(iPrev >= 0){
					break;
				}
			}
			if(iPrev >= 0){
				m_viewPager.setCurrentItem(iPrev);
			}
		}
	}

	/**
	 * Slides in along the screen's long axis by the difference of the two sides in dp. Example:
	 * 1080x1920 pixels at density 3 is 360x640 dp, so in portrait the view starts 280 units up and
	 * moves to 0. In landscape the offset is horizontal, and in any other orientation both offsets
	 * are 0.
	 */
	public void slideIn( Activity act ){
		DisplayMetrics metrics = act.getResources( ).getDisplayMetrics( );
		final float mapW = metrics.heightPixels / metrics.density;
		final float mapH = metrics.widthPixels / metrics.density;
		int ori = ViewUtil.getScreenOrientation( act );
		float lenX = Math.abs( mapW - mapH );
		if( ori != Configuration.ORIENTATION_LANDSCAPE ){
			lenX = 0;
		}
		float lenY = Math.abs( mapW - mapH );
		if( ori != Configuration.ORIENTATION_PORTRAIT ){
			lenY = 0;
		}
		TranslateAnimation ani = new TranslateAnimation( -lenX, 0, -lenY, 0 );
		ani.setDuration( 500 );
		ani.setFillBefore( true );		// ANIMATIONはアニメーションを始める前に適用するか
		ani.setAnimationListener( new Animation.AnimationListener( ) {
			@Override
			public void onAnimationStart( Animation animation ){
				// The view is made visible only when the animation starts.
				StampCoverView.this.setVisibility( View.VISIBLE );
			}

			@Override
			public void onAnimationEnd( Animation animation ){}

			@Override
			public void onAnimationRepeat( Animation animation ){}
		} );
		startAnimation( ani );
	}	// slideIn( act )

	public void slideOut( Activity act ){
		DisplayMetrics metrics = act.getResources( ).getDisplayMetrics( );
		final float mapW = metrics.heightPixels / metrics.density;
		final float mapH = metrics.widthPixels / metrics.density;
		int ori = ViewUtil.getScreenOrientation( act );
		float lenX = Math.abs( mapW - mapH );
		if( ori != Configuration.ORIENTATION_LANDSCAPE ){
			lenX = 0;
		}
		float lenY = Math.abs( mapW - mapH );
		if( ori != Configuration.ORIENTATION_PORTRAIT ){
			lenY = 0;
		}
		// Moves out by twice the slideIn offset, toward the side it came from, then hides the view
		// with INVISIBLE, so it keeps its layout space.
		TranslateAnimation ani = new TranslateAnimation( 0, -lenX * 2, 0, -lenY * 2 );
		ani.setDuration( 500 );
		ani.setAnimationListener( new Animation.AnimationListener( ) {
			@Override
			public void onAnimationStart( Animation animation ){}

			@Override
			public void onAnimationEnd( Animation animation ){
				setVisibility( View.INVISIBLE );
			}

			@Override
			public void onAnimationRepeat( Animation animation ){}
		} );
		startAnimation( ani );
	}	// slideOut( act )

	/**
	 * Each position is one page of m_stampArrayList, read from the outer view when the page is
	 * bound.
	 */
	class StampPagerAdapter extends RecyclerView.Adapter<StampViewHolder> {
		Context m_Context;
		public StampPagerAdapter(Context context) {
			m_Context = context;
		}
		@NonNull
		@Override
		public StampViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// ViewPager2 requires each page to fill the pager, so the page gets MATCH_PARENT in
			// both directions.
			LinearLayout layout = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.stamp_container, parent, false);
			layout.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
			return new StampViewHolder(layout);
		}

		@Override
		public void onBindViewHolder(@NonNull StampViewHolder holder, int position) {
			LinearLayout layout = holder.layout;

			// ページごとにスタンプテーブルを作る
			StampTable table = (StampTable)LayoutInflater.from(layout.getContext()).inflate(stampViewId, layout, false);
			ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			table.setLayoutParams(lp);
			table.init(m_stampArrayList.get(position));
			// a recycled page drops the table it showed before
			layout.removeAllViews();
			layout.addView(table, lp);
		}

		@Override
		public int getItemCount() {
			return m_stampArrayList.size();
		}
	}

	class StampViewHolder extends RecyclerView.ViewHolder{
		LinearLayout layout;
		public StampViewHolder(View itemView) {
			super(itemView);
			layout = (LinearLayout)itemView;
		}
	}

	/**
	 * Console check of the page splitting, printing each page's items as row and column for a grid
	 * 5 wide. Example: 12 names at 10 per page give pages of 10 and 2, and item j = 7 prints as
	 * r1c2.
	 */
	public static void main(String[] args){
		String files[] = new String[] {"aaa", "bbb", "ccc", "ddd", "eee", "fff", "ggg", "hhh", "iii", "jjj", "kkk", "lll"};

		int stampItemNum = 10;
		List<String[]> m_s = new ArrayList<String[]>();
		for(int iSegment = 0; iSegment <= files.length; iSegment += stampItemNum) {
			String[] slice = new String[Math.min(stampItemNum,  files.length - iSegment)];
			System.arraycopy(files,  iSegment,  slice, 0, slice.length);
			m_s.add(slice);
		}
		int c = 5;
		for(int i = 0; i < m_s.size(); ++i){
			System.out.println("------------- " + i + " --------------");
			String[] line = m_s.get(i);
			for(int j = 0; j < line.length; ++j){
				int idx = j % c;
				int n = j / c;
				System.out.println("r" + n + "c" + idx + " : " + line[j]);
			}
		}
	}
}
