/*
 * Builds a four-tab pager over tabTitles for the multi-line mode, keeps every page alive, and
 * reloads only the favourites page when it is selected. Tab titles are fixed strings here rather
 * than string resources.
 */
package com.daldalia.huohupubnet.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.huohupubnet.R;
import com.google.android.material.tabs.TabLayout;

/**
 * 多线模式的线路：全部线路、收藏线路、最近线路中多选后批量添加到我的线路，我的线路页列出并删除。
 * The pages share the context-menu ids, so the pager keeps the legacy user-visible-hint behaviour
 * that their onContextItemSelected checks.
 */
public class MyLineActivity extends BaseActivity {

    /**
     * The array length sets both the page count and the offscreen limit, so four titles give a
     * limit of 3.
     */
    String[] tabTitles = new String[]{"全部线路", "收藏线路", "最近线路", "我的线路"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myline);
        setTitle(R.string.myline_title);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.mylinetablayout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.mylineviewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public Fragment getItem(int position) {
                // Positions 0 to 2 map to the picker pages; 3 and any higher position fall to
                // MyLineFragment.
                switch (position) {
                    case 0:
                        return new ChooseLineManyFragment();
                    case 1:
                        return new MyFavoriteFragment();
                    case 2:
                        return new AddLineFragment();
                    default:
                        return new MyLineFragment();
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        });
        // 保留所有页面，切换标签时勾选状态不丢失
        viewPager.setOffscreenPageLimit(tabTitles.length - 1);
        // 切换到收藏线路时重新读取列表，刚在全部线路里收藏的线路也显示出来
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Fragments come from the manager because the pager adds its pages there and keeps
                // no list of its own.
                for (Fragment page : getSupportFragmentManager().getFragments()) {
                    if (position == 1 && page instanceof MyFavoriteFragment) {
                        // Detach then attach rebuilds the view, so the favourites fragment rereads
                        // its list in onCreateView; the other pages keep their views and check
                        // marks.
                        getSupportFragmentManager().beginTransaction().detach(page).attach(page).commit();
                    }
                }
            }
        });
        tabLayout.setupWithViewPager(viewPager);
    }
}
