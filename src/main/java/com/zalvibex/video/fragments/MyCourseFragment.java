/*
 * Shows the user's courses in two sections built from a single request: ongoing courses under the
 * teach label, then finished courses under the join label. The response is parsed in two JSON
 * layers: a BaseModel envelope whose state must be "ok", then its result string as a
 * CourseVideoModel. The section order in categoryContents is fixed, so index 0 is always ongoing
 * and index 1 is finished; setAdapter and setTvMoreListener rely on these indexes. Tapping a
 * course opens its chapter list, and the "more" label opens the full class list for that section.
 */
package com.zalvibex.video.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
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
import com.zalvibex.video.activities.ChapterListActivity;
import com.zalvibex.video.activities.ClassListActivity;
import com.zalvibex.video.adapters.ClassInfoAdapter;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.BaseModel;
import com.zalvibex.video.models.CategoryContent;
import com.zalvibex.video.models.ClassInfo;
import com.zalvibex.video.models.CourseVideoModel;

import java.util.ArrayList;

/**
 * "我的"课程分类列表Fragment
 * <p>
 * "My" courses as exactly two sections: ongoing courses under the teach label, then finished
 * courses under the join label.
 */
public class MyCourseFragment extends CategoryListFragment {

	private static final String TAG = "MyCourseFragment";

	/**
	 * 创建一个MyCourseFragment
	 * 
	 * @return 创建好的MyCourseFragment
	 */
	public static MyCourseFragment newInstance() {
		return new MyCourseFragment();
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
		isLoading = true;
		getMyCourse();
	}

	@Override
	public void setTvNoticeListener(TextView tv_notice) {
		// Replaces the notice text with the no-class message.
		tv_notice.setText(getString(R.string.common_no_class));
	}

	/**
	 * 获取我的课程
	 */
	private void getMyCourse() {
		String baseUrl = ApiData.getApiString(12);
		// The query becomes baseUrl + "?res_type=all&app=video".
		String url = baseUrl + "?res_type=" + "all" + "&app="
				+ "video";
		try {
			OAuthHelper.get(url, new OAuthCallback() {
				@Override
				public void onSuccess(String result) {

					BaseModel baseModel;
					try {
						// An unparseable body shows the format-error toast and the data-error
						// notice, then returns.
						baseModel = JSON.parseObject(result, BaseModel.class);
					} catch (Exception e) {
						e.printStackTrace();
						showDataFormatErrorToast();
						showNoticeView(NOTICE_DATA_ERROR);
						return;
					}

					// The state is matched ignoring case; a null envelope goes to the failure
					// branch.
					if (baseModel != null && "ok".equalsIgnoreCase(baseModel.getState())) {

						String content = baseModel.getResult();
						CourseVideoModel videoModel;

						try {
							// The result field holds another JSON string, which is parsed into the
							// ongoing and finished groups.
							videoModel = JSON.parseObject(content,
									CourseVideoModel.class);
						} catch (Exception e) {
							e.printStackTrace();
							showDataFormatErrorToast();
							showNoticeView(NOTICE_DATA_ERROR);
							return;
						}

						Log.d(TAG, videoModel.toString());

						// The list is rebuilt on every success so that sections from an earlier
						// load are not kept.
						categoryContents = new ArrayList<CategoryContent>();
						// Each section gets its own "more" URL from ApiData; the list screen
						// receives it unchanged.
						String url_more1 = ApiData
								.getApiString(27);
						// The first section pairs the teach label with the ongoing course list and
						// the state tag "teach".
						categoryContents.add(new CategoryContent(
								getString(R.string.course_teach), videoModel
										.getOngoing().getList(), url_more1,
								"teach"));

						String url_more2 = ApiData
								.getApiString(28);
						// The second section pairs the join label with the finished course list
						// and the state tag "join".
						categoryContents.add(new CategoryContent(
								getString(R.string.course_join), videoModel
										.getFinished().getList(), url_more2,
								"join"));

						// Both sections must be in place before the views are generated, because
						// rendering iterates categoryContents.
						showGeneratedViews();

						completeLoading();

					} else {
						// An empty body or a state other than "ok" is handled as failure code 1,
						// which shows the data-loading error and notice 2.
						onFailure(1, result);
					}
				}

				@Override
				public void onFailure(int failCode, String content) {
					// Code 0 shows the no-network toast and notice; any other code shows the
					// data-loading error. Both paths end the load.
					if (failCode == 0) {
						showShortToast(MyCourseFragment.this
								.getString(R.string.common_no_network));
						showNoticeView(NOTICE_NETWORK_ERROR);
					} else {
						showShortToast(MyCourseFragment.this
								.getString(R.string.common_dataloading_error));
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
		// The section's list is shown through ClassInfoAdapter, so its elements are course records
		// rather than videos.
		ClassInfoAdapter adapter = new ClassInfoAdapter(getActivity(),
				categoryContents.get(index).getVideoList());
		adapter.itemCount = itemCount;
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Quick repeated taps are dropped so the chapter list does not open twice.
				if (isFastDoubleClick())
					return;
				Intent intent = new Intent(getActivity(),
						ChapterListActivity.class);
				// The cast requires every element in a section's list to be a ClassInfo.
				ClassInfo classInfo = (ClassInfo) categoryContents.get(index)
						.getVideoList().get(position);
				// Example: a course with id 42 gives the chapter URL base + "?course_id=42"; the
				// id is also passed as a separate extra.
				String url = ApiData.getApiString(23)
						+ "?course_id=" + classInfo.getId();
				intent.putExtra("url", url);
				intent.putExtra("course_id", classInfo.getId());
				startActivity(intent);
			}
		});
	}

	@Override
	public void setTvMoreListener(TextView tv_more, final int index) {
		// The label text is replaced with the course-specific "more" string.
		tv_more.setText(getString(R.string.fragment_course_more));
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						ClassListActivity.class);
				intent.putExtra("url", categoryContents.get(index).getUrl());
				// Forwards the section's state tag, "teach" or "join", so the list screen knows
				// which group it is showing.
				intent.putExtra("state", categoryContents.get(index).getState());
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
		// Returns false if the package has no launch intent; otherwise it sets the launcher
		// category and SINGLE_TOP, which replaces any existing flags, then starts the intent and
		// returns true.
		PackageManager manager = context.getPackageManager();
		Intent i = manager.getLaunchIntentForPackage(packageName);
		if (i == null) {
			return false;
		}
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(i);
		return true;
	}
}
