/*
 * Binds a new mobile number to the logged-in user through three gates: an on-device image captcha,
 * an SMS code sent and checked through SMSSDK, and a form POST to the app server. The get-code
 * button checks the captcha and number format, starts a countdown and asks SMSSDK for a code. The
 * submit button asks SMSSDK to verify the entered code. SMSSDK results come back through an event
 * handler that posts them to smsHandler on the main thread, and only a successful verification
 * there triggers requestBindMobile. The smsSendStage flag tells that handler which step a failure
 * belongs to.
 */
package com.daldalia.huohupubnet.activity;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MymobileActivity extends BaseActivity {

    /**
     * Shared by the captcha image click handler and both button handlers; each check compares
     * against whatever code the provider produced most recently.
     */
    CaptchaProvider captchaProvider;
    ImageView captchaImage;
    TextView boundMobileText;
    EditText mobileInput;
    EditText captchaInput;
    EditText smsCodeInput;
    Button getCodeButton;
    Button submitButton;
    /**
     * Created in onCreate with the get-code button, a 60,000 ms span and a 1,000 ms step, and
     * started only after the number passes validation.
     */
    SendCodeTimer countDownTimer;
    /**
     * True while a code is being requested and false after a code is submitted, so the failure
     * branch of smsHandler can show the right message; it starts true before any click.
     */
    private boolean smsSendStage = true;

    //处理短信SDK回调结果
    final Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Unpacks the fields that the SMSSDK event handler registered in onCreate packed into
            // the Message: event type, result code and payload.
            int evt = msg.arg1;
            int result = msg.arg2;
            Object data = msg.obj;
            // A completed result is acted on per event type; any other result is treated as a
            // failure of whichever step smsSendStage points to.
            if (result == SMSSDK.RESULT_COMPLETE) {
                //回调完成
                if (evt == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    //提交验证码成功,验证通过
                    Toast.makeText(getApplicationContext(), "短信验证成功", Toast.LENGTH_SHORT).show();
                    // The bind request is sent only from here, so the server is contacted only
                    // after SMSSDK confirms the code for the entered number.
                    requestBindMobile();
                } else if (evt == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    //获取验证码成功
                    Toast.makeText(getApplicationContext(), "短信验证码已经发送", Toast.LENGTH_SHORT).show();
                }
            } else {
                //回调异常
                if (smsSendStage) {
                    // Failure while requesting a code: focus moves to the SMS code field so the
                    // user can retry from the same screen.
                    Toast.makeText(getApplicationContext(), "短信验证码获取失败，请重新获取", Toast.LENGTH_SHORT).show();
                    smsCodeInput.requestFocus();
                } else {
                    ((Throwable) data).printStackTrace();
                    // Failure after submitting: the payload is cast to Throwable and its trace
                    // printed before telling the user the code was wrong.
                    Toast.makeText(getApplicationContext(), "短信验证码错误", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    //md5加密
    public static String md5(String string) {
        // Empty or null input returns an empty string rather than a digest.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        try {
            String result = "";
            // Hashes the string's bytes in the platform default charset; an MD5 digest is always
            // 16 bytes, giving a 32-character hex result.
            byte[] bytes = MessageDigest.getInstance("MD5").digest(string.getBytes());
            int length = bytes.length;
            for (int index = 0; index < length; index++) {
                int value = bytes[index];
                // Masking with 0xFF turns the signed byte into 0 to 255, so a byte of -5 becomes
                // 251, which is "fb".
                String hex = Integer.toHexString(value & 0xFF);
                // Single-digit values are padded so every byte takes two characters: a byte of 10
                // gives "a", written as "0a".
                if (hex.length() == 1) {
                    result += "0";
                }
                result += hex;
            }
            return result;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    //有效长度，验证逻辑，判断输入性
    public static boolean hasExactLength(final String s, final int length) {
        // An empty string fails at once; otherwise the string is accepted only when its length
        // equals the given value.
        if (s.isEmpty()) return false;
        return s.length() == length;
    }


    //处理线程：显示绑定结果
    private void showBindResult(final String res) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Runs on the UI thread because it is called from the network thread; the server's
                // "id" value "ok" means the bind succeeded.
                if (res.equals("ok")) {
                    AppController appController = (AppController) getApplicationContext();
                    // The number saved locally is read from the input field when the response
                    // arrives, not the one that was sent.
                    appController.setMobile(mobileInput.getText().toString().trim());//保存新绑定的手机_局域
                    Toast.makeText(MymobileActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // The codes "0" to "4" each map to a specific server-side reason; any other
                    // value shows a general failure.
                    if (res.equals("0")) {
                        Toast.makeText(MymobileActivity.this, "用户信息错误", Toast.LENGTH_SHORT).show();
                    } else if (res.equals("1")) {
                        Toast.makeText(MymobileActivity.this, "手机号为空", Toast.LENGTH_SHORT).show();
                    } else if (res.equals("2")) {
                        Toast.makeText(MymobileActivity.this, "校验码为空", Toast.LENGTH_SHORT).show();
                    } else if (res.equals("3")) {
                        Toast.makeText(MymobileActivity.this, "校验码错误", Toast.LENGTH_SHORT).show();
                    } else if (res.equals("4")) {
                        Toast.makeText(MymobileActivity.this, "用户不存在", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MymobileActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    //正则表达式，验证手机号码是否正确
    public static boolean isMobileNumber(String mobile) {
        if (TextUtils.isEmpty(mobile))
            return false;
        // Needs 11 digits in all, starting with 1 and with a second digit of 3, 5, 6, 7, 8 or 9;
        // "13812345678" matches while "12812345678" does not, and matches() rejects any extra
        // characters.
        Pattern pattern = Pattern.compile("[1][356789]\\d{9}");
        Matcher matcher = pattern.matcher(mobile);
        return matcher.matches();
    }

    //验证
    private boolean validateMobile(String mobile) {
        // Both the length and the pattern must pass; on failure the user is told and focus returns
        // to the number field.
        if (!hasExactLength(mobile, 11) || !isMobileNumber(mobile)) {
            Toast.makeText(this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();
            mobileInput.requestFocus();
            return false;
        }
        return true;
    }

    //修改手机号请求
    private void requestBindMobile() {
        final AppController appController = (AppController) getApplicationContext();
        final String UserID = appController.getUserName();
        // Derives the request token from the user name: hash it, take hex characters 6 to 11, hash
        // those six characters, then keep characters 8 to 13. A non-empty user name is needed,
        // since md5 gives an empty string for empty input and substring(6, 12) needs at least 12
        // characters.
        final String secstr = md5(md5(UserID).substring(6, 12)).substring(8, 14);
        // The number is read here on the UI thread, before the background thread starts.
        final String newmobile = mobileInput.getText().toString().trim();

        //新线程：向服务器发起修改手机请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                try {
                    // The endpoint comes from a string resource whose "sys_domainname" placeholder
                    // is replaced with the domain held by AppController.
                    String url = getResources().getString(R.string.url_mobile).replace("sys_domainname", appController.getSysDomainName());
                    URL realUrl = new URL(url);
                    httpURLConnection = (HttpURLConnection) realUrl.openConnection();

                    //设置请求方法
                    httpURLConnection.setRequestMethod("POST");

                    //设置连接超时、读取超时的时间
                    httpURLConnection.setConnectTimeout(8000);
                    // Both the connect and the read wait give up after 8,000 ms, and the exception
                    // path then reports a network error.
                    httpURLConnection.setReadTimeout(8000);

                    //设置输入流
                    httpURLConnection.setDoInput(true);

                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    //设置POST的请求参数
                    String postContent = "UserID=" + URLEncoder.encode(UserID, "utf-8")
                            + "&newmobile=" + URLEncoder.encode(newmobile, "utf-8")
                            + "&secstr=" + URLEncoder.encode(secstr, "utf-8");
                    // The length header is set from the character count of the form body.
                    httpURLConnection.setRequestProperty("Content-Length", String.valueOf(postContent.length()));

                    //发起连接
                    httpURLConnection.setDoOutput(true);
                    // The body is written before getInputStream is called; reading the input
                    // stream is what sends the request and waits for the reply.
                    OutputStream outputStream = httpURLConnection.getOutputStream();
                    outputStream.write(postContent.getBytes());
                    InputStream inputStream = httpURLConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    StringBuilder response = new StringBuilder();
                    // Lines are joined with no separator, so the response is treated as a single
                    // JSON text.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    String finalResult = response.toString();

                    //从JSON中获取相应
                    if (finalResult != null && finalResult.startsWith("\uFEFF")) {
                        finalResult = finalResult.substring(1);
                    }
                    // If the text is not JSON or lacks an "id" value, an exception is thrown and
                    // handled by the catch below.
                    JSONObject jsonObject = new JSONObject(finalResult);
                    String id = jsonObject.getString("id");

                    //显示toast信息
                    showBindResult(id);

                } catch (Exception e) {
                    // Any failure in this block, whether network, parse or a missing field, shows
                    // the same toast, posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MymobileActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    //关闭资源
                    if (httpURLConnection != null) {
                        // The connection is released whether the request succeeded or failed.
                        httpURLConnection.disconnect();
                    }
                }
            }
        }).start();

    }

    //写此方法，执行本页面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymobile);

        mobileInput = (EditText) findViewById(R.id.mobile_mobile);//输入手机号
        captchaInput = (EditText) findViewById(R.id.mobile_yzmstr);//输入验证码-图片
        smsCodeInput = (EditText) findViewById(R.id.mobile_mobileyzmstr);//输入验证码-短信
        getCodeButton = (Button) findViewById(R.id.mobile_mobileyzmget);//获取短信验证码
        submitButton = (Button) findViewById(R.id.mobile_submit);//提交事件
        captchaImage = (ImageView) findViewById(R.id.mobile_yzmimg);
        boundMobileText = (TextView) findViewById(R.id.textView9);//绑定状态提示

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarr);
        toolbar.setTitle(getString(R.string.app_name) + " " + "绑定手机");
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);

        final AppController appController = (AppController) getApplicationContext();
        // Shows the number currently stored in AppController, which showBindResult updates after a
        // successful bind.
        boundMobileText.setText("已绑定手机为:  " + appController.getMobile().toString().trim());


        //获取短信验证码倒计时
        countDownTimer = new SendCodeTimer(getCodeButton, 1000 * 60, 1000);

        //产生验证码图片并在初始加载时显示
        captchaProvider = CaptchaProvider.getInstance();
        // Draws the first captcha when the screen opens, so a code exists before either button
        // checks it.
        Bitmap captchaBitmap = captchaProvider.createBitmap();
        captchaImage.setImageBitmap(captchaBitmap);

        //设置验证码图片监听，点击更新
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap draws a new image, and the code the buttons compare against changes
                // with it.
                Bitmap captchaBitmap = captchaProvider.createBitmap();
                captchaImage.setImageBitmap(captchaBitmap);
            }
        });

        //短信验证码注册事件监听
        SMSSDK.registerEventHandler(new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                //读取返回短信
                Message msg = new Message();
                // SMSSDK calls afterEvent outside this handler's control, so its arguments are
                // copied into a Message for smsHandler.
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                // smsHandler was created with no Looper argument while the activity was built, so
                // it runs handleMessage on the main thread, where toasts and view calls are
                // allowed.
                smsHandler.sendMessage(msg);
            }
        });


        //获取短信验证码按钮事件
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileInput.getText().toString().trim();
                String captcha = captchaInput.getText().toString().trim();
                // Checks run in order: captcha present, captcha correct, number present, number
                // format. Only the last passing case starts the timer and requests a code.
                if (captcha.isEmpty()) {
                    Toast.makeText(MymobileActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();
                } else if (captcha.equalsIgnoreCase(captchaProvider.getCode())) {
                    //判断手机号码是否为空
                    if (mobile.isEmpty()) {
                        Toast.makeText(MymobileActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                        mobileInput.requestFocus();

                    } else {
                        boolean isMobileSatis = validateMobile(mobile);
                        if (!isMobileSatis) return;
                        // The countdown starts before the request is sent. The stage flag is set
                        // back to true so a failure is reported as a send failure, even after an
                        // earlier submit.
                        countDownTimer.start();
                        smsSendStage = true;
                        //请求获取短信验证码
                        SMSSDK.getVerificationCode("86", mobile);
                        smsCodeInput.requestFocus();
                    }
                } else {
                    Toast.makeText(MymobileActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();
                }
            }
        });

        //修改手机号，监听提交事件
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileInput.getText().toString().trim();
                String captcha = captchaInput.getText().toString().trim();
                String smsCode = smsCodeInput.getText().toString().trim();
                // The captcha check ignores case, so "aB3d" matches a code of "AB3D".
                boolean codeMatched = captcha.equalsIgnoreCase(captchaProvider.getCode());
                if (!codeMatched || captcha.isEmpty()) {
                    Toast.makeText(MymobileActivity.this, "验证码输入错误", Toast.LENGTH_SHORT).show();
                    captchaInput.requestFocus();
                } else {
                    //判断手机号码是否为空
                    if (mobile.isEmpty()) {
                        Toast.makeText(MymobileActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
                        mobileInput.requestFocus();
                    } else if (smsCode.isEmpty()) {
                        Toast.makeText(MymobileActivity.this, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
                        smsCodeInput.requestFocus();
                    } else {
                        //提交验证码
                        SMSSDK.submitVerificationCode("86", mobile, smsCodeInput.getText().toString().trim());
                        // Setting the flag after submitVerificationCode still works: the result
                        // reaches handleMessage through the main-thread queue only after this
                        // click handler returns.
                        smsSendStage = false;
                    }
                }
            }
        });
    }

    //结束此页面时关闭监听
    @Override
    protected void onDestroy() {
        // Removes every SMSSDK event handler, including the one onCreate registered, so results
        // are no longer sent to this activity's handler.
        SMSSDK.unregisterAllEventHandler();
        super.onDestroy();
    }
}
