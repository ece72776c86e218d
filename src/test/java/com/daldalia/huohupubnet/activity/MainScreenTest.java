/*
 * Runs the client end to end: a VendorServer with a paid or unpaid account, login and splash to
 * load the lines, then MainActivity opened on a chosen line. A VpnHost, pumped by every waitFor
 * round, lets the tunnel actually connect. Assertions read the status, line, traffic and IP text
 * views, the local database and the fragment's private fields by reflection. Teardown stops the
 * VPN, cancels the fragment's two wait tasks and drains the looper before stopping the server, so
 * nothing from one test acts during the next.
 */
package com.daldalia.huohupubnet.activity;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.VpnHost;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.n;
import vendorserver.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: connect, status, traffic, IPs, disconnect and the drop/kick policies. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    VendorServer server = new VendorServer();
    VpnHost vpn;
    /**
     * main and fragment are set only by openMain; they stay null in a test that never opens the
     * main screen, which stop() and the waitFor failure message both allow for.
     */
    ActivityController<MainActivity> main;
    MainFragment fragment;

    @Before
    public void start() throws Exception {
        startServer();
        server.createAccount("alice", "secret1", "13800138000");
        // A new VPN host per test, stopped first in stop().
        vpn = new VpnHost();
    }

    @After
    public void stop() throws Exception {
        // The process ends: its connection, and the fragment's 16 s timers that would act later.
        vpn.stop();
        for (String task : new String[] {"offlineWaitTask", "reconnectWaitTask"}) {
            // ReflectionHelpers reads the private task field by name; a missing fragment or a task
            // never started is skipped, and cancel(true) also interrupts a running task.
            AsyncTask<?, ?, ?> t = fragment == null ? null : ReflectionHelpers.getField(fragment, task);
            if (t != null) t.cancel(true);
        }
        // Runs the callbacks posted by the cancellations while the server is still up.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Starts the server replacement on its port 8086, once another run on this machine frees it. */
    void startServer() throws Exception {
        // Up to 601 attempts 100 ms apart, about 60 s, before the BindException is rethrown; any
        // other exception propagates at once.
        for (int i = 0; ; i++) {
            try {
                server.start();
                return;
            } catch (java.net.BindException e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Logs in through the login screen and the splash (which loads the line list). */
    void login(boolean paid) throws Exception {
        // A paid account gets 3600 s of time; an unpaid one has none, which the recharge test
        // relies on.
        if (paid) server.grantTime("alice", 3600);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.uname)).setText("alice");
        ((EditText) login.findViewById(R.id.upass)).setText("secret1");
        login.findViewById(R.id.btnlogin).performClick();
        waitFor(login::isFinishing);
        // The splash runs after the login screen finishes and fills the local line list.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
    }

    /** Opens the main screen with the line chosen as the line screen stores a choice. */
    void openMain(String line) {
        // The choice is stored before the activity is built, so the screen reads it while setting
        // up.
        AppSettings.setSelectLineName(line);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first fragment of the manager is taken as MainFragment; the cast fails if another
        // fragment comes first.
        fragment = (MainFragment) main.get().getSupportFragmentManager().getFragments().get(0);
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 20);
    }

    void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // seconds * 50 rounds of 20 ms sleep, so 20 means 1000 rounds; each round drains the
        // looper and runs the VPN host once before checking.
        for (int i = 0; i < seconds * 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            vpn.run();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out, status " + (main == null ? "" : text(R.id.mainyesnoconnect)));
    }

    String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    void clickConnect() {
        main.get().findViewById(R.id.maincpv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitConnected() throws InterruptedException {
        // The connected status carries more text after the prefix and its space.
        waitFor(() -> text(R.id.mainyesnoconnect).startsWith("已连接 "));
    }

    @Test
    public void connectShowsLineTrafficAndIpsThenDisconnects() throws Exception {
        login(true);
        openMain("gd-gz-dx-01");
        assertEquals("华南线路 -> gd-gz-dx-01", text(R.id.currentchooseline));
        clickConnect();
        waitFor(() -> text(R.id.mainyesnoconnect).startsWith("已连接 ") && text(R.id.maindowninfo).startsWith("下载: ")
                && !text(R.id.mainremoteipinfo).isEmpty());
        assertEquals("本地IP: 127.0.0.1", text(R.id.mainlocalipinfo));
        assertEquals("127.0.0.1 本机", text(R.id.mainremoteipinfo));
        assertTrue(text(R.id.mainupinfo).matches("上传: [1-9].*"));
        // Connecting records the line as the first entry of the recent lines.
        assertEquals("gd-gz-dx-01", new ServerDbHelper(main.get()).getMyLasts().get(0).getHostName());

        // A second click on the same view disconnects.
        clickConnect();
        waitFor(() -> !n.c());
        assertEquals("已断开", text(R.id.mainyesnoconnect));
    }

    @Test
    public void groupLineConnectsThroughAMemberAndAGroupWithoutMembersDoesNot() throws Exception {
        login(true);
        // gd-yd-auto is a mode-2 line whose key joins several parts with |; the test expects no
        // member lines for it, so connecting shows the profile error and starts no tunnel.
        new ServerDbHelper(org.robolectric.RuntimeEnvironment.getApplication()).insertServers(Collections.singletonList(
                "华南线路,HN,1,广东,广州,gd-yd-auto,9,127.0.0.1,1194,低,2,gd|yd|gz,1,0,cfg1"));
        openMain("gd-yd-auto");
        clickConnect();
        assertEquals(main.get().getString(R.string.server_error_loading_profile), ShadowToast.getTextOfLatestToast());
        assertFalse(n.c());

        // Both the stored setting and the app's in-memory choice are changed, and pause/resume
        // makes the screen read them again.
        AppSettings.setSelectLineName("gd-dx-auto");
        ((AppController) main.get().getApplicationContext()).setSelectedLineName("gd-dx-auto");
        main.pause().resume();
        clickConnect();
        waitConnected();
        assertEquals("华南线路 -> gd-dx-auto", text(R.id.currentchooseline));
        // The address used must be one of the group's member addresses; the message shows the one
        // picked.
        assertTrue(fragment.serverIp, List.of("127.0.0.1", "127.0.0.2", "127.0.0.4").contains(fragment.serverIp));
    }

    @Test
    public void authLineUsesTheServersCredentialsAndAKickStopsTheVpn() throws Exception {
        login(true);
        // Drop action 1 is set before connecting, so after the kick the status must settle on
        // disconnected.
        AppSettings.setDisconnectDo(1);
        openMain("gd-sz-yd-01");
        clickConnect();
        // the VPN starts only once the server's credentials are in the profile
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Polls up to 1000 rounds of 20 ms for the started service intent carrying a profile UUID;
        // only then is the profile read from the fragment.
        for (int i = 0; i < 1000 && shadowOf(app).getAllStartedServices().stream()
                .noneMatch(s -> s.hasExtra("de.blinkt.openvpn.PROFILE_UUID")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        d.a.a.a_2 profile = ReflectionHelpers.getField(fragment, "vpnProfile");
        assertEquals("the VPN starts with the server's credentials", "vpn_alice", profile.C);
        assertEquals(server.getLinePassword("alice"), profile.B);
        waitConnected();

        server.kick("alice");
        waitFor(() -> !n.c() && "已断开".equals(text(R.id.mainyesnoconnect)));
    }

    @Test
    public void lineGoneFromTheListWhileConnectedKeepsTheMainScreen() throws Exception {
        login(true);
        openMain("gd-gz-dx-01");
        clickConnect();
        waitConnected();
        // Deleting every line while connected must leave the screen open; after resume the line
        // row shows the no-line text and still opens LineActivity.
        new ServerDbHelper(main.get()).deleteAllServersAndConfigs();
        main.pause().resume();
        assertEquals("未选择线路", text(R.id.currentchooseline));
        main.get().findViewById(R.id.mainchooselinelayout).performClick();
        assertEquals(LineActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountWithoutPaidTimeGetsTheRechargePrompt() throws Exception {
        login(false);
        openMain("gd-sz-yd-01");
        clickConnect();
        // The prompt appears during the click itself, so there is no wait; its positive button
        // switches the pager to page 1.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您的帐户无剩余时间,请充值后使用.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.mainviewpager)).getCurrentItem());
        assertFalse(n.c());
    }

    @Test
    public void dropWithActionZeroReconnects() throws Exception {
        login(true);
        openMain("gd-gz-dx-01");
        clickConnect();
        waitConnected();
        // Stopping the server drops the tunnel; a new VendorServer object is started on the same
        // port, and with the drop action left unset the app must reconnect by itself.
        server.stop();
        waitFor(() -> !n.c() && "已断开".equals(text(R.id.mainyesnoconnect)));
        server = new VendorServer();
        startServer();
        waitConnected();
        assertTrue(n.c());
    }

    @Test
    public void authLineReconnectsWhenTheServerIsBackAfterAFailedRetry() throws Exception {
        login(true);
        openMain("gd-sz-yd-01");
        clickConnect();
        waitConnected();
        server.stop();
        // the first retry's credential request fails; the next retry finds the server back
        waitFor(() -> "网络故障，请稍后再试.".equals(ShadowToast.getTextOfLatestToast()));
        startServer();
        waitFor(() -> text(R.id.mainyesnoconnect).startsWith("已连接 "), 60);
        d.a.a.a_2 profile = ReflectionHelpers.getField(fragment, "vpnProfile");
        assertEquals("vpn_alice", profile.C);
    }

    /** The shown text view under v with this text, or null. */
    static android.view.View shown(android.view.View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = shown(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void guidesShowInTurnOnAVersionsFirstStartOnly() throws Exception {
        login(false);
        openMain("gd-gz-dx-01");
        android.view.View decor = main.get().getWindow().getDecorView();
        // The four guides appear one at a time; clicking the parent of each guide's text dismisses
        // it so the next can show.
        for (String guide : new String[] {"点击这里连接或断开线路", "点击这里选择线路", "这里显示连接状态、在线时间和流量", "点击右上角菜单进入设置"}) {
            waitFor(() -> shown(decor, guide) != null);
            ((android.view.View) shown(decor, guide).getParent()).performClick();
        }
        // Finishing the guides records the version they were shown for; a second start of the same
        // version must show none.
        assertEquals("1.0", AppSettings.getFirstLoginVersion());
        // The first screen is torn down fully before openMain replaces main and fragment.
        main.pause().stop().destroy();
        openMain("gd-gz-dx-01");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shown(main.get().getWindow().getDecorView(), "点击这里连接或断开线路"));
    }

    @Test
    public void bannerLoadsAndClosesAndContactDialogShows() throws Exception {
        login(false);
        // Marking the guides as already seen for this version keeps them from covering the banner.
        AppSettings.setFirstLoginVersion("1.0");
        openMain("gd-gz-dx-01");
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView banner = main.get().findViewById(R.id.webViewgg);
        // The banner must load the page on the local server's port.
        assertEquals("http://127.0.0.1:8086/maintop", shadowOf(banner).getLastLoadedUrl());
        main.get().findViewById(R.id.closeggimg).performClick();
        assertEquals(android.view.View.GONE, banner.getVisibility());
        main.get().findViewById(R.id.maincontact).performClick();
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请联系你的销售服务商。") != null);
    }
}
