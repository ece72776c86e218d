/*
 * Runs on a worker thread and posts the username, the password and a derived check string to the
 * login URL. The host in that URL comes from the domain that the config request stored. The
 * reply's id, plus five more fields when the id is "ok", goes to
 * LoginClickListener.handleLoginResult, which moves it to the UI thread. Any exception, whether
 * from networking or a missing JSON key, ends in LoginNetworkErrorToast instead.
 */
package com.daldalia.huohupubnet.activity;

import com.daldalia.huohupubnet.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

class LoginRequestTask implements Runnable {
    final LoginClickListener clickListener;
    final String username;
    final String password;

    LoginRequestTask(LoginClickListener clickListener, String username, String password) {
        this.clickListener = clickListener;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // md5 yields 32 hex characters. Characters 6–11 of the username's hash are hashed
            // again and characters 8–13 of that kept, giving a six-character check string. An
            // empty username would make md5 return "" and substring throw, which lands in the
            // catch.
            String secStr = LoginActivity.md5(LoginActivity.md5(username)
                    .substring(6, 12)).substring(8, 14);

            String urlServices = clickListener.activity.getResources().getString(R.string.url_login);
            // The resource URL contains the literal token sys_domainname, replaced here with the
            // system domain stored by UpdateCheckTask, so a config reply must have been loaded
            // first.
            urlServices = urlServices.replace("sys_domainname",
                    clickListener.appController.getSysDomainName());

            java.net.URL url = new URL(urlServices);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String param = "UserID=" + URLEncoder.encode(username, "utf-8")
                    + "&Upassword=" + URLEncoder.encode(password, "utf-8")
                    + "&secstr=" + URLEncoder.encode(secStr, "utf-8");
            // Every value is URL-encoded, so param is plain ASCII and its character count equals
            // the number of bytes written.
            connection.setRequestProperty("Content-Length", String.valueOf(param.length()));
            connection.setDoOutput(true);
            connection.getOutputStream().write(param.getBytes());

            // 获取输入流
            InputStream in = connection.getInputStream();

            //下面对获取到的输入流进行读取
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

            String jsonResult = response.toString();
            // Drops a leading byte-order mark, which JSONObject would otherwise fail to parse.
            if (jsonResult != null && jsonResult.startsWith("\ufeff")) {
                jsonResult = jsonResult.substring(1);
            }
            JSONObject result = new JSONObject(jsonResult);
            String id = result.getString("id");

            String remainStr = "";
            String secMobile = "";
            String exceedSim = "";
            String validity = "";
            String lineUpdateTime = "";
            // Only an "ok" reply carries the detail fields. For any other id they stay empty
            // strings, and LoginResultRunnable maps the id to an error message.
            if (id.equals("ok")) {
                remainStr = result.getString("remainstr");
                secMobile = result.getString("secmobile");
                exceedSim = result.getString("exceedsim");
                validity = result.getString("validityvalue");
                lineUpdateTime = result.getString("lineupdatetime");
            }
            clickListener.handleLoginResult(id, remainStr, secMobile,
                    validity, lineUpdateTime, exceedSim);
        } catch (Exception e) {
            clickListener.activity.runOnUiThread(new LoginNetworkErrorToast(this));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
