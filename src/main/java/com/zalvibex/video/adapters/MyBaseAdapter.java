/*
 * Base grid adapter over a list of ItemInfo. It binds each item's thumbnail through the shared
 * ImageLoader and its name into recycled item_grid cells. Subclasses only pass their list.
 */
package com.zalvibex.video.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvibex.video.R;
import com.zalvibex.video.models.ItemInfo;

import java.util.ArrayList;

/**
 * Grid cells with the item's thumbnail and name. itemCount caps the number of cells shown; 0
 * shows all.
 */
public abstract class MyBaseAdapter extends BaseAdapter {

    /**
     * 最多显示的条目数，0表示全部显示
     */
    public int itemCount = 0;
    protected Context context;
    /**
     * The list is kept as passed, not copied. Later changes by its owner appear after
     * notifyDataSetChanged.
     */
    protected ArrayList<? extends ItemInfo> itemList;

    public MyBaseAdapter(Context context, ArrayList<? extends ItemInfo> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @Override
    public int getCount() {
        int size = itemList == null ? 0 : itemList.size();
        // With 30 items, itemCount 8 shows 8 cells, while itemCount 50 shows 30. Zero or a
        // negative value shows all items.
        if (itemCount > 0 && itemCount < size) {
            return itemCount;
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grid, parent, false);
        }
        ItemInfo info = itemList.get(position);
        // This call needs the ImageLoader initialised in MyApplication.onCreate. A recycled cell's
        // image is replaced by the new one.
        ImageLoader.getInstance().displayImage(info.getThumb(), (ImageView) convertView.findViewById(R.id.img_item_thumb));
        ((TextView) convertView.findViewById(R.id.tv_item_name)).setText(info.getName());
        return convertView;
    }
}
