/*
 * Adds no behaviour. Counting, the cap and item_grid cells all come from MyBaseAdapter.
 */
package com.zalvibex.video.adapters;

import android.content.Context;

import com.zalvibex.video.models.ItemInfo;

import java.util.ArrayList;

/**
 * Grid cells with the class thumbnail and name.
 */
public class ClassInfoAdapter extends MyBaseAdapter {

    public ClassInfoAdapter(Context context, ArrayList<? extends ItemInfo> itemList) {
        super(context, itemList);
    }
}
