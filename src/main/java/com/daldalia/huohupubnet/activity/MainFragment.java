/*
 * Drives the main screen of an OpenVPN-based client. It shows the chosen server line, a circular
 * connect button, status, IP and traffic text, and a web banner. A tap on the progress view builds
 * a profile for the line (prepareProfile), asks for VPN consent (prepareVpnPermission, then
 * onActivityResult) and hands the profile to m.a; on lines whose authType is 1 the credentials
 * arrive from a network request, and vpnStartPending lets whichever of consent or response comes
 * second do the launch. Two broadcast receivers feed status and traffic back: handleVpnStatus and
 * onVpnLevelChanged update the shared flags connected, needsReconnect, autoSwitching and
 * offlineFlag, and a NOPROCESS status then chooses between switching line, retrying with backoff
 * and only resetting the screen. Background threads animate progress, count online seconds,
 * enforce auto-switch limits and post status reports, all reading those same flags plus
 * BaseActivity.appConfig, which isVpnConnected compares with selectedServer.
 */
package com.daldalia.huohupubnet.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.king.view.circleprogressview.CircleProgressView;
import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.util.AppSettings;
import com.daldalia.huohupubnet.util.TimeFormatter;
import com.daldalia.huohupubnet.util.NetworkUtils;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.b_2;
import de.blinkt.openvpn.core.k;
import de.blinkt.openvpn.core.m;
import de.blinkt.openvpn.core.n;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Views are found and listeners wired once in onCreateView, which also calls initFromIntent;
 * onResume then re-resolves the selected line on every return to the screen, so both paths must
 * keep the same selection rules.
 */
public class MainFragment extends Fragment {

    private WebView webView;
    private ImageView closeAdImg;
    private ImageView contactImg;
    /**
     * Refilled from getMyLinesInServers whenever a line has to be picked automatically; entries
     * from it are re-looked-up with getServerByHost before use.
     */
    private List<ServerLine> serverList;                //服务器列表
    /**
     * Read only by saveServerRecord to decide whether the oldest recent-line entry must be dropped
     * before inserting a new one.
     */
    private List<ServerLine> recentLines;
    private LinearLayout lineLayout;
    private TextView currentLineText;                 //当前线路显示文本框
    private TextView versionText;
    private TextView userNameText;
    private ImageView chooseLineImg;
    /**
     * Static, so every instance shares it; most call sites assign a fresh ServerDbHelper right
     * before querying.
     */
    static ServerDbHelper serverDao;
    /**
     * Null means nothing can be connected: the connect tap shows a toast, the watchdog and wait
     * tasks skip their actions, and isVpnConnected returns false. prepareProfile and
     * switchToNextLine dereference it, so they must only run after a line is set.
     */
    private ServerLine selectedServer = null;       //选中的线路
    /**
     * Taken from AppController.getValidityValue; only the value "2" lets a connect attempt start,
     * any other value shows the recharge prompt instead.
     */
    private String connectMode;
    private CircleProgressView progressView;
    private ImageView connectStatusImg;
    private TextView downloadText;
    private TextView uploadText;
    private TextView statusText;
    private TextView remoteIpText;
    private TextView localIpText;
    /**
     * Makes handleTrafficUpdate blank the first traffic broadcast this instance sees; it is never
     * set back to true.
     */
    private boolean firstTraffic = true;
    /**
     * Read from the launching intent; when true, onResume starts a connection whenever the VPN is
     * not already up.
     */
    private boolean autoConnect;
    /**
     * Set by loadWebAd and cleared in onPause, so the banner reloads after each pause when the
     * page is visible.
     */
    boolean webLoaded = false;

    /**
     * Host of the line in single-line mode, as cached by AppController.
     */
    private String lastLineId;
    /**
     * Host of the line in many-line auto mode, as saved in AppSettings.
     */
    private String currentLineId;
    /**
     * Becomes true only on LEVEL_CONNECTED; the progress animations, online timer, status reporter
     * and watchdogs all poll it from their own threads.
     */
    private boolean connected = false;
    boolean viewCreated = false;
    /**
     * Stops a running progress animation (resetting it to white) and stops the online timer from
     * writing the status text; set on every deliberate or forced stop and cleared when a new
     * attempt begins.
     */
    private boolean userStopped = false;
    /**
     * Set only by a manual disconnect; while true, a NOPROCESS status never rebinds the service or
     * starts a new attempt.
     */
    private boolean userDisconnected = false;
    /**
     * Ends the online timer loop and, in many-line auto mode, keeps the watchdog from requesting a
     * second switch for the same session; cleared in prepareVpnPermission before each attempt.
     */
    private boolean stopRequested = false;
    /**
     * False while the current line uses a server-issued account (authType 1); only then are
     * periodic status reports and the final stop report sent.
     */
    public boolean isAuthChecked = true;
    // 服务器帐号的线路：VPN 已获准启动，等帐号信息到了再启动
    private volatile boolean vpnStartPending = false;
    /**
     * Both receivers are registered in onCreateView and unregistered in onDetach.
     */
    private BroadcastReceiver vpnStatusReceiver;
    private BroadcastReceiver trafficReceiver;

    private String userName;
    private String password;
    private String localIp;
    private String publicIpInfo;
    /**
     * These public strings are the form fields sent by startStatusCheck and sendStopCheck; they
     * are filled at different moments (prepareProfile, LEVEL_CONNECTED, traffic broadcasts,
     * fetchPublicIp).
     */
    public String serverIp;
    public String userPeerIp;
    public String clientIp;
    public String uniqueId;
    public String loginName;
    public String downloadBytes;
    public String uploadBytes;
    /**
     * Starts at "0" so a report sent before the online timer has ticked carries zero seconds;
     * afterwards it holds the timer's second count as text.
     */
    public String onlineTime = "0";
    public String userMac;
    public String userOutIp;
    /**
     * Online-seconds limit for single-line auto mode, read from AppSettings when the watchdog
     * starts.
     */
    private int oneLineMaxOnlineSeconds;
    /**
     * Online-seconds limit for many-line auto mode, read from AppSettings when the watchdog
     * starts.
     */
    private int maxOnlineSeconds;
    /**
     * Written every second by the online timer and compared with the two limits by the watchdog;
     * reset to 0 when a switch is requested.
     */
    private int onlineSeconds;
    private String logTag = MainFragment.class.getSimpleName();      //日志打印TAG
    /**
     * Built in prepareProfile and read in onActivityResult and the credentials callback; its C and
     * B fields get the account and password values assigned below.
     */
    private d.a.a.a_2 vpnProfile;

    /**
     * True while a watchdog thread runs; a manual disconnect clears it, which ends the watchdog
     * loops and makes NOPROCESS skip the line-switching branch.
     */
    private boolean autoSwitching = false;
    /**
     * Set by OfflineWaitTask after a first attempt fails; the next NOPROCESS then only resets the
     * screen and clears it again.
     */
    private boolean offlineFlag = false;
    /**
     * Set when an established connection drops or a retry attempt times out; the next NOPROCESS
     * then goes through the retry path chosen by AppSettings.getDisconnectDo.
     */
    private boolean needsReconnect = false;
    /**
     * Backoff step for scheduleRetryConnect: 0, 1 and 2 select 6, 16 and 66 second waits, 3
     * selects 300 seconds; reset to 0 on success or manual disconnect.
     */
    private int retryCount = 0;
    /**
     * Makes the auto-connect-last click in onResume happen at most once per fragment instance.
     */
    private boolean hasAutoClicked = false;
    private OfflineWaitTask offlineWaitTask;
    private ReconnectWaitTask reconnectWaitTask;
    /**
     * A partial wake lock held from onPause until the next onResume; wakeLockHeld mirrors whether
     * it is currently acquired.
     */
    private PowerManager.WakeLock wakeLock = null;
    private boolean wakeLockHeld = false;
    /**
     * While paused, a successful connection does not move the task to the background even if
     * AppSettings.isHideMain is on.
     */
    private boolean paused;
    /**
     * Six-colour sequence given to the circle view for the active and connected states; white is
     * used for idle.
     */
    private int[] progressColors = {Color.YELLOW, Color.GREEN, Color.CYAN, Color.YELLOW, Color.GREEN, Color.CYAN};

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the two registerReceiver calls made in onCreateView.
        getContext().unregisterReceiver(vpnStatusReceiver);
        getContext().unregisterReceiver(trafficReceiver);
        // Unbinds only when bindService reported success, and clears the flag first so a second
        // detach does not unbind again.
        if (serviceBound) {
            serviceBound = false;
            getContext().unbindService(serviceConnection);
        }

        // Stops setUserVisibleHint from loading the banner once the views are gone.
        viewCreated = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused=true;
		// Cleared so the next visible resume reloads the banner.
		webLoaded=false;

        // Keeps the CPU running while the screen is in the background, so the connection threads
        // keep ticking; onResume releases it.
        if (!wakeLockHeld)
            acquireWakeLock();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused=false;
        //重新加载线路
        AppController appController=(AppController)this.getActivity().getApplicationContext();
        // Re-read on every resume rather than kept from initFromIntent, so a line chosen on
        // another screen is picked up here.
        lastLineId=appController.getSelectedLineName();
        currentLineId = AppSettings.getSelectManyLineName();

        userNameText.setText("用户: "+appController.getUserName()+"  "+appController.getRemainStr());

        // A clock icon marks either automatic mode, an arrow marks manual selection.
        if(AppSettings.isManyLineAuto()||AppSettings.isOneLineAuto()) {

            chooseLineImg.setImageResource(R.drawable.time);
        }else{
            chooseLineImg.setImageResource(R.drawable.arrow3);
        }


        // Many-line auto mode: use the saved host if it is still one of the user's lines,
        // otherwise pick one from getMyLinesInServers; the same rules are repeated in
        // initFromIntent.
        if(AppSettings.isManyLineAuto()){
            if(TextUtils.isEmpty(currentLineId)){
                serverDao = new ServerDbHelper(this.getContext());
                serverList = serverDao.getMyLinesInServers();
                if (serverList.size() != 0) {
                    // Loop mode 0 always starts from the first line; any other mode picks at
                    // random, e.g. with 4 lines nextInt(0, 4) yields an index from 0 to 3.
                    if(AppSettings.getManyLineLoopMode()==0){
                        currentLineId=serverList.get(0).getHostName();
                    } else {
                        currentLineId=serverList.get(ThreadLocalRandom.current().nextInt(0, serverList.size())).getHostName();
                    }

                    serverDao = new ServerDbHelper(this.getContext());
                    selectedServer = serverDao.getServerByHost(currentLineId);

                    // A record counts as usable when either its country label or its host is
                    // non-empty; otherwise the screen shows no line and the saved name is cleared.
                    if(selectedServer==null || (TextUtils.isEmpty(selectedServer.getCountryLong()) && TextUtils.isEmpty(selectedServer.getHostName()))){
                        currentLineText.setText("未选择线路");
                        AppSettings.setSelectManyLineName(null);
                    }else{
                        currentLineText.setText(selectedServer.getCountryLong()+" -> "+selectedServer.getHostName());
                        AppSettings.setSelectManyLineName(selectedServer.getHostName());
                    }
                }else{
                    currentLineText.setText("未选择线路");
                    AppSettings.setSelectManyLineName(null);
                }
            }else{
                serverDao = new ServerDbHelper(this.getContext());
                // getMyLineByHost returning null means the saved host is no longer among the
                // user's lines, so a new one is picked exactly as when nothing was saved.
                selectedServer = serverDao.getMyLineByHost(currentLineId);
                if(selectedServer==null){
                    serverList = serverDao.getMyLinesInServers();
                    if (serverList.size() != 0) {
                        if(AppSettings.getManyLineLoopMode()==0){
                            currentLineId=serverList.get(0).getHostName();
                        } else {
                            currentLineId=serverList.get(ThreadLocalRandom.current().nextInt(0, serverList.size())).getHostName();
                        }

                        selectedServer = serverDao.getServerByHost(currentLineId);
                        if(selectedServer==null || (TextUtils.isEmpty(selectedServer.getCountryLong()) && TextUtils.isEmpty(selectedServer.getHostName()))){
                            currentLineText.setText("未选择线路");
                            AppSettings.setSelectManyLineName(null);
                        }else{
                            currentLineText.setText(selectedServer.getCountryLong()+" -> "+selectedServer.getHostName());
                            AppSettings.setSelectManyLineName(selectedServer.getHostName());
                        }
                    }else{
                        currentLineText.setText("未选择线路");
                        AppSettings.setSelectManyLineName(null);
                    }
                }else{
                    serverDao = new ServerDbHelper(this.getContext());
                    // The saved host is still valid, so its full record is loaded from
                    // getServerByHost for display and connecting.
                    selectedServer = serverDao.getServerByHost(currentLineId);
                    if(selectedServer==null || (TextUtils.isEmpty(selectedServer.getCountryLong()) && TextUtils.isEmpty(selectedServer.getHostName()))){
                        currentLineText.setText("未选择线路");
                        AppSettings.setSelectManyLineName(null);
                    }else{
                        currentLineText.setText(selectedServer.getCountryLong()+" -> "+selectedServer.getHostName());
                        AppSettings.setSelectManyLineName(selectedServer.getHostName());
                    }
                }
            }

        }else {
            // Single-line mode uses the host cached in AppController; an empty one clears the
            // selection.
            if(TextUtils.isEmpty(lastLineId)){
                currentLineText.setText("未选择线路");
                AppSettings.setSelectLineName(null);
            }else {
                serverDao = new ServerDbHelper(this.getContext());
                selectedServer = serverDao.getServerByHost(lastLineId);
                if(selectedServer==null || (TextUtils.isEmpty(selectedServer.getCountryLong()) && TextUtils.isEmpty(selectedServer.getHostName()))){
                    currentLineText.setText("未选择线路");
                    AppSettings.setSelectLineName(null);
                }else{
                    currentLineText.setText(selectedServer.getCountryLong()+" -> "+selectedServer.getHostName());
                    AppSettings.setSelectLineName(selectedServer.getHostName());
                }
            }
        }


        if(BaseActivity.appConfig!=null&&selectedServer!=null){
            selectedServer.getIp().equals(BaseActivity.appConfig.getIp());
        }

        // Restores the connected look when coming back to a running session; isVpnConnected is
        // asked twice, before and after a one-second pause.
        if(isVpnConnected()) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(connected){
                localIpText.setText("本地IP: "+localIp);
                if(!TextUtils.isEmpty(publicIpInfo)) {
                    remoteIpText.setText(publicIpInfo);
                }

                statusText.setText("已连接");
                connectStatusImg.setImageResource(R.drawable.mainconnectstatus2);
                progressView.setProgressColor(progressColors);
                progressView.setProgress(100);

                // Retries the public IP lookup when an earlier one failed or was reset by a
                // NOPROCESS status.
                if(!ipFetched) {
                    fetchPublicIp();
                }
            }

            // If the session ended during the pause, the shared appConfig is cleared and the
            // screen returns to idle.
            if(!isVpnConnected()){
                BaseActivity.appConfig=null;
                localIpText.setText("");
                remoteIpText.setText("");
                downloadText.setText("");
                uploadText.setText("");
                downloadText.setTextColor(Color.parseColor("#ffffff"));
                uploadText.setTextColor(Color.parseColor("#ffffff"));

                connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
                progressView.setProgressColor(Color.parseColor("#ffffff"));
                progressView.setProgress(1);
            }
        }else{
            // Not connected: honour the autoConnect intent extra, then draw the idle state.
            if(autoConnect) {
                startConnect();
            }

            localIpText.setText("");
            remoteIpText.setText("");
            downloadText.setText("");
            uploadText.setText("");
            downloadText.setTextColor(Color.parseColor("#ffffff"));
            uploadText.setTextColor(Color.parseColor("#ffffff"));

            connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
            progressView.setProgressColor(Color.parseColor("#ffffff"));
            progressView.setProgress(1);

            // performClick runs the same listener as a user tap; because hasAutoClicked is set in
            // both cases just below, this fires only on the first resume of this instance.
            if(AppSettings.isAutoConnectLast()&&!hasAutoClicked) {
                hasAutoClicked=true;
                progressView.performClick();
            }

            hasAutoClicked=true;
        }


        // The banner loads only when this page is the visible one and has not loaded since the
        // last pause; a hidden page gets a blank document.
        if (getUserVisibleHint()) {
            if (!webLoaded) {
                loadWebAd();
            }
        }else{
            webView.loadUrl("about:blank");
        }

        // Pairs with acquireWakeLock in onPause.
        if (wakeLockHeld)
            releaseWakeLock();
    }





    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        lineLayout = (LinearLayout) rootView.findViewById(R.id.mainchooselinelayout);
        chooseLineImg = (ImageView) rootView.findViewById(R.id.mainchooselineimg);
        currentLineText = (TextView) rootView.findViewById(R.id.currentchooseline); //获取存放当前线路的控件
        versionText = (TextView) rootView.findViewById(R.id.versioninfo);
        userNameText = (TextView) rootView.findViewById(R.id.usernameinfo);

        webView=(WebView)rootView.findViewById(R.id.webViewgg);
        closeAdImg = (ImageView) rootView.findViewById(R.id.closeggimg);
        contactImg= (ImageView) rootView.findViewById(R.id.maincontact);

        progressView = (CircleProgressView) rootView.findViewById(R.id.maincpv);
        connectStatusImg = (ImageView) rootView.findViewById(R.id.mainconnectstatusimg);
        statusText = (TextView) rootView.findViewById(R.id.mainyesnoconnect);
        remoteIpText = (TextView) rootView.findViewById(R.id.mainremoteipinfo);
        localIpText = (TextView) rootView.findViewById(R.id.mainlocalipinfo);
        downloadText = (TextView) rootView.findViewById(R.id.maindowninfo);
        uploadText = (TextView) rootView.findViewById(R.id.mainupinfo);

        // Register receivers for VPN status & traffic updates from OpenVPN service
        vpnStatusReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleVpnStatus(context, intent);
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        getContext().registerReceiver(vpnStatusReceiver, new IntentFilter("de.blinkt.openvpn.VPN_STATUS"), Context.RECEIVER_NOT_EXPORTED);
        trafficReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleTrafficUpdate(context, intent);
            }
        };
        // Traffic broadcasts only update the two traffic labels and the byte counts used in status
        // reports.
        getContext().registerReceiver(trafficReceiver, new IntentFilter("traffic_action"), Context.RECEIVER_NOT_EXPORTED);
        
        // Must come after every findViewById above, since initFromIntent writes to these views.
        initFromIntent(this.getActivity().getIntent());
        bindClickListeners();

        // From here setUserVisibleHint may load the banner.
        viewCreated=true;

        // Bind to OpenVPN service for traffic stats
        Intent serviceIntent = new Intent(this.getContext(), OpenVPNService.class);
        serviceIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        serviceBound = getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		return rootView;
    }

    private void initFromIntent(Intent intent){
        //设置页返回值
        autoConnect = intent.getBooleanExtra("autoConnection", false);
        intent.getBooleanExtra("fastConnection", false);

        // Read once; the MAC string is later sent with the credentials request and the status
        // reports.
        userMac=getMacAddress();
        AppController appController=(AppController)(this.getActivity().getApplicationContext());
        // Loads the cached selection into AppController before its getters are read below.
        appController.loadSelection();

        //初始为appcontroller缓存里最后一个线路
        lastLineId=appController.getSelectedLineName();
        currentLineId=AppSettings.getSelectManyLineName();

        //获取appcontroller缓存的用户名和密码
        userName=appController.getUserName();
        password=appController.getPassword();

        //获取appcontroller缓存的手机本地IP
        localIp=appController.getLocalPublicIp();

        //获取appcontroller缓存的注册用户信息"充值模式"
        connectMode=appController.getValidityValue();

        versionText.setText("版本: "+getAppVersion(this.getContext()));
        userNameText.setText("用户: "+appController.getUserName()+"  "+appController.getRemainStr());


        if(AppSettings.isManyLineAuto()||AppSettings.isOneLineAuto()) {
            chooseLineImg.setImageResource(R.drawable.time);
        }else{
            chooseLineImg.setImageResource(R.drawable.arrow3);
        }

        // Same selection rules as in onResume: saved host if still valid, otherwise first or
        // random line by loop mode.
        if(AppSettings.isManyLineAuto()){
            if(TextUtils.isEmpty(currentLineId)){
                serverDao = new ServerDbHelper(this.getContext());
                serverList = serverDao.getMyLinesInServers();
                if (serverList.size() != 0) {
                    if(AppSettings.getManyLineLoopMode()==0){
                        currentLineId=serverList.get(0).getHostName();
                    } else {
                        currentLineId=serverList.get(ThreadLocalRandom.current().nextInt(0, serverList.size())).getHostName();
                    }

                    serverDao = new ServerDbHelper(this.getContext());
                    selectedServer = serverDao.getServerByHost(currentLineId);

                    if(selectedServer==null || (TextUtils.isEmpty(selectedServer.getCountryLong()) && TextUtils.isEmpty(selectedServer.getHostName()))){
                        currentLineText.setText("未选择线路");
                        AppSettings.setSelectManyLineName(null);
                    }else{
                        currentLineText.setText(selectedServer.getCountryLong()+" -> "+selectedServer.getHostName());
                        AppSettings.setSelectManyLineName(selectedServer.getHostName());
                    }
                }else{
                    currentLineText.setText("未选择线路");
                    AppSettings.setSelectManyLineName(null);
                }
            }else{
                serverDao = new ServerDbHelper(this.getContext());
                selectedServer = serverDao.getMyLineByHost(currentLineId);
                if(selectedServer==null){
                    serverList = serverDao.getMyLinesInServers();
                    if (serverList.size() != 0) {
                        if(AppSettings.getManyLineLoopMode()==0){
                            currentLineId=serverList.get(0).getHostName();
                        } else {
                            currentLineId=serverList.get(ThreadLocalRandom.current().nextInt(0, serverList.size())).getHostName();
                        }

                        selectedServer = serverDao.getServerByHost(currentLineId);
                        if(selectedServer==null || (TextUtils.isEmpty(selectedServer.getCountryLong()) && TextUtils.isEmpty(selectedServer.getHostName()))){
                            currentLineText.setText("未选择线路");
                            AppSettings.setSelectManyLineName(null);
                        }else{
                            currentLineText.setText(selectedServer.getCountryLong()+" -> "+selectedServer.getHostName());
                            AppSettings.setSelectManyLineName(selectedServer.getHostName());
                        }
                    }else{
                        currentLineText.setText("未选择线路");
                        AppSettings.setSelectManyLineName(null);
                    }
                }else{
                    serverDao = new ServerDbHelper(this.getContext());
                    selectedServer = serverDao.getServerByHost(currentLineId);
                    if(selectedServer==null || (TextUtils.isEmpty(selectedServer.getCountryLong()) && TextUtils.isEmpty(selectedServer.getHostName()))){
                        currentLineText.setText("未选择线路");
                        AppSettings.setSelectManyLineName(null);
                    }else{
                        currentLineText.setText(selectedServer.getCountryLong()+" -> "+selectedServer.getHostName());
                        AppSettings.setSelectManyLineName(selectedServer.getHostName());
                    }
                }
            }

        }else {
            if(TextUtils.isEmpty(lastLineId)){
                currentLineText.setText("未选择线路");
                AppSettings.setSelectLineName(null);
            }else {
                serverDao = new ServerDbHelper(this.getContext());
                selectedServer = serverDao.getServerByHost(lastLineId);
                if(selectedServer==null || (TextUtils.isEmpty(selectedServer.getCountryLong()) && TextUtils.isEmpty(selectedServer.getHostName()))){
                    currentLineText.setText("未选择线路");
                    AppSettings.setSelectLineName(null);
                }else{
                    currentLineText.setText(selectedServer.getCountryLong()+" -> "+selectedServer.getHostName());
                    AppSettings.setSelectLineName(selectedServer.getHostName());
                }
            }
        }

        // Starts from a blank, not-connected screen before checking for a running session.
        localIpText.setText("");
        remoteIpText.setText("");
        statusText.setText("未连接");
        downloadText.setText("");
        uploadText.setText("");

        downloadText.setTextColor(Color.parseColor("#ffffff"));
        uploadText.setTextColor(Color.parseColor("#ffffff"));

        // With no line resolved, fall back to the line that was last launched
        // (BaseActivity.appConfig); if that is also null, stay idle and return.
        if(selectedServer ==null){
            if(BaseActivity.appConfig!=null) {
                selectedServer =BaseActivity.appConfig;
            }else{
                return;
            }
        }

        // A session already running for this line gets the connected look straight away.
        if(isVpnConnected()){
            localIpText.setText("本地IP: "+localIp);
                if(!TextUtils.isEmpty(publicIpInfo)) {
                    remoteIpText.setText(publicIpInfo);
                }

            statusText.setText("已连接");
            connectStatusImg.setImageResource(R.drawable.mainconnectstatus2);
            progressView.setProgressColor(progressColors);
            progressView.setProgress(100);

        }else{
            localIpText.setText("");
            remoteIpText.setText("");
            statusText.setText("未连接");
            downloadText.setText("");
            uploadText.setText("");
            connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
            progressView.setProgressColor(Color.parseColor("#ffffff"));
            progressView.setProgress(1);
        }
    }

    private void bindClickListeners(){
        closeAdImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the banner for the rest of this view's life; it is not shown again by
                // loadWebAd.
                webView.setVisibility(View.GONE);
            }
        });

        contactImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainFragment.this.getContext());
                builder.setTitle("提示：");
                builder.setMessage("请联系你的销售服务商。");
                builder.setNegativeButton("确定", (dialogInterface, i) -> {

                });
                builder.create().show();
            }
        });

        // Tapping the line name behaves exactly like tapping its row.
        currentLineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lineLayout.performClick();
            }
        });

        lineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The line cannot be changed while connected; the user must disconnect first.
                if(isVpnConnected()){
                    Toast.makeText(MainFragment.this.getContext(), "请先断开连接后再选择线路", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent;
                    // In either automatic mode the settings screen is opened at page 1, otherwise
                    // the plain line list.
                    if(AppSettings.isOneLineAuto()||AppSettings.isManyLineAuto()) {
                        intent = new Intent(MainFragment.this.getContext(), SetActivity.class);
                        intent.putExtra("setpage",1);
                    }else{
                        intent = new Intent(MainFragment.this.getContext(), LineActivity.class);
                    }

                    startActivity(intent);
                }
            }
        });

        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // One tap handles three cases in order: no line chosen, disconnect when connected,
                // and connect when the account mode is "2".
                if(selectedServer==null){
                    Toast.makeText(MainFragment.this.getContext(), "请先选择线路再连接", Toast.LENGTH_SHORT).show();
                }
                else if(isVpnConnected()){
                    // Clearing autoSwitching ends the watchdog loops, and clearing needsReconnect
                    // and retryCount keeps the following NOPROCESS from starting a retry;
                    // userDisconnected also blocks automatic rebinds.
                    autoSwitching = false;
                    needsReconnect = false;
                    retryCount=0;
                    stopVpn();
                    statusText.setText("已断开");
                    userStopped = true;
                    userDisconnected = true;
                    connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
                    progressView.setProgressColor(Color.parseColor("#ffffff"));
                    progressView.setProgress(1);
                }

                else if(connectMode.equals("2")){
                    statusText.setText("正在准备连接...");
                    userStopped = false;
                    userDisconnected=false;
                    downloadText.setText("");
                    uploadText.setText("");
                    downloadText.setTextColor(Color.parseColor("#ffffff"));
                    uploadText.setTextColor(Color.parseColor("#ffffff"));

                    // The circle is first reset to white at 1 and then given the colour sequence,
                    // so the animation starts from an empty ring.
                    progressView.setProgressColor(Color.parseColor("#ffffff"));
                    progressView.setProgress(1);   //现刷成白色再刷成彩色
                    progressView.setProgressColor(progressColors);

                    // Animates the ring while connecting: every 100 ms the value steps through 1
                    // to 99 and wraps back to 1, so one sweep takes about 9.9 seconds; it ends at
                    // 100 once connected becomes true, or resets to white when userStopped is set.
                    Executors.newCachedThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            int i=0;
                            while(i<100) {
                                if(i>=99){
                                    i=0;
                                }
                                i++;

                                if(connected) {
                                    MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressView.setProgress(100);
                                        }
                                    });
                                    break;
                                }

                                if(userStopped){
                                    MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressView.setProgressColor(Color.parseColor("#ffffff"));
                                            progressView.setProgress(1);
                                        }
                                    });

                                    break;
                                }

                                final int progress=i;
                                MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressView.setProgress(progress);
                                    }
                                });

                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    //开启连接进度定时器并连接
                    startConnect();

                    startWatchdog();
                }
                else{
                    // Without the right account mode, the dialog offers a jump to ViewPager page 1
                    // instead of connecting.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainFragment.this.getContext());
                    builder.setTitle("温馨提醒");
                    builder.setMessage("您的帐户无剩余时间,请充值后使用.");
                    builder.setPositiveButton("立即充值", (dialogInterface, i) -> {
                        ViewPager viewPager=(ViewPager)MainFragment.this.getActivity().findViewById(R.id.mainviewpager);
                        viewPager.setCurrentItem(1);
                    });
                    builder.setNegativeButton("下次再说", (dialogInterface, i) -> {

                    });
                    builder.create().show();
                }
            }
        });

    }

    /**
     * First attempt from a tap or autoConnect: build the profile, start the 16 second
     * OfflineWaitTask so a failed attempt is stopped, then ask for consent; a profile error only
     * shows a toast.
     */
    private void startConnect(){
        //准备VPN配置文件
        if (prepareProfile()) {
            //开启连接进度定时器
            offlineWaitTask=new OfflineWaitTask();
            offlineWaitTask.execute();
            //连接VPN
            prepareVpnPermission();
        } else {
            Toast.makeText(this.getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Retry after a drop with growing waits: the first call waits 6 s, then 16 s, then 66 s, then
     * 300 s for every later call, which also pins retryCount at 3; each retry runs on its own
     * thread and arms ReconnectWaitTask instead of OfflineWaitTask.
     */
    private void scheduleRetryConnect() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    if(retryCount==0){
                        Thread.sleep(6000);
                        retryCount++;
                    }else if(retryCount==1){
                        Thread.sleep(16000);
                        retryCount++;
                    }else if(retryCount==2){
                        Thread.sleep(66000);
                        retryCount++;
                    }else{
                        Thread.sleep(300000);
                        retryCount=3;
                    }
                }catch(InterruptedException e){
                    e.printStackTrace();
                }

                // After the wait the same profile-then-consent sequence as startConnect runs; on
                // failure the toast is posted to the UI thread because this is a worker thread.
                if(prepareProfile()) {
                    reconnectWaitTask=new ReconnectWaitTask();
                    reconnectWaitTask.execute();
                    prepareVpnPermission();
                }else {
                    MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainFragment.this.getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Used by the line-switching path after a NOPROCESS: wait one second, move to the next line in
     * many-line auto mode, then build the profile and ask for consent; no wait task is armed here,
     * since the watchdog times out this attempt.
     */
    private void waitAndConnect() {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(AppSettings.isManyLineAuto()) {
                    switchToNextLine();
                }
                //准备VPN配置文件
                if(prepareProfile()){
                    //连接VPN
                    prepareVpnPermission();
                }else {
                    Toast.makeText(MainFragment.this.getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
                }
    }

    /**
     * Releases the wake lock if one was previously acquired
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            wakeLockHeld = false;
        }
    }

    /**
     * Records the line about to be launched in BaseActivity.appConfig, which isVpnConnected needs
     * to recognise the session, and clears stopRequested so the online timer can run.
     */
    private void prepareVpnPermission(){
        new TimeFormatter();
        BaseActivity.appConfig = selectedServer;

        stopRequested = false;
        // Checking permission for VPN
        Intent intent = VpnService.prepare(this.getContext());
        if (intent != null) {
            n.a("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, n.c_2.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, 70);
            } catch (ActivityNotFoundException ane) {
                n.a(R.string.no_vpn_support_image);
            }

        } else {
            onActivityResult(70, Activity.RESULT_OK, null);
        }
    }


    private void stopVpn() {
        // The pending flag is read before it is cleared so the NOPROCESS report below is only sent
        // when a launch was still waiting for credentials.
        boolean startWasPending = vpnStartPending;
        vpnStartPending = false;
        // Only lines with a server-issued account send the final stop report, using the account
        // name recorded at connect time.
        if(!isAuthChecked) {
            sendStopCheck(loginName); //结束上次VPN链接
        }

        k.f(this.getContext());//清空上次VPN账号
        // When the bound service exposes b(), a(false) is called on it; vpnService is static and
        // set by serviceConnection.
        if(vpnService!=null && vpnService.b()!=null) {
            vpnService.b().a(false);
        } else if (startWasPending) {
            //VPN还在等服务器帐号信息，未启动：同样报告无进程，断线后的重连照常进行
            n.a("NOPROCESS", "", R.string.state_noprocess, n.c_2.LEVEL_NOTCONNECTED);
        }
    }

    /**
     * Counts online seconds on a worker thread while connected and not stopRequested:
     * onlineSeconds feeds the watchdog, onlineTime feeds the reports, and the status text shows
     * e.g. 65 s as "已连接 1分5秒". When the loop ends, the UI thread is asked to draw the disconnected
     * state.
     */
    private void startOnlineTimer() {
        Executors.newCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                int i=0;
                while (connected&&!stopRequested) {
                    i++;
                    onlineSeconds = i;
                    final long ms = i * 1000;
                    final int seconds=i;

                    MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if(!userStopped) {
                                statusText.setText("已连接 " + formatDuration(ms));

                                onlineTime = String.valueOf(seconds);
                            }
                        }
                    });

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                //线程结束执行的方法，不在循环内部
                MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        statusText.setText("已断开");
                        connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
                        progressView.setProgressColor(Color.parseColor("#ffffff"));
                        progressView.setProgress(1);
                    }
                });
            }});
    }

    /**
    * 格式化时间（毫秒）
    */
    public static String formatDuration(Long ms) {
        Integer ss = 1000;
        Integer mi = ss * 60;
        Integer hh = mi * 60;
        Integer dd = hh * 24;

        Long day = ms / dd;
        Long hour = (ms - day * dd) / hh;
        Long minute = (ms - day * dd - hour * hh) / mi;
        Long second = (ms - day * dd - hour * hh - minute * mi) / ss;
        Long milliSecond = ms - day * dd - hour * hh - minute * mi - second * ss;

        StringBuffer sb = new StringBuffer();
        if(day > 0) {
            sb.append(day+"天");
        }
        if(hour > 0) {
            sb.append(hour+"小时");
        }
        if(minute > 0) {
            sb.append(minute+"分");
        }
        if(second > 0) {
            sb.append(second+"秒");
        }
        if(milliSecond > 0) {
            sb.append(milliSecond+"毫秒");
        }
        return sb.toString();
    }

    /**
     * Status broadcast handler: level changes are passed on only while isVpnConnected holds, and a
     * NOPROCESS detail status then chooses what happens next, in order of precedence: line
     * switching, retry, offline reset, plain reset.
     */
    private void handleVpnStatus(Context context, Intent intent) {
        if(isVpnConnected()) {
            onVpnLevelChanged(n.c_2.valueOf(intent.getStringExtra("status")));
        }

        if (intent.getStringExtra("detailstatus").equals("NOPROCESS")) {
            try {
                // Waits one second before reading n.c(), and clears ipFetched so the next
                // connection looks up the public IP again.
                TimeUnit.SECONDS.sleep(1);
                ipFetched=false;

                if (!n.c()) {
                    // Auto-switch mode: reset the screen and, unless the user disconnected, rebind
                    // and start the next attempt through showConnectingProgress, which may move to
                    // another line.
                    if (autoSwitching) {
                        resetConnectionUi();
                        if(!userDisconnected){
                            bindVpnService();
                            showConnectingProgress();
                        }
                    } else if (needsReconnect) {
                        resetConnectionUiReconnectTask();
                        if(AppSettings.getDisconnectDo()==0) {
                            if(!userDisconnected) {
                                bindVpnService();
                                showConnectingProgressRetry();
                            }
                        }else if(AppSettings.getDisconnectDo()==2) {
                            disableWifi(getContext());
                        }
                    } else if (offlineFlag) {
                        resetConnectionUiCancelTask();
                    }
                    else {
                        resetConnectionUiNoTask();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the line as one comma-separated record of fifteen fields ending in a newline, in the
     * order country, country code, sort number, province, city, host, nas number, IP, port, rate,
     * mode, mode key, mark id, local/remote flag, config name.
     */
    private void saveServerRecord(ServerLine server) {
            List<String> lastServerList = new ArrayList<>();
            lastServerList.add(server.getCountryLong()+ ',' + server.getCountryShort() + ',' +
                    server.getSortnum() + ',' + server.getProvinceName() + ',' +
                    server.getCityName() + ',' + server.getHostName() + ',' +
                    server.getNasnum() + ',' + server.getIp() + ',' +
                    server.getPort() + ',' + server.getRate() + ',' +
                    server.getMode() + ',' + server.getModekey() + ',' +
                    server.getMarkid() + ',' + server.getLocalremote() + ',' +
                    server.getConfigname() + '\n');

            serverDao = new ServerDbHelper(this.getContext());
            recentLines = serverDao.getMyLasts();

            // With 5000 or more saved records, the one at index 4999 of getMyLasts is removed
            // before the insert.
            if(recentLines.size() >= 5000){
                int minid = 4999;
                ServerLine tobeDel = recentLines.get(minid);

                serverDao = new ServerDbHelper(this.getContext());
                serverDao.removeMyLast(tobeDel);
            }

            serverDao.insertMyLasts(lastServerList);
    }

    /**
     * Applies a status level from the service. LEVEL_CONNECTED sets up the session and returns;
     * every other level updates the status text and, only if a session was up, marks it dropped
     * with needsReconnect and falls through to stopVpn, so a stop is issued once per drop rather
     * than on every status.
     */
    private void onVpnLevelChanged(n.c_2 level) {
        switch (level) {
            case LEVEL_CONNECTED:
                connected = true;

                localIpText.setText("本地IP: "+localIp);
                userPeerIp = localIp;

                // clientIp is the second comma field of the string from n.a, e.g. "a,b,c" gives
                // "b"; with fewer than two fields it becomes empty.
                String[] lastLog = n.a(MainFragment.this.getActivity().getApplicationContext()).split(",");
                clientIp= lastLog.length > 1 ? lastLog[1] : "";
                // A new millisecond timestamp per connection, sent as uniqueid so reports of one
                // session share an id.
                uniqueId= String.valueOf(System.currentTimeMillis());
                loginName=userName;
                statusText.setText("已连接");
                connectStatusImg.setImageResource(R.drawable.mainconnectstatus2);

                startOnlineTimer();

                if(!ipFetched) {
                    fetchPublicIp();
                }

                // Moving the task to the background happens only when the setting is on and the
                // screen is not paused.
                if (!paused) {
                    if (AppSettings.isHideMain()) {
                        getActivity().moveTaskToBack(true);
                    }
                }

                // Every successful connection is added to the recent-lines store.
                saveServerRecord(selectedServer);

                // A working connection ends the retry cycle and resets the backoff to its 6 second
                // step.
                needsReconnect=false;
                retryCount=0;
                if(!isAuthChecked) {
                    //定时上报在线状态
                    startStatusCheck(loginName);
                }
                return;
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                statusText.setText("正在网络连接与认证...");
                if(connected) {
                    connected = false;
                    needsReconnect=true;
                    statusText.setText("连接正在恢复");
                    break;
                }
                return;
            case LEVEL_CONNECTING_SERVER_REPLIED:
                statusText.setText("正在准备IP路由...");
                if(connected) {
                    connected = false;
                    needsReconnect=true;
                    break;
                }
                return;
            case LEVEL_START:
                statusText.setText("开始连接...");
                if(connected) {
                    connected = false;
                    needsReconnect=true;
                    break;
                }
                return;
            case LEVEL_NONETWORK:
                statusText.setText("正在准备网络...");
                if(connected) {
                    connected = false;
                    needsReconnect=true;
                    statusText.setText("正在准备恢复网络");
                    break;
                }
                return;
            // LEVEL_NOTCONNECTED also clears the IP and traffic labels, whether or not a session
            // was up.
            case LEVEL_NOTCONNECTED:
                localIpText.setText("");
                remoteIpText.setText("");
                statusText.setText("正在准备连接...");
                downloadText.setText("");
                uploadText.setText("");
                connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
                if(connected) {
                    connected = false;
                    needsReconnect=true;
                    break;
                }
                return;
            default:
                if(connected) {
                    connected = false;
                    needsReconnect=true;
                    break;
                }
                return;
        }

        //清空上次VPN账号,这里先停下
        stopVpn();
    }

    /**
     * Updates the traffic labels only while connected; the first broadcast this instance receives
     * leaves both labels empty, later ones format the session strings with the traffic_in and
     * traffic_out resources and keep the raw byte strings for status reports.
     */
    private void handleTrafficUpdate(Context context, Intent intent) {
        if (isVpnConnected()) {

            String in=""; String out="";
            if(firstTraffic) {
                firstTraffic=false;
            }
            else {
                in = String.format(getResources().getString(R.string.traffic_in), intent.getStringExtra("download_session"));
                downloadBytes=(intent.getStringExtra("download_byte"));
                out= String.format(getResources().getString(R.string.traffic_out), intent.getStringExtra("upload_session"));
                uploadBytes=(intent.getStringExtra("upload_byte"));
            }
            downloadText.setText(in);
            uploadText.setText(out);
        }
    }

    /**
     * Reports the session on a worker thread for as long as connected stays true: wait 7 s, POST
     * the form, then sleep 220 s, so reports go out about every 227 seconds plus request time. A
     * response id of "4" or "5" ends the session.
     */
    private void startStatusCheck(final String accountName) {
        new Thread(new Runnable() {
            @Override public void run() {
                while (connected) {
                    try {
                        Thread.sleep(7000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    HttpURLConnection conn = null;

                    try {
                        AppController appController = (AppController) MainFragment.this.getActivity().getApplicationContext();
                        // secStr takes six characters at offset 6 of BaseActivity.md5 of the
                        // account name, hashes them again, and keeps six characters at offset 8 of
                        // that result.
                        String secStr = BaseActivity.md5(BaseActivity.md5(accountName).substring(6, 12)).substring(8, 14);

                        // The URL comes from a string resource whose sys2_domainname placeholder
                        // is replaced with the domain cached in AppController.
                        final String statuscheckUrl=getResources().getString(R.string.url_statuscheck).replace("sys2_domainname",appController.getSys2DomainName());
                        URL url = new URL(statuscheckUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");//使用post方式提交
                        conn.setConnectTimeout(4000);
                        conn.setReadTimeout(4000);
                        conn.setDoInput(true);//使用输入流
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        String postparam = "serverip=" + URLEncoder.encode(serverIp,"utf-8") + "&clientip=" + URLEncoder.encode(clientIp,"utf-8")
                                + "&userpeerip=" + URLEncoder.encode(userPeerIp,"utf-8")
                                + "&onlinetime="+ URLEncoder.encode(onlineTime,"utf-8")
                                + "&xmitdata="+ URLEncoder.encode(downloadBytes,"utf-8")
                                + "&recvdata="+ URLEncoder.encode(uploadBytes,"utf-8")
                                + "&username="+ URLEncoder.encode(loginName,"utf-8")
                                + "&uniqueid="+ URLEncoder.encode(uniqueId,"utf-8")
                                + "&usermac="+ URLEncoder.encode(userMac,"utf-8")
                                + "&useroutip="+ URLEncoder.encode(userOutIp,"utf-8")
                                + "&secstr="+ URLEncoder.encode(secStr,"utf-8");
                        conn.setRequestProperty("Content-Length", String.valueOf(postparam.length()));
                        conn.setDoOutput(true);
                        OutputStream outStream = conn.getOutputStream();
                        outStream.write(postparam.getBytes());

                        //得到服务器返回的响应
                        InputStream inputStream = conn.getInputStream();// 获取输入流
                        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream)); // 为输出创建BufferedReader
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = in.readLine()) != null) {  // 不断循环读取链接的内容
                            sb.append(line);
                        }

                        String json=sb.toString();
                        // A leading byte order mark (U+FEFF) would make the JSON parse fail, so it
                        // is stripped first.
                        if (json.startsWith("\uFEFF")) {
                            json = json.substring(1);
                        }

                        if(!TextUtils.isEmpty(json)) {
                            //注意json反序列化
                            JSONObject jsonObject = new JSONObject(json);
                            String id = jsonObject.getString("id");
                            //返回4或5时断开连接
                            if ((id.equals("4") || id.equals("5")) && isVpnConnected()) {
                                MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                if (connected) {
                                    connected = false;
                                    needsReconnect = true;
                                }
                                statusText.setText("已断开");
                                userStopped = true;
                                connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
                                progressView.setProgressColor(Color.parseColor("#ffffff"));
                                progressView.setProgress(1);
                                stopVpn();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Any failure (network, parsing, missing field) is only logged; the loop
                        // carries on to its long sleep and tries again.
                        Log.i(logTag,e.toString());
                    }finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }

                    try {
                        Thread.sleep(220000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the installed versionName of this package, or null if the package manager cannot
     * find it.
     */
    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends one final report for a server-issued account two seconds after a stop, with the same
     * fields as the periodic report minus usermac and useroutip; the response id is read but does
     * not change any state.
     */
    private void sendStopCheck(final String accountName) {
        new Thread(new Runnable() {
            @Override public void run() {
                if(!isAuthChecked) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    HttpURLConnection conn = null;

                    try {
                        AppController appController = (AppController) MainFragment.this.getActivity().getApplicationContext();
                        String secStr = BaseActivity.md5(BaseActivity.md5(accountName).substring(6, 12)).substring(8, 14);

                        final String stopcheckUrl=getResources().getString(R.string.url_stopcheck).replace("sys2_domainname",appController.getSys2DomainName());
                        URL url = new URL(stopcheckUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");//使用post方式提交
                        conn.setConnectTimeout(4000);
                        conn.setReadTimeout(4000);
                        conn.setDoInput(true);//使用输入流
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        String postparam = "serverip=" + URLEncoder.encode(serverIp,"utf-8") + "&clientip=" + URLEncoder.encode(clientIp,"utf-8")
                                + "&userpeerip=" + URLEncoder.encode(userPeerIp,"utf-8")
                                + "&onlinetime="+ URLEncoder.encode(onlineTime,"utf-8")
                                + "&xmitdata="+ URLEncoder.encode(downloadBytes,"utf-8")
                                + "&recvdata="+ URLEncoder.encode(uploadBytes,"utf-8")
                                + "&username="+ URLEncoder.encode(loginName,"utf-8")
                                + "&uniqueid="+ URLEncoder.encode(uniqueId,"utf-8")
                                + "&secstr="+ URLEncoder.encode(secStr,"utf-8");
                        conn.setRequestProperty("Content-Length", String.valueOf(postparam.length()));
                        conn.setDoOutput(true);
                        OutputStream outStream = conn.getOutputStream();
                        outStream.write(postparam.getBytes());

                        //得到服务器返回的响应
                        InputStream inputStream = conn.getInputStream();// 获取输入流
                        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream)); // 为输出创建BufferedReader
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = in.readLine()) != null) {  // 不断循环读取链接的内容
                            sb.append(line);
                        }

                        String json=sb.toString();
                        if (json.startsWith("\uFEFF")) {
                            json = json.substring(1);
                        }

                        if(!TextUtils.isEmpty(json)) {
                            //注意json反序列化
                            JSONObject jsonObject = new JSONObject(json);
                            String id = jsonObject.getString("id");
                        }
                    } catch (Exception e) {
                        Log.i(logTag,e.toString());
                    }finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Used by the auto-switch path after NOPROCESS: if not connected and the account mode is "2",
     * resets the labels, runs the same 9.9 second ring sweep as the connect tap, and calls
     * waitAndConnect; otherwise shows the recharge toast.
     */
    private void showConnectingProgress() {
        statusText.setText("正在准备连接...");

        if(!isVpnConnected()) {
            if (connectMode.equals("2")) {
                statusText.setText("正在准备连接...");
                userStopped = false;
                downloadText.setText("");
                uploadText.setText("");
                downloadText.setTextColor(Color.parseColor("#ffffff"));
                uploadText.setTextColor(Color.parseColor("#ffffff"));

                progressView.setProgressColor(Color.parseColor("#ffffff"));
                progressView.setProgress(1);   //现刷成白色再刷成彩色
                progressView.setProgressColor(progressColors);

                Executors.newCachedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        int i = 0;
                        while (i < 100) {
                            if(i>=99){
                                i=0;
                            }
                            i++;

                            if (connected) {
                                MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressView.setProgress(100);
                                    }
                                });
                                break;
                            }

                            // Unlike the retry variant, a stop here also resets the status image.
                            if (userStopped) {
                                MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
                                        progressView.setProgressColor(Color.parseColor("#ffffff"));
                                        progressView.setProgress(1);
                                    }
                                });

                                break;
                            }

                            final int progress = i;
                            MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressView.setProgress(progress);
                                }
                            });

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                waitAndConnect();
            } else {
                Toast.makeText(this.getContext(), "您的帐户无剩余时间,请充值后使用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same ring animation as showConnectingProgress, but the next attempt goes through
     * scheduleRetryConnect, so it waits out the backoff delay and keeps the current line.
     */
    private void showConnectingProgressRetry() {
        statusText.setText("正在准备连接...");

        if(!isVpnConnected()) {
            if (connectMode.equals("2")) {
                statusText.setText("正在准备连接...");
                userStopped = false;
                downloadText.setText("");
                uploadText.setText("");
                downloadText.setTextColor(Color.parseColor("#ffffff"));
                uploadText.setTextColor(Color.parseColor("#ffffff"));

                progressView.setProgressColor(Color.parseColor("#ffffff"));
                progressView.setProgress(1);   //现刷成白色再刷成彩色
                progressView.setProgressColor(progressColors);

                Executors.newCachedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        int i = 0;
                        while (i < 100) {
                            if(i>=99){
                                i=0;
                            }
                            i++;

                            if (connected) {
                                MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressView.setProgress(100);
                                    }
                                });
                                break;
                            }

                            if (userStopped) {
                                MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressView.setProgressColor(Color.parseColor("#ffffff"));
                                        progressView.setProgress(1);
                                    }
                                });

                                break;
                            }

                            final int progress = i;
                            MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressView.setProgress(progress);
                                }
                            });

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                scheduleRetryConnect();
            } else {
                Toast.makeText(this.getContext(), "您的帐户无剩余时间,请充值后使用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //自动切换线路模式下，开启线程监测连接超时与在线时长，到时断开当前连接
    private void startWatchdog() {
        if(AppSettings.isManyLineAuto()) {
            maxOnlineSeconds = AppSettings.getManyLineTime();
            autoSwitching = true;

            Executors.newCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    outer:
                    while (true) {
                        int count = 0;
                        while (autoSwitching) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            //连续16秒未连接则准备下一次连接
                            count++;

                            // count reaches exactly 16 after 16 ticks; if still not connected the
                            // attempt is stopped and count restarts, while if connected at that
                            // tick count keeps rising and this check stays quiet until the outer
                            // loop restarts it.
                            if (count == 16) {
                                if (!connected) {
                                    if (selectedServer != null) {
                                        MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                statusText.setText("无法连接,正在准备下一次连接");
                                                onConnectTimeout();
                                            }
                                        });
                                    }

                                    count=0;
                                }
                            }

                            //在线时长达到设定值则准备下一次连接
                            if (onlineSeconds >= maxOnlineSeconds) {
                                if (!stopRequested) {
                                    if (selectedServer != null) {
                                        MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                stopRequested = true;
                                                onlineSeconds = 0;
                                                statusText.setText("正在准备下一次连接");
                                                onConnectTimeout();
                                            }
                                        });
                                    }
                                    continue outer;
                                }
                            }
                        }
                        return;
                    }
                }
            });
        }else if(AppSettings.isOneLineAuto()) {
            oneLineMaxOnlineSeconds = AppSettings.getOneLineTime();
            autoSwitching = true;

            Executors.newCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    outer:
                    while (true) {
                        int count = 0;
                        while (autoSwitching) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            //连续16秒未连接则准备下一次连接
                            count++;

                            if (count == 16) {
                                if (!connected) {
                                    if (selectedServer != null) {
                                        MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                statusText.setText("无法连接,正在准备下一次连接");
                                                onConnectTimeout();
                                            }
                                        });
                                    }

                                    count=0;
                                }
                            }


                            //在线时长达到设定值则准备下一次连接
                            if (onlineSeconds >= oneLineMaxOnlineSeconds) {
                                if (selectedServer != null) {
                                    MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onlineSeconds = 0;
                                            statusText.setText("正在准备下一次连接");
                                            onConnectTimeout();
                                        }
                                    });
                                }
                                continue outer;
                            }
                        }
                        return;
                    }
                }
            });
        }
    }

    /**
     * Stops the session only if one is running; userStopped ends any ring animation, and the
     * resulting NOPROCESS is handled by the auto-switch branch because autoSwitching is still
     * true.
     */
    private void onConnectTimeout(){
        if(isVpnConnected()) {
            statusText.setText("已断开");
            userStopped = true;
            connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
            progressView.setProgressColor(Color.parseColor("#ffffff"));
            progressView.setProgress(1);
            stopVpn();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 70 is the one used by prepareVpnPermission, both for the consent screen and
        // for its direct call.
        if (resultCode == Activity.RESULT_OK && requestCode == 70) {
            //启动VPN；服务器帐号的线路等帐号信息到了再启动
            if (isAuthChecked || !TextUtils.isEmpty(vpnProfile.C)) {
                m.a(vpnProfile, getActivity().getBaseContext());
            } else {
                vpnStartPending = true;
            }
        }
    }

    /**
     * Creates and acquires a partial wake lock only when none exists, tagged with this class's
     * canonical name.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this.getContext().
                    getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    MainFragment.class.getCanonicalName());
            if (wakeLock != null) {
                wakeLock.acquire();
                wakeLockHeld = true;
            }
        }
    }

    public void disableWifi(Context context) {
        //关闭WiFi
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off only when it is fully enabled; other states, such as enabling, are
        // left alone.
        if(manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
            manager.setWifiEnabled(false);
            Toast.makeText(this.getContext(), "已经关闭WiFi网络设备", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads the banner when this page becomes visible, but only after the views exist.
        if (isVisibleToUser && viewCreated) {
            loadWebAd();
        }
    }

    /**
     * Timer armed by each retry: 16 seconds later, if still not connected, the attempt is stopped
     * with needsReconnect set so NOPROCESS schedules the next backoff step. cancel(false) in
     * resetConnectionUiReconnectTask prevents onPostExecute from running.
     */
    private class ReconnectWaitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // 延迟16秒
            try {
                TimeUnit.SECONDS.sleep(16);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (!connected&&selectedServer!=null) {
                needsReconnect=true;
                statusText.setText("无法连接,将稍后再试");
                userStopped = true;
                connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
                progressView.setProgressColor(Color.parseColor("#ffffff"));
                progressView.setProgress(1);
                stopVpn();
            }
        }
    }

    /**
     * Timer armed by a first attempt: 16 seconds later, if still not connected, the attempt is
     * stopped and offlineFlag set, so the following NOPROCESS only resets the screen instead of
     * retrying.
     */
    private class OfflineWaitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // 延迟16秒
            try {
                TimeUnit.SECONDS.sleep(16);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (!connected&&selectedServer!=null) {
                offlineFlag=true;
                statusText.setText("无法连接,请更换其它线路或稍后再试");
                userStopped = true;
                stopVpn();
                connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
                progressView.setProgressColor(Color.parseColor("#ffffff"));
                progressView.setProgress(1);
            }
        }
    }


    /**
     * The four reset methods share the idle look (white ring, grey traffic text, cleared IPs and
     * appConfig). This one, used when auto-switching, cancels no task; NoTask and CancelTask
     * cancel OfflineWaitTask, ReconnectTask cancels ReconnectWaitTask, and only this one and
     * NoTask overwrite the status text.
     */
    private void resetConnectionUi() {
        try {
            String old=downloadText.getText().toString();
            String oldTime=old.substring(old.lastIndexOf(":")+2);
        } catch(Exception e) {
        }

        connected = false;
        localIpText.setText("");
        remoteIpText.setText("");
        statusText.setText("已断开");

        progressView.setProgressColor(Color.parseColor("#ffffff"));
        progressView.setProgress(1);
        downloadText.setTextColor(Color.parseColor("#cccccc"));
        uploadText.setTextColor(Color.parseColor("#cccccc"));

        connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
        // Clearing appConfig makes isVpnConnected return false until the next
        // prepareVpnPermission.
        BaseActivity.appConfig=null;
    }

    private void resetConnectionUiNoTask() {
        try {
            String old=downloadText.getText().toString();
            String oldTime=old.substring(old.lastIndexOf(":")+2);
        } catch(Exception e) {
        }

        connected = false;
        if(offlineWaitTask!=null) {
            offlineWaitTask.cancel(false);
        }
        localIpText.setText("");
        remoteIpText.setText("");
        statusText.setText("已断开");

        progressView.setProgressColor(Color.parseColor("#ffffff"));
        progressView.setProgress(1);
        downloadText.setTextColor(Color.parseColor("#cccccc"));
        uploadText.setTextColor(Color.parseColor("#cccccc"));

        connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
        BaseActivity.appConfig=null;
    }

    private void resetConnectionUiCancelTask() {
        try {
            String old = downloadText.getText().toString();
            String oldTime = old.substring(old.lastIndexOf(":") + 2);
        } catch (Exception e) {
        }

        connected = false;
        if (offlineWaitTask != null) {
            offlineWaitTask.cancel(false);
        }

        localIpText.setText("");
        remoteIpText.setText("");

        progressView.setProgressColor(Color.parseColor("#ffffff"));
        progressView.setProgress(1);
        downloadText.setTextColor(Color.parseColor("#cccccc"));
        uploadText.setTextColor(Color.parseColor("#cccccc"));

        connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
        BaseActivity.appConfig = null;

        // Clears the flag so only one NOPROCESS is treated as an offline timeout.
        offlineFlag=false;
    }

    private void resetConnectionUiReconnectTask() {
        try {
            String old=downloadText.getText().toString();
            String oldTime=old.substring(old.lastIndexOf(":")+2);
        } catch(Exception e) {
        }

        connected = false;
        if(reconnectWaitTask!=null) {
            reconnectWaitTask.cancel(false);
        }
        localIpText.setText("");
        remoteIpText.setText("");

        progressView.setProgressColor(Color.parseColor("#ffffff"));
        progressView.setProgress(1);
        downloadText.setTextColor(Color.parseColor("#cccccc"));
        uploadText.setTextColor(Color.parseColor("#cccccc"));

        connectStatusImg.setImageResource(R.drawable.mainconnectstatus);
        BaseActivity.appConfig=null;
    }

    /**
     * On bind, the binder is cast to OpenVPNService.e_2 and its a() gives the service object kept
     * in vpnService; stopVpn uses it, and a disconnect sets it back to null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.e_2 binder = (OpenVPNService.e_2) service;
            vpnService = binder.a();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };


    /**
     * Static, so all instances of this fragment share the most recently bound service.
     */
    private static OpenVPNService vpnService;
    private boolean serviceBound = false;
    private boolean ipFetched = false;

    /**
     * Rebinds only when no OpenVPNService is listed as running, unbinding the old connection first
     * so it is never bound twice.
     */
    private void bindVpnService() {
        if (!isVpnServiceRunning()) {
            if (serviceBound) {
                serviceBound = false;
                getContext().unbindService(serviceConnection);
            }
            Intent serviceIntent = new Intent(this.getContext(), OpenVPNService.class);
            serviceIntent.setAction("de.blinkt.openvpn.START_SERVICE");
            serviceBound = getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        }
    }

    /**
     * Scans the running services for the OpenVPNService class name.
     */
    private boolean isVpnServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("de.blinkt.openvpn.core.OpenVPNService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A session counts as this line's only when the last launched line (appConfig) has the same
     * host as selectedServer; then n.c() decides, otherwise the answer is false without asking n.
     */
    private boolean isVpnConnected() {
        if(BaseActivity.appConfig!=null&&selectedServer!=null&&(BaseActivity.appConfig.getHostName().equals(selectedServer.getHostName()))) {
            return n.c();
        }else{
            return false;
        }
    }

    /**
     * Loop mode 0 moves to the line after the current host, wrapping from the last to the first;
     * if the host is not in the list the selection stays. Other modes pick any line at random,
     * possibly the same one.
     */
    private void switchToNextLine() {
        if(AppSettings.isManyLineAuto()) {
            serverDao = new ServerDbHelper(this.getContext());
            serverList = serverDao.getMyLinesInServers();

            String currentHost = selectedServer.getHostName();

            if (AppSettings.getManyLineLoopMode() == 0) {
                for (int i = 0; i < serverList.size(); i++) {
                    if (currentHost.equals(serverList.get(i).getHostName())) {
                        if (i == serverList.size() - 1) {
                            selectedServer = serverList.get(0);
                        } else {
                            selectedServer = serverList.get(i + 1);
                        }

                        break;
                    }
                }
            } else {
                int j = ThreadLocalRandom.current().nextInt(0, serverList.size());
                selectedServer = serverList.get(j);
            }

            // The new host is saved so onResume and initFromIntent resolve to it.
            AppSettings.setSelectManyLineName(selectedServer.getHostName());

            currentLineText.setText(selectedServer.getCountryLong() + " -> " + selectedServer.getHostName());

            serverDao = new ServerDbHelper(this.getContext());
            // Replaced by the full record from getServerByHost, the same source every other
            // selection path uses.
            selectedServer = serverDao.getServerByHost(selectedServer.getHostName());
        }
    }

    /**
     * Tries interface eth1, then wlan0, and returns the fixed fallback string when neither exists,
     * has no hardware address, or throws.
     */
    public static String getMacAddress() {
        StringBuffer macString = null;
        try {
            //获取eth1或wlan0网络接口
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return "02:00:00:00:00:02";
            }
            byte[] address = networkInterface.getHardwareAddress();
            if (address == null) {
                return "02:00:00:00:00:02";
            }
            macString = new StringBuffer();
            for (byte b : address) {//遍历每一个byte
                // Each byte becomes two uppercase hex digits plus a colon; a negative byte is
                // formatted unsigned, so -1 gives "FF". The trailing colon is removed below.
                macString.append(String.format("%02X:", b));//拼接,把byte转成hex
            }
            if (macString.length() > 0) {
                macString.deleteCharAt(macString.length() - 1);//删除最后一个冒号
            }

        } catch (SocketException e) {
            e.printStackTrace();
            return "02:00:00:00:00:02";
        }
        return macString.toString();
    }

    /**
     * Builds and stores the profile for selectedServer and returns false only when a mode-2 lookup
     * finds no match or the config text fails to parse. The locals start from the selected line
     * and may be replaced by a matching line below.
     */
    private boolean prepareProfile(){
        String serverIp =selectedServer.getIp();
        String serverPort=selectedServer.getPort();
        String serverType=selectedServer.getMarkid();
        int authType= selectedServer.getLocalremote();

        String configName=selectedServer.getConfigname();

        // Mode 2 lines name a group: modeKey is split on '|', candidates are listed by its first
        // part, and a random one whose host contains every part is used; e.g. "hk|01" keeps
        // "hk-01-a" but not "hk-02-a".
        if(selectedServer.getMode()==2) {
            String modeKey = selectedServer.getModekey();
            if(!TextUtils.isEmpty(modeKey)){
                String[] hostNameParts=modeKey.split("\\|");

                List<ServerLine> matchingServers = new ArrayList<>();

                serverDao = new ServerDbHelper(this.getContext());
                List<ServerLine> candidateServers = serverDao.listServersByModeAndHost(hostNameParts[0]);

                if (candidateServers != null) {
                    for (int i = 0; i < candidateServers.size(); i++) {
                        boolean match = true;
                        for (String hostNamePart : hostNameParts) {
                            if (!candidateServers.get(i).getHostName().contains(hostNamePart)) {
                                match = false;
                                break;
                            }
                        }

                        if (match) {
                            matchingServers.add(candidateServers.get(i));
                        }
                    }

                    if (matchingServers.isEmpty()) {
                        return false;
                    }
                    int j = ThreadLocalRandom.current().nextInt(0, matchingServers.size());
                    ServerLine randomServer = matchingServers.get(j);

                    serverIp = randomServer.getIp();
                    serverPort = randomServer.getPort();
                    serverType = randomServer.getMarkid();
                    authType = randomServer.getLocalremote();
                    configName = randomServer.getConfigname();
                }

            }
        }

        // The address actually used is kept for the status reports' serverip field.
        this.serverIp=serverIp;

        AppController appController=(AppController)this.getActivity().getApplicationContext();
        int protocol= AppSettings.getProto();
        appController.setConfigName(configName);
        String config;
        // Proto setting 1 gives "proto tcp-client" with the remote line; anything else gives
        // "proto udp", "explicit-exit-notify 1" and the remote line.
        if(protocol==1) {
            config = "proto tcp-client" + "\nremote " + serverIp + " " + serverPort;
        }else {
            config = "proto udp " + "\n" +
                    "explicit-exit-notify 1\nremote" + " " + serverIp + " " + serverPort;
        }

        byte[] bytes=config.getBytes();
        // The config text is read through a reader by b_2, and the profile is taken from its a();
        // parse failures land in the catch below.
        b_2 configParser = new b_2();
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(bytes));
        try {
            configParser.a(isr);
            vpnProfile = configParser.a();
            // d receives the same "country->host" label the screen shows.
            vpnProfile.d =selectedServer.getCountryLong()+"->"+selectedServer.getHostName();

            //获取注册用户tacacs信息
            if(authType==1) {
                isAuthChecked = false;
                String secStr = BaseActivity.md5(BaseActivity.md5(userName).substring(6, 12)).substring(8, 14);
                c.b.b.b_2.k ipCheckRequest = c.b.a_2.a(getString(R.string.url_ipcheck).
                        replace("sys2_domainname", appController.getSys2DomainName()));
                ipCheckRequest.a("serverip", serverIp);
                ipCheckRequest.a("UserID", userName);
                ipCheckRequest.a("Upassword", password);
                ipCheckRequest.a("usermac",userMac);
                ipCheckRequest.a("secstr",secStr);
                ipCheckRequest.a("getpassInfo");
                ipCheckRequest.a(c.b.b.f_2.HIGH);
                ipCheckRequest.a().a(new c.b.f.g_2() {
                    @Override
                    public void a(JSONObject response) {
                        try {
                            String json=response.toString();
                            if (json.startsWith("\uFEFF")) {
                                json = json.substring(1);
                            }

                            JSONObject jsonObject = new JSONObject(json);
                            String id = jsonObject.getString("id");
                            // On "ok" the account and decoded password go into the profile; if
                            // consent was granted first (vpnStartPending), the launch happens here
                            // instead of in onActivityResult.
                            if (id.equals("ok")) {
                                String tacacsUsername = jsonObject.getString("dusername");
                                String tacacsPassword = jsonObject.getString("dpassword");

                                vpnProfile.C =tacacsUsername;
                                vpnProfile.B = NetworkUtils.decodeString(tacacsPassword);
                                if (vpnStartPending) {
                                    vpnStartPending = false;
                                    m.a(vpnProfile, getActivity().getBaseContext());
                                }
                            }

                            // Ids "10" and "11" only show a toast; the launch stays pending until
                            // a stop or another attempt.
                            if(id.equals("10")){
                                Toast.makeText(MainFragment.this.getContext(), "您的帐户已经超出连接终数，请断开以前连接或稍后再试", Toast.LENGTH_SHORT).show();
                            }

                            if(id.equals("11")){
                                Toast.makeText(MainFragment.this.getContext(), "您的帐户已经过期，请充值后再试", Toast.LENGTH_SHORT).show();
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void a(c.b.d.a_2 anError) {
                        Toast.makeText(MainFragment.this.getContext(), "网络故障，请稍后再试.", Toast.LENGTH_SHORT).show();
                    }
                });
            }else {
                isAuthChecked=true;
                if(serverType.equals("3")||serverType.equals("4")||serverType.equals("5")||serverType.equals("6")||serverType.equals("7")){
                    vpnProfile.C ="radiusyun0" + serverType+"\\"+userName;
                }else {
                    vpnProfile.C = userName;
                }

                vpnProfile.B = password;
            }


            // The profile object is passed on here; for authType 1 lines the same object later
            // receives C and B in the callback.
            k.c(MainFragment.this.getContext()).a(vpnProfile);
            return true;
        } catch (IOException | b_2.a_2 e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Configures the banner WebView on the UI thread each time it loads: JavaScript on, no cache,
     * and a blank page on load errors instead of the default error screen.
     */
    private void loadWebAd() {
        final AppController appController = (AppController) this.getActivity().getApplicationContext();
        MainFragment.this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setUseWideViewPort(true); //将图片调整到适合webview的大小
                webView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        view.loadUrl("about:blank");//避免出现默认的错误界面
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);

                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                });
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        return super.onJsAlert(view, url, message, result);
                    }
                });

                // The banner URL is a string resource with web_domainname replaced by the domain
                // cached in AppController.
                webView.loadUrl(getResources().getString(R.string.url_maintop).replace("web_domainname", appController.getWebDomain()));

                webLoaded = true;
            }
        });
    }

    /**
     * Looks up the exit IP on a worker thread: waits 2 s, resolves the host part of the sys3
     * domain (text before ':') with NetworkUtils.resolveHost, retrying after 3, 5 and 10 s and
     * then waiting 20 s more, so up to about 40 s pass before the request is sent.
     */
    public void fetchPublicIp() {
        final AppController appController=(AppController)this.getActivity().getApplicationContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String serverIpAndPort =appController.getSys3DomainName();
                String serverIp=serverIpAndPort.split(":")[0];
                String ip= NetworkUtils.resolveHost(serverIp);
                if(TextUtils.isEmpty(ip)){
                    try {
                        TimeUnit.SECONDS.sleep(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ip= NetworkUtils.resolveHost(serverIp);

                    if(TextUtils.isEmpty(ip)){
                        try {
                            TimeUnit.SECONDS.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        ip= NetworkUtils.resolveHost(serverIp);
                        if(TextUtils.isEmpty(ip)){
                            try {
                                TimeUnit.SECONDS.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            ip= NetworkUtils.resolveHost(serverIp);
                            if(TextUtils.isEmpty(ip)){
                                try {
                                    TimeUnit.SECONDS.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // Same secStr derivation as in the status reports, here from the cached user name.
                String secStr = BaseActivity.md5(BaseActivity.md5(userName).substring(6, 12)).substring(8, 14);
                c.b.b.b_2.k ipQueryRequest = c.b.a_2.a(getString(R.string.url_ipquery).
                        replace("sys3_domainname", appController.getSys3DomainName()));
                ipQueryRequest.a("UserID", userName);
                ipQueryRequest.a("appname", getString(R.string.app_simname));
                ipQueryRequest.a("appversion",appController.getLatestVersion());
                ipQueryRequest.a("secstr",secStr);

                ipQueryRequest.a("getIpInfo");
                ipQueryRequest.a(c.b.b.f_2.MEDIUM);
                ipQueryRequest.a().a(new c.b.f.g_2() {
                    @Override
                    public void a(JSONObject response) {
                        try {
                            String json=response.toString();
                            if (json.startsWith("\uFEFF")) {
                                json = json.substring(1);
                            }

                            JSONObject jsonObject = new JSONObject(json);
                            String ip = jsonObject.getString("publicip");
                            final String ipAll = jsonObject.getString("publicipalltxt");
                            // The returned IP is sent as useroutip in later status reports, and
                            // ipFetched stops further lookups for this session.
                            userOutIp = ip;
                            ipFetched = true;
                            MainFragment.this.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    //避免出现用户点击后没有由已连接变更为未连接状态
                                    if (connected) {
                                        if(TextUtils.isEmpty(ipAll)) {
                                            remoteIpText.setText("");
                                        } else {
                                            remoteIpText.setText(ipAll);
                                            publicIpInfo=ipAll;
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void a(c.b.d.a_2 anError) {
                        // A failed request leaves ipFetched false so the next resume or connection
                        // tries again.
                        ipFetched=false;
                    }
                }) ;
            }
        }).start();
    }
}
