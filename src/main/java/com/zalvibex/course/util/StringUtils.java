/*
 * Derives a file name and extension from a URL, and extracts plain text from HTML with regular
 * expressions.
 */
package com.zalvibex.course.util;

import java.util.regex.Pattern;

public class StringUtils {

    /**
     * The lazy quantifiers end each block at its own closing tag, not the last one in the text.
     * [\s\S] also matches newlines.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*?>[\\s\\S]*?</script>", Pattern.CASE_INSENSITIVE);
    private static final Pattern STYLE = Pattern.compile("<style[^>]*?>[\\s\\S]*?</style>", Pattern.CASE_INSENSITIVE);
    /**
     * TAG runs after SCRIPT and STYLE, so script and style bodies are removed rather than left
     * behind as text.
     */
    private static final Pattern TAG = Pattern.compile("<[^>]+>");

    /**
     * The last path segment without query or fragment, extension kept:
     * "http://h/v/a_360p.mp4?x=1" gives "a_360p.mp4". Null gives "".
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        int q = url.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        // '#' ends the path only when it comes before '?'. For example, "a.mp4#x?y" ends at '#'.
        int h = url.indexOf('#');
        if (h >= 0 && h < end) {
            end = h;
        }
        String path = url.substring(0, end);
        // With no '/', lastIndexOf gives -1 and the whole path is returned. A trailing '/' gives
        // "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Name the downloaded file is saved under; same as getFileNameFromUrl.
     */
    public static String getUrlFileName(String url) {
        return getFileNameFromUrl(url);
    }

    /**
     * Extension of the URL's file name without the dot ("mp4"), or "" when it has none.
     */
    public static String getExtName(String url) {
        String name = getFileNameFromUrl(url);
        // "a.tar.gz" gives "gz", "a." gives "", and ".hidden" gives "hidden".
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * Drops script and style blocks and every tag, then trims. Null gives "".
     */
    public static String delHTMLTag(String html) {
        if (html == null) {
            return "";
        }
        String text = SCRIPT.matcher(html).replaceAll("");
        text = STYLE.matcher(text).replaceAll("");
        text = TAG.matcher(text).replaceAll("");
        return text.trim();
    }
}
