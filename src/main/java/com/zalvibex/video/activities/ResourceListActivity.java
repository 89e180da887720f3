/*
 * Shows the resources of one course chapter in a list and opens each one according to its type.
 * onCreate reads the chapter id and name from the Intent, shows a waiting dialog and calls
 * getResource, which fetches the list through OAuthHelper. The callback parses the JSON envelope,
 * refills resourceList, which it shares with the adapter made in initViews, and hides the dialog
 * through completeLoading. Item clicks dispatch on res_type to the video screen, an external audio
 * or link viewer, or another installed app. onResume restarts the app when the saved server
 * address or the device account no longer matches, and onDestroy sets isDestory so late callbacks
 * do nothing.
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
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.video.R;
import com.zalvibex.video.adapters.ResourceListAdapter;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.AllResource;
import com.zalvibex.video.models.BaseModel;
import com.zalvibex.video.models.Resource;
import com.zalvibex.video.models.VideoInfo;
import com.zalvibex.video.utils.LearningLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResourceListActivity extends BaseActivity {
	private String TAG = ResourceListActivity.class.getSimpleName();
	private String course_chapter_id;
	private String course_chapter_no_name;
	private ListView resource_listview;
	private List<Resource> resourceList = new ArrayList<Resource>();
	private ResourceListAdapter resourceListAdapter;
	/**
	 * Set in onDestroy and checked by both network callbacks, so a response that arrives after the
	 * activity is gone does not touch its views or its nulled fields.
	 */
	private boolean isDestory;
	private ImageView logoView;

	@Override
	public View createContainerView() {
		return mInflater.inflate(R.layout.activity_resource_list, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		course_chapter_id = intent.getStringExtra("course_chapter_id");
		course_chapter_no_name = intent.getStringExtra("course_chapter_no_name");
		showWaitingDialog(getString(R.string.fragment_data_loading), false);
		getResource();
	}

	/**
	 * Asks ApiData.getApiString(30) for all resource types of this chapter, with the id appended
	 * unencoded; for example, id "7" ends the URL with "?res_type=all&course_chapter_id=7".
	 */
	private String getResourceUrl() {
		return ApiData.getApiString(30) + "?res_type=all&course_chapter_id="
				+ course_chapter_id;
	}

	private void getResource() {

		OAuthHelper.get(getResourceUrl(), new OAuthCallback() {

			@Override
			public void onSuccess(String result) {
				if (!isDestory) {
					BaseModel baseModel = JSON.parseObject(result, BaseModel.class);
					// The state is upper-cased before comparing, so "ok", "Ok" and "OK" all count
					// as success.
					if ("OK".equals(baseModel.getState().toUpperCase())) {
						// The title bar is only changed when a chapter name came with the Intent.
						if (course_chapter_no_name != null) {
							setDataToView(course_chapter_no_name);
						}

						// The result field holds JSON text, which is parsed generically,
						// serialized again and then bound to AllResource to take its resource
						// list.
						List<Resource> list = JSON.parseObject(JSON.parseObject(baseModel.getResult()).toString(),
								AllResource.class).getResource();

						// A null list keeps what is shown, while an empty list clears it; for
						// example, 5 shown items followed by a response of [] leaves the list
						// empty after the adapter is notified.
						if (list != null) {
							if (resourceList != null) {
								resourceList.clear();
							}
							// The adapter was handed this same list instance in initViews, so it
							// is cleared and refilled rather than replaced.
							resourceList.addAll(list);
							resourceListAdapter.notifyDataSetChanged();
							resource_listview.setAdapter(resourceListAdapter);
						}
						completeLoading();
					} else {
						// A state other than OK goes to onFailure with code 1, which only closes
						// the waiting dialog.
						onFailure(1, result);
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
	 * Puts the back button in the close slot, shows the chapter name as the title and hides the
	 * title logo image.
	 */
	private void setDataToView(String course_chapter_no_name) {
		setCloseView(R.drawable.selector_back_button);
		setTitleView(course_chapter_no_name);
		logoView.setVisibility(View.GONE);
	}

	@Override
	public void onRefreshViewClick() {
		showWaitingDialog(getString(R.string.refresh_ongoing));
		getResource();
	}

	@Override
	public void initViews() {
		logoView = (ImageView) findViewById(R.id.imgView_title_logo);
		resourceListAdapter = new ResourceListAdapter(this);
		resourceListAdapter.setResourceList(resourceList);
		resource_listview = (ListView) findViewById(R.id.resource_listview);
		resource_listview.setAdapter(resourceListAdapter);
		resource_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				PackageManager packageManager = null;
				// The case is chosen by the resource's res_type string, and any type not listed
				// below does nothing on click.
				switch (resourceList.get(position).getRes_type()) {
				// The resource's fields are copied into a VideoInfo passed as the "videoInfo"
				// extra, with res_url stored as the thumbnail and res_no as the sequence id.
				case "video":
					intent = null;
					showToast("", 0, intent);
					intent = new Intent(ResourceListActivity.this, VideoContentActivity.class);
					VideoInfo videoInfo = new VideoInfo();
					videoInfo.setId(resourceList.get(position).getRes_id());
					videoInfo.setName(resourceList.get(position).getName());
					videoInfo.setAuthor(resourceList.get(position).getRes_author());
					videoInfo.setThumb(resourceList.get(position).getRes_url());
					videoInfo.setSeq_id(resourceList.get(position).getRes_no());
					intent.putExtra("videoInfo", videoInfo);
					startActivity(intent);
					break;
				case "audio":
					LearningLog.playAudio(resourceList.get(position).getRes_id(), "audio");
					intent = null;
					showToast("", 0, intent);
					intent = new Intent(Intent.ACTION_VIEW).setDataAndType(
							Uri.parse(ApiData.hostUrl + resourceList.get(position).getRes_url()), "audio/*");
					startActivity(intent);
					break;

				case "book":
					// Book, homework, classroom and test items look up another package's launch
					// intent; if one exists the message is empty, otherwise it is the string
					// resource naming that app, and both go to showToast with the item's icon.
					packageManager = getPackageManager();
					intent = packageManager.getLaunchIntentForPackage("com.zalvibex.books");

					String msg = getResources().getString(R.string.books_app);
					if (intent != null) {
						msg = "";
					}
					showToast(msg, R.drawable.icon_books, intent);
					break;
				case "homework":
					packageManager = getPackageManager();
					intent = packageManager.getLaunchIntentForPackage("com.zalvibex.prova");
					msg = getResources().getString(R.string.practice_app);
					if (intent != null) {
						msg = "";
					}
					showToast(msg, R.drawable.icon_practice, intent);
					break;
				case "classroom":
					packageManager = getPackageManager();
					intent = packageManager.getLaunchIntentForPackage("com.zalvibex.classroom");

					msg = getResources().getString(R.string.classroom_app);
					if (intent != null) {
						msg = "";
					}
					showToast(msg, R.drawable.icon_classroom, intent);
					break;
				// Test items use the same package, message and icon as homework items.
				case "test":
					packageManager = getPackageManager();
					intent = packageManager.getLaunchIntentForPackage("com.zalvibex.prova");
					msg = getResources().getString(R.string.practice_app);
					if (intent != null) {
						msg = "";
					}
					showToast(msg, R.drawable.icon_practice, intent);
					break;
				case "hyperlink":
					LearningLog.hyperlink(resourceList.get(position).getRes_id(), resourceList.get(position).getRes_url());
					intent = null;
					showToast("", 0, intent);
					// Unlike audio, res_url is used here as a complete URI and is not prefixed
					// with hostUrl.
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resourceList.get(position).getRes_url()));
					startActivity(intent);
					break;
				default:
					break;
				}

			}
		});
	}

	/**
	 * Clears the isLoading flag inherited from BaseActivity and closes the waiting dialog; every
	 * finished request ends here.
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
		// The flag is set before the fields are nulled, so a callback that runs afterwards returns
		// at its isDestory check.
		isDestory = true;
		course_chapter_id=null;
		course_chapter_no_name=null;
		resourceList=null;
		resourceListAdapter=null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The checks below only run once a server address has been set.
		if (ApiData.hostUrl != null) {
			try {
				// The first line of server.txt at the external storage root is split on "=" and
				// its second part compared with hostUrl; "host=abc" gives "abc", and "a=b=c" gives
				// only "b".
				File file = new File(Environment.getExternalStorageDirectory() + "/server.txt");
				if (file.exists()) {
					BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()
							+ "/server.txt"));
					String line = br.readLine();
					String[] parts = line == null ? new String[0] : line.split("=");
					br.close();
					Log.v("@@@@@@real", ApiData.hostUrl);
					// A different address launches the package named in openApp and then kills the
					// current process.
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

			// A stored user name with no account of OAuthHelper.ACCOUNT_TYPE on the device also
			// triggers the relaunch and process kill.
			AccountManager accountManager = AccountManager.get(this);
			Account[] accounts = accountManager.getAccountsByType(OAuthHelper.ACCOUNT_TYPE);

			if (!ApiData.getUserName().equals("") && accounts.length == 0) {
				openApp(this, "com.zalvibex.video");
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			// Each pass compares the stored user name, ignoring case, with the first account's
			// name, so only that account decides; an empty stored name skips the comparison.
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
	 * Returns false when the package has no launch intent; otherwise adds the launcher category,
	 * replaces the intent's flags with FLAG_ACTIVITY_SINGLE_TOP, starts it and returns true.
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
