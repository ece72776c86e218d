/*
 * Lists recently used lines, highlights the one currently selected, and on a tap saves that line
 * as the selection both in the default SharedPreferences and in AppController before closing the
 * activity.
 */
package com.daldalia.huohupubnet.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldalia.huohupubnet.AppController;
import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.adapter.LastLineAdapter;
import com.daldalia.huohupubnet.model.ServerLine;

import java.util.List;

/**
 * 最近连接过的线路。点击一条即选中它并关闭页面，与收藏线路相同；行尾可删除。
 */
public class RecentLinesFragment extends Fragment {

    private ListView recentListView;

    List<ServerLine> lines;
    private LastLineAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View v = layoutInflater.inflate(R.layout.lastline, viewGroup, false);
        recentListView = (ListView) v.findViewById(R.id.lalinelist);

        final AppController appController = (AppController) getActivity().getApplicationContext();
        // Loads the stored selection first so getSelectedLineName below has a value to match
        // against.
        appController.loadSelection();
        lines = BaseActivity.activityHelper.getMyLasts();
        adapter = new LastLineAdapter(getContext(), lines);
        recentListView.setAdapter(adapter);
        // Highlights the first row whose host name equals the selected line name; with no match no
        // row is highlighted.
        for (int i = 0; i < lines.size(); ++i) {
            if (lines.get(i).getHostName().equals(appController.getSelectedLineName())) {
                adapter.setSelectedPosition(i);
                break;
            }
        }

        recentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 空的地区表示线路已从服务器列表删除
                String lineName = adapter.getItem(position).getHostName();
                String areaName = adapter.getItem(position).getCountryShort();
                // Rows with no short country name are refused here, so a removed line never
                // becomes the selection.
                if (TextUtils.isEmpty(areaName)) {
                    Toast.makeText(getContext(), "线路: " + lineName + "已经删除,请选择其它线路", Toast.LENGTH_SHORT).show();
                    return;
                }
                adapter.setSelectedPosition(position);
                // The choice is written under selectlinename and selectareaname and also set in
                // memory, so both the next start and the current session see it.
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                e.putString("selectlinename", lineName);
                e.putString("selectareaname", areaName);
                e.apply();
                appController.setSelectedAreaName(areaName);
                appController.setSelectedLineName(lineName);
                // Finishing returns to the caller, which reads the new selection when it resumes.
                getActivity().finish();
            }
        });
        return v;
    }
}
