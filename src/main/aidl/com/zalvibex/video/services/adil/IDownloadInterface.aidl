package com.zalvibex.video.services.adil;

interface IDownloadInterface {
    void startDownloadManage();
    void addDownloadTask(String url);
    void pauseDownloadTask(String url);
    void pauseAllDownload(String url);
    void deleteDownloadTask(String url);
    void continueDownloadTask(String url);
    void stopDownloadManage();
    void getDownloadedVideoInfos();
}
