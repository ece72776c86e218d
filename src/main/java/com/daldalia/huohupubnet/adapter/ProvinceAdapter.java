/*
 * Shows one row per ServerLine holding its province name, with the row at selectedPosition drawn
 * in R.color.colorbtn with white text and all others white with dark grey text.
 * setSelectedPosition stores the index and redraws the list, and rows are recycled through a
 * holder kept in each row's tag.
 */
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
 * Adapter for the province list. Row 0 is never highlighted.
 */
public class ProvinceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<ServerLine> provinces = new ArrayList();
    /**
     * -1 matches no row; 0 also never highlights because of the check in getView.
     */
    private int selectedPosition = -1;

    public ProvinceAdapter(Context context, List<ServerLine> list) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.provinces = list;
        CountryNames.getCountryNames();
    }

    /**
     * Choosing 0 is stored like any index, yet leaves every row unhighlighted, as getView skips
     * position 0.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.provinces.size();
    }

    public ServerLine getItem(int position) {
        return this.provinces.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ProvinceHolder provinceHolder;
        View rowView;
        ServerLine item = getItem(position);
        // Rows are inflated only when none can be reused; the holder in the tag saves repeated
        // findViewById calls.
        if (convertView == null) {
            provinceHolder = new ProvinceHolder();
            rowView = this.inflater.inflate(R.layout.province_vpn_row, null);
            provinceHolder.provinceName = (TextView) rowView.findViewById(R.id.ProvinceName);
            rowView.setTag(provinceHolder);
        } else {
            provinceHolder = (ProvinceHolder) convertView.getTag();
            rowView = convertView;
        }
        provinceHolder.provinceName.setText(item.getProvinceName());
        // The first row is never highlighted; the others show the selection highlight
        if (position != 0 && position == this.selectedPosition) {
            rowView.setBackgroundColor(this.context.getResources().getColor(R.color.colorbtn));
            provinceHolder.provinceName.setTextColor(Color.parseColor("#ffffff"));
        } else {
            // Both colours are reset here, so a recycled row that was highlighted returns to plain
            // white.
            rowView.setBackgroundColor(Color.parseColor("#ffffff"));
            provinceHolder.provinceName.setTextColor(Color.parseColor("#333333"));
        }
        return rowView;
    }

    class ProvinceHolder {

        TextView provinceName;

        ProvinceHolder() {
        }
    }
}
