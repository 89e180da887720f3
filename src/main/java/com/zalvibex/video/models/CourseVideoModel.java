/*
 * Pairs two course lists, ongoing and finished, each a ListCourseContentModel with its own entries
 * and total; both stay null until set.
 */
package com.zalvibex.video.models;

//课程视频model
public class CourseVideoModel{
    private ListCourseContentModel ongoing; //进行中的课程
    private ListCourseContentModel finished;    //完结的课程

    public ListCourseContentModel getOngoing() {
        return ongoing;
    }

    public ListCourseContentModel getFinished() {
        return finished;
    }

    public void setOngoing(ListCourseContentModel ongoing) {
        this.ongoing = ongoing;
    }

    public void setFinished(ListCourseContentModel finished) {
        this.finished = finished;
    }

    @Override
    public String toString() {
        // Nested models print through their own toString, and a null list prints as the text null.
        return "CourseVideoModel{" +
                "ongoing=" + ongoing +
                ", finished=" + finished +
                '}';
    }
}
