/*
 * Holds one server reply as two strings: a status, where "ok" means success, and the reply body,
 * kept as unparsed JSON text in a plain string.
 */
package com.zalvibex.video.models;

//基础类
public class BaseModel {
    private String state;       //回复状态, "ok" 为成功
    private String result;      //回复内容, JSON 字符串

    public String getState() {
        return state;
    }

    public String getResult() {
        return result;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "BaseModel{" +
                "state='" + state + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
