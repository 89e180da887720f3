package com.zalvibex.video.models;

//课程信息：id, name, thumb, seq_id
public class ClassInfo extends ItemInfo {
}
