/*
 * Abstract base for grid items, with id, name, thumbnail URL and sequence id, all strings.
 * MyBaseAdapter reads only name and thumb. ClassInfo and the video models extend it.
 */
package com.zalvibex.video.models;

//分类列表中的一项（视频或课程）
public abstract class ItemInfo {
    private String id;
    private String name;
    private String thumb;       //缩略图地址
    private String seq_id;      //分页用的序号

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getSeq_id() {
        return seq_id;
    }

    public void setSeq_id(String seq_id) {
        this.seq_id = seq_id;
    }
}
