/*
 * Shows one course's header details and its chapter list, both taken from a single authenticated
 * GET keyed by the course_id extra. onCreate shows a waiting dialog and calls getChapter. Its
 * callback reads the same result twice: once for the nested course object, which setDataToView
 * puts on screen, and once for the resource array, which is copied into chapterList. The adapter
 * built in initViews reads that list by reference, and tapping a row opens ResourceListActivity
 * for that chapter. The isDestory flag stops late callbacks from touching released state, and
 * onResume restarts the app when the server file or the signed-in account no longer matches
 * ApiData.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.video.R;
import com.zalvibex.video.adapters.ChapterListAdapter;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.AllResource;
import com.zalvibex.video.models.BaseModel;
import com.zalvibex.video.models.Course;
import com.zalvibex.video.models.Resource;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChapterListActivity extends BaseActivity {

	private String TAG = ChapterListActivity.class.getSimpleName();
	private Course course;
	private List<Resource> chapterList = new ArrayList<Resource>();
	private ChapterListAdapter chapterListAdapter;
	private String course_id;
	private ListView listview;
	/**
	 * Set in onDestroy and checked first in both callbacks, because the request can finish after
	 * the list, adapter and views have been released.
	 */
	private boolean isDestory;

	private ImageView course_book_cover;
	private ImageView logoView;
	private TextView course_name1;
	private TextView course_name2;
	private TextView course_id2;
	private TextView admin_fullname;
	private TextView admin_course_count;
	private TextView admin_favorite_count;

	@Override
	public View createContainerView() {
		return mInflater.inflate(R.layout.activity_chapter_list, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read before getChapter, because getChapterUrl appends it to the query.
		course_id = getIntent().getStringExtra("course_id");
		showWaitingDialog(getString(R.string.fragment_data_loading), false);
		getChapter();
	}

	/**
	 * For course_id "42" the query part ends in "?res_type=all&course_id=42", appended to the API
	 * base string.
	 */
	private String getChapterUrl() {
		return ApiData.getApiString(29)
				+ "?res_type=all&course_id=" + course_id;
	}

	private void getChapter() {
		OAuthHelper.get(getChapterUrl(), new OAuthCallback() {
			@Override
			public void onSuccess(String result) {
				if (!isDestory) {
					BaseModel baseModel = JSON.parseObject(result,
							BaseModel.class);
					if ("OK".equals(
							baseModel.getState().toUpperCase())) {
						// The result string is parsed as a JSON object here to pull out the
						// "course" key, and parsed again as a whole into AllResource for the
						// resource array.
						course = JSON.parseObject(
								JSON.parseObject(baseModel.getResult())
										.getString("course"), Course.class);
						// A missing "course" key leaves the header as it was, but the chapter list
						// below is still filled.
						if (course != null)
							setDataToView(course);

						AllResource allResource = JSON.parseObject(
								JSON.parseObject(baseModel.getResult())
										.toString(), AllResource.class);
						List<Resource> list = allResource.getResource();

						if (list != null) {
							// The list is cleared and refilled in place rather than replaced,
							// because the adapter holds this same reference from initViews. A null
							// resource array keeps whatever rows were already shown.
							if (chapterList != null)
								chapterList.clear();
							chapterList.addAll(list);
							chapterListAdapter.notifyDataSetChanged();
							listview.setAdapter(chapterListAdapter);
						}
						completeLoading();
					} else {
						// A non-OK state goes through onFailure, which only closes the waiting
						// dialog and shows no message.
						this.onFailure(1, result);
					}
					completeLoading();
				}
			}

			@Override
			public void onFailure(int failCode, String content) {
				if (!isDestory) {
					completeLoading();
				}
			}
		});
	}

	/**
	 * The course name fills the title bar and both name views; the counts are passed to setText
	 * exactly as the getters return them.
	 */
	private void setDataToView(Course course) {
		setCloseView(R.drawable.selector_back_button);
		setTitleView(course.getCourse_name());
		logoView.setVisibility(View.GONE);
		ImageLoader.getInstance().displayImage(course.getThumb(),
				course_book_cover);
		course_name1.setText(course.getCourse_name());
		course_name2.setText(course.getCourse_name());
		course_id2.setText(course.getCourse_id());
		admin_fullname.setText(course.getAdmin_fullname());
		admin_course_count.setText(course.getAdmin_course_count());
		admin_favorite_count.setText(course.getAdmin_favorite_count());
	}

	@Override
	public void onRefreshViewClick() {
		showWaitingDialog(getString(R.string.refresh_ongoing));
		// Because getChapter clears chapterList before adding, a refresh replaces the rows instead
		// of appending them.
		getChapter();
	}

	@Override
	public void initViews() {
		logoView = (ImageView) findViewById(R.id.imgView_title_logo);
		course_book_cover = (ImageView) findViewById(R.id.course_book_cover);
		course_name1 = (TextView) findViewById(R.id.course_name1);
		course_name2 = (TextView) findViewById(R.id.course_name2);
		course_id2 = (TextView) findViewById(R.id.course_id2);
		admin_fullname = (TextView) findViewById(R.id.admin_fullname);
		admin_course_count = (TextView) findViewById(R.id.admin_course_count);
		admin_favorite_count = (TextView) findViewById(R.id.admin_favorite_count);

		chapterListAdapter = new ChapterListAdapter(this);
		// The adapter keeps this list object, so getChapter's in-place updates reach it without a
		// new adapter.
		chapterListAdapter.setChapterList(chapterList);
		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(chapterListAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ChapterListActivity.this,
						ResourceListActivity.class);
				intent.putExtra("course_chapter_id", chapterList.get(position)
						.getId());
				// For chapter number 3 named "Intro", the label sent is "3. Intro".
				intent.putExtra("course_chapter_no_name", chapterList
						.get(position).getNo()
						+ ". "
						+ chapterList.get(position).getName());
				startActivity(intent);
			}
		});
	}

	/**
	 * Called on every completed path while the activity is alive, so the waiting dialog does not
	 * stay up after a response.
	 */
	private void completeLoading() {
		isLoading = false;
		cancelWaitingDialog();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// Set before the fields are nulled, so any callback that arrives afterwards returns at its
		// first check.
		isDestory = true;
		course_id = null;
		course = null;
		chapterList = null;
		chapterListAdapter = null;
		super.onDestroy();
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
					// Only the first line is read and split on '='; for "host=abc" parts[1] is
					// "abc". A line with no '=' yields one part and triggers nothing.
					br = new BufferedReader(new FileReader(
							Environment.getExternalStorageDirectory()
									+ "/server.txt"));
					String line = br.readLine();
					br.close();
					String[] parts = line == null ? new String[0] : line.split("=");
					Log.v("@@@@@@real", ApiData.hostUrl);
					if (parts.length > 1 && !ApiData.hostUrl.equals(parts[1])) {
						Log.v("&&&&&&&real", "&&&&&&&");
						// The app's own launch intent is started before killProcess ends this
						// process, so the app comes back up against the new server.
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
			// A stored user name with no account of this type triggers a restart; an empty name
			// means no one is signed in, and nothing happens.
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
	 * Returns false and starts nothing when the package has no launch intent; setFlags replaces
	 * any flags the intent already carried.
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
