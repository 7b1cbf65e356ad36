/*
 * Checks the calendar entries the app gives the page. Events are inserted into
 * CalendarProviderStub, the page's asynchronous call with no content is played through
 * LaunchedApp, and the JSON array it returns is read back. Every test runs with the default time
 * zone pinned to GMT+02:00 and restored afterwards, so which events fall inside the window does
 * not depend on the machine.
 */
package com.fenrevio.android;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.fenrevio.stubs.CalendarProviderStub;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private static final long HOUR = 3600 * 1000;
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * One instant for the whole test, so every event time is an exact hour offset from the same
     * point.
     */
    private final long now = System.currentTimeMillis();
    private LaunchedApp app;

    @Before
    public void installCalendarAndLaunch() {
        // A fixed offset with no daylight saving, so an event stored in UTC sits exactly two hours
        // away from local time.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        app = new LaunchedApp(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void restoreZone() {
        // The default zone belongs to the whole JVM, so it is put back for the tests that run
        // after this one.
        TimeZone.setDefault(zone);
    }

    private void event(String title, long start, String description, String location, String zone, int deleted) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("dtstart", start);
        values.put("dtend", start + HOUR);
        values.put("description", description);
        values.put("eventLocation", location);
        values.put("eventTimezone", zone);
        values.put("deleted", deleted);
        // Goes through the launched app's own resolver, so the row lands in the provider
        // registered above for com.android.calendar.
        app.application.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), values);
    }

    @Test
    public void eventsInTheWindowWithAnAddressComeBackInStartOrder() throws Exception {
        event("Review", now + 2 * HOUR, "Dial review@meet.fenrevio.test", "Room 1", "Europe/Oslo", 0);
        event("Standup", now - HOUR / 2, "Daily", "standup@meet.fenrevio.test", "Europe/Oslo", 0);
        // Three events are left out: one starts beyond the window, one is marked deleted, and one
        // has no address in any field.
        event("Too late", now + 7 * HOUR, "late@meet.fenrevio.test", "", "Europe/Oslo", 0);
        event("Deleted", now + HOUR, "gone@meet.fenrevio.test", "", "Europe/Oslo", 1);
        event("Lunch", now + HOUR, "No address", "Canteen", "Europe/Oslo", 0);

        JSONArray entries = new JSONArray(app.post(null));
        assertEquals(2, entries.length());
        // Start order puts the event from half an hour ago, which is still running, before the one
        // in two hours. description is the event's description, a space and its location, and uri
        // is the address taken from whichever field holds it.
        assertEntry(entries.getJSONObject(0), "Standup", "Daily standup@meet.fenrevio.test", "standup@meet.fenrevio.test");
        assertEntry(entries.getJSONObject(1), "Review", "Dial review@meet.fenrevio.test Room 1", "review@meet.fenrevio.test");
    }

    @Test
    public void utcEventsAreComparedAgainstTheLocalOffsetWindow() throws Exception {
        event("Half an hour ago", now - HOUR / 2, "early@meet.fenrevio.test", "", "UTC", 0);
        event("In seven hours", now + 7 * HOUR, "late@meet.fenrevio.test", "", "UTC", 0);

        JSONArray entries = new JSONArray(app.post(null));
        assertEquals(1, entries.length());
        // With GMT+02:00 as the local zone, the UTC event from half an hour ago drops out and the
        // one in seven hours comes in. The trailing space comes from joining the description with
        // an empty location.
        assertEntry(entries.getJSONObject(0), "In seven hours", "late@meet.fenrevio.test ", "late@meet.fenrevio.test");
    }

    private static void assertEntry(JSONObject entry, String title, String description, String uri) throws Exception {
        assertEquals(title, entry.getString("title"));
        assertEquals(description, entry.getString("description"));
        assertEquals(uri, entry.getString("uri"));
    }
}
