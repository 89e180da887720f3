/*
 * Shows a paged grid of classes, fetched from the URL passed in the "url" extra, and opens
 * ChapterListActivity for a tapped class. requestDatas builds each page query. A null flag starts
 * over with a new list and adapter, while FLAG_BEFORE with the last item's seq_id appends the page
 * the server returns before that id. changeGridViewState then switches between the grid and the
 * empty-text view, and decides whether pull-up paging stays on. A search dialog passes a name or
 * id query to SearchCourseActivity. onResume restarts the app when the server file or the
 * signed-in account no longer matches ApiData.
 */
package com.zalvibex.video.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class ClassListActivity extends BaseActivity {

	private static final String TAG = "ClassListActivity";
	/**
	 * Each flag makes requestDatas add the matching paging parameter, carrying a seq_id as its
	 * value.
	 */
	private static final String FLAG_AFTER = "after";
	private static final String FLAG_BEFORE = "before";
	/**
	 * Sent as count on every request, and reused by changeGridViewState to judge whether another
	 * page may exist.
	 */
	private static final int NUMBER_PER_PAGE = 20;

	private String baseUrl;
	private String state;
	private GridView mGridView;
	/**
	 * Null until the first successful page. A fresh load replaces this list rather than clearing
	 * it, so setAdapter must build a new adapter each time.
	 */
	private ArrayList<ClassInfo> classInfoList;
	private ClassInfoAdapter adapter;
	private PullToRefreshGridView pullToRefreshGridView;

	private TextView tv_activity_list_noDatas;
	/**
	 * Tells the search screen which field to query, either "name" or "id"; searchCourse resets it
	 * to "name" whenever the dialog opens.
	 */
	String search_item = "name";

	@Override
	public View createContainerView() {
		return mInflater.inflate(R.layout.activity_video_list, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		baseUrl = bundle.getString("url");
		// state is not used for loading; it is only forwarded to the search screen.
		state = bundle.getString("state");

		showWaitingDialog(getString(R.string.fragment_data_loading), false);
		requestDatas(null, null);
	}

	@Override
	public void onSearchCourseClick() {
		searchCourse();
	}

	@Override
	public void onRefreshViewClick() {
		showWaitingDialog(getString(R.string.refresh_ongoing));
		// Refresh turns pull-up paging back on, since changeGridViewState may have disabled it
		// after a short page.
		pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		requestDatas(null, null);
	}

	@Override
	public void initViews() {
		mSearchCourseView.setVisibility(View.VISIBLE);
		tv_activity_list_noDatas = (TextView) findViewInContentViewById(R.id.tv_activity_list_noDatas);
		tv_activity_list_noDatas.setText(R.string.common_no_class);
		setCloseView(R.drawable.selector_back_button);
		pullToRefreshGridView = (PullToRefreshGridView) findViewInContentViewById(R.id.paging_grid_view);
		pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mGridView = pullToRefreshGridView.getRefreshableView();

		pullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					// Only PULL_FROM_END or DISABLED is ever set, so pull-down never fires and
					// this stays empty.
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						loadMoreDatas();
					}
				});
	}

	private void loadMoreDatas() {
		// With nothing loaded yet, as after a failed first page, the first page is asked for.
		if (classInfoList == null) {
			requestDatas(null, null);
			return;
		}
		// The last loaded item's seq_id is the cursor; with 20 items loaded, that is the item at
		// index 19.
		requestDatas(FLAG_BEFORE,
				classInfoList.get(classInfoList.size() - 1).getSeq_id());
	}

	private void requestDatas(final String flag, String seqId) {
		isLoading = true;
		String relativeUrl = baseUrl;
		relativeUrl += "?res_type=all&app=video";
		relativeUrl += "&count=" + NUMBER_PER_PAGE;
		// A null flag matches neither branch, giving just
		// "baseUrl?res_type=all&app=video&count=20".
		if (FLAG_BEFORE.equalsIgnoreCase(flag)) {
			relativeUrl += "&before=" + seqId;
		} else if (FLAG_AFTER.equalsIgnoreCase(flag)) {
			relativeUrl += "&after=" + seqId;
		}

		try {
			OAuthHelper.get(relativeUrl, new OAuthCallback() {

				@Override
				public void onSuccess(String result) {
					// A parse failure in either layer shows a format toast and ends loading,
					// leaving the current list and grid unchanged.
					BaseModel baseModel = null;
					try {
						baseModel = JSON.parseObject(result, BaseModel.class);
					} catch (Exception e) {
						e.printStackTrace();
						showDataFormatErrorToast();
						return;
					}
					if ("ok".equalsIgnoreCase(baseModel
							.getState())) {
						String content = baseModel.getResult();
						ListCourseContentModel courseModel = null;
						try {
							courseModel = JSON.parseObject(content,
									ListCourseContentModel.class);
						} catch (Exception e) {
							e.printStackTrace();
							showDataFormatErrorToast();
							return;
						}
						ArrayList<ClassInfo> list = courseModel.getList();

						// A null flag means a first load or refresh, so a new list and adapter
						// replace the old ones. Any other flag appends to the existing list, which
						// loadMoreDatas guarantees is non-null.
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
						// Receives only this page's items, so an empty response can switch off
						// paging even when earlier pages filled the grid.
						changeGridViewState(list);
					} else {
						// A non-ok state is reported with failure code 1, which shows the generic
						// loading-error toast.
						this.onFailure(1, result);
					}
				}

				@Override
				public void onFailure(int failCode, String content) {
					// Code 0 is treated as no network; any other code gets the generic error
					// toast.
					if (failCode == 0) {
						showShortToast(getString(R.string.common_no_network));
					} else {
						showShortToast(getString(R.string.common_dataloading_error));
					}
					completeLoading();
				}
			});
		} catch (Exception e1) {
			// If OAuthHelper.get itself throws, the app is relaunched and this process is ended
			// instead of showing an error.
			openApp(this, "com.zalvibex.video");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private void setAdapter(GridView gridView) {
		adapter = new ClassInfoAdapter(ClassListActivity.this, classInfoList);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ClassListActivity.this,
						ChapterListActivity.class);
				// Both the built URL and the raw course id are passed to the chapter screen.
				String apiUrl = ApiData.getApiString(23)
						+ "?course_id="
						+ classInfoList.get(position).getId();
				intent.putExtra("url", apiUrl);
				intent.putExtra("course_id", classInfoList.get(position)
						.getId());
				startActivity(intent);
			}
		});
	}

	private void showDataFormatErrorToast() {
		showShortToast(getString(R.string.common_dataformat_error));
		completeLoading();
	}

	/**
	 * Paging stays on only when the total is a multiple of 20 and this page was not empty. For
	 * example, 40 items after a full page keeps pull-up; 35 items means a short page and disables
	 * it; an empty page on 40 items disables it too.
	 */
	private void changeGridViewState(ArrayList list) {
		if (classInfoList == null || classInfoList.isEmpty()) {
			pullToRefreshGridView.setVisibility(View.GONE);
			tv_activity_list_noDatas.setVisibility(View.VISIBLE);
		} else {
			pullToRefreshGridView.setVisibility(View.VISIBLE);
			tv_activity_list_noDatas.setVisibility(View.GONE);
		}

		if (classInfoList.size() % NUMBER_PER_PAGE == 0 && list != null
				&& list.size() != 0) {
			pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		} else {
			pullToRefreshGridView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
	}

	private void completeLoading() {
		isLoading = false;
		cancelWaitingDialog();
		// The widget is null until initViews assigns it.
		if (pullToRefreshGridView != null) {
			pullToRefreshGridView.onRefreshComplete();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Portrait gets 3 columns and landscape 5; this method is the only place in the class that
		// sets the column count.
		int colunmNum = 3;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			colunmNum = 5;
		}
		changeGridViewColumnNum(colunmNum);
	}

	private void changeGridViewColumnNum(int num) {
		if (mGridView != null) {
			mGridView.setNumColumns(num);
		}
	}

	private void searchCourse() {
		View alert_view = LayoutInflater.from(this).inflate(
				R.layout.dialog_alert_search_course, null);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		final AlertDialog alertDialog = ad.create();
		// The window behind the dialog is dimmed to 0.7, and the custom view is set with no
		// padding.
		alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
		params.dimAmount = 0.7f;
		alertDialog.getWindow().setAttributes(params);
		alertDialog.setView(alert_view, 0, 0, 0, 0);
		alertDialog.show();

		final RadioGroup radioCodeType = (RadioGroup) alert_view
				.findViewById(R.id.radioCodeType);
		final RadioButton radioCourseName = (RadioButton) alert_view
				.findViewById(R.id.radioCourseName);
		// Every opening starts as a name search with a text keyboard, which matches the
		// search_item reset below.
		radioCourseName.setChecked(true);
		final EditText inputID = (EditText) alert_view
				.findViewById(R.id.edittext_course_id);

		inputID.setInputType(InputType.TYPE_CLASS_TEXT);
		search_item = "name";
		radioCodeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Switching the search type clears the input and swaps the hint and keyboard; an
				// id search gets a numeric keyboard.
				switch (checkedId) {
				case R.id.radioCourseName:
					inputID.setHint(R.string.edittext_course_name_hint);
					inputID.setText("");
					inputID.setInputType(InputType.TYPE_CLASS_TEXT);
					search_item = "name";
					break;
				case R.id.radioCourseID:
					inputID.setHint(R.string.edittext_course_id_hint);
					inputID.setText("");
					inputID.setInputType(InputType.TYPE_CLASS_NUMBER);
					search_item = "id";
					break;

				default:
					break;
				}

			}

		});

		Button button_confirm = (Button) alert_view
				.findViewById(R.id.button_confirm);
		button_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input does nothing. Otherwise the search starts, and the dialog is not
				// closed.
				if (!inputID.getText().toString().equals("")) {
					Intent intent = new Intent(ClassListActivity.this,
							SearchCourseActivity.class);
					intent.putExtra("state", state);
					intent.putExtra("search_item", search_item);
					intent.putExtra("search_value",inputID.getText().toString());
					startActivity(intent);
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restart the app when the configured server or the signed-in account has changed
		if (ApiData.hostUrl != null) {

			BufferedReader br;
			try {
				File file = new File(Environment.getExternalStorageDirectory()
						+ "/server.txt");
				if (file.exists()) {
					// As in ChapterListActivity, only the text after the first '=' on the first
					// line is compared with ApiData.hostUrl; a missing file or a line without '='
					// leaves the app running.
					br = new BufferedReader(new FileReader(
							Environment.getExternalStorageDirectory()
									+ "/server.txt"));
					String line = br.readLine();
					br.close();
					String[] parts = line == null ? new String[0] : line.split("=");
					Log.v("@@@@@@real", ApiData.hostUrl);
					if (parts.length > 1 && !ApiData.hostUrl.equals(parts[1])) {
						Log.v("&&&&&&&real", "&&&&&&&");
						openApp(this, "com.zalvibex.video");
						android.os.Process.killProcess(android.os.Process
								.myPid());
						Log.v("*******real", "*******");
					} else
						Log.v("$$$$$real", "$$$$$");
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Account[] accounts = AccountManager.get(this).getAccountsByType(
					OAuthHelper.ACCOUNT_TYPE);
			// A remembered user with no account of OAuthHelper.ACCOUNT_TYPE, or a user whose name
			// differs from the first account's name ignoring case, restarts the app.
			if (!ApiData.getUserName().equals("") && accounts.length == 0) {
				openApp(this, "com.zalvibex.video");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			for (final Account account : accounts) {
				Log.i("--Get Account Example--", account.name);
				Log.i("--Get Account Example--", account.type);
				if (ApiData.getUserName().equals("")) {
					Log.v("startttt1", "startttt1");
				} else if (!ApiData.getUserName().toLowerCase()
						.equals(accounts[0].name.toLowerCase())) {
					Log.v("startttt2", ApiData.getUserName());
					openApp(this, "com.zalvibex.video");
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
	}

	/**
	 * The launch intent is started with CATEGORY_LAUNCHER and only FLAG_ACTIVITY_SINGLE_TOP set.
	 * The method returns false when the package cannot be launched.
	 */
	public static boolean openApp(Context context, String packagename) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(packagename);
		if (intent == null) {
			return false;
		}
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		return true;
	}
}
