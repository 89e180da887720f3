/*
 * Adds no behaviour. Counting, the cap and item_grid cells all come from MyBaseAdapter.
 */
package com.zalvibex.video.adapters;

import android.content.Context;

import com.zalvibex.video.models.ItemInfo;

import java.util.ArrayList;

/**
 * Grid cells with the video thumbnail and name.
 */
public class VideoInfoAdapter extends MyBaseAdapter {

    public VideoInfoAdapter(Context context, ArrayList<? extends ItemInfo> itemList) {
        super(context, itemList);
    }
}
