/*
 * Holds viewing history grouped by day: a list of DailyVideo entries, each with a date string, a
 * count and that day's VideoInfo list.
 */
package com.zalvibex.video.models;

import java.util.ArrayList;

//今日学习情况Model
public class LearningLogModel {
    private ArrayList<DailyVideo> date_list;

    public ArrayList<DailyVideo> getDate_list() {
        return date_list;
    }

    public void setDate_list(ArrayList<DailyVideo> date_list) {
        this.date_list = date_list;
    }

    public static class DailyVideo { //按时间归档每一天看过的视频
        public String date; // 学习时间
        public int total;    //视频总数
        public ArrayList<VideoInfo> list; //视频列表
    }
}
