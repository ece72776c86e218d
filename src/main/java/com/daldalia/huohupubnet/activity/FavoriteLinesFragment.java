/*
 * Shows the favourite lines with the stored selection highlighted, and lets one tap make a line
 * the current selection and close the activity. onCreateView binds the list, initLineList loads
 * favourites from BaseActivity.activityHelper and marks the matching row, and setupListeners then
 * attaches handlers that read lines and adapter. A tap saves the line and area names both to the
 * default SharedPreferences and to AppController. The long-press menu copies a name or runs the
 * same streaming ping test as the recent-lines screen.
 */
package com.daldalia.huohupubnet.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.adapter.FavoriteLineAdapter;
import com.daldalia.huohupubnet.model.PingResult;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.ping.PingRunner;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavoriteLinesFragment extends Fragment {

    private ListView favoriteListView ;

    /**
     * Handed to the adapter in initLineList; handlers read a row by the same position from this
     * list and from the adapter.
     */
    List<ServerLine> lines ;
    private FavoriteLineAdapter adapter ;

    /**
     * Read from AppController; when it is empty and favourites exist, the first favourite becomes
     * the selection.
     */
    String selectedName ;

    /**
     * Streams one ping's output into the dialog: doPing runs PingRunner.ping on a shared
     * PingResult while loopPing polls its last line and appends each new non-empty one on the UI
     * thread. The method returns once both tasks are started; a fixed 4000 ms timer then shows the
     * completion toast.
     */
    private void startPingTest(String serverHost,String lineLocationName){

        c.a.a.f_2.d_2 builder = new c.a.a.f_2.d_2(getContext());
        builder.b("测速: "+lineLocationName)
                .a(R.layout.layout_oneping, true)
                .a(getResources().getColor(R.color.colorPrimaryDark))
                .d(android.R.color.white)
                .a("关闭")
                .b(getResources().getColor(android.R.color.white))
                .c()
                .a((dialog, which) -> {});

        c.a.a.f_2 dialog = builder.a();

        final TextView pingRow = (TextView) dialog.findViewById(R.id.pingrow);


        dialog.show();


        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // 90% of the display width, e.g. 720 px gives 648 px.
        lp.width = (int) (display.getWidth() * 0.9); //设置宽度
        dialog.getWindow().setAttributes(lp);


        Toast.makeText(getContext(), "开始测速,大约需要3-5秒,请稍候", Toast.LENGTH_SHORT).show();

        //这里是开始ping
        // 离开页面后 getActivity() 为空，测速线程和计时器用这里取到的 Activity
        final Activity activity = getActivity();
        // Shared by both worker threads: one writes output and the finished flag, the other only
        // reads them.
        final PingResult pingResult = new PingResult(serverHost, 4, 6, new StringBuffer());
        pingResult.setFinished(false);
        ExecutorService loopPing = Executors.newFixedThreadPool(4);
        //把需要ping的结果,实时,添加到界面上去

        loopPing.execute(new Runnable() {
            @Override
            public void run() {
                String out = "";
                // 结束标志在读取之前取得，结束前的最后一行也会显示
                boolean finished = false;
                while(!finished){
                    finished = pingResult.isFinished();
                    String oneLine = pingResult.getLastLine();
                    // out remembers the last appended line, so a line is added only when the
                    // latest output changes.
                    if(!TextUtils.isEmpty(oneLine) &&  !out.equals(oneLine)){
                        out = oneLine;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pingRow.append("\n"+oneLine);
                            }
                        });

                    }
                }
            }
        });

        ExecutorService doPing = Executors.newFixedThreadPool(4);

        doPing.execute(new Runnable() {
            @Override
            public void run() {
                PingRunner.ping(pingResult);
            }
        });


        // Both submitted tasks keep running after shutdown; it only stops new tasks from being
        // accepted.
        loopPing.shutdown();
        doPing.shutdown();

        while (!loopPing.isShutdown() || !doPing.isShutdown()){
            // wait all down
        }

        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,"已完成单个测速",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        Timer timer = new Timer();
        timer.schedule(tt,4000);

    }

    /**
     * Restores the stored selection onto the favourites list. A stored name is matched by host
     * name and the first match is marked and scrolled into view; with no stored name, row 0
     * becomes the selection and is saved. An empty list leaves nothing selected.
     */
    private void initLineList(){

        AppController appController = (AppController)getActivity().getApplicationContext();
        appController.loadSelection();
        selectedName = appController.getSelectedLineName() ;

        lines = BaseActivity.activityHelper.getFavorites();

        adapter = new FavoriteLineAdapter(getContext(),lines );
        favoriteListView.setAdapter(adapter);


        if(!TextUtils.isEmpty(selectedName)){
            // 取出选中的name,然后直接高亮次选中的
            for(int i = 0 ;i < lines.size();++i){
                String hostName = lines.get(i).getHostName();
                if(selectedName.equals(hostName)){
                    adapter.setSelectedPosition(i);
                    // Scrolls so the match is five rows below the top, e.g. a match at row 9 makes
                    // row 4 the first visible row.
                    favoriteListView.setSelection(i - 5);
                    break;
                }
            }
        }else if(lines.size() > 0){
            selectedName = adapter.getItem(0).getHostName() ;
            appController.setSelectedLineName(selectedName);
            adapter.setSelectedPosition(0);
        }
    }


    private void setupListeners(){
        favoriteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty countryShort marks a deleted line; the tap then only shows a toast and
                // changes no selection.
                String countryShort = adapter.getItem(position).getCountryShort() ;
                if(TextUtils.isEmpty(countryShort))
                    Toast.makeText(getContext(),"线路: "+lines.get(position).getHostName()+"已经删除,请选择其它线路",Toast.LENGTH_SHORT).show();
                else{
                    String lineName = adapter.getItem(position).getHostName() ;
                    String areaName = adapter.getItem(position).getCountryShort() ;

                    // The choice is stored twice: under selectlinename and selectareaname in the
                    // default preferences, and in AppController.
                    adapter.setSelectedPosition(position);
                    AppController appController = (AppController)getActivity().getApplicationContext();
                    SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor e = s.edit();

                    e.putString("selectlinename",lineName);
                    e.putString("selectareaname",areaName);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so finishing the activity below does not lose the change.
                    e.apply();
                    appController.setSelectedAreaName(areaName);
                    appController.setSelectedLineName(lineName);
                    getActivity().finish();

                }
            }
        });

        favoriteListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.menu_linelist, menu);
            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View my_fragment = layoutInflater.inflate(R.layout.myfavorite, viewGroup, false);

        // The list must be bound before initLineList, which sets its adapter, and before
        // setupListeners, which attaches its handlers.
        favoriteListView = (ListView)my_fragment.findViewById(R.id.mlinelist);
        initLineList();
        setupListeners();

        return my_fragment;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context-menu items reach every fragment of the activity, so only the visible one acts;
        // the superclass result is returned either way.
        if(getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            //通过targetView，获得任意组件
            TextView lineNameView = info.targetView.findViewById(R.id.mlineHostName);
            String lineName = lineNameView.getText().toString();
            // The IP comes from lines at the long-pressed position, the name from that row's view.
            String ip = lines.get(info.position).getIp();
            if(!TextUtils.isEmpty(lineName)){
                switch (item.getItemId()){
                    case R.id.linelist_copy:
                        //获取剪贴板管理器：
                        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // 创建普通字符型ClipData
                        ClipData mClipData = ClipData.newPlainText("LineName", lineName);
                        // 将ClipData内容放到系统剪贴板里。
                        cm.setPrimaryClip(mClipData);
                        Toast.makeText(getContext(), "已经复制了: "+lineName,Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.linelist_ping:
                        // Pings the row's IP; the name only labels the test.
                        startPingTest(ip,lineName);
                        break;
                }
            }


        }

        return super.onContextItemSelected(item);
    }

}
