/*
 * Supplies the behavior shared by the app's fragments: a single waiting dialog tied to the
 * isLoading flag, short and long toasts that ignore null text, and a double-click filter. The
 * filter's last-click time is static, so every fragment shares it. Subclasses must implement
 * refresh.
 */
package com.zalvibex.video.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * 定义Fragment的基本操作（刷新、Toast、WaitingDialog、快速点击判断）
 *
 */
public abstract class BaseFragment extends Fragment {

    /**
     * 网络错误
     */
    public static final int NOTICE_NETWORK_ERROR = 0;
    /**
     * 无数据
     */
    public static final int NOTICE_NO_DATA = 1;
    /**
     * 数据格式错误
     */
    public static final int NOTICE_DATA_ERROR = 2;
    /**
     * 是否进行加载
     */
    protected boolean isLoading = false;
    /**
     * WaitingDialog
     */
    protected ProgressDialog waitingDialog;

    /**
     * Fragment进行刷新操作
     */
    public abstract void refresh();

    /**
     * 启动WaitingDialog并设置提示内容
     *
     * @param msg 提示内容
     */
    public void showWaitingDialog(String msg) {
        if (msg == null)
            msg = "";
        // Only the first call creates and shows the dialog. While one exists, a new msg is ignored
        // and only the cancel listener is set again.
        if (waitingDialog == null) {
            waitingDialog = new ProgressDialog(getActivity(), 0);
            waitingDialog.setTitle(msg);
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.show();
            isLoading = true;
        }
        waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // 这里可以对取消这个WaitingDialog添加操作
                isLoading = false;
            }

        });
    }

    /**
     * 取消WaitingDialog并回收
     */
    public void cancelWaitingDialog() {
        if (waitingDialog != null) {
            // Cancelling runs the cancel listener, which clears isLoading. Nulling the field lets
            // the next showWaitingDialog build a fresh dialog.
            waitingDialog.cancel();
            waitingDialog = null;
        }
    }

    /**
     * 启动快速消失的提示框
     *
     * @param msg 提示内容
     */
    public void showShortToast(String msg) {
        if (msg != null)
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 启动持续时间较长的提示框
     *
     * @param msg 提示内容
     */
    public void showLongToast(String msg) {
        if (msg != null)
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    private static long lastClickTime = 0;

    /**
     * 是否为快速双击
     *
     * @return 相邻两次点击的间隔是否在0.3s内
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long interval = time - lastClickTime;
        // A rejected click does not update lastClickTime, so the window counts from the last
        // accepted click: clicks at 1000, 1200 and 1350 ms give false, true, false. If the clock
        // moved backwards, the interval is not positive and the click is accepted.
        if ((0 < interval) && (interval < 300)) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

}
