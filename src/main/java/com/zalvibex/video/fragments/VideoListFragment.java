/*
 * Base fragment for a paged grid of videos. Subclasses fetch pages in initDatas and loadMoreDatas,
 * and refresh shows a waiting dialog before calling initDatas. The helpers here build the grid
 * from a list, decide whether pulling up may load another page, end the loading state and put a
 * notice in place of an empty grid. videoInfoList, the inherited isLoading flag and
 * pullToRefreshGridView are shared between these helpers and the subclass, and generateViews must
 * run before changeGridViewState.
 */
package com.zalvibex.video.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalvibex.video.R;
import com.zalvibex.video.activities.VideoContentActivity;
import com.zalvibex.video.adapters.VideoInfoAdapter;
import com.zalvibex.video.models.VideoInfo;

import java.util.ArrayList;

/**
 * VideoListFragment：分页显示视频网格的Fragment。上拉加载更多，点击打开视频详情。
 * 子类提供initDatas()（第一页/刷新）与loadMoreDatas()（下一页）。
 */
public abstract class VideoListFragment extends BaseFragment {

    /** 每页显示最大数量 */
    private static final int NUMBER_PER_PAGE = 20;

    ArrayList<VideoInfo> videoInfoList;                 // 已加载的视频，null表示尚未加载到数据
    VideoInfoAdapter adapter;
    FrameLayout frameLayout;                            // 内容容器
    LayoutInflater inflater;
    View layoutView;
    PullToRefreshGridView pullToRefreshGridView;
    OnVideoListFragmentInteractionListener mListener;   // 无数据时切换按钮的点击监听器
    int fragmentType;
    /**
     * showNoticeView puts this view into frameLayout after clearing it.
     */
    TextView tv_notice;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, and the rethrown exception names what
            // is missing.
            mListener = (OnVideoListFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnVideoListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is dropped so that the fragment holds no reference to a detached activity.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        layoutView = inflater.inflate(R.layout.fragment_common_container, container, false);
        frameLayout = (FrameLayout) layoutView.findViewById(R.id.framelayout_common_container);
        tv_notice = (TextView) layoutView.findViewById(R.id.tv_fragment_notice);
        // 数据由refresh()加载（子类在onResume中调用）
        return layoutView;
    }

    /**
     * 重新加载第一页数据
     */
    @Override
    public void refresh() {
        // On first load, frameLayout is cleared of any old notice and a loading message is shown.
        // On later refreshes the grid stays visible behind a refresh message.
        if (videoInfoList == null) {
            // 尚无数据：清除之前的提示视图
            frameLayout.removeAllViews();
            showWaitingDialog(getString(R.string.fragment_data_loading));
        } else {
            showWaitingDialog(getString(R.string.refresh_ongoing));
        }
        // The mode is reset because changeGridViewState may have DISABLED pulling after a short
        // page.
        if (pullToRefreshGridView != null) {
            pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        }
        initDatas();
    }

    /**
     * 生成分页的视频网格，点击打开视频详情，上拉加载更多
     */
    public View generateViews(ArrayList<VideoInfo> infos) {
        // Each call creates a new grid and adapter, and pullToRefreshGridView then points to the
        // new grid. The view is inflated with a null parent, so whoever receives the returned view
        // must add it.
        pullToRefreshGridView = (PullToRefreshGridView) inflater.inflate(R.layout.fragment_video_list, null, false);
        pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        GridView gridView = pullToRefreshGridView.getRefreshableView();
        // Landscape uses 5 columns and portrait uses 3, and onConfigurationChanged keeps this in
        // step later.
        gridView.setNumColumns(isLandScape() ? 5 : 3);
        adapter = new VideoInfoAdapter(getActivity(), infos);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps for which isFastDoubleClick returns true are ignored.
                if (!isFastDoubleClick()) {
                    Intent intent = new Intent(getActivity(), VideoContentActivity.class);
                    // The position indexes videoInfoList, not the adapter's list, so the two must
                    // be the same list for a tap to open the tapped video.
                    intent.putExtra("videoInfo", videoInfoList.get(position));
                    startActivity(intent);
                }
            }
        });
        pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // go top, do nothing
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<GridView> refreshView) {
                // Another page is requested only when a non-empty first page exists to follow.
                if (videoInfoList != null && !videoInfoList.isEmpty()) {
                    loadMoreDatas();
                }
                // loadMoreDatas must set isLoading before returning if it sends a request.
                // Otherwise nothing calls completeLoading, so the pull indicator is closed here,
                // posted to run after this callback returns.
                if (!isLoading) {
                    // 没有发出请求：结束上拉状态
                    refreshView.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshView.onRefreshComplete();
                        }
                    });
                }
            }
        });
        return pullToRefreshGridView;
    }

    /**
     * 只有总数为整页且最后一页非空时才允许继续上拉加载
     */
    public void changeGridViewState(ArrayList list) {
        // list is the page just loaded. With 40 videos and a last page of 20, pulling stays on.
        // With 45 videos, or a last page that is empty, pulling is disabled.
        if (videoInfoList != null && videoInfoList.size() % NUMBER_PER_PAGE == 0
                && list != null && list.size() != 0) {
            pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        } else {
            pullToRefreshGridView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    /**
     * 完成加载操作
     */
    public void completeLoading() {
        // The grid is null until generateViews has run, so only the flag and the dialog are
        // handled before then.
        isLoading = false;
        cancelWaitingDialog();
        if (pullToRefreshGridView != null) {
            pullToRefreshGridView.onRefreshComplete();
        }
    }

    /**
     * 没有数据（null、0条）时显示相应类型的提示
     *
     * @param noticeType NOTICE_NETWORK_ERROR/NOTICE_NO_DATA/NOTICE_DATA_ERROR
     */
    public void showNoticeView(int noticeType) {
        // When data is loaded, the grid stays and this call does nothing.
        if (videoInfoList == null || videoInfoList.size() == 0) {
            frameLayout.removeAllViews();
            frameLayout.addView(tv_notice);

            String noticeContent = "";
            switch (noticeType) {
                case NOTICE_NETWORK_ERROR:
                    noticeContent = getString(R.string.common_network_error);
                    break;
                case NOTICE_NO_DATA:
                    noticeContent = getString(R.string.common_no_datas);
                    break;
                case NOTICE_DATA_ERROR:
                    noticeContent = getString(R.string.common_data_error);
                    break;
                // An unknown notice type shows empty text.
                default:
                    break;
            }
            tv_notice.setText(noticeContent);
        }
    }

    /**
     * 数据格式错误时显示提示并结束加载
     */
    public void showDataFormatErrorToast() {
        showShortToast(getString(R.string.common_dataformat_error));
        // The flag is cleared, the dialog dismissed and the pull indicator closed, so none of them
        // stays up after bad data.
        completeLoading();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (pullToRefreshGridView != null) {
            // Only the column count is updated; the adapter and data stay the same.
            pullToRefreshGridView.getRefreshableView().setNumColumns(
                    newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3);
        }
    }

    private boolean isLandScape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 请求第一页数据
     */
    public abstract void initDatas();

    /**
     * 加载下一页数据
     */
    public abstract void loadMoreDatas();

    /**
     * 无数据时切换按钮的点击监听器（由宿主Activity实现）
     */
    public interface OnVideoListFragmentInteractionListener {
        void onSwitchButtonClick(int id);
    }
}
