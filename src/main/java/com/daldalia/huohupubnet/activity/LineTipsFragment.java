/*
 * Shows the line-choosing tips string in a scrollable text view built in code, with no layout
 * file.
 */
package com.daldalia.huohupubnet.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daldalia.huohupubnet.R;

/**
 * 主界面第 2 页：选线技巧。
 */
public class LineTipsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tips = new TextView(getContext());
        // Padding is in pixels and the text size in scaled sp, the units these two calls take.
        tips.setPadding(32, 32, 32, 32);
        tips.setTextSize(15);
        tips.setText(R.string.main_linetips);
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(tips);
        return scrollView;
    }
}
