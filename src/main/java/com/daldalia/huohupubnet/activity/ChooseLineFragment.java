/*
 * Lists server lines from the local database for the chosen area and lets the user narrow them by
 * province, city and host keyword, sort them, ping them, pick one, or download a fresh list.
 * refreshLists fills every control from the database and from the area and line saved in
 * AppController. Each filter or search handler rebuilds lineList and lineAdapter and re-marks the
 * saved line. A refresh downloads a CSV into the cache directory, parseLineCsv replaces the stored
 * servers and configs, and progressHandler codes drive the progress bar until refreshLists runs
 * again. lineList, lineAdapter and batchSpeedButton are shared with the batch ping tasks in this
 * package.
 */
package com.daldalia.huohupubnet.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.adapter.AreaVpnAdapter;
import com.daldalia.huohupubnet.adapter.CityVpnAdapter;
import com.daldalia.huohupubnet.adapter.LineAdapter;
import com.daldalia.huohupubnet.adapter.ProvinceAdapter;
import com.daldalia.huohupubnet.model.CollectAscComparator;
import com.daldalia.huohupubnet.model.CollectDescComparator;
import com.daldalia.huohupubnet.model.LatencyAscComparator;
import com.daldalia.huohupubnet.model.LatencyDescComparator;
import com.daldalia.huohupubnet.model.LoadAscComparator;
import com.daldalia.huohupubnet.model.LoadDescComparator;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.ping.PingRunner;
import com.daldalia.huohupubnet.model.PingResult;
import com.daldalia.huohupubnet.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

// Fragment that shows lines (servers) to choose
public class ChooseLineFragment extends Fragment {

    //upper part of the window displays information about the current selected server
	private TextView lineInfoText;

    //VPN server list area
	private Spinner areaSpinner;

    //vpn server list area
	private ListView lineListView;

    /**
     * Rebuilt each time the province list is reloaded; item 0 is the placeholder row in every list
     * built here, so positions above 0 map to database provinces.
     */
    private ProvinceAdapter provinceAdapter;
    
    /**
     * Item 0 is the placeholder row in every city list built here; the city spinner handler treats
     * position 0 as no city filter.
     */
    private CityVpnAdapter cityAdapter;
    
    private Spinner provinceSpinner;
    
    private Spinner citySpinner;
    
    private EditText searchEdit;
    
    private ImageView searchButton;
    
    /**
     * The four sort buttons swap between a plain icon and a 2 variant to show whether their toggle
     * flag is on.
     */
    ImageView lineSortButton;
    
    ImageView speedSortButton;
    
    ImageView rateSortButton;
    
    ImageView collectSortButton;
    
    ImageView dropdownButton;

    /**
     * Read by BatchSpeedClickListener and BatchDoneToast, which set its icon to batspeed2 while a
     * batch test runs and back to batspeed when it ends.
     */
    ImageView batchSpeedButton;
    
    ImageView chooseSkillButton;
    
    ImageView contactButton;

    ImageView refreshButton;
    
    /**
     * Toggled by the line sort button and passed as the ordering argument of the ordered queries;
     * every area, province, city or search change resets it to false together with its icon.
     */
    boolean lineSortOn = false;

	private AreaVpnAdapter areaAdapter;
    /**
     * Replaced rather than updated whenever lineList is reloaded; batch ping results call
     * notifyDataSetChanged on whichever adapter the fragment holds when they arrive.
     */
    LineAdapter lineAdapter;

    /**
     * Countries from the database; refreshLists matches the saved area against each row's
     * getCountryShort.
     */
    List<ServerLine> areaList;
    /**
     * The rows currently shown. The speed, rate and collect sorts reorder it in place, and batch
     * ping results are written into it by index, so its order is shared state.
     */
    List<ServerLine> lineList;
    /**
     * Database provinces for selectedArea with the placeholder row inserted at index 0.
     */
    List<ServerLine> provinceList;
    List<ServerLine> cityList;
	
	/**
	 * Country short code passed to every line query; most handlers re-read it from AppController
	 * before querying.
	 */
	String selectedArea;
	/**
	 * Host name of the saved line; handlers compare it with getHostName to mark and scroll to that
	 * row in a new list.
	 */
	String selectedLine;
    /**
     * An empty string means no province filter. Handlers test it before selectedCity, so with no
     * province set any city value is ignored.
     */
    String selectedProvince;
    /**
     * An empty string means no city filter; only used when a province is also set.
     */
    String selectedCity;
    /**
     * Trimmed search text; empty means the handlers list rather than search, except the area-level
     * search call, which receives the empty keyword.
     */
    String searchKeyword;

    private NumberProgressBar progressBar;
    /**
     * Created on each refresh click before the download starts. The progress callback,
     * parseLineCsv, the timeout watcher and the handler itself report through it using arg1 codes
     * 0, 1, 3 and 4.
     */
    private Handler progressHandler;

    /**
     * Toggle flags for the in-place sorts: false means the next click applies the Desc comparator
     * and sets the flag, true means it applies the Asc comparator and clears it.
     */
    boolean rateSortOn = false;
    boolean speedSortOn = false;
    boolean collectSortOn = false;

    private int progressPercent = 0;

    /**
     * True from a refresh click until the handler processes code 0 or 3 or the watcher times out;
     * startTimeoutWatch polls it once a second and stops when it is false.
     */
    private boolean refreshing = false;

	/**
	 * Derives a six-character token from the user name, builds an OkHttp client and passes the
	 * url, cache directory path, localFileName, token and client to the request calls below. The
	 * progress callback feeds progressHandler with arg1 = 1, and the second callback parses the
	 * downloaded CSV. progressHandler must already exist, which the refresh click ensures by
	 * creating it first.
	 */
	private void downloadLineList(String url, String localFileName) {
        // Needs a non-empty user name: md5 returns an empty string for empty input, and
        // substring(6, 12) on that would throw StringIndexOutOfBoundsException.
        String username = ((AppController)this.getActivity().getApplicationContext()).getUserName();
        // Token trace: md5 gives 32 hex characters; characters 6 to 11 are hashed again and
        // characters 8 to 13 of that second hash are kept, so secStr is always six lower-case hex
        // characters.
        String secStr = md5(username);
        secStr = md5(secStr.substring(6, 12));
        secStr = secStr.substring(8, 14);

        // newBuilder on a fresh client starts from default settings; the 10-second limits apply
        // separately to connecting, to each read and to each write, and with
        // followRedirects(false) a redirect response is returned as is instead of being followed.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        builder.followRedirects(false);
        OkHttpClient okClient = builder.build();

        // parseLineCsv reads cacheDir/vpngate.csv, the same directory passed here; the only caller
        // passes vpngate.csv as localFileName, so both name the same file and must be changed
        // together.
        c.b.b.b_2.j requestDownload = c.b.a_2.a(url, getContext().getCacheDir().getPath(), localFileName);
        requestDownload.a("downloadCSV");
        requestDownload.a("UserID", username);
        requestDownload.a("secstr", secStr);
        requestDownload.a(c.b.b.f_2.MEDIUM);
        requestDownload.a(okClient);
        c.b.b.b_2 request = requestDownload.a();

        request.a(new c.b.f.e_2() {
            @Override
            public void onProgress(long bytesDone, long bytesTotal) {
                if (bytesTotal <= 0) {
                    bytesTotal = 1200000;
                }
                // Multiplying before dividing keeps the result in long arithmetic without losing
                // the fraction; dividing first would floor every partial download to 0.
                bytesDone   = bytesDone * 100 / bytesTotal;
                progressPercent = (int)bytesDone;
                Message msg = new Message();
                msg.arg1 = 1;
                msg.arg2 = progressPercent;
                progressHandler.sendMessage(msg);
            }
        });

        // This callback's a() parses vpngate.csv; parseLineCsv touches no views and reports
        // success or failure through progressHandler, so it can run off the UI thread.
        request.a(new c.b.f.d_2() {
            @Override
            public void a() {
                parseLineCsv("vpngate.csv");
            }
        });

    }

    /**
     * Returns the lower-case hex MD5 of the string's bytes in the platform default charset, two
     * digits per byte, 32 characters in all. Null or empty input, or a runtime without MD5, gives
     * an empty string.
     */
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");

            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            // b & 0xff turns a negative byte into 0 to 255 before formatting, and a single digit
            // gets a leading zero: byte 0x0a becomes 0a, byte -1 becomes ff.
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
     * Opens a dialog for one line's ping and returns without waiting for it. One executor runs
     * PingRunner.ping on a shared PingResult while another polls that result's last line and
     * appends each new one to the dialog's pingrow view on the UI thread. A separate timer shows a
     * completion toast 4 seconds later.
     */
    private void pingLine(String lineIp, String lineName) {
        c.a.a.f_2.d_2 builder = new c.a.a.f_2.d_2(getContext());
        builder.b("测速: " + lineName);
        builder.a(R.layout.layout_oneping, true);
        builder.a(getResources().getColor(R.color.colorPrimaryDark));
        builder.d(android.R.color.white);
        builder.a("关闭");
        builder.b(getResources().getColor(android.R.color.white));
        builder.c();
        builder.a((abstractDialog, which) -> {});
        c.a.a.f_2 dialog = builder.a();
        // pingOutput is captured by the poller's UI runnables, so it is looked up before either
        // task starts.
        final TextView pingOutput = (TextView) dialog.findViewById(R.id.pingrow);
        dialog.show();

        // Widens the dialog window to 90% of the display width: on a 1080-pixel-wide display that
        // is (int)(1080 * 0.9) = 972.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int width = (int)(display.getWidth() * 0.9);
        lp.width = width;
        dialog.getWindow().setAttributes(lp);

        Toast.makeText(getContext(), "开始测速,大约需要3-5秒,请稍候", Toast.LENGTH_SHORT).show();
        // 离开页面后 getActivity() 为空，测速线程和计时器用这里取到的 Activity
        final Activity activity = getActivity();
        // Shared by both tasks: the ping task fills it and the poller reads getLastLine and
        // isSuccess. Success is cleared before either task starts, so the poller doesn't stop
        // before the ping has begun.
        final PingResult result = new PingResult(lineIp, 4,6, new StringBuffer());
        result.setSuccess(false);
        // Each pool receives one task; the size of 4 only caps threads and does not start four
        // pings.
        ExecutorService loopPing = Executors.newFixedThreadPool(4);
        loopPing.execute(new Runnable() {
            @Override
            public void run() {
                String lastResult = "";
                // 结束标志在读取之前取得，结束前的最后一行也会显示
                boolean finished = false;
                // Polls without sleeping until the result reports success and posts only changes:
                // if the last line reads a, a, then b, the dialog gets a and b once each. Empty
                // reads are skipped without touching lastResult.
                while (!finished) {
                    finished = result.isSuccess();
                    final String currentResult = result.getLastLine();
                    if (TextUtils.isEmpty(currentResult)) {
                        continue;
                    }
                    if (lastResult.equals(currentResult)) {
                        continue;
                    }
                    lastResult = currentResult;
                    // TextView changes must run on the UI thread, so each new line is posted
                    // there; currentResult is final, so every posted runnable keeps its own line
                    // even after the loop moves on.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pingOutput.append("\n" + currentResult);
                        }
                    });
                }
            }
        });
        ExecutorService doPing = Executors.newFixedThreadPool(4);
        doPing.execute(new Runnable() {
            @Override
            public void run() {
                // Runs the ping on the shared result; the poller above keeps looping until this
                // result's isSuccess returns true.
                PingRunner.ping(result);
            }
        });

        // shutdown lets each queued task run to the end but accepts no new ones; it does not wait
        // for them.
        loopPing.shutdown();
        doPing.shutdown();

        // isShutdown is already true after the two shutdown calls, so this loop exits on its first
        // check and pingLine returns while the ping is still running.
        while (true) {
            if (loopPing.isShutdown() && doPing.isShutdown()) {
                break;
            }
        }
        // The completion toast runs on a fixed 4-second timer, independent of when the ping ends,
        // and uses the captured activity because it fires after pingLine has returned.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "已完成单个测速", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 4000);

    }
	/**
	 * Reads the CSV from the cache directory, skips its first two lines, sorts the rest into
	 * config lines and server lines, and replaces the stored servers and configs with them. It
	 * reports through progressHandler: arg1 = 3 after 200 ms on success, or arg1 = 0 with a string
	 * id when the file can't be opened or any step of reading or storing throws.
	 */
	private void parseLineCsv(String csvFileName) {
	    BufferedReader br = null;
        try {
            br = new BufferedReader(
                    new FileReader(
                            getContext().getCacheDir().getPath()
                                    .concat("/")
                                    .concat(csvFileName)
                    )
            );
        } catch (IOException e) {
            // If the file can't be opened, br stays null, only the error message is sent, and the
            // stored lines are left as they were.
            e.printStackTrace();
            Message msg = new Message();
            msg.arg1 = 0;
            msg.arg2 = R.string.csv_file_error;
            progressHandler.sendMessage(msg);
        }
        if (br != null) {
            try {
                List<String> startConfigLineList = new ArrayList<>();
                List<String>otherLineList = new ArrayList<>();

                int counter = 0;
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    counter++;
                    if (counter < 3) {
                        continue;
                    }
                    // Only lines beginning with startconfig go to the config list; every other
                    // line, blank ones included, goes to the server list.
                    if (line.startsWith("startconfig")) {
                        startConfigLineList.add(line);
                    } else {
                        otherLineList.add(line);
                    }

                }

                // 整个文件读完后才替换旧的线路
                BaseActivity.activityHelper.deleteAllServersAndConfigs();
                BaseActivity.activityHelper.insertServers(otherLineList);
                BaseActivity.activityHelper.insertConfigs(startConfigLineList);

                Message msg = new Message();
                msg.arg1 = 3;
                // The handler gets this after 200 ms, sets the bar to 100, clears refreshing and
                // queues code 4 for 500 ms later, so the done toast and refreshLists come about
                // 0.7 s after the data is stored.
                progressHandler.sendMessageDelayed(msg, 200);

            } catch (Exception e) {
                // Any exception while reading or storing, including one from the database helper,
                // lands here; if it comes after deleteAllServersAndConfigs, only what was inserted
                // before it remains stored.
                e.printStackTrace();
                Message msg = new Message();
                msg.arg1 = 0;
                msg.arg2 = R.string.csv_file_error_parsing;
                progressHandler.sendMessage(msg);
            } finally {
                try {
                    // Runs on both the success and the failure path whenever the file was opened.
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rebuilds every list from the database and restores the saved area and line from
     * AppController, then resets the province, city, search and sort controls to their empty
     * state. onCreateView calls it before any listener is bound, and the progress handler calls it
     * again once a refresh has finished.
     */
    private void refreshLists() {
        AppController appController = ((AppController)this.getActivity().getApplicationContext());
        selectedArea = appController.getSelectedAreaName();
        selectedLine = appController.getSelectedLineName();

        areaList = BaseActivity.activityHelper.listCountries();
        areaAdapter = new AreaVpnAdapter(getContext(), areaList);

        //assign adapter to spinner and set current item
        areaSpinner.setAdapter(areaAdapter);

        // Matches the saved area on getCountryShort. If none matches, nothing is marked and the
        // spinner keeps its default position, while selectedArea still holds the unmatched value
        // used by the queries below.
        if (!TextUtils.isEmpty(selectedArea)) {
            for (int i = 0; i < areaList.size(); i++) {
                String currentArea = areaList.get(i).getCountryShort();
                if (selectedArea.equals(currentArea)) {
                    //set adapter position for indicating which item is currently selected
                    areaAdapter.setSelectedPosition(i);

                    //set spinner Selection
                    areaSpinner.setSelection(i);
                    break;
                }
            }

        } else {
            // With no saved area the first country is chosen and saved; an empty area list gives
            // an empty area string, which the line and province queries below then receive.
            selectedArea = areaList.size() > 0 ? areaAdapter.getItem(0).getCountryShort() : "";
            appController.setSelectedAreaName(selectedArea);
            areaAdapter.setSelectedPosition(0);
        }

        lineList = BaseActivity.activityHelper.listServersByCountry(selectedArea);

        //set the selected Line by assigning it to the adapter passed to listview
        lineAdapter = new LineAdapter(getContext(), lineList);
        lineListView.setAdapter(lineAdapter);

        // Marks the saved line and scrolls so it sits about five rows below the top: a match at
        // index 12 calls setSelection(7). The header text shows that line's countryLong and host
        // name.
        if (!TextUtils.isEmpty(selectedLine)) {
            for (int i = 0; i < lineList.size(); i++) {
                String currentLineName = lineList.get(i).getHostName();
                if (selectedLine.equals(currentLineName)) {
                    //set the lineAdapter
                    lineAdapter.setSelectedPosition(i);

                    lineListView.setSelection(i - 5);

                    String currentArea = lineList.get(i).getCountryLong();
                    String currentLine = lineList.get(i).getHostName();
                    lineInfoText.setText("上次选择:  " + currentArea + " > " + currentLine);
                    break;
                }
            }

        } else if (lineList.size() > 0) {
            selectedLine = lineAdapter.getItem(0).getHostName();
            appController.setSelectedLineName(selectedLine);
            lineAdapter.setSelectedPosition(0);
        }

        provinceList = BaseActivity.activityHelper.listProvincesByCountry(selectedArea);
        // A placeholder row carrying the two prompt strings goes in front of the database
        // provinces, so spinner position 0 means no province and database rows start at position
        // 1.
        ServerLine defaultProvince = new ServerLine("", "", 0,
                1, "", "", "",
                "请选择省份", "请选择城市",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", 0, "", 1,
                "", 0.1, 0.2, 0,
                0, 1, "", 2, "");
        provinceList.add(0, defaultProvince);
        provinceAdapter = new ProvinceAdapter(getContext(), provinceList);
        provinceSpinner.setAdapter(provinceAdapter);
        // The filter value is cleared because the new spinner adapter starts on its placeholder
        // row.
        selectedProvince = "";

        // The city list starts with only the placeholder; real cities are loaded once a province
        // is chosen.
        cityList = new ArrayList<>();
        ServerLine defaultCity = new ServerLine("", "", 0,
                1, "", "", "",
                "请选择省份", "请选择城市",
                "", "", "", "",
                "", "", "", "",
                "", "", "", "",
                "", 0, "", 1,
                "", 0.1, 0.2, 0,
                0, 1, "", 2, "");
        cityList.add(0, defaultCity);
        cityAdapter = new CityVpnAdapter(getContext(), cityList);
        citySpinner.setAdapter(cityAdapter);
        selectedCity = "";
        
        // Search text and all four sort toggles go back to off, so the icons match the unsorted,
        // unfiltered list just loaded.
        searchEdit.setText("");
        searchKeyword = "";

        lineSortOn = false;
        lineSortButton.setImageResource(R.drawable.displayline);

        speedSortOn = false;
        speedSortButton.setImageResource(R.drawable.displayspeed);

        rateSortOn = false;
        rateSortButton.setImageResource(R.drawable.displayrate);

        collectSortOn = false;
        collectSortButton.setImageResource(R.drawable.displaycollet);
    }

	/**
	 * Wires every control. Most list handlers follow one pattern: reset search and sort state,
	 * re-read area and line from AppController, query lineList for the narrowest filter that is
	 * set, install a new LineAdapter and re-mark the saved line.
	 */
	private void bindListeners() {
	    //Events for the page===================================================
		//change default list when different area is selected
		areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Switching area saves its short code under selectareaname in preferences and in
                // AppController, reloads lines and provinces for it and clears search, sort and
                // province state. selectedCity and the city spinner keep their old values; since
                // handlers test selectedProvince first, the empty province leaves that city
                // unused.
                ServerLine areaInfo = areaAdapter.getItem(position);
				String area = areaInfo.getCountryShort();

				//change the select result of arealist adapter
				areaAdapter.setSelectedPosition(position);

				searchEdit.setText("");
				searchKeyword = "";
		        
                //change lineSortButton to default
				lineSortOn = false;
				lineSortButton.setImageResource(R.drawable.displayline);

                //change speedSortButton to default
				speedSortOn = false;
				speedSortButton.setImageResource(R.drawable.displayspeed);

                //change rateSortButton to default
                rateSortOn = false;
				rateSortButton.setImageResource(R.drawable.displayrate);

                //change collectSortButton to default
				collectSortOn = false;
				collectSortButton.setImageResource(R.drawable.displaycollet);

				//change selected area to the newly selected one
				AppController appController = ((AppController)getActivity().getApplicationContext());
				// apply() writes the preference in the background; AppController is updated right
				// after, so other handlers see the new area at once.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("selectareaname", area);
				editor.apply();
				appController.setSelectedAreaName(area);

				lineList = BaseActivity.activityHelper.listServersByCountry(area);
                lineAdapter = new LineAdapter(getContext(), lineList);
				lineListView.setAdapter(lineAdapter);
				
				provinceList = BaseActivity.activityHelper.listProvincesByCountry(area);
				ServerLine defaultProvince = new ServerLine("", "", 0,
                        1, "", "", "",
                        "请选择省份", "请选择城市",
                        "", "", "", "",
                        "", "", "", "",
                        "", "", "", "",
                        "", 0, "", 1,
                        "", 0.1, 0.2, 0,
                        0, 1, "", 2, "");
				provinceList.add(0, defaultProvince);
				provinceAdapter = new ProvinceAdapter(getContext(), provinceList);
		        provinceSpinner.setAdapter(provinceAdapter);
		        selectedProvince = "";
			}// End of onItemSelected
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

        //click drop down list to load list items
		dropdownButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // performClick opens the area spinner's drop-down as if the spinner itself had
                // been tapped.
                areaSpinner.performClick();
            }

        });
		
		lineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap saves the row's host name under selectlinename in preferences and in
				// AppController, updates the header, then closes the screen.
				String lineName = lineAdapter.getItem(position).getHostName();
                String areaName = lineAdapter.getItem(position).getCountryLong();

                //set selected line to the adaper used by the current listview
                lineAdapter.setSelectedPosition(position);

				AppController appController = ((AppController)getActivity().getApplicationContext());
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("selectlinename", lineName);
				editor.apply();
				appController.setSelectedLineName(lineName);
				selectedArea = appController.getSelectedAreaName();

                //update the TextView which indicates the currently selected line
                lineInfoText.setText("当前选择:  " + areaName + " > " + lineName);
				
				// finish() comes last, so the saved name and AppController are already updated
				// when the activity goes away.
				getActivity().finish();
			}// End of onItemClick
		});
		
		//long press to show context menu (copy line name, ping) for the line list
		lineListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Uses the activity's inflater for menu_linelist; the chosen item comes back
				// through onContextItemSelected.
				MenuInflater inflater = getActivity().getMenuInflater();
		        inflater.inflate(R.menu.menu_linelist, menu);
		        
			}
		});
		
		provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the placeholder: it clears the province, lists the whole area and
				// leaves the city spinner with only its placeholder. Any other position filters by
				// that province and loads its cities behind the placeholder. Both paths reset
				// search and sorting, and both install a new city adapter and clear selectedCity.
				provinceAdapter.setSelectedPosition(position);

                searchEdit.setText("");
                searchKeyword = "";

                lineSortOn = false;
				lineSortButton.setImageResource(R.drawable.displayline);
				
				speedSortOn = false;
				speedSortButton.setImageResource(R.drawable.displayspeed);
				
				rateSortOn = false;
				rateSortButton.setImageResource(R.drawable.displayrate);
				
				collectSortOn = false;
				collectSortButton.setImageResource(R.drawable.displaycollet);
				
				AppController appController = ((AppController)getActivity().getApplicationContext());
				
				selectedArea = appController.getSelectedAreaName();
				selectedLine = appController.getSelectedLineName();
				int i = 0;
				if (position == 0) {
					lineList = BaseActivity.activityHelper.listServersByCountry(selectedArea);
					lineAdapter = new LineAdapter(getContext(), lineList);
		            lineListView.setAdapter(lineAdapter);
		            selectedProvince = "";

                    //set the lineAdapter for the current region
                    if (!TextUtils.isEmpty(selectedLine)) {
                        for (i = 0; i < lineList.size(); i++) {
                            String currentLine = lineList.get(i).getHostName();
                            if (selectedLine.equals(currentLine)) {
                                lineAdapter.setSelectedPosition(i);
                                lineListView.setSelection(i - 5);
                                break;
                            }
                        }

                    } else if (lineList.size() > 0) {
                        selectedLine = lineAdapter.getItem(0).getHostName();
                        lineAdapter.setSelectedPosition(0);
                    }

                    cityList = new ArrayList<>();
                    ServerLine defaultCity = new ServerLine("", "", 0,
                            1, "", "", "",
                            "请选择省份", "请选择城市",
                            "", "", "", "",
                            "", "", "", "",
                            "", "", "", "",
                            "", 0, "", 1,
                            "", 0.1, 0.2, 0,
                            0, 1, "", 2, "");
                    cityList.add(0, defaultCity);
                    cityAdapter = new CityVpnAdapter(getContext(), cityList);
				} else {

                    // getItem counts the placeholder at 0, so position 1 is the first database
                    // province.
                    selectedProvince = provinceAdapter.getItem(position).getProvinceName();
                    lineList = BaseActivity.activityHelper.listServersByCountryAndProvince(selectedArea, selectedProvince);
                    lineAdapter = new LineAdapter(getContext(), lineList);
                    lineListView.setAdapter(lineAdapter);

                    //set the lineAdapter for the current region
                    if (!TextUtils.isEmpty(selectedLine)) {
                        for (i = 0; i < lineList.size(); i++) {
                            String currentLine = lineList.get(i).getHostName();
                            if (selectedLine.equals(currentLine)) {
                                lineAdapter.setSelectedPosition(i);
                                lineListView.setSelection(i - 5);
                                break;
                            }
                        }

                    } else if (lineList.size() > 0) {
                        selectedLine = lineAdapter.getItem(0).getHostName();
                        lineAdapter.setSelectedPosition(0);
                    }

                    cityList = BaseActivity.activityHelper.listCitiesByCountryAndProvince(selectedArea, selectedProvince);
                    ServerLine defaultCity = new ServerLine("", "", 0,
                            1, "", "", "",
                            "请选择省份", "请选择城市",
                            "", "", "", "",
                            "", "", "", "",
                            "", "", "", "",
                            "", 0, "", 1,
                            "", 0.1, 0.2, 0,
                            0, 1, "", 2, "");
                    cityList.add(0, defaultCity);
                    cityAdapter = new CityVpnAdapter(getContext(), cityList);
				}
				// Both branches built a fresh cityAdapter, so the city spinner always shows the
				// cities of the province just chosen, or only the placeholder.
				citySpinner.setAdapter(cityAdapter);
		        selectedCity = "";
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
								
			}
			
		});
		
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 clears the city and falls back to the province filter, or to the
				// whole area when no province is set; any other position filters by area, province
				// and city. Search text and sorting are reset on both paths.
				cityAdapter.setSelectedPosition(position);
				
				searchEdit.setText("");
				searchKeyword = "";
				
                lineSortOn = false;
                lineSortButton.setImageResource(R.drawable.displayline);
                
                speedSortOn = false;
                speedSortButton.setImageResource(R.drawable.displayspeed);
                
                rateSortOn = false;
                rateSortButton.setImageResource(R.drawable.displayrate);
                
                collectSortOn = false;
                collectSortButton.setImageResource(R.drawable.displaycollet);
                
                AppController appController = ((AppController)getActivity().getApplicationContext());
                
                selectedArea = appController.getSelectedAreaName();
				selectedLine = appController.getSelectedLineName();
				int i = 0;
				if (position == 0) {
					selectedCity = "";
					if (TextUtils.isEmpty(selectedProvince)) {
						lineList = BaseActivity.activityHelper.listServersByCountry(selectedArea);
						lineAdapter = new LineAdapter(getContext(), lineList);
				        lineListView.setAdapter(lineAdapter);
                        //set the lineAdapter for the current region
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (i = 0; i < lineList.size(); i++) {
                                String currentLine = lineList.get(i).getHostName();
                                if (selectedLine.equals(currentLine)) {
                                    lineAdapter.setSelectedPosition(i);
                                    lineListView.setSelection(i - 5);
                                    break;
                                }
                            }

                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.setSelectedPosition(0);
                        }
					}else {
						lineList = BaseActivity.activityHelper.listServersByCountryAndProvince(selectedArea, selectedProvince);
						lineAdapter = new LineAdapter(getContext(), lineList);
				        lineListView.setAdapter(lineAdapter);
                        //set the lineAdapter for the current region
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (i = 0; i < lineList.size(); i++) {
                                String currentLine = lineList.get(i).getHostName();
                                if (selectedLine.equals(currentLine)) {
                                    lineAdapter.setSelectedPosition(i);
                                    lineListView.setSelection(i - 5);
                                    break;
                                }
                            }

                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.setSelectedPosition(0);
                        }
					}
				} else {
					// The name comes from the current cityAdapter, which the province handler
					// replaces whenever the province changes.
					selectedCity = cityAdapter.getItem(position).getCityName();
					lineList = BaseActivity.activityHelper.listServersByCity(selectedArea, selectedProvince, selectedCity);
					lineAdapter = new LineAdapter(getContext(), lineList);
			        lineListView.setAdapter(lineAdapter);
                    //set the lineAdapter for the current region
                    if (!TextUtils.isEmpty(selectedLine)) {
                        for (i = 0; i < lineList.size(); i++) {
                            String currentLine = lineList.get(i).getHostName();
                            if (selectedLine.equals(currentLine)) {
                                lineAdapter.setSelectedPosition(i);
                                lineListView.setSelection(i - 5);
                                break;
                            }
                        }

                    } else if (lineList.size() > 0) {
                        selectedLine = lineAdapter.getItem(0).getHostName();
                        lineAdapter.setSelectedPosition(0);
                    }
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
												
			}
			
		});
		
		
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Only the IME search action runs the search; returning false leaves the editor's
				// default handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButton.callOnClick();
				}
				return false;
			}
			
		});
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the narrowest filter that is set. With a keyword: no province searches the
				// area, a province without city searches the province, both search the city;
				// province set and city empty calls searchServersByProvinceAndHost. With an empty
				// keyword the province and city cases list instead of search, while the area case
				// still calls searchServersByCountryAndHost with the empty keyword.
				lineSortOn = false;
                lineSortButton.setImageResource(R.drawable.displayline);
                
                speedSortOn = false;
                speedSortButton.setImageResource(R.drawable.displayspeed);
                
                rateSortOn = false;
                rateSortButton.setImageResource(R.drawable.displayrate);
                
                collectSortOn = false;
                collectSortButton.setImageResource(R.drawable.displaycollet);
                
                AppController appController = ((AppController)getActivity().getApplicationContext());
                
                selectedArea = appController.getSelectedAreaName();
				selectedLine = appController.getSelectedLineName();
				int i = 0;
				
				// The text is trimmed, so input of only spaces counts as empty.
				searchKeyword = searchEdit.getText().toString().trim();
				if (!TextUtils.isEmpty(searchKeyword)) {
					if (TextUtils.isEmpty(selectedProvince)) {
						lineList = BaseActivity.activityHelper.searchServersByCountryAndHost(selectedArea, searchKeyword);
					} else if (TextUtils.isEmpty(selectedCity)) {
						lineList = BaseActivity.activityHelper.searchServersByProvinceAndHost(selectedArea, selectedProvince, searchKeyword);
					} else {
						lineList = BaseActivity.activityHelper.searchServersByCityAndHost(selectedArea, selectedProvince, selectedCity, searchKeyword);
					}
					lineAdapter = new LineAdapter(getContext(), lineList);
			        lineListView.setAdapter(lineAdapter);
                    //set the lineAdapter for the current region
                    if (!TextUtils.isEmpty(selectedLine)) {
                        for (i = 0; i < lineList.size(); i++) {
                            String currentLine = lineList.get(i).getHostName();
                            if (selectedLine.equals(currentLine)) {
                                lineAdapter.setSelectedPosition(i);
                                lineListView.setSelection(i - 5);
                                break;
                            }
                        }

                    } else if (lineList.size() > 0) {
                        selectedLine = lineAdapter.getItem(0).getHostName();
                        lineAdapter.setSelectedPosition(0);
                    }
				} else {
					if (TextUtils.isEmpty(selectedProvince)) {
						lineList = BaseActivity.activityHelper.searchServersByCountryAndHost(selectedArea, searchKeyword);
						lineAdapter = new LineAdapter(getContext(), lineList);
				        lineListView.setAdapter(lineAdapter);
                        //set the lineAdapter for the current region
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (i = 0; i < lineList.size(); i++) {
                                String currentLine = lineList.get(i).getHostName();
                                if (selectedLine.equals(currentLine)) {
                                    lineAdapter.setSelectedPosition(i);
                                    lineListView.setSelection(i - 5);
                                    break;
                                }
                            }

                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.setSelectedPosition(0);
                        }
					} else if (TextUtils.isEmpty(selectedCity)) {
						lineList = BaseActivity.activityHelper.listServersByCountryAndProvince(selectedArea, selectedProvince);
						lineAdapter = new LineAdapter(getContext(), lineList);
				        lineListView.setAdapter(lineAdapter);
                        //set the lineAdapter for the current region
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (i = 0; i < lineList.size(); i++) {
                                String currentLine = lineList.get(i).getHostName();
                                if (selectedLine.equals(currentLine)) {
                                    lineAdapter.setSelectedPosition(i);
                                    lineListView.setSelection(i - 5);
                                    break;
                                }
                            }

                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.setSelectedPosition(0);
                        }
					} else {
						lineList = BaseActivity.activityHelper.listServersByCity(selectedArea, selectedProvince, selectedCity);
						lineAdapter = new LineAdapter(getContext(), lineList);
				        lineListView.setAdapter(lineAdapter);
                        //set the lineAdapter for the current region
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (i = 0; i < lineList.size(); i++) {
                                String currentLine = lineList.get(i).getHostName();
                                if (selectedLine.equals(currentLine)) {
                                    lineAdapter.setSelectedPosition(i);
                                    lineListView.setSelection(i - 5);
                                    break;
                                }
                            }

                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.setSelectedPosition(0);
                        }
					}
				}
			}
			
		});
		
		lineSortButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				// Flips lineSortOn and its icon first, then reloads lineList from the database
				// ordered by hostname with the new flag, using the list or search query that
				// matches the current province, city and keyword. The other sort toggles are left
				// alone, and the saved line is re-marked without scrolling to it.
				AppController appController = ((AppController)getActivity().getApplicationContext());
                
                selectedArea = appController.getSelectedAreaName();
				selectedLine = appController.getSelectedLineName();
				int i = 0;
				
				if (!lineSortOn) {
					lineSortOn = true;
					lineSortButton.setImageResource(R.drawable.displayline2);
				} else {
					lineSortOn = false;
					lineSortButton.setImageResource(R.drawable.displayline);
				}
				
				// Province is tested before city, as in the other handlers, so a city is only used
				// when a province is also set.
				if (TextUtils.isEmpty(selectedProvince)) {
					if (TextUtils.isEmpty(searchKeyword)) {
						lineList = BaseActivity.activityHelper.listServersByCountryOrdered(selectedArea, "hostname", lineSortOn);
						lineAdapter = new LineAdapter(getContext(), lineList);
				        lineListView.setAdapter(lineAdapter);
                        //set the lineAdapter for the current region
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (i = 0; i < lineList.size(); i++) {
                                String currentLine = lineList.get(i).getHostName();
                                if (selectedLine.equals(currentLine)) {
                                    lineAdapter.setSelectedPosition(i);
                                    break;
                                }
                            }

                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.setSelectedPosition(0);
                        }
					} else {
						lineList = BaseActivity.activityHelper.searchServersByCountryAndHostOrdered(selectedArea, "hostname", lineSortOn, searchKeyword);
						lineAdapter = new LineAdapter(getContext(), lineList);
				        lineListView.setAdapter(lineAdapter);
                        //set the lineAdapter for the current region
                        if (!TextUtils.isEmpty(selectedLine)) {
                            for (i = 0; i < lineList.size(); i++) {
                                String currentLine = lineList.get(i).getHostName();
                                if (selectedLine.equals(currentLine)) {
                                    lineAdapter.setSelectedPosition(i);
                                    break;
                                }
                            }

                        } else if (lineList.size() > 0) {
                            selectedLine = lineAdapter.getItem(0).getHostName();
                            lineAdapter.setSelectedPosition(0);
                        }
					}
				} else {
					if (TextUtils.isEmpty(selectedCity)) {
						if (TextUtils.isEmpty(searchKeyword)) {
							lineList = BaseActivity.activityHelper.listServersByProvinceOrdered(selectedArea, selectedProvince, "hostname", lineSortOn);
							lineAdapter = new LineAdapter(getContext(), lineList);
					        lineListView.setAdapter(lineAdapter);
                            //set the lineAdapter for the current region
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (i = 0; i < lineList.size(); i++) {
                                    String currentLine = lineList.get(i).getHostName();
                                    if (selectedLine.equals(currentLine)) {
                                        lineAdapter.setSelectedPosition(i);
                                        break;
                                    }
                                }

                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.setSelectedPosition(0);
                            }
						} else {
							lineList = BaseActivity.activityHelper.searchServersByProvinceAndHostOrdered(selectedArea, selectedProvince, "hostname", lineSortOn, searchKeyword);
							lineAdapter = new LineAdapter(getContext(), lineList);
					        lineListView.setAdapter(lineAdapter);
                            //set the lineAdapter for the current region
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (i = 0; i < lineList.size(); i++) {
                                    String currentLine = lineList.get(i).getHostName();
                                    if (selectedLine.equals(currentLine)) {
                                        lineAdapter.setSelectedPosition(i);
                                        break;
                                    }
                                }

                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.setSelectedPosition(0);
                            }
						}
					} else {
						if (TextUtils.isEmpty(searchKeyword)) {
							lineList = BaseActivity.activityHelper.listServersByCityOrdered(selectedArea, selectedProvince, selectedCity,"hostname", lineSortOn);
							lineAdapter = new LineAdapter(getContext(), lineList);
					        lineListView.setAdapter(lineAdapter);
                            //set the lineAdapter for the current region
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (i = 0; i < lineList.size(); i++) {
                                    String currentLine = lineList.get(i).getHostName();
                                    if (selectedLine.equals(currentLine)) {
                                        lineAdapter.setSelectedPosition(i);
                                        break;
                                    }
                                }

                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.setSelectedPosition(0);
                            }
						} else {
							lineList = BaseActivity.activityHelper.searchServersByCityAndHostOrdered(selectedArea, selectedProvince, selectedCity,"hostname", lineSortOn, searchKeyword);
							lineAdapter = new LineAdapter(getContext(), lineList);
					        lineListView.setAdapter(lineAdapter);
                            //set the lineAdapter for the current region
                            if (!TextUtils.isEmpty(selectedLine)) {
                                for (i = 0; i < lineList.size(); i++) {
                                    String currentLine = lineList.get(i).getHostName();
                                    if (selectedLine.equals(currentLine)) {
                                        lineAdapter.setSelectedPosition(i);
                                        break;
                                    }
                                }

                            } else if (lineList.size() > 0) {
                                selectedLine = lineAdapter.getItem(0).getHostName();
                                lineAdapter.setSelectedPosition(0);
                            }
						}
					}
				}
			}
			
		});
		
		speedSortButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sorts the loaded lineList in place instead of querying, so the current filter
				// and search stay. templist is the same list object as lineList, so when turning
				// on both sorts run on it and the LatencyDescComparator pass sets the final order;
				// turning off applies LatencyAscComparator. The adapter is then told to redraw.
				List<ServerLine>templist;
				if (!speedSortOn) {
					speedSortOn = true;
					speedSortButton.setImageResource(R.drawable.displayspeed2);
					Collections.sort(lineList, new LatencyAscComparator());
					templist = lineList;
					Collections.sort(templist, new LatencyDescComparator());
				} else {
					speedSortOn = false;
					speedSortButton.setImageResource(R.drawable.displayspeed);
					templist = lineList;
					Collections.sort(templist, new LatencyAscComparator());
				}    			
				lineAdapter.notifyDataSetChanged();
			}
			
		});
		
		rateSortButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same in-place toggle as the speed sort, with LoadDescComparator setting the
				// final order when turning on and LoadAscComparator when turning off; nothing is
				// queried again.
				List<ServerLine>templist;
				if (!rateSortOn) {
					rateSortOn = true;
					rateSortButton.setImageResource(R.drawable.displayrate2);
					Collections.sort(lineList, new LoadAscComparator());
					templist = lineList;
					Collections.sort(templist, new LoadDescComparator());
				} else {
					rateSortOn = false;
					rateSortButton.setImageResource(R.drawable.displayrate);
					templist = lineList;
					Collections.sort(templist, new LoadAscComparator());
				}
				
    			lineAdapter.notifyDataSetChanged();
			}
			
		});
		
		collectSortButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same in-place toggle again, with CollectDescComparator setting the final order
				// when turning on and CollectAscComparator when turning off.
				List<ServerLine>templist;
				if (!collectSortOn) {
					collectSortOn = true;
					collectSortButton.setImageResource(R.drawable.displaycollet2);
					Collections.sort(lineList, new CollectAscComparator());
					templist = lineList;
					Collections.sort(templist, new CollectDescComparator());
				} else {
					collectSortOn = false;
					collectSortButton.setImageResource(R.drawable.displaycollet);
					templist = lineList;
					Collections.sort(templist, new CollectAscComparator());
				}         			
                lineAdapter.notifyDataSetChanged();
			}
			
		});

        // The listener gets this fragment so the batch tasks can reach lineList, lineAdapter and
        // batchSpeedButton.
        batchSpeedButton.setOnClickListener(new BatchSpeedClickListener(this));

        chooseSkillButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens MainActivity with extra page = 2 and finishes this screen's activity.
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra("page", 2);
                startActivity(intent);
                getActivity().finish();
            }

        });

        contactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only shows an information dialog; its button callback is empty.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("提示：");
                builder.setMessage("请联系你的销售服务商。");
                builder.setNegativeButton("确定",
                        (dialog, which) -> {});
                builder.create().show();
            }

        });

        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Refreshes only when a network is available: it sets up the bar and a handler,
                // marks refreshing, starts the timeout watch, then downloads. Without a network it
                // only shows an error dialog.
                if (NetworkUtils.isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(100);
                    // Created on the UI thread, so messages sent from the download and parse
                    // threads are handled there. Codes: 0 ends the refresh as failed, 1 sets arg2
                    // as the percent, 3 fills the bar and queues 4 after 500 ms, 4 hides the bar
                    // and reloads the lists; other codes are ignored.
                    progressHandler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            switch (msg.arg1) {
                                case 0:
                                    progressBar.setProgress(100);
                                    Toast.makeText(getContext(), "无法刷新线路,请稍后再次", Toast.LENGTH_SHORT).show();
                                    progressBar.setVisibility(View.GONE);
                                    refreshing = false;
                                    break;
                                case 1:
                                    progressBar.setProgress(msg.arg2);
                                    break;
                                case 3:
                                    progressBar.setProgress(100);
                                    Message flushListDoneMessage = new Message();
                                    flushListDoneMessage.arg1 = 4;
                                    progressHandler.sendMessageDelayed(flushListDoneMessage, 500);
                                    // refreshing is cleared at 3, before the reload at 4, so the
                                    // watcher stops once the data is stored.
                                    refreshing = false;
                                    break;
                                case 4:
                                    Toast.makeText(getContext(), "已经完成刷新线路", Toast.LENGTH_SHORT).show();
                                    progressBar.setVisibility(View.GONE);
                                    refreshLists();
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                    progressBar.setProgress(0);
                    // refreshing must be true before startTimeoutWatch starts, since the watcher
                    // quits on its first check when the flag is false.
                    refreshing = true;
                    startTimeoutWatch();
                    AppController appController = (AppController)getActivity().getApplicationContext();
                    // The URL resource holds a sys2_domainname placeholder that is replaced by
                    // AppController's domain name.
                    String url = getString(R.string.url_flushlinelist);
                    url = url.replace("sys2_domainname", appController.getSys2DomainName());
                    downloadLineList(url, "vpngate.csv");

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.network_error));
                    builder.setMessage(getString(R.string.network_error_message));
                    builder.setNegativeButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });

                    builder.create().show();
                }
            }

        });
	}// End of bindListeners

    /**
     * Runs a background watcher for the current refresh: each pass checks refreshing, counts and
     * sleeps one second. If the flag is still true after 15 sleeps, about 15 s, it sends arg1 = 0
     * and clears the flag; otherwise it stops at the first check that finds the flag false.
     */
    private void startTimeoutWatch() {
        ExecutorService timeoutWatch = Executors.newFixedThreadPool(2);
        timeoutWatch.execute(new Runnable() {
            @Override
            public void run() {
                int count = 0;   //sec
                while (true) {
                    if (!refreshing) {
                        break;
                    }
                    count++;
                    try {
                        // An interrupt only prints the trace; count was already raised, so the
                        // limit stays at 15 passes.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (count < 15) {
                        continue;
                    }
                    Message msg = new Message();
                    msg.arg1 = 0;
                    progressHandler.sendMessage(msg);
                    refreshing = false;
                    break;

                }
            }
        });
        // shutdown lets the single watcher task keep running and lets the pool's thread end once
        // that task returns.
        timeoutWatch.shutdown();
    }

	/**
	 * Every view is found before refreshLists, which fills the spinners and list and sets the sort
	 * icons, and listeners are bound only afterwards.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.chooseline, container, false);

        //show the name of the region/line currently selected
        lineInfoText = (TextView) v.findViewById(R.id.lcurrenlineinfo);

        //set up RegionSpinner or region dropdown list
        areaSpinner = v.findViewById(R.id.larealist);

        //set up ServerListView or line dropdown list
        lineListView = v.findViewById(R.id.llinelist);

        //set up ProvinceSpinner
        provinceSpinner = v.findViewById(R.id.lprovincespinner);

        //set up CitySpinner
        citySpinner = v.findViewById(R.id.lcityspinner);

		searchEdit = (EditText)v.findViewById(R.id.lfindedit);
    	searchButton = (ImageView)v.findViewById(R.id.lfindimg);
    	lineSortButton = (ImageView)v.findViewById(R.id.ldisplaylineimg);
    	speedSortButton = (ImageView)v.findViewById(R.id.ldisplayspeedimg);
    	rateSortButton = (ImageView)v.findViewById(R.id.ldisplayrateimg);
    	collectSortButton = (ImageView)v.findViewById(R.id.ldisplaycollectimg);    	
    	dropdownButton = (ImageView)v.findViewById(R.id.ldisplaydropdown);

        batchSpeedButton = v.findViewById(R.id.lbatspeed);
        chooseSkillButton = v.findViewById(R.id.lchooseskill);
        contactButton = v.findViewById(R.id.lcontactcs);

        refreshButton = v.findViewById(R.id.lflushline);
        progressBar = (NumberProgressBar)v.findViewById(R.id.number_progress_bar_one);
        
        refreshLists();
        
    	bindListeners();

		return v;
	}// End of onCreateView

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            TextView lineNameView = (TextView)info.targetView.findViewById(R.id.lineHostName);
            String lineName = lineNameView.getText().toString();
            String ipAddress = lineList.get(info.position).getIp();
            if (TextUtils.isEmpty(lineName)) {
                return super.onContextItemSelected(item);
            }
            switch (item.getItemId()) {
                case R.id.linelist_copy:
                    ClipboardManager clipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("LineName", lineName));
                    Toast.makeText(getContext(), "已经复制了: " + lineName, Toast.LENGTH_SHORT).show();
                    break;

                case R.id.linelist_ping:
                    pingLine(ipAddress, lineName);
                    break;

                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }
}//End of Class
