/*
 * Shows and edits the auto-connect settings for a one-line mode and a many-line mode. When the
 * view is built it reads each value from AppSettings and the AppController application, and it
 * writes every change back to AppSettings at once. onCreateView binds the views, fills them
 * through loadSettings and only then attaches listeners; onResume refreshes the two line labels
 * when the screen is shown again. Each row acts only while its mode's switch is on, and every
 * action is refused while isSelectedLineConnected returns true. The interval rows open a
 * number-picker popup whose saved value must lie between minInterval and 8640000 seconds.
 */
package com.daldalia.huohupubnet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.util.AppSettings;

import de.blinkt.openvpn.core.n;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Settings screen for the one-line and many-line auto modes. The two master switches exclude each
 * other: turning one on turns the other off. Every setting change is written to AppSettings.
 */
public class LineSettingsFragment extends Fragment {
    private ImageView oneLineScopeArrow;
    private ImageView oneLineTimeArrow;
    private ImageView manyLineScopeArrow;
    private ImageView manyLineTimeArrow;
    private ImageView manyLineLoopModeArrow;
    private LinearLayout oneLineTimeLayout;
    private LinearLayout manyLineTimeLayout;
    private LinearLayout manyLineLoopModeLayout;
    private LinearLayout oneLineScopeLayout;
    private LinearLayout manyLineScopeLayout;
    private Switch oneLineAutoSwitch;
    private Switch manyLineAutoSwitch;
    private TextView oneLineScopeText;
    private TextView oneLineScopeName;
    private TextView manyLineScopeName;
    private TextView oneLineTimeText;
    private TextView manyLineScopeText;
    private TextView manyLineTimeText;
    private TextView manyLineLoopModeText;
    /**
     * Holds the most recently opened interval popup. Both popup builders replace it, and their
     * cancel and save handlers dismiss whatever it refers to when clicked.
     */
    private PopupWindow popupWindow;
    // 一键模式连接间隔
    private int oneLineInterval;
    // 多线模式切换间隔
    private int manyLineInterval;
    // 切换间隔最小值
    private int minInterval;
    /**
     * Static, and replaced with a new helper on each load or onResume call, so it always refers to the
     * most recent instance.
     */
    static ServerDbHelper lineStore;
    /**
     * Reloaded from getMyLinesInServers in loadSettings and onResume. Only its size is read: zero
     * gives the unselected label, and any other count gives the selected one.
     */
    private List<ServerLine> lineList;
    /**
     * The line picked for one-line mode, looked up by the host name that AppController returns. It
     * is null until a lookup runs, and a null value makes isSelectedLineConnected return false.
     */
    private ServerLine selectedLine = null;
    // 循环方式
    private String[] loopModeNames = {"顺序连接", "随机连接"};
    // 循环方式名称对应的索引值
    private int[] loopModeValues = {0, 1};
    /**
     * Read from AppSettings just before the loop-mode dialog is built, so that the stored mode is
     * preselected in the list.
     */
    private int loopModeIndex; // 选择的循环方式

    /**
     * Inflates the set2 layout and caches every row, switch and label. loadSettings runs before
     * bindListeners because loadSettings calls setChecked on both switches; with no listener
     * attached yet, those calls neither write AppSettings nor turn the other switch off.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.set2,container,false);
        oneLineScopeArrow = (ImageView)view.findViewById(R.id.setonelinescopeimg);
        oneLineTimeArrow = (ImageView)view.findViewById(R.id.setonelinetimeimg);
        manyLineScopeArrow = (ImageView)view.findViewById(R.id.setmanylinescopeimg);
        manyLineTimeArrow = (ImageView)view.findViewById(R.id.setmanylinetimeimg);
        manyLineLoopModeArrow = (ImageView)view.findViewById(R.id.setmanylineloopmodeimg);
        oneLineTimeLayout = (LinearLayout)view.findViewById(R.id.setonelinetimelayout);
        manyLineTimeLayout = (LinearLayout)view.findViewById(R.id.setmanylinetimelayout);
        manyLineLoopModeLayout = (LinearLayout)view.findViewById(R.id.setmanylineloopmodelayout);
        oneLineScopeLayout = (LinearLayout)view.findViewById(R.id.setonelinescopelayout);
        manyLineScopeLayout = (LinearLayout)view.findViewById(R.id.setmanylinescopelayout);
        oneLineAutoSwitch = (Switch)view.findViewById(R.id.setonelineautoswitch);
        manyLineAutoSwitch = (Switch)view.findViewById(R.id.setmanylineautoswitch);
        oneLineScopeText = (TextView)view.findViewById(R.id.setonelinescopetxt);
        oneLineScopeName = (TextView)view.findViewById(R.id.setonelinescopename);
        manyLineScopeName = (TextView)view.findViewById(R.id.setmanylinescopename);
        oneLineTimeText = (TextView)view.findViewById(R.id.setonelinetimetxt);
        manyLineScopeText = (TextView)view.findViewById(R.id.setmanylinescopetxt);
        manyLineTimeText = (TextView)view.findViewById(R.id.setmanylinetimetxt);
        manyLineLoopModeText = (TextView)view.findViewById(R.id.setmanylineloopmodetxt);
        loadSettings();
        bindListeners();
        return view;
    }

    /**
     * 显示设置连接间隔的下拉窗口--多线模式切换间隔
     *
     * @param anchor 弹出窗口依附的视图
     */
    private void showManyLineIntervalPopup(View anchor) {
        //加载布局(窗口)
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.choose_interval,null);
        // Builds a new popup on each call and stores it in popupWindow, so the cancel and save
        // handlers below dismiss this one. The trailing true makes the popup focusable, which lets
        // the EditText take typed input.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        NumberPicker npk = popupView.findViewById(R.id.numberPickerTime);
        final EditText ett = (EditText) popupView.findViewById(R.id.editTextTime);
        Button cancelButton = (Button) popupView.findViewById(R.id.buttonTime);
        Button saveButton = (Button) popupView.findViewById(R.id.buttonTime2);
        TextView title = popupView.findViewById(R.id.chooseintervaltitle);
        title.setText("设置间隔时间(单位: 秒   最小值"+minInterval+")");

        //初始化ett内容
        manyLineInterval = AppSettings.getManyLineTime();
        // The text box starts at the stored interval. The save handler reads this box, not the
        // picker, so a typed number wins over the picker position.
        ett.setText(String.valueOf(manyLineInterval));
        // 设置数字选择框的最大值和最小值
        npk.setMaxValue(8640000);
        // The picker uses the same bounds, minInterval to 8640000, that the save handler enforces.
        npk.setMinValue(minInterval);
        // 设置数字选择框的初始默认值
        npk.setValue(manyLineInterval);
        // 设置数字选择框的显示格式
        npk.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return i + "秒";
            }
        });
        // 通过反射调用私有方法changeValueByOne
        try {
            // 通过getDeclaredMethod获取方法：
            final Method m = npk.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            m.setAccessible(true);  // 破解私有方法
            m.invoke(npk, true);  // 以true作参数进行调用
        } catch (final NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (final IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (final IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (final InvocationTargetException e1) {
            e1.printStackTrace();
        }

        // Copies each picker change into the text box, so saving after scrolling stores the picked
        // value.
        npk.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                ett.setText(String.valueOf(i1));
            }
        });
        // 取消按钮监听事件
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        // 保存按钮监听事件
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 获取设置的连接间隔时间
                int time;
                try {
                    // Empty text, non-numeric text or a number beyond int range throws
                    // NumberFormatException. That shows the toast and returns, so the popup stays
                    // open and nothing is stored.
                    time = Integer.valueOf(ett.getText().toString().trim());
                } catch (NumberFormatException ex) {
                    Toast.makeText(getContext(), "你输入的秒数不能小于"+minInterval
                            , Toast.LENGTH_SHORT).show();
                    return;
                }
                // 判断连接间隔时间是否正确，时间应在最小值到8640000秒之间
                if (time < minInterval || time > 8640000) {
                    // Example with minInterval 30: "20" or "9000000" shows this toast and leaves
                    // the popup open, while "45" is stored, shown in the label and closes the
                    // popup.
                    Toast.makeText(getContext(), "你输入的秒数不能小于"+minInterval
                            , Toast.LENGTH_SHORT).show();
                } else {
                    // 保存设置
                    AppSettings.setManyLineTime(time);
                    // 更新页面设置间隔时间内容
                    npk.setValue(time);
                    // The row label is updated here directly, because loadSettings does not run
                    // again while the fragment stays visible.
                    manyLineTimeText.setText("设置间隔时间    [ "+time + "秒 ]");
                    popupWindow.dismiss();
                }
            }
        });

        //外部不可触摸
        popupWindow.setOutsideTouchable(false);
        //使弹出窗口获取焦点
        popupWindow.setFocusable(true);
        //不设置无法触摸外面
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Drops the popup below the tapped row, shifted 120 pixels right and 20 pixels down.
        popupWindow.showAsDropDown(anchor,120,20);
    }
    /**
     * 显示设置连接间隔的下拉窗口--一键模式连接间隔
     *
     * @param anchor 弹出窗口依附的视图
     */
    private void showOneLineIntervalPopup(View anchor) {
        //加载布局(窗口)
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.choose_interval,null);
        // Same flow as showManyLineIntervalPopup, but it reads and writes the one-line interval
        // through getOneLineTime and setOneLineTime and updates oneLineTimeText.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        NumberPicker npk = popupView.findViewById(R.id.numberPickerTime);
        final EditText ett = (EditText) popupView.findViewById(R.id.editTextTime);
        Button cancelButton = (Button) popupView.findViewById(R.id.buttonTime);
        Button saveButton = (Button) popupView.findViewById(R.id.buttonTime2);
        TextView title = popupView.findViewById(R.id.chooseintervaltitle);
        title.setText("设置间隔时间(单位: 秒   最小值"+minInterval+")");

        //初始化ett内容
        oneLineInterval = AppSettings.getOneLineTime();
        ett.setText(String.valueOf(oneLineInterval));
        // 设置数字选择框的最大值和最小值
        npk.setMaxValue(8640000);
        npk.setMinValue(minInterval);
        // 设置数字选择框的初始默认值
        npk.setValue(oneLineInterval);
        // 设置数字选择框的显示格式
        npk.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return i + "秒";
            }
        });
        // 通过反射调用私有方法changeValueByOne
        try {
            // 通过getDeclaredMethod获取方法：
            final Method m = npk.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            m.setAccessible(true);  // 破解私有方法
            m.invoke(npk, true);  // 以true作参数进行调用
        } catch (final NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (final IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (final IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (final InvocationTargetException e1) {
            e1.printStackTrace();
        }

        npk.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                ett.setText(String.valueOf(i1));
            }
        });
        // 取消按钮监听事件
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        // 保存按钮监听事件
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 获取设置的连接间隔时间
                int time;
                try {
                    // A parse failure returns early here, so a blank box never reaches
                    // setOneLineTime.
                    time = Integer.valueOf(ett.getText().toString().trim());
                } catch (NumberFormatException ex) {
                    Toast.makeText(getContext(), "你输入的秒数不能小于"+minInterval
                            , Toast.LENGTH_SHORT).show();
                    return;
                }
                // 判断连接间隔时间是否正确，时间应在最小值到8640000秒之间
                if (time < minInterval || time > 8640000) {
                    // The same bounds apply as in the many-line popup: a value below minInterval
                    // or above 8640000 is refused and the popup stays open.
                    Toast.makeText(getContext(), "你输入的秒数不能小于"+minInterval
                            , Toast.LENGTH_SHORT).show();
                } else {
                    // 保存设置
                    AppSettings.setOneLineTime(time);
                    // 更新页面设置间隔时间内容
                    npk.setValue(time);
                    // The label format matches the one loadSettings writes, so the row reads the
                    // same after a save and after a reload.
                    oneLineTimeText.setText("设置间隔时间    [ "+time + "秒 ]");
                    popupWindow.dismiss();
                }
            }
        });

        //外部不可触摸
        popupWindow.setOutsideTouchable(false);
        //使弹出窗口获取焦点
        popupWindow.setFocusable(true);
        //不设置无法触摸外面
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(anchor,120,20);
    }
    /**
     * 判断用户选择的用于一键模式的线路是否已连接
     * @return 已连接返回true，没有连接返回false
     */
    private boolean isSelectedLineConnected() {
        // 如果当前连接的服务器信息为空或与用户选择的服务器信息不相同，返回false
        if (BaseActivity.appConfig == null || selectedLine == null ||
                (!BaseActivity.appConfig.getHostName().equals(selectedLine.getHostName()))) {
            // Returned when there is no current config, no picked line, or the two host names
            // differ, for example a current host X against a picked host Y. Only when the hosts
            // match does the result come from n.c().
            return false;
        }
        // 获取openVPN服务器连接的状态
        return n.c();
    }
    /**
     * 加载当前系统设置并将内容显示到页面
     */
    private void loadSettings(){
        // getActivity() is dereferenced here, so the fragment must be attached to an activity. The
        // application context is cast to AppController, which supplies minInterval and the picked
        // host name.
        AppController ac = (AppController) getActivity().getApplicationContext();

        // 初始化一键模式总开关
        oneLineAutoSwitch.setChecked(AppSettings.isOneLineAuto());

        // 切换间隔最小值
        minInterval = ac.getRefreshInterval();

        // 获取用户在一键模式中选择的线路
        String selectHost = ac.getSelectedLineName();
        // TextUtils.isEmpty covers both null and an empty name, and either one skips the database
        // lookup.
        if (!TextUtils.isEmpty(selectHost)) {
            lineStore = new ServerDbHelper(getContext());
            selectedLine = lineStore.getServerByHost(selectHost);
            // A line counts as unselected when the lookup finds nothing or when both its country
            // name and host are empty. Otherwise the label reads "[ countryLong -> hostName ]",
            // for example [ X -> Y ].
            if (selectedLine == null || (TextUtils.isEmpty(selectedLine.getCountryLong()) &&
                    TextUtils.isEmpty(selectedLine.getHostName()))) {
                oneLineScopeName.setText("[ 未选择线路 ]");
            }else {
                oneLineScopeName.setText("[ "+selectedLine.getCountryLong() + " -> "
                        + selectedLine.getHostName() +" ]");
            }
        } else {
            oneLineScopeName.setText("[ 未选择线路 ]");
        }

        // 获取用户在多线模式中选择的线路
        lineStore = new ServerDbHelper(getContext());
        lineList = lineStore.getMyLinesInServers();
        // Only the count is used, so one chosen line and many chosen lines give the same label.
        if (lineList.size() == 0) {
            manyLineScopeName.setText("[ 未选择线路 ]");
        } else {
            manyLineScopeName.setText("[ 已选择线路 ]");
        }

        // 设置设置连接间隔时间内容--一键模式
        oneLineTimeText.setText("设置间隔时间    [ "+AppSettings.getOneLineTime() + "秒 ]");

        // Enabled rows get black text and arrow2, and disabled rows get grey text and arrow1.
        // bindListeners applies the same pairs when a switch changes.
        if (oneLineAutoSwitch.isChecked()){
            oneLineScopeText.setTextColor(Color.parseColor("#000000"));
            oneLineScopeName.setTextColor(Color.parseColor("#000000"));
            oneLineTimeText.setTextColor(Color.parseColor("#000000"));
            oneLineScopeArrow.setImageResource(R.drawable.arrow2);
            oneLineTimeArrow.setImageResource(R.drawable.arrow2);
        } else {
            oneLineScopeText.setTextColor(Color.parseColor("#cccccc"));
            oneLineScopeName.setTextColor(Color.parseColor("#cccccc"));
            oneLineTimeText.setTextColor(Color.parseColor("#cccccc"));
            oneLineScopeArrow.setImageResource(R.drawable.arrow1);
            oneLineTimeArrow.setImageResource(R.drawable.arrow1);
        }

        // 初始化多线模式总开关
        manyLineAutoSwitch.setChecked(AppSettings.isManyLineAuto());

        // 设置间隔时间显示--多线模式
        manyLineTimeText.setText("设置间隔时间    [ "+AppSettings.getManyLineTime() + "秒 ]");

        // 设置循环方式显示--多线模式
        manyLineLoopModeText.setText("设置循环方式    [ "+loopModeNames[AppSettings.getManyLineLoopMode()] + " ]");
        
        // Same styling rule as for the one-line rows, with the loop-mode row added.
        if (manyLineAutoSwitch.isChecked()){
            manyLineScopeText.setTextColor(Color.parseColor("#000000"));
            manyLineScopeName.setTextColor(Color.parseColor("#000000"));
            manyLineTimeText.setTextColor(Color.parseColor("#000000"));
            manyLineLoopModeText.setTextColor(Color.parseColor("#000000"));
            manyLineScopeArrow.setImageResource(R.drawable.arrow2);
            manyLineTimeArrow.setImageResource(R.drawable.arrow2);
            manyLineLoopModeArrow.setImageResource(R.drawable.arrow2);
        } else {
            manyLineScopeText.setTextColor(Color.parseColor("#cccccc"));
            manyLineScopeName.setTextColor(Color.parseColor("#cccccc"));
            manyLineTimeText.setTextColor(Color.parseColor("#cccccc"));
            manyLineLoopModeText.setTextColor(Color.parseColor("#cccccc"));
            manyLineScopeArrow.setImageResource(R.drawable.arrow1);
            manyLineTimeArrow.setImageResource(R.drawable.arrow1);
            manyLineLoopModeArrow.setImageResource(R.drawable.arrow1);
        }
    }

    /**
     * 绑定所有的监听事件
     */
    private void bindListeners(){
        // 绑定一键模式总开关监听事件
        oneLineAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Fires after every state change, including a change made by code, such as the
            // many-line listener turning this switch off.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // 正在连接中，禁止所有操作
                if (isSelectedLineConnected()) {
                    Toast.makeText(getContext(), "请先断开连接后再操作"
                            , Toast.LENGTH_SHORT).show();
                    // Puts the switch back without storing anything. CompoundButton does not
                    // notify a listener again from inside its own callback, so this call does not
                    // re-enter.
                    oneLineAutoSwitch.setChecked(!b);
                } else {
                    // 写入设置
                    AppSettings.setOneLineAuto(b);
                    oneLineAutoSwitch.setChecked(b);
                    if (!b){
                        oneLineScopeText.setTextColor(Color.parseColor("#cccccc"));
                        oneLineScopeName.setTextColor(Color.parseColor("#cccccc"));
                        oneLineTimeText.setTextColor(Color.parseColor("#cccccc"));
                        oneLineScopeArrow.setImageResource(R.drawable.arrow1);
                        oneLineTimeArrow.setImageResource(R.drawable.arrow1);
                    } else {
                        oneLineScopeText.setTextColor(Color.parseColor("#000000"));
                        oneLineScopeName.setTextColor(Color.parseColor("#000000"));
                        oneLineTimeText.setTextColor(Color.parseColor("#000000"));
                        oneLineScopeArrow.setImageResource(R.drawable.arrow2);
                        oneLineTimeArrow.setImageResource(R.drawable.arrow2);
                        // This setChecked acts on the other switch, so that switch's listener
                        // runs, stores false for many-line auto and greys its rows. The many-line
                        // listener does the reverse, so turning one mode on turns the other off
                        // both on screen and in AppSettings.
                        if (manyLineAutoSwitch.isChecked()){
                            manyLineAutoSwitch.setChecked(false);
                        }
                    }
                }
            }
        });

        // 绑定选择线路的监听事件--一键模式
        oneLineScopeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks do nothing while the mode switch is off; the grey styling alone would not
                // block them.
                if (oneLineAutoSwitch.isChecked()) {
                    // 正在连接中，禁止所有操作
                    if (isSelectedLineConnected()) {
                        Toast.makeText(getContext(), "请先断开连接后再操作"
                                , Toast.LENGTH_SHORT).show();
                    } else {
                        // onResume reads the picked host from AppController again, so the label
                        // updates when this screen resumes.
                        Intent o = new Intent(getContext(), LineActivity.class);
                        startActivity(o);
                    }
                }
            }
        });

        // 绑定设置间隔时间的监听事件--一键模式
        oneLineTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (oneLineAutoSwitch.isChecked()) {
                    // 正在连接中，禁止所有操作
                    if (isSelectedLineConnected()) {
                        Toast.makeText(getContext(), "请先断开连接后再操作"
                                , Toast.LENGTH_SHORT).show();
                    } else {
                        showOneLineIntervalPopup(view);
                    }
                }
            }
        });

        // 绑定多线模式总开关监听事件
        manyLineAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // 正在连接中，禁止所有操作
                if (isSelectedLineConnected()) {
                    // Restores the previous state explicitly; the effect is the same as
                    // setChecked(!b) in the one-line listener.
                    if (b) {
                        manyLineAutoSwitch.setChecked(false);
                    } else {
                        manyLineAutoSwitch.setChecked(true);
                    }
                    Toast.makeText(getContext(), "请先断开连接后再操作"
                            , Toast.LENGTH_SHORT).show();
                } else {
                    // 写入设置
                    AppSettings.setManyLineAuto(b);
                    manyLineAutoSwitch.setChecked(b);
                    if (!b){
                        manyLineScopeText.setTextColor(Color.parseColor("#cccccc"));
                        manyLineScopeName.setTextColor(Color.parseColor("#cccccc"));
                        manyLineLoopModeText.setTextColor(Color.parseColor("#cccccc"));
                        manyLineTimeText.setTextColor(Color.parseColor("#cccccc"));
                        manyLineScopeArrow.setImageResource(R.drawable.arrow1);
                        manyLineTimeArrow.setImageResource(R.drawable.arrow1);
                        manyLineLoopModeArrow.setImageResource(R.drawable.arrow1);
                    } else {
                        manyLineScopeText.setTextColor(Color.parseColor("#000000"));
                        manyLineScopeName.setTextColor(Color.parseColor("#000000"));
                        manyLineLoopModeText.setTextColor(Color.parseColor("#000000"));
                        manyLineTimeText.setTextColor(Color.parseColor("#000000"));
                        manyLineScopeArrow.setImageResource(R.drawable.arrow2);
                        manyLineTimeArrow.setImageResource(R.drawable.arrow2);
                        manyLineLoopModeArrow.setImageResource(R.drawable.arrow2);
                        // Mirror of the one-line listener: turning many-line on runs the one-line
                        // listener with false, which stores false and greys the one-line rows.
                        if (oneLineAutoSwitch.isChecked()){
                            oneLineAutoSwitch.setChecked(false);
                        }
                    }
                }
            }
        });

        // 绑定选择线路的监听事件--多线模式
        manyLineScopeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manyLineAutoSwitch.isChecked()) {
                    // 正在连接中，禁止所有操作
                    if (isSelectedLineConnected()) {
                        Toast.makeText(getContext(), "请先断开连接后再操作"
                                , Toast.LENGTH_SHORT).show();
                    } else {
                        // The lines chosen there are counted again in onResume through
                        // getMyLinesInServers.
                        Intent o = new Intent(getContext(), MyLineActivity.class);
                        startActivity(o);
                    }
                }
            }
        });

        // 绑定设置间隔时间的监听事件--多线模式
        manyLineTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manyLineAutoSwitch.isChecked()) {
                    // 正在连接中，禁止所有操作
                    if (isSelectedLineConnected()) {
                        Toast.makeText(getContext(), "请先断开连接后再操作"
                                , Toast.LENGTH_SHORT).show();
                    } else {
                        showManyLineIntervalPopup(view);
                    }
                }
            }
        });




        // 绑定设置方式的监听事件--多线模式
        manyLineLoopModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manyLineAutoSwitch.isChecked()) {
                    // 正在连接中，禁止所有操作
                    if (isSelectedLineConnected()) {
                        Toast.makeText(getContext(), "请先断开连接后再操作"
                                , Toast.LENGTH_SHORT).show();
                    } else {
                        // 设置对话框显示内容
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("设置循环方式");
                        // 获取循环方式索引值
                        loopModeIndex = AppSettings.getManyLineLoopMode();
                        // 设置对话框内容显示样式
                        builder.setSingleChoiceItems(loopModeNames, loopModeIndex, new DialogInterface.OnClickListener() {
                            // A tap stores loopModeValues[which] and closes the dialog at once.
                            // For example, tapping the second item stores 1 and the label shows
                            // loopModeNames[1]. Closing the dialog without a tap leaves the
                            // setting unchanged.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 写入设置
                                AppSettings.setManyLineLoopMode(loopModeValues[which]);
                                // 更新页面设置方式内容
                                manyLineLoopModeText.setText("设置循环方式    [ "+loopModeNames[which] + " ]");
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }
            }
        });
    }

    @Override
    public void onResume(){
        // Runs on first display right after onCreateView and again when the screen resumes, for
        // example after LineActivity or MyLineActivity. It repeats only the two line-label parts
        // of loadSettings, not the switches, intervals or loop mode.
        super.onResume();

        // 获取用户在一键模式中选择的线路
        AppController ac = (AppController) getActivity().getApplicationContext();
        String selectHost = ac.getSelectedLineName();
        // When the host name is empty, selectedLine keeps whatever value it already had, so
        // isSelectedLineConnected still checks that earlier line.
        if (!TextUtils.isEmpty(selectHost)) {
            lineStore = new ServerDbHelper(getContext());
            selectedLine = lineStore.getServerByHost(selectHost);
            if (selectedLine == null || (TextUtils.isEmpty(selectedLine.getCountryLong()) &&
                    TextUtils.isEmpty(selectedLine.getHostName()))) {
                oneLineScopeName.setText("[ 未选择线路 ]");
            }else {
                oneLineScopeName.setText("[ "+selectedLine.getCountryLong() + " -> "
                        + selectedLine.getHostName() +" ]");
            }
        } else {
            oneLineScopeName.setText("[ 未选择线路 ]");
        }

        // 获取用户选择的多线模式中的线路--数量进行更新显示
        lineStore = new ServerDbHelper(getContext());
        lineList = lineStore.getMyLinesInServers();
        if (lineList.size() == 0) {
            manyLineScopeName.setText("[ 未选择线路 ]");
        } else {
            manyLineScopeName.setText("[ 已选择线路 ]");
        }
    }
}
