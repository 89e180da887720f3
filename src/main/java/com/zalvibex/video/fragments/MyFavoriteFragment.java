/*
 * Pages through the user's favourite videos, 20 per request. initDatas asks for the newest page
 * with no cursor, and loadMoreDatas asks for items before the seq_id of the last loaded video.
 * videoInfoList doubles as a first-load marker: while it is null, a response builds the whole
 * view, and once it is set, later responses change the list in place and notify the adapter. An
 * empty favourites list is shown as a dialog whose button hands control to the listener. onResume
 * calls refresh, so the list is requested again each time the fragment resumes.
 */
package com.zalvibex.video.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.video.R;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.BaseModel;
import com.zalvibex.video.models.ListVideoContentModel;
import com.zalvibex.video.models.VideoInfo;

import java.util.ArrayList;

/**
 * "我的"收藏列表Fragment
 */
public class MyFavoriteFragment extends VideoListFragment {

	private static final String TAG = "MyFavoriteFragment";

	/**
	 * 创建一个MyFavoriteFragment
	 * 
	 * @return 创建好的MyFavoriteFragment
	 */
	public static MyFavoriteFragment newInstance() {
		return new MyFavoriteFragment();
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

	/**
	 * 请求第一页数据
	 */
	@Override
	public void initDatas() {
		getFavouiteVideo(null, null);
	}

	/**
	 * 加载更多的数据
	 */
	@Override
	public void loadMoreDatas() {
		// The last loaded video's seq_id is the paging cursor, so this needs a non-null, non-empty
		// videoInfoList.
		getFavouiteVideo("before",
				videoInfoList.get(videoInfoList.size() - 1).getSeq_id());
	}

	/**
	 * 请求数据
	 * 
	 * @param flag
	 *            请求的类别 before请求更多 after向后加载
	 * @param seqId
	 *            请求的序列
	 */
	private void getFavouiteVideo(final String flag, final String seqId) {

		isLoading = true;
		// Example: the first page requests base + "?res_type=video&count=20", and loading more
		// appends "&before=" plus the cursor.
		String favouriteUrl = ApiData.getApiString(13)
				+ "?res_type=video" + "&count=20";
		Log.d(TAG, "" + favouriteUrl);
		// A null flag matches neither branch, because equalsIgnoreCase(null) is false, so the
		// newest page is fetched.
		if ("before".equalsIgnoreCase(flag)) {
			favouriteUrl += "&before=" + seqId;
		}
		if ("after".equalsIgnoreCase(flag)) {
			favouriteUrl += "&after=" + seqId;
		}
		OAuthHelper.get(favouriteUrl, new OAuthCallback() {
			@Override
			public void onSuccess(String result) {

				BaseModel baseModel;
				try {
					baseModel = JSON.parseObject(result, BaseModel.class);
				} catch (Exception e) {
					e.printStackTrace();
					showDataFormatErrorToast();
					// The error notice replaces the content only on the first load; on later loads
					// the current list stays visible.
					if (isFirstLoading()) {
						showNoticeView(NOTICE_DATA_ERROR);
					}
					return;
				}

				if (baseModel != null && "ok".equalsIgnoreCase(baseModel.getState())) {

					String content = baseModel.getResult();
					ListVideoContentModel videoModel;

					try {
						videoModel = JSON.parseObject(content,
								ListVideoContentModel.class);
					} catch (Exception e) {
						e.printStackTrace();
						showDataFormatErrorToast();
						if (isFirstLoading()) {
							showNoticeView(NOTICE_DATA_ERROR);
						}
						return;
					}

					Log.d(TAG, "myFavouitVideo:" + content);
					ArrayList<VideoInfo> list = videoModel.getList();

					if (isFirstLoading()) {
						/* 如果是第一次加载数据 */
						if (list == null || list.size() == 0) {
							// An empty first page leaves videoInfoList null, so generateViews
							// shows the empty dialog and the next response is again treated as a
							// first load.
							frameLayout.addView(generateViews(videoInfoList));
							completeLoading();
							return;
						}
						videoInfoList = new ArrayList<VideoInfo>();
						videoInfoList.addAll(list);
						// Old content is removed before the grid is added, so the container holds
						// a single child.
						frameLayout.removeAllViews();
						frameLayout.addView(generateViews(videoInfoList));

					} else {
						/* 非第一次加载数据 */
						if (list == null || list.size() == 0) {
							/*  对于list为空，直接返回 */
							if (flag == null)
								videoInfoList.clear();
							// An empty page after a refresh (flag null) clears the list; an empty
							// "before" page leaves the list as it was.
							adapter.notifyDataSetChanged();
							completeLoading();
							return;
						}
						if (list != null) {
							/* 刷新时先清空原有数据，再追加新数据 */
							if (flag == null)
								videoInfoList.clear();
							// A refresh replaces the contents, while a "before" page appends the
							// older items after the existing ones.
							videoInfoList.addAll(list);
							adapter.notifyDataSetChanged();
						}

					}

					Log.d(TAG, videoModel.toString());

					completeLoading();
					// Receives only this page's items, not the whole list.
					changeGridViewState(list);

				} else {
					// A null envelope or a state other than "ok" is reported as failure code 1.
					onFailure(1, result);
				}
			}

			@Override
			public void onFailure(int failCode, String content) {
				// Code 0 shows the no-network notice; every other code shows the data-error
				// notice. Both paths end the load.
				if (failCode == 0) {
					showShortToast(MyFavoriteFragment.this
							.getString(R.string.common_no_network));
					showNoticeView(NOTICE_NETWORK_ERROR);
				} else {
					showShortToast(MyFavoriteFragment.this
							.getString(R.string.common_dataloading_error));
					showNoticeView(NOTICE_DATA_ERROR);
				}
				completeLoading();
			}
		});
	}

	/**
	 * 
	 * @return 是否第一次加载数据
	 */
	private boolean isFirstLoading() {
		// videoInfoList is set on the first non-empty page and this class never sets it back to
		// null.
		return videoInfoList == null;
	}

	@Override
	public View generateViews(ArrayList<VideoInfo> infos) {
		View contentView;
		// A null or empty list gets the no-favourites dialog instead of the grid.
		if (infos == null || infos.size() <= 0) {
			/* 如果收藏夹为空，显示没有收藏的提示 */
			contentView = inflater.inflate(R.layout.fragment_dialog, null,
					false);
			Button button = (Button) contentView.findViewById(R.id.btn_dialog);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button reports this fragment's type to the listener.
					mListener.onSwitchButtonClick(fragmentType);
				}
			});
			((TextView) contentView.findViewById(R.id.tv_dialog_01))
					.setText(R.string.fragmnet_favorite_novideo);
			((TextView) contentView.findViewById(R.id.tv_dialog_02))
					.setText(R.string.fragmnet_favorite_suggest);
		} else {
			/* 如果收藏夹非空，显示收藏的视频列表 */
			contentView = super.generateViews(infos);
		}
		return contentView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reloads the favourites every time the fragment resumes.
		refresh();
	}
}
