/*
 * Lists the user's own lines from activityHelper and deletes the checked ones on a button tap. The
 * fragment and its adapter share one list, so removing from that list and notifying the adapter is
 * what updates the screen.
 */
package com.daldalia.huohupubnet.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.adapter.MyLineAdapter;
import com.daldalia.huohupubnet.model.ServerLine;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的线路：多线模式轮换使用的线路，勾选后批量删除，或逐条删除。
 */
public class MyLineFragment extends Fragment {
    /**
     * The same list object the adapter was given, so changes made here show after
     * notifyDataSetChanged.
     */
    List<ServerLine> lines;
    MyLineAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myline, container, false);
        ListView lineList = (ListView) view.findViewById(R.id.mllinelist);
        Button deleteButton = (Button) view.findViewById(R.id.mlbatdelete);

        // Reloaded each time the view is created, so a rebuilt view reflects the stored lines.
        lines = BaseActivity.activityHelper.getMyLines();
        adapter = new MyLineAdapter(getContext(), lines);
        lineList.setAdapter(adapter);

        // 批量删除
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ServerLine> chosen = new ArrayList<>();
                // A line counts as chosen only when its checked flag is exactly 1.
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).getChecked() == 1) {
                        chosen.add(lines.get(i));
                    }
                }
                if (chosen.size() == 0) {
                    Toast.makeText(getContext(), "请先选中线路", Toast.LENGTH_SHORT).show();
                } else {
                    // The store is updated before the in-memory list; removeAll then drops the
                    // very objects collected above, matched by equals, which ServerLine does not
                    // override, so the match is by identity.
                    BaseActivity.activityHelper.removeMyLines(chosen);
                    lines.removeAll(chosen);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getContext(), "已经成功删除", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }
}
