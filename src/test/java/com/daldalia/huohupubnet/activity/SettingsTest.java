/*
 * Checks SetActivity's two pages through the values they store and show and through their effects
 * elsewhere: the boot broadcast, the line screens the rows open, and a full connection that must
 * use the chosen protocol and drop action. open builds a new SetActivity on a given page, so
 * reopening proves a value was saved rather than kept in the views. choose clicks a row and picks
 * an item from the newest AlertDialog. The static BaseActivity.appConfig is cleared after each
 * test.
 */
package com.daldalia.huohupubnet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.util.AppSettings;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import vendorserver.VendorServer;

import static com.daldalia.huohupubnet.activity.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same boot intent is sent before and after the autostart switch changes.
     */
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
    /**
     * A 15-field line record for host gd-gz-dx-01, in the database's column order.
     */
    String line = "华南线路,HN,1,广东,广州,gd-gz-dx-01,1,127.0.0.1,1194,空闲,1,-,1,0,cfg1";

    @After
    public void noLineConnected() {
        // The field is static, so without this the value a test sets would remain for the next
        // test.
        BaseActivity.appConfig = null;
    }

    SetActivity open(int page) {
        // The page to show is passed in the setpage extra.
        return Robolectric.buildActivity(SetActivity.class,
                new Intent(app, SetActivity.class).putExtra("setpage", page)).setup().get();
    }

    static void choose(Activity activity, int row, int item) {
        activity.findViewById(row).performClick();
        // Works only if the row click opened a list dialog synchronously, since the item is picked
        // from the newest dialog right away.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void generalSettingsPersistAndBootStartFollowsItsSwitch() {
        // With the settings untouched, the boot broadcast must start no activity.
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // A line the many-line rotation connected, with no single line chosen.
        new ServerDbHelper(app).insertServers(Arrays.asList(line));
        BaseActivity.appConfig = new ServerDbHelper(app).getServerByHost("gd-gz-dx-01");
        SetActivity set = open(0);
        // Protocol item 1 and drop action item 2 are chosen; both texts must show the choice after
        // reopening.
        choose(set, R.id.setprotolayout, 1);
        choose(set, R.id.setdisconnectdolayout, 2);
        int[] switches = {R.id.setautostartappswitch, R.id.setautoconnectlastswitch, R.id.sethidemainswitch};
        // Each switch starts off and is flipped once, so all three must read as checked on the new
        // screen.
        for (int id : switches) set.findViewById(id).performClick();

        set = open(0);
        assertEquals("默认连接协议    [ TCP ]", text(set, R.id.setprototxt));
        assertEquals("异常断线处理    [ 保持断开并关闭WiFi网络 ]", text(set, R.id.setdisconnectdotxt));
        for (int id : switches) assertTrue(((Switch) set.findViewById(id)).isChecked());

        // With autostart on, boot starts LoginActivity; the new-task flag is needed because the
        // start comes from outside an activity.
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Flipping autostart off again stops the boot start.
        set.findViewById(R.id.setautostartappswitch).performClick();
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lineModeSettingsPersistAndTheirRowsOpenTheirScreens() {
        // The chosen line must appear on the line-mode page as area -> host.
        new ServerDbHelper(app).insertServers(Arrays.asList(line));
        ((AppController) app).setSelectedLineName("gd-gz-dx-01");
        SetActivity set = open(1);
        assertEquals(1, ((ViewPager) set.findViewById(R.id.setviewpager)).getCurrentItem());
        assertEquals("[ 华南线路 -> gd-gz-dx-01 ]", text(set, R.id.setonelinescopename));
        // With single-line auto mode off, its scope row opens nothing; once the switch is on, the
        // row opens LineActivity.
        set.findViewById(R.id.setonelinescopelayout).performClick();
        assertNull(started(set));

        set.findViewById(R.id.setonelineautoswitch).performClick();
        set.findViewById(R.id.setonelinescopelayout).performClick();
        assertEquals(LineActivity.class.getName(), started(set));
        // Turning many-line mode on must turn single-line mode off.
        set.findViewById(R.id.setmanylineautoswitch).performClick();
        assertFalse(((Switch) set.findViewById(R.id.setonelineautoswitch)).isChecked());
        set.findViewById(R.id.setmanylinescopelayout).performClick();
        assertEquals(MyLineActivity.class.getName(), started(set));
        choose(set, R.id.setmanylineloopmodelayout, 1);

        // An interval below 60 s is rejected with a toast and the popup stays; 120 is accepted and
        // closes it.
        set.findViewById(R.id.setmanylinetimelayout).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        EditText time = popup.getContentView().findViewById(R.id.editTextTime);
        time.setText("30");
        popup.getContentView().findViewById(R.id.buttonTime2).performClick();
        assertEquals("你输入的秒数不能小于60", ShadowToast.getTextOfLatestToast());
        time.setText("120");
        popup.getContentView().findViewById(R.id.buttonTime2).performClick();
        assertFalse(popup.isShowing());

        set = open(1);
        assertTrue(((Switch) set.findViewById(R.id.setmanylineautoswitch)).isChecked());
        assertFalse(((Switch) set.findViewById(R.id.setonelineautoswitch)).isChecked());
        assertEquals("设置间隔时间    [ 120秒 ]", text(set, R.id.setmanylinetimetxt));
        assertEquals("设置循环方式    [ 随机连接 ]", text(set, R.id.setmanylineloopmodetxt));
    }

    @Test
    public void theMainScreenConnectsWithTheChosenProtocolAndDropsAsChosen() throws Exception {
        VendorServer server = new VendorServer();
        server.start();
        try {
            server.createAccount("alice", "secret1", "13800138000");
            // The account gets paid time so the connection can start.
            server.grantTime("alice", 3600);
            SetActivity set = open(0);
            choose(set, R.id.setprotolayout, 1);
            choose(set, R.id.setdisconnectdolayout, 2);
            AppSettings.setSelectLineName("gd-gz-dx-01");
            // The VPN service is created directly and registered for binding, so the app's bind
            // returns this instance.
            OpenVPNService vpn = Robolectric.buildService(OpenVPNService.class).create().get();
            Intent bind = new Intent(app, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");
            shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), vpn.onBind(bind));

            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.uname)).setText("alice");
            ((EditText) login.findViewById(R.id.upass)).setText("secret1");
            login.findViewById(R.id.btnlogin).performClick();
            waitFor(login::isFinishing);
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(splash::isFinishing);
            FragmentActivity main = (FragmentActivity) Robolectric.buildActivity(MainActivity.class,
                    shadowOf(splash).getNextStartedActivity()).setup().get();
            main.findViewById(R.id.maincpv).performClick();
            // The VPN permission request is answered with RESULT_OK so the connection proceeds.
            waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            Intent start = shadowOf(app).getNextStartedService();
            while (!start.hasExtra("de.blinkt.openvpn.PROFILE_UUID")) start = shadowOf(app).getNextStartedService();
            vpn.onStartCommand(start, 0, 1);
            waitFor(() -> text(main, R.id.mainyesnoconnect).startsWith("已连接"));
            java.lang.reflect.Field profile = MainFragment.class.getDeclaredField("vpnProfile");
            profile.setAccessible(true);
            // Protocol item 1, shown as TCP above, must leave the profile's udp flag false.
            assertFalse(((d.a.a.a_2) profile.get(main.getSupportFragmentManager().getFragments().get(0))).udp);
            // While connected, the protocol row refuses with a toast instead of opening its
            // dialog.
            open(0).findViewById(R.id.setprotolayout).performClick();
            assertEquals("请先断开连接后再操作", ShadowToast.getTextOfLatestToast());

            WifiManager wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
            assertTrue(wifi.isWifiEnabled());
            // Wi-Fi starts enabled; stopping the server drops the tunnel, and drop action 2 must
            // switch Wi-Fi off and toast.
            server.stop();
            waitFor(() -> !wifi.isWifiEnabled());
            assertEquals("已经关闭WiFi网络设备", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }
}
