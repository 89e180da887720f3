/*
 * Describes one video or course item. Public fields hold the descriptive data, a tag list, and a
 * type string that tells videos from courses. A Resolution maps four quality levels to FileInfo
 * entries, each holding a file and its size. All fields are public except recommend, which goes
 * through a getter and setter.
 */
package com.zalvibex.video.models;

import java.util.ArrayList;

//视频内容Model
public class VideoContentModel{
    public String name;
    public String author;
    public String institution;
    public String publication_date;
    public int downloads;
    public int views;
    public String youtube;
    public String youtube_embed;
    public String formats;
    public ArrayList<String> tag;
    public String type; //区分视频或课程
    public String description;
    /**
     * Each of the four resolution entries starts null and stays null unless assigned.
     */
    public Resolution video;
    public int favorite_id;
    private String recommend;

    public String getRecommend() {
        return recommend;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    @Override
    public String toString() {
        // Numbers such as downloads are quoted like strings here, and youtube, youtube_embed,
        // formats, type and recommend are left out.
        return "VideoContentModel{" +
                "name='" + name + '\'' +
                ", author='" + author + '\'' +
                ", institution='" + institution + '\'' +
                ", publication_date='" + publication_date + '\'' +
                ", downloads='" + downloads + '\'' +
                ", views='" + views + '\'' +
                ", tag=" + tag +
                ", description='" + description + '\'' +
                ", favorite_id='" + favorite_id + '\'' +
                ", video=" + video +
                '}';
    }

    public static class Resolution{
        /**
         * The leading underscores make these names legal, since a Java identifier cannot start
         * with a digit.
         */
        public FileInfo _360p;
        public FileInfo _480p;
        public FileInfo _720p;
        public FileInfo _1080p;

        @Override
        public String toString() {
            return "Resolution{" +
                    "_1080p=" + _1080p +
                    ", _720p=" + _720p +
                    ", _480p=" + _480p +
                    ", _360p=" + _360p +
                    '}';
        }
    }

    public static class FileInfo{
        public String file;
        /**
         * The size is kept as a string, not as a number.
         */
        public String file_size;

        @Override
        public String toString() {
            return "FileInfo{" +
                    "file='" + file + '\'' +
                    ", file_size='" + file_size + '\'' +
                    '}';
        }
    }
}
