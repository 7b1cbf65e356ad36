/*
 * Hosts the Crosswalk web runtime and installs a logging uncaught-exception handler that chains to
 * the handler present when the class loaded. Once the runtime view is ready, it sets runtime
 * preferences and loads either the bundled manifest or an incoming-call page whose query is built
 * from intent extras. A new intent carrying a conference reloads that page, and Back reloads the
 * manifest.
 */
package com.fenrevio.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.xwalk.app.XWalkRuntimeActivityBase;
import org.xwalk.core.XWalkPreferences;

public class MainActivity extends XWalkRuntimeActivityBase {
    private final String TAG = getClass().getName();
    private Intent startingIntent = null;
    // The system's handler, which ends the process.
    private static final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Because systemHandler is captured once, calling this repeatedly (both activities do) still
     * forwards straight to that handler instead of nesting wrappers.
     */
    public static void setDefaultUncaughtExceptionHandler() {
        try {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e("MainActivity", String.format("Uncaught Exception detected in thread %s %s", t, e));
                    if (systemHandler != null) {
                        systemHandler.uncaughtException(t, e);
                    }
                }
            });
        } catch (SecurityException e) {
            Log.e("MainActivity", String.format("Could not set the Default Uncaught Exception Handler %s", e));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setDefaultUncaughtExceptionHandler();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // Only intents that carry a conference extra reload the app; any other new intent is
        // ignored.
        if (newIntent != null && newIntent.getStringExtra("conference") != null)
        {
            loadAppFromIntent(newIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the activity; it reloads the bundled start page instead.
        if (getRuntimeView() != null)
            getRuntimeView().loadAppFromManifest("file:///android_asset/www/manifest.json");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadAppFromIntent(Intent startingIntent) {
        String conference = startingIntent.getStringExtra("conference");
        String host       = startingIntent.getStringExtra("hostname");
        String name       = startingIntent.getStringExtra("name");
        String token       = startingIntent.getStringExtra("token");

        // Extras are inserted verbatim into the query string, so a missing extra appears as the
        // text "null".
        getRuntimeView().loadAppFromUrl(String.format("file:///android_asset/www/android/index.html?join=1&name=%s&host=%s&conference=%s&token=%s&direction=incoming", name, host, conference, token));
    }

    private void loadApp() {
        startingIntent = getIntent();

        if (startingIntent != null && startingIntent.getStringExtra("conference") != null) {
            Log.i(TAG, "Starting activity due to intent");
            loadAppFromIntent(startingIntent);
        } else {
            Log.i(TAG, "Starting without intent (probably launched by app click)");
            getRuntimeView().loadAppFromManifest("file:///android_asset/www/manifest.json");
        }
        startingIntent = null;
    }

    @Override
    protected void didTryLoadRuntimeView(View runtimeView) {
        // A null view means the runtime could not start, so a plain error message is shown
        // instead.
        if (runtimeView != null) {
            setContentView(runtimeView);
            // Remote debugging follows BuildConfig.DEBUG, which is false here.
            XWalkPreferences.setValue("remote-debugging", BuildConfig.DEBUG);
            XWalkPreferences.setValue("allow-universal-access-from-file", true);
            XWalkPreferences.setValue("enable-extensions", true);

            // Loading happens only after the preferences are set, so the page starts with them in
            // effect.
            loadApp();
        } else {
            TextView msgText = new TextView(this);
            msgText.setText("Crosswalk failed to initialize.");
            msgText.setTextSize(36);
            msgText.setTextColor(Color.BLACK);
            setContentView(msgText);
        }
    }
}
