/*
 * Bridges a web page to a background registration service and to the device calendar. The
 * constructor starts and binds the service, and the connection callback keeps `mService` and
 * `mBound` current. Commands from the page arrive either synchronously through `onSyncMessage`,
 * which dispatches in `serviceOperation`, or asynchronously through `onMessage`. Outgoing service
 * messages carry `mMessenger` as their reply address, so status updates return through
 * `IncomingHandler`, which updates the shared `registered` and `token` fields and broadcasts them
 * to every page instance.
 */
package com.fenrevio.android;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.util.Log;

import com.google.gson.Gson;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.app.runtime.extension.XWalkExtensionClient;
import org.xwalk.app.runtime.extension.XWalkExtensionContextClient;

public class SRV extends XWalkExtensionClient
{

    private Gson gson;
    private Context context;
    Messenger mService = null;
    boolean mBound;
    private String TAG = SRV.class.getName();
    private boolean registered = false;
    private String token = "";

    public SRV(String name, String jsApiContent, XWalkExtensionContextClient xwalkContext)
    {
        super(name, jsApiContent, xwalkContext);
        gson = new Gson();
        context = xwalkContext.getContext();

        // The service is started before it is bound, so it keeps running after the binding ends;
        // `BIND_AUTO_CREATE` creates it if needed. Binding is asynchronous, so `mService` stays
        // null until `onServiceConnected` runs.
        context.getApplicationContext().startService(new Intent(context, RegistrationService.class));
        context.getApplicationContext().bindService(new Intent(context, RegistrationService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Handles the service's replies on the looper of the thread that constructed this object. Only
     * `MSG_SET_VALUE` is acted on; other codes go to the default `Handler` behaviour.
     */
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                // registration status update from the service
                case RegistrationService.MSG_SET_VALUE:
                    Bundle b = msg.getData();
                    SRV.this.registered = b.getBoolean("registration");
                    SRV.this.token = b.getString("token");

                    Log.i(SRV.this.TAG, "Received registration update from service: " + SRV.this.registered);

                    // Gson serializes the hand-built text as a single JSON string value, so
                    // listeners receive the object text quoted and escaped.
                    broadcastMessage(gson.toJson("{\"registration_status\": " + SRV.this.registered + ", \"token\": \"" + SRV.this.token + "\"}"));
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Set as `replyTo` on every outgoing message, so the service has an address for its answers.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private ServiceConnection mConnection = new ServiceConnection()
    {

        // Wraps the binder in a `Messenger` and flags the binding before pinging, because
        // `sendPing` uses `mService` without checking `mBound`.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mService = new Messenger(service);
            mBound = true;

            sendPing();
        }

        // Called when the service process goes away. Clearing `registered` makes
        // `registration_status` queries report `INACTIVE` until a new update arrives.
        public void onServiceDisconnected(ComponentName className)
        {
            Log.i(TAG, "Service disconnected");
            mService = null;
            mBound = false;
            registered = false;
        }
    };

    /**
     * When not bound, the toast request is dropped without any error reaching the caller.
     */
    public void showToastMessage(String toast)
    {
        if (mBound)
        {
            android.os.Message msg = android.os.Message.obtain(null,
                    RegistrationService.MSG_TOAST, 0, 0);
            msg.replyTo = mMessenger;

            Bundle b = new Bundle();
            b.putString("text", toast);

            msg.setData(b);

            try
            {
                mService.send(msg);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Relies on `mService` being non-null, which holds when `onServiceConnected` calls it straight
     * after assigning it.
     */
    public void sendPing()
    {
        android.os.Message msg = android.os.Message.obtain(null,
                RegistrationService.MSG_PING, 0, 0);
        msg.replyTo = mMessenger;

        try
        {
            mService.send(msg);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies the five registration fields into `Bundle` keys that the service reads. The request
     * is sent only while bound.
     */
    public void registerToPexip(RegistrationMessage registration)
    {
        if (mBound)
        {
            android.os.Message msg = android.os.Message.obtain(null,
                    RegistrationService.MSG_REGISTER, 0, 0);
            msg.replyTo = mMessenger;

            Bundle b = new Bundle();
            b.putString("hostname", registration.hostname);
            b.putString("alias", registration.alias);
            b.putString("username", registration.username);
            b.putString("password", registration.password);
            b.putBoolean("remember", registration.remember);

            msg.setData(b);

            try
            {
                mService.send(msg);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the JSON command, switches on `content` and returns the reply JSON. The default
     * result is `error`, so an unknown `content` value replies with that id and `error`.
     */
    private String serviceOperation(String message)
    {
        Message m = gson.fromJson(message, Message.class);
        Message result = new Message(m.id, "error");
        String reply;

        if (m.content.equals("start"))
        {
            // Rebinding happens only when not bound. `Started` is returned at once, even though
            // the connection callback may not have run yet.
            if (!mBound)
            {
                context.getApplicationContext().startService(new Intent(context, RegistrationService.class));
                context.getApplicationContext().bindService(new Intent(context, RegistrationService.class), mConnection,
                        Context.BIND_AUTO_CREATE);
            }

            result = new Message(m.id, "Started");
            reply = gson.toJson(result);
        } else if (m.content.equals("stop"))
        {

            // `registered` is cleared before unbinding, because `onServiceDisconnected` is not
            // invoked by an explicit unbind.
            registered = false;

            try
            {
                // unbind service
                if (mBound)
                {
                    context.getApplicationContext().unbindService(mConnection);
                    mBound = false;
                }

                // Any exception from unbinding or stopping is caught, so the caller still gets
                // `Stopped`.
                context.getApplicationContext().stopService(new Intent(context, RegistrationService.class));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            result = new Message(m.id, "Stopped");
            reply = gson.toJson(result);
        } else if (m.content.equals("registration_status"))
        {
            Log.i(TAG, String.format("Registration status %s", this.registered));
            result = new Message(m.id, this.registered ? "ACTIVE" : "INACTIVE");
            reply = gson.toJson(result);
        } else if (m.content.equals("toast"))
        {
            showToastMessage(m.extra);
            result = new Message(m.id, "Toast shown");
            reply = gson.toJson(result);
        } else if (m.content.equals("register"))
        {

            // Registration needs both an `extra` payload and a live binding; missing either
            // replies `Not Notified` and sends nothing.
            if (m.extra == null)
            {
                result = new Message(m.id, "Not Notified");
                reply = gson.toJson(result);
            } else
            {
                Log.i(TAG, "Register");

                if (!mBound)
                {
                    result = new Message(m.id, "Not Notified");
                    reply = gson.toJson(result);
                } else
                {
                    // `extra` is itself a JSON string holding the hostname, alias, username,
                    // password and remember fields.
                    RegistrationMessage registration = gson.fromJson(m.extra, RegistrationMessage.class);
                    this.registerToPexip(registration);

                    result = new Message(m.id, "Notified");
                    reply = gson.toJson(result);
                }
            }
        } else
            reply = gson.toJson(result);

        return reply;
    }

    /**
     * Asynchronous entry point. A message with no `content` returns the calendar list, and any
     * other message has its `content` resolved through `DNSHelper`, with the reply posted from the
     * listener.
     */
    @Override
    public void onMessage(final int instanceId, String message)
    {
        final Message m = gson.fromJson(message, Message.class);

        if (m.content == null)
        {
            Message result = new Message(m.id, getCalendarEntries().toString());
            postMessage(instanceId, gson.toJson(result));
        } else
            DNSHelper.resolveURI(m.content, new IDNSListener()
            {

                public void onCompletion(String serviceId, URL url)
                {
                    if (url != null)
                    {
                        Message result = new Message(m.id, url.toString());
                        postMessage(instanceId, gson.toJson(result));
                    } else
                    {
                        Message result = new Message(m.id, m.content);
                        postMessage(instanceId, gson.toJson(result));
                    }
                }
            });
    }

    /**
     * Synchronous entry point. The returned string is handed straight back to the page.
     */
    @Override
    public String onSyncMessage(int instanceId, String message)
    {
        return serviceOperation(message);
    }

    public JSONArray getCalendarEntries()
    {
        // Only the first match per event is used. The domain must end in a dot followed by 2 to 6
        // letters.
        Pattern pt = Pattern.compile("([A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6})");
        JSONArray result = new JSONArray();

        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.EVENT_LOCATION};
        Uri uri = Uri.parse("content://com.android.calendar/events");
        Calendar start = Calendar.getInstance();
        Date date = new Date();
        start.setTime(date);
        start.add(Calendar.HOUR_OF_DAY, -1);

        Calendar end = Calendar.getInstance();
        end.setTime(date);
        end.add(Calendar.HOUR_OF_DAY, 6);

        long windowStart = start.getTimeInMillis();

        long windowEnd = end.getTimeInMillis();
        // The offsets for start and end are taken at their own instants, so a daylight-saving
        // change inside the window shifts each end separately.
        long offset = TimeZone.getDefault().getOffset(windowEnd);
        long offsetWindowStart = windowStart + TimeZone.getDefault().getOffset(windowStart);

        // UTC events are compared against local-offset times, others against the raw window
        String query = "(" + CalendarContract.Events.DELETED + " = 0 AND ((" + CalendarContract.Events.EVENT_TIMEZONE + " "
                + " = 'UTC' AND " + CalendarContract.Events.DTSTART + " >= " + (offsetWindowStart) + " AND "
                + CalendarContract.Events.DTSTART + " <= " + (windowEnd + offset) + ") OR (" + CalendarContract.Events.EVENT_TIMEZONE
                + " <> 'UTC' AND " + CalendarContract.Events.DTSTART + " >= " + (windowStart) + " AND "
                + CalendarContract.Events.DTSTART + " <= " + (windowEnd) + ")" + "))";

        // Rows come back in ascending start order, which is the order of the resulting array.
        Cursor cur = cr.query(uri, projection, query, null, CalendarContract.Events.DTSTART + " ASC");
        // If the provider returns no cursor, the result is an empty array.
        if (cur == null)
        {
            return result;
        }

        int i = 0;

        while (cur.moveToNext())
        {
            String title = cur.getString(0);
            String location = cur.getString(4);
            // A null description or location is concatenated as the text `null`. The combined
            // string is both searched and returned as `description`.
            String description = cur.getString(3) + " " + location;
            Matcher matcher = pt.matcher(description);

            try
            {
                if (matcher.find())
                {
                    String sip = matcher.group(); // matched text

                    // `i` advances only on a successful put, so the array stays dense with no gaps
                    // for skipped events.
                    result.put(i++, new JSONObject().put("title", title).put("description", description).put("uri", sip));

                }
            } catch (JSONException e)
            {
                // An event whose JSON cannot be built is skipped, and the loop moves on to the
                // next row.
                continue;
            }

        }
        cur.close();

        return result;
    }
}
