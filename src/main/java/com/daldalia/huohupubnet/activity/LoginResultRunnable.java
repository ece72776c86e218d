/*
 * Applies a login reply on the UI thread. On "ok" it saves or clears the remembered credentials
 * and copies the account details into AppController. It then opens SplashActivity, or, when the
 * connection limit is flagged, shows the force-login dialog. Any other result code resets the
 * login label and becomes a toast.
 */
package com.daldalia.huohupubnet.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import com.daldalia.huohupubnet.AppController;

class LoginResultRunnable implements Runnable {
    final LoginClickListener clickListener;
    final String resultCode;
    final String remainStr;
    final String secMobile;
    final String validity;
    final String exceedSim;
    final String lineUpdateTime;

    LoginResultRunnable(LoginClickListener clickListener, String resultCode,
                               String remainStr, String secMobile,
                               String validity, String exceedSim,
                               String lineUpdateTime) {
        this.clickListener = clickListener;
        this.resultCode = resultCode;
        this.remainStr = remainStr;
        this.secMobile = secMobile;
        this.validity = validity;
        this.exceedSim = exceedSim;
        this.lineUpdateTime = lineUpdateTime;
    }

    @Override
    public void run() {
        if (resultCode.equals("ok")) {
            // Credentials are read again from the input fields rather than taken from the task, so
            // any edits made during the request are what get saved.
            String username = clickListener.activity.usernameInput.getText().toString().trim();
            String password = clickListener.activity.passwordInput.getText().toString().trim();
            SharedPreferences.Editor editor = clickListener.preferences.edit();
            if (clickListener.rememberBox.isChecked()) {
                editor.putBoolean("rememberpwd", true);
                editor.putString("username", username);
                // The password is stored Base64-encoded; onCreate decodes it with the same DEFAULT
                // flag to refill the field.
                editor.putString("password", Base64.encodeToString(password.getBytes(),
                        Base64.DEFAULT));
            } else {
                // Unchecking remember removes all three keys, so the next launch leaves the fields
                // blank.
                editor.remove("rememberpwd").remove("username").remove("password");
            }
            editor.apply();

            AppController appController = (AppController) clickListener.activity.getApplicationContext();
            appController.setUserName(clickListener.activity.usernameInput.getText().toString().trim());
            appController.setPassword(clickListener.activity.passwordInput.getText().toString().trim());
            appController.setRemainStr(remainStr);
            appController.setMobile(secMobile);
            appController.setValidityValue(validity);

            if (exceedSim.equals("1")) {
                // This code already runs on the UI thread, so runOnUiThread shows the dialog at
                // once instead of queuing it.
                clickListener.activity.runOnUiThread(new ForceLoginDialogRunnable(this));
            }
            else {
                Intent intent = new Intent(clickListener.activity, SplashActivity.class);
                clickListener.activity.startActivity(intent);
                clickListener.activity.finish();
            }
            // The session counts as logged in only when the limit flag is absent; otherwise
            // ForceLoginClickListener sets it to true later.
            appController.setLoggedIn(!exceedSim.equals("1"));
            appController.setLineUpdateTime(lineUpdateTime);
        } else {
            String strError;
            // Codes 0 to 5 map to specific messages: bad user info, user not allowed this app,
            // wrong password, no such user, check failed, and line info error. Anything else gives
            // a generic login failure. Every branch restores the login label.
            if (resultCode.equals("0")) {
                clickListener.activity.loginButton.setText("登  录");
                strError = "用户信息错误";
            } else if (resultCode.equals("1")) {
                clickListener.activity.loginButton.setText("登  录");
                strError = "此用户无法使用此APP";
            } else if (resultCode.equals("2")) {
                clickListener.activity.loginButton.setText("登  录");
                strError = "密码错误";
            } else if (resultCode.equals("3")) {
                clickListener.activity.loginButton.setText("登  录");
                strError = "用户不存在";
            } else if (resultCode.equals("4")) {
                clickListener.activity.loginButton.setText("登  录");
                strError = "信息校验错误";
            } else if (resultCode.equals("5")) {
                clickListener.activity.loginButton.setText("登  录");
                strError = "线路信息错误";
            } else {
                clickListener.activity.loginButton.setText("登  录");
                strError = "登录失败";
            }
            Toast.makeText(clickListener.activity, strError, Toast.LENGTH_SHORT).show();
        }
    }
}
