/*
 * Hosts a horizontally swiped ViewPager2 of four color palette pages, each holding six color
 * buttons, together with a page indicator. Static tables map each page to its button view IDs, and
 * each button ID to a ColorButton with its images and pen color. init builds the pager inside the
 * first child view, wires the indicator, and restores the saved PEN_COLOR and PEN_MODE
 * preferences. Each time a page binds, the adapter inflates that page, marks the saved button (or
 * the page's first button) as selected, and records the container by page index so
 * getCurrentButtonList can return the buttons shown on the current page.
 */
package com.zenvitec.palu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zenvitec.palu.util.TaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// カラーボタンの配置View

public class ColorPaletteView extends LinearLayout {

    /**
     * Four pages by six buttons; row i lists the button IDs found in the layout at
     * m_paletteViewIds[i].
     */
    static final int[][] m_btn_resIds = new int[4][6];
    /**
     * Static, so it is shared by every instance and filled once by the static block; each key is a
     * button's view ID.
     */
    static Map<Integer,ColorButton> m_buttonMap = new HashMap<Integer,ColorButton>();
    LayoutInflater m_inflater = null;

    ViewPager2 m_viewPager = null;
    ViewPagerIndicator m_indicator = null;

    /**
     * -1 means no saved color; the bind code treats any value above 0 as a saved button ID.
     */
    private int m_savedColorButton = -1;
    /**
     * Read from PEN_MODE in init and only handed back through getSavedPenButton.
     */
    private int m_savedPenButton = -1;

    protected Context m_context = null;

    static {
        // ページごとの色ボタンのID
        m_btn_resIds[0] = new int[] { R.id.col1_1, R.id.col1_2, R.id.col1_3, R.id.col1_4, R.id.col1_5, R.id.col1_6 };
        // Each row replaces the array preallocated by the declaration with that page's six IDs.
        m_btn_resIds[1] = new int[] { R.id.col2_1, R.id.col2_2, R.id.col2_3, R.id.col2_4, R.id.col2_5, R.id.col2_6 };
        m_btn_resIds[2] = new int[] { R.id.col3_1, R.id.col3_2, R.id.col3_3, R.id.col3_4, R.id.col3_5, R.id.col3_6 };
        m_btn_resIds[3] = new int[] { R.id.col4_1, R.id.col4_2, R.id.col4_3, R.id.col4_4, R.id.col4_5, R.id.col4_6 };

        // ボタンIDと画像・ペンの色の対応
        m_buttonMap.put(new Integer(m_btn_resIds[0][0]),new ColorButton(R.drawable.button_col1_1,
                R.drawable.button_col1_1_selected,"#000000"));
        // Registers all 24 buttons, four rows of six; the pen color is stored as a "#rrggbb"
        // string for the drawing code to use.
        m_buttonMap.put(new Integer(m_btn_resIds[0][1]),new ColorButton(R.drawable.button_col1_2,
                R.drawable.button_col1_2_selected,"#f7f7f7"));
        m_buttonMap.put(new Integer(m_btn_resIds[0][2]),new ColorButton(R.drawable.button_col1_3,
                R.drawable.button_col1_3_selected,"#ed3624"));
        m_buttonMap.put(new Integer(m_btn_resIds[0][3]),new ColorButton(R.drawable.button_col1_4,
                R.drawable.button_col1_4_selected,"#0170ff"));
        m_buttonMap.put(new Integer(m_btn_resIds[0][4]),new ColorButton(R.drawable.button_col1_5,
                R.drawable.button_col1_5_selected,"#60b946"));
        m_buttonMap.put(new Integer(m_btn_resIds[0][5]),new ColorButton(R.drawable.button_col1_6,
                R.drawable.button_col1_6_selected,"#fef654"));
        m_buttonMap.put(new Integer(m_btn_resIds[1][0]),new ColorButton(R.drawable.button_col2_1,
                R.drawable.button_col2_1_selected,"#B4DFE4"));
        m_buttonMap.put(new Integer(m_btn_resIds[1][1]),new ColorButton(R.drawable.button_col2_2,
                R.drawable.button_col2_2_selected,"#80CDE9"));
        m_buttonMap.put(new Integer(m_btn_resIds[1][2]),new ColorButton(R.drawable.button_col2_3,
                R.drawable.button_col2_3_selected,"#F7F2B5"));
        m_buttonMap.put(new Integer(m_btn_resIds[1][3]),new ColorButton(R.drawable.button_col2_4,
                R.drawable.button_col2_4_selected,"#DAEAF8"));
        m_buttonMap.put(new Integer(m_btn_resIds[1][4]),new ColorButton(R.drawable.button_col2_5,
                R.drawable.button_col2_5_selected,"#F2E4F0"));
        m_buttonMap.put(new Integer(m_btn_resIds[1][5]),new ColorButton(R.drawable.button_col2_6,
                R.drawable.button_col2_6_selected,"#FEFEFB"));
        m_buttonMap.put(new Integer(m_btn_resIds[2][0]),new ColorButton(R.drawable.button_col3_1,
                R.drawable.button_col3_1_selected,"#E584A1"));
        m_buttonMap.put(new Integer(m_btn_resIds[2][1]),new ColorButton(R.drawable.button_col3_2,
                R.drawable.button_col3_2_selected,"#C2AED3"));
        m_buttonMap.put(new Integer(m_btn_resIds[2][2]),new ColorButton(R.drawable.button_col3_3,
                R.drawable.button_col3_3_selected,"#F5B2AF"));
        m_buttonMap.put(new Integer(m_btn_resIds[2][3]),new ColorButton(R.drawable.button_col3_4,
                R.drawable.button_col3_4_selected,"#DCE22F"));
        m_buttonMap.put(new Integer(m_btn_resIds[2][4]),new ColorButton(R.drawable.button_col3_5,
                R.drawable.button_col3_5_selected,"#F0A571"));
        m_buttonMap.put(new Integer(m_btn_resIds[2][5]),new ColorButton(R.drawable.button_col3_6,
                R.drawable.button_col3_6_selected,"#C86D44"));
        m_buttonMap.put(new Integer(m_btn_resIds[3][0]),new ColorButton(R.drawable.button_col4_1,
                R.drawable.button_col4_1_selected,"#CD1327"));
        m_buttonMap.put(new Integer(m_btn_resIds[3][1]),new ColorButton(R.drawable.button_col4_2,
                R.drawable.button_col4_2_selected,"#E0D420"));
        m_buttonMap.put(new Integer(m_btn_resIds[3][2]),new ColorButton(R.drawable.button_col4_3,
                R.drawable.button_col4_3_selected,"#003894"));
        m_buttonMap.put(new Integer(m_btn_resIds[3][3]),new ColorButton(R.drawable.button_col4_4,
                R.drawable.button_col4_4_selected,"#102448"));
        m_buttonMap.put(new Integer(m_btn_resIds[3][4]),new ColorButton(R.drawable.button_col4_5,
                R.drawable.button_col4_5_selected,"#4E7247"));
        m_buttonMap.put(new Integer(m_btn_resIds[3][5]),new ColorButton(R.drawable.button_col4_6,
                R.drawable.button_col4_6_selected,"#B5B5B6"));
    }
    /**
     * Page layouts in page order; the page count, and so the pager's item count, is this array's
     * length.
     */
    private static int[] m_paletteViewIds = new int[] {
            R.layout.color_palette_1,
            R.layout.color_palette_2,
            R.layout.color_palette_3,
            R.layout.color_palette_4
    };
    class PaletteViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;

        public PaletteViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView;
        }
    }

    class ColorPagerAdapter extends RecyclerView.Adapter<PaletteViewHolder> {

        /**
         * The context is accepted but not used.
         */
        public ColorPagerAdapter(Context context) {
        }

        @Override
        public PaletteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.palette_container, parent, false);

            // The container fills the page; setMargins takes pixels, so the 10 top and 5 bottom
            // margins are not scaled by density.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(params);

            // The margin params copy the MATCH_PARENT size from params and replace them as the
            // container's layout params.
            ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(params);
            mp.setMargins(0, 10, 0, 5);
            layout.setLayoutParams(mp);

            PaletteViewHolder holder = new PaletteViewHolder(layout);
            return holder;
        }

        @Override
        public int getItemCount() {
            return m_paletteViewIds.length;
        }

        @Override
        public void onBindViewHolder(PaletteViewHolder holder, int position) {
            LinearLayout layout = holder.layout;
            LinearLayout palette = (LinearLayout)LayoutInflater.from(layout.getContext())
                    .inflate(m_paletteViewIds[position], layout, false);
            // Each bind inflates a fresh palette into the emptied container. The container is
            // recorded by page, and no longer under the page it showed before, so
            // getCurrentButtonList can search the buttons on screen.
            layout.removeAllViews();
            m_paletteList.values().remove(layout);
            layout.addView(palette,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            m_paletteList.put(new Integer(position), layout);
            // The saved button is looked up on every page. For example, if the saved button sits
            // on page 2, binding page 0 finds no such view, so page 0 shows no highlighted button;
            // without a saved button, each page highlights its own first button.
            int btn_resId;
            if( m_savedColorButton > 0 ) {
                btn_resId = m_savedColorButton;
            } else {
                btn_resId = m_btn_resIds[position][0];
            }
            ColorButton cb = m_buttonMap.get(new Integer(btn_resId));
            Button b = (Button)palette.findViewById(btn_resId);
            if( b != null ) {
                b.setBackgroundResource(cb._selectedResId);
                // When a saved color exists, binding its page also pushes that pen color to the
                // DrawActivity.
                if( m_savedColorButton > 0 ) {
                    Activity act = TaskUtil.getInstance().getCurrentActivity();
                    if( act != null && (act instanceof DrawActivity)) {
                        // ペンの色を設定
                        ((DrawActivity)act).setStrokeColor(cb);
                    }
                }
            }
        }
    }

    // 色ボタンの入っているレイアウトリスト
    private Map<Integer,LinearLayout> m_paletteList = new HashMap<Integer,LinearLayout>();

    public ColorPaletteView(Context context) {
        super(context);
        m_context = context;
    }
    public ColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
    }

    // 初期化する（カラーボタンの配置）
    protected void init()
    {
        // Without a current activity, no pager is built, and methods that use m_viewPager need it.
        Activity act = TaskUtil.getInstance().getCurrentActivity();
        if( act == null )
            return;

        // Clears containers recorded by an earlier init so they are not returned as buttons of the
        // new pager.
        m_paletteList.clear();
        m_inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        m_viewPager = new ViewPager2(act);
        // The first child must already exist and be a ViewGroup, so init has to run after the
        // layout is inflated.
        ViewGroup pagerParent = (ViewGroup) getChildAt(0);
        pagerParent.addView(m_viewPager,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ColorPagerAdapter adapter = new ColorPagerAdapter(m_context);
        m_viewPager.setAdapter(adapter);
        m_viewPager.setOrientation(RecyclerView.HORIZONTAL);

        // The indicator is looked up in the activity's view tree, not inside this view.
        m_indicator = (ViewPagerIndicator)act.findViewById(R.id.color_indicator);
        m_indicator.setResource(R.drawable.indicator_color);
        m_indicator.setCount(adapter.getItemCount());
        m_viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                m_indicator.setCurrentPosition(position);

                ((DrawActivity)act).resetButtons();
            }
        });

        // Both preferences hold a button view ID written as a decimal string; a non-numeric value
        // makes parseInt throw NumberFormatException.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);
        String s = preferences.getString("PEN_COLOR", null);
        if( s != null ) {
            m_savedColorButton = Integer.parseInt(s);
            // Moves the pager to the page that holds the saved button before that page is bound.
            selectSavedPalette(m_savedColorButton);
        }
        s = preferences.getString("PEN_MODE", null);
        if( s != null ) {
            m_savedPenButton = Integer.parseInt(s);
        }
    }
    public List<Button> getCurrentButtonList()
    {
        // The palette index comes from the pager's current page, which is also the row in
        // m_btn_resIds.
        int paletteNum = m_viewPager.getCurrentItem();
        List<Button> buttonList = new ArrayList<Button>();
        int[] paletButtonRes = m_btn_resIds[paletteNum];
        LinearLayout palette = m_paletteList.get(new Integer(paletteNum));
        if( palette == null ) {
            // 一度表示しないとまだ生成されていないので生成する
            palette = (LinearLayout)m_inflater.inflate(m_paletteViewIds[paletteNum], null);
        }
        // ボタン一覧を集める。
        for ( int res : paletButtonRes )
        {
            // IDs not present in the palette are skipped, so the list can be shorter than six.
            Button btn = (Button)palette.findViewById(res);
            if( btn != null ) {
                buttonList.add(btn);
            }
        }
        return buttonList;
    }
    // ViewPagerに保存されているカラーセットを選択する
    public void selectSavedPalette(int resId)
    {
        // For example, with resId equal to m_btn_resIds[2][3], the search stops at selectedPage 2
        // and the pager jumps there without animation; an ID found in no row leaves the pager
        // unchanged.
        int selectedPage = -1;
        // 選択されている resId の場所を探す。
        for( int i = 0 ; i < m_btn_resIds.length ; ++i ) {
            int[] ids = m_btn_resIds[i];
            for ( int id : ids )
            {
                if( id == resId ) {
                    selectedPage = i;
                    // This break leaves only the inner loop; the check below stops the outer one.
                    break;
                }
            }
            if( selectedPage >= 0 )
                break;
        }
        if( selectedPage < 0 )
            return;
        m_viewPager.setCurrentItem(selectedPage, false);
    }
    public int getSavedPenButton()
    {
        return m_savedPenButton;
    }
    public int getSavedColorButton()
    {
        return m_savedColorButton;
    }
    public void setSelectedColorButton(int id)
    {
        // Only the field changes: nothing is written to preferences and the pager does not move,
        // but later binds highlight this button and send its color to the DrawActivity.
        m_savedColorButton = id;
    }

    /**
     * A standalone console trace that splits 12 strings into pages of 10 laid out as 5 columns by
     * 2 rows.
     */
    public static void main(String[] args)
    {
        final int NUM_COLS = 5;
        final int NUM_ROWS = 2;

        String[] values = new String[] { "aaa", "bbb", "ccc" , "ddd" , "eee" , "fff" , "ggg" , "hhh", "iii", "jjj", "kkk", "lll" };
        List<String[]> valueList = new ArrayList<String[]>();
        // pageに分解する
        int len = values.length;
        // The loop runs while i <= len, so 12 values give a page of 10 and then a page of 2, while
        // a length that is a multiple of 10, such as 20, adds a final empty page.
        for( int i = 0 ; i <= len ; i += (NUM_ROWS*NUM_COLS)) {
            int pageLen = Math.min( NUM_ROWS*NUM_COLS, len-i);
            String[] pageData = new String[pageLen];
            System.arraycopy(values, i, pageData, 0,pageLen );
            valueList.add(pageData);
        }
        for( int page = 0 ; page < valueList.size() ; ++page ) {
            System.out.println("------------- " + page + " --------------");
            String[] ps = valueList.get(page);
            for( int v = 0 ; v < ps.length ; ++v ) {
                // Fills the page row by row: for example, v = 7 gives row 1, column 2.
                int col = v % NUM_COLS;
                int row = v / NUM_COLS;
                System.out.println("r" + row + "c" + col + " : " + ps[v]);
            }
        }
    }
}
