/*
 * Launches MainActivity and checks which page the runtime view loads. The launcher intent gives
 * the start page and starts and binds RegistrationService. An intent carrying conference,
 * hostname, name and token gives the join page with those values in its query. Later intents and
 * the back key change the page only as the second test traces.
 */
package com.fenrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START_PAGE = "file:///android_asset/www/index.html";

    /** Also the README's start command: prints what the runtime view loaded and what SRV sent to the page. */
    @Test
    public void launchLoadsTheStartPageAndBindsTheService() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenrevio.android");
        assertNotNull("MainActivity is the launcher activity", launch);
        LaunchedApp app = new LaunchedApp(launch);
        System.out.println("The runtime view loaded: " + app.runtime.getUrl());
        System.out.println("SRV sent to the page: " + app.runtime.getMessagesToPage());

        assertEquals(START_PAGE, app.runtime.getUrl());
        assertEquals(RegistrationService.class.getName(),
                shadowOf(app.application).getNextStartedService().getComponent().getClassName());
        // The service answered SRV's ping on connect: it is bound, and not yet registered.
        assertEquals(Collections.singletonList(LaunchedApp.status(false, "null")), app.runtime.getMessagesToPage());

        // Calls the callback directly with null, which is what the runtime base passes when the
        // view cannot be made. This checks that a text message replaces the content.
        app.activity.get().didTryLoadRuntimeView(null);
        TextView message = (TextView) shadowOf(app.activity.get()).getContentView();
        assertEquals("Crosswalk failed to initialize.", message.getText().toString());
    }

    @Test
    public void joinIntentLoadsTheJoinPageAndBackReloadsTheStartPage() {
        LaunchedApp app = new LaunchedApp(join("meet.alice"));
        // The extras appear in the query as name, host, conference and token, in that order, after
        // join=1 and followed by direction=incoming.
        String joinPage = "file:///android_asset/www/android/index.html?join=1&name=Alice&host=node.fenrevio.test"
                + "&conference=meet.alice&token=call-token&direction=incoming";
        assertEquals(joinPage, app.runtime.getUrl());

        // An intent with a name but no conference leaves the loaded page as it was.
        app.activity.newIntent(new Intent(app.application, MainActivity.class).putExtra("name", "Bob"));
        assertEquals(joinPage, app.runtime.getUrl());

        // A second join intent reloads the page, and only the conference parameter changes.
        app.activity.newIntent(join("meet.bob"));
        assertEquals(joinPage.replace("meet.alice", "meet.bob"), app.runtime.getUrl());

        app.activity.get().onBackPressed();
        assertEquals(START_PAGE, app.runtime.getUrl());
    }

    private static Intent join(String conference) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("conference", conference)
                .putExtra("hostname", "node.fenrevio.test")
                .putExtra("name", "Alice")
                .putExtra("token", "call-token");
    }
}
