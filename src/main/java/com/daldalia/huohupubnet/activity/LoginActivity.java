/*
 * Hosts the login form and the self-update download. onCreate restores remembered credentials and
 * the auto-login state, makes the label taps toggle their checkboxes, and gives the login button
 * to LoginClickListener, which drives the network steps and updates this activity's fields. When
 * an update is accepted, showDownloadProgress opens a progress dialog and starts DownloadTask,
 * asking for storage permission first where needed. The downloaded APK goes to the system
 * installer; when the app may not yet install packages, it first goes through the unknown-sources
 * settings screen and onActivityResult.
 */
package com.daldalia.huohupubnet.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.util.AppSettings;
import com.daldalia.huohupubnet.util.LoginCountDownTimer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends AppCompatActivity {

    /**
     * These fields are package-private so the listener and runnable classes in this package can
     * read them and relabel them directly.
     */
    Button loginButton;
    TextView registerView;
    TextView forgotView;
    EditText usernameInput;
    EditText passwordInput;
    CheckBox autoLoginBox;
    TextView rememberHintView;
    TextView autoLoginHintView;
    LoginCountDownTimer countDownTimer;
    ProgressDialog progressDialog;
    /**
     * UpdateCheckTask sets this on a worker thread once a config reply is stored. The update
     * dialog's later button and the end of UpdateCheckTask read it to decide whether login may go
     * ahead.
     */
    boolean configLoaded = false;

    private boolean canInstallPackages;
    /**
     * Holds the APK between launching the unknown-sources settings screen and onActivityResult,
     * which installs this file when the user returns.
     */
    private File downloadedApk;

    /**
     * Returns null when the package lookup fails; callers check the result with TextUtils.isEmpty,
     * so they treat null like an empty version.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes. It returns "" for null
     * or empty input, and also when MD5 is unavailable. Each byte is masked to 0–255 and
     * zero-padded, so -1 becomes "ff" and 10 becomes "0a", and every hash is 32 characters.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());

            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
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

    /**
     * Opens the system package installer for the file; any exception is only printed.
     */
    private void installApk(File file) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(LoginActivity.this, LoginActivity.this.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 给目标文件临时授权
            } else {
                uri = Uri.fromFile(file);
                intent.setAction(Intent.ACTION_VIEW);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts DownloadTask with the current progressDialog, so showDownloadProgress must have
     * created the dialog first. On M and above without storage permission, this only requests the
     * permission with code 6. onRequestPermissionsResult then starts the download once the
     * permission is granted.
     */
    private void startDownloadThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteExternalStorage = androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        6);
            } else {
                Thread thread = new Thread(new DownloadTask(progressDialog));
                thread.start();
            }
        } else {
            Thread thread = new Thread(new DownloadTask(progressDialog));
            thread.start();
        }
    }

    final void showDownloadProgress() {
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("正在下载更新...");
        // DownloadTask sets progress and max in kilobytes, so the dialog reads, for example, "512
        // Kb /2048 Kb".
        progressDialog.setProgressNumberFormat("%1d Kb /%2d Kb");
        // The dialog can't be cancelled, so it stays open until DownloadTask dismisses it at the
        // end of the download.
        progressDialog.setCancelable(false);
        progressDialog.show();
        startDownloadThread();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // An already logged-in user goes straight to MainActivity. finish() only schedules the
        // close, so the setup below still runs.
        final AppController appController = (AppController) this.getApplicationContext();
        if (appController.isLoggedIn()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        loginButton = findViewById(R.id.btnlogin);
        registerView = findViewById(R.id.btnreg);
        forgotView = findViewById(R.id.btnpass);
        usernameInput = findViewById(R.id.uname);
        passwordInput = findViewById(R.id.upass);
        autoLoginBox = findViewById(R.id.autologinbtn);
        rememberHintView = findViewById(R.id.textViewremember);
        autoLoginHintView = findViewById(R.id.textViewauto);

        // The saved state is applied before the change listener is attached. That way restoring it
        // doesn't fire the listener, which calls countDownTimer before that field exists.
        autoLoginBox.setChecked(AppSettings.isAutoLogin());
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean rememberPassword = sharedPreferences.getBoolean("rememberpwd", false);
        final CheckBox rememberPasswordBox = findViewById(R.id.rememberpwd);
        if (rememberPassword) {
            usernameInput.setText(sharedPreferences.getString("username", ""));
            // LoginResultRunnable stores the remembered password Base64-encoded with the DEFAULT
            // flag; it is decoded back here with the same flag.
            passwordInput.setText(new String(Base64.decode(sharedPreferences.getString("password", ""), Base64.DEFAULT)));
            rememberPasswordBox.setChecked(true);
        }

        autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setAutoLogin(isChecked);
                if (!isChecked) {
                    // Turning auto-login off also cancels a countdown that is already running.
                    countDownTimer.cancel();
                }
            }
        });

        countDownTimer = new LoginCountDownTimer(loginButton, 6000, 1000);
        // The countdown starts only when the user isn't logged in and auto-login is on; a tap on
        // the login button cancels it.
        if (!appController.isLoggedIn() && AppSettings.isAutoLogin()) {
            countDownTimer.start();
        }

        rememberHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the label text performs a real click on its checkbox, so any listener
                // on that checkbox fires too.
                rememberPasswordBox.performClick();
            }
        });

        autoLoginHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoLoginBox.performClick();
            }
        });

        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a fixed URI to whatever app handles ACTION_VIEW for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=100000001")));
            }
        });

        forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/product/index")));
            }
        });

        // The remember checkbox is a local variable here, so it is passed in for
        // LoginResultRunnable to read after a successful login.
        loginButton.setOnClickListener(new LoginClickListener(LoginActivity.this, appController, sharedPreferences, rememberPasswordBox));
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Code 6 matches the storage permission request in startDownloadThread. An empty results
        // array, which happens when the request is interrupted, is treated as a denial.
        switch (requestCode) {
            case 6:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Thread thread = new Thread(new DownloadTask(progressDialog));
                    thread.start();
                } else {
                    Toast.makeText(LoginActivity.this, "没有权限去下载内容", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 7 matches the unknown-sources settings screen that DownloadTask opens. The APK is
        // installed only if the user granted the permission there.
        if (requestCode == 7 && getPackageManager().canRequestPackageInstalls()) {
            installApk(downloadedApk);
        }
    }

    /**
     * Downloads the APK from the URL stored by UpdateCheckTask on a background thread. It writes
     * the file to external storage while feeding the progress dialog, then hands the file to the
     * installer.
     */
    private class DownloadTask implements Runnable {
        private String logTag = null;
        private ProgressDialog progress = null;
        InputStream input = null;
        FileOutputStream output = null;

        public DownloadTask(ProgressDialog progress) {
            this.progress = progress;
        }

        @Override
        public void run() {

            String downloadUrl = ((AppController) LoginActivity.this.getApplicationContext()).getDownloadUrl();

            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            // Connect, read and write each time out after 15 seconds. A timeout surfaces as an
            // IOException and shows the failure toast.
            builder.connectTimeout(15, TimeUnit.SECONDS);
            builder.readTimeout(15, TimeUnit.SECONDS);
            builder.writeTimeout(15, TimeUnit.SECONDS);
            OkHttpClient okHttpClient = builder.build();
            Request request = new Request.Builder().get().url(downloadUrl).build();
            Response response = null;

            try {
                response = okHttpClient.newCall(request).execute();
                // A response with a non-success HTTP status writes nothing and shows no toast; the
                // dialog is just dismissed at the end.
                if (response.isSuccessful()) {
                    Log.d(logTag, "开始下载apk");
                    final long total = response.body().contentLength();
                    // Max is in KB to match setProgress below; for example, a 5,500,000-byte body
                    // gives 5371.
                    progress.setMax((int) total / 1024);
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Bytes are divided to whole KB first, then to MB: 5,500,000 bytes →
                            // 5371 KB → 5.245… MB, shown as "5.25M".
                            double apkM = total / 1024 / 1024.0;
                            progress.setTitle("正在下载更新..." + "  (" +
                                    String.format("%.2f", apkM) + "M)"
                            );
                        }
                    });
                    // The file is named after the current time in milliseconds, so each download
                    // writes a new file in the storage root.
                    File apkFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".apk");
                    output = new FileOutputStream(apkFile);
                    input = response.body().byteStream();
                    int count = 0;
                    byte[] buf = new byte[1024];
                    int len = 0;
                    while ((len = input.read(buf)) != -1) {
                        try {
                            Thread.sleep(0);
                            output.write(buf, 0, len);
                            output.flush();
                            // Progress counts total bytes in whole KB: after three full 1024-byte
                            // reads, count is 3072 and progress is 3.
                            count += len;
                            progress.setProgress(count / 1024);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The check is strictly above O (API 26), so devices on API 26 and below
                    // install directly.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                        canInstallPackages = LoginActivity.this.getPackageManager().canRequestPackageInstalls();
                        if (canInstallPackages == false) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + LoginActivity.this.getPackageName()));
                            // 用户允许安装后回到这里再安装，见 onActivityResult
                            downloadedApk = apkFile;
                            LoginActivity.this.startActivityForResult(intent, 7);
                        } else {
                            installApk(apkFile);
                        }
                    } else {
                        installApk(apkFile);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The toast is posted to the UI thread because this code runs on the download
                // thread.
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, "下载更新失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } finally {
                // The response, the input and the output are each closed on their own, so an error
                // closing one does not skip the others.
                if (response != null) {
                    response.close();
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    input = null;
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    output = null;
                }
            }
            // Reached after success, an HTTP failure or an IOException alike, which leaves the
            // login screen usable again.
            progress.dismiss();
        }
    }
}
