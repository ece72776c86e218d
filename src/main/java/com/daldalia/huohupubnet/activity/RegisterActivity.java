/*
 * Runs a user registration screen that checks the form, gates SMS code requests behind a locally
 * drawn image captcha, and sends and verifies the SMS code through SMSSDK. When SMSSDK reports a
 * successful code check, the form is posted to the registration URL, and the JSON reply id is
 * turned into a toast or, on "ok", a switch to the login screen. onCreate starts a background
 * fetch of server settings, trying the main config server and then the backup, and stores them in
 * AppController. register() builds its URL from the system domain that fetch stores, so it relies
 * on that load having finished. The smsSendStage flag, shared by the button handlers and
 * smsHandler, decides how a failed SMS event is reported.
 */
package com.daldalia.huohupubnet.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.model.CaptchaProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Holds the form views, the captcha source and two flags. The flags are written from the UI thread
 * and from background threads.
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * Read both by the submit checks and by register(), which reads them again when the SMS check
     * succeeds rather than reusing the values checked on submit.
     */
    EditText
            usernameInput,
            passwordInput,
            confirmPasswordInput,
            mobileInput,
            captchaInput,
            smsCodeInput;


    /**
     * Supplies the captcha bitmap and the code that both button handlers compare
     * case-insensitively with captchaInput.
     */
    CaptchaProvider captchaProvider;
    ImageView captchaImage;
    Button
            submitButton,
            sendCodeButton;
    /**
     * Built in onCreate around sendCodeButton with 60000 ms and 1000 ms, and started on each
     * accepted send request.
     */
    SendCodeTimer countdownTimer;
    CheckBox agreementCheck;
    TextView agreementLink;
    private Toolbar toolbar;
    /**
     * True after a code is requested and false after one is submitted. It starts true, so a
     * failure that arrives before any submit is reported as a failed fetch.
     */
    private boolean smsSendStage = true;
    /**
     * Set only when a config server replies with id "ok". It is read after the main attempt to
     * decide whether the backup server is tried.
     */
    private boolean serverConfigLoaded = false;

    /**
     * Receives the SMSSDK events forwarded from onCreate, with the event in arg1, the result in
     * arg2 and the payload in obj. Created with no looper argument, it is bound to the thread that
     * builds the activity, the main thread, so the toasts and register() start there.
     */
    final Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int event = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;
            // Only completed events are split by type. A completed code submission is the only
            // path that calls register(), so no registration request is sent without a passing SMS
            // check.
            if (result == SMSSDK.RESULT_COMPLETE) {
                String str = "";
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), "短信验证成功", Toast.LENGTH_SHORT).show();
                    RegisterActivity.this.register();
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    str = "短信验证码已经发送";
                    Toast.makeText(RegisterActivity.this.getApplicationContext(), str, Toast.LENGTH_SHORT).show();
                }
            } else if (RegisterActivity.this.smsSendStage) {
                Toast.makeText(RegisterActivity.this.getApplicationContext(), "短信验证码获取失败，请重新获取", Toast.LENGTH_SHORT).show();
                RegisterActivity.this.smsCodeInput.requestFocus();
            } else {
                ((Throwable) data).printStackTrace();
                Toast.makeText(RegisterActivity.this.getApplicationContext(), "短信验证码错误", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Called from the registration thread, so the work is posted to the UI thread. Only "ok"
     * stores the credentials and opens LoginActivity, finishing this screen so Back does not
     * return to it. Ids "8" and "9" share one message, and any unlisted id, for example "3", gets
     * the generic failure toast.
     */
    private void showRegisterResult( final String result) {
        runOnUiThread(new Runnable() {
            public void run() {

                if (result.equals("ok")) {

                    // The credentials are read from the inputs again here, trimmed, at the moment
                    // the reply arrives.
                    AppController app = (AppController) getApplicationContext();
                    app.setUserName(RegisterActivity.this.usernameInput.getText().toString().trim());
                    app.setPassword(RegisterActivity.this.passwordInput.getText().toString().trim());

                    Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                    RegisterActivity.this.startActivity(intent);
                    RegisterActivity.this.finish();
                }
                //5 注册功能已关闭
                else if (result.equals("5")) {
                    Toast.makeText(RegisterActivity.this, "注册功能已关闭", Toast.LENGTH_SHORT).show();
                }
                //6 已经存在此用户
                else if (result.equals("6")) {
                    Toast.makeText(RegisterActivity.this, "已经存在此用户", Toast.LENGTH_SHORT).show();
                }
                //7 已经禁止你注册
                else if (result.equals("7")) {
                    Toast.makeText(RegisterActivity.this, "已经禁止你注册", Toast.LENGTH_SHORT).show();
                }
                //8|9 非法方式注册
                else if (result.equals("8") || result.equals("9")) {
                    Toast.makeText(RegisterActivity.this, "非法方式注册", Toast.LENGTH_SHORT).show();
                }
                //10 用户名不能包含中文
                else if (result.equals("10")) {
                    Toast.makeText(RegisterActivity.this, "用户名不能包含中文", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns false on empty text before comparing, so ("", 0) gives false rather than true. Null
     * text throws. For example, an 11-character string with length 11 gives true.
     */
    public static boolean hasExactLength(String text, int length) {
        if (text.isEmpty())
            return false;
        return text.length() == length;
    }

    //验证手机号码是否合法
    public static boolean isMobileNumber(String mobile) {
        // The regex must match the whole string: 1, then one of 3, 5, 6, 7, 8 or 9, then nine
        // digits, 11 characters in total. "13912345678" passes and "12912345678" fails on its
        // second digit. Null or empty input returns false first.
        if (TextUtils.isEmpty(mobile)) {
            return false;
        }
        String regex = "[1][356789]\\d{9}";
        return mobile.matches(regex);
    }

    /**
     * Shows the format toast and focuses the mobile field on failure. The caller must stop when
     * this returns false.
     */
    private boolean checkMobileInput(String mobile) {
        if (!hasExactLength(mobile, 11) || !RegisterActivity.isMobileNumber(mobile)) {
            Toast.makeText(RegisterActivity.this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();
            mobileInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Reads every field on the calling UI thread before starting the worker thread, because views
     * are only read there. The body posts username, both passwords, mobile and the MAC string.
     */
    private void register(){
        final String reg_username = usernameInput.getText().toString().trim();
        final String reg_password1 = passwordInput.getText().toString().trim();
        final String reg_password2 = confirmPasswordInput.getText().toString().trim();
        final String reg_mobile = mobileInput.getText().toString().trim();
        final String reg_captcha = captchaInput.getText().toString().trim();
        final String reg_sms = smsCodeInput.getText().toString().trim();
        final String reg_usermac = RegisterActivity.getMacAddress();
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    AppController app = (AppController) RegisterActivity.this.getApplicationContext();
                    // The url_reg resource holds the placeholder "sys_domainname", which is
                    // replaced by the domain loadServerConfig stored in AppController.
                    String reg_url = RegisterActivity.this.getResources().getString(R.string.url_reg).replace("sys_domainname", app.getSysDomainName());
                    Log.i("reponse: ", reg_url);

                    URL url = new URL(reg_url);
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("POST");

                    // 8000 ms each for connecting and reading.
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setDoInput(true);

                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    // Each value is URL-encoded as UTF-8, so a username "a b" is sent as "a+b" and
                    // "&" inside a value cannot split a field.
                    String reg_info = "UserID=" + URLEncoder.encode(reg_username, "utf-8") + "&Upassword=" + URLEncoder.encode(reg_password1, "utf-8") +
                            "&Upassword2=" + URLEncoder.encode(reg_password2, "utf-8") + "&User_Mobile=" + URLEncoder.encode(reg_mobile, "utf-8") +
                            "&usermac=" + URLEncoder.encode(reg_usermac, "utf-8");
                    conn.setRequestProperty("Content-Length", String.valueOf(reg_info.length()));
                    // Output must be enabled before getOutputStream. Writing the body sends the
                    // request, and getInputStream then waits for the reply.
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(reg_info.getBytes());


                    // HttpURLConnection throws here for error statuses such as 404, which lands in
                    // the catch below.
                    InputStream in = conn.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a reply spread over several lines is joined
                    // into one string before parsing.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    String response_utf8 = response.toString();
                    // strip a leading UTF-8 byte order mark
                    if (response_utf8 != null && response_utf8.startsWith("\ufeff")) {
                        try {
                            response_utf8 = response_utf8.substring(1);
                        } catch (Exception e) {
                        }
                    }

                    // The reply must be a JSON object with an "id" key. Malformed JSON or a
                    // missing id throws JSONException and shows the network toast instead of a
                    // result.
                    JSONObject jsonObject = new JSONObject(response_utf8);
                    String resultid = jsonObject.getString("id");
                    showRegisterResult(resultid);

                } catch (Exception e) {
                    RegisterActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(RegisterActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });

                } finally {
                    // conn stays null if the failure came before openConnection, so there is
                    // nothing to close.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            }
        }).start();
    }

    /**
     * Tries eth1 and then wlan0. The fixed "02:00:00:00:00:02" is returned when neither exists,
     * when the hardware address is null, or on SocketException. Bytes print as uppercase two-digit
     * hex joined by colons, and a negative byte prints unsigned, so -1 becomes "FF".
     */
    public static String getMacAddress() {
        String macAddress;
        StringBuffer buf = new StringBuffer();
        NetworkInterface networkInterface = null;
        try {
            networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return "02:00:00:00:00:02";
            }
            byte[] addr = networkInterface.getHardwareAddress();
            if (addr == null) {
                return "02:00:00:00:00:02";
            }
            for (byte b : addr) {
                buf.append(String.format("%02X:", b));
            }
            // Drops the trailing colon. A zero-length address skips this and yields "".
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            macAddress = buf.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            return "02:00:00:00:00:02";
        }
        return macAddress;
    }

    /**
     * Starts one background thread that posts a checkcode to the main config URL. If that does not
     * set serverConfigLoaded, for any reason, the same request is made to the backup URL. Outcomes
     * other than id "ok" leave AppController unchanged.
     */
    private void loadServerConfig() {
        // Captured on the UI thread as final so the worker thread can use it.
        final AppController app = (AppController) getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String mainnet_url = RegisterActivity.this.getResources().getString(R.string.url_mainnet);
                    URL url = new URL(mainnet_url);
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setRequestMethod("POST");

                    // 4000 ms each for connecting and reading.
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    conn.setDoInput(true);

                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    // The fixed checkcode is the only form field sent to both config servers.
                    String checkcode = "YOUR_CHECK_CODE";
                    String post_info = "checkcode=" + URLEncoder.encode(checkcode, "utf-8");
                    conn.setRequestProperty("Content-Length", String.valueOf(post_info.length()));

                    conn.setDoOutput(true);
                    OutputStream outWriter = conn.getOutputStream();
                    outWriter.write(post_info.getBytes());

                    InputStream in = conn.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    String response_utf8 = response.toString();
                    if (response_utf8 != null && response_utf8.startsWith("\ufeff")) {
                        try {
                            response_utf8 = response_utf8.substring(1);
                        } catch (Exception e) {
                        }
                    }
                    JSONObject jsonObject = new JSONObject(response_utf8);

                    // All eight keys are read before any setter runs, so one missing key throws
                    // and no AppController field changes. The stored settings therefore come
                    // entirely from one reply or stay as they were.
                    final String resultid = jsonObject.getString("id");
                    if (resultid.equals("ok")) {
                        final String version = jsonObject.getString("version");
                        final String forceupdate = jsonObject.getString("forceupdate");
                        final String sysdomainname = jsonObject.getString("sysdomainname");
                        final String webdomainname = jsonObject.getString("webdomainname");
                        final String web2domainname = jsonObject.getString("web2domainname");
                        final String wapdomainname = jsonObject.getString("wapdomainname");
                        final String urldownload = jsonObject.getString("urldownload");
                        final String localpublicip = jsonObject.getString("localpublicip");

                        app.setLatestVersion(version);
                        app.setForceUpdate(forceupdate);
                        app.setSysDomainName(sysdomainname);
                        app.setWebDomain(webdomainname);
                        app.setWeb2DomainName(web2domainname);
                        app.setWapDomain(wapdomainname);
                        app.setDownloadUrl(urldownload);
                        app.setLocalPublicIp(localpublicip);
                        // Set only after every setter has run.
                        serverConfigLoaded = true;
                    } else if (resultid.equals("error")) {
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });

                    } else {
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });
                    }

                } catch (Exception e) {
                    RegisterActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                } finally {
                    // The main connection is closed here, before the backup one is opened.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // fall back to the backup server when the main one gave no config
                if (!serverConfigLoaded) {
                    try {
                        // Cleared so that, if the backup URL fails before openConnection, the
                        // finally block does not disconnect the main connection again.
                        conn = null;
                        String baknet_url = RegisterActivity.this.getResources().getString(R.string.url_baknet);
                        URL url = new URL(baknet_url);
                        conn = (HttpURLConnection) url.openConnection();

                        conn.setRequestMethod("POST");

                        conn.setConnectTimeout(4000);
                        conn.setReadTimeout(4000);
                        conn.setDoInput(true);

                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        String checkcode = "YOUR_CHECK_CODE";
                        String post_info = "checkcode=" + URLEncoder.encode(checkcode, "utf-8");
                        conn.setRequestProperty("Content-Length", String.valueOf(post_info.length()));

                        conn.setDoOutput(true);
                        OutputStream outWriter = conn.getOutputStream();
                        outWriter.write(post_info.getBytes());

                        InputStream in = conn.getInputStream();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }

                        String response_utf8 = response.toString();
                        if (response_utf8 != null && response_utf8.startsWith("\ufeff")) {
                            try {
                                response_utf8 = response_utf8.substring(1);
                            } catch (Exception e) {
                            }
                        }
                        JSONObject jsonObject = new JSONObject(response_utf8);

                        // Same all-or-nothing rule as the main server: the backup reply must carry
                        // the same eight keys.
                        final String resultid = jsonObject.getString("id");
                        if (resultid.equals("ok")) {
                            final String version = jsonObject.getString("version");
                            final String forceupdate = jsonObject.getString("forceupdate");
                            final String sysdomainname = jsonObject.getString("sysdomainname");
                            final String webdomainname = jsonObject.getString("webdomainname");
                            final String web2domainname = jsonObject.getString("web2domainname");
                            final String wapdomainname = jsonObject.getString("wapdomainname");
                            final String urldownload = jsonObject.getString("urldownload");
                            final String localpublicip = jsonObject.getString("localpublicip");

                            app.setLatestVersion(version);
                            app.setForceUpdate(forceupdate);
                            app.setSysDomainName(sysdomainname);
                            app.setWebDomain(webdomainname);
                            app.setWeb2DomainName(web2domainname);
                            app.setWapDomain(wapdomainname);
                            app.setDownloadUrl(urldownload);
                            app.setLocalPublicIp(localpublicip);
                            serverConfigLoaded = true;
                        } else if (resultid.equals("error")) {
                            RegisterActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });

                        } else {
                            RegisterActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                        }

                    } catch (Exception e) {
                        RegisterActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }

                }

            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set first because every findViewById call below depends on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The toolbar navigation icon finishes this screen.
        toolbar = (Toolbar) findViewById(R.id.preferenceToolbarreg);
        toolbar.setTitle(getString(R.string.app_name) + " 用户注册");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });

        //注册数据输入项
        usernameInput = (EditText) findViewById(R.id.reg_username);
        passwordInput = (EditText) findViewById(R.id.reg_pass);
        confirmPasswordInput = (EditText) findViewById(R.id.reg_pass2);
        mobileInput = (EditText) findViewById(R.id.reg_mobile);
        submitButton = (Button) findViewById(R.id.reg_submit);
        captchaInput = (EditText) findViewById(R.id.reg_yzmstr);
        captchaImage = (ImageView) findViewById(R.id.reg_yzmimg);
        smsCodeInput = (EditText) findViewById(R.id.reg_mobileyzmstr);
        sendCodeButton = (Button) findViewById(R.id.reg_mobileyzmget);
        agreementLink = (TextView) findViewById(R.id.agreementtxt);
        agreementCheck = (CheckBox) findViewById(R.id.agreementcheck);



        // Adds the underline flag to the agreement text's paint.
        agreementLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Returns at once. The config fetch runs on its own thread while the rest of onCreate
        // continues.
        loadServerConfig();


        agreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, AgreementActivity.class);
                RegisterActivity.this.startActivity(intent);
            }
        });

        // Passes the send button, a 60000 ms total and a 1000 ms interval.
        countdownTimer = new SendCodeTimer(this.sendCodeButton, 60000L, 1000L);
        // Captcha
        captchaProvider = CaptchaProvider.getInstance();
        // The first captcha is drawn now, and each tap on the image draws a new one.
        Bitmap bitmap = captchaProvider.createBitmap();
        captchaImage.setImageBitmap(bitmap);

        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = captchaProvider.createBitmap();
                captchaImage.setImageBitmap(bitmap);
            }
        });

        // Each SMSSDK callback is wrapped in a Message and handed to smsHandler, so handling runs
        // on the handler's thread. onDestroy removes this registration.
        SMSSDK.registerEventHandler(new EventHandler() {
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                smsHandler.sendMessage(msg);
            }
        });

        // Checks in order: captcha not empty, captcha matching case-insensitively ("aB3d" matches
        // code "ab3D"), mobile not empty, then mobile format. Only after all pass does it start
        // the countdown and request a code for country code "86".
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String mobileString = mobileInput.getText().toString().trim();
                String captchaString = captchaInput.getText().toString().trim();

                if (captchaString.isEmpty()) {

                    Toast.makeText(RegisterActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();

                } else {
                    if (captchaString.equalsIgnoreCase(captchaProvider.getCode())) {


                        if (mobileString.isEmpty()) {
                            Toast.makeText(RegisterActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                            mobileInput.requestFocus();
                        } else {
                            if (!checkMobileInput(mobileString)) {
                                return;
                            }
                            countdownTimer.start();
                            // Set before the request so that a failure callback is reported as a
                            // failed fetch.
                            smsSendStage = true;
                            SMSSDK.getVerificationCode("86", mobileString);
                            smsCodeInput.requestFocus();
                        }
                    } else {
                        Toast.makeText(RegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                        captchaInput.requestFocus();
                    }
                }
            }
        });

        // Checks run in order and the first failure shows its toast and stops. A trimmed password
        // must be 6 to 20 characters, so "12345" fails and "123456" passes. Passing every check
        // only submits the SMS code; registration starts when SMSSDK reports success.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameInput.getText().toString().trim();
                String password1 = passwordInput.getText().toString().trim();
                String password2 = confirmPasswordInput.getText().toString().trim();
                String mobileNumber = mobileInput.getText().toString().trim();
                String captchaText = captchaInput.getText().toString().trim();
                String smsCodeString = smsCodeInput.getText().toString().trim();

                if (!agreementCheck.isChecked()) {
                    Toast.makeText(RegisterActivity.this, "需要阅读并同意《用户注册协议》", Toast.LENGTH_SHORT).show();
                    agreementCheck.requestFocus();
                } else if (username.length() <= 0) {
                    Toast.makeText(RegisterActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
                    usernameInput.requestFocus();
                } else if (password1.length() <= 0) {
                    Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    passwordInput.requestFocus();
                } else if (password1.length() < 6 || password1.length() > 20) {
                    Toast.makeText(RegisterActivity.this, "密码位数错误", Toast.LENGTH_SHORT).show();
                    passwordInput.requestFocus();
                } else if (confirmPasswordInput.length() <= 0) {
                    Toast.makeText(RegisterActivity.this, "确认密码不能为空", Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.requestFocus();
                } else if (confirmPasswordInput.length() < 6 || confirmPasswordInput.length() > 20) {
                    Toast.makeText(RegisterActivity.this, "确认密码位数错误", Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.requestFocus();
                } else if (!password1.equals(password2)) {
                    Toast.makeText(RegisterActivity.this, "两次密码不一样", Toast.LENGTH_SHORT).show();
                } else if (!captchaText.equalsIgnoreCase(captchaProvider.getCode()) || captchaText.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, "验证码输入错误", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();
                } else if (mobileNumber.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    mobileInput.requestFocus();
                } else if (smsCodeString.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
                    smsCodeInput.requestFocus();
                } else {
                    // The result comes back through smsHandler on the main thread. It cannot run
                    // until this click handler returns, so the flag is already false when a
                    // failure is reported.
                    SMSSDK.submitVerificationCode("86", mobileNumber, smsCodeInput.getText().toString().trim());
                    smsSendStage = false;
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Removes every SMSSDK event handler, so later callbacks no longer reach this activity's
        // smsHandler.
        SMSSDK.unregisterAllEventHandler();
        super.onDestroy();
    }
}
