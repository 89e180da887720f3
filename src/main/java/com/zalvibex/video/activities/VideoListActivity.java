/*
 * Shows a paged grid of videos fetched from the URL passed in the intent, and opens a detail
 * screen for a tapped item. onCreate and the refresh view ask for the first page, and pulling up
 * from the end asks for the next page, anchored on the last item's seq_id. requestDatas builds the
 * query and parses a two-layer JSON reply, a state wrapper whose result holds the list. It then
 * either replaces or appends to videoInfoList, which the adapter wraps, and changeGridViewState
 * chooses between the grid and an empty message and turns paging off once a page comes back short
 * or empty. onResume starts the app's launcher entry and ends this process when a host read from
 * external storage or the signed-in account no longer matches the stored values.
 */
package com.zalvibex.video.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.video.R;
import com.zalvibex.video.adapters.VideoInfoAdapter;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.BaseModel;
import com.zalvibex.video.models.ListVideoContentModel;
import com.zalvibex.video.models.VideoInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class VideoListActivity extends BaseActivity {

    private static final String TAG = "VideoListActivity";
    /** 每页显示最大数量 */
    private static final int NUMBER_PER_PAGE = 20;

    /**
     * Query parameter names used by requestDatas; a null flag instead means a first-page request
     * that replaces the list.
     */
    private static final String FLAG_AFTER = "after";

    private static final String FLAG_BEFORE = "before";

    /**
     * Built anew on each first-page load around videoInfoList itself, so appending to that list
     * and calling notifyDataSetChanged is enough to show a new page.
     */
    private VideoInfoAdapter adapter;

    private PullToRefreshGridView pullToRefreshGridView;

    private GridView mGridView;

    /**
     * Null until the first successful page; loadMoreDatas relies on that to fall back to a
     * first-page request.
     */
    private ArrayList<VideoInfo> videoInfoList;

    private TextView tv_activity_list_noDatas;
    private TextView tv_activity_list_count;
    /** 搜索内容 */
    private String keyStr;
    /**
     * From the intent's "url" extra; requestDatas adds count and paging parameters to it, and a
     * "?course_id=" inside it selects forward paging.
     */
    private String baseUrl;

    /**
     * From the intent's "boolean" extra; when true, the first page shows the server's total count
     * together with the search text keyStr.
     */
    private boolean isTvCountVisiable = false;

    @Override
    public View createContainerView() {
        return mInflater.inflate(R.layout.activity_video_list, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("url");

        keyStr = intent.getStringExtra("search_key_str");
        isTvCountVisiable = intent.getBooleanExtra("boolean", false);

        showWaitingDialog(getString(R.string.fragment_data_loading), false);
        // A null flag and seqId ask for the first page, which replaces any list.
        requestDatas(null, null);
    }

    @Override
    public void onRefreshViewClick() {
        showWaitingDialog(getString(R.string.refresh_ongoing));
        // Paging is switched back on, since changeGridViewState may have disabled it after a short
        // page.
        pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        requestDatas(null, null);
    }

    @Override
    public void initViews() {
        setCloseView(R.drawable.selector_back_button);
        tv_activity_list_noDatas = (TextView) findViewInContentViewById(R.id.tv_activity_list_noDatas);
        tv_activity_list_count = (TextView) findViewById(R.id.tv_activity_list_count);
        pullToRefreshGridView = (PullToRefreshGridView) findViewInContentViewById(R.id.paging_grid_view);
        // Only pulling up from the end is allowed; onPullUpToRefresh turns it into loading the
        // next page, and pull-down does nothing.
        pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mGridView = pullToRefreshGridView.getRefreshableView();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 视频详情界面
                Intent intent = new Intent(VideoListActivity.this, VideoContentActivity.class);
                // position indexes videoInfoList directly, which matches the grid because the
                // adapter wraps that same list.
                intent.putExtra("videoInfo", videoInfoList.get(position));
                startActivity(intent);
            }
        });
        pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // go top, do nothing
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadMoreDatas();
            }
        });
    }

    /**
     * The next page is anchored on the seq_id of the last item shown; with nothing loaded yet, as
     * after a failed first page, the first page is asked for. Course URLs page forward with
     * "after" and all others page backward with "before".
     */
    private void loadMoreDatas() {
        if (videoInfoList == null) {
            requestDatas(null, null);
            return;
        }
        if (baseUrl.indexOf("?course_id=") != -1) {
            // E.g. with 40 items loaded, the 40th item's seq_id becomes the anchor.
            requestDatas(FLAG_AFTER, videoInfoList.get(videoInfoList.size() - 1).getSeq_id());
        } else {
            requestDatas(FLAG_BEFORE, videoInfoList.get(videoInfoList.size() - 1).getSeq_id());
        }
    }

    private void requestDatas(final String flag, String seqId) {
        // isLoading is shared with the base class; every reply path, success, bad format or
        // failure, ends in completeLoading, which clears it.
        isLoading = true;

        // Concatenating with "" yields the text "null" for a null baseUrl rather than throwing
        // here.
        String url = "" + baseUrl;
        // count joins with & when baseUrl already has a query, else starts one: "list?course_id=7"
        // becomes "list?course_id=7&count=20". A query exists after this step either way, so the
        // paging parameter below is always added with &.
        if (url.contains("?")) {
            url += "&count=" + NUMBER_PER_PAGE;
        } else {
            url += "?count=" + NUMBER_PER_PAGE;
        }

        // The constant is the receiver, so a null flag matches neither branch and the first page
        // carries no anchor.
        if (FLAG_BEFORE.equalsIgnoreCase(flag)) {
            url += "&before=" + seqId;
        } else if (FLAG_AFTER.equalsIgnoreCase(flag)) {
            url += "&after=" + seqId;
        }
        try {
            OAuthHelper.get(url, new OAuthCallback() {
                @Override
                public void onSuccess(String content) {
                    BaseModel baseModel;
                    try {
                        // The reply is parsed twice: first into a wrapper whose state must be "ok"
                        // in any case, then its result string into the list model.
                        baseModel = JSON.parseObject(content, BaseModel.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDataFormatErrorToast();
                        return;
                    }

                    if ("ok".equalsIgnoreCase(baseModel.getState())) {
                        content = baseModel.getResult();
                    } else {
                        // A non-ok state goes to onFailure with code 1, which shows the
                        // data-loading error rather than the no-network one.
                        onFailure(1, content);
                        return;
                    }

                    ListVideoContentModel videoModel;
                    try {
                        videoModel = JSON.parseObject(content, ListVideoContentModel.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDataFormatErrorToast();
                        return;
                    }

                    ArrayList<VideoInfo> list = videoModel.getList();
                    // A null flag means a first or refreshed page, so the list, the adapter and
                    // the optional count line are rebuilt; otherwise the page is appended to the
                    // existing list.
                    if (flag == null) {
                        videoInfoList = new ArrayList<VideoInfo>();
                        videoInfoList.addAll(list);
                        adapter = new VideoInfoAdapter(VideoListActivity.this, videoInfoList);
                        mGridView.setAdapter(adapter);
                        if (isTvCountVisiable) {
                            tv_activity_list_count.setVisibility(View.VISIBLE);
                            // The count text's format arguments are the server's overall total and
                            // then the search text, in that order.
                            String str = String.format(getString(R.string.activity_list_count_text), videoModel.getTotal_all(), keyStr);
                            tv_activity_list_count.setText(str);
                        }
                    } else {
                        // videoInfoList is non-null here because loadMoreDatas passes a flag only
                        // once a list exists.
                        videoInfoList.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                    Log.d(TAG, videoModel.toString());

                    completeLoading();
                    // Only this page is passed in, so the next step can tell whether more pages
                    // may follow.
                    changeGridViewState(list);
                }

                @Override
                public void onFailure(int failCode, String content) {
                    if (failCode == 0) {
                        showShortToast(getString(R.string.common_no_network));
                    } else {
                        showShortToast(getString(R.string.common_dataloading_error));
                    }
                    completeLoading();
                }
            });
        } catch (Exception e) {
            // If sending the request throws, the app's launcher entry is started and this process
            // is ended.
            openApp(this, "com.zalvibex.video");
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    private void showDataFormatErrorToast() {
        showShortToast(getString(R.string.common_dataformat_error));
        completeLoading();
    }

    /**
     * Shows the grid when items are loaded, else the no-data text. Paging stays on only while the
     * total is a whole number of pages and this page was not empty: 20 or 40 items keep it on,
     * while 37 items, or a later page of 0 items, turn it off.
     */
    private void changeGridViewState(ArrayList list) {
        if (videoInfoList != null && !videoInfoList.isEmpty()) {
            pullToRefreshGridView.setVisibility(View.VISIBLE);
            tv_activity_list_noDatas.setVisibility(View.GONE);
        } else {
            pullToRefreshGridView.setVisibility(View.GONE);
            tv_activity_list_noDatas.setVisibility(View.VISIBLE);
        }
        if (videoInfoList.size() % VideoListActivity.NUMBER_PER_PAGE == 0 && list != null && list.size() != 0) {
            pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        } else {
            pullToRefreshGridView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    /**
     * Clears isLoading, closes the waiting dialog and ends the pull indicator; the null check
     * covers a grid that initViews has not yet found.
     */
    private void completeLoading() {
        isLoading = false;
        cancelWaitingDialog();
        if (pullToRefreshGridView != null) {
            pullToRefreshGridView.onRefreshComplete();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape gets 5 columns and any other orientation 3; the starting value is always
        // overwritten.
        int colunmNum = 5;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            colunmNum = 5;
        } else {
            colunmNum = 3;
        }
        changeGridViewColumnNum(colunmNum);
    }

    private void changeGridViewColumnNum(int num) {
        // mGridView is null until initViews has run.
        if (mGridView != null) {
            mGridView.setNumColumns(num);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The checks below run only once ApiData holds a host URL.
        if (ApiData.hostUrl != null) {

            try {
                // The file's first line is read as key=value: "host=x" splits into ["host", "x"]
                // and parts[1] is compared with the current host. A differing value starts the
                // launcher entry and ends this process, while a missing file or a line without "="
                // changes nothing.
                File file = new File(Environment.getExternalStorageDirectory() + "/server.txt");
                if (file.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory() + "/server.txt"));
                    String line = br.readLine();
                    br.close();
                    String[] parts = line == null ? new String[0] : line.split("=");

                    Log.v("@@@@@@real", ApiData.hostUrl);
                    if (parts.length > 1 && !ApiData.hostUrl.equals(parts[1])) {
                        Log.v("&&&&&&&real", "&&&&&&&");

                        openApp(this, "com.zalvibex.video");
                        android.os.Process.killProcess(android.os.Process.myPid());
                        Log.v("*******real", "*******");
                    } else {
                        Log.v("$$$$$real", "$$$$$");
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Accounts of the OAuth type are checked against the stored user name: a stored name
            // with no such account, or one that differs ignoring case from accounts[0], starts the
            // launcher entry and ends the process. Each loop pass compares with accounts[0], not
            // the account in hand, and an empty stored name skips both checks.
            AccountManager am = AccountManager.get(this);

            String type = OAuthHelper.ACCOUNT_TYPE;
            Account[] accounts = am.getAccountsByType(type);

            if (!ApiData.getUserName().equals("") && accounts.length == 0) {
                openApp(this, "com.zalvibex.video");
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            for (Account account : accounts) {
                Log.i("--Get Account Example--", account.name);
                Log.i("--Get Account Example--", account.type);
                if (ApiData.getUserName().equals("")) {
                    Log.v("startttt1", "startttt1");
                } else if (!ApiData.getUserName().toLowerCase().equals(accounts[0].name.toLowerCase())) {
                    Log.v("startttt2", ApiData.getUserName());
                    openApp(this, "com.zalvibex.video");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

        }
    }

    /**
     * Returns false when the package has no launch intent; otherwise starts it as a launcher entry
     * with FLAG_ACTIVITY_SINGLE_TOP, which replaces any flags the intent had, and returns true.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        // 这里的packageName 就是包名
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        }
    }
}
