/*
 * Holds a list of VideoInfo with two counts, total and total_all; both are stored as given, with
 * no check against the list size.
 */
package com.zalvibex.video.models;

import java.util.ArrayList;

//视频model
public class ListVideoContentModel {
    private ArrayList<VideoInfo> list;
    private int total;
    private int total_all;  //所有视频的数量

    public void setTotal_all(int total_all) {
        this.total_all = total_all;
    }

    public int getTotal_all() {
        return total_all;
    }

    public void setList(ArrayList<VideoInfo> list) {
        this.list = list;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public ArrayList<VideoInfo> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {
        // Only the list and total are printed; total_all does not appear in the output.
        return "ListVideoContentModel{" +
                "list=" + list +
                ", total=" + total +
                '}';
    }
}
