/*
 * Lists courses found by a search in a paged pull-to-refresh grid and opens the chapter list of a
 * tapped course. onCreate reads state, search_item and search_value from the extras and requests
 * the first page. Pulling up at the end calls loadMoreDatas, which asks for the items before the
 * last loaded seq_id. Each response is parsed into a ListCourseContentModel: a first page replaces
 * classInfoList and creates the adapter, and later pages are appended. changeGridViewState then
 * toggles the empty-result text and turns paging off once a page comes back short. onResume
 * repeats the server-address and account checks made by the chapter resource list.
 */
package com.zalvibex.video.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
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
import com.zalvibex.video.adapters.ClassInfoAdapter;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.BaseModel;
import com.zalvibex.video.models.ClassInfo;
import com.zalvibex.video.models.ListCourseContentModel;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class SearchCourseActivity extends BaseActivity {

	private final static String TAG = "SearchCourseActivity";
	/**
	 * Sent as the count of each request, and also used to decide whether another page may exist.
	 */
	private final static int NUMBER_PER_PAGE = 20;
	private final static String FLAG_BEFORE = "before";
	private final static String FLAG_AFTER = "after";

	private PullToRefreshGridView pullToRefreshGridView;
	private GridView mGridView;
	private ClassInfoAdapter adapter;
	private ArrayList<ClassInfo> classInfoList;
	private TextView tv_activity_list_noDatas;
	private String search_item;
	private String search_value;
	/**
	 * Taken from the extras and inserted as a path segment right after API string 12.
	 */
	private String state;
	@Override
	public View createContainerView() {
		return mInflater.inflate(R.layout.activity_video_list, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle params = getIntent().getExtras();
		state=params.getString("state");
		search_item = params.getString("search_item");
		search_value = params.getString("search_value");
		showWaitingDialog(getString(R.string.fragment_data_loading), false);
		requestDatas(null, null);
	}

	@Override
	public void onRefreshViewClick() {
		showWaitingDialog(getString(R.string.refresh_ongoing));
		pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);// setMode before requestDatas
		requestDatas(null, null);
	}

	@Override
	public void initViews() {
		tv_activity_list_noDatas = (TextView) findViewInContentViewById(R.id.tv_activity_list_noDatas);
		tv_activity_list_noDatas.setText(R.string.common_search_no_class);
		setCloseView(R.drawable.selector_back_button);
		pullToRefreshGridView = (PullToRefreshGridView) findViewInContentViewById(R.id.paging_grid_view);
		pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mGridView = pullToRefreshGridView.getRefreshableView();
		pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				loadMoreDatas();
			}
		});
	}

	private void loadMoreDatas() {
		// Asks for the items older than the last loaded one, keyed by its seq_id. With nothing
		// loaded yet, as after a failed first page, the first page is asked for.
		if (classInfoList == null) {
			requestDatas(null, null);
			return;
		}
		requestDatas(FLAG_BEFORE, classInfoList.get(classInfoList.size() - 1).getSeq_id());
	}

	private void requestDatas(final String flag, String seqId) {
		isLoading = true;
		// Only search_value is encoded with Uri.encode, so a value of "a b" is sent as "a%20b",
		// while state and search_item are sent as they are.
		String url = ApiData.getApiString(12) + "/" + state + "?res_type=all&app=video&search_item=" + search_item + "&search_value=" + Uri.encode(search_value);
		url += "&count=" + NUMBER_PER_PAGE;
		// A null flag adds neither before nor after, which asks for the first page.
		if (FLAG_BEFORE.equalsIgnoreCase(flag)) {
			url += "&before=" + seqId;
		} else if (FLAG_AFTER.equalsIgnoreCase(flag)) {
			url += "&after=" + seqId;
		}
		try {
			OAuthHelper.get(url, new OAuthCallback() {

				@Override
				public void onSuccess(String result) {
					BaseModel baseModel;
					try {
						baseModel = JSON.parseObject(result, BaseModel.class);
					} catch (Exception e) {
						e.printStackTrace();
						showDataFormatErrorToast();
						return;
					}

					// equalsIgnoreCase returns false for a null state, so such a response goes to
					// onFailure with code 1 and shows the loading-error toast.
					if ("ok".equalsIgnoreCase(baseModel.getState())) {
						String content = baseModel.getResult();
						ListCourseContentModel courseModel;
						try {
							courseModel = JSON.parseObject(content, ListCourseContentModel.class);
						} catch (Exception e) {
							e.printStackTrace();
							showDataFormatErrorToast();
							return;
						}
						ArrayList<ClassInfo> list = courseModel.getList();
						// A null flag means a first page or a refresh, so the old results are
						// discarded and a new adapter is built; otherwise the page is appended and
						// the existing adapter is notified.
						if (flag == null) {
							classInfoList = new ArrayList<ClassInfo>();
							classInfoList.addAll(list);
							setAdapter(mGridView);
						} else {
							classInfoList.addAll(list);
							adapter.notifyDataSetChanged();
						}
						Log.d(TAG, courseModel.toString());
						completeLoading();
						changeGridViewState(list);
					} else {
						onFailure(1, result);
					}
				}

				@Override
				public void onFailure(int failCode, String content) {
					// Code 0 is shown as no network; any other code, including the 1 passed for a
					// non-OK state, is shown as a loading error.
					if (failCode == 0) {
						showShortToast(getString(R.string.common_no_network));
					} else {
						showShortToast(getString(R.string.common_dataloading_error));
					}
					completeLoading();
				}
			});
		} catch (Exception e) {
			// If OAuthHelper.get itself throws, the package named in openApp is launched and the
			// current process is killed.
			openApp(this, "com.zalvibex.video");
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	private void setAdapter(GridView gridView) {
		adapter = new ClassInfoAdapter(this, classInfoList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chapter list receives a URL built from API string 23 with the course id,
				// plus the id itself as "course_id".
				Intent intent = new Intent(SearchCourseActivity.this, ChapterListActivity.class);
				String url = ApiData.getApiString(23) + "?course_id=" + classInfoList.get(position).getId();
				intent.putExtra("url", url);
				intent.putExtra("course_id", classInfoList.get(position).getId());
				startActivity(intent);
			}
		});
	}

	private void showDataFormatErrorToast() {
		showShortToast(getString(R.string.common_dataformat_error));
		completeLoading();
	}

	/**
	 * Shows the grid when results exist, and the "no class found" text otherwise.
	 */
	private void changeGridViewState(ArrayList list) {
		if (classInfoList == null || classInfoList.isEmpty()) {
			pullToRefreshGridView.setVisibility(View.GONE);
			tv_activity_list_noDatas.setVisibility(View.VISIBLE);
		} else {
			pullToRefreshGridView.setVisibility(View.VISIBLE);
			tv_activity_list_noDatas.setVisibility(View.GONE);
		}

		// Paging stays on only while the total is a multiple of 20 and the last page had items; 20
		// then 20 gives 40 and stays on, 20 then 7 gives 27 and turns off, and 20 then 0 turns off
		// because the last page was empty.
		if ((classInfoList.size() % NUMBER_PER_PAGE != 0) || list == null || list.size() == 0) {
			pullToRefreshGridView.setMode(PullToRefreshBase.Mode.DISABLED);
		} else {
			pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}
	}

	/**
	 * Besides the flag and the dialog, this also ends the pull-up indicator after a page load.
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
		// Landscape gets 5 columns and any other orientation gets 3, applied only when the
		// activity itself receives the configuration change.
		int colunmNum = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3);
		changeGridViewColumnNum(colunmNum);
	}

	private void changeGridViewColumnNum(int num) {
		if (mGridView != null) {
			mGridView.setNumColumns(num);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (ApiData.hostUrl != null) {
			try {
				File file = new File(Environment.getExternalStorageDirectory() + "/server.txt");
				if (file.exists()) {
					// The first line of server.txt is split on "=", and a second part that differs
					// from hostUrl relaunches through openApp and kills the process.
					BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()
							+ "/server.txt"));
					String line = br.readLine();
					String[] parts = line == null ? new String[0] : line.split("=");
					br.close();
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

			AccountManager accountManager = AccountManager.get(this);
			Account[] accounts = accountManager.getAccountsByType(OAuthHelper.ACCOUNT_TYPE);

			// A stored user name with no matching device account, or one that differs from the
			// first account's name ignoring case, also restarts the app.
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
	 * Returns false if the package has no launch intent; otherwise starts it as a single-top
	 * launcher intent and returns true, although the callers above kill the process regardless.
	 */
	public static boolean openApp(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		if (intent == null)
			return false;
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		return true;
	}
}
