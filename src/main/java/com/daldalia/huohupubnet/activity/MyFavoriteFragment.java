/*
 * Shows the favorite server lines as a checkable list, lets the user tick lines and add them to
 * the database in one batch, and offers copy and ping actions from each row's context menu.
 * onCreateView binds the views. loadLines then fills the adapter from the shared
 * BaseActivity.activityHelper and highlights the saved line. setListeners then wires row taps, the
 * batch button, the select-all box and the context menu. A ping uses two executors, each given one
 * task, that share one PingResult: one task runs PingRunner and the other copies new output lines
 * into the dialog.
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
import com.daldalia.huohupubnet.adapter.FavoriteManyAdapter;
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

public class MyFavoriteFragment extends Fragment {
    /**
     * Filled by loadLines and read by every listener by row position, so it must exist before any
     * listener fires; onCreateView keeps that order.
     */
    List<ServerLine> lines;
    /**
     * Host name of the highlighted line, taken from AppController, or the first row's name when
     * none was saved.
     */
    String selectedLineName;
    FavoriteManyAdapter adapter;

    private Button batchAddButton;     // 批量添加
    private CheckBox selectAllBox;     // 全选备选
    private ListView lineList;

    // 右键点击后-->Ping: 右键点击后-->[ping]-->弹出ping结果的dialog；

    private void showPingDialog(final String ip,final String hostname) {
        // The dialog is built before this view is looked up, because the row lives in the dialog's
        // own layout; it is only appended to on the UI thread.
        final TextView pingRow;

        // 创建dialog
        c.a.a.f_2.d_2 builder = new c.a.a.f_2.d_2(getContext());

        // 创建dialog的Title
        builder.b("测速: " + hostname);

        // 为dialog添加内容，需要一个布局
        builder.a(R.layout.layout_oneping, true);
        builder.a(getResources().getColor(R.color.colorPrimaryDark));    // 设置创建的Dialog对话框的颜色样式
        builder.d(android.R.color.white);

        // 创建dialog的button，button的名字和点击事件
        builder.a("关闭");
        builder.b(getResources().getColor(android.R.color.white));
        builder.c();
        builder.a((dialog, which) -> {
        });

        // 创建一个dialog
        final c.a.a.f_2 dialog = builder.a();

        // 从布局中找到需要动态填入的控件[pingrow]
        pingRow = (TextView) dialog.findViewById(R.id.pingrow);

        dialog.show();

        //获取屏幕的宽和高
        Display d = getActivity().getWindowManager().getDefaultDisplay();

        // The width is changed after show() is called. For example, a 1080-pixel-wide display
        // gives a dialog of (int)(1080 * 0.9) = 972 pixels.
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();

        //设置dialog的宽度为当前手机屏幕的宽度的90%
        p.width = (int) (d.getWidth() * 0.9);
        dialog.getWindow().setAttributes(p);

        // Ping 工作： 调用PingRunner类，执行IP的ping工作；

        // 其它处理
        Toast.makeText(getContext(), "开始测速,大约需要3-5秒,请稍候", Toast.LENGTH_SHORT).show();

        //开始测速
        // 离开页面后 getActivity() 为空，测速线程和计时器用这里取到的 Activity
        final Activity activity = getActivity();
        // Both threads share this one object: PingRunner works on it while the watcher reads
        // getLastLine and isFinished. It starts unfinished, so the watcher keeps reading until
        // something marks it finished.
        final PingResult pingResult = new PingResult(ip, 4, 6, new StringBuffer());
        pingResult.setFinished(false);

        // Ping显示： 一界面，一线程，一任务：
        // 监测线程，不断捕获Ping结果，直到Ping工作结束后，将Ping结果输出到标签
        final ExecutorService loopPing = Executors.newFixedThreadPool(4);
        loopPing.execute(new Runnable() {

            @Override
            public void run() {
                String orgValue = "";
                // This loop polls with no sleep and ends only when the result is marked finished,
                // so the thread stays busy for the whole ping. The flag is read before the output,
                // so the output written before it is still shown.
                boolean finished = false;
                while (!finished) {
                    finished = pingResult.isFinished();
                    // 从Ping结果中取得ping结果
                    String value = pingResult.getLastLine();
                    // Only non-empty lines that differ from the last one shown are appended. For
                    // example, last lines A, A, B append A and then B, so a repeated line is shown
                    // once.
                    if (!TextUtils.isEmpty(value)) {
                        // 只在显示内容不一样时更新
                        if (!orgValue.equals(value)) {
                            // 将Ping结果输出到标签
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Views may only be changed on the UI thread, so the append is
                                    // posted there rather than done on the watcher thread.
                                    pingRow.append("\n" + value);
                                }
                            });
                            orgValue = value;
                        }
                    }
                }

            }
        });

        // Ping执行： 一界面，一线程，一任务：
        // 干活线程,执行PingRunner类中ping工作
        final ExecutorService doPing = Executors.newFixedThreadPool(4);
        doPing.execute(new Runnable() {

            @Override
            public void run() {
                // Runs the ping on its own thread, writing into the shared pingResult.
                PingRunner.ping(pingResult);
            }
        });

        // shutdown only stops new submissions; the task already given to each executor still runs
        // to its end.
        loopPing.shutdown();
        doPing.shutdown();

        while (true) {
            if (loopPing.isShutdown() && doPing.isShutdown()) {
                break;
            }
        }

        // 4秒后提示测速完成
        TimerTask task2 = new TimerTask() {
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
        // The toast fires 4000 ms after scheduling whether or not the ping has finished.
        timer.schedule(task2, 4 * 1000);

    }

    // 批量管理线路

    private void loadLines() {
        // loadSelection() is called before reading the selected name, so the name comes from
        // refreshed application state.
        AppController appController = (AppController) getActivity().getApplicationContext();
        appController.loadSelection();
        // 线路列表--上次使用的线路
        selectedLineName = appController.getSelectedLineName();
        // 所有线路的列表，准备填入ListView
        lines = BaseActivity.activityHelper.getFavorites();
        // 实例化ListView的适配器
        adapter = new FavoriteManyAdapter(getContext(), lines);
        // 将线路填入ListView
        lineList.setAdapter(adapter);
        // 高亮显示上次使用的线路
        if (!TextUtils.isEmpty(selectedLineName)) {
            // Rows are matched by host name and only the first match is highlighted.
            // setSelection(i - 5) scrolls so the match sits about five rows below the top; for
            // example, a match at row 8 puts row 3 first.
            for (int i = 0; i < lines.size(); i++) {
                String lineName = lines.get(i).getHostName();
                if (selectedLineName.equals(lineName)) {
                    adapter.refresh(i);
                    lineList.setSelection(i - 5);
                    break;
                }
            }
        } else if (lines.size() > 0) {
            // When no name was saved, the first row becomes the selection and is saved back.
            selectedLineName = adapter.getItem(0).getHostName();
            appController.setSelectedLineName(selectedLineName);
            adapter.refresh(0);
            // select line in ListView
        }
    }

    private void setListeners() {
        // 单击切换选中
        lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A line with an empty area code counts as deleted. It can be neither selected nor
                // toggled.
                if (TextUtils.isEmpty(adapter.getItem(i).getCountryShort())) {
                    Toast.makeText(
                            getContext(),
                            "线路: " + lines.get(i).getHostName() + "已经删除,请选择其它线路",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The tapped row is refreshed in the adapter, and then its checked flag flips. Any
                // value other than 1 counts as unchecked and becomes 1. notifyDataSetChanged then
                // redraws the checkboxes.
                adapter.refresh(i);
                if (adapter.getItem(i).getChecked() == 1) {
                    adapter.getItem(i).setChecked(0);
                } else {
                    adapter.getItem(i).setChecked(1);
                }
                adapter.notifyDataSetChanged();
            }
        });

        // 批量添加按钮点击事件
        batchAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each checked line becomes one comma-separated record ending in a newline. The
                // field order here is the order insertMyLines receives, so the two must stay
                // aligned. A comma inside any field would shift every field after it.
                List<String> linelist = new ArrayList<String>();
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).getChecked() == 1) {
                        linelist.add(lines.get(i).getCountryLong()
                                + ","
                                + lines.get(i).getCountryShort()
                                + ","
                                + lines.get(i).getSortnum()
                                + ","
                                + lines.get(i).getProvinceName()
                                + ","
                                + lines.get(i).getCityName()
                                + ","
                                + lines.get(i).getHostName()
                                + ","
                                + lines.get(i).getNasnum()
                                + ","
                                + lines.get(i).getIp()
                                + ","
                                + lines.get(i).getPort()
                                + ","
                                + lines.get(i).getRate()
                                + ","
                                + lines.get(i).getMode()
                                + ","
                                + lines.get(i).getModekey()
                                + ","
                                + lines.get(i).getMarkid()
                                + ","
                                + lines.get(i).getLocalremote()
                                + ","
                                + lines.get(i).getConfigname()
                                + "\n");
                    }
                }

                // The shared static helper is replaced by a new one built from the button's
                // context before the insert, so later readers of BaseActivity.activityHelper get
                // this instance.
                BaseActivity.activityHelper = new ServerDbHelper(view.getContext());

                // With nothing checked, a toast is shown and the screen stays open. Otherwise the
                // records are inserted and the hosting activity is finished.
                if (linelist.size() == 0) {
                    Toast.makeText(getContext(), "请先选中线路", Toast.LENGTH_SHORT).show();
                } else {
                    // 批量插入
                    BaseActivity.activityHelper.insertMyLines(linelist);
                    Toast.makeText(getContext(), "已经成功添加", Toast.LENGTH_SHORT).show();
                    // 关闭
                    getActivity().finish();
                }
            }
        });

        // 全选备选
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                if (check) {
                    // Select-all sets every row, including rows with an empty area code that a tap
                    // refuses to toggle.
                    for (int i = 0; i < lines.size(); i++) {
                        adapter.getItem(i).setChecked(1);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    for (int i = 0; i < lines.size(); i++) {
                        adapter.getItem(i).setChecked(0);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // 右键点击事件
        lineList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                            ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The same menu is inflated for every row; the chosen item is handled in
                // onContextItemSelected.
                getActivity().getMenuInflater().inflate(R.menu.menu_linelist, contextMenu);
            }
        });
    }

    /**
     * Views are bound before loadLines and setListeners, since both use them. loadLines runs
     * before setListeners, so lines and adapter exist by the time any listener fires.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 通过 LayoutInflater 的 inflate 方法加载布局
        View view = inflater.inflate(R.layout.myfavoritemany, container, false);

        // 批量管理线路
        batchAddButton = (Button) view.findViewById(R.id.mmbatadd);
        selectAllBox = (CheckBox) view.findViewById(R.id.mmdisplayselectimg);
        lineList = (ListView) view.findViewById(R.id.mmlinelist);
        loadLines();
        setListeners();

        // 返回 view
        return view;
    }


    /**
     * Context item selections reach every fragment in the activity, so getUserVisibleHint limits
     * handling to the visible one. The host name comes from the row's label, while the IP comes
     * from lines at the menu position. A row with an empty label does nothing. The superclass
     * result is always returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 右击某行后触发列表项点击事件
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            View view = menuInfo.targetView;
            int selectLineNameLabel = R.id.mmlineHostName;
            TextView lineHostNameTv = (TextView) view.findViewById(selectLineNameLabel);
            // 右击的线路名称
            String lineHostName = lineHostNameTv.getText().toString();

            // 右击的IP地址,下标从0开始
            String ip = lines.get(menuInfo.position).getIp();

            if (!TextUtils.isEmpty(lineHostName)) {
                switch (item.getItemId()) {
                    case R.id.linelist_copy:
                        // 复制
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("LineName", lineHostName);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getContext(), "已经复制了: " + lineHostName, Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.linelist_ping:
                        // Ping
                        showPingDialog(ip, lineHostName);
                        break;
                }
            }

        }
        return super.onContextItemSelected(item);
    }


}
