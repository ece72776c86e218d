package com.daldalia.huohupubnet.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.daldalia.huohupubnet.R;

import c.c.a.c_2;

/**
 * The four int values are fixed constants for this implementation of c_2.
 */
public class SetGuide implements c_2 {
    @Override
    public int a(){
        return 4;
    }
    @Override
    public int b(){
        return -20;
    }
    @Override
    public int c(){
        return 1;
    }
    @Override
    public int d(){
        return 48;
    }
    @Override
    public View a(LayoutInflater layoutInflater){
        // Inflated with a null parent, so the layout is not attached to any container.
        LinearLayout layout =(LinearLayout) layoutInflater.inflate(R.layout.layer_guide_set,null);
        return layout;
    }
}
