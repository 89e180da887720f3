/*
 * Builds a learning log from the server's recent-video response, with one section per day. The
 * callback parses two JSON layers: first a BaseModel envelope whose state must be "ok", then the
 * envelope's result string as a LearningLogModel. Each day becomes a CategoryContent in the
 * inherited categoryContents list, and showGeneratedViews renders the sections. setAdapter and
 * setTvMoreListener receive a section index into that same list. onResume calls refresh, so the
 * log is requested again each time the fragment resumes.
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
import com.zalvibex.video.models.LearningLogModel;

import java.util.ArrayList;

/**
 * 学习日志分类列表Fragment
 * <p>
 * Learning log as one section per day, built from the recent-video response; each section
 * links to a "more" list for that date.
 */
public class LearningLogFragment extends CategoryListFragment {

	private static final String TAG = "LearningLogFragment";
	/**
	 * 日志分类显示天数
	 */
	private static final int DAY_COUNT = 7;

	/**
	 * 创建一个LearningLogFragment
	 * 
	 * @return 创建好的LearningLogFragment
	 */
	public static LearningLogFragment newInstance() {
		return new LearningLogFragment();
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

	@Override
	public void requestDatas() {
		// Marks a load as in progress before the asynchronous request starts; the callback calls
		// completeLoading after showing sections, after an empty day list, and in onFailure.
		isLoading = true;
		getRecentVideo();
	}

	/**
	 * Left empty, so the notice text view keeps whatever the base class gives it.
	 */
	@Override
	public void setTvNoticeListener(TextView tv_notice) {

	}

	/**
	 * 获取最近的视频
	 */
	private void getRecentVideo() {
		String baseUrl = ApiData.getApiString(16);
		// With DAY_COUNT 7 the query becomes baseUrl + "?res_type=video&count=7".
		String url = baseUrl + "?res_type=video" + "&count=" + DAY_COUNT;
		try {
			 OAuthHelper.get(url, new OAuthCallback() {
			 @Override
			 public void onSuccess(String result) {
			
				 BaseModel baseModel;
				 try {
				 // A body that fastjson cannot parse shows the format-error toast and the
				 // data-error notice, and processing stops here.
				 baseModel = JSON.parseObject(result, BaseModel.class);
				 }  catch (Exception e) {
				 e.printStackTrace();
				 showDataFormatErrorToast();
				 showNoticeView(NOTICE_DATA_ERROR);
				 return;
				 }
				
				 // The state is compared ignoring case, so "OK" is also accepted; a null envelope
				 // falls through to the failure branch.
				 if (baseModel != null && "ok".equalsIgnoreCase(baseModel.getState())) {
				
				 String content = baseModel.getResult();
				 LearningLogModel videoModel;
				
				 try {
				 // The envelope's result is itself a JSON string, so it is parsed a second time
				 // into the day-grouped model.
				 videoModel = JSON.parseObject(content,
				 LearningLogModel.class);
				 } catch (Exception e) {
				 e.printStackTrace();
				 showDataFormatErrorToast();
				 showNoticeView(NOTICE_DATA_ERROR);
				 return;
				 }
				
				 Log.d(TAG, videoModel.toString());

				 // A fresh list is made on each response, so repeated refreshes replace the
				 // sections instead of adding to them.
				 categoryContents = new ArrayList<CategoryContent>();
				 ArrayList<LearningLogModel.DailyVideo> list = videoModel.getDate_list();
				 // No days in the response shows the dialog instead of any sections.
				 if (list == null || list.size() == 0) {
				 showDialog();
				 completeLoading();
				 return;
				 }
				 for (LearningLogModel.DailyVideo dailyVideo : list) {
				 // Each day's "more" link is keyed by that day's date, e.g.
				 // "?res_type=video&date=" followed by dailyVideo.date.
				 String url_more = ApiData
				 .getApiString(17)
				 + "?res_type=video"
				 + "&date=" + dailyVideo.date;
				 // The section title is the day's date, its items are that day's videos, and its
				 // state tag is "more".
				 categoryContents.add(new CategoryContent(dailyVideo.date, dailyVideo.list, url_more, "more"));
				 }
				
				 // Views are generated only after every day has been added, because rendering
				 // reads the finished categoryContents.
				 showGeneratedViews();
				 completeLoading();
				 } else {
				 // An empty body or a state other than "ok" (case ignored) is handled as failure
				 // code 1, so it shows the data-loading error rather than the no-network one.
				 onFailure(1, result);
				 }
				 }

				
				 @Override
				 public void onFailure(int failCode, String content) {
				 // Code 0 means no network and shows the network notice; every other code shows the data-error notice.
				 // Loading is completed either way.
				 if (failCode == 0) {
					 showShortToast(LearningLogFragment.this.getString(R.string.common_no_network));
				
					 showNoticeView(NOTICE_NETWORK_ERROR);
				 } else {
					 showShortToast(LearningLogFragment.this.getString(R.string.common_dataloading_error));
					 showNoticeView(NOTICE_DATA_ERROR);
				 }
				 completeLoading();
				 }
			 });
 
	} catch (Exception e) {
		openApp(getActivity(), "com.zalvibex.video");
		android.os.Process.killProcess(android.os.Process.myPid());
		} 
	}

	@Override
	public void setAdapter(GridView gridView, final int index, int itemCount) {
		// Each grid shows the videos of the section at index, and the caller's itemCount is handed
		// to the adapter unchanged.
		VideoInfoAdapter adapter = new VideoInfoAdapter(getActivity(),
				categoryContents.get(index).getVideoList());
		adapter.itemCount = itemCount;
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rapid repeat taps are ignored, so the content screen is not opened twice.
				if (isFastDoubleClick())
					return;
				Intent intent = new Intent(getActivity(),
						VideoContentActivity.class);
				// The list element is cast to Parcelable to travel as an Intent extra, so every
				// item in a section's list must be Parcelable or the tap throws
				// ClassCastException.
				intent.putExtra("videoInfo", (Parcelable) categoryContents.get(index)
						.getVideoList().get(position));
				startActivity(intent);
			}
		});
	}

	@Override
	public void setTvMoreListener(TextView tv_more, final int index) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						VideoListActivity.class);
				// Passes the per-day "more" URL built in getRecentVideo to the full list screen.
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
	 * 启动一个app
	 * 
	 * @param context
	 * @param packageName
	 *            要启动的应用的包名
	 * @return boolean 是否成功启动此应用
	 */
	public static boolean openApp(Context context, String packageName) {
		// Returns false when the package has no launch intent; otherwise it starts that intent and
		// returns true.
		PackageManager manager = context.getPackageManager();
		Intent i = manager.getLaunchIntentForPackage(packageName);
		if (i == null) {
			return false;
		}
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		// setFlags replaces any flags the launch intent already had with SINGLE_TOP alone.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(i);
		return true;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the log every time the fragment resumes.
		refresh();
	}
}
