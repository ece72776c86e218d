/*
 * Lists recently used server lines in multi-select form. Each row has a checkbox that mirrors the
 * ServerLine's checked flag (1 or 0), a delete button, the host name, and an area name read from
 * ServerDbHelper. Because the flag lives on the line objects in the caller's list, selections
 * survive row recycling and can be read from that list. Hosts with no country short in the
 * database are shown struck through with an empty area. Deleting calls removeMyLast, drops the
 * line from the list and redraws.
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

public class LastManyAdapter extends BaseAdapter {
    private List<ServerLine> items = new ArrayList<ServerLine>();

    /**
     * Inflater
     */
    private LayoutInflater inflater;
    /**
     * Static, so it is shared by every LastManyAdapter; it is replaced with a new helper each time
     * a row is bound or a delete is clicked.
     */
    static ServerDbHelper store;
    /**
     * Constructor
     *  @param context
     * @param aItems
     */
    public LastManyAdapter(Context context, List<ServerLine> aItems) {
        inflater = LayoutInflater.from(context);
        // Stores the caller's list reference, so deletions made here shrink that same list.
        items = aItems;
        CountryNames.getCountryNames();
    }


    /**
     * 更新
     * @param position
     */
    public void refresh(int position){
        // Redraws all visible rows through getView.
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
        // Ids equal the row index, so they shift down by one for rows after a deleted one.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the current item
        final ServerLine line = getItem(position);
        // Get the view holder if exist
        LastManyViewHolder viewHolder;
        if (convertView == null) {
            // The view holder pattern, prevents the call to inflater.inflate()
            // everytime
            viewHolder = new LastManyViewHolder();
            // Get the layout from the model
            convertView = inflater.inflate(R.layout.line_mylastmany_row, null);
            // Get the controls from the layout

            viewHolder.hostName = (TextView) convertView
                    .findViewById(R.id.lamlineHostName);
            viewHolder.areaName = (TextView) convertView
                    .findViewById(R.id.lamlineAreaName);

            viewHolder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.lamselectline);

            viewHolder.deleteButton = (ImageView) convertView
                    .findViewById(R.id.lamdeleteline);

            // Remember to set to convertView the viewHolder
            convertView.setTag(viewHolder);
        } else {
            // Get the ViewHolder back to get fast access to the controls.
            viewHolder = (LastManyViewHolder) convertView.getTag();
        }
        // Set the info into the controls of the layout
        viewHolder.hostName.setText(line.getHostName());
        // Set before the click listener is attached; only OnClickListener is used, so this call
        // cannot toggle the line's flag.
        viewHolder.checkBox.setChecked(line.getChecked() == 1? true:false);

        String hostName=line.getHostName();
        store = new ServerDbHelper(convertView.getContext());
        // A null country short for this host means no database entry. The area is cleared, the
        // line's country short is set to empty, and the name gets a strike-through.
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
            // Removes any strike-through a recycled row kept from a host that was missing.
            int flag=viewHolder.hostName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.hostName.setPaintFlags(flag);
        }

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The line is removed from the table with removeMyLast, then from the list at the
                // index captured when the row was bound.
                store = new ServerDbHelper(v.getContext());
                store.removeMyLast(line);
                items.remove(position);
                notifyDataSetChanged();
                Toast.makeText(v.getContext(),"已经把 "+line.getHostName()+" 删除",Toast.LENGTH_SHORT).show();
            }
        });

        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips 1 to 0 and any other value to 1, so the next bind shows the new state.
                line.setChecked(line.getChecked()==1? 0:1);
            }
        });

        return convertView;
    }

    /**
     * The view holder pattern
     */
    class LastManyViewHolder {
        TextView hostName;
        TextView areaName;
        ImageView deleteButton;
        CheckBox checkBox;
    }
}
