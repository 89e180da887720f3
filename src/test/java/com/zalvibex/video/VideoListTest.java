/*
 * Drives VideoListActivity's paged grid against the test server. The first page holds 20 videos,
 * pulling up from the end asks for the next page, and a page shorter than 20 switches pulling off.
 * pullUp makes the same call the pull-to-refresh library makes on release, reaching the listener
 * by reflection. The other tests cover a first page that failed without network and a search with
 * no results.
 */
package com.zalvibex.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalvibex.video.activities.VideoContentActivity;
import com.zalvibex.video.activities.VideoListActivity;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.VideoInfo;

import org.junit.Test;

import java.lang.reflect.Field;

import stubs.Host;

/** The paged video grid of VideoListActivity. */
public class VideoListTest extends AppTest {

    private VideoListActivity start(String url) {
        return open(VideoListActivity.class, new Intent(app, VideoListActivity.class).putExtra("url", url));
    }

    @Test
    public void pullUpLoadsNextPageWhilePagesAreFull() throws Exception {
        synchronized (server) {
            // Adds 17 videos, ids 9 to 25, to the server's 8, making 25: one full page of 20 and a
            // short second page of 5.
            for (int i = 9; i <= 25; i++) {
                server.data().getJSONArray("videos").add(JSON.parseObject("{id:'" + i + "',seq_id:'" + i + "',name:'Extra " + i + "'}"));
            }
        }
        VideoListActivity list = start(ApiData.getApiString(19));
        PullToRefreshGridView pull = list.findViewById(R.id.paging_grid_view);
        GridView grid = pull.getRefreshableView();
        assertTrue(idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 20));
        // The last video added comes first, and position 19 ends the first page.
        assertEquals("Extra 25|Persuasive Writing Tips", name(grid, 0) + "|" + name(grid, 19));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, pull.getMode());

        pullUp(pull);
        // The second page adds 25 - 20 = 5 rows.
        assertTrue(idleUntil(() -> grid.getAdapter().getCount() == 25));
        assertEquals("Solving Linear Equations|Fractions Made Simple", name(grid, 23) + "|" + name(grid, 24));
        // A short page means the end: pulling up is switched off.
        assertEquals(PullToRefreshBase.Mode.DISABLED, pull.getMode());

        // Position 22 is the third row of the second page.
        grid.performItemClick(null, 22, 22);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoContentActivity.class.getName(), next.getComponent().getClassName());
        VideoInfo info = next.getParcelableExtra("videoInfo");
        assertEquals("3 The Water Cycle", info.getId() + " " + info.getName());
    }

    @Test
    public void pullUpAfterFailedFirstPageLoadsIt() throws Exception {
        // The first page fails with Wi-Fi off. Wi-Fi is back before the pull, so pullUp loads the
        // server's 8 videos as that first page.
        Host.setWifi(app, false);
        VideoListActivity list = start(ApiData.getApiString(19));
        Host.setWifi(app, true);
        PullToRefreshGridView pull = list.findViewById(R.id.paging_grid_view);
        pullUp(pull);
        assertTrue(idleUntil(() -> pull.getRefreshableView().getAdapter() != null
                && pull.getRefreshableView().getAdapter().getCount() == 8));
    }

    @Test
    public void emptyResultShowsNotice() {
        // The search term matches nothing, so the server returns an empty list.
        VideoListActivity list = start(ApiData.getApiString(26) + "?search=nothing");
        TextView notice = list.findViewById(R.id.tv_activity_list_noDatas);
        assertTrue(idleUntil(() -> notice.getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.common_no_video), notice.getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.paging_grid_view).getVisibility());
    }

    /** What the library does when the user releases a pull from the end of the grid. */
    static void pullUp(PullToRefreshBase<GridView> pull) throws Exception {
        // The listener is a private field of the library's base class. The cast to
        // OnRefreshListener2 is unchecked.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<GridView>) f.get(pull)).onPullUpToRefresh(pull);
    }

    private static String name(GridView grid, int i) {
        return ((VideoInfo) grid.getAdapter().getItem(i)).getName();
    }
}
