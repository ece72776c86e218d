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
 * Adapter for the city list; each row shows one line's city name, and the selected row is
 * highlighted except row 0.
 */
public class CityVpnAdapter extends BaseAdapter {

    /**
     * Item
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
    public CityVpnAdapter(Context context, List<ServerLine> items) {
        // The caller's list is kept by reference, not copied, so changes made to it show up after
        // notifyDataSetChanged.
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        CountryNames.getCountryNames();
    }


    /**
     * 设置选中的Item
     * @param position
     */
    public void setSelectedPosition(int position) {
        // Any int is accepted; -1 or a position out of range leaves no row highlighted.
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
        CityViewHolder viewHolder;
        // A recycled view keeps the colours of the row it showed before, so any colour set below
        // must be set on every path.
        if (convertView == null) {
            // The view holder pattern, prevents the call to inflater.inflate()
            // everytime
            viewHolder = new CityViewHolder();
            // Get the layout from the model
            convertView = inflater.inflate(R.layout.city_vpn_row, null);
            // Get the controls from the layout

            viewHolder.cityName = (TextView) convertView
                    .findViewById(R.id.CityName);

            // Remember to set to convertView the viewHolder
            convertView.setTag(viewHolder);
        } else {
            // Get the ViewHolder back to get fast access to the controls.
            viewHolder = (CityViewHolder) convertView.getTag();
        }
        // Set the info into the controls of the layout
        viewHolder.cityName.setText(item.getCityName());
        // Row 0 is never highlighted; like the unselected rows it is reset on every bind.
        if (position != 0 && position == selectedPosition) {
            // Selected row: button colour background with white text.
            convertView.setBackgroundColor(context.getResources().getColor(R.color.colorbtn));
            viewHolder.cityName.setTextColor(Color.parseColor("#ffffff"));
        } else {
            // Unselected rows are reset to white with dark text so recycled views lose an old
            // highlight.
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            viewHolder.cityName.setTextColor(Color.parseColor("#333333"));
        }
        return convertView;
    }

    /**
     * The view holder pattern
     */
    class CityViewHolder {
        TextView cityName;
    }
}
