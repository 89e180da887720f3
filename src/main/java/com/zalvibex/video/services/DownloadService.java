/*
 * Exposes download control to bound clients through the IDownloadInterface binder. Each time
 * onBind runs it returns a new DownloadServiceImpl, and clients then call the interface's methods
 * through that binder. The calls cross process boundaries, so each method is declared to throw
 * RemoteException.
 */
package com.zalvibex.video.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.zalvibex.video.services.adil.IDownloadInterface;

public class DownloadService extends Service {
    public DownloadService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadServiceImpl();
    }

    /**
     * As an inner, non-static class, each binder instance keeps a reference to its enclosing
     * service.
     */
    private class DownloadServiceImpl extends IDownloadInterface.Stub {
        @Override
        public void startDownloadManage() throws RemoteException {
        }

        @Override
        public void addDownloadTask(String url) throws RemoteException {
        }

        @Override
        public void pauseDownloadTask(String url) throws RemoteException {
        }

        @Override
        public void pauseAllDownload(String url) throws RemoteException {
        }

        @Override
        public void deleteDownloadTask(String url) throws RemoteException {
        }

        @Override
        public void continueDownloadTask(String url) throws RemoteException {
        }

        @Override
        public void stopDownloadManage() throws RemoteException {
        }

        @Override
        public void getDownloadedVideoInfos() throws RemoteException {
        }
    }
}
