/*
 * Android bound service that keeps a registration with a conferencing node's HTTPS API alive and
 * posts a notification when a call comes in. Clients bind and send MSG_REGISTER through a
 * Messenger. doRegister then requests a token on a worker thread, startRegistrationTimer schedules
 * refreshToken a minute later, and startEventSource opens a streaming GET whose "event" and "data"
 * lines are passed to onNewEvent. The fields token, registration and registered and the Timer are
 * shared between the handler thread, worker threads, stream threads and the timer thread.
 * setRegistration reports state to clients, and onDestroy releases the token before cancelling
 * timers and the stream.
 */
package com.fenrevio.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class RegistrationService extends Service {

	private static final String TAG = RegistrationService.class.getSimpleName();

	/**
	 * Last credentials received. doRegister sets this field, and doUnRegister and onDestroy clear
	 * it. The 20-second reconnect task reuses it.
	 */
	private RegistrationMessage registration;
	/**
	 * Set from the request_token or refresh_token result. It is sent as a query parameter on every
	 * later call and copied into each MSG_SET_VALUE bundle.
	 */
	private String token;
	/**
	 * Last state passed to setRegistration. MSG_PING replies with this value.
	 */
	private boolean registered = false;

	/**
	 * Daemon timer shared by all scheduled work. onDestroy cancels it and sets it to null, so each
	 * scheduler creates a new one when it finds null.
	 */
	private Timer timer = new Timer(true);
	/**
	 * While true, setRegistration still records the state but neither messages clients nor
	 * schedules a retry.
	 */
	private boolean quitting = false;
	/**
	 * Stays false until setRegistration first runs, so that first report reaches clients even when
	 * the state has not changed.
	 */
	private boolean notified = false;

	private TimerTask refreshTokenTask;
	private TimerTask reconnectTask;

	private PendingIntent pi;

	private HttpsURLConnection urlConnection;
	private InputStream eventSourceInputStream;
	private BufferedReader eventSourceBufferedReader;
	/**
	 * Each stream thread compares itself with this field to learn whether it is still the current
	 * stream. volatile makes a new value visible across threads.
	 */
	private volatile Thread eventSourceThread;

    static final int MSG_REGISTER = 1;
    /**
     * Outgoing only: sent to clients with a "registration" boolean and the "token" string.
     */
    static final int MSG_SET_VALUE = 2;
    static final int MSG_TOAST = 3;
    static final int MSG_PING = 4;
    /**
     * Reply Messengers gathered from MSG_REGISTER and MSG_PING. An entry is dropped when sending
     * to it throws RemoteException.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Applies default headers first and then the caller's headers, so a caller key overrides a
	 * default with the same name. getResponseCode sends the request before returning. Callers then
	 * read getInputStream, which throws for error statuses, and that exception lands in their
	 * catch.
	 */
	public HttpsURLConnection connectURL(URL url, String method, HashMap<String, String> headers) throws Exception {
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
        urlConnection.setRequestProperty("Accept","*/*");
        urlConnection.setRequestMethod(method);
        // Set headers.
        for (String key : headers.keySet()) urlConnection.setRequestProperty(key, headers.get(key));
        // Print some debug info, leaving out the query string that carries the token.
        int status = urlConnection.getResponseCode();
        Log.i(TAG, String.format("(%s) %s responded with %d", url.getProtocol() + "://" + url.getHost() + url.getPath(), method, status));
		return urlConnection;
	}

	/**
	 * Posts release_token for the stored registration and does nothing when there is none.
	 * Whatever the outcome, it clears the registration and reports false. A failed parse of the
	 * reply is ignored.
	 */
	private void doUnRegister() {
		// Do a full unregister on the Conferencing Node api.
		RegistrationMessage m = this.registration;
		if (this.registration != null) {
			Log.i(TAG, String.format("Unregistering from MCU %s", m.hostname));
				InputStream is = null;
			try {
				HashMap<String, String> headers = new HashMap<String, String>();
				HttpsURLConnection urlConnection = this.connectURL(new URL(String.format("https://%s/api/client/v2/registrations/%s/release_token?token=%s", m.hostname, m.alias, this.token)), "POST", headers);
				is = new BufferedInputStream(urlConnection.getInputStream());
				try {
					JsonObject json = this.getJsonObject(is);
					Log.i(TAG, String.format("Unregister result: %s", json.get("status").getAsString()));
				} catch (Exception e) {
				} finally {
					urlConnection.disconnect();
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.registration = null;
			this.setRegistration(false);
		}
	}

	/**
	 * Records the new state, tells clients, and schedules a re-register when the state is false
	 * and there is no network.
	 */
	private void setRegistration(boolean registrationState) {
		Log.i(TAG, "Updating registrationState to " + registrationState);
		boolean previousState = this.registered;
		this.registered = registrationState;

		if (this.quitting) {
			return;
		}

        // Iterates backwards so that remove(i) on a dead client does not shift the next client
        // past the loop.
        for (int i=mClients.size()-1; i>=0; i--) {
            try {
                Message msg = Message.obtain(null,
                        MSG_SET_VALUE, 0, 0);
                Bundle bundle = new Bundle();
                bundle.putBoolean("registration", registrationState);
                bundle.putString("token", this.token);
                msg.setData(bundle);
                // Sends only when the state changed or nothing has been sent yet. A successful
                // refresh leaves the state at true, so it sends nothing even though the token
                // changed.
                if(previousState != registrationState || this.notified == false) {
                    mClients.get(i).send(msg);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                mClients.remove(i);
            }
        }

        this.notified = true;

		// Workout if the network is there or not and setup a retry if it's not.
		if (!registrationState) {
			// A retry is scheduled here only when the failure coincides with having no network.
			if (this.isNetworkUnreachable()) {
				Log.i(TAG, "Network unreachable, retrying in 20seconds");
				try {
					if (this.reconnectTask != null) {
						try {
							this.reconnectTask.cancel();
						} catch (Exception e) { }
					}
					// Stops the minute refresh while offline. The field is set to null so the next
					// startRegistrationTimer starts clean.
					if (this.refreshTokenTask != null) {
						try {
							this.refreshTokenTask.cancel();
							this.refreshTokenTask = null;
						} catch (Exception e) { }
					}
					this.reconnectTask = new TimerTask() {
						@Override
						public void run() {
							// Reuses the stored registration. If that is null, doRegister only
							// cancels the pending reconnect.
							RegistrationService.this.doRegister(RegistrationService.this.registration);
						}
					};
					if (this.timer == null) {
						this.timer = new Timer(true);
					}
					// Delay of 20 * 1000 ms, which is 20 seconds.
					this.timer.schedule(reconnectTask, 20 * 1000);

				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * True when there is no active network, or when it exists but is not connected.
	 */
	private Boolean isNetworkUnreachable() {
		ConnectivityManager aConnectivityManager;
		NetworkInfo aNetworkInfo;
		aConnectivityManager = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		aNetworkInfo = aConnectivityManager.getActiveNetworkInfo();
		return (aNetworkInfo == null || (aNetworkInfo != null && !aNetworkInfo.isConnected()));
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Clients interact only through Messenger messages handled by IncomingHandler.
		return mMessenger.getBinder();
	}

	@SuppressLint("NewApi")
	public void startRegistrationTimer() {
		if (this.refreshTokenTask != null) {
			this.refreshTokenTask.cancel();
		}
		this.refreshTokenTask = new TimerTask() {
			@Override
			public void run() {
				RegistrationService.this.refreshToken();
			}
		};
		if (this.timer == null) {
			this.timer = new Timer(true);
		}
		this.timer.schedule(refreshTokenTask, 60 * 1000);
	}

	/**
	 * For "incoming", the data JSON must hold "token" and "conference_alias", and a call
	 * notification is built from them. "incoming_cancelled" removes notification id 0, the same id
	 * showNotification uses, and broadcasts "closeApplication".
	 */
	public void onNewEvent(Event event) {
		Log.i(TAG, String.format("New event %s", event.type));
		if (event.type.equals("incoming") && event.data != null) {
			JsonParser parser = new JsonParser();
			JsonObject json = (JsonObject) parser.parse(event.data);
			String token = json.get("token").getAsString();
			String conference = json.get("conference_alias").getAsString();
			this.showNotification(this.registration, new RegistrationResponse(token, conference));
		} else if (event.type.equals("incoming_cancelled")) {
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(0);
			Intent closeDialog = new Intent("closeApplication");
			this.sendBroadcast(closeDialog);
		}
	}

	/**
	 * Opens the event stream for the current registration and token, then reads it on a daemon
	 * thread that restarts itself after the stream ends. The method returns early without a
	 * registration. When offline or when the URL cannot be built, it reports false instead.
	 */
	public void startEventSource() {
		if (this.registration == null) {
			return;
		}
		if (this.isNetworkUnreachable()) {
			// Reporting false here schedules the 20-second re-register, and that path calls this
			// method again once a token is obtained.
			this.setRegistration(false);
			return;
		}
		URL url;
		try {
			url = new URL(String.format("https://%s/api/client/v2/registrations/%s/events?token=%s", this.registration.hostname, this.registration.alias, this.token));
		} catch (Exception e1) {
			this.setRegistration(false);
			return;
		}
		Log.i(TAG, String.format("Starting EventSource %s", url.getHost() + url.getPath()));
		HashMap<String, String> headers = new HashMap<String, String>();
		final HttpsURLConnection connection;
		try {
            // The connection is kept in a field so onDestroy can disconnect it.
            connection = this.urlConnection = this.connectURL(url, "GET", headers);
		} catch (Exception e1) {
			e1.printStackTrace();
			this.setRegistration(false);
			// Try again in a second, as when a stream ends.
			if (this.timer == null) {
				this.timer = new Timer(true);
			}
			// Retries one second later, the same delay used after a stream ends.
			this.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					RegistrationService.this.startEventSource();
				}
			}, 1000);
			return;
		}

		eventSourceThread = new Thread(new Runnable() {
			public void run() {
				try {
					InputStream input = RegistrationService.this.eventSourceInputStream = new BufferedInputStream(connection.getInputStream());
					BufferedReader reader = RegistrationService.this.eventSourceBufferedReader = new BufferedReader(new InputStreamReader(input));
					String inputLine;
					// The type persists across lines until the next "event" line, so each "data"
					// line is paired with the most recent type.
					String type = "";
					// A newer event stream replaces this one.
					while ((inputLine = reader.readLine()) != null && Thread.currentThread() == RegistrationService.this.eventSourceThread) {
						// Data lines carry call tokens and are not logged.
						if (!inputLine.startsWith("data")) {
							Log.i(TAG, inputLine);
						}
						if (inputLine.startsWith("event")) {
							// Takes the text after the first ": ". continue skips the data check
							// for this line.
							type = inputLine.split(": ")[1]; continue;
						}
						if (inputLine.startsWith("data")) {
							// The limit of 2 keeps any later ": " inside the payload. For example,
							// "data: {\"a\": 1}" yields "{\"a\": 1}".
							String data = inputLine.split(": ", 2)[1];
							Event event = new Event(type, data);
							RegistrationService.this.onNewEvent(event);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					RegistrationService.this.setRegistration(false);
				} finally {
					// Runs on stream end or error. After onDestroy, registration is null, so the
					// restart call returns at once.
					connection.disconnect();
					try {
						// The interrupt from onDestroy cuts this wait short.
						Thread.sleep(1000);
					} catch (InterruptedException ignored) {}
					// Reinitialise the EventSource, unless a newer one has replaced this one.
					if (Thread.currentThread() == RegistrationService.this.eventSourceThread) {
						RegistrationService.this.startEventSource();
					}
				}
			}
		});
		eventSourceThread.setDaemon(true);
		eventSourceThread.start();

	}

	/**
	 * Runs on the timer thread. It posts refresh_token with the current token. On "success" it
	 * stores the new token and rearms the timer. Any other status, or an exception, reports false.
	 */
	public void refreshToken() {
		// Refresh the registration token on the Conferencing Node api.
		RegistrationMessage m = this.registration;
		Log.i(TAG, String.format("Re-Registering to MCU %s", m.hostname));
		InputStream is = null;
		try {
			HashMap<String, String> headers = new HashMap<String, String>();
			HttpsURLConnection urlConnection = this.connectURL(new URL(String.format("https://%s/api/client/v2/registrations/%s/refresh_token?token=%s", m.hostname, m.alias, this.token)), "POST", headers);
			is = new BufferedInputStream(urlConnection.getInputStream());
			try {
				JsonObject json = this.getJsonObject(is);
				if (json.get("status").getAsString().equals("success")) {
					JsonObject resultJson = (JsonObject)json.get("result");
					this.token = resultJson.get("token").getAsString();
					this.startRegistrationTimer();
					this.setRegistration(true);
				} else {
					this.setRegistration(false);
				}
			} finally {
				urlConnection.disconnect();
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.setRegistration(false);
		}
	}

	/**
	 * Joins the lines without separators before parsing. The cast requires the top-level JSON
	 * value to be an object.
	 */
	private JsonObject getJsonObject(InputStream is) throws IOException {
		String result = new String();
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String inputLine;
		while ((inputLine = in.readLine()) != null) {
			result += inputLine;
		}
		JsonParser parser = new JsonParser();
		return  (JsonObject) parser.parse(result);
	}

	/**
	 * Cancels any pending reconnect so it cannot race this attempt. It then stores m and requests
	 * a token on a new thread. A null m leaves the stored registration untouched.
	 */
	public void doRegister(final RegistrationMessage m) {
		if (this.reconnectTask != null) {
			try {
				this.reconnectTask.cancel();
			} catch (Exception e) { }
			this.reconnectTask = null;
		}
		if (m != null) {
			this.registration = m;
			new Thread(new Runnable() {
				public void run() {
					Log.i(TAG, String.format("Registering to MCU %s", m.hostname));
					try {
						HashMap<String, String> headers = new HashMap<String, String>();
						// Base64 of "username:password". NO_WRAP keeps the encoded value on a
						// single header line.
						String authHeader = String.format("x-pexip-basic %s", Base64.encodeToString(String.format("%s:%s", m.username, m.password).getBytes(), Base64.NO_WRAP));
						headers.put("Authorization", authHeader);
						HttpsURLConnection urlConnection = RegistrationService.this.connectURL(new URL(String.format("https://%s/api/client/v2/registrations/%s/request_token", m.hostname, m.alias)), "POST", headers);
						InputStream is = new BufferedInputStream(urlConnection.getInputStream());
						try {
							JsonObject json = RegistrationService.this.getJsonObject(is);
							if (json.get("status").getAsString().equals("success")) {
								JsonObject resultJson = (JsonObject)json.get("result");
								RegistrationService.this.token = resultJson.get("token").getAsString();
								// Arms the refresh and opens the stream with the token just
								// stored, before reporting true to clients.
								RegistrationService.this.startRegistrationTimer();
								RegistrationService.this.startEventSource();
								RegistrationService.this.setRegistration(true);
							} else {
								RegistrationService.this.setRegistration(false);
							}
						} finally {
							urlConnection.disconnect();
							is.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						RegistrationService.this.setRegistration(false);
					}
				}
			}).start();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service creating");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    //  We want this service to continue running until it is explicitly
	    //  stopped, so return sticky.
		return Service.START_STICKY;
	}

	@SuppressWarnings("deprecation")
	public void showNotification(RegistrationMessage m, RegistrationResponse response) {
		// Tapping the notification opens the incoming call screen.
		Intent push = new Intent();
		push.setClass(this.getBaseContext(), IncomingCallActivity.class);
		push.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		push.putExtra("hostname", m.hostname);
		push.putExtra("alias", m.alias);
		push.putExtra("conference", response.conference);
		push.putExtra("token", response.token);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
		// 0, so the latest call's token is the one delivered. FLAG_ONE_SHOT allows a single use.
		this.pi = PendingIntent.getActivity(this.getBaseContext(), 0, push, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		Notification noti =  new Notification.Builder(this.getApplicationContext())
			.setVibrate(new long[]{0, 500, 250, 500})
			.setSound(sound)
			.setOnlyAlertOnce(false)
			.setDefaults(Notification.DEFAULT_VIBRATE)
		    .setFullScreenIntent(this.pi, true)
			.setPriority(Notification.PRIORITY_HIGH)
			.setContentTitle("FenreVio VC-Connect")
			.setContentText("Incoming Call from " + response.conference)
			.setContentIntent(this.pi)
			.setSmallIcon(R.drawable.ic_launcher)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher))
			.build();

		// Sets the call category, which is applied only on API 21 and later.
		this.setCategory(noti);

		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// Id 0 is the id that "incoming_cancelled" cancels.
		notificationManager.notify(0, noti);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setCategory(Notification noti) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			noti.category = Notification.CATEGORY_CALL;
		}
	}

	@Override
	public void onDestroy() {
		// Set first so that the state changes during teardown do not message clients or schedule
		// retries.
		this.quitting = true;
		Log.i(TAG, "Service destroying");
		try {
			// onDestroy runs on the main thread, where Android rejects network calls. The release
			// therefore runs on its own thread and is joined. Joining also guarantees the token is
			// still set when the release URL is built, since the token is cleared only afterwards.
			Thread closer = new Thread(new Runnable() {
				public void run() {
					try {
						RegistrationService.this.doUnRegister();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			closer.start();
			closer.join();
			this.registration = null;
			this.token = null;
			// Cancel all the timers.
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}
			if (this.reconnectTask != null) {
				this.reconnectTask.cancel();
				this.reconnectTask = null;
			}
			if (this.refreshTokenTask != null) {
				this.refreshTokenTask.cancel();
				this.refreshTokenTask = null;
			}
			if (this.urlConnection != null) {
				// Disconnecting is likewise done on a separate thread and joined.
				Thread disconnector = new Thread(new Runnable() {
					public void run() {
						try {
							RegistrationService.this.urlConnection.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				disconnector.start();
				disconnector.join();
			}
			// Closing the stream and reader makes the blocked readLine in the stream thread fail,
			// which ends its loop.
			if (this.eventSourceInputStream != null) {
				this.eventSourceInputStream.close();
			}
			if (this.eventSourceBufferedReader != null) {
				this.eventSourceBufferedReader.close();
			}
			if (this.eventSourceThread != null) {
				this.eventSourceThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		this.stopSelf();
		// With quitting cleared, this call can message clients, but only if the state differs from
		// registered or nothing was ever sent. When offline, it can also schedule a re-register on
		// a newly created Timer.
		this.quitting = false;
		this.setRegistration(false);
		Log.i(TAG, "Service destroyed");
	}

	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler { // Handler of incoming messages from clients.
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case MSG_REGISTER:
	            // Each reply Messenger is added only once, so repeated registrations do not
	            // produce duplicate updates.
	            if (!mClients.contains(msg.replyTo)) {
		            mClients.add(msg.replyTo);
	            }
	            Bundle b = msg.getData();
				// Bundle keys expected from clients: hostname, alias, username, password and
				// remember.
				RegistrationMessage data = new RegistrationMessage(
					b.getString("hostname"),
					b.getString("alias"),
					b.getString("username"),
					b.getString("password"),
					b.getBoolean("remember")
				);
	            doRegister(data);
				Log.i(TAG, String.format("Registration message received %s %s", data.hostname, data.alias));
	            break;
		    case MSG_TOAST:
			    b = msg.getData();
			    Toast message = Toast.makeText(getBaseContext(), b.getString("text"), Toast.LENGTH_LONG);
			    message.show();
			    break;
		    case MSG_PING:
			    if (!mClients.contains(msg.replyTo)) {
				    mClients.add(msg.replyTo);
			    }
				// Answers only the sender, with the current state, regardless of notified or
				// whether the state has changed.
				Message o = Message.obtain(null, MSG_SET_VALUE, 0, 0);
				Bundle bundle = new Bundle();
	            bundle.putBoolean("registration", registered);
	            bundle.putString("token", token);
	            o.setData(bundle);
				try {
					msg.replyTo.send(o);
				} catch (RemoteException ignored) {}
			    break;
	        default:
	            super.handleMessage(msg);
	        }
	    }
	}
}
