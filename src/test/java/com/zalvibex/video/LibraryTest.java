/*
 * Tests the request helper OAuthHelper against the test server, the two download row holders, the
 * file and text helpers, and the database manager's download and video records. Each request hands
 * in a Result that collects every callback into plain fields. await then keeps the test waiting
 * until its done flag is set, so each test starts a request, waits for it, and only then reads
 * code and text. The server's JSON data is always read inside synchronized (server). Tests that
 * call an endpoint needing a token call signIn first.
 */
package com.zalvibex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.zalvibex.course.adapter.DownViewHolder;
import com.zalvibex.course.adapter.ViewHolder;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.FileOAuthCallback;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.video.database.DBManager;
import com.zalvibex.video.fragments.DownloadFragment;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.VideoContentModel;
import com.zalvibex.video.models.VideoInfo;
import com.zalvibex.video.services.download.DownloadManager;
import com.zalvibex.video.services.download.DownloadRecord;
import com.zalvibex.video.utils.CommonUtils;
import com.zalvibex.video.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubs.Host;

/** OAuthHelper, the download row holders, FileUtils, CommonUtils and DBManager's records. */
public class LibraryTest extends AppTest {
    /**
     * Token type used both to plant tokens with setAuthToken and to read them back with
     * peekAuthToken, so the test touches the same slot that OAuthHelper uses.
     */
    private static final String FULL = OAuthHelper.AUTHTOKEN_TYPE_FULL_ACCESS;

    /** code -1 is success. */
    private static class Result implements OAuthCallback, FileOAuthCallback {
        /**
         * Holds the failure code, or -1 after onSuccess; text holds the body or the error content
         * that came with it.
         */
        int code;
        String text;
        /**
         * Set only after code and text are filled, so a poll that sees true can read both.
         */
        boolean done;
        /**
         * Keeps only the latest bytesWritten. After a finished download it therefore equals the
         * file size, 102400 bytes in downloadsIntoFileAndLogsOut.
         */
        int written;

        /**
         * Success goes through onFailure with -1, so both outcomes fill the same fields and set
         * done the same way.
         */
        public void onSuccess(String result) {
            onFailure(-1, result);
        }

        public void onFailure(int failCode, String content) {
            code = failCode;
            text = content;
            done = true;
        }

        public void onUpdateProgress(int bytesWritten, int totalSize) {
            written = bytesWritten;
        }
    }

    /**
     * Fails the test unless idleUntil reports done. It returns the same Result so a call can be
     * chained straight into an assertion.
     */
    private Result await(Result r) {
        assertTrue(idleUntil(() -> r.done));
        return r;
    }

    /**
     * Shorthand for a GET with a token: start it and wait until its callback has run.
     */
    private Result get(String url) {
        Result r = new Result();
        OAuthHelper.get(url, r);
        return await(r);
    }

    private void signIn() {
        open(Oppia.class, new Intent(app, Oppia.class).putExtra("test", "watch"));
    }

    @Test
    public void requestsWithAndWithoutTokenAndTheirFailures() {
        signIn();
        // Works only after signIn, because the request carries the account token stored by
        // sign-in.
        assertTrue(get(ApiData.getApiString(32)).text.contains("Student One"));
        Result r = new Result();
        // loopj's RequestParams takes alternating keys and values: res_type=video, res_id=1.
        RequestParams params = new RequestParams("res_type", "video", "res_id", "1");
        OAuthHelper.post(ApiData.getApiString(14), params, r);
        assertEquals(-1, await(r).code);
        synchronized (server) {
            JSONArray favorites = server.data().getJSONArray("favorites");
            // The post appends to the server's favorites list, so the new entry is its last
            // element, which is checked as user and res_id.
            JSONObject added = favorites.getJSONObject(favorites.size() - 1);
            assertEquals("student1 1", added.getString("user") + " " + added.getString("res_id"));
        }
        // An id the server does not know fails with code 1 and the server's error text.
        r = get(ApiData.getApiString(22) + "99");
        assertEquals(1, r.code);
        assertTrue(r.text.contains("no such video"));
        r = new Result();
        OAuthHelper.getWithoutToken(server.url() + "/api/app_version?app=course", r);
        assertEquals("1.0", JSONObject.parseObject(await(r).text).getJSONObject("result").getString("version"));
        // The no-network branch reports the text no_network through the same callback.
        Host.setWifi(app, false);
        assertEquals("no_network", get(ApiData.getApiString(32)).text);
    }

    @Test
    public void staleTokenIsInvalidatedAndTheRequestRetried() {
        signIn();
        AccountManager am = AccountManager.get(app);
        Account account = new Account("student1", Host.ACCOUNT_TYPE);
        // The account starts with a token the server rejects, so the first answer forces
        // OAuthHelper to renew it.
        am.setAuthToken(account, FULL, "stale");
        Result r = new Result();
        OAuthHelper.get(ApiData.getApiString(32), r);
        // the request goes out with "stale"; meanwhile the sign-in app renews the token
        am.setAuthToken(account, FULL, "token-student1");
        assertTrue(await(r).text.contains("Student One"));
        // a post with the caller's params is sent again with the new token only
        am.setAuthToken(account, FULL, "token-old");
        r = new Result();
        OAuthHelper.post(ApiData.getApiString(14), new RequestParams("res_type", "video", "res_id", "2"), r);
        // Set again before await, so the retry after the rejected post finds the good token.
        am.setAuthToken(account, FULL, "token-student1");
        assertEquals(-1, await(r).code);
        // with no renewal the stale token is dropped and the new login finds none
        am.setAuthToken(account, FULL, "stale");
        // With the stale token still in place, the request ends with code 2, and peekAuthToken
        // then shows the token was removed from the account.
        assertEquals(2, get(ApiData.getApiString(32)).code);
        assertNull(am.peekAuthToken(account, FULL));
    }

    @Test
    public void downloadsIntoFileAndLogsOut() {
        signIn();
        File file = new File(app.getCacheDir(), "a1.mp3");
        Result r = new Result();
        OAuthHelper.downloadWithoutToken(server.url() + "/files/a1-fractions.mp3", file, r);
        // A finished download reports empty text. The file and the last progress value both come
        // to 102400 bytes.
        assertEquals("", await(r).text);
        assertEquals(102400, file.length());
        assertEquals(102400, r.written);
        r = new Result();
        OAuthHelper.downloadWithoutToken(server.url() + "/files/none.mp4", new File(app.getCacheDir(), "none"), r);
        // A file the server lacks fails with code 1, the same code as an unknown id in the request
        // test.
        assertEquals(1, await(r).code);
        OAuthHelper.logOut();
        // The account is removed asynchronously, so the count is polled rather than read once.
        assertTrue(idleUntil(() -> AccountManager.get(app).getAccountsByType(Host.ACCOUNT_TYPE).length == 0));
    }

    @Test
    public void downloadRowsShowNamePercentAndButtons() {
        DownViewHolder down = new DownViewHolder(LayoutInflater.from(app).inflate(R.layout.download_item, null));
        // The title is the URL's last path segment without its query, plus the percent:
        // v1-360p.mp4?x=1 at 40 gives v1-360p.mp4(40%). Passing DownViewHolder.TRUE hides the
        // pause button.
        down.setData("http://h/files/v1-360p.mp4?x=1", "0", "40", DownViewHolder.TRUE);
        assertEquals("v1-360p.mp4(40%)", down.titleText.getText().toString());
        assertEquals(View.GONE, down.pauseButton.getVisibility());
        // Without the fourth argument, the row hides the continue button instead.
        down.setData("http://h/v2.mp4", "0", "5");
        assertEquals(View.GONE, down.continueButton.getVisibility());
        // A null percent in the item map shows as 0%, and the string TRUE shows the continue
        // button just as DownViewHolder.TRUE does.
        down.setData(DownViewHolder.getItemDataMap("http://h/v3.mp4", "0", null, "TRUE"));
        assertEquals("v3.mp4(0%)", down.titleText.getText().toString());
        assertEquals(View.VISIBLE, down.continueButton.getVisibility());

        ViewHolder row = new ViewHolder(LayoutInflater.from(app).inflate(R.layout.download_item, null));
        // The percent is completed over total with the fraction dropped: 999 of 1000 gives 99.9,
        // shown as 99, not 100.
        row.setData("Fractions", 999, 1000);
        assertEquals("Fractions(99%)", row.titleText.getText().toString());
        // A new record has no sizes yet and shows 0%. Passing true hides the pause button.
        row.setData(new DownloadRecord("http://h/v4.mp4", "Photosynthesis"), true);
        assertEquals("Photosynthesis(0%)", row.titleText.getText().toString());
        assertEquals(View.GONE, row.pauseButton.getVisibility());
    }

    @Test
    public void downloadListRowsFollowTheirRecordsUntilClosed() {
        DownloadRecord a = new DownloadRecord("http://h/a.mp4", "A");
        DownloadRecord b = new DownloadRecord("http://h/b.mp4", "B");
        // The plain activity only hosts DownloadFragment. The main looper is idled so the
        // fragment's list view exists before its adapter is read.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.get().getFragmentManager().beginTransaction().add(android.R.id.content, new DownloadFragment()).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // Records are added after the fragment is attached, and the adapter still sees both, as
        // getView(1) shows.
        app.mDownloadManager.getDownloadRecords().addAll(Arrays.asList(a, b));
        ListAdapter adapter = ((ListView) screen.get().findViewById(R.id.lv_download_list)).getAdapter();
        View row = adapter.getView(0, null, null);
        // Passes A's row back as the convertView for B, the way ListView recycles a row, so one
        // view is now bound to B.
        adapter.getView(1, row, null);
        // A goes on downloading while its row now shows B
        a.mCallback.onProgress(100, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B(0%)", ((TextView) row.findViewById(R.id.down_title)).getText().toString());
        // A fresh view for A takes over A's callback, so the next progress of 50 out of 100 shows
        // as A(50%) there.
        View again = adapter.getView(0, null, null);
        a.mCallback.onProgress(100, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A(50%)", ((TextView) again.findViewById(R.id.down_title)).getText().toString());
        screen.destroy();
        // Closing the screen clears both records' callbacks, so later progress reaches no views.
        assertTrue(a.mCallback == null && b.mCallback == null);
    }

    @Test
    public void deletingARestoredDownloadRemovesItsPartFile() throws Exception {
        String url = server.url() + "/files/v2-480p.mp4";
        // The record exists only in the database. The singleton is cleared so getDownloadManager
        // builds a new manager that loads it, as after a restart.
        app.mDbManager.insertDownloadRecord(url, "Solving Linear Equations", "/Movies/v2-480p.mp4");
        setStatic(DownloadManager.class, "mDownloadManager", null);
        DownloadManager manager = DownloadManager.getDownloadManager(app);
        // The partial file is the file name plus .tmp under the manager's ROOT_FILE. It is created
        // empty, so only its removal is checked.
        File part = new File((String) VideoPageTest.manager("ROOT_FILE"), "v2-480p.mp4.tmp");
        part.getParentFile().mkdirs();
        part.createNewFile();
        manager.deleteDownloadTask(manager.getDownloadRecords().get(0));
        assertFalse(part.exists());
        assertNull(app.mDbManager.getDownloadRecord(url));
    }

    @Test
    public void filesAndEmptyText() {
        // Cleared first so lines left by other tests do not mix in.
        FileUtils.deleteFile("views");
        FileUtils.writeFile("views", "1");
        // Each writeFile call adds a line, and readFile returns the lines in write order.
        FileUtils.writeFile("views", "4");
        assertEquals(Arrays.asList("1", "4"), FileUtils.readFile("views"));
        FileUtils.deleteFile("views");
        // A missing file reads as an empty list, never null, or isEmpty would throw.
        assertTrue(FileUtils.readFile("views").isEmpty());
        // Besides null and the empty string, the text NULL also counts as empty.
        assertTrue(CommonUtils.isNullOrEmpty(null) && CommonUtils.isNullOrEmpty("") && CommonUtils.isNullOrEmpty("NULL"));
        assertFalse(CommonUtils.isNullOrEmpty("math"));
    }

    @Test
    public void databaseRecordsRoundTrip() {
        DBManager db = app.mDbManager;
        String url = server.url() + "/files/v1-360p.mp4";
        db.insertDownloadRecord(url, "Fractions Made Simple", "/Movies/v1-360p.mp4");
        // Records 1024 of 204800 bytes done, read back in the same units.
        db.updateDownloadRecord(url, 1024, 204800);
        DownloadRecord record = db.getDownloadRecords().get(0);
        assertEquals(url + " 1024/204800", record.mUrlStr + " " + record.mCompletedSize + "/" + record.mTotalSize);

        VideoInfo info = new VideoInfo();
        info.setId("1");
        info.setName("Fractions Made Simple");
        // Until updateVideoInfo marks the video, its URL is listed by getDownloadUrls and
        // getVideoInfo finds it only with true.
        db.insertVideoInfo(info, url);
        assertEquals(Collections.singletonList(url), db.getDownloadUrls());
        assertEquals("Fractions Made Simple", db.getVideoInfo("1", true).getName());
        assertNull(db.getVideoInfo("1", false));
        // Marking the video stores its file path and takes its URL off getDownloadUrls.
        db.updateVideoInfo(false, url, "/Movies/v1-360p.mp4");
        assertEquals("/Movies/v1-360p.mp4", db.getDownloadedVideoFile("1"));
        assertEquals("Fractions Made Simple", db.getDownloadedVideoInfos().get(0).getName());
        assertTrue(db.getDownloadUrls().isEmpty());

        VideoContentModel detail = new VideoContentModel();
        detail.tag = new ArrayList<>(Arrays.asList("math", "fractions"));
        detail.views = 120;
        detail.video = new VideoContentModel.Resolution();
        detail.video._360p = new VideoContentModel.FileInfo();
        detail.video._360p.file = url;
        detail.video._360p.file_size = "204800";
        detail.video._480p = new VideoContentModel.FileInfo();
        detail.video._480p.file = url;
        // An empty file_size must come back empty, not null or 0, and the unset _720p stays null.
        detail.video._480p.file_size = "";
        db.insertVideoDetailInfo("1", detail);
        VideoContentModel back = db.getVideoDetailInfo("1");
        assertEquals(detail.tag, back.tag);
        assertEquals(120, back.views);
        assertEquals(url + " 204800", back.video._360p.file + " " + back.video._360p.file_size);
        assertEquals("", back.video._480p.file_size);
        assertNull(back.video._720p);

        // a downloaded video outlives its download record; deleting it takes its details along
        db.deleteDownloadRecord(url);
        assertNull(db.getDownloadRecord(url));
        assertEquals(1, db.getDownloadedVideoInfos().size());
        db.deleteVideoInfo("1");
        assertNull(db.getVideoDetailInfo("1"));
    }
}
