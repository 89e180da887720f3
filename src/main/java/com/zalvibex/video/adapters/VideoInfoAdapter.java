package com.zalvibex.video.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalvibex.video.R;
import com.zalvibex.video.models.ItemInfo;

import java.util.ArrayList;

/**
 * Grid cells with the video thumbnail and name.
 */
public class VideoInfoAdapter extends MyBaseAdapter {

    public VideoInfoAdapter(Context context, ArrayList<? extends ItemInfo> itemList) {
        super(context, itemList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_video_grid, parent, false);
            vh = new VH();
            vh.thumb = (ImageView) convertView.findViewById(R.id.img_video_thumb);
            vh.name = (TextView) convertView.findViewById(R.id.tv_video_name);
            convertView.setTag(vh);
        } else {
            vh = (VH) convertView.getTag();
        }
        ItemInfo info = itemList.get(position);
        ImageLoader.getInstance().displayImage(info.getThumb(), vh.thumb);
        vh.name.setText(info.getName());
        return convertView;
    }

    class VH {
        ImageView thumb;
        TextView name;
    }
}
