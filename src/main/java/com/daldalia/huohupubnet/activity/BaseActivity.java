/*
 * Shared base for the app's screens: it wraps each subclass layout in a common drawer layout with
 * a toolbar, sends options-menu choices to other screens, and saves traffic totals on pause. A
 * subclass calls setContentView(resId), which builds this frame and sets up the toolbar according
 * to the overridable hooks isToolbarVisible, isHomeAsUpEnabled and shouldShowOptionsMenu. Each
 * such call also replaces the static activityHelper, so every screen shares that field. md5 is a
 * static hashing helper.
 */
package com.daldalia.huohupubnet.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.daldalia.huohupubnet.AppContext;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.util.CountryNames;
import com.daldalia.huohupubnet.util.TrafficStats;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class BaseActivity extends AppCompatActivity
{
    public static ServerLine appConfig;
    static ServerDbHelper activityHelper;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;

    protected boolean isHomeAsUpEnabled() {
        return true;
    }
    public static void trackEvent(String string)
    {
    }
    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset. It
     * returns an empty string for null or empty input, and also when MD5 is unavailable.
     */
    public static String md5(final String stringToHash) {
        if(TextUtils.isEmpty(stringToHash))
            return "";
        try {
            final MessageDigest messageDigest =
                    MessageDigest.getInstance("MD5");
            messageDigest.update(stringToHash.getBytes());
            byte[] result = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                // Masking turns signed bytes into 0..255, so -1 becomes 255 and then "ff" rather
                // than the sign-extended "ffffffff".
                int value = b & 0xFF;
                String hex = Integer.toHexString(value);
                // Pads single-digit values, so 10 gives "a" and then "0a". Each byte therefore
                // adds exactly two characters, giving a 32-character result.
                if (hex.length() == 1)
                    hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // When a subclass returns false, the menu is inflated but not shown.
        boolean shouldOptionsMenuBeVisible = shouldShowOptionsMenu();
        return shouldOptionsMenuBeVisible;
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_settings:
                trackEvent("设置");
                startActivity(new Intent(BaseActivity.this, SetActivity.class));
                return true;
            case R.id.action_about:
                trackEvent("关于我们");
                startActivity(new Intent(BaseActivity.this, AboutActivity.class));
                return true;
            case R.id.action_buylog:
                trackEvent("充值记录");
                startActivity(new Intent(BaseActivity.this, BuylogActivity.class));
                return true;
            case R.id.action_mypassinfo:
                trackEvent("修改密码");
                startActivity(new Intent(BaseActivity.this, MypassinfoActivity.class));
                return true;
            case R.id.action_mymobile:
                trackEvent("绑定手机");
                startActivity(new Intent(BaseActivity.this, MymobileActivity.class));
                return true;
            // The toolbar's up arrow acts as back. It appears when setContentView enables
            // home-as-up.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
    protected void onPause()
    {
        super.onPause();
        // Totals are persisted on every pause, not only when the activity is destroyed.
        TrafficStats.saveTotals();

    }
    protected void onResume()
    {
        super.onResume();
    }
    protected boolean shouldShowOptionsMenu() {
        return true;
    }
    protected boolean isToolbarVisible() {
        return true;
    }
    /**
     * Subclasses call this with their own layout so they get the shared drawer and toolbar. It
     * must run before they look up views, because the views exist only after this call.
     */
    @Override
    public void setContentView(final int resId)
    {
        // Base layout initialization
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(
                R.layout.activity_base, null);
        FrameLayout activityContent = (FrameLayout) drawerLayout.findViewById(R.id.activity_content);
        // Base layout inflated. Now inflate the subview into its content frame
        getLayoutInflater().inflate(resId, activityContent, true);

        super.setContentView(drawerLayout);
        // Looked up only after super.setContentView, because findViewById searches the window's
        // content.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (isToolbarVisible()) {
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }
        // set up home button
        if (isHomeAsUpEnabled() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Each call overwrites this static field, so it always refers to the helper made by the
        // most recently set-up activity.
        activityHelper = new ServerDbHelper(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        CountryNames.getCountryNames();
        AppContext application = (AppContext) getApplication();

    }
}
