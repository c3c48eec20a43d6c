/*
 * Runs the app under Robolectric the way a user session would go. It marks the network online,
 * copies a session cookie from the tarna.cookie property if one is set, grants notification
 * permission, then opens and closes the activity. It waits tarna.pause seconds, reopens the
 * activity and taps the newest posted notice. Each opening waits for the notice work to settle,
 * then prints the loaded page and every posted notice with its title, text and target URI. The
 * static helpers for the application, the network, waiting on work and posted notices are shared
 * with AppTest.
 */
package com.galrilia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Starts the app as a user would (see README); the tests share its device part. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void online() {
        // Gives the active network INTERNET and VALIDATED capabilities, so code that checks
        // connectivity, WorkManager constraints included, sees a validated internet connection.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Waits until no notice work runs or is due now. */
    static void awaitWork() throws Exception {
        // Polls up to 400 times with 50 ms sleeps, about 20 seconds plus idling time, before
        // failing.
        for (int i = 0; i < 400; i++) {
            // Idling the main looper lets callbacks queued on the main thread run between polls.
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> all = WorkManager.getInstance(app()).getWorkInfosByTag(NoticeWorker.class.getName()).get();
            long now = System.currentTimeMillis();
            // Settled only when at least one tagged request exists and none is running or due by
            // now, so an empty list keeps the loop waiting. A periodic request whose next run lies
            // in the future counts as settled, and so does a request waiting out a retry.
            if (!all.isEmpty() && all.stream().allMatch(w -> w.getState() != WorkInfo.State.RUNNING
                    && w.getNextScheduleTimeMillis() > now)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the notice work did not finish");
    }

    static List<Notification> posted() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void launch() throws Exception {
        online();
        String cookie = System.getProperty("tarna.cookie");
        if (cookie != null) CookieManager.getInstance().setCookie(NoticeWorker.BASE, cookie);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The first opening waits for its work; the activity then goes through pause, stop and
        // destroy before the sleep.
        open().pause().stop().destroy();
        // Long.getLong returns 30 when tarna.pause is unset, so the default sleep is 30,000 ms.
        Thread.sleep(1000 * Long.getLong("tarna.pause", 30));
        ActivityController<MainActivity> c = open();
        // Picks the notice with the largest when timestamp. With none posted, the test ends
        // without a tap.
        Notification newest = posted().stream().max((a, b) -> Long.compare(a.when, b.when)).orElse(null);
        if (newest == null) return;
        // Sending the content intent starts an activity, which the shadow application records.
        // Passing that intent to the live controller reaches onNewIntent as a real tap would.
        newest.contentIntent.send();
        c.newIntent(shadowOf(app()).getNextStartedActivity());
        System.out.println("tapped, page: " + shadowOf(c.get().web).getLastLoadedUrl());
    }

    private static ActivityController<MainActivity> open() throws Exception {
        // setup drives the activity through create, start and resume, so the page is loaded and
        // work is scheduled before awaitWork.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("opened, page: " + shadowOf(c.get().web).getLastLoadedUrl());
        awaitWork();
        if (posted().isEmpty()) System.out.println("nothing was posted");
        for (Notification n : posted()) {
            System.out.println("notice: " + n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(
                    Notification.EXTRA_TEXT) + " -> " + shadowOf(n.contentIntent).getSavedIntent().getDataString());
        }
        return c;
    }
}
