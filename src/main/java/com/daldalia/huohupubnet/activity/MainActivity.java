/*
 * Sets up the three-page main pager, opens the page named by the intent, and on the first start of
 * a new version runs a chain of guide steps. showGuide calls itself from each step's callback, so
 * the steps run one after another and the version is saved only after the last. onNewIntent reuses
 * the same pager, so a running activity can be sent to another page.
 */
package com.daldalia.huohupubnet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.model.ChooseLineGuide;
import com.daldalia.huohupubnet.model.ConnectGuide;
import com.daldalia.huohupubnet.model.SetGuide;
import com.daldalia.huohupubnet.model.ShowStatusGuide;
import com.daldalia.huohupubnet.util.AppSettings;

import c.c.a.c_2;
import c.c.a.d_2;

/**
 * 主界面：第 0 页连接（MainFragment），第 1 页充值，第 2 页选线技巧。
 * extra "page" 选择打开的页（onCreate 与 onNewIntent），extra "autoConnection" 由 MainFragment 读取。
 */
public class MainActivity extends BaseActivity {

    /**
     * Kept as a field so onNewIntent can switch pages on the existing pager.
     */
    private ViewPager viewPager;

    @Override
    protected boolean isHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.mainviewpager);
        // 旧的 setUserVisibleHint 方式：MainFragment 在可见时才加载广告页
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                if (position == 1) {
                    return new RechargeFragment();
                } else if (position == 2) {
                    return new LineTipsFragment();
                }
                // Position 0, and any position not matched above, is the connection page.
                return new MainFragment();
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
        // MainFragment 的广播接收与服务绑定随其视图存在，各页都保留
        viewPager.setOffscreenPageLimit(2);
        // Without a page extra the pager opens on page 0.
        viewPager.setCurrentItem(getIntent().getIntExtra("page", 0));
        // The guide runs whenever the running version name differs from the one saved after the
        // last guide, so each new version shows it once.
        if (!LoginActivity.getVersionName(this).equals(AppSettings.getFirstLoginVersion())) {
            // Posted to the pager's queue so the first step starts after onCreate has returned
            // rather than inside it.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    showGuide(0);
                }
            });
        }
    }

    /**
     * 新版本第一次启动时，依次显示连接、选线、状态和设置的引导层，全部看过后记下版本号。
     */
    private void showGuide(final int step) {
        // targets and guides are paired by index: step 0 uses maincpv with ConnectGuide, step 3
        // uses the toolbar with SetGuide.
        int[] targets = {R.id.maincpv, R.id.mainchooselinelayout, R.id.mainyesnoconnect, R.id.toolbar};
        c_2[] guides = {new ConnectGuide(), new ChooseLineGuide(), new ShowStatusGuide(), new SetGuide()};
        // With four steps, step 4 means every step has run, so the version is recorded and the
        // chain stops.
        if (step == guides.length) {
            AppSettings.setFirstLoginVersion(LoginActivity.getVersionName(this));
            return;
        }
        new d_2().a((View) findViewById(targets[step])).a(guides[step]).a(new d_2.a_2() {
            @Override
            public void a() {
                // Each step's callback starts the next one, so the steps run strictly in order.
                showGuide(step + 1);
            }
        }).a().a(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so later getIntent calls, such as the
        // autoConnection read, see the new extras.
        setIntent(intent);
        viewPager.setCurrentItem(intent.getIntExtra("page", 0));
    }
}
