/*
 * Fills a list with saved favorite server lines. Each row shows the host name, an area name looked
 * up in ServerDbHelper by that host name, a selection marker and a delete button. The list view
 * pulls rows through getCount, getItem and getView. setSelectedPosition stores one index and
 * redraws, which moves the marker. A delete click removes the line from the favorites table and
 * from the list, then corrects the stored index so the marker stays on the same line. The database
 * helper sits in a static field that every instance of this class shares.
 */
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

public class FavoriteLineAdapter extends BaseAdapter {
    /**
     * 收藏Item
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
     * Because this field is static, all FavoriteLineAdapter instances share one slot; getView and
     * the delete listener each put a new helper in it, built from the view's context, before using
     * it.
     */
    static ServerDbHelper store;



    /**
     * Constructor
     *
     * @param context
     * @param items
     */
    public FavoriteLineAdapter(Context context, List<ServerLine> items) {
        inflater = LayoutInflater.from(context);
        // The adapter keeps the caller's list object itself, so a row removed by the delete button
        // is also gone from that list.
        this.items = items;
        CountryNames.getCountryNames();
    }

    /**
     * 设置选中的Item
     * @param position
     */
    public void setSelectedPosition(int position) {
        // -1 means nothing is selected. A delete shifts this value with the rows below it.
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
        // The id is only the index, so after a delete every later row's id drops by one.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the current item
        final ServerLine line = getItem(position);
        // Get the view holder if exist
        FavoriteLineViewHolder viewHolder;
        if (convertView == null) {
            // The view holder pattern, prevents the call to inflater.inflate()
            // everytime
            viewHolder = new FavoriteLineViewHolder();
            // Get the layout from the model
            convertView = inflater.inflate(R.layout.line_myfavorite_row, null);
            // Get the controls from the layout

            viewHolder.hostName = (TextView) convertView
                    .findViewById(R.id.mlineHostName);
            viewHolder.areaName = (TextView) convertView
                    .findViewById(R.id.mlineAreaName);

            viewHolder.selectImage = (ImageView) convertView
                    .findViewById(R.id.mselectline);
            viewHolder.deleteButton = (ImageView) convertView
                    .findViewById(R.id.mdeleteline);

            // Remember to set to convertView the viewHolder
            convertView.setTag(viewHolder);
        } else {
            // Get the ViewHolder back to get fast access to the controls.
            viewHolder = (FavoriteLineViewHolder) convertView.getTag();
        }
        // Set the info into the controls of the layout
        viewHolder.hostName.setText(line.getHostName());
        String hostName=line.getHostName();
        // A null country short for this host is read as the host no longer being known to the
        // database. The area text is blanked, the line's own country short is set to empty, and
        // the host name is struck through.
        store = new ServerDbHelper(convertView.getContext());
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

            // The strike-through has to be cleared here, because a recycled row may still carry it
            // from a host that was missing.
            int flag=viewHolder.hostName.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.hostName.setPaintFlags(flag);
        }

        // A new listener is set on every bind, replacing the old one, so a recycled row deletes
        // the line it shows now; position and line are fixed when the row is bound.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store=new ServerDbHelper(v.getContext());
                store.removeFavorite(line);
                items.remove(position);
                // Example: row 3 selected and row 1 deleted gives selectedPosition 2; deleting row
                // 3 itself gives -1, so no row is marked.
                if (position < selectedPosition) {
                    selectedPosition--;
                } else if (position == selectedPosition) {
                    selectedPosition = -1;
                }
                notifyDataSetChanged();
                Toast.makeText(v.getContext(),"已经把 "+line.getHostName()+" 删除",Toast.LENGTH_SHORT).show();
            }
        });

        // With selectedPosition at -1, every row gets the plain marker image.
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
    class FavoriteLineViewHolder {
        TextView hostName;
        TextView areaName;
        ImageView deleteButton;
        ImageView selectImage;

    }
}
