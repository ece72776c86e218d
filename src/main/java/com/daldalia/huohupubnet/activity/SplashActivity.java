/*
 * Decides whether the line list must be fetched, downloads it to the cache directory when needed,
 * loads it into ServerDbHelper, then opens MainActivity and finishes. The early return and both
 * callback paths end in goMain, so a failed download still moves on with whatever lines are
 * stored.
 */
package com.daldalia.huohupubnet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.util.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 登录成功后的过渡页：线路表为空或服务器的线路更新时间变了时，先下载线路表，再进入主界面。
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppController appController = (AppController) getApplicationContext();
        final ServerDbHelper serverDb = new ServerDbHelper(this);
        final String lineUpdateTime = appController.getLineUpdateTime();
        // Skips the download only when the database has countries and the server's update time
        // matches the saved one; TextUtils.equals treats two nulls as equal.
        if (!serverDb.listCountries().isEmpty()
                && TextUtils.equals(lineUpdateTime, AppSettings.getLineUpdateTime())) {
            goMain();
            return;
        }
        String username = appController.getUserName();
        // The secret comes from the user name: hash it, take characters 6 to 11, hash those, then
        // keep characters 8 to 13, six characters in all.
        String secStr = LoginActivity.md5(LoginActivity.md5(username).substring(6, 12)).substring(8, 14);
        String url = getString(R.string.url_flushlinelist).replace("sys2_domainname", appController.getSys2DomainName());
        c.b.b.b_2.j request = c.b.a_2.a(url, getCacheDir().getPath(), "vpngate.csv");
        request.a("downloadCSV");
        request.a("UserID", username);
        request.a("secstr", secStr);
        request.a().a(new c.b.f.d_2() {
            @Override
            public void a() {
                // Reads the file from the cache directory under the same name given to the
                // request.
                try (BufferedReader br = new BufferedReader(new FileReader(new File(getCacheDir(), "vpngate.csv")))) {
                    List<String> configs = new ArrayList<String>();
                    List<String> servers = new ArrayList<String>();
                    int linecount = 0;
                    for (String line; (line = br.readLine()) != null; linecount++) {
                        // The first two lines (linecount 0 and 1) are skipped; after that a line
                        // beginning with startconfig goes to configs and every other line to
                        // servers.
                        if (linecount >= 2) {
                            (line.startsWith("startconfig") ? configs : servers).add(line);
                        }
                    }
                    // Old rows are deleted before the new ones go in, and the update time is saved
                    // only after all inserts, so a failure part way leaves the old time and the
                    // next start downloads again.
                    serverDb.deleteAllServersAndConfigs();
                    serverDb.insertServers(servers);
                    serverDb.insertConfigs(configs);
                    AppSettings.setLineUpdateTime(lineUpdateTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                goMain();
            }

            @Override
            public void a(c.b.d.a_2 error) {
                goMain();
            }
        });
    }

    /**
     * Finishing after the start keeps back from returning to this screen.
     */
    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
