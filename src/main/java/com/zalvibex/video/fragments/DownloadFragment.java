/*
 * Fragment whose list is backed by DownloadListAdapter. The adapter is created with each view and
 * released when the view is destroyed. Records are reloaded on setData and whenever the fragment
 * becomes visible again.
 */
package com.zalvibex.video.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalvibex.video.R;
import com.zalvibex.video.adapters.DownloadListAdapter;

/**
 * 下载列表：显示DownloadManager中的下载记录
 */
public class DownloadFragment extends Fragment {

    private DownloadListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        ListView listView = (ListView) view.findViewById(R.id.lv_download_list);
        mAdapter = new DownloadListAdapter(getActivity());
        listView.setAdapter(mAdapter);
        return view;
    }

    /**
     * 重新读取下载记录并刷新列表
     */
    public void setData() {
        // mAdapter is null before onCreateView, so calls from the host made before the view exists
        // do nothing.
        if (mAdapter != null) {
            mAdapter.setData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onDestroyView always follows onCreateView, so mAdapter is set here.
        mAdapter.release();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 再次显示时列表可能已变化
        if (!hidden) {
            setData();
        }
    }
}
