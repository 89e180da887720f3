/*
 * Bean for a chapter or for a resource within one, with every field a String. ChapterListAdapter
 * shows only no and name, while the res_ fields describe the resource itself.
 */
package com.zalvibex.video.models;

//章节或章节中的资源
public class Resource {
    private String id;
    /**
     * no is a String, so "10" orders before "2" when compared as text.
     */
    private String no;
    private String name;
    private String res_type;    //video, audio, book, homework, test, classroom, hyperlink
    private String res_id;
    private String res_author;
    private String res_url;
    /**
     * res_no is held separately from no, and nothing here links the two.
     */
    private String res_no;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRes_type() {
        return res_type;
    }

    public void setRes_type(String res_type) {
        this.res_type = res_type;
    }

    public String getRes_id() {
        return res_id;
    }

    public void setRes_id(String res_id) {
        this.res_id = res_id;
    }

    public String getRes_author() {
        return res_author;
    }

    public void setRes_author(String res_author) {
        this.res_author = res_author;
    }

    public String getRes_url() {
        return res_url;
    }

    public void setRes_url(String res_url) {
        this.res_url = res_url;
    }

    public String getRes_no() {
        return res_no;
    }

    public void setRes_no(String res_no) {
        this.res_no = res_no;
    }
}
