/*
 * Runs a password-reset screen that puts the request behind an on-screen image captcha and an SMS
 * code sent through SMSSDK. On creation it draws the captcha, starts a background fetch of server
 * settings into the shared AppController (main address first, then a backup), and registers an
 * SMSSDK listener that forwards every event to smsHandler. The code button checks the captcha and
 * phone number, then asks SMSSDK to text a code; the submit button validates all fields and asks
 * SMSSDK to verify the typed code. Only a successful verification event reaches resetPassword,
 * which posts the new password to an address built from the fetched domain name, and showResult
 * turns the reply id into a toast.
 */
package com.daldalia.huohupubnet.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class ForgotActivity  extends AppCompatActivity {
    private Toolbar toolbar;
    EditText usernameInput;
    EditText passwordInput;
    EditText confirmPasswordInput;
    EditText mobileInput;
    Button submitButton;
    EditText captchaInput;
    ImageView captchaImage;
    EditText smsCodeInput;
    Button smsCodeButton;

    CaptchaProvider captchaProvider;
    /**
     * Records which SMSSDK step was started last: true after requesting a code, false after
     * submitting one. smsHandler reads it on failure to choose between the "send failed" and
     * "wrong code" messages. It starts true.
     */
    private boolean smsSendStage = true;
    /**
     * Set only by the config thread, and only after all eight settings from an "ok" reply are
     * stored. It decides whether the backup address is tried.
     */
    private boolean serverConfigLoaded = false;
    /**
     * Drives the countdown on smsCodeButton; it is started on each accepted code request.
     */
    SendCodeTimer countdownTimer;
    // 显示修改密码的结果
    private void showResult(final String inerString) {
        // Called from the network thread in resetPassword, so the toast and finish() are moved to
        // the main thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                // "ok" closes the screen. The codes "0" to "6" must match exactly, and any other
                // reply text falls to the generic failure toast.
                if (inerString.equals("ok")) {
                    Toast.makeText(ForgotActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (inerString.equals("0")) {
                    Toast.makeText(ForgotActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
                } else if (inerString.equals("1")) {
                    Toast.makeText(ForgotActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                } else if (inerString.equals("2")) {
                    Toast.makeText(ForgotActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                } else if (inerString.equals("3")) {
                    Toast.makeText(ForgotActivity.this, "校验码不能为空", Toast.LENGTH_SHORT).show();
                } else if (inerString.equals("4")) {
                    Toast.makeText(ForgotActivity.this, "校验码错误", Toast.LENGTH_SHORT).show();
                } else if (inerString.equals("5")) {
                    Toast.makeText(ForgotActivity.this, "绑定手机错误", Toast.LENGTH_SHORT).show();
                } else if (inerString.equals("6")) {
                    Toast.makeText(ForgotActivity.this, "用户不存在", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ForgotActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * 根据长度验证
     *
     * @param str 指定的字符串
     * @param len 指定的长度
     * @return 字符串长度是否合法
     */
    public static boolean hasExactLength(String str, int len) {
        // An empty string is rejected even when len is 0, so hasExactLength("", 0) returns false.
        if (str.isEmpty()) {
            return false;
        }
        return str.length() == len;
    }
    /**
     * 验证手机号是否合法
     *
     * @param mobile 指定的手机号
     * @return 手机号是否合法
     */
    public static boolean isMobileNumber(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return false;
        }
        // The number must be 1, then one of 3,5,6,7,8,9, then nine digits, 11 digits in all.
        // "13912345678" matches, while "12912345678" fails on its second digit.
        return mobile.matches("[1][356789]\\d{9}");
    }
    private boolean checkMobile(String inerMobile) {
        // The regex already forces 11 digits, so the length test only adds an earlier exit. Either
        // failure shows one shared message and moves focus to the mobile field.
        if (!hasExactLength(inerMobile, 11) || !isMobileNumber(inerMobile)) {
            Toast.makeText(this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();
            mobileInput.requestFocus();
            return false;
        }
        return true;
    }
    /**
     * md5加密
     * @param string 需要加密的字符串
     * @return 加密后的字符串
     */
    public static String md5(String string) {
        // Null or empty input returns "" without hashing. Callers that take substrings of the
        // result need a non-empty input.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
            // names hash their UTF-8 bytes.
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes "ff"
                // rather than a negative hex string.
                String temp = Integer.toHexString(b & 0xff);
                // Single-digit values get a leading zero, so byte 10 gives "0a" and the result is
                // always 32 hex characters for 16 digest bytes.
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    private void resetPassword() {
        // The fields are read again when verification succeeds, not when submit was tapped, so
        // edits made while SMSSDK was checking the code are what gets sent.
        final String inerUserName = usernameInput.getText().toString().trim();
        final String inerPassword = passwordInput.getText().toString().trim(); //新密码
        final String inerPassword2 = confirmPasswordInput.getText().toString().trim();
        final String inerMobile = mobileInput.getText().toString().trim();
        final String inerCaptcha = captchaInput.getText().toString().trim();
        final String inerSmsCode = smsCodeInput.getText().toString().trim();
        // The username must be non-empty here, because substring(6, 12) on the "" from md5 would
        // throw; the submit checks make sure of this before verification starts.
        String inerRst = md5(inerUserName);
        // Takes the six hex characters at indexes 6 to 11 of the first 32-character hash and
        // hashes them again.
        String inerStr = md5(inerRst.substring(6, 12));
        // secstr is the six hex characters at indexes 8 to 13 of the second hash, sent with the
        // form so the server can check it against the username.
        final String secstr = inerStr.substring(8, 14);
        final AppController app = (AppController)getApplicationContext();
        // Android forbids network I/O on the main thread, so the request runs on a new thread and
        // reports back through showResult or runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The address template comes from a string resource. Its "sys_domainname"
                    // token is replaced with the domain fetchServerConfig stored in AppController,
                    // so this relies on that fetch having finished.
                    URL url = new URL(getResources().getString(R.string.url_forgot).replace("sys_domainname", app.getSysDomainName()));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Builds a URL-encoded form body with UserID, Upassword, User_Mobile and
                    // secstr. Only the new password is sent; the confirm, captcha and SMS fields
                    // stay on the device.
                    String content = "UserID=" + URLEncoder.encode(inerUserName, "utf-8");
                    content += "&Upassword=" + URLEncoder.encode(inerPassword, "utf-8");
                    content += "&User_Mobile=" + URLEncoder.encode(inerMobile, "utf-8");
                    content += "&secstr=" + URLEncoder.encode(secstr, "utf-8");
                    // URL-encoded text is pure ASCII, so its character count equals the byte count
                    // written on the next lines.
                    connection.setRequestProperty("Content-Length", String.valueOf(content.length()));
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(content.getBytes());
                    // An HTTP error status makes getInputStream throw, which ends in the catch and
                    // its network-error toast.
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, which is harmless for the JSON reply.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    String cleanJson = response.toString();
                    // A leading byte-order mark would make JSONObject reject the text, so it is
                    // removed first.
                    if (cleanJson != null && cleanJson.startsWith("\uFEFF")) {
                        cleanJson = cleanJson.substring(1); // ← 跳过第一个字符（BOM）
                    }
                    JSONObject json = new JSONObject(cleanJson);
                    // getString throws when "id" is missing, which goes to the network-error toast
                    // instead of showResult.
                    String id = json.getString("id");
                    showResult(id);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ForgotActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    // Runs on success and failure alike, so each connection is released once.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
    // 获取服务器配置，主地址失败时改用备用地址
    private void  fetchServerConfig() {
        // Tries the main address and then, if the settings were not loaded, repeats the same
        // request against the backup address, all on one background thread.
        final AppController app = (AppController)getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // Uses a 4-second limit per phase, shorter than the 8 seconds of the reset
                    // request, so a dead main address hands over to the backup quickly.
                    URL url = new URL(getResources().getString(R.string.url_mainnet));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    String content = "checkcode=" + URLEncoder.encode("CHECK_CODE_PLACEHOLDER", "utf-8");
                    connection.setRequestProperty("Content-Length", String.valueOf(content.length()));
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(content.getBytes());
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    String cleanJson = response.toString();
                    if (cleanJson != null && cleanJson.startsWith("\uFEFF")) {
                        cleanJson = cleanJson.substring(1); // ← 跳过第一个字符（BOM）
                    }
                    JSONObject json = new JSONObject(cleanJson);
                    String id = json.getString("id");
                    // Only "ok" stores settings. If any of the eight keys is missing, getString
                    // throws partway through; setters already run keep their values, but the flag
                    // stays false and the backup is tried.
                    if (id.equals("ok")) {
                        app.setLatestVersion(json.getString("version"));
                        app.setForceUpdate(json.getString("forceupdate"));
                        app.setSysDomainName(json.getString("sysdomainname"));
                        app.setWebDomain(json.getString("webdomainname"));
                        app.setWeb2DomainName(json.getString("web2domainname"));
                        app.setWapDomain(json.getString("wapdomainname"));
                        app.setDownloadUrl(json.getString("urldownload"));
                        app.setLocalPublicIp(json.getString("localpublicip"));
                        serverConfigLoaded = true;
                    } else if (id.equals("error")) {
                        runOnUiThread(new Runnable() {
                            public void run() {

                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {

                            }
                        });
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {

                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Reached after an "error" reply, any other id, or an exception from the main
                // address, because in each case the flag is still false.
                if (!serverConfigLoaded) {
                    // Cleared so that if opening the backup fails, the finally below does not
                    // disconnect the first connection a second time.
                    connection = null;
                    try {
                        URL url = new URL(getResources().getString(R.string.url_baknet));
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(4000);
                        connection.setReadTimeout(4000);
                        connection.setDoInput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        String content = "checkcode=" + URLEncoder.encode("CHECK_CODE_PLACEHOLDER", "utf-8");
                        connection.setRequestProperty("Content-Length", String.valueOf(content.length()));
                        connection.setDoOutput(true);
                        connection.getOutputStream().write(content.getBytes());
                        InputStream in = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        String cleanJson = response.toString();
                        if (cleanJson != null && cleanJson.startsWith("\uFEFF")) {
                            cleanJson = cleanJson.substring(1); // ← 跳过第一个字符（BOM）
                        }
                        JSONObject json = new JSONObject(cleanJson);
                        String id = json.getString("id");
                        if (id.equals("ok")) {
                            app.setLatestVersion(json.getString("version"));
                            app.setForceUpdate(json.getString("forceupdate"));
                            app.setSysDomainName(json.getString("sysdomainname"));
                            app.setWebDomain(json.getString("webdomainname"));
                            app.setWeb2DomainName(json.getString("web2domainname"));
                            app.setWapDomain(json.getString("wapdomainname"));
                            app.setDownloadUrl(json.getString("urldownload"));
                            app.setLocalPublicIp(json.getString("localpublicip"));
                            serverConfigLoaded = true;
                        } else if (id.equals("error")) {
                            runOnUiThread(new Runnable() {
                                public void run() {

                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {

                                }
                            });
                        }

                    } catch (Exception e) {
                        // Only a failure of the backup shows a toast; main-address failures are
                        // silent because the backup still follows.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ForgotActivity.this, "网络故障，请稍后再试.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
        }).start();


    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        toolbar = findViewById(R.id.preferenceToolbarforgot);
        toolbar.setTitle(getString(R.string.app_name) + " 忘记密码");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        usernameInput = (EditText) findViewById(R.id.for_username);
        passwordInput = (EditText) findViewById(R.id.for_pass);
        confirmPasswordInput = (EditText) findViewById(R.id.for_pass2);
        mobileInput = (EditText) findViewById(R.id.for_mobile);
        submitButton = (Button) findViewById(R.id.for_submit);
        captchaInput = (EditText) findViewById(R.id.for_yzmstr);
        captchaImage = (ImageView) findViewById(R.id.for_yzmimg);
        smsCodeInput = (EditText) findViewById(R.id.for_mobileyzmstr);
        smsCodeButton = (Button) findViewById(R.id.for_mobileyzmget);
        // Set up with 60 000 ms in total and a 1 000 ms step for the code button.
        countdownTimer = new SendCodeTimer(smsCodeButton, 60 * 1000, 1 * 1000);
        captchaProvider = CaptchaProvider.getInstance();
        // Draws the first captcha; its text is later read back through captchaProvider.getCode().
        Bitmap bitmap = captchaProvider.createBitmap();
        captchaImage.setImageBitmap(bitmap);
        // Starts the settings fetch without waiting for it, so resetPassword, which runs only
        // after SMS verification, finds the domain name set in the usual case.
        fetchServerConfig();
        // Tapping the image draws a new captcha, which the captcha checks then compare against.
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = captchaProvider.createBitmap();
                captchaImage.setImageBitmap(bitmap);
            }
        });
        // afterEvent packs the event, result and data into a Message, and smsHandler processes it
        // on the thread that built the activity, so the handler can touch views and show toasts.
        SMSSDK.registerEventHandler(new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                smsHandler.sendMessage(msg);
            }
        });
        smsCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inerMoilbe = mobileInput.getText().toString().trim();
                String inerMessage = captchaInput.getText().toString().trim();
                // Checks run in order: captcha empty, captcha mismatch (case-insensitive), mobile
                // empty, then mobile format. Only the first failure is shown.
                if (inerMessage.isEmpty()) {
                    Toast.makeText(ForgotActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();
                } else if (!inerMessage.equalsIgnoreCase(captchaProvider.getCode())) {
                    Toast.makeText(ForgotActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();
                } else {
                    if (inerMoilbe.isEmpty()) {
                        Toast.makeText(ForgotActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                        mobileInput.requestFocus();
                    } else {

                        if (checkMobile(inerMoilbe)) {
                            // The countdown and the stage flag are set before the request, so a
                            // failure reported by SMSSDK is read as a send failure.
                            countdownTimer.start();
                            smsSendStage = true;
                            // "86" is the country calling code passed to SMSSDK with the number.
                            SMSSDK.getVerificationCode("86", inerMoilbe);
                            smsCodeInput.requestFocus();
                        }

                    }
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inerUserName = usernameInput.getText().toString().trim();
                String inerPassword = passwordInput.getText().toString().trim(); //新密码
                String inerPassword2 = confirmPasswordInput.getText().toString().trim();
                String inerMobile = mobileInput.getText().toString().trim();
                String inerCaptcha = captchaInput.getText().toString().trim();
                String inerSmsCode = smsCodeInput.getText().toString().trim();
                // Checks run in order and stop at the first failure. The mobile number is only
                // tested for being non-empty here, not for its format.
                if (inerUserName.length() <= 0) {
                    Toast.makeText(ForgotActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
                    usernameInput.requestFocus();
                } else if (inerPassword.length() <= 0) {
                    Toast.makeText(ForgotActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
                    passwordInput.requestFocus();
                } else if (inerPassword.length() < 6 || inerPassword.length() > 20) {
                    Toast.makeText(ForgotActivity.this, "新密码位数错误", Toast.LENGTH_SHORT).show();
                    passwordInput.requestFocus();
                } else if (confirmPasswordInput.length() <= 0) {
                    Toast.makeText(ForgotActivity.this, "确认新密码不能为空", Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.requestFocus();
                } else if (confirmPasswordInput.length() < 6 || confirmPasswordInput.length() > 20) {
                    Toast.makeText(ForgotActivity.this, "确认新密码位数错误", Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.requestFocus();
                } else if (!inerPassword.equals(inerPassword2)) {
                    Toast.makeText(ForgotActivity.this, "两次密码不一样", Toast.LENGTH_SHORT).show();
                } else if (!inerCaptcha.equalsIgnoreCase(captchaProvider.getCode()) || inerCaptcha.isEmpty()) {
                    Toast.makeText(ForgotActivity.this, "验证码输入错误", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();
                } else if (inerMobile.isEmpty()) {
                    Toast.makeText(ForgotActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                    mobileInput.requestFocus();
                } else if (inerSmsCode.isEmpty()) {
                    Toast.makeText(ForgotActivity.this, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
                    smsCodeInput.requestFocus();
                } else {
                    // 手机验证是否正确
                    SMSSDK.submitVerificationCode("86", inerMobile, smsCodeInput.getText().toString().trim());
                    // Marks the submit stage so a failure is reported as a wrong code.
                    smsSendStage = false;
                }
            }
        });
    }
    /**
     * Created in a field initializer with no Looper argument, so it binds to the looper of the
     * thread that constructs the activity, the main thread.
     */
    final Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int event = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;
            // On success the event type decides the message; on failure the stage flag decides it,
            // because the event is not checked there.
            if (result == SMSSDK.RESULT_COMPLETE) {
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    // 校验成功，验证码正确
                    Toast.makeText(ForgotActivity.this.getApplicationContext(),
                            "短信验证成功", Toast.LENGTH_SHORT).show();
                    // The only call to resetPassword, so a new password is sent only after SMSSDK
                    // confirms the code.
                    resetPassword();
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    // 获取短信验证码正确
                    Toast.makeText(ForgotActivity.this.getApplicationContext(),
                            "短信验证码已经发送", Toast.LENGTH_SHORT).show();
                }
            } else {
                // True after a code request, so the failure is shown as a send failure and focus
                // moves to the code field.
                if (smsSendStage) {
                    Toast.makeText(ForgotActivity.this.getApplicationContext(),
                            "短信验证码获取失败，请重新获取", Toast.LENGTH_SHORT).show();
                    smsCodeInput.requestFocus();
                } else {
                    // 验证码错误
                    ((Throwable) data).printStackTrace();
                    Toast.makeText(ForgotActivity.this.getApplicationContext(),
                            "短信验证码错误", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    @Override
    protected void onDestroy() {
        // Removes every SMSSDK event handler, so events that arrive later are no longer posted to
        // smsHandler for this finished activity.
        SMSSDK.unregisterAllEventHandler();
        super.onDestroy();
    }
}
