package com.daldalia.huohupubnet.adapter;

import android.content.Context;
import android.graphics.Paint;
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

/**
 * Adapter for recently used lines with single selection shown by an image, plus delete that
 * removes the entry from history and the list.
 */
public class LastLineAdapter extends BaseAdapter {
    /**
     * 线路Item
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
    /**
     * Static helper shared by all instances and reassigned on each bind and click.
     */
    static ServerDbHelper store;


    /**
     * Constructor
     *
     * @param context
     * @param items
     */
    public LastLineAdapter(Context context, List<ServerLine> items) {
        inflater = LayoutInflater.from(context);
        // The caller's list is used directly, so its removals and this adapter's deletes affect
        // each other.
        this.items = items;
        CountryNames.getCountryNames();
    }

    /**
     * 设置选中的Item
     * @param position
     */
    public void setSelectedPosition(int position) {
        // -1 means no selection. A delete shifts the value with the rows below it, so the marker
        // stays on the line.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the current item
        final ServerLine line = getItem(position);
        // Get the view holder if exist
        LastLineViewHolder viewHolder;
        if (convertView == null) {
            // The view holder pattern, prevents the call to inflater.inflate()
            // everytime
            viewHolder = new LastLineViewHolder();
            // Get the layout from the model
            convertView = inflater.inflate(R.layout.line_mylast_row, null);
            // Get the controls from the layout

            viewHolder.hostName = (TextView) convertView
                    .findViewById(R.id.lalineHostName);
            viewHolder.areaName = (TextView) convertView
                    .findViewById(R.id.lalineAreaName);

            viewHolder.selectImage = (ImageView) convertView
                    .findViewById(R.id.laselectline);
            viewHolder.deleteButton = (ImageView) convertView
                    .findViewById(R.id.ladeleteline);

            // Remember to set to convertView the viewHolder
            convertView.setTag(viewHolder);
        } else {
            // Get the ViewHolder back to get fast access to the controls.
            viewHolder = (LastLineViewHolder) convertView.getTag();
        }
        // Set the info into the controls of the layout
        viewHolder.hostName.setText(line.getHostName());

        // The host name is the key for the country lookups below.
        String hostName=line.getHostName();
        // A helper is created for every row bound, so each scroll queries the database.
        store = new ServerDbHelper(convertView.getContext());
        // A host with no short code is shown as unknown: the area is blank, the model's country
        // name is emptied and the host is struck through.
        if (store.getCountryShort(hostName)==null) {
            viewHolder.areaName.setText("");
            line.setCountryShort("");
           viewHolder.hostName.setText(line.getHostName());
            viewHolder.hostName.setPaintFlags(viewHolder.hostName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else {
            // A second helper is made here although the one above could serve; both open the same
            // store.
            store = new ServerDbHelper(convertView.getContext());
            String areaNameString=store.getCountryLong(hostName);
            viewHolder.areaName.setText(areaNameString);
            viewHolder.hostName.setText(line.getHostName());
            // Masks out only the strike-through so a recycled view from an unknown line is shown
            // normally.
            int flag=viewHolder.hostName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.hostName.setPaintFlags(flag);
        }

        // Replaced on every bind so the click always uses the line and position currently shown.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store = new ServerDbHelper(v.getContext());
                // Removes the line from history storage, then from the list; redrawing rebinds
                // every row so listeners get the shifted positions.
                store.removeMyLast(line);
                items.remove(position);
                if (position < selectedPosition) {
                    selectedPosition--;
                } else if (position == selectedPosition) {
                    selectedPosition = -1;
                }
                notifyDataSetChanged();
                Toast.makeText(v.getContext(),"已经把 "+line.getHostName()+" 删除",Toast.LENGTH_SHORT).show();
            }
        });


        // Both images are set on each bind so recycled views never carry a stale selection.
        if (position == selectedPosition) {
            viewHolder.selectImage.setImageResource(R.drawable.selectline2);
        } else {
            viewHolder.selectImage.setImageResource(R.drawable.selectline);
        }

        return convertView;
    }

    /**
     * The view holder pattern
     */
    class LastLineViewHolder {
        TextView hostName;
        TextView areaName;
        ImageView deleteButton;
        ImageView selectImage;
    }
}
