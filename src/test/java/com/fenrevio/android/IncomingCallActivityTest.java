/*
 * Opens the incoming-call screen with the extras a ring carries, checks that it shows the
 * conference alias, presses accept, and reads the intent the screen started. The alias extra comes
 * out as MainActivity's name extra, while conference, token and hostname pass through unchanged,
 * and the ringing screen finishes.
 */
package com.fenrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    @Test
    public void acceptOpensMainActivityToJoin() {
        Intent ring = new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class)
                .putExtra("hostname", "localhost:1")
                .putExtra("alias", "alice@fenrevio.test")
                .putExtra("conference", "meet.alice")
                .putExtra("token", "call-token");
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        assertEquals("meet.alice", ((TextView) screen.findViewById(R.id.conferenceAlias)).getText().toString());

        screen.findViewById(R.id.accept).performClick();

        // Robolectric records started activities instead of running them, so this returns the
        // intent that accept sent.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("meet.alice", started.getStringExtra("conference"));
        assertEquals("alice@fenrevio.test", started.getStringExtra("name"));
        assertEquals("call-token", started.getStringExtra("token"));
        assertEquals("localhost:1", started.getStringExtra("hostname"));
        assertTrue(screen.isFinishing());
    }
}
