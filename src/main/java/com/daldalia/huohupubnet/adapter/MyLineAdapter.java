/*
 * Lists the user's own server lines with a checkbox and a delete button on each row. A checkbox
 * click flips the ServerLine's checked flag between 1 and 0, and getView reads it back on every
 * bind, so the state stays with the line, not the recycled view. The area name is looked up in
 * ServerDbHelper by host name; hosts with no country short there are struck through and their area
 * is left empty. A delete calls removeMyLine, removes the line from the caller's list and redraws.
 */
package com.daldalia.huohupubnet.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.util.CountryNames;

import java.util.ArrayList;
import java.util.List;

public class MyLineAdapter extends BaseAdapter {

    private List<ServerLine> items = new ArrayList<ServerLine>();

    private LayoutInflater inflater;
    /**
     * Static, so all MyLineAdapter instances share one slot; every bind and delete click puts a
     * new helper in it.
     */
    static ServerDbHelper store;



    public MyLineAdapter(Context context, List<ServerLine> aItems) {
        inflater = LayoutInflater.from(context);
        // Holds the caller's list object, so a delete here also removes the entry from that list.
        items = aItems;
        CountryNames.getCountryNames();
    }

    /**
     * 更新
     * @param position
     */
    public void refresh(int position){
        // Redraws every visible row through getView.
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ServerLine getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup
            parent) {
       // 获取当前项
        final ServerLine line = getItem(position);
        MyLineViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new MyLineViewHolder();

            convertView = inflater.inflate(R.layout.line_myline_row, null);

            viewHolder.hostName = (TextView) convertView
                    .findViewById(R.id.mllineHostName);
            viewHolder.areaName = (TextView) convertView
                    .findViewById(R.id.mllineAreaName);

            viewHolder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.mlselectline);

            viewHolder.deleteButton = (ImageView) convertView
                    .findViewById(R.id.mldeleteline);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MyLineViewHolder) convertView.getTag();
        }

        viewHolder.hostName.setText(line.getHostName());
        // Only an OnClickListener is attached, so this setChecked on a recycled checkbox does not
        // change the line's flag; values other than 1 show unchecked.
        viewHolder.checkBox.setChecked(line.getChecked() == 1? true:false);

        String hostName=line.getHostName();
        store = new ServerDbHelper(convertView.getContext());
        // A null country short means the host is missing from the database; the row shows a blank
        // area, an empty country short on the line and a struck-through name.
        if (store.getCountryShort(hostName)==null) {
            viewHolder.areaName.setText("");
            line.setCountryShort("");
            viewHolder.hostName.setText(line.getHostName());
            viewHolder.hostName.setPaintFlags(viewHolder.hostName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else {
            store = new ServerDbHelper(convertView.getContext());
            String areaNameString=store.getCountryLong(hostName);
            viewHolder.areaName.setText(areaNameString);
            viewHolder.hostName.setText(line.getHostName());
            // The strike-through flag is cleared because a recycled view may still carry it.
            int flag=viewHolder.hostName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.hostName.setPaintFlags(flag);
        }

        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 1 becomes 1, and 1 becomes 0.
                line.setChecked(line.getChecked()==1? 0:1);
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store = new ServerDbHelper(v.getContext());
                // removeMyLine updates the database first; the list entry at the bound position is
                // removed next, which shifts later rows up one.
                store.removeMyLine(line);
                items.remove(position);
                notifyDataSetChanged();
                Toast.makeText(v.getContext(),"已经把 "+line.getHostName()+" 删除",Toast.LENGTH_SHORT).show();
            }
        });

        return convertView;
    }

    class MyLineViewHolder {
        TextView hostName;
        TextView areaName;
        CheckBox checkBox;
        ImageView deleteButton;

    }
}
