/*
 * Returns four constant integers through c_2, differing from ChooseLineGuide only in b() and d(),
 * together with a view built from the layer_guide_connect layout; it keeps no state.
 */
package com.daldalia.huohupubnet.model;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.daldalia.huohupubnet.R;

import c.c.a.c_2;

public class ConnectGuide implements c_2 {
//连接按钮的引导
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
        return 1;
    }
    @Override
    public int d(){
        return 32;
    }
    @Override
    public View a(LayoutInflater layoutInflater){
        // With a null root the view comes back unattached, and the layout's root must be a
        // LinearLayout for the cast.
        LinearLayout layout =(LinearLayout) layoutInflater.inflate(R.layout.layer_guide_connect,null);
        return layout;
    }
}
