/*
 * Pairs the newest and the hot video lists, each a ListVideoContentModel; both stay null until
 * their setters run.
 */
package com.zalvibex.video.models;

//翻页视频model
public class FlipVideoModel{
    /**
     * Named New because new is a reserved word in Java; getNew and setNew read and write it.
     */
    private ListVideoContentModel New;    //最新视频
    private ListVideoContentModel hot;    //热门视频

    public ListVideoContentModel getNew() {
        return New;
    }

    public ListVideoContentModel getHot() {
        return hot;
    }

    public void setNew(ListVideoContentModel New) {
        this.New = New;
    }

    public void setHot(ListVideoContentModel hot) {
        this.hot = hot;
    }

    @Override
    public String toString() {
        // The New field is printed under the label newest.
        return "FlipVideoModel{" +
                "newest=" + New +
                ", hot=" + hot +
                '}';
    }
}
