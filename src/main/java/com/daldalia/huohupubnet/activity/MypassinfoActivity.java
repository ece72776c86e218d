/*
 * Changes the logged-in user's password. Input rules are checked on the UI thread, the old and new
 * passwords are posted as a form to the app server from a background thread, and the server's "id"
 * code is shown as a toast. After a reported success, the new password is stored in AppController.
 * It is also saved Base64-encoded in default shared preferences, but only when the "rememberpwd"
 * flag there is set.
 */
package com.daldalia.huohupubnet.activity;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class MypassinfoActivity extends BaseActivity {

    EditText oldPasswordInput;
    EditText newPasswordInput;
    EditText confirmPasswordInput;
    Button submitButton;

    //写此方法，执行本页面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypassinfo);

        oldPasswordInput = (EditText) findViewById(R.id.pass_Upassword);
        newPasswordInput = (EditText) findViewById(R.id.pass_Upassword1);
        confirmPasswordInput = (EditText) findViewById(R.id.pass_Upassword2);
        submitButton = (Button) findViewById(R.id.pass_submit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarr);
        toolbar.setTitle(getString(R.string.app_name) + " " + "修改密码");
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);

        final AppController appController = (AppController) getApplicationContext();
        // The user name is read once when the screen is created and reused by every submit.
        final String UserID = appController.getUserName();

        //监听事件，处理密码修改操作
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are trimmed and captured as finals so the background thread sends
                // exactly what was validated here.
                final String Upassword = oldPasswordInput.getText().toString().trim();
                final String Upassword1 = newPasswordInput.getText().toString().trim();
                final String Upassword2 = confirmPasswordInput.getText().toString().trim();
                // Checks stop at the first failure and move focus to that field: old password
                // present, new password present and 6 to 20 characters, confirmation present and 6
                // to 20 characters, then the two new passwords equal.
                if (Upassword.length() <= 0) {
                    Toast.makeText(MypassinfoActivity.this, "原密码不能为空", Toast.LENGTH_SHORT).show();
                    oldPasswordInput.requestFocus();
                } else if (Upassword1.length() <= 0) {
                    Toast.makeText(MypassinfoActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
                    newPasswordInput.requestFocus();
                } else if (Upassword1.length() < 6 || Upassword1.length() > 20) {
                    Toast.makeText(MypassinfoActivity.this, "新密码位数错误", Toast.LENGTH_SHORT).show();
                    newPasswordInput.requestFocus();
                } else if (Upassword2.length() <= 0) {
                    Toast.makeText(MypassinfoActivity.this, "确认新密码不能为空", Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.requestFocus();
                } else if (Upassword2.length() < 6 || Upassword2.length() > 20) {
                    Toast.makeText(MypassinfoActivity.this, "确认新密码位数错误", Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.requestFocus();
                } else if (!Upassword1.equals(Upassword2)) {
                    Toast.makeText(MypassinfoActivity.this, "两次新密码不一样", Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.requestFocus();
                } else {

                    //处理线程：修改密码
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HttpURLConnection httpURLConnection = null;
                            try {
                                // The endpoint comes from a string resource whose "sys_domainname"
                                // placeholder is replaced with the domain held by AppController.
                                String url = getResources().getString(R.string.url_pass).replace("sys_domainname", appController.getSysDomainName());
                                URL realUrl = new URL(url);
                                httpURLConnection = (HttpURLConnection) realUrl.openConnection();

                                //设置请求方法
                                httpURLConnection.setRequestMethod("POST");

                                //设置连接超时、读取超时的时间
                                httpURLConnection.setConnectTimeout(8000);
                                // Both the connect and the read wait give up after 8,000 ms, and
                                // the catch block then reports a network error.
                                httpURLConnection.setReadTimeout(8000);

                                //设置输入流
                                httpURLConnection.setDoInput(true);

                                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                                //设置POST的请求参数
                                String postContent = "UserID=" + URLEncoder.encode(UserID, "utf-8")
                                        + "&Upassword=" + URLEncoder.encode(Upassword, "utf-8")
                                        + "&Upassword1=" + URLEncoder.encode(Upassword1, "utf-8")
                                        + "&Upassword2=" + URLEncoder.encode(Upassword2, "utf-8");
                                httpURLConnection.setRequestProperty("Content-Length", String.valueOf(postContent.length()));

                                //发起连接
                                httpURLConnection.setDoOutput(true);
                                // The body is written before getInputStream is called; reading the
                                // input stream is what sends the request and waits for the reply.
                                OutputStream outputStream = httpURLConnection.getOutputStream();
                                outputStream.write(postContent.getBytes());
                                InputStream inputStream = httpURLConnection.getInputStream();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                                String line;
                                StringBuilder response = new StringBuilder();
                                // Lines are joined with no separator, so the reply is parsed as
                                // one JSON text.
                                while ((line = reader.readLine()) != null) {
                                    response.append(line);
                                }
                                String finalResult = response.toString();

                                //从JSON中获取相应
                                if (finalResult != null && finalResult.startsWith("\uFEFF")) {
                                    finalResult = finalResult.substring(1);
                                }
                                JSONObject jsonObject = new JSONObject(finalResult);
                                // A reply without an "id" value throws here and ends in the
                                // network-error toast.
                                String id = jsonObject.getString("id");

                                //显示toast信息
                                showPasswordResult(id);

                            } catch (Exception e) {
                                // Any failure in the request or the parsing shows one generic
                                // toast, posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(MypassinfoActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } finally {
                                //关闭资源
                                if (httpURLConnection != null) {
                                    httpURLConnection.disconnect();
                                }
                            }
                        }
                    }).start();
                }
            }

            //处理线程：显示修改结果
            private void showPasswordResult(final String res) {
                // Declared inside the click listener and called from the background thread, so all
                // view and toast work is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Only the exact reply "ok" counts as success; the codes "0" to "5" get
                        // specific messages and anything else a general failure.
                        if (res.equals("ok")) {
                            //保存新密码-局域
                            AppController appController = (AppController) getApplicationContext();
                            // The stored password is read again from the confirm field when the
                            // reply arrives, not taken from the captured value.
                            appController.setPassword(confirmPasswordInput.getText().toString().trim());
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MypassinfoActivity.this);
                            // The saved password is replaced only when the user chose to remember
                            // it; otherwise preferences are left untouched.
                            boolean isRemember = sharedPreferences.getBoolean("rememberpwd", false);
                            if (isRemember == true) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Base64.DEFAULT ends the encoded text with a line break, so
                                // whatever reads "password" back must decode it the same way.
                                String resultPass = Base64.encodeToString(confirmPasswordInput.getText().toString().trim().getBytes(), Base64.DEFAULT);
                                editor.putString("password", resultPass);
                                editor.apply();
                            }

                            Toast.makeText(MypassinfoActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            if (res.equals("0")) {
                                Toast.makeText(MypassinfoActivity.this, "用户信息错误", Toast.LENGTH_SHORT).show();
                            } else if (res.equals("1")) {
                                Toast.makeText(MypassinfoActivity.this, "原密码不能为空", Toast.LENGTH_SHORT).show();
                            } else if (res.equals("2")) {
                                Toast.makeText(MypassinfoActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
                            } else if (res.equals("3")) {
                                Toast.makeText(MypassinfoActivity.this, "确认新密码不能为空", Toast.LENGTH_SHORT).show();
                            } else if (res.equals("4")) {
                                Toast.makeText(MypassinfoActivity.this, "两次输入的新密码不一致", Toast.LENGTH_SHORT).show();
                            } else if (res.equals("5")) {
                                Toast.makeText(MypassinfoActivity.this, "原密码错误", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(MypassinfoActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                });
            }
        });

    }
}
