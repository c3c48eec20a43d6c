/*
 * Checks the app against an in-process HTTP server bound to BASE's host and port. The server
 * serves /api/app/notices, records each request's query and Cookie header, and answers with a
 * status and body the test chooses. A request without a query always gets a fixed body with item
 * o1 and cursor 1; any other request gets reply. The tests cover three things: the path from
 * launch to a tapped notice, which notices get posted, and which replies finish the work or leave
 * it enqueued for retry, all while the stored cursor stays put.
 */
package com.galrilia.app;

import static androidx.work.WorkInfo.State.ENQUEUED;
import static androidx.work.WorkInfo.State.SUCCEEDED;
import static com.galrilia.app.AppLaunch.app;
import static com.galrilia.app.AppLaunch.awaitWork;
import static com.galrilia.app.AppLaunch.posted;
import static com.galrilia.app.NoticeWorker.BASE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Created once and reused by later tests, since its port comes from BASE; setUp returns early
     * once it exists.
     */
    private static HttpServer server;
    /**
     * For example "after=1 session=s1", or "null ..." when the request had no query.
     */
    private static final List<String> requests = new ArrayList<>(); // "query cookie"
    private static String reply; // to ?after=N
    /**
     * Reset to 200 before each test; run sets it for each call.
     */
    private static int status;

    @Before
    public void setUp() throws Exception {
        // A new WorkManager for each test's application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Clearing the delegate as well leaves no override behind, so getInstance must build a new
        // instance.
        WorkManagerImpl.setDelegate(null);
        requests.clear();
        status = 200;
        if (server != null) return;
        URI base = URI.create(BASE);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/api/app/notices", x -> {
            String q = x.getRequestURI().getQuery();
            requests.add(q + " " + x.getRequestHeaders().getFirst("Cookie"));
            // In the first test this query-less answer, despite item o1, posts no notice, and the
            // next request carries after=1.
            byte[] out = (q == null ? "{'items':[{'id':'o1'}],'cursor':1}" : reply).getBytes();
            // The length given is the exact body size, so the client reads a fixed-length
            // response.
            x.sendResponseHeaders(status, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
    }

    private static void signIn() {
        // Work requests are expected to carry this cookie, as the "null session=s1" entry in the
        // first test shows.
        CookieManager.getInstance().setCookie(BASE, "session=s1");
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The "cursor" long in this file is the value the tests seed and
        // read back.
        return app().getSharedPreferences("notices", 0);
    }

    /** Runs the work once through WorkManager against this reply. */
    private static WorkInfo.State run(int code, String body) throws Exception {
        status = code;
        reply = body;
        // A new one-time request on each call, separate from the scheduled unique work, so its
        // state can be read back by id.
        OneTimeWorkRequest r = OneTimeWorkRequest.from(NoticeWorker.class);
        WorkManager.getInstance(app()).enqueue(r);
        // awaitWork finds this request through the worker class-name tag WorkManager adds to every
        // request. A retry leaves the request ENQUEUED with a future run time, which also ends the
        // wait, so run can return ENQUEUED.
        awaitWork();
        return WorkManager.getInstance(app()).getWorkInfoById(r.getId()).get().getState();
    }

    @Test
    public void opensDashboardSchedulesChecksAndPostsNewNoticesThatOpenTheirPage() throws Exception {
        AppLaunch.online();
        signIn();
        // Used for queried requests only; the first opening's query-less request gets the o1 body
        // instead.
        reply = "{'items':[],'cursor':1}";
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BASE + "/dashboard", shadowOf(a.web).getLastLoadedUrl());
        awaitWork();
        assertEquals("null session=s1", requests.get(0));
        assertEquals(0, posted().size());
        reply = "{'items':[{'id':'o7','title':'Order 7','body':'Paid','url':'/orders/7'}],'cursor':2}";
        // A second opening schedules again, and the counts below expect each unique name to still
        // hold exactly one request.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WorkManager wm = WorkManager.getInstance(a); // one of each check after two openings
        assertEquals(1, wm.getWorkInfosForUniqueWork("miliya-notices").get().size());
        assertEquals(1, wm.getWorkInfosForUniqueWork("miliya-notices-now").get().size());
        awaitWork();
        // The cursor 1 from the first answer is sent back as after=1.
        assertEquals("after=1 session=s1", requests.get(requests.size() - 1));
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals("Order 7", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Paid", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("orders", n.getChannelId());
        n.contentIntent.send();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        c.newIntent(tap); // a tap opens the notice's page
        // The relative url /orders/7 is resolved against BASE.
        assertEquals(BASE + "/orders/7", shadowOf(c.get().web).getLastLoadedUrl());
    }

    @Test
    public void postingRules() throws Exception {
        signIn();
        // commit writes synchronously, so the first run reads cursor 3.
        prefs().edit().putLong("cursor", 3).commit();
        String absolute = "{'items':[{'id':'r1','url':'https://other.example/x'}],'cursor':4}";
        run(200, absolute);
        run(200, absolute);
        // The same reply twice, with id r1 both times, is expected to post a single notice.
        assertEquals(1, posted().size());
        posted().get(0).contentIntent.send();
        // A url on another host leads the tap to the dashboard instead.
        assertEquals(BASE + "/dashboard", shadowOf(app()).getNextStartedActivity().getDataString());
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With permission denied, the work still succeeds but posts nothing new.
        assertEquals(SUCCEEDED, run(200, "{'items':[{'id':'r2'}],'cursor':5}"));
        assertEquals(1, posted().size());
    }

    @Test
    public void quietEndsAndRetriesKeepTheCursor() throws Exception {
        prefs().edit().putLong("cursor", 3).commit();
        // Without a session cookie the run succeeds without sending any request.
        assertEquals(SUCCEEDED, run(200, "{'cursor':9}")); // signed out
        assertEquals(0, requests.size());
        signIn();
        // A 401 ends the run as success, while a 500 and an unparsable body leave the work
        // ENQUEUED for retry.
        assertEquals(SUCCEEDED, run(401, "{'cursor':9}"));
        assertEquals(ENQUEUED, run(500, "{'cursor':9}"));
        assertEquals(ENQUEUED, run(200, "not json"));
        assertEquals(SUCCEEDED, run(200, "{'items':[]}"));
        // No run moved the seeded cursor 3, though earlier replies offered cursor 9.
        assertEquals(3, prefs().getLong("cursor", -1));
    }
}
