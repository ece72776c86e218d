/*
 * Robolectric tests that drive the account screens against a VendorServer running in the test
 * process. Before each test the server starts and gets one account with a bound mobile number;
 * afterwards it stops and SMSSDK handlers are cleared. The static helpers open an activity, type
 * into its fields, click and wait for a toast, and log in, so each test is a chain of typed
 * values, awaited toasts and assertions on started activities, app state or fetched pages. Captcha
 * codes come from the CaptchaProvider singleton and SMS codes from SMSSDK.getSentCode, so no image
 * or message is read.
 */
package com.daldalia.huohupubnet.activity;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.model.CaptchaProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.smssdk.SMSSDK;
import vendorserver.VendorServer;

import static com.daldalia.huohupubnet.activity.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, reset password, bind mobile, change password and the web pages, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    VendorServer server = new VendorServer();

    @Before
    public void startServer() throws Exception {
        // Retries the bind once a second, 121 attempts in all, and rethrows the BindException if
        // the last one fails too.
        for (int i = 0; ; i++) {
            try {
                server.start();
                break;
            } catch (java.net.BindException e) { // another build on this machine holds the port
                if (i == 120) throw e;
                Thread.sleep(1000);
            }
        }
        // Every test starts from this one seeded account, whose number the forgot-password and
        // bind-mobile tests rely on.
        server.createAccount("carol", "secret1", "13800138000");
    }

    @After
    public void stopServer() {
        server.stop();
        // Drops handlers the activities registered, so SMS events from the next test reach only
        // that test's screens.
        SMSSDK.unregisterAllEventHandler();
    }

    static AppController app() {
        return (AppController) RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T open(Class<T> cls) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // helpers look them up.
        return Robolectric.buildActivity(cls).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the view and waits for the toast the app shows. */
    static void click(Activity a, int id, String toast) throws Exception {
        // Clearing the toasts first means showedToast can only match a toast caused by this click,
        // not an earlier one with the same text.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        // The toast comes only after the screen's request has been answered, so the test polls
        // through LoginTest.waitFor.
        waitFor(() -> ShadowToast.showedToast(toast));
    }

    /** Logs in on the login screen; null when it went on, else the error it showed. */
    static String login(String user, String password) throws Exception {
        // Marks the app logged out, so a test can log in again after changing its password or
        // number.
        app().setLoggedIn(false);
        ShadowToast.reset();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.uname, user);
        type(login, R.id.upass, password);
        login.findViewById(R.id.btnlogin).performClick();
        // The screen finishing means the login went through; any toast means it was refused.
        waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        // Drains the started-activity queue so a later getNextStartedActivity in the test does not
        // return these screens.
        while (shadowOf(login).getNextStartedActivity() != null) {
            // the screens it went on to are not followed here
        }
        // The toasts were reset before the click, so a login that went through without a toast
        // returns null.
        return ShadowToast.getTextOfLatestToast();
    }

    static String fetch(String url) throws Exception {
        // Reads the whole page as UTF-8 so tests can look for the text a web view would show.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String captcha() {
        // The code the captcha image would show; tests type it, or a changed copy, in place of
        // reading an image.
        return CaptchaProvider.getInstance().getCode();
    }

    @Test
    public void registerWithCaptchaAndSmsThenLogIn() throws Exception {
        RegisterActivity reg = open(RegisterActivity.class);
        // Waits until the app holds a system domain name before the screen is used.
        waitFor(() -> app().getSysDomainName() != null);
        reg.findViewById(R.id.agreementtxt).performClick();
        assertEquals(AgreementActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        type(reg, R.id.reg_username, "dave");
        type(reg, R.id.reg_pass, "secret22");
        type(reg, R.id.reg_pass2, "secret22");
        type(reg, R.id.reg_mobile, "13900139000");
        // Typed in upper case, so the registration check must accept the captcha whatever its
        // case.
        type(reg, R.id.reg_yzmstr, captcha().toUpperCase());
        click(reg, R.id.reg_mobileyzmget, "短信验证码已经发送");
        // The code SMSSDK records for the number stands for the message the user would receive.
        type(reg, R.id.reg_mobileyzmstr, SMSSDK.getSentCode("13900139000"));
        ((CheckBox) reg.findViewById(R.id.agreementcheck)).setChecked(true);
        click(reg, R.id.reg_submit, "注册成功");
        assertEquals(LoginActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertNull(login("dave", "secret22"));
    }

    @Test
    public void registerChecksFieldsCaptchaSmsAndTheServersRefusal() throws Exception {
        RegisterActivity reg = open(RegisterActivity.class);
        waitFor(() -> app().getSysDomainName() != null);
        // Each click fixes one fault, so the checks are passed in this order: agreement, empty
        // user name, differing passwords, captcha, SMS code, and last the server, which refuses
        // the name because the seeded account already has it.
        click(reg, R.id.reg_submit, "需要阅读并同意《用户注册协议》");
        ((CheckBox) reg.findViewById(R.id.agreementcheck)).setChecked(true);
        click(reg, R.id.reg_submit, "用户名不能为空");
        type(reg, R.id.reg_username, "carol");
        type(reg, R.id.reg_pass, "secret22");
        type(reg, R.id.reg_pass2, "secret23");
        click(reg, R.id.reg_submit, "两次密码不一样");
        type(reg, R.id.reg_pass2, "secret22");
        type(reg, R.id.reg_mobile, "13900139000");
        // A wrong captcha blocks both the SMS request and the submit, each with its own toast.
        type(reg, R.id.reg_yzmstr, captcha() + "x");
        click(reg, R.id.reg_mobileyzmget, "验证码错误");
        click(reg, R.id.reg_submit, "验证码输入错误");
        type(reg, R.id.reg_yzmstr, captcha());
        click(reg, R.id.reg_mobileyzmget, "短信验证码已经发送");
        type(reg, R.id.reg_mobileyzmstr, "x");
        click(reg, R.id.reg_submit, "短信验证码错误");
        type(reg, R.id.reg_mobileyzmstr, SMSSDK.getSentCode("13900139000"));
        click(reg, R.id.reg_submit, "已经存在此用户");
    }

    @Test
    public void forgotPasswordNeedsTheBoundMobileAndResetsIt() throws Exception {
        ForgotActivity forgot = open(ForgotActivity.class);
        waitFor(() -> app().getSysDomainName() != null);
        type(forgot, R.id.for_username, "carol");
        type(forgot, R.id.for_pass, "newpass1");
        type(forgot, R.id.for_pass2, "newpass1");
        type(forgot, R.id.for_yzmstr, captcha());
        // The first number is not the one bound to the account, so the server refuses the reset;
        // the second is the seeded number, so the reset succeeds and the screen finishes.
        for (String mobile : new String[]{"13700137000", "13800138000"}) {
            type(forgot, R.id.for_mobile, mobile);
            click(forgot, R.id.for_mobileyzmget, "短信验证码已经发送");
            type(forgot, R.id.for_mobileyzmstr, SMSSDK.getSentCode(mobile));
            click(forgot, R.id.for_submit, mobile.equals("13800138000") ? "修改成功" : "绑定手机错误");
        }
        assertTrue(forgot.isFinishing());
        assertEquals("密码错误", login("carol", "secret1"));
        assertNull(login("carol", "newpass1"));
    }

    @Test
    public void bindMobileChangesTheServersNumber() throws Exception {
        assertNull(login("carol", "secret1"));
        MymobileActivity mobile = open(MymobileActivity.class);
        // The screen shows the bound number with its middle four digits masked, keeping the first
        // three and the last four.
        assertEquals("已绑定手机为:  138****8000", ((TextView) mobile.findViewById(R.id.textView9)).getText().toString());
        type(mobile, R.id.mobile_mobile, "13900139000");
        type(mobile, R.id.mobile_yzmstr, captcha());
        click(mobile, R.id.mobile_mobileyzmget, "短信验证码已经发送");
        type(mobile, R.id.mobile_mobileyzmstr, SMSSDK.getSentCode("13900139000"));
        click(mobile, R.id.mobile_submit, "绑定成功");
        // Straight after binding the app holds the full new number; after the next login it holds
        // the masked form the login returns.
        assertEquals("13900139000", app().getMobile());
        assertNull(login("carol", "secret1"));
        assertEquals("139****9000", app().getMobile());
    }

    @Test
    public void changePasswordChecksAndThenTheNewOneWorks() throws Exception {
        assertNull(login("carol", "secret1"));
        MypassinfoActivity pass = open(MypassinfoActivity.class);
        // Empty old password is refused first, then differing new passwords, then a wrong old
        // password at the server.
        click(pass, R.id.pass_submit, "原密码不能为空");
        type(pass, R.id.pass_Upassword, "wrong11");
        type(pass, R.id.pass_Upassword1, "newpass1");
        type(pass, R.id.pass_Upassword2, "newpass2");
        click(pass, R.id.pass_submit, "两次新密码不一样");
        type(pass, R.id.pass_Upassword2, "newpass1");
        click(pass, R.id.pass_submit, "原密码错误");
        type(pass, R.id.pass_Upassword, "secret1");
        click(pass, R.id.pass_submit, "修改成功");
        assertEquals("密码错误", login("carol", "secret1"));
        assertNull(login("carol", "newpass1"));
    }

    @Test
    public void menuOpensTheAccountPagesAndTheyLoadFromTheServer() throws Exception {
        assertNull(login("carol", "secret1"));
        // 86400 seconds is one day, which the buy log page must show as 1 day 0 hours 0 minutes.
        server.grantTime("carol", 86400);
        AboutActivity about = open(AboutActivity.class);
        // The two arrays pair up by index: each menu item must start the screen at the same
        // position.
        int[] items = {R.id.action_about, R.id.action_buylog, R.id.action_mypassinfo, R.id.action_mymobile};
        Class<?>[] screens = {AboutActivity.class, BuylogActivity.class, MypassinfoActivity.class, MymobileActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(about).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(shadowOf(about.webView).getWebChromeClient() instanceof AboutProgressClient);
        assertTrue(fetch(shadowOf(about.webView).getLastLoadedUrl()).contains("关于我们"));
        AgreementActivity agreement = open(AgreementActivity.class);
        assertTrue(shadowOf(agreement.webView).getWebChromeClient() instanceof AgreementProgressClient);
        assertTrue(fetch(shadowOf(agreement.webView).getLastLoadedUrl()).contains("用户协议"));
        WebView buylog = open(BuylogActivity.class).webView;
        String page = fetch(shadowOf(buylog).getLastLoadedUrl());
        assertTrue(page, page.contains("用户: carol") && page.contains("1天0小时0分钟"));
        // An image or script that fails to load leaves the page and tells nothing.
        android.webkit.WebResourceRequest image = (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{android.webkit.WebResourceRequest.class}, (proxy, method, args) -> false);
        for (WebView view : new WebView[]{about.webView, agreement.webView, buylog}) {
            String url = shadowOf(view).getLastLoadedUrl();
            shadowOf(view).getWebViewClient().onReceivedError(view, image, null);
            assertEquals(url, shadowOf(view).getLastLoadedUrl());
        }
        // None of the three errors may show a toast; the toasts were last reset inside login,
        // whose success shows none.
        assertNull(ShadowToast.getLatestToast());
    }
}
