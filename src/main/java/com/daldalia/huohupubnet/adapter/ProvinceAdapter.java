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
     * -1 means no row is selected, so every row after the first is drawn unselected.
     */
    private int selectedPosition = -1;

    public ProvinceAdapter(Context context, List<ServerLine> list) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.provinces = list;
        CountryNames.getCountryNames();
    }

    /**
     * Rebuilds all visible rows so the old highlight is cleared and the new one is drawn.
     */
    public void setSelectedPosition(int i) {
        this.selectedPosition = i;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.provinces.size();
    }

    public ServerLine getItem(int i) {
        return this.provinces.get(i);
    }

    public long getItemId(int i) {
        return (long) i;
    }

    /**
     * Recycled rows reuse the ProvinceHolder stored in the view tag, which saves a findViewById
     * call per bind.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        ProvinceHolder provinceHolder;
        View inflate;
        ServerLine item = getItem(i);
        if (view == null) {
            provinceHolder = new ProvinceHolder();
            inflate = this.inflater.inflate(R.layout.province_vpn_row, null);
            provinceHolder.provinceName = (TextView) inflate.findViewById(R.id.ProvinceName);
            inflate.setTag(provinceHolder);
        } else {
            provinceHolder = (ProvinceHolder) view.getTag();
            inflate = view;
        }
        provinceHolder.provinceName.setText(item.getProvinceName());
        // The first row is never highlighted; the others show the selection highlight
        if (i != 0 && i == this.selectedPosition) {
            // Both the background and the text colour are set on every bind, because a
            // recycled view may still carry the colours of another row.
            inflate.setBackgroundColor(this.context.getResources().getColor(R.color.colorbtn));
            provinceHolder.provinceName.setTextColor(Color.parseColor("#ffffff"));
        } else {
            inflate.setBackgroundColor(Color.parseColor("#ffffff"));
            provinceHolder.provinceName.setTextColor(Color.parseColor("#333333"));
        }
        return inflate;
    }

    class ProvinceHolder {

        TextView provinceName;

        ProvinceHolder() {
        }
    }
}
