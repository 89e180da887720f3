/*
 * Starts Oppia with no extras and checks that it reads the host from server.txt, signs in through
 * AccountManager, shows a toast, then opens HomeActivity and finishes. With no account, it asks to
 * add one; the second test completes Robolectric's pending add-account future by reflection. It
 * then checks that a failed sign-in still shows its own toast and leads to Home.
 */
package com.zalvibex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;

import com.zalvibex.video.activities.HomeActivity;
import com.zalvibex.video.globalparams.ApiData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubs.Host;

/** Oppia reads the host from server.txt, signs in, toasts and opens Home; its error paths. */
public class StartTest extends AppTest {

    @Test
    public void signsInAndOpensHome() {
        Oppia oppia = Robolectric.buildActivity(Oppia.class).setup().get();
        // Sign-in is asynchronous and Home is started only when it ends, so the wait must come
        // before the toast checks.
        assertTrue(idleUntil(() -> shadowOf(oppia).peekNextStartedActivity() != null));
        assertEquals(server.url(), ApiData.hostUrl);
        assertEquals("Login Succefully!", ShadowToast.getTextOfLatestToast());
        assertOpensHome(oppia);
    }

    @Test
    public void noAccountAddsOneThenToastsFailureAndStillOpensHome() throws Exception {
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        Oppia oppia = Robolectric.buildActivity(Oppia.class).setup().get();
        assertTrue(ShadowToast.showedToast("Login First"));
        // the add-account flow is pending; the sign-in app ends it without an account
        Field pending = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
        pending.setAccessible(true);
        Object future = pending.get(null);
        assertNotNull(future);
        Method start = future.getClass().getSuperclass().getDeclaredMethod("start");
        start.setAccessible(true);
        start.invoke(future);
        assertTrue(idleUntil(() -> shadowOf(oppia).peekNextStartedActivity() != null));
        assertEquals(app.getString(R.string.authentication_fail), ShadowToast.getTextOfLatestToast());
        assertOpensHome(oppia);
    }

    private void assertOpensHome(Oppia oppia) {
        Intent next = shadowOf(oppia).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Oppia must finish after starting Home, so going back does not return to it.
        assertTrue(oppia.isFinishing());
    }
}
