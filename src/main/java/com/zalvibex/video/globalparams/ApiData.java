/*
 * Static holder for the server base URL and the signed-in user name. getApiString joins the base
 * URL with a path chosen by an integer index.
 */
package com.zalvibex.video.globalparams;

/**
 * The server address and the API paths under it, by the index the screens use.
 */
public class ApiData {

    /**
     * hostUrl is null until initDatas runs. String concatenation then yields "null/api/courses"
     * for index 12.
     */
    public static String hostUrl;
    private static String userName = "";

    public static void initDatas(String host) {
        // The host is stored as given, so a host ending in '/' produces "//" before "api".
        hostUrl = host;
    }

    /**
     * Returns hostUrl followed by the path of that index, or null for an index no screen uses.
     */
    public static String getApiString(int index) {
        String path;
        // Indices 20 and 21, and any index below 11 or above 37, fall to default and return null.
        switch (index) {
            case 11: path = "/api/videos/flip"; break;
            case 12: path = "/api/courses"; break;
            case 13: path = "/api/favorites"; break;
            case 14: path = "/api/favorites/add"; break;
            // Paths 15, 22 and 24 end in '/', so a value appended to them forms the next path
            // segment.
            case 15: path = "/api/favorites/delete/"; break;
            case 16: path = "/api/learning_log"; break;
            case 17: path = "/api/learning_log/date"; break;
            case 18: path = "/api/videos/hot"; break;
            case 19: path = "/api/videos/new"; break;
            case 22: path = "/api/video/"; break;
            case 23: path = "/api/course/chapters"; break;
            case 24: path = "/api/video/download/"; break;
            case 25: path = "/api/video/view"; break;
            case 26: path = "/api/videos/search"; break;
            case 27: path = "/api/courses/teach"; break;
            case 28: path = "/api/courses/join"; break;
            case 29: path = "/api/course/resources"; break;
            case 30: path = "/api/chapter/resources"; break;
            case 31: path = "/api/course/enroll"; break;
            case 32: path = "/api/user/profile"; break;
            case 33: path = "/api/log/audio"; break;
            case 34: path = "/api/log/play"; break;
            case 35: path = "/api/log/pause"; break;
            case 36: path = "/api/log/end"; break;
            case 37: path = "/api/log/hyperlink"; break;
            default: return null;
        }
        // With host H, index 12 gives H + "/api/courses".
        return hostUrl + path;
    }

    /**
     * "" until HomeActivity sets the signed-in account name.
     */
    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String name) {
        // The name is stored as given, null included.
        userName = name;
    }
}
