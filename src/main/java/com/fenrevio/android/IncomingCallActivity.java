/*
 * Shows an incoming-call screen built from the conference, alias, token and hostname intent
 * extras. Accepting forwards these to MainActivity and removes notification 0. Declining posts a
 * release_token request on a background thread and also removes notification 0. Both choices then
 * finish this screen. The conference avatar is downloaded in the background and shown once it
 * arrives, and a "closeApplication" broadcast finishes the screen at any time.
 */
package com.fenrevio.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class IncomingCallActivity extends Activity {

    private static final String TAG = IncomingCallActivity.class.getName();

    private TextView conferenceAlias;
    private Button denyButton;
    private Button acceptButton;

    /**
     * Immersive-sticky flag set applied both by enterFullscreen and by the visibility listener, so
     * both paths restore the same state.
     */
    private final int SYSTEM_UI_OPTIONS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Filled by getIntentExtras and left null when the intent has no extras; used both to build
     * request URLs and to forward to MainActivity.
     */
    private String conference = null;
    private String alias      = null;
    private String token      = null;
    private String host       = null;

    /**
     * Finishes this screen on any "closeApplication" broadcast; registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before anything else, so exceptions during setup are logged too.
        MainActivity.setDefaultUncaughtExceptionHandler();

        super.onCreate(savedInstanceState);

        IntentFilter closeFilter = new IntentFilter("closeApplication");
        registerReceiver(closeReceiver, closeFilter);

        setContentView(R.layout.incoming_call);

        conferenceAlias = (TextView) findViewById(R.id.conferenceAlias);
        denyButton = (Button) findViewById(R.id.deny);
        acceptButton = (Button) findViewById(R.id.accept);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The alias is forwarded under the key "name", which is the key MainActivity
            	// reads.
            	Intent push = new Intent(IncomingCallActivity.this, MainActivity.class);

                push.putExtra("conference", conference);
                push.putExtra("name", alias);
                push.putExtra("token", token);
                push.putExtra("hostname", host);

                IncomingCallActivity.this.startActivity(push);
                
                NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the notification posted with ID 0 so it does not linger after the call
                // is answered.
                notifManager.cancel(0);
                
                IncomingCallActivity.this.finish();
            }
        });


        denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The release request runs on its own thread, so the screen finishes without
            	// waiting for the server.
            	disconnectCall();
                
                NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notifManager.cancel(0);
                IncomingCallActivity.this.finish();

            }
        });

        // Must run after the views are looked up, because it writes into conferenceAlias.
        getIntentExtras();

        URL avatarUrl;
        try {
            // If building the URL throws, onCreate returns early and the screen stays up without
            // an avatar.
            avatarUrl = new URL(String.format("https://%s/api/client/v1/conferences/%s/avatar.jpg",host,conference));
        } catch (Exception e) {
            return;
        }

        ThumbNailGetter image = new ThumbNailGetter();
        image.execute(new URL[]{avatarUrl});

    }

    private void disconnectCall() {
        // Network calls are not allowed on the main thread on Android, hence the separate thread.
        new Thread(new Runnable() {
            public void run() {
                Log.i(TAG, String.format("Disconnecting Call %s", conference));
                
            	try {           
		            URL url = new URL (String.format("https://%s/api/client/v2/conferences/%s/release_token?token=%s", host, conference, token));
		            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		            urlConnection.setRequestMethod("POST");
		            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
		            urlConnection.setRequestProperty("Accept","*/*");
		            
		            // getResponseCode sends the request and waits for the status; any failure is
		            // only printed.
		            int status = urlConnection.getResponseCode();
		
		            Log.i(TAG, String.format("Registration GET responded with %d", status));
		
		            new BufferedInputStream(urlConnection.getInputStream());
            	} catch (Exception e) { e.printStackTrace(); }
            }
        }).start();
    }

    private void getIntentExtras() {
        Bundle extra = getIntent().getExtras();

        if (extra != null) {
            conference = extra.getString("conference");
            alias      = extra.getString("alias");
            token      = extra.getString("token");
            host       = extra.getString("hostname");
            
            // The label shows the conference name, not the alias.
            conferenceAlias.setText(conference);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, since the system can clear the UI flags while the activity is
        // in the background.
        enterFullscreen();
    }

    @Override
    protected void onDestroy() {

        try {
            unregisterReceiver(closeReceiver);
        } catch (RuntimeException e) {
            // the receiver may already be unregistered
        }

        super.onDestroy();
    }

    private void enterFullscreen() {
        // Only acts when the window already has FLAG_FULLSCREEN and the API level is at least
        // Kitkat.
        if ( isNewerThanKitkat() && (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 ) {
            getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_OPTIONS);
        }
    }

    /**
     * Passing false does nothing; true only installs the listener that restores fullscreen.
     */
    public void setIsFullscreen(boolean isFullscreen) {
        if(isFullscreen){
            if(!isNewerThanKitkat()) {
                Log.w(TAG, "setIsFullscreen() should not be called if android version is older than Kitkat.");
            } else {
                // Starting with Kitkat, restore the fullscreen state whenever the system UI becomes visible again.
                setSystemUiVisibilityChangeListener();
            }
        }
    }

    private void setSystemUiVisibilityChangeListener() {
        final View decorView = getWindow().getDecorView();


        decorView.setOnSystemUiVisibilityChangeListener (
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibilityFlags) {
                        // A cleared fullscreen bit means the system bars have reappeared, so the
                        // immersive flags are set again.
                        if ((visibilityFlags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(SYSTEM_UI_OPTIONS);
                        }
                    }

                });
    }

    private boolean isNewerThanKitkat() {
        // Includes Kitkat itself (API 19), not only later versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Downloads run in doInBackground off the UI thread; onPostExecute then runs on the UI thread
     * and can touch views.
     */
    private class ThumbNailGetter extends AsyncTask<URL, Integer, Drawable> {
        protected Drawable doInBackground(URL... urls) {
            Drawable drawable = null;
            int count = urls.length;
            // only the first URL is fetched
            if (count > 0)
            {
                try {
                    HttpsURLConnection urlConnection = (HttpsURLConnection) urls[0].openConnection();
                    // Yields null when the stream cannot be decoded, and any exception also leaves
                    // drawable null, which onPostExecute skips.
                    drawable = Drawable.createFromStream(urlConnection.getInputStream(), "src");
                } catch (Exception e) {e.printStackTrace();}
            }
            return drawable;
        }

        protected void onPostExecute(Drawable result) {
            if ( result != null )
            {

                try {


                    ImageView avatarImage = (ImageView) findViewById(R.id.avatar);
                    avatarImage.setImageDrawable(result);
                    // The image is shown at a quarter of its natural size on both axes.
                    avatarImage.setScaleX(0.25f);
                    avatarImage.setScaleY(0.25f);

                } catch (Exception e) {e.printStackTrace();}
            }
        }
    }




}
