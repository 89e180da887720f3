package com.zalvibex.video.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.zalvibex.video.models.ItemInfo;

import java.util.ArrayList;

/**
 * Grid adapter over a list of ItemInfo. itemCount caps the number of cells shown; 0 shows all.
 */
public abstract class MyBaseAdapter extends BaseAdapter {

    /**
     * 最多显示的条目数，0表示全部显示
     */
    public int itemCount = 0;
    protected Context context;
    protected ArrayList<? extends ItemInfo> itemList;

    public MyBaseAdapter(Context context, ArrayList<? extends ItemInfo> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @Override
    public int getCount() {
        int size = itemList == null ? 0 : itemList.size();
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
}
