/*
 * Starts HomeActivity from a cold launch through Oppia and checks its menu screens against
 * LmsServer data: the discover rows, class videos, downloads, paged favourites, rows for each day,
 * search, enrolment, the version check, log out and an empty server answer. startHome waits until
 * Oppia starts Home and the Latest row shows. Each test then clicks radio buttons and waits with
 * idleUntil on the category list, whose children are rows that each hold a title and a grid.
 * Server data is edited under its lock before a refresh, and dialogs are found by a view they
 * contain.
 */
package com.zalvibex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.sun.net.httpserver.HttpServer;
import com.zalvibex.video.activities.ChapterListActivity;
import com.zalvibex.video.activities.ClassListActivity;
import com.zalvibex.video.activities.HomeActivity;
import com.zalvibex.video.activities.VideoListActivity;
import com.zalvibex.video.fragments.BaseFragment;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.ItemInfo;
import com.zalvibex.video.models.VideoInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;

/** Home's menu screens, search, enroll, version check, user profile and log out. */
public class HomeTest extends AppTest {

    /**
     * Set by startHome; every helper that looks up views reads from it, so startHome must run
     * first in each test.
     */
    private HomeActivity home;

    private void startHome() {
        // Oppia starts Home only after queued looper work has run, hence the wait for an intent
        // before next() builds it.
        Oppia oppia = Robolectric.buildActivity(Oppia.class).setup().get();
        assertTrue(idleUntil(() -> shadowOf(oppia).peekNextStartedActivity() != null));
        home = next(oppia, HomeActivity.class);
        // Returns once Home shows its default screen, whose first row is Latest.
        rows("Latest");
    }

    private void click(int id) {
        home.findViewById(id).performClick();
    }

    private static String str(View textView) {
        return ((TextView) textView).getText().toString();
    }

    /** The category rows once the first one carries the given title. */
    private ViewGroup rows(String firstTitle) {
        // Waiting on the first title as well as the child count tells a new screen's rows apart
        // from those of the screen it replaces.
        assertTrue(idleUntil(() -> list() != null && list().getChildCount() > 0
                && firstTitle.equals(title(list().getChildAt(0)))));
        return list();
    }

    private ViewGroup list() {
        return home.findViewById(R.id.fragment_ll_category);
    }

    private static List<String> names(Adapter a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            // Every item must be an ItemInfo, or the cast throws.
            l.add(((ItemInfo) a.getItem(i)).getName());
        }
        return l;
    }

    private static GridView grid(View row) {
        return row.findViewById(R.id.fragment_category_gridview);
    }

    private static List<String> cells(View row) {
        return names(grid(row).getAdapter());
    }

    private static String title(View row) {
        return str(row.findViewById(R.id.fragment_tv_title));
    }

    private Intent started(Class<?> cls) {
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Returns the first showing dialog that holds the given view, or null, so tests can tell
     * several open dialogs apart by their content.
     */
    private static Dialog shown(int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void discoverShowsLatestAndHotRowsThatRefreshAndPaneToggles() {
        startHome();
        ViewGroup rows = rows("Latest");
        // Row 0 is Latest and row 1 is Popular, each with its own grid of videos.
        assertEquals("Quadratic Equations", cells(rows.getChildAt(0)).get(0));
        assertEquals("Popular", title(rows.getChildAt(1)));
        assertEquals(List.of("Intro to Photosynthesis", "Solving Linear Equations"),
                cells(rows.getChildAt(1)).subList(0, 2));
        // The enroll icon stays hidden on this screen and shows only on class videos, as the next
        // test checks.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.imgView_title_enroll_course).getVisibility());
        rows.getChildAt(1).findViewById(R.id.fragment_tv_more).performClick();
        assertEquals(ApiData.getApiString(18), started(VideoListActivity.class).getStringExtra("url"));

        synchronized (server) {
            // Renames the video at index 7, the first cell of Latest, so that the refresh can be
            // seen to fetch again.
            server.data().getJSONArray("videos").getJSONObject(7).put("name", "Quadratics Revisited");
        }
        click(R.id.imgView_title_refresh);
        assertTrue(idleUntil(() -> "Quadratics Revisited".equals(
                cells(list().getChildAt(0)).get(0))));

        // The sliding pane starts open, and each menu click toggles it; the move only settles
        // after slidePane steps it.
        assertTrue(home.isPanelOpened());
        click(R.id.imgView_title_menu);
        assertFalse(slidePane());
        click(R.id.imgView_title_menu);
        assertTrue(slidePane());
    }

    /** Robolectric draws no frames, so step the pane's slide as drawing would. */
    private boolean slidePane() {
        SlidingPaneLayout pane = home.findViewById(R.id.slidingpanellayout);
        // 50 steps of 20 ms give the slide one second of simulated time.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Each call moves the pane's slide on by one step, as a drawn frame would.
            pane.computeScroll();
        }
        return home.isPanelOpened();
    }

    @Test
    public void classVideosShowOngoingAndFinishedCourses() {
        startHome();
        ViewGroup rows = classVideos();
        assertEquals(View.VISIBLE, home.findViewById(R.id.imgView_title_enroll_course).getVisibility());
        // In the server data, Algebra Basics is student1's ongoing course and Life Science the
        // finished one.
        assertEquals(List.of("Algebra Basics"), cells(rows.getChildAt(0)));
        assertEquals("Finished courses", title(rows.getChildAt(1)));
        assertEquals(List.of("Life Science"), cells(rows.getChildAt(1)));
        rows.getChildAt(1).findViewById(R.id.fragment_tv_more).performClick();
        Intent more = started(ClassListActivity.class);
        assertEquals(ApiData.getApiString(28), more.getStringExtra("url"));
        // More on the finished row opens the list on ApiData.getApiString(28) in the "join" state,
        // not in the "teach" state used by the course grid tests.
        assertEquals("join", more.getStringExtra("state"));
        grid(rows.getChildAt(0)).performItemClick(null, 0, 0);
        Intent course = started(ChapterListActivity.class);
        assertEquals("101", course.getStringExtra("course_id"));
        assertEquals(ApiData.getApiString(23) + "?course_id=101", course.getStringExtra("url"));

        // no finished course left: that row shows its notice
        synchronized (server) {
            // Clears the finished list of the course at index 1, Life Science, so after the
            // refresh row 1 has no items.
            server.data().getJSONArray("courses").getJSONObject(1).getJSONArray("finished").clear();
        }
        click(R.id.imgView_title_refresh);
        assertTrue(idleUntil(() -> grid(list().getChildAt(1)).getAdapter().getCount() == 0));
        View notice = list().getChildAt(1).findViewById(R.id.fragment_tv_nodata);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("No courses", str(notice));
    }

    @Test
    public void myVideosListTheDownloadedOnesAndVersionShows() {
        startHome();
        // My videos with nothing downloaded shows a dialog, and dismissing it returns Home to the
        // Latest rows.
        click(R.id.radioBtn_myVideo);
        assertTrue(idleUntil(() -> home.findViewById(R.id.btn_dialog) != null));
        click(R.id.btn_dialog);
        rows("Latest");

        // Inserts three videos but gives a local file only to 3 and 6, so 7 counts as not
        // downloaded and must not show.
        for (String id : new String[] {"3", "6", "7"}) {
            VideoInfo v = new VideoInfo();
            v.setId(id);
            v.setName("Video " + id);
            app.mDbManager.insertVideoInfo(v, "http://x/" + id);
            if (!id.equals("7")) {
                app.mDbManager.updateVideoInfo(false, "http://x/" + id, "/movies/" + id + ".mp4");
            }
        }
        click(R.id.radioBtn_myVideo);
        assertTrue(idleUntil(() -> home.findViewById(R.id.fragment_video_grid) != null));
        PullToRefreshGridView grid = home.findViewById(R.id.fragment_video_grid);
        assertEquals(List.of("Video 3", "Video 6"), names(grid.getRefreshableView().getAdapter()));

        click(R.id.radioBtn_version);
        assertTrue(idleUntil(() -> home.findViewById(R.id.tv_app_version) != null));
        // The version screen shows the app's version name.
        assertEquals("Version 1.0", str(home.findViewById(R.id.tv_app_version)));
    }

    @Test
    public void favouritesLoadPageByPage() throws Exception {
        // Each favourite names its user and the res_id of the video it points to.
        JSONArray favs = server.data().getJSONArray("favorites");
        List<Object> oldest;
        synchronized (server) {
            // exactly one page first: student1's two oldest come back later
            oldest = new ArrayList<>(favs.subList(0, 2));
            // Taking out student1's two oldest leaves room for the 20 added below to make exactly
            // one page.
            favs.removeAll(oldest);
            // Ids 4 to 23 give twenty favourites whose res_id cycles through 1 to 8: id 4 gives 5,
            // and id 8 wraps to 1.
            for (int id = 4; id <= 23; id++) {
                favs.add(JSONObject.parseObject("{'id':" + id + ",'user':'student1','res_id':'" + (1 + id % 8) + "'}"));
            }
        }
        startHome();
        click(R.id.radioBtn_favouiteVideo);
        assertTrue(idleUntil(() -> home.findViewById(R.id.fragment_video_grid) != null));
        PullToRefreshGridView grid = home.findViewById(R.id.fragment_video_grid);
        Adapter a = grid.getRefreshableView().getAdapter();
        // A count of exactly 20 makes the first page look full, so paging stays on.
        assertEquals(20, a.getCount());
        // what the library does when the user releases a pull from the end
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2<GridView> listener = (PullToRefreshBase.OnRefreshListener2<GridView>) f.get(grid);
        Object fragment = home.getFragmentManager().findFragmentById(R.id.fl_home_content);
        // isLoading marks a request in flight; watching it shows when the empty second page has
        // been answered.
        Field loading = BaseFragment.class.getDeclaredField("isLoading");
        loading.setAccessible(true);
        listener.onPullUpToRefresh(grid);
        // The pull sets the flag at once, before the looper idles.
        assertTrue(loading.getBoolean(fragment));
        assertTrue(idleUntil(() -> {
            try {
                return !loading.getBoolean(fragment);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        // The empty second page adds nothing, yet paging stays on, as the next pull proves.
        assertEquals(20, a.getCount());
        synchronized (server) {
            favs.addAll(oldest);
        }
        // After the two oldest come back, the second page holds just those two: the count goes
        // from 20 to 22, and the short page turns paging off.
        listener.onPullUpToRefresh(grid);
        assertTrue(idleUntil(() -> a.getCount() == 22));
        assertEquals(List.of("Intro to Photosynthesis", "Solving Linear Equations"), names(a).subList(20, 22));
        assertEquals(PullToRefreshBase.Mode.DISABLED, grid.getMode());
    }

    @Test
    public void latestShowsOneRowPerDayOrTheSwitchButton() {
        startHome();
        // The two timestamps are 86400 seconds apart, so day() turns them into consecutive dates,
        // which are the titles of the two rows.
        String day1 = day(1717491600);
        click(R.id.radioBtn_latestVideo);
        ViewGroup rows = rows(day1);
        assertEquals(2, rows.getChildCount());
        assertEquals(day(1717405200), title(rows.getChildAt(1)));
        assertEquals("Intro to Photosynthesis", cells(rows.getChildAt(0)).get(0));
        rows.getChildAt(0).findViewById(R.id.fragment_tv_more).performClick();
        // More on a day row adds res_type=video and that row's date to ApiData.getApiString(17).
        assertEquals(ApiData.getApiString(17) + "?res_type=video&date=" + day1,
                started(VideoListActivity.class).getStringExtra("url"));

        synchronized (server) {
            // With an empty learning log there are no day rows, so a notice dialog shows instead.
            server.data().getJSONArray("learning_log").clear();
        }
        click(R.id.imgView_title_refresh);
        assertTrue(idleUntil(() -> home.findViewById(R.id.btn_dialog) != null));
        assertEquals("No videos yet.", str(home.findViewById(R.id.tv_dialog_01)));
        click(R.id.btn_dialog);
        rows("Latest");
    }

    private static String day(long epochSecond) {
        // Formats as an ISO yyyy-MM-dd date in the JVM's default time zone.
        return LocalDate.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneId.systemDefault()).toString();
    }

    @Test
    public void searchOpensTheResultsWithTheirCount() {
        startHome();
        click(R.id.imgView_search);
        // An empty search box only shows a toast and starts no screen.
        assertEquals("Please enter a search word", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        EditText box = home.findViewById(R.id.tv_search);
        box.setText("algebra");
        // Sends the keyboard's done action, which starts the search.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        VideoListActivity list = next(home, VideoListActivity.class);
        assertTrue(idleUntil(() -> list.findViewById(R.id.tv_activity_list_count).getVisibility() == View.VISIBLE));
        assertEquals("2 results for algebra", str(list.findViewById(R.id.tv_activity_list_count)));
        PullToRefreshGridView grid = list.findViewById(R.id.paging_grid_view);
        assertEquals(List.of("Quadratic Equations", "Solving Linear Equations"),
                names(grid.getRefreshableView().getAdapter()));
    }

    /** Enrolls through the title-bar icon and returns the result dialog's text, closing it. */
    private String enroll(boolean passId, String id) {
        // Needs the class videos screen, the only one where the enroll icon is visible.
        click(R.id.imgView_title_enroll_course);
        Dialog d = ShadowDialog.getLatestDialog();
        if (passId) {
            d.findViewById(R.id.radioPassID).performClick();
        }
        ((EditText) d.findViewById(R.id.edittext_course_id)).setText(id);
        d.findViewById(R.id.button_confirm).performClick();
        // The answer comes in a separate result dialog, found by its result view rather than as
        // the latest dialog.
        assertTrue(idleUntil(() -> shown(R.id.textview_add_course_result) != null));
        Dialog result = shown(R.id.textview_add_course_result);
        String text = str(result.findViewById(R.id.textview_add_course_result));
        result.dismiss();
        return text;
    }

    private ViewGroup classVideos() {
        click(R.id.radioBtn_classVideo);
        return rows("Ongoing courses");
    }

    @Test
    public void enrollSendsTheProfileUserAndShowsEachAnswer() {
        startHome();
        // The profile arrives after Home starts, and enrolment sends that user's name.
        assertTrue(idleUntil(() -> app.getCurrentUserProfile() != null));
        assertEquals("Student One", app.getCurrentUserProfile().getFullname());
        classVideos();
        // Course 103 needs approval, so student1 goes onto its pending list instead of ongoing.
        assertEquals("Waiting for approval", enroll(false, "103"));
        assertEquals("No course with this ID", enroll(false, "999"));
        assertEquals("Please enter an ID", enroll(false, ""));
        assertEquals("Already enrolled", enroll(false, "101"));
        assertEquals("No course with this ID", enroll(false, "104"));
        // 105 is tried through the pass-ID path, where it matches no course.
        assertEquals("No course with this pass ID", enroll(true, "105"));
        // A matching pass ID enrols the user at once, adding student1 to ongoing.
        assertEquals("Enrolled", enroll(true, "WRITE-2024"));
        synchronized (server) {
            JSONArray courses = server.data().getJSONArray("courses");
            // Server state after all answers: student1 is pending on index 2, index 3 keeps an
            // empty ongoing list, and index 4 gains student1.
            assertEquals("[\"student1\"]", courses.getJSONObject(2).getJSONArray("pending").toJSONString());
            assertEquals("[]", courses.getJSONObject(3).getJSONArray("ongoing").toJSONString());
            assertEquals("[\"student1\"]", courses.getJSONObject(4).getJSONArray("ongoing").toJSONString());
        }
        // The newly joined Creative Writing then leads the ongoing row, ahead of Algebra Basics.
        assertTrue(idleUntil(() -> cells(list().getChildAt(0))
                .equals(List.of("Creative Writing", "Algebra Basics"))));
    }

    /**
     * Sets the version and the is_forced_close flag, given as the string "0" or "1", that the
     * server returns for this app.
     */
    private void serverVersion(String version, String forced) {
        synchronized (server) {
            JSONObject v = server.data().getJSONObject("app_version").getJSONObject("course");
            v.put("version", version);
            v.put("is_forced_close", forced);
        }
    }

    @Test
    public void newerVersionOffersAnUpdateThatQueuesTheApk() {
        // 1.1 is newer than the installed 1.0, so Home offers an update.
        serverVersion("1.1", "0");
        startHome();
        Dialog d = shown(R.id.update_address);
        assertEquals("A new version is available", str(d.findViewById(R.id.update_address)));
        d.findViewById(R.id.now_update_button).performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
        // The download request must point at the apk under the server's URL and save it as
        // Video.apk.
        assertEquals(server.url() + "/files/app-1.0.apk", r.getUri().toString());
        assertTrue(r.getDestination().toString().endsWith("/Video.apk"));
        // Pressing later closes the dialog.
        d.findViewById(R.id.latter_update_button).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void forcedUpdateCannotBePutOffAndSameVersionAsksNothing() {
        serverVersion("1.1", "1");
        startHome();
        Dialog d = shown(R.id.update_address);
        assertEquals("必要更新", str(d.findViewById(R.id.update_address)));
        // When is_forced_close is "1", the later button cannot be clicked.
        assertFalse(d.findViewById(R.id.latter_update_button).isClickable());
        d.dismiss();

        // With the same version on both sides, a freshly built Home shows no update dialog.
        serverVersion("1.0", "1");
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(shown(R.id.update_address));
    }

    @Test(timeout = 60000)
    public void stalledVersionCheckGivesUp() throws Exception {
        // The socket never accepts, so a connection waits in its backlog and no answer ever comes.
        try (ServerSocket stalled = new ServerSocket(0)) {
            // hostUrl is set directly, so the version check goes to the silent port.
            ApiData.hostUrl = "http://127.0.0.1:" + stalled.getLocalPort();
            long start = System.currentTimeMillis();
            // the timeout interrupts a check that waits on for ever
            Robolectric.buildActivity(HomeActivity.class).create();
            // create() must return within 30 seconds, and no update dialog may be left showing.
            assertTrue(System.currentTimeMillis() - start < 30000);
            assertNull(shown(R.id.update_address));
        }
    }

    @Test
    public void logOutRemovesTheAccountAfterConfirming() {
        startHome();
        AccountManager am = AccountManager.get(app);
        click(R.id.radioBtn_logout);
        Dialog d = ShadowDialog.getLatestDialog();
        // Cancelling closes the dialog and keeps the one account.
        d.findViewById(R.id.cancel_logout).performClick();
        assertFalse(d.isShowing());
        assertEquals(1, am.getAccountsByType(Host.ACCOUNT_TYPE).length);

        // The log out started from the flipped videos screen is confirmed: the account goes and
        // Home finishes.
        click(R.id.radioBtn_flippedVideo);
        click(R.id.radioBtn_logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_logout).performClick();
        assertTrue(idleUntil(() -> home.isFinishing()));
        assertEquals(0, am.getAccountsByType(Host.ACCOUNT_TYPE).length);
    }

    @Test
    public void anEmptyAnswerShowsTheDataErrorNotice() throws Exception {
        startHome();
        // Answers every path with status 200 and no body, since a length of -1 means no response
        // body.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        // initDatas points every API URL at the empty server while Home stays open.
        ApiData.initDatas("http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            // Latest asks twice (on create and on resume), so it goes last: no answer is left to
            // reach a fragment that a later click has removed.
            for (int id : new int[] {R.id.radioBtn_favouiteVideo, R.id.radioBtn_classVideo, R.id.radioBtn_latestVideo}) {
                click(id);
                // Runs the fragment swap at once, so findViewById sees the new fragment's notice
                // and not the old one's.
                home.getFragmentManager().executePendingTransactions();
                assertTrue(idleUntil(() -> home.findViewById(R.id.tv_fragment_notice) != null
                        && "Data error".equals(str(home.findViewById(R.id.tv_fragment_notice)))));
            }
        } finally {
            empty.stop(0);
        }
    }
}
