/*
 * Shows resources in a list, each row with a localized type label and the resource name, reusing
 * row views through a holder. setResourceList ignores null, so an existing list stays in place,
 * and a list must have been set before the list view asks for the count.
 */
package com.zalvibex.video.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvibex.video.R;
import com.zalvibex.video.models.Resource;

import java.util.List;

public class ResourceListAdapter extends BaseAdapter {
    /**
     * Null until setResourceList receives a non-null list; getCount and getItem read it without a
     * check.
     */
    private List<Resource> resourceList;
    private Context context;

    public ResourceListAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * A null argument keeps the previous list, and nothing here calls notifyDataSetChanged, so
     * callers refresh the view themselves.
     */
    public void setResourceList(List<Resource> resourceList) {
        if (resourceList != null) {
            this.resourceList = resourceList;
        }
    }

    @Override
    public int getCount() {
        return resourceList.size();
    }

    @Override
    public Object getItem(int position) {
        return resourceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VH vh = null;
        if (convertView == null) {
            // inflate the layout
            convertView = LayoutInflater.from(context).inflate(R.layout.resource_list_row, parent, false);
            // well set up the ViewHolder
            vh = new VH();
            vh.res_type = (TextView) convertView.findViewById(R.id.res_type);
            vh.name = (TextView) convertView.findViewById(R.id.name);
            // store the holder with the view.
            convertView.setTag(vh);
        } else {
            // we've just avoided calling findViewById() on resource every time
            // just use the viewHolder
            vh = (VH) convertView.getTag();
        }

        Resource resource = resourceList.get(position);
        // A null res_type reads as "null". Types not listed here clear the label, so a recycled
        // row does not keep the label it had before.
        switch (String.valueOf(resource.getRes_type())) {
        case "audio":
            vh.res_type.setText(R.string.audio);
            break;
        case "book":
            vh.res_type.setText(R.string.book);
            break;
        case "classroom":
            vh.res_type.setText(R.string.classroom);
            break;
        case "homework":
            vh.res_type.setText(R.string.homework);
            break;
        case "hyperlink":
            vh.res_type.setText(R.string.hyperlink);
            break;
        case "test":
            vh.res_type.setText(R.string.test);
            break;
        case "video":
            vh.res_type.setText(R.string.video);
            break;
        default:
            vh.res_type.setText("");
            break;
        }
        // The name is set on every bind, so a recycled row never shows a previous resource's name.
        vh.name.setText(resource.getName());
        return convertView;
    }

    class VH {
        protected TextView res_type;
        protected TextView name;
    }

}
