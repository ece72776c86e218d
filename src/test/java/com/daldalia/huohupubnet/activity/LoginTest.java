/*
 * Drives the login screen against a VendorServer started before each test with one account,
 * covering a successful login, remembered credentials, error toasts, a network failure, the
 * force-login dialog and the update download. Each test calls login, which builds a fresh
 * LoginActivity, fills the inputs and clicks the button. The reply arrives asynchronously, so the
 * test then polls with waitFor until the screen has changed. startedActivity reads the intents
 * fired by the screen held in the activity field.
 */
package com.daldalia.huohupubnet.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import vendorserver.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own server object.
     */
    VendorServer server = new VendorServer();
    /**
     * Set by each login call, so a second login in the same test replaces it; startedActivity and
     * the waitFor lambdas read whichever screen is current.
     */
    LoginActivity activity;

    @Before
    public void startServer() throws Exception {
        server.start();
        server.createAccount("alice", "secret1", "13800138000");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so the views exist before they
     * are filled; the click only starts the request, so callers must wait for its effect.
     */
    LoginActivity login(String user, String password, boolean remember) {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.uname)).setText(user);
        ((EditText) activity.findViewById(R.id.upass)).setText(password);
        ((CheckBox) activity.findViewById(R.id.rememberpwd)).setChecked(remember);
        activity.findViewById(R.id.btnlogin).performClick();
        return activity;
    }

    /**
     * Each round checks the condition first, then advances the main looper clock by 20 ms and
     * sleeps 20 ms of real time so background threads progress; after 1000 failed checks, about 20
     * s of sleeping, it throws. Static so the other test classes import it.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    String startedActivity() {
        // getNextStartedActivity consumes the recorded intent, so a second call returns the
        // following one or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loginReachesTheMainScreenAndRemembersThePassword() throws Exception {
        login("alice", "secret1", true);
        waitFor(() -> activity.isFinishing());
        assertEquals(SplashActivity.class.getName(), startedActivity());
        AppController app = (AppController) activity.getApplicationContext();
        assertTrue(app.isLoggedIn());
        assertEquals("alice", app.getUserName());
        // A splash built after the login fetches the line list into the local database; the
        // server's default list holds three countries.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> splash.isFinishing());
        assertEquals(3, new ServerDbHelper(splash).listCountries().size());

        // Clearing the logged-in flag lets a new login screen be built; its countDownTimer is
        // cancelled before its inputs are read, which must come back prefilled with the remembered
        // name and password.
        app.setLoggedIn(false);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.countDownTimer.cancel();
        assertEquals("alice", ((EditText) again.findViewById(R.id.uname)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.upass)).getText().toString());
    }

    @Test
    public void loginWithoutRememberKeepsTheOtherSettings() throws Exception {
        // A value set before a login that does not remember the password must survive that login.
        AppSettings.setProto(1);
        login("alice", "secret1", false);
        waitFor(() -> activity.isFinishing());
        assertEquals(1, AppSettings.getProto());
    }

    @Test
    public void errorsShowTheServersMessage() throws Exception {
        login("alice", "wrong", false);
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The button showing its idle label again means the failed request has finished on the
        // screen.
        assertEquals("登  录", ((Button) activity.findViewById(R.id.btnlogin)).getText().toString());
        // Same server, new screen; an unknown user must also leave the app logged out.
        login("nobody", "secret1", false);
        waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((AppController) activity.getApplicationContext()).isLoggedIn());
    }

    @Test
    public void serverDownShowsTheNetworkError() throws Exception {
        server.stop();
        login("alice", "secret1", false);
        // Waits for the button label rather than the toast, then checks the toast, so the check
        // runs only after the request has failed.
        waitFor(() -> "登  录".equals(((Button) activity.findViewById(R.id.btnlogin)).getText().toString()));
        assertEquals("网络故障，请稍后再试.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionsFullOffersForceLogin() throws Exception {
        // A session limit of 0 makes the server answer that the account's connections are full;
        // the login must wait for the user's choice in the dialog.
        server.setSessionLimit("alice", 0);
        login("alice", "secret1", false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppController app = (AppController) activity.getApplicationContext();
        assertFalse("not logged in before the choice", app.isLoggedIn());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs the work the positive button posted before logged-in state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isLoggedIn());
        assertEquals(SplashActivity.class.getName(), startedActivity());
    }

    @Test
    public void otherVersionOffersTheUpdateAndDownloadsIt() throws Exception {
        // A server version different from the app's triggers the update dialog; the storage
        // permission is granted so the download may proceed.
        server.setVersion("2.0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login("alice", "secret1", false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Not yet allowed to install apps: the progress closes and the setting opens, the installer waits for it.
        waitFor(() -> !progress.isShowing());
        org.robolectric.shadows.ShadowActivity.IntentForResult setting = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.intent.getAction());
        // The settings intent must also be recorded once on the application and nothing else after
        // it.
        assertEquals(setting.intent, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Allowing installs and then returning a result to the screen resumes the waiting
        // installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(setting.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> {
            // Every recorded start is consumed until one carries the APK MIME type, so unrelated
            // starts in between do not hide it.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if ("application/vnd.android.package-archive".equals(i.getType())) return true;
            }
            return false;
        });
    }
}
