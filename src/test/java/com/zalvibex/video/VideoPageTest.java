/*
 * Tests VideoContentActivity against the test server: details, tags and recommendations, playback,
 * favourites and a load failure. It also covers the learning log upload and downloads through
 * DownloadManager and DownloadService. openVideo opens the page the way a grid cell does and waits
 * for its title or a toast; rows reads the server's JSON lists under its lock to check what the
 * app sent. Download tests read DownloadManager's private statics ROOT_FILE and sWorker by
 * reflection. Files are checked under ROOT_FILE, and posting to the sWorker handler lets a test
 * hold or drain the worker thread, so download steps happen in a known order.
 */
package com.zalvibex.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalvibex.video.activities.HomeActivity;
import com.zalvibex.video.activities.VideoContentActivity;
import com.zalvibex.video.models.VideoContentModel;
import com.zalvibex.video.models.VideoInfo;
import com.zalvibex.video.services.DownloadService;
import com.zalvibex.video.services.adil.IDownloadInterface;
import com.zalvibex.video.services.download.DownloadManager;
import com.zalvibex.video.services.download.DownloadRecord;
import com.zalvibex.video.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import stubs.Host;

/** The video page, learning log upload, downloads, the download list and DownloadService. */
public class VideoPageTest extends AppTest {

    /** The video page as a grid cell opens it, after OAuthHelper was signed in as Oppia does. */
    private ActivityController<VideoContentActivity> openVideo(String id) {
        // Reset so the wait below only sees a toast this page raised.
        ShadowToast.reset();
        open(Activity.class, null);
        VideoInfo info = new VideoInfo();
        info.setId(id);
        // The name comes from the server's row for that id. An unknown id gives no rows, so the
        // name is empty.
        info.setName(String.join("", rows("videos", "id", id, "name")));
        ActivityController<VideoContentActivity> c = Robolectric.buildActivity(VideoContentActivity.class,
                new Intent(app, VideoContentActivity.class).putExtra("videoInfo", info)).setup();
        // The wait is for the title or an error toast, and it is not asserted, because a failed
        // load only shows a toast.
        idleUntil(() -> text(c.get(), R.id.video_info_title).length() > 0 || ShadowToast.getTextOfLatestToast() != null);
        idleUntil(() -> true);
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The given fields of the server's rows in that list whose key field has that value, sorted. */
    private List<String> rows(String list, String key, String value, String... fields) {
        List<String> out = new ArrayList<>();
        synchronized (server) {
            for (Object o : server.data().getJSONArray(list)) {
                if (value.equals(((JSONObject) o).getString(key))) {
                    StringBuilder b = new StringBuilder();
                    for (String f : fields) {
                        // Each field gets a leading space; substring(1) then drops the first one,
                        // so fields are joined by single spaces.
                        b.append(' ').append(((JSONObject) o).getString(f));
                    }
                    out.add(b.substring(1));
                }
            }
        }
        // Sorted so results compare the same whatever order the server received them in.
        Collections.sort(out);
        return out;
    }

    /**
     * Reads a private static of DownloadManager by reflection. LibraryTest also uses it for
     * ROOT_FILE.
     */
    static Object manager(String field) throws Exception {
        Field f = DownloadManager.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private File movie(String name) throws Exception {
        return new File((String) manager("ROOT_FILE"), name);
    }

    private byte[] source(String name) throws Exception {
        // Expected bytes come from the server itself, so comparisons do not depend on what the
        // files hold.
        try (InputStream in = new URL(server.url() + "/files/" + name).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Waits until the download worker thread has run what it was given so far. */
    private void drainWorker() throws Exception {
        // The latch runs after everything already queued on the worker, so when it counts down
        // those tasks are done. The 10-second wait keeps a stuck worker from hanging the test.
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) manager("sWorker")).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void showsDetailsTagsAndRecommendations() {
        VideoContentActivity page = openVideo("2").get();
        // The title line joins three server fields with |. The description joins two sentences
        // with no separator.
        assertEquals("Solving Linear Equations|Ana Ruiz|Open Math School", text(page, R.id.video_info_title));
        assertEquals("Balance both sides, step by step.Worked examples included.", text(page, R.id.video_info_description));
        assertEquals("340 views", text(page, R.id.video_info_views));

        GridView tags = page.findViewById(R.id.video_tags);
        // Position 1 is the second tag. Its click opens a search with that tag as both the search
        // text and the query in the URL.
        tags.performItemClick(null, 1, 1);
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals("algebra", search.getStringExtra("search_key_str"));
        assertEquals(server.url() + "/api/videos/search?search=algebra", search.getStringExtra("url"));

        GridView related = page.findViewById(R.id.course_chapter_list);
        related.performItemClick(null, 0, 0);
        // A click on the first recommendation opens another video page, and the test waits for
        // that page's title.
        VideoContentActivity other = next(page, VideoContentActivity.class);
        assertTrue(idleUntil(() -> text(other, R.id.video_info_title).startsWith("Quadratic Equations|")));
    }

    @Test
    public void playsPausesSeeksAndSwitchesViews() {
        VideoContentActivity page = openVideo("2").get();
        ShadowVideoView player = shadowOf((VideoView) page.findViewById(R.id.player_content));
        page.findViewById(R.id.player_video_btn).performClick();
        // Playing counts a view on the server: 340 before, 341 after.
        assertTrue(idleUntil(() -> rows("videos", "id", "2", "views").equals(List.of("341"))));
        // A duration of 65000 ms shows as /01:05.
        player.setDuration(65000);
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals("/01:05", text(page, R.id.total_play_duration));
        // Returning true from the error listener means the app handles the error itself.
        assertTrue(player.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));

        page.findViewById(R.id.player_pause_play).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        // One right-arrow key on the seek bar moves the position; after play resumes, the time
        // reads 00:03.
        page.findViewById(R.id.player_seeker).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        page.findViewById(R.id.player_pause_play).performClick();
        idleUntil(() -> true);
        assertEquals("00:03", text(page, R.id.play_duration));

        page.findViewById(R.id.player_dpi_display).performClick();
        // Choosing 720p in the resolution popup switches the player to the 720p file.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.player_720p).performClick();
        assertTrue(player.getVideoPath().endsWith("/files/v2-720p.mp4"));
        // Waits for all six play and pause events. Their times are 0.0 before the seek and 3.25
        // after it.
        idleUntil(() -> rows("events", "id", "2", "kind").size() == 6);
        assertEquals(List.of("pause video 0.0", "pause video 3.25", "play video 0.0", "play video 3.25", "play video 3.25",
                "play video 3.25"), rows("events", "id", "2", "kind", "type", "time"));

        page.findViewById(R.id.player_fullscreen).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.ll_video_related).getVisibility());
        // Fullscreen hides the related list and widens the player to the screen width. Back undoes
        // it.
        assertEquals(page.getResources().getDisplayMetrics().widthPixels,
                page.findViewById(R.id.video_player_region).getLayoutParams().width);
        page.onBackPressed();
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_video_related).getVisibility());
        // The volume is raised first so the voice button has something to mute. The ringer mode
        // must stay normal.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        page.findViewById(R.id.player_voice_btn).performClick();
        assertTrue(app.getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, app.getSystemService(AudioManager.class).getRingerMode());
    }

    @Test
    public void addsAndRemovesFavourite() {
        TextView save = openVideo("1").get().findViewById(R.id.save_btn);
        save.performClick();
        assertTrue(idleUntil(() -> "Favourited".equals(save.getText().toString())));
        // The account's favourites gain 1, next to the 2 and 4 it already had, and lose only 1
        // again below.
        assertEquals(List.of("1", "2", "4"), rows("favorites", "user", "student1", "res_id"));
        save.performClick();
        assertTrue(idleUntil(() -> "Favourite".equals(save.getText().toString())));
        assertEquals(List.of("2", "4"), rows("favorites", "user", "student1", "res_id"));
    }

    @Test
    public void failedLoadOffersRetryAndQuit() {
        VideoContentActivity page = openVideo("99").get();
        assertEquals("Failed to load the video", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to load the video", shadowOf(dialog).getMessage().toString());
        synchronized (server) {
            // Copies the first video under id 99, so pressing retry now finds it.
            JSONObject copy = new JSONObject(server.data().getJSONArray("videos").getJSONObject(0));
            copy.put("id", "99");
            server.data().getJSONArray("videos").add(copy);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> text(page, R.id.video_info_title).startsWith("Fractions Made Simple|")));

        VideoContentActivity missing = openVideo("98").get();
        // The negative button quits: the page finishes instead of retrying.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(idleUntil(missing::isFinishing));
    }

    @Test
    public void unreadableRecommendationsStillSetTheVideo() throws Exception {
        VideoContentActivity page = openVideo("99").get();
        VideoContentModel detail = new VideoContentModel();
        detail.description = "d";
        detail.views = 7;
        // The recommendations cannot be read, yet the message must still set the video path and
        // the views count.
        detail.setRecommend("none");
        detail.video = new VideoContentModel.Resolution();
        detail.video._360p = new VideoContentModel.FileInfo();
        detail.video._360p.file = server.url() + "/files/v2-360p.mp4";
        Field handler = VideoContentActivity.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(page)).obtainMessage(10, 100, 0, detail).sendToTarget(); // MSG_SET_VIDEO_URL from the net
        idleUntil(() -> true);
        assertEquals(detail.video._360p.file, shadowOf((VideoView) page.findViewById(R.id.player_content)).getVideoPath());
        assertEquals("7 views", text(page, R.id.video_info_views));
    }

    @Test
    public void youtubeItemPlaysInYoutubePlayer() {
        // Video 5 plays in the YouTube fragment. Its player object is read directly to drive the
        // listeners, and the download button stays off.
        VideoContentActivity page = openVideo("5").get();
        YouTubePlayerFragment.Player player = ((YouTubePlayerFragment) page.getFragmentManager()
                .findFragmentById(R.id.youtube_fragment)).player;
        assertEquals("hx7Kq2LmP0a", player.videoId);
        assertFalse(page.findViewById(R.id.download_btn).isEnabled());
        // 4000 ms is logged as 4.0 seconds in both the play and the end event.
        player.currentTimeMillis = 4000;
        player.playbackEventListener.onPlaying();
        player.playerStateChangeListener.onVideoEnded();
        assertTrue(idleUntil(() -> rows("events", "id", "5", "kind").size() == 2));
        assertEquals(List.of("end youtube 4.0", "play youtube 4.0"),
                rows("events", "id", "5", "kind", "type", "time"));
    }

    @Test
    public void leavingSendsLearningLogAndKeepsFailedEntries() {
        // Starts with no stored log or views, so the counts below are exact.
        FileUtils.deleteFile("learning_log");
        FileUtils.deleteFile("views");
        ActivityController<VideoContentActivity> first = openVideo("1");
        // Offline, the view and the learning log entry cannot be sent. Leaving the page keeps them
        // in the views and learning_log files.
        Host.setWifi(app, false);
        first.get().findViewById(R.id.player_video_btn).performClick();
        first.pause().stop().destroy();
        assertEquals(List.of("1"), FileUtils.readFile("views"));
        assertTrue(FileUtils.readFile("learning_log").get(0).contains("\"res_id\":\"1\""));

        Host.setWifi(app, true);
        ActivityController<VideoContentActivity> second = openVideo("2");
        second.get().findViewById(R.id.player_video_btn).performClick();
        // Both the stored view of video 1 and the new view of video 2 reach the server, giving
        // 121, 275 and 341 for that author's videos.
        assertTrue(idleUntil(() -> rows("videos", "author", "Ana Ruiz", "views").equals(List.of("121", "275", "341"))));
        second.pause().stop().destroy();
        assertTrue(idleUntil(() -> rows("learning_log", "user", "student1", "res_id").size() == 5));
        // The stored entry and the new one both arrive. Once sent, both local files are emptied.
        assertEquals(List.of("1", "1", "2", "2", "4"), rows("learning_log", "user", "student1", "res_id"));
        assertTrue(idleUntil(() -> FileUtils.readFile("learning_log").isEmpty() && FileUtils.readFile("views").isEmpty()));
    }

    @Test
    public void downloadsChosenResolutionThenOpensOffline() throws Exception {
        // Removed so a file left by an earlier run cannot pass for this download.
        movie("v1-720p.mp4").delete();
        VideoContentActivity page = openVideo("1").get();
        page.findViewById(R.id.dpi_choice_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.player_720p).performClick();
        TextView download = page.findViewById(R.id.download_btn);
        assertEquals("Download 720p", download.getText().toString());
        Semaphore busy = new Semaphore(0); // holds the worker until the badge is read
        ((Handler) manager("sWorker")).post(busy::acquireUninterruptibly);
        download.performClick();
        // While the worker is held, the task waits in the queue and the badge reads 1.
        assertEquals("1", text(page, R.id.tv_download_count));
        busy.release();
        // When the download is done, the button turns to Delete, the file matches the server's
        // bytes and the badge clears.
        assertTrue(idleUntil(() -> "Delete".equals(download.getText().toString())));
        assertArrayEquals(source("v1-720p.mp4"), Files.readAllBytes(movie("v1-720p.mp4").toPath()));
        assertEquals("", text(page, R.id.tv_download_count));

        Host.setWifi(app, false);
        VideoContentActivity offline = openVideo("1").get();
        assertEquals("15 downloads", text(offline, R.id.video_info_downloads));
        assertEquals("Delete", text(offline, R.id.download_btn));
        assertEquals("file://" + movie("v1-720p.mp4").getAbsolutePath(),
                shadowOf((VideoView) offline.findViewById(R.id.player_content)).getVideoPath());

        Host.setWifi(app, true);
        HomeActivity home = open(HomeActivity.class, null);
        assertTrue(idleUntil(() -> home.findViewById(R.id.fragment_ll_category) != null));
        ((RadioButton) home.findViewById(R.id.radioBtn_myVideo)).setChecked(true);
        assertTrue(idleUntil(() -> home.findViewById(R.id.fragment_video_grid) != null));
        GridView mine = ((PullToRefreshGridView) home.findViewById(R.id.fragment_video_grid)).getRefreshableView();
        assertEquals("Fractions Made Simple", ((VideoInfo) mine.getAdapter().getItem(0)).getName());

        // The first page's Delete removes the file and the database entry, and the button goes
        // back to Download 360p.
        download.performClick();
        assertFalse(movie("v1-720p.mp4").exists());
        assertTrue(app.mDbManager.getDownloadedVideoInfos().isEmpty());
        assertTrue(idleUntil(() -> "Download 360p".equals(download.getText().toString())));
    }

    @Test
    public void downloadListPausesAndResumesWhereItStopped() throws Exception {
        String url = server.url() + "/files/v6-360p.mp4";
        byte[] whole = source("v6-360p.mp4");
        movie("v6-360p.mp4").delete();
        movie("").mkdirs();
        // A part file of 50000 bytes and a record saying 50000 bytes of the whole length are done,
        // as a download stopped midway leaves them.
        Files.write(movie("v6-360p.mp4.tmp").toPath(), Arrays.copyOf(whole, 50000));
        app.mDbManager.insertDownloadRecord(url, "Persuasive Writing Tips.mp4", null);
        app.mDbManager.updateDownloadRecord(url, 50000, whole.length);
        setStatic(DownloadManager.class, "mDownloadManager", null); // as on a restart, records come from the database
        app.mDownloadManager = DownloadManager.getDownloadManager(app);

        VideoContentActivity page = openVideo("3").get();
        assertEquals("1", text(page, R.id.tv_download_count));
        page.findViewById(R.id.imgView_title_downloading).performClick();
        assertTrue(idleUntil(() -> page.findViewById(R.id.lv_download_list) != null));
        View row = ((ListView) page.findViewById(R.id.lv_download_list)).getChildAt(0);
        // The row shows 24% for 50000 bytes of the whole file.
        assertEquals("Persuasive Writing Tips.mp4(24%)", ((TextView) row.findViewById(R.id.down_title)).getText().toString());

        Semaphore busy = new Semaphore(0); // the worker is busy, so resume waits in its queue until paused
        ((Handler) manager("sWorker")).post(busy::acquireUninterruptibly);
        // Resume is queued behind the held worker, and pause comes before it runs. The part file
        // stays at 50000 bytes and the task remains in the list.
        row.findViewById(R.id.download_btn).performClick();
        row.findViewById(R.id.pause_btn).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.download_btn).getVisibility());
        busy.release();
        drainWorker();
        assertEquals(50000, movie("v6-360p.mp4.tmp").length());
        assertEquals("1", text(page, R.id.tv_download_count));

        // This time the resume runs to the end: the badge clears, the file equals the source and
        // the record leaves the database.
        row.findViewById(R.id.download_btn).performClick();
        assertTrue(idleUntil(() -> "".equals(text(page, R.id.tv_download_count))));
        assertArrayEquals(whole, Files.readAllBytes(movie("v6-360p.mp4").toPath()));
        assertTrue(app.mDbManager.getDownloadRecords().isEmpty());
    }

    @Test
    public void pauseStopsRunningTransferAndFailedTaskCanBeDeleted() throws Exception {
        File part = movie("v8-1080p.mp4.tmp");
        part.delete();
        movie("v8-1080p.mp4").delete();
        DownloadManager dm = app.mDownloadManager;
        StringBuilder calls = new StringBuilder();
        // The first progress report pauses the task mid-transfer. The first report after that
        // records the current size, and progress[1] keeps the last total size.
        long[] progress = {0, 0};
        DownloadRecord.DownloadCallback callback = new DownloadRecord.DownloadCallback() {
            public void onProgress(long totalSize, long currentSize) {
                if (progress[1] == 0) {
                    dm.pauseDownloadTask(dm.getDownloadRecords().get(0)); // during the transfer
                } else if (progress[0] == 0) {
                    progress[0] = currentSize;
                }
                progress[1] = totalSize;
            }

            public void onStart() { calls.append("start "); }

            public void onSuccess(String msg) { calls.append("success "); }

            public void onFailure(String err) { calls.append("failure "); }

            public void onFinish() { calls.append("finish "); }
        };
        dm.addDownloadTask(server.url() + "/files/v8-1080p.mp4", "q.mp4", callback);
        drainWorker();
        // A paused task ends with finish only, with neither success nor failure.
        assertEquals("start finish ", calls.toString());
        long kept = part.length();
        // Some, but not all, of the 512000 bytes were kept.
        assertTrue(kept > 0 && kept < 512000);
        dm.resumeDownloadTask(dm.getDownloadRecords().get(0), callback);
        drainWorker();
        assertEquals("start finish start success finish ", calls.toString());
        assertTrue(progress[0] > kept); // resumed from the kept bytes, not from 0
        assertEquals(512000, progress[1]);
        assertArrayEquals(source("v8-1080p.mp4"), Files.readAllBytes(movie("v8-1080p.mp4").toPath()));

        synchronized (server) {
            // Points video 2's 360p file at a path the server does not have, so the download fails
            // with HTTP 404.
            server.data().getJSONArray("videos").getJSONObject(1).getJSONObject("video").getJSONObject("360p")
                    .put("file", server.url() + "/files/gone-360p.mp4");
        }
        VideoContentActivity page = openVideo("2").get();
        page.findViewById(R.id.download_btn).performClick();
        assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Download failed: Not Found,HTTP 404", ShadowToast.getTextOfLatestToast());
        assertEquals("Download 360p", text(page, R.id.download_btn));
        assertEquals("1", text(page, R.id.tv_download_count)); // a failed task stays in the list
        page.findViewById(R.id.imgView_title_downloading).performClick();
        assertTrue(idleUntil(() -> page.findViewById(R.id.lv_download_list) != null));
        ((ListView) page.findViewById(R.id.lv_download_list)).getChildAt(0).findViewById(R.id.delete_btn).performClick();
        assertTrue(idleUntil(() -> "".equals(text(page, R.id.tv_download_count))));
        assertNull(app.mDbManager.getDownloadRecord(server.url() + "/files/gone-360p.mp4"));
    }

    @Test
    public void serviceHandsBackDownloadBinder() throws Exception {
        IBinder binder = Robolectric.buildService(DownloadService.class).create().get()
                .onBind(new Intent(app, DownloadService.class));
        // For a binder in the same process, asInterface hands back the stub itself, so the
        // service's binder is a local IDownloadInterface stub.
        assertSame(binder, IDownloadInterface.Stub.asInterface(binder));
    }
}
