/*
 * Groups one category's title, its list of items, a URL and a state string into a mutable holder;
 * the constructor sets all four at once, and each can be replaced later through its setter.
 */
package com.zalvibex.video.models;

import java.util.ArrayList;

//每一目录
public class CategoryContent {
    String titleCategory;
    /**
     * The wildcard accepts a list of any ItemInfo subtype, but code can only read items from it as
     * ItemInfo, not add new ones.
     */
    ArrayList<? extends ItemInfo> videoList;
    String url;
    String state;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public CategoryContent(String titleCategory, ArrayList<? extends ItemInfo> videoList, String url, String state) {
        this.titleCategory = titleCategory;
        this.videoList = videoList;
        this.url = url;
        this.state = state;
    }

    public void setTitleCategory(String titleCategory) {
        this.titleCategory = titleCategory;
    }

    public void setVideoList(ArrayList<? extends ItemInfo> videoList) {
        this.videoList = videoList;
    }

    public String getTitleCategory() {
        return titleCategory;
    }

    public ArrayList<? extends ItemInfo> getVideoList() {
        return videoList;
    }
}
