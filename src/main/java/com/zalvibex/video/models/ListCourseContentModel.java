/*
 * Holds a list of ClassInfo courses plus an int total; the total is stored as given and is not
 * computed from the list size.
 */
package com.zalvibex.video.models;

import java.util.ArrayList;

//课程Model
public class ListCourseContentModel {
    private ArrayList<ClassInfo> list;
    private int total;

    public void setList(ArrayList<ClassInfo> list) {
        this.list = list;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public ArrayList<ClassInfo> getList() {
        return list;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "ListVideoContentModel{" +
                "list=" + list +
                ", total=" + total +
                '}';
    }
}
