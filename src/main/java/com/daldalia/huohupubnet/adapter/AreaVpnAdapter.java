package com.daldalia.huohupubnet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldalia.huohupubnet.R;
import com.daldalia.huohupubnet.model.ServerLine;
import com.daldalia.huohupubnet.util.CountryNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the area list; each row shows one line's area name, and exactly the selected
 * position is highlighted.
 */
public class AreaVpnAdapter extends BaseAdapter {

    /**
     * 地区列表
     */
    private List<ServerLine> items = new ArrayList<ServerLine>();
    /**
     * 当前被选中的内容
     */
    private int selectedPosition = -1;
    /**
     * Inflater
     */
    private LayoutInflater inflater;
    private Context context;
    /**
     * Constructor
     *
     * @param context
     * @param items
     */
    public AreaVpnAdapter(Context context, List<ServerLine> items) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The caller's list is kept by reference, so it must be changed on the UI thread, followed
        // by notifyDataSetChanged.
        this.items = items;
        CountryNames.getCountryNames();
    }


    /**
     * 设置选中的Item
     * @param position
     */
    public void setSelectedPosition(int position) {
        // -1, the starting value, means no row is selected; a position past the end simply matches
        // no row.
        selectedPosition = position;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the current item
        final ServerLine item = getItem(position);
        // Get the view holder if exist
        AreaViewHolder viewHolder;
        if (convertView == null) {
            // The view holder pattern, prevents the call to inflater.inflate()
            // everytime
            viewHolder = new AreaViewHolder();
            // Get the layout from the model
            convertView = inflater.inflate(R.layout.area_vpn_row, null);
            // Get the controls from the layout

            viewHolder.areaName = (TextView) convertView
                    .findViewById(R.id.areaName);

            // Remember to set to convertView the viewHolder
            convertView.setTag(viewHolder);
        } else {
            // Get the ViewHolder back to get fast access to the controls.
            viewHolder = (AreaViewHolder) convertView.getTag();
        }
        // Set the info into the controls of the layout
        viewHolder.areaName.setText(item.getCountryLong());

        // Unlike the city list, every row including row 0 takes part, so both branches reset
        // colours fully on a recycled view.
        if (position == selectedPosition) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.colorbtn));
            viewHolder.areaName.setTextColor(Color.parseColor("#ffffff"));
        } else {
            // Unselected rows use the list colour resource rather than a fixed white.
            convertView.setBackgroundColor(context.getResources().getColor(R.color.listcolor
            ));
            viewHolder.areaName.setTextColor(Color.parseColor("#333333"));
        }

        return convertView;
    }

    /**
     * The view holder pattern
     */
    class AreaViewHolder {
        TextView areaName;
    }
}
