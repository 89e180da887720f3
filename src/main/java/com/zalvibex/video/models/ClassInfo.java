package com.zalvibex.video.models;

//课程信息：id, name, thumb, seq_id
public class ClassInfo extends ItemInfo {

    @Override
    public String toString() {
        return "ClassInfo{" +
                "id='" + getId() + '\'' +
                ", name='" + getName() + '\'' +
                ", thumb='" + getThumb() + '\'' +
                ", seq_id='" + getSeq_id() + '\'' +
                '}';
    }
}
