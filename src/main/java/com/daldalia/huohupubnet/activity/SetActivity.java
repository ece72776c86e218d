/*
 * Settings screen with two tabs that page between SettingsFragment and LineSettingsFragment.
 * onCreate builds the inherited frame, wires its own toolbar, fills the fragment list before
 * making the adapter, and links the tabs to the pager. The selected tab is drawn with a bold
 * custom view, and the toolbar title follows the selection. The intent extra "setpage" chooses the
 * starting page.
 */
package com.daldalia.huohupubnet.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daldalia.huohupubnet.R;

import java.util.ArrayList;
import java.util.List;

public class SetActivity extends BaseActivity
{
    private Toolbar toolbar4;

    /**
     * Indexed by page position in getPageTitle, so its order must match fragments and it needs at
     * least as many entries.
     */
    String[] tabTitles = new String[]{"基本设置", "定时设置"};

    TabLayout tabLayout;
    ViewPager viewPager;
    List<Fragment> fragments;

    /**
     * List order defines page positions: 0 is SettingsFragment and 1 is LineSettingsFragment.
     */
    private void initFragments() {
        fragments = new ArrayList<>();
        fragments.add(new SettingsFragment());
        fragments.add(new LineSettingsFragment());
    }

    /**
     * Keeps the given list and takes its count and pages straight from it.
     */
    private class SetPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
    {
        private List<Fragment> fragments;
        public SetPagerAdapter(FragmentManager fm, List<Fragment> fragments)
        {
            super(fm);
            this.fragments = fragments;
        }
        @Override
        public int getCount()
        {
            return fragments.size();
        }
        @Override
        public Fragment getItem(int position) {return fragments.get(position);}
        @Override
        public CharSequence getPageTitle(int position)
        {
            return tabTitles[position];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        // A separate toolbar from the one BaseActivity sets up; its navigation button closes this
        // screen.
        toolbar4 = (Toolbar) findViewById(R.id.preferenceToolbarset);
        toolbar4.setTitle(getString(R.string.app_name) + " 设置");
        toolbar4.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.settablayout);
        viewPager = (ViewPager) findViewById(R.id.setviewpager);

        // Must run before the adapter is created, because the adapter keeps this list.
        initFragments();

        viewPager.setAdapter(new SetPagerAdapter(getSupportFragmentManager(), fragments));
        tabLayout.setupWithViewPager(viewPager);
        // The first tab is bolded by hand because the selection listener is added later and does
        // not fire for the initial selection.
        TextView textView = (TextView) LayoutInflater.from(getApplication())
                .inflate(R.layout.set_tab_item, null);
        textView.setText(tabTitles[0]);
        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tabLayout.getTabAt(0).setCustomView(textView);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                // Dropping the custom view returns the tab to its default, non-bold text.
                tab.setCustomView((View) null);
            }
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                final TextView textView = (TextView) LayoutInflater.from(getApplication())
                        .inflate(R.layout.set_tab_item, null);
                textView.setText(tab.getText());
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tab.setCustomView(textView);
                // For example, selecting the second tab sets the title to the app name followed by
                // " 定时设置".
                toolbar4.setTitle(getString(R.string.app_name) + " " + tab.getText());
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {}
        });
        // A missing extra gives 0, and the pager already starts on page 0. For 1, setCurrentItem
        // selects that tab, which fires onTabSelected to bold it and update the title.
        int settab = getIntent().getIntExtra("setpage", 0);;
        if (settab != 0) {
            viewPager.setCurrentItem(settab);
        }
    }
}
