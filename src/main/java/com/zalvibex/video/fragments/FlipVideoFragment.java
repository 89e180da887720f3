/*
 * Fills the category rows with two lists, latest and hot, fetched in one GET request through
 * OAuthHelper. The reply is parsed twice: first as an envelope whose state must be "ok", then its
 * result string as the two lists. Success rebuilds the rows and ends loading. Every failure shows
 * a toast and, when no data is loaded yet, a notice. Grid items open a detail screen, and each
 * row's "more" label opens a list screen with that row's URL.
 */
package com.zalvibex.video.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.video.R;
import com.zalvibex.video.activities.VideoContentActivity;
import com.zalvibex.video.activities.VideoListActivity;
import com.zalvibex.video.adapters.VideoInfoAdapter;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.BaseModel;
import com.zalvibex.video.models.CategoryContent;
import com.zalvibex.video.models.FlipVideoModel;

import java.util.ArrayList;

/**
 * FlipVideoFragment:可发现页面的Fragment
 *
 */
public class FlipVideoFragment extends CategoryListFragment {

    private static final String TAG = "FlipVideoFragment";

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FlipVideoFragment.
     */
    public static FlipVideoFragment newInstance() {
        return new FlipVideoFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 从网络请求数据
     */
    @Override
    public void requestDatas() {
        // isLoading is set here too, because showWaitingDialog sets it only when it creates a new
        // dialog.
        isLoading = true;
        getFlipVideo();
    }

    /**
     * 为tv_notice设置无视频时的提示文字
     */
    @Override
    public void setTvNoticeListener(TextView tv_notice) {
        // Sets only the row's no-video text; no listener is attached.
        tv_notice.setText(this.getString(R.string.common_no_video));
    }

    /**
     * 从服务器获取最新、最热的视频列表
     */
    private void getFlipVideo() {
        // The URL is looked up by index from ApiData.
        String url = ApiData.getApiString(11);

        try {
            OAuthHelper.get(url, new OAuthCallback() {

                @Override
                public void onSuccess(String result) {

                    BaseModel baseModel;
                    // A reply that does not parse as BaseModel ends loading through
                    // showDataFormatErrorToast. The data-error notice appears only if no rows are
                    // loaded.
                    try {
                        baseModel = JSON.parseObject(result, BaseModel.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDataFormatErrorToast();
                        showNoticeView(NOTICE_DATA_ERROR);
                        return;
                    }

                    // The state comparison ignores case, so "OK" also passes.
                    if (baseModel != null && "ok".equalsIgnoreCase(baseModel.getState())) {
                        String content = baseModel.getResult();
                        FlipVideoModel videoModel;
                        try {
                            videoModel = JSON.parseObject(content, FlipVideoModel.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDataFormatErrorToast();
                            showNoticeView(NOTICE_DATA_ERROR);
                            return;
                        }
                        Log.d(TAG, videoModel.toString());

                        // A new list replaces the old one before the rows are rebuilt. Row 0 is
                        // the latest list with URL index 19 and tag "new"; row 1 is the hot list
                        // with index 18 and tag "hot", so the hot title gets the alternate
                        // background.
                        categoryContents = new ArrayList<>();
                        categoryContents.add(new CategoryContent(getString(R.string.fragment_data_latest), videoModel.getNew().getList(),
                                ApiData.getApiString(19), "new"));
                        categoryContents.add(new CategoryContent(getString(R.string.fragment_data_hot), videoModel.getHot().getList(),
                                ApiData.getApiString(18), "hot"));

                        // Rows are rebuilt before completeLoading takes the dialog down.
                        showGeneratedViews();
                        completeLoading();
                    } else {
                        // An empty body or any state other than "ok" takes the same path as
                        // failCode 1 and shows the data-loading error.
                        onFailure(1, result);
                    }

                }

                @Override
                public void onFailure(int failCode, String content) {

                    // failCode 0 is treated as no network. Any other code, including the 1 passed
                    // for a non-ok state, is treated as a data-loading error.
                    if (failCode == 0) {
                        showShortToast(getString(R.string.common_no_network));
                        showNoticeView(NOTICE_NETWORK_ERROR);
                    } else {
                        showShortToast(getString(R.string.common_dataloading_error));
                        showNoticeView(NOTICE_DATA_ERROR);
                    }

                    completeLoading();
                }

            });
        } catch (Exception e) {
            // If OAuthHelper.get throws, the launch intent of package com.zalvibex.video is
            // started and this process is then killed. openApp's return value is ignored.
            openApp(getActivity(), "com.zalvibex.video");
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    /**
     * 为GridView设置adapter，点击条目时打开视频详情
     */
    @Override
    public void setAdapter(GridView gridView, final int index, int item_count) {

        // The adapter wraps the video list of row index; item_count comes from generateViews.
        final VideoInfoAdapter adapter = new VideoInfoAdapter(getActivity(), categoryContents.get(index).getVideoList());
        adapter.itemCount = item_count;
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // isFastDoubleClick drops a second tap within 300 ms, so a quick double tap opens
                // a single detail screen.
                if (!isFastDoubleClick()) {
                    Intent intent = new Intent(getActivity(), VideoContentActivity.class);
                    // The item at position is cast to Parcelable, so list items must implement it.
                    // The list is read from categoryContents at click time.
                    intent.putExtra("videoInfo", (Parcelable) categoryContents.get(index).getVideoList().get(position));
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * 跳转到更多页面
     */
    @Override
    public void setTvMoreListener(TextView tv_more, final int index) {

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VideoListActivity.class);
                // The row's URL is read from the current categoryContents when the label is
                // clicked.
                intent.putExtra("url", categoryContents.get(index).getUrl());
                startActivity(intent);

            }
        };

        tv_more.setOnClickListener(listener);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * 打开应用
     */
    public static boolean openApp(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(pkgName);
        // Returns false when the package manager gives no launch intent for pkgName.
        if (intent == null) {
            return false;
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // setFlags replaces the intent's existing flags with SINGLE_TOP instead of adding to
            // them.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        }
    }
}
