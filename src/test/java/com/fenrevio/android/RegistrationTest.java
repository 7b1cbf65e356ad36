/*
 * Drives registration end to end against the ConferencingNode stub on loopback HTTPS. The page's
 * register call hands SRV the node's hostname, the alias, the credentials and remember. The token
 * arrives at the node on another thread, so the tests wait for SRV's status broadcast carrying
 * that token. Each test starts a node with one user and launches the app. The service is destroyed
 * before the node stops, because destroying the service releases its token at the node. Some tests
 * read the service's private fields by reflection, to tell a new refresh task or event stream
 * apart from the earlier one.
 */
package com.fenrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.fenrevio.stubs.ConferencingNode;

import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String ALIAS = "alice@fenrevio.test";

    private ConferencingNode node;
    private LaunchedApp app;

    @Before
    public void startNodeAndApp() throws Exception {
        node = new ConferencingNode();
        node.addUser(ALIAS, "alice", "secret");
        app = new LaunchedApp(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() {
        app.service.destroy();
        node.stop();
    }

    private String register(String password) {
        return app.send("register", "{\"hostname\": \"" + node.hostname() + "\", \"alias\": \"" + ALIAS
                + "\", \"username\": \"alice\", \"password\": \"" + password + "\", \"remember\": true}");
    }

    private String registered() throws InterruptedException {
        // Notified only means SRV passed the request on. The test then waits until the node holds
        // a token and the last message to the page is the registered status with exactly that
        // token.
        assertEquals("Notified", register("secret"));
        LaunchedApp.waitFor("the registration broadcast", () -> node.token(ALIAS) != null
                && LaunchedApp.status(true, node.token(ALIAS)).equals(app.lastToPage()));
        return node.token(ALIAS);
    }

    @Test
    public void registerReportsTheNodesTokenAndAWrongPasswordStaysInactive() throws Exception {
        registered();
        assertEquals("ACTIVE", app.send("registration_status", null));

        // Replacing the stored password makes the node refuse later token requests for the alias.
        node.addUser(ALIAS, "alice", "changed");
        assertEquals("Notified", register("secret"));
        assertEquals("Notified", register("secret"));
        // The refusal is broadcast as not registered, still carrying the earlier token, which the
        // node keeps for the alias.
        LaunchedApp.waitFor("the refused registration", () -> LaunchedApp.status(false, node.token(ALIAS)).equals(app.lastToPage()));
        assertEquals("INACTIVE", app.send("registration_status", null));
        assertEquals("Notified", register("secret"));
        assertEquals("INACTIVE", app.send("registration_status", null));
        // ShadowLog holds every android.util.Log call made in this test, and none of them may
        // contain the password text.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("the password is not logged: " + item.msg, item.msg.contains("secret"));
        }
    }

    /** Registers again with the same credentials, once the first registration is up. */
    private void registeredAgain(String earlierToken) throws InterruptedException {
        // Keeps the current task and thread objects, so the wait below can see when the service
        // has replaced them.
        Object refresh = ReflectionHelpers.getField(app.service.get(), "refreshTokenTask");
        Object events = ReflectionHelpers.getField(app.service.get(), "eventSourceThread");
        assertEquals("Notified", register("secret"));
        LaunchedApp.waitFor("the new registration's refresh and event stream", () -> !earlierToken.equals(node.token(ALIAS))
                && ReflectionHelpers.getField(app.service.get(), "refreshTokenTask") != refresh
                && ReflectionHelpers.getField(app.service.get(), "eventSourceThread") != events);
        // TimerTask.cancel returns true only if it stopped an execution that was still due, so
        // false shows that nothing of the earlier refresh is pending.
        assertFalse("the earlier refresh is cancelled", ((TimerTask) refresh).cancel());
    }

    @Test
    public void operationsFromThePage() throws Exception {
        // Without content, register is not passed on.
        assertEquals("Not Notified", app.send("register", null));
        assertEquals("Started", app.send("start", null));
        assertEquals("Toast shown", app.send("toast", "Hello"));
        // Drains the main looper so that the toast is shown before its text is read.
        LaunchedApp.idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals("error", app.send("dial", null));

        String token = registered();
        assertEquals("Stopped", app.send("stop", null));
        assertEquals(RegistrationService.class.getName(),
                shadowOf(app.application).getNextStoppedService().getComponent().getClassName());
        // Robolectric records the stop but does not destroy the service, so the test destroys it.
        // After that, the node lists the token as released and SRV reports INACTIVE.
        app.service.destroy();
        assertTrue("the node saw the token released", node.released().contains(token));
        assertEquals("INACTIVE", app.send("registration_status", null));
        // With the service gone, a register call is no longer passed on.
        assertEquals("Not Notified", register("secret"));
    }

    @Test
    public void refreshTokenGetsANewTokenAndRetriesWithoutNetwork() throws Exception {
        String first = registered();
        registeredAgain(first);
        // The test needs this to run on its own thread: the node must already hold a different
        // token when the call returns.
        app.service.get().refreshToken();
        String second = node.token(ALIAS);
        assertNotEquals(first, second);
        // The ping makes SRV report the state again, now with the refreshed token.
        app.srv.sendPing();
        LaunchedApp.waitFor("the ping's answer", () -> LaunchedApp.status(true, second).equals(app.lastToPage()));

        Object events = ReflectionHelpers.getField(app.service.get(), "eventSourceThread");
        // Blocks for 2.5 seconds while the node is down, then brings the node back on the same
        // port with its tokens. The service has to open a new event stream thread after that.
        node.outage(2500);
        LaunchedApp.waitFor("the event stream after the node's outage",
                () -> ReflectionHelpers.getField(app.service.get(), "eventSourceThread") != events);

        ConnectivityManager connectivity = (ConnectivityManager) app.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the node stopped, the refresh fails. The status turns to not
        // registered with the token the service still has, and a reconnect task is left scheduled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        node.stop();
        app.service.get().refreshToken();
        LaunchedApp.waitFor("the status update", () -> LaunchedApp.status(false, second).equals(app.lastToPage()));
        assertNotNull("a retry is scheduled", ReflectionHelpers.getField(app.service.get(), "reconnectTask"));
    }

    @Test
    public void incomingCallRingsAndDenyReleasesTheCall() throws Exception {
        registered();
        node.placeCall(ALIAS, "meet.carol");
        NotificationManager notifications = (NotificationManager) app.application.getSystemService(Context.NOTIFICATION_SERVICE);
        LaunchedApp.waitFor("the call notification", () -> shadowOf(notifications).getNotification(0) != null);
        // The second call's notification replaces the first under the same id, 0, so its text
        // names meet.bob.
        String callToken = node.placeCall(ALIAS, "meet.bob");
        LaunchedApp.waitFor("the second call's notification", () -> "Incoming Call from meet.bob".equals(
                shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT)));

        Notification ringing = shadowOf(notifications).getNotification(0);
        assertEquals("FenreVio VC-Connect", ringing.extras.getString(Notification.EXTRA_TITLE));
        // Reads the intent inside the full-screen PendingIntent, which is what opens the ringing
        // screen.
        Intent ring = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(node.hostname(), ring.getStringExtra("hostname"));
        assertEquals(ALIAS, ring.getStringExtra("alias"));
        assertEquals("meet.bob", ring.getStringExtra("conference"));
        assertEquals(callToken, ring.getStringExtra("token"));

        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        ImageView avatar = (ImageView) screen.findViewById(R.id.avatar);
        // The avatar is set from another thread, so the test waits for it while draining the main
        // looper.
        LaunchedApp.waitFor("the avatar", () -> avatar.getDrawable() != null);

        // Deny releases the call token at the node, removes notification 0 and finishes the
        // screen.
        screen.findViewById(R.id.deny).performClick();
        LaunchedApp.waitFor("the call token's release", () -> node.released().contains(callToken));
        assertNull(shadowOf(notifications).getNotification(0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelledCallRemovesTheNotificationAndClosesTheScreen() throws Exception {
        // Registering twice means the call arrives over the event stream that the second
        // registration opened.
        registeredAgain(registered());
        node.placeCall(ALIAS, "meet.bob");
        NotificationManager notifications = (NotificationManager) app.application.getSystemService(Context.NOTIFICATION_SERVICE);
        LaunchedApp.waitFor("the call notification", () -> shadowOf(notifications).getNotification(0) != null);
        Intent ring = shadowOf(shadowOf(notifications).getNotification(0).fullScreenIntent).getSavedIntent();
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup();

        // A cancel that names the conference removes the notification and finishes the ringing
        // screen that is open.
        node.cancelCall(ALIAS, "meet.bob");
        LaunchedApp.waitFor("the screen to close", () -> screen.get().isFinishing());
        assertNull(shadowOf(notifications).getNotification(0));
    }
}
