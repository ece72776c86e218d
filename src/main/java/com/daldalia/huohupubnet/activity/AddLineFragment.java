/*
 * Lets the user tick lines in the recent-lines list and add them all in one batch, then closes the
 * hosting activity. onCreateView binds the widgets, initLineList loads the list from
 * BaseActivity.activityHelper and highlights the stored selection, and only then does
 * setupListeners attach handlers, which read the lines and adapter fields set by initLineList. Row
 * taps and the select-all box set each ServerLine's checked flag to 1 or 0, and the add button
 * turns every checked line into one comma-separated record for insertMyLines. A long-press menu
 * copies a line name or runs a ping test whose output is streamed into a dialog.
 */
package com.daldalia.huohupubnet.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.adapter.LastManyAdapter;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.model.PingResult;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.ping.PingRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AddLineFragment extends Fragment {

    private ListView lineListView ;
    // 选中的线路名
    String selectedName ;

    private Button addButton ;
    private CheckBox selectAllCheckBox ;


    /**
     * Passed to the adapter in initLineList; handlers index rows by position in both this list and
     * the adapter, so they rely on the two keeping the same order.
     */
    List<ServerLine> lines ;
    private LastManyAdapter adapter ;

    /**
     * Runs one ping against serverHost and streams its output into the dialog's pingrow text view.
     * Two pools share one PingResult: doPing runs PingRunner.ping on it, and loopPing keeps
     * polling getLastLine, appending on the UI thread each non-empty line that differs from the
     * one appended before. Because only the previous line is compared, two identical consecutive
     * lines show once. The method returns right after starting both tasks.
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
        // For example, a display 1080 px wide gives a dialog 972 px wide; the cast drops any
        // fraction.
        lp.width = (int) (display.getWidth() * 0.9); //设置宽度
        dialog.getWindow().setAttributes(lp);

        Toast.makeText(getContext(), "开始测速,大约需要3-5秒,请稍候", Toast.LENGTH_SHORT).show();

        //这里是开始ping
        // 离开页面后 getActivity() 为空，测速线程和计时器用这里取到的 Activity
        final Activity activity = getActivity();
        // This object is the only link between the pinging thread and the polling thread.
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
                    // Empty reads are skipped, and out holds the last appended line, so repeated
                    // polls of an unchanged last line add nothing to the view.
                    if(!TextUtils.isEmpty(oneLine) &&  !out.equals(oneLine)){
                        out = oneLine;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // pingRow may only be changed on the UI thread, so the append is
                                // posted through the activity captured before the threads started.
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


        // shutdown refuses new tasks but lets the one task already submitted to each pool run to
        // its end.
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
        // The toast is time-based: it appears 4000 ms after scheduling, however long
        // PingRunner.ping actually takes.
        timer.schedule(tt,4000);

    }

    /**
     * Loads the recent lines and highlights the stored selection. If nothing is stored, the first
     * row becomes the selection and is saved.
     */
    private void initLineList(){

        AppController appController = (AppController)getActivity().getApplicationContext();
        appController.loadSelection();
        selectedName = appController.getSelectedLineName() ;

        lines = BaseActivity.activityHelper.getMyLasts();

        adapter = new LastManyAdapter(getContext(),lines );
        lineListView.setAdapter(adapter);


        // Rows are matched by host name and the first equal row wins; if none matches, nothing is
        // highlighted and nothing is saved.
        if(!TextUtils.isEmpty(selectedName)){
                // 取出选中的name,然后直接高亮次选中的
                for(int i = 0 ;i < lines.size();++i){
                    String hostName = lines.get(i).getHostName();
                    if(selectedName.equals(hostName)){
                        adapter.refresh(i);
                        // Scrolls so the match sits five rows below the top, e.g. a match at row
                        // 12 puts row 7 first.
                        lineListView.setSelection(i - 5);
                        break;
                    }
                }
        }else if(lines.size() > 0){
            // Only reached with a non-empty list, so row 0 exists; storing its name gives later
            // opens a selection to restore.
            selectedName = adapter.getItem(0).getHostName() ;
            appController.setSelectedLineName(selectedName);
            adapter.refresh(0);
        }
    }

    /**
     * Must run after initLineList, since every handler here reads lines and adapter, which stay
     * null until it has run.
     */
    private void setupListeners(){
        lineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // An empty countryShort marks a line that has been deleted; tapping such a row
                // only shows a toast and leaves its checked flag as it was.
                String countryShort = adapter.getItem(position).getCountryShort() ;
                if(TextUtils.isEmpty(countryShort))
                    Toast.makeText(getContext(),"线路: "+lines.get(position).getHostName()+"已经删除,请选择其它线路", Toast.LENGTH_SHORT).show();
                else{
                    // refresh runs before the flag flips; then 1 becomes 0 and any other value
                    // becomes 1.
                    adapter.refresh(position);

                    if(adapter.getItem(position).getChecked() == 1){
                        adapter.getItem(position).setChecked(0);
                    }else{
                        adapter.getItem(position).setChecked(1);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                //寻找,选中
                List<String> myLines = new ArrayList<>();

                // Each chosen line becomes one newline-terminated record of 15 comma-separated
                // fields, in the order countryLong, countryShort, sortnum, provincename, cityname,
                // hostName, nasnum, ip, port, rate, mode, modekey, markid, localremote, configname.
                // insertMyLines receives records in exactly this form.
                for(int i = 0 ; i < lines.size() ;++i){
                    //如果选中,的话
                    if(lines.get(i).getChecked() == 1){
                        myLines.add(
                                lines.get(i).getCountryLong() + ","  //countryLong
                                        + lines.get(i).getCountryShort()+","  //countryShort
                                        + lines.get(i).getSortnum() + ","  //sortnum
                                        + lines.get(i).getProvinceName() + ","  //provincename
                                        + lines.get(i).getCityName() + ","  //cityname
                                        + lines.get(i).getHostName() + ","  //hostName
                                        + lines.get(i).getNasnum() + ","  //nasnum
                                        + lines.get(i).getIp() + ","  //ip
                                        + lines.get(i).getPort() + ","  //port
                                        + lines.get(i).getRate() + ","  //rate
                                        + lines.get(i).getMode() + ","  //mode
                                        + lines.get(i).getModekey() + ","  //modekey
                                        + lines.get(i).getMarkid() + ","  //markid
                                        + lines.get(i).getLocalremote() + ","  //localremote
                                        + lines.get(i).getConfigname() + "\n" //configname
                        );
                    }
                }

                // BaseActivity.activityHelper is replaced by a helper bound to this view's context
                // before anything is written.
                BaseActivity.activityHelper = new ServerDbHelper(v.getContext());
                // Nothing is written when no row is checked; otherwise all records go in a single
                // insertMyLines call and the activity closes.
                if(myLines.size() == 0)
                    Toast.makeText(getContext(),"请先选中线路",Toast.LENGTH_SHORT).show();
                else{
                    BaseActivity.activityHelper.insertMyLines(myLines);
                    Toast.makeText(getContext(),"已经成功添加",Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }

            }
        });

        // Sets every row's flag to match the box, including deleted rows that a row tap refuses to
        // change, so those rows are also sent by the add button.
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    for(int i = 0 ; i < lines.size() ;++i) {
                        adapter.getItem(i).setChecked(1);
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    for(int i = 0 ; i < lines.size() ;++i) {
                        adapter.getItem(i).setChecked(0);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Every long-pressed row gets the same menu_linelist; its items are handled in
        // onContextItemSelected.
        lineListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.menu_linelist, menu);
            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Widgets are bound before initLineList, which sets the adapter on lineListView, and
        // before setupListeners, which attaches handlers to all three.
        View my_fragment = layoutInflater.inflate(R.layout.lastlinemany, viewGroup, false);

        addButton = (Button)my_fragment.findViewById(R.id.lambatadd);
        selectAllCheckBox = (CheckBox)my_fragment.findViewById(R.id.lamdisplayselectimg);
        lineListView = (ListView)my_fragment.findViewById(R.id.lamlinelist);
        initLineList();
        setupListeners();

        return my_fragment;

    }


    /**
     * Context-menu items are offered to every fragment of the activity, so getUserVisibleHint
     * limits the action to the fragment on screen. The method always returns the superclass result
     * rather than claiming the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if(getUserVisibleHint()){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            TextView lineNameView = info.targetView.findViewById(R.id.lamlineHostName);
            // The name comes from the long-pressed row's view, while the IP comes from lines at
            // the same position.
            String lineName = lineNameView.getText().toString();
            String ip = lines.get(info.position).getIp();
            // An empty name in the row stops both menu actions.
            if(!TextUtils.isEmpty(lineName)) {
                switch (item.getItemId()) {
                    case R.id.linelist_copy:
                        //获取剪贴板管理器：
                        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        // 创建普通字符型ClipData
                        ClipData mClipData = ClipData.newPlainText("LineName", lineName);
                        // 将ClipData内容放到系统剪贴板里。
                        cm.setPrimaryClip(mClipData);
                        Toast.makeText(getContext(), "已经复制了: " + lineName, Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.linelist_ping:
                        // The IP is what gets pinged; the name only labels the test.
                        startPingTest(ip,lineName);

                        break;
                }
            }
        }

        return super.onContextItemSelected(item);
    }

}
