/*
 * One intro page that shows a layout. The layout resource id is kept in the fragment arguments, so
 * a fragment recreated by the system inflates the same layout.
 */
package com.zenvitec.palu.intro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One intro slide showing the layout it was made with.
 */
public class PaluIntroSlider extends Fragment {
    private static final String ARG_LAYOUT_ID = "layoutId";

    public static PaluIntroSlider newInstance(int layoutId) {
        PaluIntroSlider slider = new PaluIntroSlider();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutId);
        slider.setArguments(args);
        return slider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the container adds the view itself.
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT_ID), container, false);
    }
}
