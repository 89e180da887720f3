/*
 * Fragment that shows the installed package's versionName in one TextView. The value is read from
 * PackageManager when the view is created and on each refresh.
 */
package com.zalvibex.video.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvibex.video.R;

/**
 * 显示已安装的版本号
 */
public class AppVersionFragment extends BaseFragment {

    private TextView tv_version;

    public static AppVersionFragment newInstance() {
        return new AppVersionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_version, container, false);
        tv_version = (TextView) view.findViewById(R.id.tv_app_version);
        // refresh writes to tv_version, so it must run after findViewById. Calling refresh before
        // onCreateView would dereference null.
        refresh();
        return view;
    }

    /**
     * 重新读取versionName
     */
    @Override
    public void refresh() {
        String versionName = "";
        // If the lookup throws, versionName stays "" and the label shows an empty version.
        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // app_version_text is formatted with versionName as its single argument.
        tv_version.setText(getString(R.string.app_version_text, versionName));
    }
}
