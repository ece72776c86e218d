/*
 * Hosts three list pages of lines in a tabbed ViewPager whose titles come from string resources,
 * and reloads the favourite or recent page each time the user switches to it.
 */
package com.daldalia.huohupubnet.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.huohupubnet.R;
import com.google.android.material.tabs.TabLayout;

/**
 * 选择线路：全部线路、收藏线路、最近线路三页。选中一条线路后页面关闭，调用方在 onResume 里重新读取选择。
 */
public class LineActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line);

        final String[] titles = {getString(R.string.line_tab_all), getString(R.string.line_tab_favorite),
                getString(R.string.line_tab_recent)};
        ViewPager viewPager = findViewById(R.id.lineviewpager);
        // 旧的 setUserVisibleHint 方式：各页的右键菜单只在可见页生效（getUserVisibleHint）
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is all lines and 1 is the favourites; 2 and any other position fall
                // through to the recent lines page.
                if (position == 0) {
                    return new ChooseLineFragment();
                } else if (position == 1) {
                    return new FavoriteLinesFragment();
                }
                return new RecentLinesFragment();
            }

            @Override
            public int getCount() {
                // The page count follows the titles array, so adding a tab means adding a title
                // and a branch in getItem.
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // 切换到收藏线路、最近线路时重新读取列表，刚在全部线路里收藏的线路也显示出来
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Scans every fragment the manager holds, because the pager creates its pages
                // there and keeps no references of its own.
                for (Fragment page : getSupportFragmentManager().getFragments()) {
                    // && binds tighter than ||, so this reads as (favourites page selected and
                    // fragment is favourites) or (recent page selected and fragment is recent).
                    if (position == 1 && page instanceof FavoriteLinesFragment
                            || position == 2 && page instanceof RecentLinesFragment) {
                        // Detaching and reattaching in one transaction destroys and rebuilds the
                        // fragment's view, so its onCreateView runs again and rereads the list.
                        getSupportFragmentManager().beginTransaction().detach(page).attach(page).commit();
                    }
                }
            }
        });
        TabLayout tabLayout = findViewById(R.id.linetablayout);
        tabLayout.setupWithViewPager(viewPager);
    }
}
