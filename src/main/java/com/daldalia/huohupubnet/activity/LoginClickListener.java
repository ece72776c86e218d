/*
 * Starts the login chain from the login button and holds the references that every later step
 * reaches through it: the activity, AppController and the preferences. A tap runs UpdateCheckTask
 * off the UI thread, and that task either posts an update dialog or calls doLogin. doLogin runs
 * LoginRequestTask, which reports back through handleLoginResult onto the UI thread.
 */
package com.daldalia.huohupubnet.activity;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.daldalia.huohupubnet.AppController;

class LoginClickListener implements View.OnClickListener {
    final LoginActivity activity;
    final AppController appController;
    final SharedPreferences preferences;
    final CheckBox rememberBox;

    LoginClickListener(LoginActivity activity, AppController appController,
                              SharedPreferences preferences, CheckBox rememberBox) {
        this.activity = activity;
        this.appController = appController;
        this.preferences = preferences;
        this.rememberBox = rememberBox;
    }

    final void doLogin(String username, String password) {
        new Thread(new LoginRequestTask(this, username, password))
                .start();
    }

    /**
     * LoginResultRunnable takes exceedSim before lineUpdateTime, the reverse of this method's
     * order, so the two arguments are swapped here to match.
     */
    final void handleLoginResult(String id, String remainStr, String secMobile,
                                 String validityValue, String lineUpdateTime, String exceedSim) {
        activity.runOnUiThread(new LoginResultRunnable(this, id, remainStr,
                secMobile, validityValue, exceedSim, lineUpdateTime));
    }

    @Override
    public void onClick(View v) {
        // Cancels any pending countdown before starting a login by hand.
        activity.countDownTimer.cancel();
        String username = activity.usernameInput.getText().toString().trim();
        String pwd = activity.passwordInput.getText().toString().trim();

        // Both fields are trimmed first, so input made only of spaces counts as empty.
        if (username.length() > 0 && pwd.length() > 0) {
            activity.loginButton.setText("正在登录...");
            new Thread(new UpdateCheckTask(this, username, pwd)).start();
        } else {
            Toast.makeText(activity, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
            activity.passwordInput.requestFocus();
        }
    }
}
