/*
 * Lists downloaded videos read synchronously from the application's database manager, with no
 * network request and no paging. initDatas loads the list and rebuilds the container. updateDatas
 * refills the same list and either notifies an existing adapter or rebuilds the view. An empty
 * list shows a dialog whose button reports this fragment's type to the listener.
 */
package com.zalvibex.video.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalvibex.video.R;
import com.zalvibex.video.application.MyApplication;
import com.zalvibex.video.models.VideoInfo;

import java.util.ArrayList;

/**
 * Fragment for "我的"视频
 */
public class MyVideoFragment extends VideoListFragment {

	private static final String TAG = "MyVideoFragment";

	/**
	 * 创建一个MyVideoFragment
	 * 
	 * @return 创建好的MyVideoFragment
	 */
	public static MyVideoFragment newInstance() {
		return new MyVideoFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void initDatas() {
		getDownloadedVideo();
	}

	/**
	 * Left empty because all downloaded videos are loaded at once.
	 */
	@Override
	public void loadMoreDatas() {

	}

	/**
	 * 获取已下载的视频
	 */
	private void getDownloadedVideo() {
		isLoading = true;
		// Needs the fragment to be attached, since it reaches the database manager through the
		// activity's application.
		MyApplication app = (MyApplication) getActivity().getApplication();
		videoInfoList = app.mDbManager.getDownloadedVideoInfos();
		showGeneratedView(videoInfoList);
	}

	/**
	 * The view is built from the videoInfoList field, while the parameter only feeds
	 * changeGridViewState; every caller passes that same field.
	 */
	private void showGeneratedView(ArrayList list) {
		FrameLayout frameLayout = (FrameLayout) layoutView
				.findViewById(R.id.framelayout_common_container);
		frameLayout.removeAllViews();
		frameLayout.addView(generateViews(videoInfoList));
		completeLoading();
		// Grid state is updated only when a pull-to-refresh grid exists.
		if (pullToRefreshGridView != null) {
			changeGridViewState(list);
		}
	}

	@Override
	public View generateViews(ArrayList<VideoInfo> infos) {
		View contentView;
		// Null or empty lists get the dialog layout, with the button wired to the listener.
		if (infos == null || infos.size() <= 0) {
			contentView = inflater.inflate(R.layout.fragment_dialog, null,
					false);
			Button button = (Button) contentView.findViewById(R.id.btn_dialog);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onSwitchButtonClick(fragmentType);
				}
			});
		} else {
			contentView = super.generateViews(infos);
		}
		return contentView;
	}

	/**
	 * Clears and refills the existing list instead of replacing it, creating the list first if it
	 * is null.
	 */
	public void updateDatas() {
		MyApplication app = (MyApplication) getActivity().getApplication();
		if (videoInfoList == null)
			videoInfoList = new ArrayList<VideoInfo>();
		videoInfoList.clear();
		videoInfoList.addAll(app.mDbManager.getDownloadedVideoInfos());
		// With an adapter present the data is refreshed in place; otherwise the whole view is
		// generated.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		else
			showGeneratedView(videoInfoList);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the downloaded list every time the fragment resumes.
		refresh();
	}
}
