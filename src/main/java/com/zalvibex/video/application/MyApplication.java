/*
 * Application subclass whose onCreate runs once per process before any activity starts. It sets up
 * the image loader, the database manager and the download manager. It also keeps the signed-in
 * user's profile in memory for other screens.
 */
package com.zalvibex.video.application;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalvibex.video.database.DBManager;
import com.zalvibex.video.models.UserProfileJson;
import com.zalvibex.video.services.download.DownloadManager;

/**
 * Holds the process-wide managers and the profile of the signed-in user.
 */
public class MyApplication extends Application {

    /**
     * These public fields are assigned in onCreate and read directly by other components through
     * the Application.
     */
    public DownloadManager mDownloadManager;
    public DBManager mDbManager;
    private UserProfileJson.UserProfile mCurrentUserProfile;

    @Override
    public void onCreate() {
        super.onCreate();
        // ImageLoader.displayImage throws until the loader is initialised.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        mDbManager = DBManager.getDBManager(this);
        mDownloadManager = DownloadManager.getDownloadManager(this);
    }

    /**
     * Null until HomeActivity has fetched the profile.
     */
    public UserProfileJson.UserProfile getCurrentUserProfile() {
        return mCurrentUserProfile;
    }

    public void setCurrentUserProfile(UserProfileJson.UserProfile profile) {
        // The profile is held in memory only and is lost when the process ends.
        mCurrentUserProfile = profile;
    }
}
