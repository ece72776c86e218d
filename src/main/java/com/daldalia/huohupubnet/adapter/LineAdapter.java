/*
 * Shows each ServerLine as a row with host name, rate, coloured latency, a favourite icon and a
 * selection icon. On every bind, getView asks ServerDbHelper whether the host is stored, and a tap
 * on an unmarked favourite icon stores the line as one comma-separated record. The selected row is
 * the one whose index equals selectedPosition; setSelectedPosition changes it and redraws the
 * list.
 */
package com.daldalia.huohupubnet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.database.ServerDbHelper;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.util.CountryNames;

import java.util.ArrayList;
import java.util.List;

public class LineAdapter extends BaseAdapter {
    /**
     * Shared by all instances and replaced with a new helper on every bind and every favourite
     * tap.
     */
    static ServerDbHelper favoriteDatabase;
    private List<ServerLine> lines = new ArrayList();
    private LayoutInflater inflater;
    /**
     * -1 matches no row, so nothing shows as selected until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    class LineHolder {

        TextView hostName;

        TextView rate;

        TextView speed;

        ImageView collectIcon;

        ImageView selectIcon;

        LineHolder() {
        }
    }

    public LineAdapter(Context context, List<ServerLine> list) {
        this.inflater = LayoutInflater.from(context);
        this.lines = list;
        CountryNames.getCountryNames();
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.lines.size();
    }

    public ServerLine getItem(int position) {
        return this.lines.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        LineHolder lineHolder;
        final ServerLine item = getItem(position);
        // A null convertView means no row can be reused, so one is inflated and its holder kept in
        // the tag.
        if (convertView == null) {
            lineHolder = new LineHolder();
            rowView = this.inflater.inflate(R.layout.line_vpn_row, null);
            lineHolder.hostName = (TextView) rowView.findViewById(R.id.lineHostName);
            lineHolder.rate = (TextView) rowView.findViewById(R.id.linerate);
            lineHolder.selectIcon = (ImageView) rowView.findViewById(R.id.selectline);
            lineHolder.speed = (TextView) rowView.findViewById(R.id.linespeed);
            lineHolder.collectIcon = (ImageView) rowView.findViewById(R.id.collectline);
            rowView.setTag(lineHolder);
        } else {
            lineHolder = (LineHolder) convertView.getTag();
            rowView = convertView;
        }
        lineHolder.hostName.setText(item.getHostName());
        lineHolder.rate.setText(item.getRate());
        lineHolder.speed.setText(item.getSpeed());
        String hostName = item.getHostName();
        favoriteDatabase = new ServerDbHelper(rowView.getContext());
        // A null lookup result means the host isn't stored; the outcome goes into the item's
        // collected flag, which the click listener reads instead of querying again.
        if (favoriteDatabase.getFavoriteCountryShort(hostName)==null) {
            item.setCollected(0);
            lineHolder.collectIcon.setImageResource(R.drawable.collectline);
        } else {
            item.setCollected(1);
            lineHolder.collectIcon.setImageResource(R.drawable.collectline2);
        }
        lineHolder.collectIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An item already marked collected only shows a toast, so a second tap stores no
                // second record.
                if (item.getCollected() == 1) {
                    Toast.makeText(view.getContext(), "已经收藏过:  " + item.getHostName(), Toast.LENGTH_SHORT).show();
                    return;
                }
                ((ImageView) view.findViewById(R.id.collectline)).setImageResource(R.drawable.collectline2);
                // The favourite is stored as one comma-separated record
                List arrayList = new ArrayList();
                // The fields are joined in the database order: countryLong, countryShort, sortnum,
                // province, city, host, nasnum, ip, port, rate, mode, modekey, markid, localremote,
                // configname. A comma inside any value would shift every later field.
                arrayList.add(item.getCountryLong() + "," + item.getCountryShort() + "," + item.getSortnum() + "," + item.getProvinceName() + "," + item.getCityName() + "," + item.getHostName() + "," + item.getNasnum() + "," + item.getIp() + "," + item.getPort() + "," + item.getRate() + "," + item.getMode() + "," + item.getModekey() + "," + item.getMarkid() + "," + item.getLocalremote() + "," + item.getConfigname() + "\n");
                // The record, ending in a newline, is passed to insertFavorites as a one-element
                // list.
                LineAdapter.favoriteDatabase = new ServerDbHelper(view.getContext());
                LineAdapter.favoriteDatabase.insertFavorites(arrayList);
                item.setCollected(1);
                Toast.makeText(view.getContext(), "已经把 " + item.getHostName() + " 添加到收藏里", Toast.LENGTH_SHORT).show();
            }
        });
        String latency = item.getSpeed();
        // Speed must be '-' or digits followed by 'ms'; any other text makes Integer.parseInt
        // throw.
        if (latency != null) {
            if (latency.equals("-")) {
                // Red, shown in bold when no latency is available.
                lineHolder.speed.setTextColor(Color.RED);
                lineHolder.speed.getPaint().setFakeBoldText(true);
            } else {
                // Colour the latency: up to 100 ms green, up to 200 ms orange, otherwise magenta
                int latencyMs = Integer.parseInt(latency.split("ms")[0]);
                // '45ms' parses to 45 and turns green; '150ms' fails both earlier tests and turns
                // orange; '250ms' and '0ms' both reach the middle branch and turn magenta, since
                // zero fails the > 0 test.
                if (latencyMs <= 100 && latencyMs > 0) {
                    lineHolder.speed.setTextColor(Color.parseColor("#0F9D58"));
                } else if (latencyMs <= 100 || latencyMs > 200) {
                    lineHolder.speed.setTextColor(Color.MAGENTA);
                } else {
                    lineHolder.speed.setTextColor(Color.parseColor("#FF7F00"));
                }
            }
        }
        // Every other row, recycled ones included, is reset to the plain icon.
        if (position == this.selectedPosition) {
            lineHolder.selectIcon.setImageResource(R.drawable.selectline2);
        } else {
            lineHolder.selectIcon.setImageResource(R.drawable.selectline);
        }
        return rowView;
    }
}
