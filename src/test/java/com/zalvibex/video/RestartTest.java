/*
 * Checks that resuming a screen kills the process and relaunches Oppia when server.txt on external
 * storage names another server, or when the signed-in account has changed. Otherwise resuming does
 * nothing. Each screen is opened only after Oppia's watch mode has signed in, and start waits
 * until the screen shows its data so no late reply can start activities. assertRelaunch first
 * clears the activities started earlier and Robolectric's record of killed processes. It then
 * pauses and resumes the screen and checks both the kill and the activity started.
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
import android.os.Environment;
import android.os.Process;
import android.widget.TextView;

import com.zalvibex.video.activities.ChapterListActivity;
import com.zalvibex.video.activities.ClassListActivity;
import com.zalvibex.video.activities.HomeActivity;
import com.zalvibex.video.activities.ResourceListActivity;
import com.zalvibex.video.activities.SearchCourseActivity;
import com.zalvibex.video.activities.VideoContentActivity;
import com.zalvibex.video.activities.VideoListActivity;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.models.VideoInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileWriter;

import stubs.Host;

/** On resume, a changed server in server.txt or a changed account relaunches the app. */
public class RestartTest extends AppTest {

    @Test
    public void changedServerRelaunchesOppiaHomeAndVideoPage() throws Exception {
        VideoInfo video = new VideoInfo();
        video.setId("1");
        // Oppia itself, Home and the video page must all run the same check on resume.
        ActivityController<?>[] screens = {
            Robolectric.buildActivity(Oppia.class, watchIntent()).setup(),
            home(),
            start(VideoContentActivity.class, new Intent(app, VideoContentActivity.class).putExtra("videoInfo", video),
                R.id.video_info_title)};
        for (ActivityController<?> screen : screens) {
            // Before server.txt changes, resuming neither kills nor starts anything.
            assertRelaunch(screen, false);
        }
        // Any host other than the one read at sign-in triggers the relaunch on every screen.
        writeServer("course=http://127.0.0.1:1\n");
        for (ActivityController<?> screen : screens) {
            assertRelaunch(screen, true);
        }
    }

    @Test
    public void changedOrRemovedAccountRelaunchesHome() throws Exception {
        ActivityController<HomeActivity> home = home();
        assertEquals("student1", ApiData.getUserName());
        ShadowAccountManager accounts = shadowOf(AccountManager.get(app));
        accounts.removeAllAccounts();
        // Same name with only its case changed from the signed-in user: this does not count as a
        // change.
        accounts.addAccount(new Account("Student1", Host.ACCOUNT_TYPE));
        assertRelaunch(home, false);
        accounts.removeAllAccounts();
        accounts.addAccount(new Account("student2", Host.ACCOUNT_TYPE));
        // A different name relaunches, and so does an empty account list.
        assertRelaunch(home, true);
        accounts.removeAllAccounts();
        assertRelaunch(home, true);
    }

    @Test
    public void serverFileWithoutHostIsIgnored() throws Exception {
        Host.setWifi(app, false);
        VideoInfo video = new VideoInfo();
        video.setId("1");
        Intent[] screens = {new Intent(app, HomeActivity.class),
            new Intent(app, VideoContentActivity.class).putExtra("videoInfo", video),
            new Intent(app, ClassListActivity.class).putExtra("url", "u").putExtra("state", "teach"),
            new Intent(app, SearchCourseActivity.class).putExtra("state", "teach"),
            new Intent(app, ChapterListActivity.class).putExtra("url", "u").putExtra("course_id", "101"),
            new Intent(app, ResourceListActivity.class).putExtra("course_chapter_id", "1001"),
            new Intent(app, VideoListActivity.class).putExtra("url", "u"), watchIntent()};
        // An empty file and a key with no host must both leave every screen running.
        for (String content : new String[] {"", "course\n"}) {
            writeServer(content);
            for (Intent screen : screens) {
                // Cleared for each screen, so a kill seen belongs to that screen's setup.
                ShadowProcess.clearKilledProcesses();
                Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class),
                    screen).setup();
                // The message names the screen whose setup killed the process.
                assertFalse(screen.getComponent().getClassName(), ShadowProcess.wasKilled(Process.myPid()));
            }
        }
    }

    private Intent watchIntent() {
        // Oppia with this extra signs in but starts nothing
        return new Intent(app, Oppia.class).putExtra("test", "watch");
    }

    private <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent, int loadedId) {
        open(Oppia.class, watchIntent());
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        // the screen's data is in, so no answer is left in flight
        assertTrue(idleUntil(() -> screen.get().findViewById(loadedId) instanceof TextView
            && ((TextView) screen.get().findViewById(loadedId)).length() > 0));
        return screen;
    }

    private ActivityController<HomeActivity> home() {
        return start(HomeActivity.class, new Intent(app, HomeActivity.class), R.id.fragment_tv_title);
    }

    private void writeServer(String content) throws Exception {
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "server.txt"))) {
            w.write(content);
        }
    }

    private void assertRelaunch(ActivityController<?> screen, boolean relaunch) {
        Activity activity = screen.get();
        // Drains what setup started, so only an activity started by the resume is seen.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        ShadowProcess.clearKilledProcesses();
        // The account and server checks happen on resume, so a pause and resume is what runs them.
        screen.pause().resume();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(relaunch, ShadowProcess.wasKilled(Process.myPid()));
        if (!relaunch) {
            assertNull(launch);
            return;
        }
        assertEquals(Oppia.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        // Compares the whole flags value, so single-top must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, launch.getFlags());
    }
}
