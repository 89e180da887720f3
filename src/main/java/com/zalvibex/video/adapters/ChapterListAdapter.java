/*
 * Adapter over a replaceable list of Resource chapters. It inflates item_chapter rows and reuses
 * recycled views.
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

/**
 * Each row shows a chapter as "no. name".
 */
public class ChapterListAdapter extends BaseAdapter {
    private List<Resource> chapterList;
    private Context context;

    public ChapterListAdapter(Context context) {
        super();
        this.context = context;
    }

    public void setChapterList(List<Resource> chapterList) {
        // Setting the list does not notify the view; the list redraws only after
        // notifyDataSetChanged.
        this.chapterList = chapterList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can render before setChapterList is called.
        return chapterList == null ? 0 : chapterList.size();
    }

    @Override
    public Object getItem(int position) {
        return chapterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated against the parent for layout params but not attached, because
            // the list attaches it.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chapter, parent, false);
        }
        // For example, no "3" and name "Intro" give "3. Intro". A null field shows as "null".
        Resource chapter = chapterList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_chapter_no_name))
                .setText(chapter.getNo() + ". " + chapter.getName());
        return convertView;
    }
}
