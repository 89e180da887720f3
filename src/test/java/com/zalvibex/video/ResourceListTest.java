/*
 * Opens ResourceListActivity for one of the test server's chapters and checks what a click on each
 * row starts. A video row opens the video page with a VideoInfo, audio and link rows send a view
 * intent, and other rows launch a companion app through the package manager. chapter waits until
 * the expected number of rows has loaded, so no click lands on a list still being filled. Audio
 * and link clicks also post an event to the server, which logged reads back.
 */
package com.zalvibex.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvibex.video.activities.ResourceListActivity;
import com.zalvibex.video.activities.VideoContentActivity;
import com.zalvibex.video.models.VideoInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** A chapter's resources open by type. */
public class ResourceListTest extends AppTest {
    /**
     * Set by chapter and used by click and row, so chapter must run first in each test.
     */
    private ResourceListActivity screen;
    private ListView list;

    private void chapter(String id, String noName, int rows) {
        screen = open(ResourceListActivity.class, new Intent(app, ResourceListActivity.class)
                .putExtra("course_chapter_id", id).putExtra("course_chapter_no_name", noName));
        list = screen.findViewById(R.id.resource_listview);
        // The rows load asynchronously, and the title is checked only once they are in.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == rows));
        assertEquals(noName, ((TextView) screen.findViewById(R.id.tv_title_name)).getText().toString());
    }

    private Intent click(int position) {
        // Clicks with no row view, passing the position as both position and id.
        list.performItemClick(null, position, position);
        // Returns null when the click started nothing, which companionApp uses to detect the
        // install hint.
        return shadowOf(screen).getNextStartedActivity();
    }

    private String row(int i) {
        View v = list.getAdapter().getView(i, null, list);
        // Joins a row's type label and name with one space, for example the video label followed
        // by the video's name.
        return ((TextView) v.findViewById(R.id.res_type)).getText() + " " + ((TextView) v.findViewById(R.id.name)).getText();
    }

    /** The first log the server recorded of this kind, as "id value". */
    private String logged(String kind, String key) {
        synchronized (server) {
            // The server's events list is read under its lock. findFirst keeps only the first
            // event of that kind, or null if none has arrived.
            return server.data().getJSONArray("events").toJavaList(JSONObject.class).stream()
                    .filter(e -> kind.equals(e.getString("kind"))).map(e -> e.getString("id") + " " + e.getString(key))
                    .findFirst().orElse(null);
        }
    }

    /** Without the package a click shows its install hint; once installed, it launches the app. */
    private void companionApp(int position, String pkg, int hint) {
        assertNull(click(position));
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(app.getString(hint), ((TextView) toast.findViewById(R.id.toastTV)).getText().toString());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Registers a launcher activity for pkg, with a MAIN action and LAUNCHER category filter,
        // so the package now looks installed.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        assertEquals(main, click(position).getComponent());
    }

    @Test
    public void videoAudioAndBook() {
        chapter("1001", "1. Numbers and Fractions", 3);
        assertEquals(app.getString(R.string.video) + " Fractions Made Simple", row(0));
        assertEquals(app.getString(R.string.audio) + " Fractions podcast", row(1));

        Intent video = click(0);
        assertEquals(VideoContentActivity.class.getName(), video.getComponent().getClassName());
        VideoInfo info = video.getParcelableExtra("videoInfo");
        assertEquals("1 Fractions Made Simple", info.getId() + " " + info.getName());

        Intent audio = click(1);
        assertEquals(Intent.ACTION_VIEW, audio.getAction());
        assertEquals(server.url() + "/files/a1-fractions.mp3", audio.getData().toString());
        assertEquals("audio/*", audio.getType());
        // The event is sent after the intent has started, so the test waits for it to reach the
        // server.
        assertTrue(idleUntil(() -> logged("audio", "type") != null));
        assertEquals("a1 audio", logged("audio", "type"));

        companionApp(2, "com.zalvibex.books", R.string.books_app);
    }

    @Test
    public void hyperlinkAndPracticeApp() {
        chapter("1002", "2. Equations", 4);
        Intent link = click(3);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/algebra/notes", link.getData().toString());
        assertTrue(idleUntil(() -> logged("hyperlink", "url") != null));
        assertEquals("l1 https://example.org/algebra/notes", logged("hyperlink", "url"));

        companionApp(1, "com.zalvibex.prova", R.string.practice_app);
        // The quiz uses the same practice app, now installed.
        assertEquals("com.zalvibex.prova", click(2).getComponent().getPackageName());
    }

    @Test
    public void classroomApp() {
        chapter("1004", "1. Plants", 2);
        companionApp(1, "com.zalvibex.classroom", R.string.classroom_app);
    }
}
