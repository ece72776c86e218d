/*
 * Fetches the app configuration on a worker thread before each login. It posts a fixed check code
 * to the primary config URL and, if that did not load config, repeats the same request against the
 * backup URL. An "ok" reply is copied into AppController and sets the activity's configLoaded
 * flag, which the later steps read. Finally it compares the server's latest version with the
 * installed one and either posts the update dialog or starts the login itself.
 */
package com.daldalia.huohupubnet.activity;

import android.text.TextUtils;

import com.daldalia.huohupubnet.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

class UpdateCheckTask implements Runnable {
    final LoginClickListener clickListener;
    final String username;
    final String password;

    UpdateCheckTask(LoginClickListener clickListener, String username, String password) {
        this.clickListener = clickListener;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            String urlServices = clickListener.activity.getResources().getString(R.string.url_mainnet);
            URL url = new URL(urlServices);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body is a single encoded checkcode field, the same for both servers. Encoding
            // keeps it ASCII, so a Content-Length counted in characters matches the bytes written.
            String param = "checkcode=" + URLEncoder.encode("CHECKCODE_PLACEHOLDER", "utf-8");
            connection.setRequestProperty("Content-Length", String.valueOf(param.length()));
            connection.setDoOutput(true);
            connection.getOutputStream().write(param.getBytes());
            InputStream in = connection.getInputStream();
            //下面对获取到的输入流进行读取
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            String jsonResult = response.toString();
            // Strips a leading byte-order mark so JSONObject can parse the reply.
            if (jsonResult != null && jsonResult.startsWith("\ufeff")) {
                jsonResult = jsonResult.substring(1);
            }
            JSONObject result = new JSONObject(jsonResult);
            String id = result.getString("id");
            // A missing key, or a non-numeric intervaltime, throws partway through. configLoaded
            // then stays false, but the fields already set keep their new values.
            if (id.equals("ok")) {
                clickListener.appController.setLatestVersion(result.getString("version"));
                clickListener.appController.setForceUpdate(result.getString("forceupdate"));
                clickListener.appController.setRefreshInterval(result.getInt("intervaltime"));
                clickListener.appController.setSysDomainName(result.getString("sysdomainname"));
                clickListener.appController.setSys2DomainName(result.getString("sys2domainname"));
                clickListener.appController.setSys3DomainName(result.getString("sys3domainname"));
                clickListener.appController.setWebDomain(result.getString("webdomainname"));
                clickListener.appController.setWeb2DomainName(result.getString("web2domainname"));
                clickListener.appController.setWapDomain(result.getString("wapdomainname"));
                clickListener.appController.setDownloadUrl(result.getString("urldownload"));
                clickListener.appController.setLocalPublicIp(result.getString("localpublicip"));
                // configLoaded is set last, so it becomes true only after every field above was
                // stored.
                clickListener.activity.configLoaded = true;
            }
            else if (id.equals("error")) {
                // Toasts on the primary path may show while the backup request is running; of
                // these, only the illegal-connection toast resets the login label.
                clickListener.activity.runOnUiThread(new IllegalConnectionToast(this));
            }
            else {
                clickListener.activity.runOnUiThread(new PrimaryNodeFailureToast(this));
            }
        } catch (Exception e) {
            // Any exception here, including the 4-second connect or read timeouts, only shows a
            // toast; the backup attempt below decides the outcome.
            clickListener.activity.runOnUiThread(new PrimaryNodeExceptionToast(this));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The backup runs only when no config is loaded. configLoaded stays true after any earlier
        // success on this activity, so a later tap whose primary request fails skips the backup
        // and relies on the values already stored.
        if (!clickListener.activity.configLoaded) {
            connection = null;
            try {
                String urlServices = clickListener.activity.getResources().getString(R.string.url_baknet);
                URL url = new URL(urlServices);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String param = "checkcode=" + URLEncoder.encode("CHECKCODE_PLACEHOLDER", "utf-8");
                connection.setRequestProperty("Content-Length", String.valueOf(param.length()));
                connection.setDoOutput(true);
                connection.getOutputStream().write(param.getBytes());
                InputStream in = connection.getInputStream();
                //下面对获取到的输入流进行读取
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                String jsonResult = response.toString();
                if (jsonResult != null && jsonResult.startsWith("\ufeff")) {
                    jsonResult = jsonResult.substring(1);
                }
                JSONObject result = new JSONObject(jsonResult);
                String id = result.getString("id");
                if (id.equals("ok")) {
                    clickListener.appController.setLatestVersion(result.getString("version"));
                    clickListener.appController.setForceUpdate(result.getString("forceupdate"));
                    clickListener.appController.setRefreshInterval(result.getInt("intervaltime"));
                    clickListener.appController.setSysDomainName(result.getString("sysdomainname"));
                    clickListener.appController.setSys2DomainName(result.getString("sys2domainname"));
                    clickListener.appController.setSys3DomainName(result.getString("sys3domainname"));
                    clickListener.appController.setWebDomain(result.getString("webdomainname"));
                    clickListener.appController.setWeb2DomainName(result.getString("web2domainname"));
                    clickListener.appController.setWapDomain(result.getString("wapdomainname"));
                    clickListener.appController.setDownloadUrl(result.getString("urldownload"));
                    clickListener.appController.setLocalPublicIp(result.getString("localpublicip"));
                    // This field copy matches the primary branch; keep both lists in step if the
                    // reply keys change.
                    clickListener.activity.configLoaded = true;
                }
                else if (id.equals("error")) {
                    // Toasts on the backup path reset the login label because no further config
                    // attempt follows.
                    clickListener.activity.runOnUiThread(new BackupIllegalConnectionToast(this));
                }
                else {
                    clickListener.activity.runOnUiThread(new BackupNetworkErrorToast(this));
                }
            } catch (Exception e) {
                clickListener.activity.runOnUiThread(new BackupExceptionToast(this));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // The latest version may come from this run or an earlier one. If it is empty, or the
        // installed version name is empty or null, neither the dialog nor the login runs.
        String versionInfo = clickListener.appController.getLatestVersion();
        if (!TextUtils.isEmpty(versionInfo)
                && !TextUtils.isEmpty(LoginActivity.getVersionName(clickListener.activity))) {
            // This is plain string inequality, not ordering: a server "2.0" against an installed
            // "2.1" shows the update dialog just as "2.1" against "2.0" would.
            if (!versionInfo.equals(LoginActivity
                    .getVersionName(clickListener.activity))) {
                clickListener.activity.runOnUiThread(new UpdateDialogRunnable(this));
            }
            else {
                // Matching versions go straight to login, but only with config loaded, since
                // LoginRequestTask builds its URL from the stored domain.
                if (clickListener.activity.configLoaded) {
                    clickListener.doLogin(username, password);
                }
            }
        }
    }
}
