/*
 * Base class for the Robolectric screen tests. Before each test it clears static singletons by
 * reflection, rebuilds them for the test's application, starts an LmsServer and points Host and
 * ApiData at its URL. After each test it stops the server. Subclasses move through screens with
 * open, which waits for the OAuth sign-in before it builds the activity, and with next, which
 * follows the intent the last screen started. idleUntil hands the waiting to Host.
 */
package com.zalvibex.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.video.application.MyApplication;
import com.zalvibex.video.database.DBManager;
import com.zalvibex.video.fragments.BaseFragment;
import com.zalvibex.video.globalparams.ApiData;
import com.zalvibex.video.services.download.DownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.LmsServer;

/**
 * Each test gets the LMS stand-in on loopback, a signed-in student1 on Wi-Fi, server.txt pointing
 * at the stand-in, and the app's process-wide singletons made anew for this test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Started fresh for each test; subclasses change its data() under a lock on this object.
     */
    protected LmsServer server;
    protected MyApplication app;

    @Before
    public void setUpHost() throws Exception {
        // Nulling these statics lets the get calls below create new instances bound to this test's
        // application rather than keep ones from an earlier test.
        setStatic(DBManager.class, "manager", null);
        setStatic(DownloadManager.class, "mDownloadManager", null);
        // lastClickTime starts at zero in every test, so a value left by an earlier test does not
        // carry over.
        setStatic(BaseFragment.class, "lastClickTime", 0L);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        app.mDbManager = DBManager.getDBManager(app);
        app.mDownloadManager = DownloadManager.getDownloadManager(app);
        // Port 0 is passed in, and the real address is always read back through server.url().
        server = LmsServer.start(0);
        Host.prepare(app, "student1", "token-student1", server.url());
        ApiData.initDatas(server.url());
        ApiData.setUserName("");
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /**
     * Passes null as the receiver because the field is static; setAccessible lets the test write
     * private fields.
     */
    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Signs OAuthHelper in as Oppia does before any later screen, then builds and resumes one. */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        // A one-element array because the anonymous callback can only capture effectively final
        // locals; both outcomes set it, so the wait also ends on failure.
        final boolean[] done = {false};
        OAuthHelper.loginForAuthentication(Robolectric.buildActivity(Activity.class).setup().get(), new OAuthCallback() {
            @Override
            public void onSuccess(String result) {
                done[0] = true;
            }

            @Override
            public void onFailure(int code, String content) {
                done[0] = true;
            }
        });
        // The result of idleUntil is ignored, so a sign-in that never answers does not fail at
        // this point; the test goes on and builds the screen.
        idleUntil(() -> done[0]);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Returns whether the condition came true, so callers wrap the call in assertTrue.
     */
    protected static boolean idleUntil(BooleanSupplier condition) {
        return Host.idleUntil(condition);
    }

    /** The activity the given one started last, built and resumed. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // followed only once; if nothing was started, the getComponent call throws before the
        // assert.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
