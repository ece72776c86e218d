/*
 * Shows saved favorite server lines with a checkbox on each row, so several lines can be picked at
 * once. The checked state is kept on each ServerLine as 1 or 0 inside the list the caller passed
 * in, not in the adapter. getView copies that flag onto the checkbox, and a click flips it back on
 * the line. Each row also shows its host's area from ServerDbHelper, and strikes the name through
 * when the host is not found there. A delete click removes the line from the favorites table and
 * from the shared list, then redraws.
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

public class FavoriteManyAdapter extends BaseAdapter {

    /**
     * 收藏Item
     */
    private List<ServerLine> items = new ArrayList<ServerLine>();

    /**
     * Inflater
     */
    private LayoutInflater inflater;

    /**
     * Static, so every instance shares it; each bind and each delete click replaces it with a new
     * helper before use.
     */
    static ServerDbHelper store;
    /**
     * Constructor
     *
     * @param context
     * @param aItems
     */
    public FavoriteManyAdapter(Context context, List<ServerLine> aItems) {
        inflater = LayoutInflater.from(context);
        // The adapter holds the same list object as the caller, so deletes and checked flags set
        // here are visible through it.
        items = aItems;
        CountryNames.getCountryNames();
    }


    /**
     * 更新
     * @param position
     */
    public void refresh(int position){
        // Redraws every visible row through getView, so rows pick up changed checked flags or list
        // contents.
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
        FavoriteManyViewHolder viewHolder;
        if (convertView == null) {
            // The view holder pattern, prevents the call to inflater.inflate()
            // everytime
            viewHolder = new FavoriteManyViewHolder();
            // Get the layout from the model
            convertView = inflater.inflate(R.layout.line_myfavoritemany_row, null);
            // Get the controls from the layout

            viewHolder.hostName = (TextView) convertView
                    .findViewById(R.id.mmlineHostName);
            viewHolder.areaName = (TextView) convertView
                    .findViewById(R.id.mmlineAreaName);

            viewHolder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.mmselectline);

            viewHolder.deleteButton = (ImageView) convertView
                    .findViewById(R.id.mmdeleteline);

            // Remember to set to convertView the viewHolder
            convertView.setTag(viewHolder);
        } else {
            // Get the ViewHolder back to get fast access to the controls.
            viewHolder = (FavoriteManyViewHolder) convertView.getTag();
        }
        // Set the info into the controls of the layout
        viewHolder.hostName.setText(line.getHostName());
        // Any flag value other than 1 shows as unchecked. Only an OnClickListener is attached, so
        // this programmatic setChecked does not flip the flag.
        viewHolder.checkBox.setChecked(line.getChecked() == 1? true:false);

        String hostName=line.getHostName();
        store = new ServerDbHelper(convertView.getContext());
        // A null country short means the host is not in the table; the area is blanked, the line's
        // country short is set to empty, and the name is struck through.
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
            // Clearing the flag matters because a recycled row may still be struck through from an
            // earlier host.
            int flag=viewHolder.hostName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.hostName.setPaintFlags(flag);
        }

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store = new ServerDbHelper(v.getContext());
                store.removeFavorite(line);
                // The position captured at bind time is used, so after this remove every later row
                // shifts up one index.
                items.remove(position);
                notifyDataSetChanged();
                Toast.makeText(v.getContext(),"已经把 "+line.getHostName()+" 删除",Toast.LENGTH_SHORT).show();
            }
        });

        // The listener is rebound on every getView, so a recycled checkbox always toggles the line
        // it currently shows.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles 1 to 0 and any other value to 1.
                line.setChecked(line.getChecked()==1? 0:1);
            }
        });

        return convertView;
    }

    /**
     * The view holder pattern
     */
    class FavoriteManyViewHolder {
        TextView hostName;
        TextView areaName;
        ImageView deleteButton;
        CheckBox checkBox;
    }
}
