/*
 * Shows each ServerLine as a row for picking several lines at once: host name, rate, coloured
 * latency, a favourite icon and a checkbox. Each item's checked flag holds the choice: getView
 * draws the box from it, and a click on the box flips it, so the selection survives row recycling
 * and can be read back from the list. Favourite state is looked up through ServerDbHelper on each
 * bind, and tapping an unmarked favourite icon stores the line as one comma-separated record.
 */
package com.daldalia.huohupubnet.adapter;

import android.content.Context;
import android.graphics.Color;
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

public class LineManyAdapter extends BaseAdapter {
    /**
     * Shared by all instances; each bind and each favourite tap put a fresh helper here.
     */
    static ServerDbHelper favoriteDatabase;
    private LayoutInflater inflater;
    /**
     * Replaced by the constructor's list, which is kept by reference, so the caller holds the same
     * items whose checked flags this adapter sets.
     */
    private List<ServerLine> lines = new ArrayList();

    class LineManyHolder {

        TextView hostName;

        TextView rate;

        TextView speed;

        ImageView collectIcon;

        CheckBox selectBox;

        LineManyHolder() {
        }
    }

    public LineManyAdapter(Context context, List<ServerLine> list) {
        this.inflater = LayoutInflater.from(context);
        this.lines = list;
        CountryNames.getCountryNames();
    }

    public void refresh(int i) {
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
        LineManyHolder lineManyHolder;
        final ServerLine item = getItem(position);
        // A null convertView means nothing can be reused, so a row is inflated and its holder
        // stored in the tag for later binds.
        if (convertView == null) {
            lineManyHolder = new LineManyHolder();
            rowView = this.inflater.inflate(R.layout.linemany_vpn_row, null);
            lineManyHolder.hostName = (TextView) rowView.findViewById(R.id.lmlineHostName);
            lineManyHolder.rate = (TextView) rowView.findViewById(R.id.lmlinerate);
            lineManyHolder.selectBox = (CheckBox) rowView.findViewById(R.id.lmselectline);
            lineManyHolder.speed = (TextView) rowView.findViewById(R.id.lmlinespeed);
            lineManyHolder.collectIcon = (ImageView) rowView.findViewById(R.id.lmcollectline);
            rowView.setTag(lineManyHolder);
        } else {
            lineManyHolder = (LineManyHolder) convertView.getTag();
            rowView = convertView;
        }
        lineManyHolder.hostName.setText(item.getHostName());
        lineManyHolder.rate.setText(item.getRate());
        lineManyHolder.speed.setText(item.getSpeed());
        // The box is set from the item on every bind, so a recycled row never keeps the previous
        // item's tick.
        if (item.getChecked() == 1) {
            lineManyHolder.selectBox.setChecked(true);
        } else {
            lineManyHolder.selectBox.setChecked(false);
        }
        String hostName = item.getHostName();
        favoriteDatabase = new ServerDbHelper(rowView.getContext());
        // A null lookup means the host isn't stored; the flag written to the item lets the click
        // listener skip a second query.
        if (favoriteDatabase.getFavoriteCountryShort(hostName)==null) {
            item.setCollected(0);
            lineManyHolder.collectIcon.setImageResource(R.drawable.collectline);
        } else {
            item.setCollected(1);
            lineManyHolder.collectIcon.setImageResource(R.drawable.collectline2);
        }
        lineManyHolder.collectIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An already-collected item only gets a toast, so repeated taps don't store it
                // again.
                if (item.getCollected() == 1) {
                    Toast.makeText(view.getContext(), "已经收藏过:  " + item.getHostName(), Toast.LENGTH_SHORT).show();
                    return;
                }
                ((ImageView) view.findViewById(R.id.lmcollectline)).setImageResource(R.drawable.collectline2);
                // The favourite is stored as one comma-separated record
                List arrayList = new ArrayList();
                // The fields are joined in a fixed order: countryLong, countryShort, sortnum,
                // provincename, cityname, hostName, nasnum, ip, port, rate, mode, modekey, markid,
                // localremote, configname. A comma inside any value would shift every later field.
                arrayList.add(item.getCountryLong() + "," + item.getCountryShort() + "," + item.getSortnum() + "," + item.getProvinceName() + "," + item.getCityName() + "," + item.getHostName() + "," + item.getNasnum() + "," + item.getIp() + "," + item.getPort() + "," + item.getRate() + "," + item.getMode() + "," + item.getModekey() + "," + item.getMarkid() + "," + item.getLocalremote() + "," + item.getConfigname() + "\n");
                LineManyAdapter.favoriteDatabase = new ServerDbHelper(view.getContext());
                LineManyAdapter.favoriteDatabase.insertFavorites(arrayList);
                item.setCollected(1);
                Toast.makeText(view.getContext(), "已经把 " + item.getHostName() + " 添加到收藏里", Toast.LENGTH_SHORT).show();
            }
        });
        String latency = item.getSpeed();
        // Speed must be '-' or digits followed by 'ms'; anything else makes Integer.parseInt
        // throw.
        if (latency != null) {
            if (latency.equals("-")) {
                // Red, shown in bold when no latency is available.
                lineManyHolder.speed.setTextColor(Color.RED);
                lineManyHolder.speed.getPaint().setFakeBoldText(true);
            } else {
                // Colour the latency: up to 100 ms green, up to 200 ms orange, otherwise magenta
                int latencyMs = Integer.parseInt(latency.split("ms")[0]);
                // '80ms' parses to 80 and is green; '180ms' fails both earlier tests and is
                // orange; '300ms' and '0ms' reach the middle branch and are magenta, zero because
                // it fails the > 0 test.
                if (latencyMs <= 100 && latencyMs > 0) {
                    lineManyHolder.speed.setTextColor(Color.parseColor("#0F9D58"));
                } else if (latencyMs <= 100 || latencyMs > 200) {
                    lineManyHolder.speed.setTextColor(Color.MAGENTA);
                } else {
                    lineManyHolder.speed.setTextColor(Color.parseColor("#FF7F00"));
                }
            }
        }
        // The CheckBox flips its own tick on click; this listener mirrors that into the item,
        // turning 1 into 0 and any other value into 1, so the flag and the box stay in step.
        lineManyHolder.selectBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int checked = 1;

                if (item.getChecked() == 1) {
                    checked = 0;
                }

                item.setChecked(checked);
            }
        });
        return rowView;
    }
}
