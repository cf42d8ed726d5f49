/*
 * Fills a table of image cells with stamp pictures read from the app's assets, and makes each cell
 * add its stamp to the drawing screen when a touch ends. init needs the rows and their ImageView
 * cells to exist already, because file i goes into row i / column count, cell i % column count.
 * The decoded bitmaps and their views are kept in two lists, index for index, so that clearImages
 * can detach and recycle them together. containStamp checks a key against the file list that init
 * stored.
 */
package com.zenvitec.palu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenvitec.palu.util.TaskUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StampTable extends TableLayout {

	protected Context		m_context;
	protected String[]	m_files;
    LayoutInflater m_inflater;
    /**
     * viewlist and bmplist grow together, so entry i of each comes from the same asset file.
     */
    List<ImageView> viewlist = new ArrayList<ImageView>();
    List<Bitmap> bmplist = new ArrayList<Bitmap>();
	
	public StampTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getMaxItemCount() {
		// Capacity is rows times the cells in the first row; for example, 3 rows of 4 cells give
		// 12.
		return this.getChildCount() * _getColumnCount();
	}
	
	private int _getColumnCount() {
		View child = getChildAt(0);
		// When there are no rows, or the first child is not a ViewGroup, getChildAt gives null or
		// a plain view, and the count falls back to 1.
		return (child instanceof ViewGroup)?
						((ViewGroup) child).getChildCount():
						1;
	}

	public void init(final String[] files) {
		m_files = files;

        final Activity act = TaskUtil.getInstance().getCurrentActivity();
        // With no current activity, only m_files is set and no cells get images.
        if ( act == null) {
        	return;
        }

        m_inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		int column = _getColumnCount();
		for(int i = 0; i < files.length; ++i) {
			int ix = i % column;
			// With 4 columns, file 6 lands in row 1, cell 2.
			TableRow row = (TableRow) getChildAt(i / column);
			InputStream    is = null;
			
			// ファイルからstampの名前を割り出す。filekeyとして持っておく。
			String parts[] = files[i].split(java.io.File.separator);
			// The key is the last path segment without ".png" and without a leading "P", so
			// "dir/Pcat.png" gives "cat".
			String name = parts[parts.length-1];
			name = name.replace(".png", "");
			
			// 先頭がPの場合は、先頭のPを削除する。
			if(name.startsWith("P")) {
				name = name.substring(1);
			}
			final String filekey = name;
			
			try {
		        is = act.getResources().getAssets().open(files[i]);
		        Bitmap	bmp = BitmapFactory.decodeStream(is);
		        ImageView iv = (ImageView) row.getChildAt(ix);
		        iv.setImageBitmap(bmp);
		        
		        //	スタンプごとのタッチリスナを設定する。
		        OnTouchListener sListener = new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// ACTION_UP以外は何もせずに消費する。
						if (event.getAction() != MotionEvent.ACTION_UP)
							return true;

						// お絵描き画面にスタンプを追加する。
						DrawActivity drawActivity = (DrawActivity)act;
						// The current activity is cast to DrawActivity, so the table is meant to
						// sit on that screen.
						drawActivity.addStamp(filekey);
						return false;
					}
				};
		        iv.setOnTouchListener(sListener);
	            
		        // 後で開放をするため、登録をしておく
		        viewlist.add(iv);
		        bmplist.add(bmp);
			} catch (IOException e) {
				// A file that fails to open or read is skipped, and the loop goes on with the next
				// cell.
				e.printStackTrace();
			} finally {
				try {
					// Any exception from close is ignored, including when open failed and is is
					// still null.
					is.close();
				} catch (Exception e) {
				}
			}
		}
    }

	// 本スタンプテーブルに利用しているImageView, Bitmapの解放
	public void clearImages() {
        for(int i=0; i < viewlist.size(); i++) {
        	ImageView img = viewlist.get(i);
        	img.setImageDrawable(null);
        	Bitmap bit = bmplist.get(i);
        	bit.recycle();
        }
	}

	// 指定されたスタンプが、自分のスタンプリストに存在するかどうか
	public boolean containStamp(String targetKey) {
		String[] files = m_files;
		for(String file : files) {
			// This is a substring match on the full asset path, so "cat" matches "dir/Pcat.png".
			if(file.contains(targetKey)) {
				return true;
			}
		}
		return false;
	}
}
