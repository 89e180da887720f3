/*
 * Runs the main screen: a sliding side menu whose radio buttons swap one content fragment at a
 * time into the home frame, plus search, course enrolment, logout and in-app update. At creation
 * it runs a blocking version check, copies the signed-in account name into ApiData and requests
 * the user profile. On every resume it compares the server address stored on external storage, and
 * the stored user name, with the live account. On a mismatch it relaunches the package and kills
 * the current process. Network work runs on plain threads, and results reach the UI through
 * mHandler, runOnUiThread or handlers created inside posted runnables.
 */
package com.zalvibex.video.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.video.R;
import com.zalvibex.video.fragments.BaseFragment;
import com.zalvibex.video.fragments.CategoryListFragment;
import com.zalvibex.video.fragments.FragmentFactory;
import com.zalvibex.video.fragments.MyVideoFragment;
import com.zalvibex.video.fragments.VideoListFragment;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.UserProfileJson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the listener for both list fragments, so switch-button, refresh, close and enrol events
 * raised inside a fragment land in the methods below, which act on the pane, the radio group or
 * currFragment.
 */
public class HomeActivity extends BaseActivity implements VideoListFragment.OnVideoListFragmentInteractionListener,
        CategoryListFragment.OnFragmentInteractionListener, CategoryListFragment.OnVideoListFragmentInteractionListener {

    private final static String TAG = "HomeActivity";
    /**
     * Tags passed to showFragment; of these only the my-video tag is looked up again, in
     * onDownloadSuccess.
     */
    private static final String TAG_FRAGMENT_FLIPVIDEO = "fragment_flipVideo";
    private static final String TAG_FRAGMENT_CLASSVIDEO = "fragment_classVideo";
    private static final String TAG_FRAGMENT_FAVOURITEVIDEO = "fragment_favouriteVideo";
    private static final String TAG_FRAGMENT_LATESTVIDEO = "fragment_latestVideo";
    private static final String TAG_FRAGMENT_MYVIDEO = "fragment_myVideo";
    private static final String TAG_FRAGMENT_VERSION = "fragment_version";
    private static final String TAG_FRAGMENT_KNOWLEDGE_TREE = "fragment_knowledgeTree";
    /**
     * Its open state drives back handling and onCloseViewClick; initViews opens it so the menu
     * shows first.
     */
    private SlidingPaneLayout slidingpanellayout;
    private FrameLayout home_fl_content;
    private LinearLayout home_ll_menu;
    private RadioGroup radioGroup;
    private RadioButton radioBtn_flippedVideo;
    private ImageView imgView_search;
    private EditText tv_search;
    private EditText inputID;
    /**
     * Filled by CheckVersion's worker thread: slot 0 version, 1 update address, 2 message, 3
     * forced-close flag; a slot stays null if the request or parse stops before reaching it.
     */
    private String[] latestVersionInfo = new String[4];
    /**
     * Always the fragment last handed to showFragment; it is null until the first showContent, so
     * refresh and the enrolment success path assume a tab has already been shown.
     */
    private BaseFragment currFragment;
    /**
     * Cached in onCreate and used by removeAccount; the login checks in onCreate and onResume
     * fetch an AccountManager again instead.
     */
    private AccountManager mAccountManager;

    private HashMap<String, SoftReference<BaseFragment>> fragmentSoftReferenceMap =
            new HashMap<String, SoftReference<BaseFragment>>();

    @Override
    public View createContainerView() {
        // Supplies the home layout to the base class, inflated with no parent; mInflater is
        // inherited.
        return mInflater.inflate(R.layout.activity_home, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // removeAccount reads this field, so it must be set before the logout dialog can be used.
        mAccountManager = AccountManager.get(this);
        // The flag is static, so setting it here affects every later OAuthHelper call in the
        // process.
        OAuthHelper.isDebugable = true;
        initDatas(savedInstanceState);

        //check net work
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which is why the null test
        // comes before isConnected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // Blocks onCreate until the request finishes or its 3000 ms timeouts expire, because
            // the comparison below reads latestVersionInfo immediately.
            CheckVersion(ApiData.hostUrl + "/api/app_version?app=course");
            String CurrntVersion = getCurrntAppVersion();
            // A null slot 0 means the check failed, so no dialog appears; otherwise any textual
            // difference shows it. Current "1.2" against server "1.3" shows it, and so does "1.3"
            // against "1.2", because the strings are compared for equality, not order.
            if (latestVersionInfo[0] != null && !CurrntVersion.equals(latestVersionInfo[0])) {
                showUpdateDialog();
            }
        }

        //check login
        Account[] accounts = AccountManager.get(this).getAccountsByType(OAuthHelper.ACCOUNT_TYPE);
        // Only the first account of the type is used; with none, ApiData keeps whatever user name
        // it already held.
        if (accounts.length > 0) {
            ApiData.setUserName(accounts[0].name);
        }

        //get user data
        try {
            // The profile arrives later through the callback; this catch only covers exceptions
            // thrown while the request is being issued.
            getCurrentUserProfile();
        } catch (Exception e) {
            // Relaunches the hard-coded package and then kills this process, the same restart
            // sequence used in showFragment and onResume; the kill happens even if openApp finds
            // no launch intent.
            openApp(this, "com.zalvibex.video");
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // Created on the main thread, so runnables the enrolment worker posts to it run on the UI
        // thread; it stays null until onCreate reaches this line.
        mHandler = new Handler();

    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup throws.
     */
    private String getCurrntAppVersion() {

        String versionName = "";
        try {
            PackageManager packageManager = getPackageManager();
            // getPackageName()是你当前类的包名，0代表是获取版本信息
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;

    }

    Handler mHandler;

    @Override
    public void onEnrollCourseClick() {
        // Opens the enrolment dialog; a successful enrolment later refreshes currFragment.
        confirmEnroll();
    }

    @Override
    public void onRefreshViewClick() {
        // Delegates to whatever fragment is current, so a tab must already have been shown.
        currFragment.refresh();
    }

    @Override
    public void onCloseViewClick() {
        // Toggles the side pane, so the same fragment event both opens and closes the menu.
        if (!slidingpanellayout.isOpen()) {
            slidingpanellayout.openPane();
        } else {
            slidingpanellayout.closePane();
        }
    }

    @Override
    public void initViews() {
        // Looks views up in the content view built from createContainerView; this must run before
        // initDatas, because showContent needs the radio group and the inherited
        // mEnrollCourseView.
        slidingpanellayout = (SlidingPaneLayout) findViewInContentViewById(R.id.slidingpanellayout);
        home_fl_content = (FrameLayout) findViewInContentViewById(R.id.fl_home_content);
        slidingpanellayout.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Only a visible CategoryListFragment receives the slide offset, which runs from 0
                // when closed to 1 when open; other fragments ignore sliding.
                if (currFragment instanceof CategoryListFragment && currFragment.isVisible()) {
                    ((CategoryListFragment) currFragment).changeTvPosition(slideOffset);
                }
            }

            @Override
            public void onPanelOpened(View panel) {

            }

            @Override
            public void onPanelClosed(View panel) {
            }
        });
        // Starts with the menu open, which also means the first back press leaves the activity.
        slidingpanellayout.openPane();
        home_ll_menu = (LinearLayout) findViewInContentViewById(R.id.ll_home_menu);
        radioGroup = (RadioGroup) findViewInContentViewById(R.id.radioBtn);
        radioBtn_flippedVideo = (RadioButton) findViewInContentViewById(R.id.radioBtn_flippedVideo);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The logout button sits in the same group as the content tabs, so it is
                // intercepted here and never reaches showContent.
                if (checkedId == R.id.radioBtn_logout) {
                    showLogoutDialog();
                } else {
                    showContent(checkedId);
                }
            }
        });

        //set text change listener
        imgView_search = (ImageView) findViewInContentViewById(R.id.imgView_search);
        // Read by both the search icon and the keyboard action below.
        tv_search = (EditText) findViewInContentViewById(R.id.tv_search);

        //search button
        imgView_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same handling as the keyboard path: empty input only shows a toast and starts
                // nothing.
                String keyStr = tv_search.getText().toString();
                Log.d(TAG, "kayStr=" + keyStr);
                if (!isNullOrEmpty(keyStr)) {
                    Intent intent = new Intent(HomeActivity.this, VideoListActivity.class);
                    // The key is percent-encoded into the query, so "a b" becomes "?search=a%20b".
                    // The raw key travels in its own extra, and the boolean extra is always true
                    // on this path.
                    intent.putExtra("url", ApiData.getApiString(26) + "?search=" + Uri.encode(keyStr));
                    intent.putExtra("search_key_str", keyStr);
                    intent.putExtra("boolean", true);
                    startActivity(intent);
                } else {
                    showShortToast(getString(R.string.common_search_alert));
                }
            }
        });

        tv_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; any other action returns false, so the
                // system's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String keyStr = tv_search.getText().toString();
                    Log.d(TAG, "kayStr=" + keyStr);
                    if (!isNullOrEmpty(keyStr)) {
                        Intent intent = new Intent(HomeActivity.this, VideoListActivity.class);
                        intent.putExtra("url", ApiData.getApiString(26) + "?search=" + Uri.encode(keyStr));
                        intent.putExtra("search_key_str", keyStr);
                        intent.putExtra("boolean", true);
                        startActivity(intent);
                    } else {
                        showShortToast(getString(R.string.common_search_alert));
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Requires initViews to have run, because it reads radioGroup's checked button to pick the
     * first tab; with a saved state no fragment is added here.
     */
    private void initDatas(Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            // The button checked in the layout decides the first screen; if none is checked the id
            // is -1, which falls through to showContent's default tag "" and type 0.
            showContent(radioGroup.getCheckedRadioButtonId());
        }
    }

    /**
     * Maps a menu id to a fragment type and tag, then always builds a fresh fragment through
     * FragmentFactory. For radioBtn_classVideo it shows the enrol view and passes tag
     * "fragment_classVideo" with type 2.
     */
    private void showContent(int contentId) {

        Log.d(TAG, "showContent:" + contentId);
        String fragmentTag = "";
        int fragmentType = 0;
        if (contentId == R.id.radioBtn_classVideo) {
            // The enrol entry is visible only on the class-video tab; INVISIBLE keeps its layout
            // space on the other tabs.
            mEnrollCourseView.setVisibility(View.VISIBLE);
        } else {
            mEnrollCourseView.setVisibility(View.INVISIBLE);
        }

        // An id that matches no case keeps tag "" and type 0.
        switch (contentId) {
            case R.id.radioBtn_flippedVideo:
                fragmentTag = TAG_FRAGMENT_FLIPVIDEO;
                fragmentType = 1;
                break;
            case R.id.radioBtn_classVideo:
                fragmentTag = TAG_FRAGMENT_CLASSVIDEO;
                fragmentType = 2;
                break;
            case R.id.radioBtn_myVideo:
                fragmentTag = TAG_FRAGMENT_MYVIDEO;
                fragmentType = 0;
                break;
            case R.id.radioBtn_favouiteVideo:
                fragmentTag = TAG_FRAGMENT_FAVOURITEVIDEO;
                fragmentType = 3;
                break;
            case R.id.radioBtn_latestVideo:
                fragmentTag = TAG_FRAGMENT_LATESTVIDEO;
                fragmentType = 4;
                break;
            case R.id.radioBtn_version:
                fragmentTag = TAG_FRAGMENT_VERSION;
                fragmentType = 5;
                break;
        }
        showFragment(FragmentFactory.createFragment(fragmentType), fragmentTag);
    }

    /**
     * Removes the old fragment and adds the new one in a single transaction, so fl_home_content
     * holds one fragment and a tag lookup only finds the current tab's fragment.
     */
    private void showFragment(BaseFragment fragment, String tag) {
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        if (currFragment != null) {
            try {
                // If queuing the removal throws, the app is restarted through openApp and this
                // process is killed.
                ft.remove(currFragment);
            } catch (Exception e) {
                e.printStackTrace();
                openApp(this, "com.zalvibex.video");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        ft.add(R.id.fl_home_content, fragment, tag);
        // commit runs asynchronously, but currFragment is updated at once, so it points at the new
        // fragment even before the transaction executes.
        ft.commit();
        currFragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // Back first reopens a closed menu; only when the menu is open does it fall through to the
        // default back handling.
        if (!slidingpanellayout.isOpen()) {
            slidingpanellayout.openPane();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSwitchButtonClick(int id) {

        // The id is ignored. Checking the flipped-video button goes through the radio group
        // listener to showContent, and nothing happens if that button is already checked, since no
        // change event fires.
        radioBtn_flippedVideo.setChecked(true);
    }

    @Override
    public void onSwitchButtonClick2() {
        Log.d(TAG, "onSwitchButtonClick2");
        // Same effect as onSwitchButtonClick, without an argument.
        radioBtn_flippedVideo.setChecked(true);
    }

    @Override
    public boolean isPanelOpened() {
        // Lets fragments ask whether the menu pane is open.
        return slidingpanellayout.isOpen();
    }

    @Override
    protected void onDownloadSuccess(String downloadKey) {
        // Runs the base handling first, then refreshes the my-video list only when that tab is
        // current, because showFragment removes the fragments of other tabs.
        super.onDownloadSuccess(downloadKey);

        // The cast relies on the fragment added under TAG_FRAGMENT_MYVIDEO being a
        // MyVideoFragment.
        BaseFragment cacheFragment = (BaseFragment) HomeActivity.this.getFragmentManager().findFragmentByTag(TAG_FRAGMENT_MYVIDEO);
        if (cacheFragment != null) {
            ((MyVideoFragment) cacheFragment).updateDatas();
        }
    }

    /**
     * Requests the profile asynchronously and stores it on the application object, where
     * getUserInfoString reads it; until it arrives, enrolment requests carry an empty user field.
     */
    private void getCurrentUserProfile() {

        OAuthHelper.get(ApiData.getApiString(32), new OAuthCallback() {
            @Override
            public void onSuccess(String response) {

                UserProfileJson up = JSON.parseObject(response, UserProfileJson.class);
                // Putting the constant first means a null state does not throw. Any state other
                // than "OK" goes to onFailure with code 1, so both kinds of failure are only
                // logged.
                if ("OK".equals(up.getState())) {
                    Log.d(TAG, "get user profile ok");
                    getMyApplication().setCurrentUserProfile(up.getResult());
                } else {
                    onFailure(1, response);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e(TAG, "get user profile failed:" + message);
            }
        });
    }

    /**
     * Written by the enrolment dialog's radio listener on the UI thread and read by the worker
     * thread and the result runnables: "0" means course id, "1" means pass id.
     */
    private String ID_Type = "0";

    /**
     * Builds two dialogs up front: the input dialog and one reusable result dialog. The confirm
     * button sends the request on a worker thread and picks a message by searching the response
     * body.
     */
    public void confirmEnroll() {
        View alert_view = LayoutInflater.from(this).inflate(R.layout.dialog_alert_add_course, null);

        RadioGroup radioCodeType = (RadioGroup) alert_view.findViewById(R.id.radioCodeType);
        RadioButton radioCourseID = (RadioButton) alert_view.findViewById(R.id.radioCourseID);
        radioCourseID.setChecked(true);
        RadioButton radioPassId = (RadioButton) alert_view.findViewById(R.id.radioPassID);
        inputID = (EditText) alert_view.findViewById(R.id.edittext_course_id);
        // Reset each time the dialog opens, to match the course-id button checked just above.
        ID_Type = "0";
        radioCodeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.radioCourseID:
                        inputID.setHint(R.string.edittext_course_id_hint);
                        ID_Type = "0";
                        break;
                    case R.id.radioPassID:
                        inputID.setHint(R.string.edittext_pass_id_hint);
                        ID_Type = "1";
                        break;
                    default:
                        break;
                }
            }
        });
        Button confirm_enroll = (Button) alert_view.findViewById(R.id.button_confirm);
        // The themed wrapper applies CustomDialog; a dim of 0.7 darkens the screen behind each
        // dialog.
        AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.CustomDialog));
        final AlertDialog alertDialog = ad.create();
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.7f;
        alertDialog.getWindow().setAttributes(params);

        // Zero spacing lets the custom view fill the dialog.
        alertDialog.setView(alert_view, 0, 0, 0, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.CustomDialog));


        View view = LayoutInflater.from(this).inflate(R.layout.dialog_alert_add_course_result, null);
        final TextView textview = (TextView) view.findViewById(R.id.textview_add_course_result);

        // One result dialog serves every outcome; each outcome sets the text and its own dismiss
        // listener before showing it.
        final AlertDialog resultDialog = builder.create();
        resultDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams resultDialogParams = resultDialog.getWindow().getAttributes();
        resultDialogParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        resultDialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        resultDialogParams.dimAmount = 0.7f;
        resultDialog.getWindow().setAttributes(resultDialogParams);
        resultDialog.setView(view, 0, 0, 0, 0);

        confirm_enroll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // The request runs off the main thread; only the runnables posted through mHandler
                // touch the result dialog.
                Thread t = new Thread() {

                    public void run() {
                        HttpClient client = new DefaultHttpClient();
                        // The connect timeout is 10000 ms.
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
                        JSONObject json = new JSONObject();
                        // Captured once, so the result runnables test the text as it was when the
                        // request started.
                        final String inputCourseID = inputID.getText().toString();
                        try {
                            String url = ApiData.getApiString(31);
                            Log.v(TAG, url);
                            HttpPost post = new HttpPost(url);
                            // The body is a JSON object with the keys "ID_Type", "user ID" and
                            // "Course ID", sent as the single form field "req".
                            json.put("ID_Type", ID_Type);
                            json.put("user ID", getUserInfoString());
                            json.put("Course ID", inputID.getText().toString());
                            Log.i("jason Object", json.toString());
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("req", json.toString()));
                            Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            HttpResponse response = client.execute(post);
                            /*Checking response */
                            if (response != null) {
                                InputStream in = response.getEntity().getContent(); //Get the data in the entity
                                // Body lines are joined without separators before matching.
                                String serverRespose = convertStreamToString(in);
                                Log.i("Read from server :", serverRespose);
                                // Outcomes are tested by substring in a fixed order, so a body
                                // containing both "success" and "wait" counts as success; a body
                                // matching none of the phrases changes nothing on screen.
                                if (serverRespose.contains("success")) {
                                    Log.i(TAG, "I can analysis false  condition");
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                    // Posting through mHandler moves the dialog work onto the UI
                                    // thread.
                                    mHandler.post(new Runnable() {
                                        
                                        public void run() {
                                            textview.setText(getResources().getString(R.string.enroll_success));
                                            resultDialog.show();
                                            // Created inside the posted runnable, so it is bound
                                            // to the UI thread's looper.
                                            final Handler handler = new Handler();
                                            final Runnable runnable = new Runnable() {
                                                
                                                public void run() {
                                                    if (resultDialog.isShowing()) {
                                                        resultDialog.dismiss();
                                                    }
                                                }
                                            };
                                            // Only the success path refreshes currFragment on
                                            // dismiss. Removing the callback cancels the pending
                                            // 3000 ms timer when the user closes the dialog first.
                                            resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                
                                                public void onDismiss(DialogInterface dialog) {
                                                    currFragment.refresh();
                                                    handler.removeCallbacks(runnable);
                                                }
                                            });
                                            // Closes the result dialog automatically after 3000
                                            // ms.
                                            handler.postDelayed(runnable,3000);
                                        }
                                    });
                                } else if (serverRespose.contains("wait")) {
                                    // The waiting outcome closes the input dialog like success
                                    // does, but refreshes nothing.
                                    Log.i(TAG, "Wait for commit");
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                    mHandler.post(new Runnable() {
                                        
                                        public void run() {
                                            textview.setText(getResources().getString(R.string.wait));
                                            resultDialog.show();
                                            final Handler handler = new Handler();
                                            final Runnable runnable = new Runnable() {
                                                
                                                public void run() {
                                                    if (resultDialog.isShowing()) {
                                                        resultDialog.dismiss();
                                                    }
                                                }
                                            };
                                            resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                
                                                public void onDismiss(DialogInterface dialog) {
                                                    handler.removeCallbacks(runnable);
                                                }
                                            });
                                            handler.postDelayed(runnable,3000);
                                        }
                                    });
                                } else if (serverRespose.contains("no match")) {
                                    // This outcome leaves the input dialog open so the user can
                                    // correct the id.
                                    Log.i(TAG, "no match");
                                    mHandler.post(new Runnable() {
                                        
                                        public void run() {
                                            // Empty input is reported as missing. Otherwise the
                                            // text depends on the id type: type "1" replaces the
                                            // course-id wording with the pass-id wording.
                                            if (inputCourseID.equals("")) {
                                                textview.setText(getResources().getString(R.string.please_input_id));
                                            } else {
                                                textview.setText(getResources().getString(R.string.no_course_id_fail));
                                                if (ID_Type.equals("1")) {
                                                    textview.setText(getResources().getString(R.string.no_pass_id_fail));
                                                }
                                            }
                                            resultDialog.show();
                                            final Handler handler = new Handler();
                                            final Runnable runnable = new Runnable() {
                                                
                                                public void run() {
                                                    if (resultDialog.isShowing()) {
                                                        resultDialog.dismiss();
                                                    }
                                                }
                                            };
                                            resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                
                                                public void onDismiss(DialogInterface dialog) {
                                                    handler.removeCallbacks(runnable);
                                                }
                                            });
                                            handler.postDelayed(runnable,3000);
                                        }
                                    });
                                } else if (serverRespose.contains("already enroll")) {
                                    // Empty input is again reported as missing rather than as
                                    // already enrolled.
                                    Log.i(TAG, "already enroll");
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                    mHandler.post(new Runnable() {
                                        
                                        public void run() {
                                            if (inputCourseID.equals("")) {
                                                textview.setText(getResources().getString(R.string.please_input_id));
                                            } else {
                                                textview.setText(getResources().getString(R.string.already_enroll));
                                            }
                                            resultDialog.show();
                                            final Handler handler = new Handler();
                                            final Runnable runnable = new Runnable() {
                                                
                                                public void run() {
                                                    if (resultDialog.isShowing()) {
                                                        resultDialog.dismiss();
                                                    }
                                                }
                                            };
                                            resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                
                                                public void onDismiss(DialogInterface dialog) {
                                                    handler.removeCallbacks(runnable);
                                                }
                                            });
                                            handler.postDelayed(runnable,3000);
                                        }
                                    });
                                } else if (serverRespose.contains("unpublished")) {
                                    // An unpublished course gets the same not-found wording as no
                                    // match, and the input dialog stays open.
                                    Log.i(TAG, "unpublished");
                                    mHandler.post(new Runnable() {
                                        
                                        public void run() {
                                            textview.setText(getResources().getString(R.string.no_course_id_fail));
                                            if (ID_Type.equals("1")) {
                                                textview.setText(getResources().getString(R.string.no_pass_id_fail));
                                            }
                                            resultDialog.show();
                                            final Handler handler = new Handler();
                                            final Runnable runnable = new Runnable() {
                                                
                                                public void run() {
                                                    if (resultDialog.isShowing()) {
                                                        resultDialog.dismiss();
                                                    }
                                                }
                                            };
                                            resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                
                                                public void onDismiss(DialogInterface dialog) {
                                                    handler.removeCallbacks(runnable);
                                                }
                                            });
                                            handler.postDelayed(runnable,3000);
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // Any network or parse failure is only logged; no dialog changes.
                            e.printStackTrace();
                            Log.d("Error", "Cannot Estabilish Connection:" + e.getMessage());
                        }
                    }

                };

                t.start();


            }
        });
        // Only the input dialog appears now; the result dialog waits for a response.
        alertDialog.show();
    }


    /**
     * Reads the stream to the end and concatenates its lines without newlines, so "ok\nsuccess"
     * becomes "oksuccess"; the stream is closed once reading ends.
     */
    private String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        is.close();
        return sb.toString();
    }

    /**
     * Returns "username / full name", for example "u01 / Test User", or an empty string before the
     * profile has loaded.
     */
    public String getUserInfoString() {
        return (getMyApplication().getCurrentUserProfile() != null ?
                getMyApplication().getCurrentUserProfile().getUserName() + " / " + getMyApplication().getCurrentUserProfile().getFullname() : "");
    }

    /**
     * Confirm removes the account; cancel only dismisses the dialog.
     */
    private void showLogoutDialog() {
        View alert_view = LayoutInflater.from(this).inflate(R.layout.logout_confirm_dialog, null);

        Button confirm_logout = (Button) alert_view.findViewById(R.id.confirm_logout);
        Button cancel_logout = (Button) alert_view.findViewById(R.id.cancel_logout);
        AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.CustomDialog));
        final AlertDialog alertDialog = ad.create();
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.7f;
        alertDialog.getWindow().setAttributes(params);

        alertDialog.setView(alert_view, 0, 0, 0, 0);
        confirm_logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                removeAccount(alertDialog);
            }
        });
        cancel_logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Removes the first account of the type and ends the app once removal succeeds; with no
     * account it ends immediately.
     */
    private void removeAccount(final AlertDialog alertDialog) {
        Account[] availableAccounts = mAccountManager.getAccountsByType(OAuthHelper.ACCOUNT_TYPE);
        if (availableAccounts.length > 0) {
            // The callback runs when removal completes and only reports the result as a toast.
            AccountManagerFuture<Boolean> future = mAccountManager.removeAccount(availableAccounts[0], new AccountManagerCallback<Boolean>() {
                public void run(AccountManagerFuture<Boolean> future) {
                    try {
                        Boolean result = future.getResult();
                        showMessage("result:" + result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(e.getMessage());
                    }
                }
            }, null);
            // A second consumer blocks on the same future away from the main thread. Only a true
            // result closes the dialog, finishes the activity and kills the process, so a false
            // result leaves the app running after the toast.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Boolean result = future.getResult();
                        Log.d(TAG, "Thread's result:" + result);
                        if (result) {
                            alertDialog.dismiss();
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMessage(e.getMessage());
                    }
                }
            }).start();
        } else {
            alertDialog.dismiss();
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Callable from any thread, since the toast is posted to the UI thread; null or empty messages
     * are dropped.
     */
    private void showMessage(final String msg) {

        if (TextUtils.isEmpty(msg))
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Re-checks the environment on every resume, including the first one after onCreate, and
     * restarts the app when the host or the signed-in account no longer matches.
     */
    protected void onResume() {
        super.onResume();
        String packageName = this.getPackageName();
        Log.v("packageName", packageName);
        if (ApiData.hostUrl != null) {
            try {
                // Only the first line of server.txt on external storage is read; if the file is
                // missing, the host check is skipped.
                File file = new File(Environment.getExternalStorageDirectory() + "/server.txt");
                if (file.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory() + "/server.txt"));
                    String line = br.readLine();
                    br.close();
                    // The line is split on "=" and the second part is compared with
                    // ApiData.hostUrl. "host=abc" gives "abc", and "a=b=c" gives "b"; a line with
                    // no "=" is ignored.
                    String[] parts = line == null ? new String[0] : line.split("=");
                    Log.v("@@@@@@real", ApiData.hostUrl);
                    if (parts.length > 1 && !ApiData.hostUrl.equals(parts[1])) {
                        Log.v("&&&&&&&real", "&&&&&&&");
                        // Host mismatch: relaunch the package, then kill this process.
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
            Account[] accounts = AccountManager.get(this).getAccountsByType(OAuthHelper.ACCOUNT_TYPE);

            // A user name still held in ApiData with no account of the type left triggers a
            // restart.
            if (! ApiData.getUserName().equals("") && accounts.length == 0) {
                openApp(this, "com.zalvibex.video");
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            // Every pass compares the stored name with accounts[0], ignoring case, so "UserA"
            // matches "usera"; an empty stored name only logs.
            for (Account account : accounts) {
                //account.type='com.zalvibex.lms.sync'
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
     * Starts the named package's launch activity as single-top and reports whether a launch intent
     * was found; the callers here kill their own process right after calling it.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(packageName);

        if (null == intent) {
            return false;
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        }
    }

    /**
     * Fetches the latest version info from the server into latestVersionInfo,
     * blocking until the request has finished or timed out.
     */
    private void CheckVersion(final String url) {

        // The request runs on its own thread, but join makes the caller wait for it, bounded by
        // connect and read timeouts of 3000 ms each.
        Thread t = new Thread() {
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
                    HttpConnectionParams.setSoTimeout(client.getParams(), 3000);
                    HttpGet get = new HttpGet(url);
                    get.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    HttpResponse response = client.execute(get);
                    HttpEntity resEntity = response.getEntity();
                    if (resEntity != null) {
                        // Expects an object holding a "result" object. A missing key throws and
                        // stops filling: a missing "msg" leaves slots 2 and 3 null while slots 0
                        // and 1 are already set.
                        JSONObject object = (JSONObject) new JSONTokener(EntityUtils.toString(resEntity)).nextValue();
                        latestVersionInfo[0] = String.valueOf(object.getJSONObject("result").get("version"));
                        latestVersionInfo[1] = String.valueOf(object.getJSONObject("result").get("update_address"));
                        latestVersionInfo[2] = String.valueOf(object.getJSONObject("result").get("msg"));
                        latestVersionInfo[3] = String.valueOf(object.getJSONObject("result").get("is_forced_close"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        };

        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that back cannot dismiss; slot 1 supplies the download address and slot 3
     * decides whether postponing is allowed.
     */
    private void showUpdateDialog() {
        View alert_view = LayoutInflater.from(this).inflate(R.layout.update_dialog, null);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = ad.create();
        alertDialog.setView(alert_view, 0, 0, 0, 0);
        alertDialog.setCancelable(false);
        final TextView update_address = (TextView) alert_view.findViewById(R.id.update_address);
        final Button now_update_button = (Button) alert_view.findViewById(R.id.now_update_button);
        final Button latter_update_button = (Button) alert_view.findViewById(R.id.latter_update_button);
        alertDialog.show();
        now_update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address text view doubles as a status line while the download runs.
                update_address.setText("正在下載中...請稍候");
                DownloadNewVersion(latestVersionInfo[1]);
                // Disabled after the first click so that a single download is queued.
                now_update_button.setClickable(false);
            }
        });
        latter_update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

            }
        });
        // "1" in slot 3 marks a forced update: the later button stops responding, and because the
        // dialog is not cancelable the user can only download.
        if (latestVersionInfo[3].equals("1")) {
            update_address.setText("必要更新");
            latter_update_button.setClickable(false);
        }


    }

    /**
     * Downloads the APK to a fixed file in the public Downloads folder through DownloadManager,
     * then opens it for installation when a completion broadcast arrives.
     */
    public void DownloadNewVersion(String updateURL) {

        String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        String fileName = "Video.apk";
        destination += fileName;
        final Uri uri = Uri.parse("file://" + destination);
        File file = new File(destination);
        // Deletes an earlier copy so that the fixed path holds the new download.
        if (file.exists()) {
            file.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateURL));
        request.setDescription("Update......");
        request.setTitle("UpdateVideo");
        request.setDestinationUri(uri);
        final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The id is kept so the receiver can ask for the downloaded file's MIME type.
        final long downloadId = manager.enqueue(request);

        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // ACTION_VIEW on the file URI, with the download's MIME type, hands the package to
                // whichever app handles that type.
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                install.setDataAndType(uri,
                        manager.getMimeTypeForDownloadedFile(downloadId));

                startActivity(install);

                // After starting the install the receiver unregisters itself and finishes the
                // activity, so it acts on a single completion.
                unregisterReceiver(this);
                finish();
            }
        };
        // Listens for the system's download-complete broadcasts until the receiver unregisters
        // itself.
        registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }


}
