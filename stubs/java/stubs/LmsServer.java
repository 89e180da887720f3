// Stand-in for the LMS server the app talks to; loopback only, for tests and the start command.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the paths of the LMS API from stubs/lms-data.json, read afresh on every start.
 * "$HOST" in the data becomes url(). Files under /files/ are made up: .png names give a small
 * image, other names need a size (a video's file_size or the data's "files") and give
 * deterministic bytes, with Range support. Learning days are dates in the JVM's default zone.
 */
public class LmsServer {

    private final HttpServer server;
    private final ExecutorService pool;
    private final String url;
    private final JSONObject data;
    private final Map<String, Long> sizes = new HashMap<>();

    /** Thrown by a handler; becomes {"state":"error","msg":msg} with that HTTP code. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static LmsServer start(int port) {
        try {
            return new LmsServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private LmsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(Paths.get("stubs/lms-data.json")), UTF_8);
        data = JSON.parseObject(text.replace("$HOST", url), Feature.OrderedField);
        for (JSONObject v : list(data, "videos")) {
            JSONObject res = v.getJSONObject("video");
            for (String k : res == null ? Collections.<String>emptySet() : res.keySet()) {
                JSONObject f = res.getJSONObject(k);
                sizes.put(fileName(f.getString("file")), f.getLong("file_size"));
            }
        }
        JSONObject files = data.getJSONObject("files");
        for (String k : files == null ? Collections.<String>emptySet() : files.keySet()) {
            sizes.put(k, files.getLong(k));
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lms-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The live in-memory data (users, videos, courses, favorites, learning_log, events). */
    public JSONObject data() {
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Map<String, String> p = params(ex);
            Object result;
            try {
                synchronized (this) {
                    result = route(ex.getRequestMethod(), path, p);
                }
            } catch (Fail f) {
                JSONObject err = new JSONObject(true);
                err.put("state", "error");
                err.put("msg", f.getMessage());
                send(ex, f.code, "application/json; charset=utf-8", err.toJSONString());
                return;
            }
            if (result instanceof String) {
                send(ex, 200, "text/plain; charset=utf-8", (String) result);
            } else {
                JSONObject ok = new JSONObject(true);
                ok.put("state", "OK");
                ok.put("result", result);
                send(ex, 200, "application/json; charset=utf-8", ok.toJSONString());
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private Object route(String method, String path, Map<String, String> p) {
        if (path.equals("/api/app_version")) {
            JSONObject v = data.getJSONObject("app_version").getJSONObject(String.valueOf(p.get("app")));
            if (v == null) {
                throw new Fail(404, "no such app");
            }
            return v;
        }
        if (path.equals("/api/course/enroll")) {
            return enroll(p.get("req"));
        }
        JSONObject user = null;
        for (JSONObject u : list(data, "users")) {
            if (u.getString("token").equals(p.get("access_token"))) {
                user = u;
            }
        }
        if (user == null) {
            throw new Fail(404, "access token error");
        }
        String u = user.getString("username");
        switch (path) {
            case "/api/user/profile":
                JSONObject profile = new JSONObject(true);
                profile.put("username", u);
                profile.put("fullname", user.getString("fullname"));
                return profile;
            case "/api/videos/flip":
                JSONObject flip = new JSONObject(true);
                flip.put("new", page(videoItems(bySeq(list(data, "videos"))), p));
                flip.put("hot", page(hot(), p));
                return flip;
            case "/api/videos/new":
                return page(videoItems(bySeq(list(data, "videos"))), p);
            case "/api/videos/hot":
                return page(hot(), p);
            case "/api/videos/search":
                return page(videoItems(search(String.valueOf(p.get("search")))), p);
            case "/api/courses":
                JSONObject courses = new JSONObject(true);
                courses.put("ongoing", page(courses(u, "ongoing", p), p));
                courses.put("finished", page(courses(u, "finished", p), p));
                return courses;
            case "/api/courses/teach":
                return page(courses(u, "ongoing", p), p);
            case "/api/courses/join":
                return page(courses(u, "finished", p), p);
            case "/api/favorites":
                return page(favorites(u), p);
            case "/api/favorites/add":
                return addFavorite(u, p.get("res_id"));
            case "/api/learning_log":
                return "POST".equals(method) ? saveLearningLog(u, p.get("learning_log")) : learningDays(u, p);
            case "/api/learning_log/date":
                Map<String, Long> day = watched(u).get(date(p.get("date")));
                return page(ranked(videoItems(day == null ? new ArrayList<>() : byTime(day))), p);
            case "/api/video/view":
                for (String id : String.valueOf(p.get("video_id")).split(",")) {
                    JSONObject v = find("videos", id.trim());
                    if (v != null) {
                        v.put("views", v.getIntValue("views") + 1);
                    }
                }
                return new JSONObject();
            case "/api/course/chapters":
            case "/api/course/resources":
                return courseResources(p.get("course_id"));
            case "/api/chapter/resources":
                return chapterResources(p.get("course_chapter_id"));
            default:
        }
        if (path.startsWith("/api/favorites/delete/")) {
            return deleteFavorite(u, path.substring("/api/favorites/delete/".length()));
        }
        if (path.startsWith("/api/video/download/")) {
            JSONObject v = video(path.substring("/api/video/download/".length()));
            v.put("downloads", v.getIntValue("downloads") + 1);
            return new JSONObject();
        }
        if (path.startsWith("/api/video/")) {
            return videoDetail(u, path.substring("/api/video/".length()));
        }
        if (path.matches("/api/log/(audio|play|pause|end|hyperlink)")) {
            JSONObject e = new JSONObject(true);
            e.put("user", u);
            e.put("kind", path.substring("/api/log/".length()));
            e.putAll(p);
            e.remove("access_token");
            e.put("at", Instant.now().getEpochSecond());
            arr(data, "events").add(e);
            return new JSONObject();
        }
        throw new Fail(404, "not found");
    }

    // ---- lists

    /** A list reply of items already in newest-first seq_id order, cut by before, after and count. */
    private static JSONObject page(List<JSONObject> items, Map<String, String> p) {
        long before = num(p.get("before"), Long.MAX_VALUE);
        long after = num(p.get("after"), Long.MIN_VALUE);
        long count = num(p.get("count"), Long.MAX_VALUE);
        JSONArray list = new JSONArray();
        for (JSONObject it : items) {
            long seq = it.getLongValue("seq_id");
            if (seq < before && seq > after && list.size() < count) {
                list.add(it);
            }
        }
        JSONObject r = new JSONObject(true);
        r.put("list", list);
        r.put("total", list.size());
        r.put("total_all", items.size());
        return r;
    }

    /** For lists not ordered by a stored seq_id: the rank, counted down, is the paging cursor. */
    private static List<JSONObject> ranked(List<JSONObject> items) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).put("seq_id", String.valueOf(items.size() - i));
        }
        return items;
    }

    private static List<JSONObject> bySeq(List<JSONObject> items) {
        items.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue("seq_id")).reversed());
        return items;
    }

    private static List<JSONObject> videoItems(List<JSONObject> videos) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject v : videos) {
            JSONObject it = new JSONObject(true);
            for (String k : new String[] {"id", "name", "author", "thumb", "seq_id"}) {
                it.put(k, v.getString(k));
            }
            items.add(it);
        }
        return items;
    }

    private List<JSONObject> hot() {
        List<JSONObject> videos = bySeq(list(data, "videos"));
        videos.sort(Comparator.comparingInt((JSONObject o) -> o.getIntValue("views")).reversed());
        return ranked(videoItems(videos));
    }

    private List<JSONObject> search(String kw) {
        String k = kw.toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject v : bySeq(list(data, "videos"))) {
            boolean hit = v.getString("name").toLowerCase().contains(k);
            for (Object tag : arr(v, "tag")) {
                hit |= tag.toString().toLowerCase().contains(k);
            }
            if (hit) {
                found.add(v);
            }
        }
        return found;
    }

    /** The user's published courses in that state, filtered by search_item (name or id) and search_value. */
    private List<JSONObject> courses(String u, String state, Map<String, String> p) {
        String value = p.get("search_value");
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject c : bySeq(list(data, "courses"))) {
            if (!c.getBooleanValue("published") || !arr(c, state).contains(u)) {
                continue;
            }
            if (value != null && ("id".equals(p.get("search_item")) ? !c.getString("id").equals(value.trim())
                    : !c.getString("name").toLowerCase().contains(value.trim().toLowerCase()))) {
                continue;
            }
            JSONObject it = new JSONObject(true);
            for (String k : new String[] {"id", "name", "thumb", "seq_id"}) {
                it.put(k, c.getString(k));
            }
            items.add(it);
        }
        return items;
    }

    // ---- videos and favourites

    private JSONObject videoDetail(String u, String id) {
        JSONObject v = video(id);
        JSONObject r = new JSONObject(true);
        r.putAll(v);
        JSONObject fav = favorite(u, id);
        r.put("favorite_id", fav == null ? 0 : fav.getIntValue("id"));
        List<JSONObject> related = new ArrayList<>();
        for (JSONObject o : bySeq(list(data, "videos"))) {
            if (!o.getString("id").equals(id) && !Collections.disjoint(arr(o, "tag"), arr(v, "tag"))) {
                related.add(o);
            }
        }
        r.put("recommend", page(videoItems(related), Collections.emptyMap()));
        return r;
    }

    private List<JSONObject> favorites(String u) {
        List<JSONObject> items = new ArrayList<>();
        List<JSONObject> favs = list(data, "favorites");
        favs.sort(Comparator.comparingInt((JSONObject o) -> o.getIntValue("id")).reversed());
        for (JSONObject f : favs) {
            JSONObject v = find("videos", f.getString("res_id"));
            if (u.equals(f.getString("user")) && v != null) {
                JSONObject it = videoItems(Collections.singletonList(v)).get(0);
                it.put("seq_id", f.getString("id"));
                items.add(it);
            }
        }
        return items;
    }

    private JSONObject favorite(String u, String resId) {
        for (JSONObject f : list(data, "favorites")) {
            if (u.equals(f.getString("user")) && f.getString("res_id").equals(resId)) {
                return f;
            }
        }
        return null;
    }

    private JSONObject addFavorite(String u, String resId) {
        video(resId);
        JSONObject f = favorite(u, resId);
        if (f == null) {
            int id = 0;
            for (JSONObject o : list(data, "favorites")) {
                id = Math.max(id, o.getIntValue("id"));
            }
            f = new JSONObject(true);
            f.put("id", id + 1);
            f.put("user", u);
            f.put("res_type", "video");
            f.put("res_id", resId);
            arr(data, "favorites").add(f);
        }
        JSONObject r = new JSONObject();
        r.put("id", f.getIntValue("id"));
        return r;
    }

    private JSONObject deleteFavorite(String u, String id) {
        JSONArray favs = arr(data, "favorites");
        for (int i = 0; i < favs.size(); i++) {
            JSONObject f = favs.getJSONObject(i);
            if (f.getString("id").equals(id) && u.equals(f.getString("user"))) {
                favs.remove(i);
                return new JSONObject();
            }
        }
        throw new Fail(404, "no such favorite");
    }

    // ---- learning log

    private JSONObject saveLearningLog(String u, String json) {
        JSONArray entries;
        try {
            entries = JSON.parseArray(json);
        } catch (RuntimeException e) {
            entries = null;
        }
        if (entries == null) {
            throw new Fail(400, "bad learning_log");
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            JSONObject rec = new JSONObject(true);
            rec.put("user", u);
            rec.put("res_id", e.getString("res_id"));
            rec.put("date_start", e.getLongValue("date_start"));
            rec.put("date_end", e.getLongValue("date_end"));
            arr(data, "learning_log").add(rec);
        }
        return new JSONObject();
    }

    /** Day (newest first) to video id to the latest time the user watched it that day. */
    private TreeMap<LocalDate, Map<String, Long>> watched(String u) {
        TreeMap<LocalDate, Map<String, Long>> days = new TreeMap<>(Collections.reverseOrder());
        List<String[]> seen = new ArrayList<>();
        for (JSONObject l : list(data, "learning_log")) {
            if (u.equals(l.getString("user"))) {
                seen.add(new String[] {l.getString("res_id"), l.getString("date_start")});
            }
        }
        for (JSONObject e : list(data, "events")) {
            if (u.equals(e.getString("user")) && "play".equals(e.getString("kind"))
                    && ("video".equals(e.getString("type")) || "youtube".equals(e.getString("type")))) {
                seen.add(new String[] {e.getString("id"), e.getString("at")});
            }
        }
        for (String[] s : seen) {
            if (find("videos", s[0]) != null) {
                long t = Long.parseLong(s[1]);
                LocalDate d = Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault()).toLocalDate();
                days.computeIfAbsent(d, k -> new HashMap<>()).merge(s[0], t, Math::max);
            }
        }
        return days;
    }

    private List<JSONObject> byTime(Map<String, Long> day) {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(day.entrySet());
        entries.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        List<JSONObject> videos = new ArrayList<>();
        for (Map.Entry<String, Long> e : entries) {
            videos.add(find("videos", e.getKey()));
        }
        return videos;
    }

    private JSONObject learningDays(String u, Map<String, String> p) {
        long count = num(p.get("count"), 7);
        JSONArray dateList = new JSONArray();
        for (Map.Entry<LocalDate, Map<String, Long>> d : watched(u).entrySet()) {
            if (dateList.size() >= count) {
                break;
            }
            List<JSONObject> items = ranked(videoItems(byTime(d.getValue())));
            JSONObject day = new JSONObject(true);
            day.put("date", d.getKey().toString());
            day.put("total", items.size());
            day.put("list", items);
            dateList.add(day);
        }
        JSONObject r = new JSONObject();
        r.put("date_list", dateList);
        return r;
    }

    // ---- courses

    private JSONObject courseResources(String courseId) {
        JSONObject c = find("courses", courseId);
        if (c == null) {
            throw new Fail(404, "no such course");
        }
        JSONObject course = new JSONObject(true);
        course.put("course_name", c.getString("name"));
        course.put("thumb", c.getString("thumb"));
        course.put("course_id", c.getString("id"));
        for (String k : new String[] {"admin_fullname", "admin_course_count", "admin_favorite_count"}) {
            course.put(k, c.getString(k));
        }
        JSONArray chapters = new JSONArray();
        for (JSONObject ch : list(c, "chapters")) {
            JSONObject it = new JSONObject(true);
            for (String k : new String[] {"id", "no", "name"}) {
                it.put(k, ch.getString(k));
            }
            chapters.add(it);
        }
        JSONObject r = new JSONObject(true);
        r.put("course", course);
        r.put("resource", chapters);
        return r;
    }

    private JSONObject chapterResources(String chapterId) {
        for (JSONObject c : list(data, "courses")) {
            for (JSONObject ch : list(c, "chapters")) {
                if (ch.getString("id").equals(chapterId)) {
                    JSONObject r = new JSONObject();
                    r.put("resource", arr(ch, "resources"));
                    return r;
                }
            }
        }
        throw new Fail(404, "no such chapter");
    }

    /** req = {"ID_Type": "0" course id or "1" pass id, "user ID": "username / fullname", "Course ID": ...}. */
    private String enroll(String req) {
        JSONObject r;
        try {
            r = JSON.parseObject(req);
        } catch (RuntimeException e) {
            r = null;
        }
        if (r == null) {
            return "no match";
        }
        String key = String.valueOf(r.getString("Course ID")).trim();
        String who = String.valueOf(r.getString("user ID")).split(" / ")[0].trim();
        String field = "1".equals(r.getString("ID_Type")) ? "pass_id" : "id";
        JSONObject course = null;
        for (JSONObject c : list(data, "courses")) {
            if (!key.isEmpty() && key.equals(c.getString(field))) {
                course = c;
            }
        }
        boolean known = false;
        for (JSONObject u : list(data, "users")) {
            known |= u.getString("username").equals(who);
        }
        if (course == null || !known) {
            return "no match";
        }
        if (!course.getBooleanValue("published")) {
            return "unpublished";
        }
        if (arr(course, "ongoing").contains(who) || arr(course, "finished").contains(who)) {
            return "already enroll";
        }
        if (course.getBooleanValue("approval")) {
            if (!arr(course, "pending").contains(who)) {
                arr(course, "pending").add(who);
            }
            return "wait";
        }
        arr(course, "ongoing").add(who);
        return "success";
    }

    // ---- files

    private void serveFile(HttpExchange ex, String name) throws IOException {
        if (name.endsWith(".png")) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 48; i++) {
                img.setRGB(i % 64, i / 64, name.hashCode() & 0xffffff);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            return;
        }
        Long size = sizes.get(name);
        if (size == null) {
            send(ex, 404, "text/plain; charset=utf-8", "no such file");
            return;
        }
        long start = 0;
        long end = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            if (r[0].isEmpty()) {
                start = Math.max(0, size - Long.parseLong(r[1]));
            } else {
                start = Long.parseLong(r[0]);
                end = r[1].isEmpty() ? end : Math.min(end, Long.parseLong(r[1]));
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, end - start + 1);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[8192];
            int seed = name.hashCode();
            for (long i = start; i <= end; ) {
                int n = (int) Math.min(buf.length, end - i + 1);
                for (int j = 0; j < n; j++, i++) {
                    buf[j] = (byte) (seed ^ (i * 31) ^ (i >>> 9));
                }
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // the client stopped reading (a paused download)
        }
    }

    // ---- helpers

    private JSONObject video(String id) {
        JSONObject v = find("videos", id);
        if (v == null) {
            throw new Fail(404, "no such video");
        }
        return v;
    }

    private JSONObject find(String key, String id) {
        for (JSONObject o : list(data, key)) {
            if (o.getString("id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static JSONArray arr(JSONObject o, String key) {
        JSONArray a = o.getJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            o.put(key, a);
        }
        return a;
    }

    /** A new list over the array's objects (the objects themselves are the live ones). */
    private static List<JSONObject> list(JSONObject o, String key) {
        JSONArray a = arr(o, key);
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    private static long num(String s, long dflt) {
        try {
            return s == null || s.isEmpty() ? dflt : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "not a number: " + s);
        }
    }

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(String.valueOf(s));
        } catch (RuntimeException e) {
            throw new Fail(400, "bad date: " + s);
        }
    }

    private static String fileName(String fileUrl) {
        return fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            decode(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
        }
        return p;
    }

    private static void decode(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                p.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
            } catch (IllegalArgumentException e) {
                p.put(k, v);
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }
}
