package com.daldalia.huohupubnet.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.daldalia.huohupubnet.R;

import c.c.a.c_2;

/**
 * The four int values are fixed constants for this implementation of c_2.
 */
public class ShowStatusGuide implements c_2 {
    @Override
    public int a(){
        return 4;
    }
    @Override
    public int b(){
        return 0;
    }
    @Override
    public int c(){
        return 10;
    }
    @Override
    public int d(){
        return 32;
    }
    @Override
    public View a(LayoutInflater layoutInflater){
        // Inflated with a null parent, so the layout is not attached and its root layout params
        // are not applied.
        LinearLayout layout =(LinearLayout) layoutInflater.inflate(R.layout.layer_guide_showstatus,null);
        return layout;
    }
}
