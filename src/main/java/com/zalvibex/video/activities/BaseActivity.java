/*
 * Abstract base activity that wraps each subclass's container view under a shared title bar and
 * routes the title-bar buttons to hooks that subclasses can override. It keeps a download badge
 * and a toggleable DownloadFragment in step with the size of mApp.mDownloadManager's records. A
 * receiver registered in onCreate and unregistered in onDestroy turns download broadcasts into a
 * badge refresh followed by a subclass hook. Subclasses must implement createContainerView,
 * initViews and onRefreshViewClick. The first two run inside super.onCreate, so subclass fields
 * that are set after super.onCreate are still unset when they run. It also offers helpers for
 * toasts, a single waiting dialog, a Wi-Fi check and orientation.
 */
package com.zalvibex.video.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.video.R;
import com.zalvibex.video.application.MyApplication;
import com.zalvibex.video.fragments.DownloadFragment;

import java.io.File;

public abstract class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";
    protected MyApplication mApp;
    protected Resources resources;
    protected ProgressDialog waitingDialog;
    /**
     * Set to true when the waiting dialog is first shown, and back to false by its cancel
     * listener.
     */
    protected boolean isLoading = false;
    protected LayoutInflater mInflater;
    protected ViewGroup mTitleBar;
    private DownloadFragment mDownloadFragment;
    private ImageView mShowDownView;
    private ImageView mRefreshView;
    private ImageView mCloseView;
    public ImageView mEnrollCourseView;
    public ImageView mSearchCourseView;
    private View mContentView;
    private TextView mTitleView;
    private FragmentManager mFragmentManager;
    private TextView mDownloadCountView;

    /**
     * These four hooks do nothing by default. The receiver calls them only after the badge has
     * been refreshed.
     */
    protected void onDownloadSuccess(String url) {
    }

    protected void onDownloadFailure(String url, String msg) {
    }

    protected void onDownloadDelete(String url) {
    }

    protected void onDownloadAdd(String url) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        // mInflater must be set before createContentView, which inflates with it. mApp must be set
        // before onResume reads the download records.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mApp = (MyApplication) getApplication();
        mFragmentManager = getFragmentManager();
        createContentView();
        IntentFilter intentFilter = new IntentFilter("action.download.success");
        intentFilter.addAction("action.download.delete");
        intentFilter.addAction("action.download.add");
        intentFilter.addAction("action.download.failure");
        // Registered for the whole activity lifetime, so broadcasts still arrive while the
        // activity is paused.
        registerReceiver(mDownloadReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always closes an open download list.
        hideDownFragement();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge is rebuilt from the current number of records, not from counts kept in the
        // activity.
        setDownloadView(mApp.mDownloadManager.getDownloadRecords().size());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mDownloadReceiver);
    }

    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("extra.download.url");
            String action = intent.getAction();
            // The add action is received but does nothing here. Only the other three actions
            // refresh the badge and call a hook.
            if ("action.download.add".equals(action)) {
            } else if ("action.download.success".equals(action)) {
                deleteDownloadTask(url);
                onDownloadSuccess(url);
            } else if ("action.download.delete".equals(action)) {
                deleteDownloadTask(url);
                onDownloadDelete(url);
            } else if ("action.download.failure".equals(action)) {
                deleteDownloadTask(url);
                // The message extra can be absent, in which case onDownloadFailure receives null.
                String msg = intent.getStringExtra("extra.download.msg");
                onDownloadFailure(url, msg);
            }
        }
    };

    public void createContentView() {
        // The title bar is added to base_container before the subclass view, so it comes first in
        // that layout.
        View view = mInflater.inflate(R.layout.activity_base, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.base_container);
        mTitleBar = (ViewGroup) mInflater.inflate(R.layout.activity_title, null);
        mShowDownView = (ImageView) mTitleBar.findViewById(R.id.imgView_title_downloading);
        mDownloadCountView = (TextView) mTitleBar.findViewById(R.id.tv_download_count);
        mTitleView = (TextView) mTitleBar.findViewById(R.id.tv_title_name);
        mRefreshView = (ImageView) mTitleBar.findViewById(R.id.imgView_title_refresh);
        mCloseView = (ImageView) mTitleBar.findViewById(R.id.imgView_title_menu);
        mEnrollCourseView = (ImageView) mTitleBar.findViewById(R.id.imgView_title_enroll_course);
        mSearchCourseView = (ImageView) mTitleBar.findViewById(R.id.imgView_title_search_course);
        mEnrollCourseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnrollCourseClick();
            }
        });
        mSearchCourseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchCourseClick();
            }
        });
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseViewClick();
            }
        });
        mRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshViewClick();
            }
        });
        mShowDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowDownViewClick();
            }
        });
        // The subclass view is created here, inside onCreate. initViews runs only after
        // setContentView, so subclasses can already look up their views.
        mContentView = createContainerView();
        layout.addView(mTitleBar);
        layout.addView(mContentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(view);
        initViews();
    }

    public View findViewInContentViewById(int id) {
        // Searches only the subclass container, not the title bar.
        return mContentView.findViewById(id);
    }

    public void setCloseView(int resId) {
        mCloseView.setImageResource(resId);
    }

    public abstract View createContainerView();

    public abstract void initViews();

    public abstract void onRefreshViewClick();

    public void onEnrollCourseClick() {
    }

    public void onSearchCourseClick() {
    }

    public void onCloseViewClick() {
        // The close button acts as back by default.
        onBackPressed();
    }

    public void onShowDownViewClick() {
        // Acts as a toggle: the first tap creates and shows the list, and a tap while it is
        // visible hides it.
        if (mDownloadFragment == null || !mDownloadFragment.isVisible()) {
            showDownlist();
        } else {
            hideDownFragement();
        }
    }

    public void addDownloadTask() {
        int size = mApp.mDownloadManager.getDownloadRecords().size();
        setDownloadView(size);
    }

    public void deleteDownloadedVideo(String videoInfoId) {
        // A null or empty path skips deleting the file, and the result of delete is ignored. The
        // database record is removed in every case.
        String fileStr = mApp.mDbManager.getDownloadedVideoFile(videoInfoId);
        if (fileStr != null && !"".equals(fileStr)) {
            File file = new File(fileStr);
            file.delete();
        }
        mApp.mDbManager.deleteVideoInfo(videoInfoId);
    }

    private void deleteDownloadTask(String url) {
        // Shared refresh for success, delete and failure. The list reloads only while it is
        // visible, and it is hidden once no records remain.
        int size = mApp.mDownloadManager.getDownloadRecords().size();
        setDownloadView(size);
        if (mDownloadFragment != null && mDownloadFragment.isVisible()) {
            mDownloadFragment.setData();
        }
        if (size == 0) {
            hideDownFragement();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // a touch outside the download list closes it and is consumed
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float rawx = ev.getRawX();
            // The threshold is the left margin plus the width, in pixels. With a margin of 40 and
            // a width of 300, a press with rawX above 340 hides a visible list and is consumed. A
            // press at or left of that edge, or any press while the list is hidden, is dispatched
            // as usual.
            if (rawx > resources.getDimension(R.dimen.download_fragment_left_margin) + resources.getDimension(R.dimen.download_fragment_width)) {
                if (hideDownFragement()) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showDownlist() {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // A single fragment instance is reused: it is added once, then only shown or hidden.
        if (mDownloadFragment == null) {
            mDownloadFragment = new DownloadFragment();
        }
        if (!mDownloadFragment.isAdded()) {
            transaction.add(R.id.download_list_container, mDownloadFragment);
        }
        if (mDownloadFragment.isHidden()) {
            transaction.show(mDownloadFragment);
        }
        transaction.commit();
    }

    private boolean hideDownFragement() {
        // Returns true only when it actually hid the list, which tells dispatchTouchEvent whether
        // to consume the touch.
        if (mDownloadFragment != null && mDownloadFragment.isVisible()) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.hide(mDownloadFragment);
            transaction.commit();
            return true;
        }
        return false;
    }

    public void showTitleBar() {
        // Only switches between VISIBLE and GONE. An INVISIBLE bar is left unchanged.
        if (mTitleBar != null && mTitleBar.getVisibility() == View.GONE) {
            mTitleBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideTitleBar() {
        if (mTitleBar != null && mTitleBar.getVisibility() == View.VISIBLE) {
            mTitleBar.setVisibility(View.GONE);
        }
    }

    public void setTitleView(String title) {
        mTitleView.setText(title);
    }

    public void showDownloadCount(int count) {
        if (mDownloadCountView != null) {
            // A count of zero leaves the badge text blank rather than showing "0".
            mDownloadCountView.setText(count == 0 ? "" : String.valueOf(count));
        }
    }

    public void setDownloadView(int count) {
        showDownloadCount(count);
        if (mShowDownView != null) {
            // The download icon is hidden whenever there are no records.
            if (count > 0) {
                mShowDownView.setVisibility(View.VISIBLE);
            } else {
                mShowDownView.setVisibility(View.GONE);
            }
        }
    }

    public boolean isNullOrEmpty(String str) {
        // The literal text "null", in any letter case, also counts as empty.
        return (str == null || "".equals(str) || "null".equalsIgnoreCase(str));
    }

    public String getStrById(int resId) {
        return resources.getString(resId);
    }

    /**
     * A single static Toast is shared by every instance. Each showToast call gives it a new view,
     * so a new message replaces the current one.
     */
    private static Toast toast = null;

    public void showShortToast(final String str) {
        if (str != null) {
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        }
    }

    public void showLongToast(String str) {
        if (str != null) {
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        }
    }

    public void showToast(String message, int icon, final Intent launchIntent) {
        View toast_view = LayoutInflater.from(this).inflate(R.layout.toast, null);
        TextView toastTV = (TextView) toast_view.findViewById(R.id.toastTV);
        ImageView toastIV = (ImageView) toast_view.findViewById(R.id.toastIV);
        toastIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // an empty message cancels the toast and starts the given intent
        if (message.equals("")) {
            if (toast != null) {
                toast.cancel();
            }
            if (launchIntent != null) {
                startActivity(launchIntent);
            }
        } else {
            if (toast == null) {
                // Created once with the application context, centred and with short duration.
                // Later calls reuse these settings.
                toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
            }
            toastTV.setText(message);
            toastIV.setImageResource(icon);
            toast.setView(toast_view);
            toast.show();
        }
    }

    public void showWaitingDialog(String message) {
        if (message == null) {
            message = "";
        }
        // Only the first call builds and shows the dialog, with the back key consumed and
        // cancelling disabled. Calls made while a dialog exists change neither its title nor its
        // state.
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog(this, 0);
            waitingDialog.setTitle(message);
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.setCancelable(false);
            waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            waitingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            waitingDialog.show();
            isLoading = true;
        }
        // This is installed on every call and replaces the listener set above, so cancelling
        // always resets isLoading.
        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isLoading = false;
            }
        });
    }

    public void showWaitingDialog(String msg, boolean isCancellable) {
        showWaitingDialog(msg);
        // This overrides the setCancelable(false) above; a cancellable dialog also lets back and
        // touches outside through.
        waitingDialog.setCancelable(isCancellable);
        waitingDialog.setCanceledOnTouchOutside(isCancellable);
        if (isCancellable) {
            // Removing the key listener lets the back key cancel the dialog.
            waitingDialog.setOnKeyListener(null);
        }
    }

    public void cancelWaitingDialog() {
        if (waitingDialog != null) {
            // cancel triggers the listener that resets isLoading. Setting the field to null lets
            // the next showWaitingDialog build a fresh dialog.
            waitingDialog.cancel();
            waitingDialog = null;
        }
    }

    public boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns false when the system reports no Wi-Fi network information.
        return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
    }

    public MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    public boolean isLandScape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
