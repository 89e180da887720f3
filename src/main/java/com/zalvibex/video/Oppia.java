/*
 * Entry activity that hides the shared title bar, picks the course host URL, hands it to ApiData
 * and then runs OAuth login. After login, whether it succeeds or fails, it moves on to
 * HomeActivity unless the launching intent carries the "test" extra. On each resume, once
 * ApiData.hostUrl is set, it compares a server.txt file on external storage and the device
 * accounts of OAuthHelper.ACCOUNT_TYPE against ApiData's host and user name. On any mismatch it
 * relaunches the package through openApp and kills its own process. Orientation changes swap the
 * window background between two drawables.
 */
package com.zalvibex.video;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalvibex.learnmode.config.client.AppConfig;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.video.activities.BaseActivity;
import com.zalvibex.video.activities.HomeActivity;
import com.zalvibex.video.globalparams.ApiData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Oppia extends BaseActivity {
    private static final String TAG = "Oppia";
    private static final String ACTION_WATCH = "test";

    @Override
    public View createContainerView() {
        // BaseActivity.createContentView places this view below the title bar, and the
        // LayoutParams passed to addView there decide its size.
        return mInflater.inflate(R.layout.activity_oppia, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Oppia onCreate!");
        // BaseActivity.onCreate has already built mTitleBar, so this must come after
        // super.onCreate or mTitleBar is still null.
        mTitleBar.setVisibility(View.GONE);
        initDatas();
    }

    @Override
    public void onRefreshViewClick() {
    }

    @Override
    public void initViews() {

    }

    private void initDatas() {
        // The host is set before login starts. onResume skips all of its checks while
        // ApiData.hostUrl is null.
        ApiData.initDatas(getHostUrl());
        OAuthHelper.loginForAuthentication(this, new OAuthCallback() {

            @Override
            public void onSuccess(String result) {
                showShortToast("Login Succefully!");
                startTargetActivity();
            }

            @Override
            public void onFailure(int failCode, String content) {
                // failCode 0 means there is no network
                if (failCode == 0){
                    showShortToast(getString(R.string.common_no_network));
                }
                else{
                    // For any other failure code, the toast appears only when the device has no
                    // account of this type. With one or more accounts, the failure shows no
                    // message.
                    Account[] accounts = AccountManager.get(Oppia.this).getAccountsByType(OAuthHelper.ACCOUNT_TYPE);
                    if (accounts.length == 0){
                        showShortToast(getString(R.string.authentication_fail));
                    }
                }
                
                startTargetActivity();
                // startTargetActivity already finishes when the extra is absent. This second
                // finish also closes the activity when the extra is present.
                finish();
            }
        });
    }

    private String getHostUrl() {
        String hostUrl = null;
        // Only a debug config may supply a "course" host. Any exception from it is logged and
        // swallowed, so the resource fallback below still applies.
        if (AppConfig.getInstance().isDebugable()) {
            try {
                hostUrl = AppConfig.getInstance().getHost("course");
            } catch (Exception e) {
                Log.e(TAG, "get server.txt config error");
            }
        }

        // For example, with debugging off, or when getHost returns null or "", the URL comes from
        // R.string.host_url.
        if (hostUrl == null || "".equals(hostUrl)) {
            hostUrl = getString(R.string.host_url);
        }
        Log.i(TAG, "server url:" + hostUrl);
        return hostUrl;
    }
    
    private void startTargetActivity(){
        String urlInfo = getIntent().getStringExtra(ACTION_WATCH);
        // When the extra is present on the success path, nothing is started and this activity
        // stays open.
        if (urlInfo == null) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.oppia, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setBackgroundDrawableResource(R.drawable.login_land);
        } else {
            getWindow().setBackgroundDrawableResource(R.drawable.login_port);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(ApiData.hostUrl != null){
            try {
                File file = new File(Environment.getExternalStorageDirectory()+"/server.txt");
                
                // restart the app when the configured server has changed
                if(file.exists()){
                    // Only the first line is read and split on '='. For "host=abc", parts is
                    // ["host","abc"] and "abc" is compared with the current host. Any text after a
                    // second '=' is ignored.
                    BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/server.txt"));
                    String line = br.readLine();
                    br.close();
                    String[] parts = line == null ? new String[0] : line.split("=");
                    Log.v("@@@@@@real",ApiData.hostUrl);
                    // An empty file, or a line without '=', counts as no change.
                    if(parts.length < 2 || ApiData.hostUrl.equals(parts[1])){
                        Log.v("$$$$$real","$$$$$");
                        
                    }else{
                        Log.v("&&&&&&&real","&&&&&&&");
                          openApp(Oppia.this, "com.zalvibex.video");
                          // The launch intent is sent before the process ends. If openApp finds no
                          // launch intent, it returns false and the process is killed anyway.
                          android.os.Process.killProcess(android.os.Process.myPid());
                          Log.v("*******real","*******");
                      }  
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccountsByType(OAuthHelper.ACCOUNT_TYPE);
            
            // restart the app when the logged-in user no longer matches the sync account
            if (!ApiData.getUserName().equals("") && accounts.length == 0){
                openApp(Oppia.this, "com.zalvibex.video");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            
            for (Account account : accounts) {
                Log.i("--Get Account Example--", account.name);
                Log.i("--Get Account Example--", account.type);
                
                if(ApiData.getUserName().equals("")){
                    Log.v("startttt1","startttt1");
                }else{
                    // The check is case-insensitive and always uses the first account, so "ABC"
                    // and "abc" match. An empty user name skips the check entirely.
                    if(!ApiData.getUserName().toLowerCase().equals(accounts[0].name.toLowerCase())){
                        Log.v("startttt2",ApiData.getUserName());
                        openApp(Oppia.this, "com.zalvibex.video");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
                
            }

        }
    }

    /**
     * Returns false when the package has no launch intent. Otherwise it adds the launcher
     * category, replaces all existing flags with SINGLE_TOP, and starts the activity.
     */
    public static boolean openApp(Context context, String packageName) {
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
