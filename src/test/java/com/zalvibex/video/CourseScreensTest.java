/*
 * Tests the course grid, its search dialog that leads to SearchCourseActivity, and the chapter
 * list of one course. Each test first edits the LmsServer's JSON data under its lock. It then
 * opens a screen through open, waits with idleUntil for an adapter to fill, and asserts names,
 * paging and the extras of the intents that item clicks start. The helpers courses, search, grid
 * and name hold the navigation, so each test reads as a series of user steps.
 */
package com.zalvibex.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalvibex.video.activities.ChapterListActivity;
import com.zalvibex.video.activities.ClassListActivity;
import com.zalvibex.video.activities.ResourceListActivity;
import com.zalvibex.video.activities.SearchCourseActivity;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.ClassInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

/** The course grid with its search dialog, and a course's chapters. */
public class CourseScreensTest extends AppTest {

    /**
     * Every grid test starts from the list on ApiData.getApiString(27) in the "teach" state.
     */
    private ClassListActivity courses() {
        return open(ClassListActivity.class, new Intent(app, ClassListActivity.class)
                .putExtra("url", ApiData.getApiString(27)).putExtra("state", "teach"));
    }

    /**
     * Searching by name needs no radio click, so only an ID search presses radioCourseID;
     * confirming must start SearchCourseActivity, which next() builds and returns.
     */
    private SearchCourseActivity search(ClassListActivity list, boolean byId, String value) {
        list.mSearchCourseView.performClick();
        // This is the dialog that the click on mSearchCourseView has just shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (byId) {
            dialog.findViewById(R.id.radioCourseID).performClick();
        }
        ((EditText) dialog.findViewById(R.id.edittext_course_id)).setText(value);
        dialog.findViewById(R.id.button_confirm).performClick();
        return next(list, SearchCourseActivity.class);
    }

    private static GridView grid(Activity a) {
        // The layout holds a PullToRefreshGridView, and the adapter sits on its inner GridView.
        return ((PullToRefreshGridView) a.findViewById(R.id.paging_grid_view)).getRefreshableView();
    }

    private static String name(AdapterView<?> grid, int i) {
        // Every adapter item must be a ClassInfo, or the cast throws.
        return ((ClassInfo) grid.getAdapter().getItem(i)).getName();
    }

    @Test
    public void courseGridOpensChaptersAndSearchesById() {
        // Holds the server's lock while editing its shared data, as every test here does, so a
        // request being answered never sees a change half made.
        synchronized (server) {
            // Adds student1 to the ongoing list of the course at index 2; that course then shows
            // as World History in the grid and as the hit of the ID search for 103.
            server.data().getJSONArray("courses").getJSONObject(2).getJSONArray("ongoing").add("student1");
        }
        ClassListActivity list = courses();
        GridView grid = grid(list);
        // The adapter is null until the first answer arrives, so the wait checks for that before
        // counting the two courses.
        assertTrue(idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2));
        assertEquals("World History|Algebra Basics", name(grid, 0) + "|" + name(grid, 1));
        // Position 1 is Algebra Basics, and its course id 101 must travel in the intent.
        grid.performItemClick(null, 1, 1);
        Intent chapters = shadowOf(list).getNextStartedActivity();
        assertEquals(ChapterListActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals("101", chapters.getStringExtra("course_id"));

        // An empty search box starts nothing.
        list.mSearchCourseView.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_confirm).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());

        // The ID search for 103 must return just the course that student1 was added to at the
        // start.
        GridView results = grid(search(list, true, "103"));
        assertTrue(idleUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1));
        assertEquals("World History", name(results, 0));
    }

    @Test
    public void searchByNamePagesResultsAndShowsNoMatch() throws Exception {
        synchronized (server) {
            JSONArray all = server.data().getJSONArray("courses");
            // Adds 21 courses with seq_id 10 to 30 and ids 210 to 230, all published with student1
            // ongoing, so a name search for "extra" fills more than one page.
            for (int i = 10; i <= 30; i++) {
                all.add(JSON.parseObject("{id:'" + (200 + i) + "',seq_id:'" + i + "',name:'Extra course " + i
                        + "',published:true,ongoing:['student1']}"));
            }
        }
        ClassListActivity list = courses();
        assertTrue(idleUntil(() -> grid(list).getAdapter() != null));
        PullToRefreshGridView pull = search(list, false, "extra").findViewById(R.id.paging_grid_view);
        GridView results = pull.getRefreshableView();
        // The first page holds 20 entries with the newest seq_id first, from Extra course 30 down
        // to 11.
        assertTrue(idleUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() == 20));
        assertEquals("Extra course 30", name(results, 0));
        // Pulling up asks for the next page, which holds only the one course left, Extra course
        // 10.
        VideoListTest.pullUp(pull);
        assertTrue(idleUntil(() -> results.getAdapter().getCount() == 21));
        assertEquals("Extra course 10", name(results, 20));
        // A page shorter than 20 ends the paging, so the grid stops offering further pulls.
        assertEquals(PullToRefreshBase.Mode.DISABLED, pull.getMode());
        results.performItemClick(null, 20, 20);
        // Item 20 is Extra course 10, whose id is 200 + 10 = 210; the intent comes from the search
        // screen that owns this grid.
        assertEquals("210", shadowOf((Activity) pull.getContext()).getNextStartedActivity().getStringExtra("course_id"));

        // A search with no match must show the no-data notice with the no-class text.
        TextView notice = search(list, false, "zzz").findViewById(R.id.tv_activity_list_noDatas);
        assertTrue(idleUntil(() -> notice.getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.common_search_no_class), notice.getText().toString());
    }

    @Test
    public void pullUpAfterFailedFirstPageLoadsIt() throws Exception {
        // With Wi-Fi off while the grid opens, its first request fails; Wi-Fi is back on before
        // the pull.
        Host.setWifi(app, false);
        ClassListActivity list = courses();
        Host.setWifi(app, true);
        // With nothing loaded yet, a pull-up must fetch the first page, and the grid then fills.
        VideoListTest.pullUp(list.findViewById(R.id.paging_grid_view));
        assertTrue(idleUntil(() -> grid(list).getAdapter() != null && grid(list).getAdapter().getCount() > 0));
        // The search screen gets the same check: it opens offline with the name of the first
        // loaded course, then a pull-up after reconnecting loads its first page.
        Host.setWifi(app, false);
        SearchCourseActivity results = search(list, false, name(grid(list), 0));
        Host.setWifi(app, true);
        VideoListTest.pullUp(results.findViewById(R.id.paging_grid_view));
        assertTrue(idleUntil(() -> grid(results).getAdapter() != null && grid(results).getAdapter().getCount() > 0));
    }

    @Test
    public void chaptersShowCourseHeaderAndOpenResources() {
        // Builds the same extras that a click on course 101 passes: the id, and the url on
        // ApiData.getApiString(23) with course_id as its query.
        Intent intent = new Intent(app, ChapterListActivity.class).putExtra("course_id", "101")
                .putExtra("url", ApiData.getApiString(23) + "?course_id=101");
        ChapterListActivity chapters = open(ChapterListActivity.class, intent);
        ListView rows = chapters.findViewById(R.id.listview);
        assertTrue(idleUntil(() -> rows.getAdapter().getCount() == 3));
        // Joins the title and the five header fields with "|" so that one assert checks them all
        // in order.
        String header = "";
        for (int id : new int[] {R.id.tv_title_name, R.id.course_name1, R.id.course_id2, R.id.admin_fullname,
                R.id.admin_course_count, R.id.admin_favorite_count}) {
            header += ((TextView) chapters.findViewById(id)).getText() + "|";
        }
        assertEquals("Algebra Basics|Algebra Basics|101|Teacher One|4|12|", header);
        // Each row label reads as the chapter number, a dot, then the chapter name.
        assertEquals("1. Numbers and Fractions", row(rows, 0));
        assertEquals("3. Quadratics", row(rows, 2));

        // The second row is chapter 1002, and its number-and-name label is passed on as
        // course_chapter_no_name.
        rows.performItemClick(null, 1, 1);
        Intent next = shadowOf(chapters).getNextStartedActivity();
        assertEquals(ResourceListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1002", next.getStringExtra("course_chapter_id"));
        assertEquals("2. Equations", next.getStringExtra("course_chapter_no_name"));
    }

    private static String row(ListView list, int i) {
        // Builds a fresh row view from the adapter instead of reading on-screen children, so the
        // test does not depend on the list being laid out.
        View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(R.id.tv_chapter_no_name)).getText().toString();
    }
}
