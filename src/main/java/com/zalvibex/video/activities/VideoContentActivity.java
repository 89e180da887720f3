/*
 * Shows the detail screen for one video and plays it, either in a VideoView or, for the "youtube"
 * type, in a YouTube player fragment. initDownloadBtn loads the detail model from the local
 * database when a downloaded copy exists, and from the network through getVideoDetail otherwise.
 * Both sources post MSG_SET_VIDEO_URL to mHandler, with arg1 telling them apart. The handler fills
 * the views, picks a playback file and starts the chosen player. The same handler drives the
 * one-second progress ticks and the delayed hiding of the controls. The playback position is saved
 * per URL in the "currPos" preferences on pause and restored on resume. View counts and
 * learning-log entries whose upload fails are written to local files, read back and resent with
 * the next upload.
 */
package com.zalvibex.video.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.course.util.StringUtils;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.video.R;
import com.zalvibex.video.adapters.VideoInfoAdapter;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.ListVideoContentModel;
import com.zalvibex.video.models.VideoContentModel;
import com.zalvibex.video.models.VideoInfo;
import com.zalvibex.video.services.download.DownloadRecord;
import com.zalvibex.video.utils.FileUtils;
import com.zalvibex.video.utils.LearningLog;
import com.zalvibex.video.utils.ToastUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnInitializedListener so this activity can be passed as the callback to the YouTube
 * fragment's initialize call in playYoutubeVideo.
 */
public class VideoContentActivity extends BaseActivity implements YouTubePlayer.OnInitializedListener {
	private static final String TAG = "VideoContentActivity";
	/**
	 * Read from the "videoInfo" intent extra in onCreate; its id keys every server request,
	 * database lookup and LearningLog entry on this screen.
	 */
	private VideoInfo videoInfo;
	private Button mPlayOrPauseButton;
	private Button mCollectButton;
	private TextView mVideoDetailTextView;
	private TextView mVideoTitleTextView;
	private SeekBar mVideoSeekBar;
	private Button mDownloadButton;
	private Button mFullButton;
	private Button mMuteButton;

	private VideoInfoAdapter adapter;

	/**
	 * Stays null until the first MSG_SET_VIDEO_URL is handled; the resolution popups, the download
	 * listener and favorite all dereference it.
	 */
	private VideoContentModel mVideoDetailInfo;
	private View mVideoControlView;
	private View mVideoFrameLayout;
	private VideoView mVideoView;

	private ViewStub mYoutubeStub;

	private YouTubePlayerFragment youTubePlayerFragment;
	private ProgressBar mLoadingProgressBar;

	private ImageView logoView;

	private TextView mCurrTimeView;
	private TextView mDownloadCountView;
	private TextView mViewCountView;
	private TextView mDurationView;
	private TextView mPublicDate;
	private ImageButton mPlayVideoButton;
	private ImageView mPlayVideoThumb;
	private boolean full;
	 /**
	  * Holds one of the three STATUS_ constants and decides what a click on mDownloadButton does:
	  * start a download, delete the local file, or nothing while a download is running.
	  */
	 private int mDownloadStatus = STATUS_UN_DOWNLOAD;
	private static final int STATUS_DOWNLOADING = 102;
	private static final int STATUS_DOWNLOAD_COMPLETE = 103;
	private static final int STATUS_UN_DOWNLOAD = 104;
	// 1080p 720p 480p 360p
	private Button mCurrDpi;
	/**
	 * For MSG_SET_VIDEO_URL, arg1 is MSG_ARG1_FROM_NET or MSG_ARG1_FROM_LOCAL, and arg2 carries
	 * the numeric video id in the local case.
	 */
	private final static int MSG_SET_VIDEO_URL = 10;
	private final static int MSG_GET_VIDEO_DETAIL_INFO_FAIL = 13;
	private final static int MSG_GONE_CONTROL_VIEW = 11;
	private final static int MSG_SHOW_PROGRESS = 12;
	/**
	 * Delay in milliseconds before MSG_GONE_CONTROL_VIEW hides the control bar.
	 */
	private final static int GONE_CONTROL_VIEW_TIME = 5000;
	private final static int MSG_ARG1_FROM_NET = 100;
	private static final int MSG_ARG1_FROM_LOCAL = 101;
	/**
	 * Position in milliseconds. Each progress tick updates it, onPause stores it, a play tap or a
	 * resolution change seeks to it, and a completed video resets it to 0.
	 */
	private int mCurrPosition = 0;// 当前播放位置
	 private Dialog mErrorDialog;
	/**
	 * Created while the activity is constructed on the main thread, so messages sent from network
	 * callbacks run their view updates on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == MSG_GET_VIDEO_DETAIL_INFO_FAIL) {
				ToastUtil.show(VideoContentActivity.this, R.string.loading_video_error);
				cancelWaitingDialog();
				showErrorDialog();
			} else if (msg.what == MSG_SET_VIDEO_URL) {
				// msg.obj is the VideoContentModel built either by getVideoDetail from the server
				// response or by initDownloadBtn from the database.
				VideoContentModel detailVideoContentModel = (VideoContentModel) msg.obj;

				mVideoDetailTextView.setText(StringUtils.delHTMLTag(detailVideoContentModel.description));
				// getTitleStr joins name, author and institution with "|", and the result is shown
				// both in the title bar and in the detail title.
				String titleStr = getTitleStr(detailVideoContentModel); 
				setTitleView(titleStr);
				mVideoTitleTextView.setText(titleStr);
				mPublicDate.setText(getResources().getString(R.string.public_date, detailVideoContentModel.publication_date));
				mVideoDetailInfo = detailVideoContentModel;
				// A non-zero favorite_id means the video is already a favorite. The button text
				// set here is what mCollectListener later compares to decide between adding and
				// removing.
				if (mVideoDetailInfo.favorite_id != 0) {
					mCollectButton.setText(R.string.has_favorited);
				}

				if (detailVideoContentModel.tag != null && detailVideoContentModel.tag.size() > 0) {
					setTags(detailVideoContentModel.tag);
					// The click listener reads mVideoDetailInfo.tag at click time, so a grid
					// position maps to the tag list of the most recently handled model.
					mTagsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Intent intent = new Intent(VideoContentActivity.this, VideoListActivity.class);
							// Opens the list screen with a search URL built from API 26 plus the
							// clicked tag, and passes the tag itself as the search key.
							intent.putExtra("url", ApiData.getApiString(26) + "?search=" + mVideoDetailInfo.tag.get(position));
							intent.putExtra("search_key_str", mVideoDetailInfo.tag.get(position));
							intent.putExtra("boolean", true);
							startActivity(intent);
						}
					});
				}
				// recommend is a JSON string that fastjson parses into ListVideoContentModel. Its
				// list is copied into videoInfoList, which the chapter grid's click listener
				// indexes by position.
				if (detailVideoContentModel.getRecommend() != null) {
					ListVideoContentModel listVideoContentModel;

					try {
						listVideoContentModel = JSON.parseObject(detailVideoContentModel.getRecommend(), ListVideoContentModel.class);

					} catch (Exception e) {
						e.printStackTrace();
						// A recommend list that fails to parse shows no recommendations; the
						// counts, the waiting dialog and the video path are still seen to below.
						listVideoContentModel = null;
					}

					ArrayList<VideoInfo> videoInfoListTemp = listVideoContentModel == null ? new ArrayList<VideoInfo>() : listVideoContentModel.getList();
					videoInfoList = new ArrayList<VideoInfo>();
					videoInfoList.addAll(videoInfoListTemp);

					adapter = new VideoInfoAdapter(VideoContentActivity.this, videoInfoList);
					mChapterGridView.setAdapter(adapter);
					// mScrollView is assigned at the end of onCreate, and this message runs only
					// after onCreate returns, so it is not null here.
					mScrollView.smoothScrollTo(0, 0);
				}
				setDownloadAndViewCount(detailVideoContentModel.downloads, detailVideoContentModel.views);
				cancelWaitingDialog();

				// The path stays empty when the network copy is still downloading.
				// mPlayVideoButtonListener returns without playing when the URL is empty.
				int videoInfoId = 0;
				String videoSavePath = "";
				if (MSG_ARG1_FROM_LOCAL == msg.arg1) {
					mDownloadButton.setText(R.string.delete);
					mDownloadDpiBtn.setEnabled(false);
					videoInfoId = msg.arg2;
					videoSavePath = mApp.mDbManager.getDownloadedVideoFile(Integer.toString(videoInfoId));
					videoSavePath = "file://" + videoSavePath;
				} else if (MSG_ARG1_FROM_NET == msg.arg1) {
					if (STATUS_DOWNLOADING == mDownloadStatus) {
						mDownloadButton.setText(R.string.downloading);
						mDownloadButton.setEnabled(false);
						mDownloadDpiBtn.setEnabled(false);
					} else {
						// The lowest available resolution wins. For example, a model with only
						// 720p and 1080p plays the 720p file, and the button reads the download
						// label with "720p". setDownloadBtnText also resets the status to
						// STATUS_UN_DOWNLOAD.
						if (detailVideoContentModel.video._360p != null) {
							videoSavePath = detailVideoContentModel.video._360p.file;
							setDownloadBtnText("360p");
						} else if (detailVideoContentModel.video._480p != null) {
							videoSavePath = detailVideoContentModel.video._480p.file;
							setDownloadBtnText("480p");
						} else if (detailVideoContentModel.video._720p != null) {
							videoSavePath = detailVideoContentModel.video._720p.file;
							setDownloadBtnText("720p");
						} else if (detailVideoContentModel.video._1080p != null) {
							videoSavePath = detailVideoContentModel.video._1080p.file;
							setDownloadBtnText("1080p");
						}
					}
				}

				// For a YouTube video the fragment plays it by id, so the chosen path is unused
				// and downloading is disabled.
				if ("youtube".equalsIgnoreCase(detailVideoContentModel.type)) {
					playYoutubeVideo();
					mDownloadButton.setEnabled(false);
					mDownloadButton.setText("");
					mDownloadDpiBtn.setEnabled(false);
				} else {
					setVideoUrl(videoSavePath);
				}
			} else if (MSG_SHOW_PROGRESS == msg.what) {
				// The seek bar's max is the duration set in onPrepared, so the position in
				// milliseconds can be used directly as its progress.
				int currPos = mVideoView.getCurrentPosition();
				mCurrPosition = currPos;
				mVideoSeekBar.setProgress(currPos);
				mCurrTimeView.setText(stringForTime(currPos));
				// Removing pending ticks first stops two tick chains from running at once when a
				// tick is also sent from a listener. The next tick is queued only while playing,
				// so pausing ends the chain.
				mHandler.removeMessages(MSG_SHOW_PROGRESS);
				if (mVideoView.isPlaying()) {
					mHandler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 1000);
				}
			} else if (MSG_GONE_CONTROL_VIEW == msg.what) {
				// Hides the control bar together with the playback-resolution popup that is
				// anchored to it.
				mVideoControlView.setVisibility(View.GONE);
				hideDpiWindow();
				mHandler.removeMessages(MSG_GONE_CONTROL_VIEW);
			}
		}

	};
	private GridView mChapterGridView;
	private String mStartViewTime;
	/**
	 * One buffer and formatter reused by stringForTime, which clears the buffer before each call.
	 */
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;
	private LinearLayout.LayoutParams mVideoFrameParams;
	/**
	 * The "currPos" preferences map each video URL to its last saved position in milliseconds.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * The URL used for the next download and compared against the download callbacks. setVideoUrl
	 * and the download-resolution popup set it, and changeDpi does not.
	 */
	private String mDownloadUrl;
	private ArrayList<VideoInfo> videoInfoList;
	private MyPlaybackEventListener playbackEventListener;
	private MyPlayerStateChangeListener playerStateChangeListener;

	private YouTubePlayer youTubePlayer;
	private GridView mTagsGrid;
	private Button mDownloadDpiBtn;
	private ScrollView mScrollView;
	
	/**
	 * For example, name "Intro", author "Lee" and an empty institution give "Intro|Lee". A null
	 * model gives "".
	 */
	private String getTitleStr(VideoContentModel detailVideoContentModel){
		String titleStr = "";
		if(detailVideoContentModel !=null){
			titleStr = detailVideoContentModel.name;
			if(detailVideoContentModel.author !=null && !detailVideoContentModel.author.equals("")){
				titleStr = titleStr+"|"+detailVideoContentModel.author;
			}
			if(detailVideoContentModel.institution !=null && !detailVideoContentModel.institution.equals("")){
				titleStr = titleStr+"|"+detailVideoContentModel.institution;
			}
		}
		return titleStr;
	}
	
	  /**
	   * Built once and reused. It cannot be cancelled and it swallows the back key, so the user
	   * has to choose retry, which requests the detail again, or quit, which finishes the
	   * activity.
	   */
	  private void showErrorDialog() {
 	        if (mErrorDialog == null) {
 	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	 		   builder.setMessage(R.string.loading_video_error);
 	 		   builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
 	 			   
 	 			   @Override
 	 			  public void onClick(DialogInterface dialog, int which) {
 	 				  getVideoDetail(videoInfo.getId());
 	 			  }
 	 		});
 	 		   builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
 	 			   
 	 			   @Override
 	 			  public void onClick(DialogInterface dialog, int which) {
 	 				  finish();
 	 			  }
 	 		});
 	 		   builder.setCancelable(false);
 	 		   builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
 	 			   
 	 			   @Override
 	 			  public void onCancel(DialogInterface dialog) {
 	 			  }
 	 		   });
 	 		   builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
 	 			   
 	 			   @Override
 	 			  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
 	 				  // Returning true consumes the back key so it cannot dismiss the dialog.
 	 				  if (keyCode == KeyEvent.KEYCODE_BACK) {
 	 					  return true;
 	 				  }
 	 				  return false;
 	 			  }
 	 		   });
 	 		   mErrorDialog = builder.create();
 	        }
 	        mErrorDialog.show();
 	    }
 	    private void hideErrorDialog() {
 	        if (mErrorDialog != null && mErrorDialog.isShowing()) {
 	            mErrorDialog.dismiss();
 	        }
 	    }
	/**
	 * Hides the native player frame and the download row, then inflates the stub holding the
	 * YouTube fragment. The fragment reports back through onInitializationSuccess or
	 * onInitializationFailure on this activity.
	 */
	private void playYoutubeVideo() {
		mVideoFrameLayout.setVisibility(View.GONE);
		findViewById(R.id.download_list_container).setVisibility(View.GONE);
		if (mYoutubeStub != null) {
			mYoutubeStub.inflate();
		}

		youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_fragment);
		// The key string is passed through to the player as it stands.
		youTubePlayerFragment.initialize("YOUR_YOUTUBE_API_KEY", this);
	}

	/**
	 * Returns the download controls to the not-downloaded state; dpi is formatted into
	 * R.string.download as the button label.
	 */
	private void setDownloadBtnText(String dpi) {
		mDownloadStatus = STATUS_UN_DOWNLOAD;
		mDownloadButton.setText(getResources().getString(R.string.download, dpi));
		mDownloadButton.setEnabled(true);
		mDownloadDpiBtn.setEnabled(true);
	}
	
	/**
	 * Stores the current video's id and the two times as one JSON string in LEARNING_LOG_FILE, so
	 * the next commitLearningLog reads it back and sends it again.
	 */
	private void writeLearningLog(String videoInfoId,String dateStart,String dateEnd){
		JSONObject object = new JSONObject();
		try {
			object.put("res_id", videoInfo.getId());
			object.put("date_start", dateStart);
			object.put("date_end", dateEnd);
			FileUtils.writeFile(LEARNING_LOG_FILE, object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps an unsent view id in VIEWS_FILE so the next commitViewCount includes it.
	 */
	private void writeViews(String videoInfoId){
		FileUtils.writeFile(VIEWS_FILE, videoInfoId);
	}
	private void writeDownloads(String videoInfoId){
		FileUtils.writeFile(DOWNLOADS_FILE, videoInfoId);
	}
	/**
	 * Names of the local files that FileUtils reads and writes for the offline learning log, views
	 * and downloads.
	 */
	private static final String LEARNING_LOG_FILE = "learning_log";
	private static final String VIEWS_FILE = "views";
	private static final String DOWNLOADS_FILE = "downloads";

	private List<String> readLearningLogs(){
		return FileUtils.readFile(LEARNING_LOG_FILE);
	}
	
	private List<String> readViews(){
		return FileUtils.readFile(VIEWS_FILE);
	}
	private List<String> readDownloads(){
		return FileUtils.readFile(DOWNLOADS_FILE);
	}
	
	
	/**
	 * Both labels are filled from format strings that take the count as their argument.
	 */
	private void setDownloadAndViewCount(int downloadCount,int viewCount){
		setDownloadCount(downloadCount);
		setViewCount(viewCount);
	}
	private void setDownloadCount(int downloadCount){
		mDownloadCountView.setText(getResources().getString(R.string.download_count,downloadCount));
	}
	private void setViewCount(int viewCount){
		mViewCountView.setText(getResources().getString(R.string.view_count, viewCount));
	}
	
	/**
	 * Sends the current session first and then every stored entry. For example, two stored lines
	 * give an array of three objects. On success the stored file is deleted; on failure only the
	 * current session is written back.
	 */
	private void commitLearningLog(final String videoInfoId,final String dateStart,final String dateEnd){
		String url = ApiData.getApiString(16);
		RequestParams params = new RequestParams();
		params.put("res_type", "video");
		JSONArray arr = new JSONArray();
		JSONObject object = new JSONObject();
		try {
			object.put("res_id", videoInfoId);
			object.put("date_start", dateStart);
			object.put("date_end", dateEnd);
			arr.put(object);
			List<String> list = readLearningLogs();
			if(list.size() >0){
				for(String str:list){
					// A stored line that is not valid JSON throws JSONException. The remaining
					// lines are skipped, but the array built so far is still sent.
					arr.put(new JSONObject(str));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		params.put("learning_log", arr.toString());
		Log.d(TAG, arr.toString());
		OAuthHelper.post(url, params, new OAuthCallback() {
			
			@Override
			public void onSuccess(String result) {
				FileUtils.deleteFile(LEARNING_LOG_FILE);
			}
			
			@Override
			public void onFailure(int failCode, String content) {
				writeLearningLog(videoInfoId, dateStart, dateEnd);
			}
		});
	}
	
	
	/**
	 * Posts to API 24 with the id appended, with no parameters and no callback, so the result is
	 * ignored.
	 */
	private void commitDownloadCount(final String videoInfoId){
		String url = ApiData.getApiString(24) +videoInfoId;
		OAuthHelper.post(url, null, null);
	}
	
	/**
	 * Joins the stored ids and the current id with commas. For example, stored "7" and "9" plus
	 * current "12" give "7,9,12". On success the file is deleted, and on failure the current id is
	 * written to it.
	 */
	private void commitViewCount(final String videoInfoId){
		List<String> list = readViews();
		StringBuilder builder = new StringBuilder();
		if(list.size() >0){
			for(String storedId:list){
				builder.append(storedId+",");
			}
		}
		builder.append(videoInfoId);
		
		String url = ApiData.getApiString(25);
		RequestParams params = new RequestParams();
		params.put("video_id", builder.toString());
		OAuthHelper.post(url, params,new OAuthCallback() {
			
			@Override
			public void onSuccess(String result) {
				FileUtils.deleteFile(VIEWS_FILE);
			}
			
			@Override
			public void onFailure(int failCode, String content) {
				writeViews(videoInfoId);
			}
		});
	}

	/**
	 * For example, 3725000 ms gives 3725 s, which is 1 h 2 min 5 s, printed as "1:02:05". 65000 ms
	 * prints as "01:05" because there are no hours.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The builder is shared with mFormatter, so it must be cleared or the new text would be
		// appended to the previous result.
		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("%02d:%02d", minutes, seconds)
				.toString();
	}

	/**
	 * The thumbnail and the big play button are shown or hidden together. mVideoTouchListener only
	 * shows the controls while the play button is hidden.
	 */
	private void showThumb(boolean show) {
		if (show) {
			mPlayVideoButton.setVisibility(View.VISIBLE);
			mPlayVideoThumb.setVisibility(View.VISIBLE);
		} else {
			mPlayVideoButton.setVisibility(View.GONE);
			mPlayVideoThumb.setVisibility(View.GONE);
		}
	}

	/**
	 * Adding posts res_type and res_id to API 14. Removing posts empty params to API 15 with
	 * favorite_id appended. Only a response whose state is "OK" updates the button and
	 * favorite_id, and a failure is ignored.
	 */
	private void favorite(final boolean add) {
		RequestParams params = new RequestParams();
		String url = null;
		if (add) {
			url = ApiData.getApiString(14);
			params.put("res_type", "video");
			params.put("res_id", videoInfo.getId());
		} else {
			url = ApiData.getApiString(15) + mVideoDetailInfo.favorite_id;
		}

		OAuthHelper.post(url, params, new OAuthCallback() {

			@Override
			public void onSuccess(String result) {
				JSONObject response;
				try {
					response = new JSONObject(result);
					String state = response.getString("state");
					if ("OK".equals(state)) {
						if (add) {
							ToastUtil.show(VideoContentActivity.this, R.string.favorite_success);
							mCollectButton.setText(R.string.has_favorited);
							// The new id returned by the server is kept so a later removal can
							// address this favorite.
							mVideoDetailInfo.favorite_id = response.getJSONObject("result").getInt("id");
						} else {
							ToastUtil.show(VideoContentActivity.this, R.string.favorite_delete);
							mCollectButton.setText(R.string.favorite);
							mVideoDetailInfo.favorite_id = 0;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int failCode, String content) {

			}
		});

	}

	/**
	 * A null parse posts nothing, so the waiting dialog stays open. Any state other than "OK", a
	 * thrown parse error or a request failure posts MSG_GET_VIDEO_DETAIL_INFO_FAIL, which shows
	 * the retry dialog.
	 */
	public void getVideoDetail(String course_id) {

		// API 22 with the course id appended gives the detail endpoint.
		String url = ApiData.getApiString(22) + course_id;
		
		try {
			OAuthHelper.get(url, new OAuthCallback() {
		
				@Override
				public void onSuccess(String data) {
					try {
						Log.d(TAG, "result:" + data);
						JSONObject response = new JSONObject(data);
						String state = response.getString("state");
		
						if ("OK".equals(state)) {
							String result = response.getJSONObject("result").toString();
							Log.d(TAG, "result----->\n" + result);
		
							VideoContentModel detailVideoContentModel = JSON.parseObject(result, VideoContentModel.class);
							if (detailVideoContentModel != null) {
								// arg2 is 0 here; only the local path reads arg2.
								Message msg = mHandler.obtainMessage(MSG_SET_VIDEO_URL, MSG_ARG1_FROM_NET, 0, detailVideoContentModel);
								mHandler.sendMessage(msg);
								Log.d(TAG, detailVideoContentModel.toString());
							}
						} else {
							mHandler.sendMessage(mHandler.obtainMessage(MSG_GET_VIDEO_DETAIL_INFO_FAIL));
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = mHandler.obtainMessage(MSG_GET_VIDEO_DETAIL_INFO_FAIL);
						mHandler.sendMessage(msg);
					}
				}
		
				@Override
				public void onFailure(int failCode, String data) {
					Log.d(TAG, "" + failCode);
					Message msg = mHandler.obtainMessage(MSG_GET_VIDEO_DETAIL_INFO_FAIL);
					mHandler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
		}
	}

	 /**
	  * Radio buttons of the playback-resolution popup, assigned when createDpiWindow first builds
	  * it.
	  */
	 private RadioButton _1080p;
	 private RadioButton _720p;
	 private RadioButton _480p;
	 private RadioButton _360p;

	 private PopupWindow mDpiWindow;
	/**
	 * Id of the last playback resolution chosen. It starts at 0, so the first selection always
	 * differs from it.
	 */
	private int mCurrCheckId;
	private int popupWidth = 0;
	private int popupHeight = 0;

	/**
	 * Builds the popup once, from the resolutions in mVideoDetailInfo at the first open. Only the
	 * resolutions that exist are made visible, and 360p is pre-checked when present.
	 */
	private void createDpiWindow() {
		if (mDpiWindow == null) {
			View contentView = LayoutInflater.from(this).inflate(R.layout.pop_dpi_choice, null);
			RadioGroup dpigroup = (RadioGroup) contentView;
			_1080p = (RadioButton) dpigroup.findViewById(R.id.player_1080p);
			_720p = (RadioButton) dpigroup.findViewById(R.id.player_720p);
			_480p = (RadioButton) dpigroup.findViewById(R.id.player_480p);
			_360p = (RadioButton) dpigroup.findViewById(R.id.player_360p);

			if (mVideoDetailInfo.video._360p != null) {
				_360p.setVisibility(View.VISIBLE);
				// The check is set before the change listener is registered, so this does not
				// switch the video.
				_360p.setChecked(true);
			}
			if (mVideoDetailInfo.video._480p != null) {
				_480p.setVisibility(View.VISIBLE);
			}
			if (mVideoDetailInfo.video._720p != null) {
				_720p.setVisibility(View.VISIBLE);
			}
			if (mVideoDetailInfo.video._1080p != null) {
				_1080p.setVisibility(View.VISIBLE);
			}
			int width = ViewGroup.LayoutParams.WRAP_CONTENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mDpiWindow = new PopupWindow(dpigroup, width, height);
			mDpiWindow.setOutsideTouchable(true);
			// A background drawable is set together with outside touchability so that a touch
			// outside the popup dismisses it.
			mDpiWindow.setBackgroundDrawable(new BitmapDrawable());

			dpigroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Only a different choice shows the waiting dialog and switches the source.
					// The popup is dismissed in every case.
					if (mCurrCheckId != checkedId) {
						mCurrCheckId = checkedId;
						showWaitingDialog(getResources().getString(R.string.changing_dpi));

						switch (checkedId) {
							case R.id.player_1080p:
								ToastUtil.show(VideoContentActivity.this, "1080p");
									changeDpi(mVideoDetailInfo.video._1080p.file);
								break;

							case R.id.player_720p:
								ToastUtil.show(VideoContentActivity.this, "720p");
									changeDpi(mVideoDetailInfo.video._720p.file);
								break;

							case R.id.player_480p:
								ToastUtil.show(VideoContentActivity.this, "480p");
									changeDpi(mVideoDetailInfo.video._480p.file);
								break;

							case R.id.player_360p:
								ToastUtil.show(VideoContentActivity.this, "360p");
									changeDpi(mVideoDetailInfo.video._360p.file);
								break;
	
							default:
								break;
						}
					}

					mDpiWindow.dismiss();
				}
			});
			// Measuring with unspecified specs gives the popup's natural size, which showDpiWindow
			// uses to place it.
			dpigroup.measure(0, 0);
			popupWidth = dpigroup.getMeasuredWidth();
			popupHeight = dpigroup.getMeasuredHeight();
		}
	}

	/**
	 * Centers the popup horizontally over the anchor, just above it. For example, an anchor at x
	 * 500 and width 80 with a popup 120 wide and 200 high, anchor y 900, gives x 480 and y 700.
	 */
	private void showDpiWindow(View anchor) {
		createDpiWindow();
		if (!mDpiWindow.isShowing()) {
			int[] anchorXY = new int[2];
			anchor.getLocationOnScreen(anchorXY);
			mDpiWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, anchorXY[0] + anchor.getWidth() / 2 - popupWidth / 2, anchorXY[1] - popupHeight);
		}
	}

	/**
	 * Returns whether a showing popup was dismissed. mVideoTouchListener uses this so a tap that
	 * closes the popup does not also toggle the controls.
	 */
	private boolean hideDpiWindow() {
		if (mDpiWindow != null && mDpiWindow.isShowing()) {
			mDpiWindow.dismiss();
			return true;
		}

		return false;
	}

	/**
	 * Popup for choosing which resolution to download. It changes only the button label and
	 * mDownloadUrl, never what is playing.
	 */
	private PopupWindow mDownloadDpisWindow;
	private int mCurrDownloadDpiId;

	private void createDownloadDpiWindow() {
		if (mDownloadDpisWindow == null) {
			View contentView = LayoutInflater.from(this).inflate(R.layout.pop_dpis_window, null);
			RadioGroup dpigroup = (RadioGroup) contentView;
			RadioButton _1080p = (RadioButton) dpigroup.findViewById(R.id.player_1080p);
			RadioButton _720p = (RadioButton) dpigroup.findViewById(R.id.player_720p);
			RadioButton _480p = (RadioButton) dpigroup.findViewById(R.id.player_480p);
			RadioButton _360p = (RadioButton) dpigroup.findViewById(R.id.player_360p);
			if (mVideoDetailInfo.video._360p != null) {
				_360p.setVisibility(View.VISIBLE);
			}
			if (mVideoDetailInfo.video._480p != null) {
				_480p.setVisibility(View.VISIBLE);
			}
			if (mVideoDetailInfo.video._720p != null) {
				_720p.setVisibility(View.VISIBLE);
			}
			if (mVideoDetailInfo.video._1080p != null) {
				_1080p.setVisibility(View.VISIBLE);
			}
			int width = ViewGroup.LayoutParams.WRAP_CONTENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mDownloadDpisWindow = new PopupWindow(dpigroup, width, height);
			mDownloadDpisWindow.setBackgroundDrawable(new BitmapDrawable());
			mDownloadDpisWindow.setOutsideTouchable(true);

			dpigroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Only a new choice updates the button text and the download URL; the popup is
					// dismissed either way.
					if (mCurrDownloadDpiId != checkedId) {
						mCurrDownloadDpiId = checkedId;

						switch (checkedId) {
							case R.id.player_1080p:
								ToastUtil.show(VideoContentActivity.this, "1080p");
								mDownloadButton.setText(getResources().getString(R.string.download, "1080p"));
								mDownloadUrl = mVideoDetailInfo.video._1080p.file;
								break;

							case R.id.player_720p:
								ToastUtil.show(VideoContentActivity.this, "720p");
								mDownloadButton.setText(getResources().getString(R.string.download, "720p"));
								mDownloadUrl = mVideoDetailInfo.video._720p.file;
								break;

							case R.id.player_480p:
								ToastUtil.show(VideoContentActivity.this, "480p");
								mDownloadButton.setText(getResources().getString(R.string.download, "480p"));
								mDownloadUrl = mVideoDetailInfo.video._480p.file;
								break;

							case R.id.player_360p:
								ToastUtil.show(VideoContentActivity.this, "360p");
								mDownloadButton.setText(getResources().getString(R.string.download, "360p"));
								mDownloadUrl = mVideoDetailInfo.video._360p.file;
								break;
							default:
								break;
						}
					}

					mDownloadDpisWindow.dismiss();
				}
			});

			dpigroup.measure(0, 0);
			mDownloadDpiPopWidth = dpigroup.getMeasuredWidth();
			mDownloadDpiPopHeight = dpigroup.getMeasuredHeight();
		}
	}

	private int mDownloadDpiPopWidth;
	private int mDownloadDpiPopHeight;

	/**
	 * Placed like showDpiWindow, then shifted left by half of mDownloadButton's width. For
	 * example, anchor x 600 and width 60, popup 100 wide, download button 120 wide gives x 600 +
	 * 30 - 50 - 60 = 520.
	 */
	private void showDownloadDpiWindow(View anchor) {
		createDownloadDpiWindow();
		if (!mDownloadDpisWindow.isShowing()) {
			int[] anchorXY = new int[2];
			anchor.getLocationOnScreen(anchorXY);
			mDownloadDpisWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, anchorXY[0] + anchor.getWidth() / 2 - mDownloadDpiPopWidth / 2
					- mDownloadButton.getWidth() / 2, anchorXY[1] - mDownloadDpiPopHeight);
		}
	}

	private boolean hideDownloadDpiWindow() {
		if (mDownloadDpisWindow != null && mDownloadDpisWindow.isShowing()) {
			mDownloadDpisWindow.dismiss();
			return true;
		}

		return false;
	}

	/**
	 * The "videoInfo" extra is required. Messages posted by setVideoInfo are handled only after
	 * onCreate returns, so mScrollView and the listeners are set before the handler uses them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setListeners dereferences the view fields, and prepareVideo must run before
		// setFullScreen uses the screen size. setVideoInfo starts the detail load.
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");
		mSharedPreferences = getSharedPreferences("currPos", MODE_PRIVATE);
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		// A missing extra leaves videoInfo null, and the toString call below then throws.
		videoInfo = getIntent().getParcelableExtra("videoInfo");
		Log.d(TAG, videoInfo.toString());
		setCloseView(R.drawable.selector_close_button);
		setListeners();
		prepareVideo();
		setVideoInfo();

		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The mute icon starts from the current media volume, because a muted stream reads as 0.
		if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
			mMuteButton.setBackgroundResource(R.drawable.video_novoice_icon);
		} else {
			mMuteButton.setBackgroundResource(R.drawable.video_voice_icon);
		}

		// Start time in whole seconds since the epoch; onDestroy sends it as date_start.
		mStartViewTime = String.valueOf((System.currentTimeMillis() / 1000));
		ImageLoader.getInstance().displayImage(videoInfo.getThumb(), mPlayVideoThumb);
		playerStateChangeListener = new MyPlayerStateChangeListener();
		playbackEventListener = new MyPlaybackEventListener();
		// Assigned last, which is still before any handler message runs.
		mScrollView = (ScrollView) findViewById(R.id.scrollView2);
	}

	@Override
	public View createContainerView() {
		return mInflater.inflate(R.layout.activity_video_detail, null);
	}

	@Override
	protected void onDownloadSuccess(String downloadUrl) {
		Log.d(TAG, "success : " + downloadUrl + ",downloadurl:" + mDownloadUrl);
		if (downloadUrl != null && downloadUrl.equals(mDownloadUrl)) {
			commitDownloadCount(videoInfo.getId());
			mDownloadStatus = STATUS_DOWNLOAD_COMPLETE;
			mDownloadButton.setText(R.string.delete);
			mDownloadButton.setEnabled(true);
			setDownloadCount(mVideoDetailInfo.downloads);
		}
	}

	@Override
	protected void onDownloadFailure(String downloadUrl, String failureMsg) {
		Log.d(TAG, "failure : " + downloadUrl + ",downloadurl:" + mDownloadUrl);
		super.onDownloadFailure(downloadUrl, failureMsg);
		ToastUtil.show(this, getResources().getString(R.string.download_fail) + failureMsg);
		if (downloadUrl != null && downloadUrl.equals(mDownloadUrl)) {
			setDownloadBtnText(getUrlSuffix(mDownloadUrl));
		}
	}

	private String getUrlPrefix(String url) {
		if (url == null || "".equals(url)) {
			return null;
		}
		return url.substring(0, url.lastIndexOf("-"));
	}

	/**
	 * Returns the text between the last '-' and the last '.'. For example, ".../abc-720p.mp4"
	 * gives "720p". A URL without '.' throws StringIndexOutOfBoundsException.
	 */
	private String getUrlSuffix(String url) {
		if (url == null || "".equals(url)) {
			return null;
		}
		return url.substring(url.lastIndexOf("-") + 1, url.lastIndexOf("."));
	}

	@Override
	protected void onDownloadAdd(String addedUrl) {
		super.onDownloadAdd(addedUrl);
	}

	@Override
	protected void onDownloadDelete(String deleteUrl) {
		super.onDownloadDelete(deleteUrl);
		Log.d(TAG, "deleteUrl : " + deleteUrl + ",downloadurl:" + mDownloadUrl);
		if (deleteUrl != null && deleteUrl.equals(mDownloadUrl)) {
			setDownloadBtnText(getUrlSuffix(mDownloadUrl));
		}
	}

	private void setVideoInfo() {
		initDownloadBtn(videoInfo.getId());
	}

	/**
	 * A record found with the flag false means a finished download: it is played from the database
	 * model, and the id is parsed as an int, so a non-numeric id throws NumberFormatException.
	 * Otherwise a record found with the flag true marks a running download, and the detail is
	 * fetched from the network.
	 */
	private void initDownloadBtn(String videoId) {		
		showWaitingDialog(getResources().getString(R.string.loading_video));
		VideoInfo existInfo = mApp.mDbManager.getVideoInfo(videoId, false);
		if (existInfo == null) {
			VideoInfo downloadingVideoInfo = mApp.mDbManager.getVideoInfo(videoInfo.getId(), true);
			if (downloadingVideoInfo != null) {
				mDownloadStatus = STATUS_DOWNLOADING;
			} else {
				mDownloadStatus = STATUS_UN_DOWNLOAD;
			}
			getVideoDetail(videoInfo.getId());
		} else {
			mDownloadStatus = STATUS_DOWNLOAD_COMPLETE;
			String videoInfoIdStr = existInfo.getId();
			VideoContentModel downloadedDetailInfo = mApp.mDbManager.getVideoDetailInfo(videoInfoIdStr);
			Message msg = mHandler.obtainMessage(MSG_SET_VIDEO_URL, MSG_ARG1_FROM_LOCAL, Integer.parseInt(videoInfoIdStr), downloadedDetailInfo);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Mutes the device's media stream, which the video plays on, so the setting stays after
	 * leaving the screen. The ringer is left as it is.
	 */
	private void mute(boolean isMute) {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (isMute) {
			am.setStreamMute(AudioManager.STREAM_MUSIC, true);
			mMuteButton.setBackgroundResource(R.drawable.video_novoice_icon);
		} else {
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
			mMuteButton.setBackgroundResource(R.drawable.video_voice_icon);
		}
	}

	private View.OnClickListener mMuteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The stream is muted when it has any volume, and unmuted when it reads 0.
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			// A muted stream reads as volume 0.
			mute(am.getStreamVolume(AudioManager.STREAM_MUSIC) != 0);
		}
	};

	/**
	 * Pauses playback, logs the pause position, and stores the position under the current URL so
	 * onResume or a later setVideoUrl for the same URL can continue from it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause,videoUrl:" + mVideoUrl);
		if (mVideoView != null) {
			mVideoView.pause();
			// The position is logged in seconds with a fraction. For example, 12345 ms is logged
			// as "12.345".
			LearningLog.pause(videoInfo.getId(), "video", String.valueOf((double)mVideoView.getCurrentPosition()/1000));
			if (mVideoUrl != null && !"".equals(mVideoUrl)) {
				mCurrPosition = mVideoView.getCurrentPosition();
				Log.d(TAG, "currPos: " + mCurrPosition);
				mSharedPreferences.edit().putInt(mVideoUrl, mCurrPosition).commit();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If server.txt on external storage exists and the value after '=' on its first line differs from
		// ApiData.hostUrl, the app is relaunched and this process is killed.
		if(ApiData.hostUrl != null) {	
             try {
		            File file = new File(Environment.getExternalStorageDirectory() + "/server.txt");
		            if(file.exists()) {
		                BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory() + "/server.txt"));
		                String line = br.readLine();
		                br.close();
		                String[] parts = line == null ? new String[0] : line.split("=");
		                if(parts.length > 1 && !ApiData.hostUrl.equals(parts[1])) {
		                	VideoContentActivity.openApp(this, "com.zalvibex.video");
		                	android.os.Process.killProcess(android.os.Process.myPid());
		                }    
		            }	    	                         
			            
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
        // A stored user name with no account of the helper's type, or with a name that differs
        // from the first account's name ignoring case, also relaunches the app and kills this
        // process.
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(OAuthHelper.ACCOUNT_TYPE);
        
        if(!ApiData.getUserName().equals("") && accounts.length == 0) {
        	   VideoContentActivity.openApp(this, "com.zalvibex.video");
        	   android.os.Process.killProcess(android.os.Process.myPid());
        }
        for (Account account : accounts) {

            Log.i("--Get Account Example--", account.name);
            Log.i("--Get Account Example--", account.type);
           
            if((!ApiData.getUserName().equals("")) &&  (!ApiData.getUserName().toLowerCase().equals(accounts[0].name.toLowerCase()))) {
             	   VideoContentActivity.openApp(this, "com.zalvibex.video");
            	   android.os.Process.killProcess(android.os.Process.myPid());
            }
          
      }
	}
		
		// Only after the video has been prepared: it seeks to the position saved for the URL,
		// restarts playback and schedules the controls to hide.
		Log.d(TAG, "onResume");		
		if (mVideoHasPrepared) {
			if (mVideoUrl != null) {
				mCurrPosition = mSharedPreferences.getInt(mVideoUrl, 0);
				mVideoView.seekTo(mCurrPosition);
				mVideoView.start();
				LearningLog.play(videoInfo.getId(), "video", String.valueOf((double)mVideoView.getCurrentPosition()/1000));
			}
			mHandler.sendEmptyMessageDelayed(MSG_GONE_CONTROL_VIEW, GONE_CONTROL_VIEW_TIME);
		}
	}
	
     /**
      * Returns false when the package has no launch intent. Otherwise it starts that intent with
      * the launcher category and the single-top flag, and returns true.
      */
     public static boolean openApp(Context context, String packageName){
      
         PackageManager pManager = context.getPackageManager();
         Intent appIntent = pManager.getLaunchIntentForPackage(packageName);
         if (appIntent == null){
             return false;//not installed
         }else{
             appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
             appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
             context.startActivity(appIntent);//open
             return true;
         }
     }

	@Override
	public void onBackPressed() {
		// In full screen, back first leaves full screen instead of closing the screen.
		if (full) {
			setFullScreen(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the player and sends the session from mStartViewTime to now in seconds; stored
		// entries are sent along with it.
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		mVideoView.stopPlayback();
		commitLearningLog(videoInfo.getId(), mStartViewTime, String.valueOf(System.currentTimeMillis() / 1000));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRefreshViewClick() {
	}

	/**
	 * Shows the tag grid. Each new cell is styled once with the tag background, a 100 by 42 size,
	 * 16 sp centered text; recycled views keep that style.
	 */
	private void setTags(ArrayList<String> tags) {
		mTagsGrid.setVisibility(View.VISIBLE);
		mTagsGrid.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, tags) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = super.getView(position, convertView, parent);
					convertView.setBackgroundResource(R.drawable.tag_bg);
					AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.height = 42;
					layoutParams.width = 100;
					convertView.setLayoutParams(layoutParams);
					((TextView) convertView).setTextSize(16);
					((TextView) convertView).setGravity(Gravity.CENTER);
				}
				return convertView;
			}
		});
	}

	/**
	 * The player's child views are looked up inside the frame. The frame's original layout params
	 * are kept so setFullScreen can restore them.
	 */
	@Override
	public void initViews() {
		mVideoDetailTextView = (TextView) findViewInContentViewById(R.id.video_info_description);
		mVideoTitleTextView = (TextView) findViewInContentViewById(R.id.video_info_title);
		mChapterGridView = (GridView) findViewInContentViewById(R.id.course_chapter_list);
		mTagsGrid = (GridView) findViewInContentViewById(R.id.video_tags);
		mDownloadCountView = (TextView) findViewInContentViewById(R.id.video_info_downloads);
		mViewCountView =(TextView)findViewInContentViewById(R.id.video_info_views);

		mChapterGridView.setEmptyView(findViewInContentViewById(R.id.video_empty_view));
		// A tap opens another instance of this activity for the chosen recommended video.
		mChapterGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(VideoContentActivity.this, VideoContentActivity.class);
				intent.putExtra("videoInfo", videoInfoList.get(position));
				startActivity(intent);
			}
		});
		mCollectButton = (Button) findViewInContentViewById(R.id.save_btn);
		mDownloadButton = (Button) findViewInContentViewById(R.id.download_btn);
		mVideoFrameLayout = findViewInContentViewById(R.id.video_player_region);
		mYoutubeStub = (ViewStub) findViewById(R.id.youtube_player_region);
		mLoadingProgressBar = (ProgressBar) findViewInContentViewById(R.id.loading_progressBar);
		mPublicDate =(TextView) findViewInContentViewById(R.id.video_info_public_date);
		mDownloadDpiBtn = (Button) findViewInContentViewById(R.id.dpi_choice_btn);

		mVideoFrameParams = (LinearLayout.LayoutParams) mVideoFrameLayout.getLayoutParams();
		mVideoView = (VideoView) mVideoFrameLayout.findViewById(R.id.player_content);
		mPlayVideoButton = (ImageButton) mVideoFrameLayout.findViewById(R.id.player_video_btn);
		mPlayVideoThumb = (ImageView) mVideoFrameLayout.findViewById(R.id.player_video_thumb);
		mVideoControlView = mVideoFrameLayout.findViewById(R.id.player_control);
		mFullButton = (Button) mVideoControlView.findViewById(R.id.player_fullscreen);
		mVideoSeekBar = (SeekBar) mVideoControlView.findViewById(R.id.player_seeker);
		mPlayOrPauseButton = (Button) mVideoControlView.findViewById(R.id.player_pause_play);
		mDurationView = (TextView) mVideoControlView.findViewById(R.id.total_play_duration);
		mCurrTimeView = (TextView) mVideoControlView.findViewById(R.id.play_duration);

		mCurrDpi = (Button) mVideoControlView.findViewById(R.id.player_dpi_display);
		mMuteButton = (Button) mVideoControlView.findViewById(R.id.player_voice_btn);
		logoView = (ImageView) findViewById(R.id.imgView_title_logo);
		logoView.setVisibility(View.GONE);
	}

	private void setListeners() {
		// Requires initViews to have assigned every view used below.
		mPlayVideoButton.setOnClickListener(mPlayVideoButtonListener);
		mVideoSeekBar.setOnSeekBarChangeListener(mOnVideoSeekChangeListener);
		mFullButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFullScreen(!full);
			}
		});

		mPlayOrPauseButton.setOnClickListener(mPlayOrPauseListener);
		mVideoView.setOnPreparedListener(mOnVideoPreparedListener);
		mVideoView.setOnTouchListener(mVideoTouchListener);
		mVideoView.setOnCompletionListener(mOnVideoCompletionListener);
		mVideoView.setOnErrorListener(mOnVideoErrorListener);
		mDownloadButton.setOnClickListener(mDownloadListener);
		mCollectButton.setOnClickListener(mCollectListener);
		mMuteButton.setOnClickListener(mMuteClickListener);
		mCurrDpi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDpiWindow(v);

			}
		});
		mDownloadDpiBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDownloadDpiWindow(v);
			}
		});
	}

	/**
	 * Defaults that prepareVideo replaces with the display's pixel size.
	 */
	private int screenWidth = 1024;
	private int screenHeight = 600;

	/**
	 * The branch follows the current state, not the argument, so each call switches the mode;
	 * callers pass the opposite of full. Entering forces landscape, hides the title bar and
	 * related views and sizes the frame to the stored screen size. Leaving restores the saved
	 * params and lets the sensor pick the orientation.
	 */
	public void setFullScreen(boolean full) {
		if (!this.full) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			hideTitleBar();
			hideOtherView();
			mVideoView.getHolder().setFixedSize(screenWidth, screenHeight);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(screenWidth, screenHeight);
			mVideoFrameLayout.setLayoutParams(linearParams);
			mFullButton.setBackgroundResource(R.drawable.video_nomalscreen_icon);
		} else {

			showTitleBar();
			showOtherView();
			mVideoFrameLayout.setLayoutParams(mVideoFrameParams);
			mFullButton.setBackgroundResource(R.drawable.video_fullscreen_icon);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		}
		this.full = full;
		// Runs after full is updated, because the padding depends on it.
		changeParentPadding();
	}

	private void hideOtherView() {
		findViewById(R.id.ll_video_related).setVisibility(View.GONE);
	}

	private void showOtherView() {
		findViewById(R.id.ll_video_related).setVisibility(View.VISIBLE);
	}

	/**
	 * Captures the display size once, in the orientation the screen had during onCreate.
	 */
	private void prepareVideo() {
		Display currentDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		currentDisplay.getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.d(TAG, "w:" + screenWidth + " , h:" + screenHeight);
	}

	private String mVideoUrl;

	/**
	 * Also makes the URL the download target, loads the position saved for it, marks the video
	 * unprepared and attaches a hidden MediaController. The VideoView prepares asynchronously and
	 * then calls mOnVideoPreparedListener.
	 */
	private void setVideoUrl(String url) {
		mVideoUrl = url;
		mDownloadUrl = url;

		mCurrPosition = mSharedPreferences.getInt(mVideoUrl, 0);
		Log.d(TAG, "videoUrl:" + mVideoUrl + " , currPos: " + mCurrPosition);
		mVideoHasPrepared = false;
		MediaController videoController = new MediaController(this);
		videoController.setVisibility(View.GONE); // 隐藏自带的控制条
		mVideoView.setMediaController(videoController);
		mVideoView.setVideoPath(mVideoUrl);
	}

	/**
	 * Keeps mCurrPosition so the new source continues where the old one was, with playback logged
	 * as a pause followed by a play. mDownloadUrl stays unchanged.
	 */
	private void changeDpi(String url) {
		mVideoUrl = url;
		mVideoHasPrepared = false;
		mVideoView.pause();
		LearningLog.pause(videoInfo.getId(), "video", String.valueOf((double)mVideoView.getCurrentPosition()/1000));
		mVideoView.setVideoPath(url);
		mVideoView.seekTo(mCurrPosition);
		mVideoView.start();
		LearningLog.play(videoInfo.getId(), "video", String.valueOf((double)mVideoView.getCurrentPosition()/1000));
	}

	/**
	 * Set by onPrepared and cleared whenever a new path is given. onResume resumes only when it is
	 * true.
	 */
	private boolean mVideoHasPrepared = false;

	// 加载视频文件监听器
	private MediaPlayer.OnPreparedListener mOnVideoPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			mVideoHasPrepared = true;
			mLoadingProgressBar.setVisibility(View.GONE);
			cancelWaitingDialog();

			int duration = mVideoView.getDuration();
			// The seek bar's max is the duration in milliseconds, so its progress values are
			// positions.
			mVideoSeekBar.setMax(duration);
			mDurationView.setText("/" + stringForTime(duration));

			int videoHeight = mp.getVideoHeight();
			int videoWidth = mp.getVideoWidth();
			Log.d(TAG, "onPrepared,videoWidth:" + videoWidth + ",videoHeight:" + videoHeight);
			// 开始更新进度条
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 1000);
		}

	};
	// 播放/暂停视频监听器
	private View.OnClickListener mPlayOrPauseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles playback, switches the icon, logs the change, and stops or restarts the
			// progress ticks.
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				LearningLog.pause(videoInfo.getId(), "video", String.valueOf((double)mVideoView.getCurrentPosition()/1000));
				mPlayOrPauseButton.setBackgroundResource(R.drawable.video_play_icon_selector);
				mHandler.removeMessages(MSG_SHOW_PROGRESS);
			} else {
				mVideoView.start();
				LearningLog.play(videoInfo.getId(), "video", String.valueOf((double)mVideoView.getCurrentPosition()/1000));
				mPlayOrPauseButton.setBackgroundResource(R.drawable.video_pause_icon_selector);
				mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
			}
		}

	};

	// 点击下载
	private View.OnClickListener mDownloadListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Not downloaded: queues the download with the file name built from the name and the
			// URL's extension, increments the local count and stores the records that
			// initDownloadBtn finds next time. Complete: stops playback, deletes the file and
			// reloads the detail from the network. Downloading: nothing happens.
			if (mDownloadStatus == STATUS_UN_DOWNLOAD) {
				mDownloadStatus = STATUS_DOWNLOADING;
				String fileName = mVideoDetailInfo.name + "." + StringUtils.getExtName(mDownloadUrl);
				mApp.mDownloadManager.addDownloadTask(mDownloadUrl, fileName, null);
				Log.d(TAG, "mDownloadUrl:" + mDownloadUrl);
				addDownloadTask();
				mVideoDetailInfo.downloads =mVideoDetailInfo.downloads+1;
				mApp.mDbManager.insertDownloadRecord(new DownloadRecord(mDownloadUrl, fileName));
				mApp.mDbManager.insertVideoInfo(videoInfo,mDownloadUrl);
				mApp.mDbManager.insertVideoDetailInfo(videoInfo.getId(), mVideoDetailInfo);
				mDownloadButton.setText(R.string.downloading);
				mDownloadButton.setEnabled(false);
				mDownloadDpiBtn.setEnabled(false);
			} else if (mDownloadStatus == STATUS_DOWNLOAD_COMPLETE) {
				mDownloadStatus = STATUS_UN_DOWNLOAD;
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
					LearningLog.pause(videoInfo.getId(), "video", String.valueOf((double)mVideoView.getCurrentPosition()/1000));
					showThumb(true);
					mHandler.removeMessages(MSG_SHOW_PROGRESS);
				}
				showWaitingDialog(getResources().getString(R.string.loading_video));
				mDownloadButton.setEnabled(false);
				deleteDownloadedVideo(videoInfo.getId());
				getVideoDetail(videoInfo.getId());
			}
		}
	};

	// 点击收藏
	private View.OnClickListener mCollectListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String alreadyFavoriteStr = getResources().getString(R.string.has_favorited);
			String currStr = mCollectButton.getText().toString();

			boolean add = false;

			// The favorite state is read from the button's label, which the handler and favorite
			// keep in step with favorite_id.
			if (alreadyFavoriteStr.equals(currStr)) {
				// cancel
				add = false;
			} else {
				// add
				add = true;
			}

			favorite(add);
		}
	};

	// 开始播放按钮监听
	private View.OnClickListener mPlayVideoButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a URL the tap is ignored. Every accepted tap posts a view count.
			if (mVideoUrl == null || "".equals(mVideoUrl)) {
				return;
			}
			commitViewCount(videoInfo.getId());
			showThumb(false);

			// Before preparation the spinner is shown; onPrepared hides it again.
			if (!mVideoHasPrepared) {
				// 显示旋转进度条
				mLoadingProgressBar.setVisibility(View.VISIBLE);
			}
			mVideoView.requestFocus();
			mVideoView.seekTo(mCurrPosition);
			mVideoView.start();
			LearningLog.play(videoInfo.getId(), "video", String.valueOf((double)mVideoView.getCurrentPosition()/1000));
			mPlayOrPauseButton.setBackgroundResource(R.drawable.video_pause_icon_selector);
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 1000);
		}

	};
	// 拖动进度条监听器
	private SeekBar.OnSeekBarChangeListener mOnVideoSeekChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mLoadingProgressBar.setVisibility(View.GONE);
			mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// 显示旋转进度条
			mLoadingProgressBar.setVisibility(View.VISIBLE);
			// Ticks are stopped while dragging so they do not move the thumb under the user's
			// finger.
			mHandler.removeMessages(MSG_SHOW_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags seek the player; progress set by the tick handler is ignored here.
			if (fromUser) {
				mVideoView.seekTo(progress);
				LearningLog.play(videoInfo.getId(), "video", String.valueOf((double)mVideoView.getCurrentPosition()/1000));
			}
		}

	};

	private View.OnTouchListener mVideoTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On release, the first tap dismisses the resolution popup. Otherwise it hides visible
			// controls, or shows them and schedules them to hide while the play button is hidden.
			// Every event is consumed.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!hideDpiWindow()) {
					if (mVideoControlView.getVisibility() == View.VISIBLE) {
						mVideoControlView.setVisibility(View.GONE);
					} else if (mPlayVideoButton.getVisibility() != View.VISIBLE) {
						mVideoControlView.setVisibility(View.VISIBLE);
						mHandler.sendEmptyMessageDelayed(MSG_GONE_CONTROL_VIEW, GONE_CONTROL_VIEW_TIME);
					}
				}
			}

			return true;
		}
	};
	// 播放完成
	private MediaPlayer.OnCompletionListener mOnVideoCompletionListener = new MediaPlayer.OnCompletionListener() {

		// Logs the end, shows the thumbnail again and resets the position so the next play starts
		// from 0.
		@Override
		public void onCompletion(MediaPlayer mp) {
			System.out.println("completeOnCompletionListener");
			LearningLog.end(videoInfo.getId(), "video", String.valueOf((double)mVideoView.getCurrentPosition()/1000));
			showThumb(true);

			mCurrPosition = 0;
			mHandler.removeMessages(MSG_SHOW_PROGRESS);
		}

	};

	// 播放出错
	private MediaPlayer.OnErrorListener mOnVideoErrorListener = new MediaPlayer.OnErrorListener() {

		// Returning true marks the error as handled, so the player's default error handling is
		// skipped and the completion listener is not called.
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "what:" + what + ",extra:" + extra);
			return true;
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// In landscape the detail layout lays its children side by side, and in portrait it stacks
		// them. The padding is then adjusted.
		super.onConfigurationChanged(newConfig);
		LinearLayout detailLayout = (LinearLayout) findViewById(R.id.ll_video_detail);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			detailLayout.setOrientation(LinearLayout.HORIZONTAL);
			changeParentPadding();
		} else {
			detailLayout.setOrientation(LinearLayout.VERTICAL);
			changeParentPadding();
		}
	}

	/**
	 * Top padding is 0 in full screen, 15 in landscape and 30 in portrait; the other sides keep
	 * their values.
	 */
	private void changeParentPadding() {
		LinearLayout detailLayout = (LinearLayout) findViewById(R.id.ll_video_detail);
		Configuration configuration = getResources().getConfiguration();
		if (full) {
			detailLayout.setPadding(detailLayout.getPaddingLeft(), 0, detailLayout.getPaddingRight(), detailLayout.getPaddingBottom());
		} else {
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				detailLayout.setPadding(detailLayout.getPaddingLeft(), 15, detailLayout.getPaddingRight(), detailLayout.getPaddingBottom());
			} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				detailLayout.setPadding(detailLayout.getPaddingLeft(), 30, detailLayout.getPaddingRight(), detailLayout.getPaddingBottom());
			}
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
		this.youTubePlayer = youTubePlayer;
		youTubePlayer.setPlayerStateChangeListener(playerStateChangeListener);
		youTubePlayer.setPlaybackEventListener(playbackEventListener);

		// cueVideo loads the video by id without starting it. A restored player keeps its previous
		// state.
		if (!wasRestored) {
			Log.d(TAG, "videoId----->" + mVideoDetailInfo.youtube);
			youTubePlayer.cueVideo(mVideoDetailInfo.youtube);
		}
	}

	/**
	 * Falls back to the native frame, whose play button now opens the video id through a
	 * vnd.youtube URI in another app.
	 */
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

		mYoutubeStub.setVisibility(View.GONE);
		mVideoFrameLayout.setVisibility(View.VISIBLE);
		mPlayVideoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + mVideoDetailInfo.youtube)));
			}
		});

	}

	/**
	 * Logs YouTube play and pause events with the player's position in seconds.
	 */
	private final class MyPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {

		@Override
		public void onPlaying() {
			// Scrolls back to the top so the player is in view once it starts playing.
			mScrollView.smoothScrollTo(0, 0);
			LearningLog.play(videoInfo.getId(), "youtube", String.valueOf((double)youTubePlayer.getCurrentTimeMillis()/1000));
		}

		@Override
		public void onPaused() {
			LearningLog.pause(videoInfo.getId(), "youtube", String.valueOf((double)youTubePlayer.getCurrentTimeMillis()/1000));
		}

		@Override
		public void onStopped() {

		}

		@Override
		public void onBuffering(boolean isBuffering) {
		}

		@Override
		public void onSeekTo(int newPositionMillis) {
		}
	}

	/**
	 * Only the end of the video is logged; the other player states are ignored.
	 */
	private final class MyPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {

		@Override
		public void onLoading() {
		}

		@Override
		public void onLoaded(String videoId) {
		}

		@Override
		public void onAdStarted() {
		}

		@Override
		public void onVideoStarted() {
		}

		@Override
		public void onVideoEnded() {
			LearningLog.end(videoInfo.getId(), "youtube", String.valueOf((double)youTubePlayer.getCurrentTimeMillis()/1000));
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason reason) {
		}
	}

}
