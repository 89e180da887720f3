/*
 * Holds the current user's profile as read by fastjson: a state string plus a nested result that
 * carries the user name and the full name.
 */
package com.zalvibex.video.models;

import com.alibaba.fastjson.annotation.JSONField;

//当前用户信息
public class UserProfileJson {
    private String state;
    private UserProfile result;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public UserProfile getResult() {
        return result;
    }

    public void setResult(UserProfile result) {
        this.result = result;
    }

    public static class UserProfile {
        /**
         * Maps the JSON key "username" onto the camel-case field userName; fullname needs no
         * mapping because its key and field name are the same.
         */
        @JSONField(name = "username")
        private String userName;
        private String fullname;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getFullname() {
            return fullname;
        }

        public void setFullname(String fullname) {
            this.fullname = fullname;
        }
    }
}
