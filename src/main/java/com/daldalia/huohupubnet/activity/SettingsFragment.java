/*
 * Shows and edits app settings: the default protocol, what to do on an unexpected disconnect, and
 * three on/off switches, all stored through AppSettings. onCreateView binds the views.
 * loadSettings then fills the labels and switches from AppSettings and looks up the saved line.
 * bindListeners then attaches handlers that write each change back. The protocol and disconnect
 * dialogs are refused with a toast while the saved line is the active one and the connection check
 * reports true.
 */
package com.daldalia.huohupubnet.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.util.AppSettings;

public class SettingsFragment extends Fragment {
    /**
     * Static, so it is shared by every instance; a new one is created only when a saved line name
     * exists.
     */
    static ServerDbHelper dbHelper;

    private TextView protocolText;
    private TextView disconnectText;
    private LinearLayout protocolLayout;
    private LinearLayout disconnectLayout;
    private Switch autoStartSwitch;
    private Switch autoConnectSwitch;
    private Switch hideMainSwitch;

    private int protocolChoice;
    private int disconnectChoice;

    /**
     * Stays null when no line name was saved, and then isSelectedLineConnected returns false.
     */
    private ServerLine selectedLine = null;

    /**
     * The stored protocol value is used directly as an index into protocolNames, so it must be 0
     * or 1; protocolValues[i] equals i.
     */
    private String[] protocolNames = {"UDP", "TCP"};
    private int[] protocolValues = {0, 1};

    private String[] disconnectNames = {
            "自动重新连接",
            "保持断开",
            "保持断开并关闭WiFi网络"
    };

    /**
     * The disconnect dialog stores the chosen index i itself rather than reading this array; the
     * stored value must be 0, 1 or 2, because it indexes disconnectNames.
     */
    private int[] disconnectValues = {0, 1, 2};

    /**
     * This is only true when the active line is the one selected here and the connection check
     * reports true.
     */
    private boolean isSelectedLineConnected() {
        ServerLine currentLine = BaseActivity.appConfig;
        // Lines are compared by host name, not as objects; a null active line or a null selected
        // line gives false.
        if (currentLine != null && selectedLine != null && currentLine.getHostName().equals(selectedLine.getHostName())) {
            return de.blinkt.openvpn.core.n.c();
        } else {
            return false;
        }
    }

    private void loadSettings() {
        AppController appData = (AppController) getActivity().getApplicationContext();
        // 加载上次使用的线路
        String lastConnectedLineName = appData.getSelectedLineName();
        if (!TextUtils.isEmpty(lastConnectedLineName)) {
            dbHelper = new ServerDbHelper(getContext());
            selectedLine = dbHelper.getServerByHost(lastConnectedLineName);

        }

        // A stored protocol outside 0..1 would throw ArrayIndexOutOfBoundsException here.
        protocolText.setText("默认连接协议    [ " + protocolNames[AppSettings.getProto()] + " ]");

        disconnectText.setText("异常断线处理    [ " + disconnectNames[AppSettings.getDisconnectDo()] + " ]");


        // The switches are set before bindListeners attaches their listeners, so loading does not
        // write these values back to AppSettings.
        autoStartSwitch.setChecked(AppSettings.isAutoStartApp());

        autoConnectSwitch.setChecked(AppSettings.isAutoConnectLast());

        hideMainSwitch.setChecked(AppSettings.isHideMain());
    }

    private void bindListeners() {
        // 默认连接协议
        protocolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelectedLineConnected()) {
                    Toast.makeText(getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setTitle("选择默认连接协议");

                    // The dialog opens with the current stored value preselected, so that
                    // value must be a valid index into protocolNames.
                    protocolChoice = AppSettings.getProto();
                    alertDialog.setSingleChoiceItems(protocolNames, protocolChoice, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The new value is written to persistent settings, and the label is
                            // updated to match.
                            AppSettings.setProto(protocolValues[i]);
                            protocolText.setText("默认连接协议    [ " + protocolNames[i] + " ]");
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // 异常断线处理
        disconnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelectedLineConnected()) {
                    Toast.makeText(getContext(), "请先断开连接后再操作", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setTitle("选择异常断线处理方式");

                    // The dialog opens with the stored value preselected, so it must be a valid
                    // index into disconnectNames.
                    disconnectChoice = AppSettings.getDisconnectDo();
                    alertDialog.setSingleChoiceItems(disconnectNames, disconnectChoice, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AppSettings.setDisconnectDo(i);
                            disconnectText.setText("异常断线处理    [ " + disconnectNames[i] + " ]");
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // 开机自动启动
        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppSettings.setAutoStartApp(b);
                // Calling setChecked with the state the switch already has does not fire the
                // listener again, so this does not loop.
                autoStartSwitch.setChecked(b);
            }
        });

        // 自动连接上次线路
        autoConnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppSettings.setAutoConnectLast(b);
                autoConnectSwitch.setChecked(b);
            }
        });

        hideMainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppSettings.setHideMain(b);
                hideMainSwitch.setChecked(b);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 通过 LayoutInflater 的 inflate 方法加载布局
        View view = inflater.inflate(R.layout.set1, container, false);
        // 获取 TextView
        protocolLayout = (LinearLayout) view.findViewById(R.id.setprotolayout);
        protocolText = (TextView) view.findViewById(R.id.setprototxt);
        disconnectText = (TextView) view.findViewById(R.id.setdisconnectdotxt);
        disconnectLayout = (LinearLayout) view.findViewById(R.id.setdisconnectdolayout);
        autoStartSwitch = (Switch) view.findViewById(R.id.setautostartappswitch);
        autoConnectSwitch = (Switch) view.findViewById(R.id.setautoconnectlastswitch);
        hideMainSwitch = (Switch) view.findViewById(R.id.sethidemainswitch);
        // Views are bound first, because both loadSettings and bindListeners use them.
        loadSettings();
        bindListeners();
        // 返回 view
        return view;
    }
}
