/*
 * Test harness that brings up MainActivity with its RegistrationService binding and lets a test
 * act as the page. The constructor runs everything in order: it registers the service binder,
 * builds and sets up the activity, drains the main looper, then takes the runtime view and the SRV
 * extension. Every reply and broadcast from SRV lands in the runtime view's message list, which
 * the helpers read, including while other threads add to it.
 */
package com.fenrevio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.xwalk.app.runtime.XWalkRuntimeView;
import org.xwalk.app.runtime.extension.XWalkExtensionClient;

/**
 * MainActivity started with an intent, with the system's part played as Android would: the
 * RegistrationService that SRV binds is created and handed to the binding. The page's part is
 * played through the runtime view: calling SRV and reading what it sent.
 */
class LaunchedApp {
    static final Gson GSON = new Gson();

    final Application application = RuntimeEnvironment.getApplication();
    final ServiceController<RegistrationService> service = Robolectric.buildService(RegistrationService.class).create();
    final ActivityController<MainActivity> activity;
    final XWalkRuntimeView runtime;
    final SRV srv;

    LaunchedApp(Intent intent) {
        // This must happen before the activity is built, because MainActivity binds during setup
        // and Robolectric answers a bind with the binder registered here for that component.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, RegistrationService.class), service.get().onBind(intent));
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the work that setup queued on the main looper, such as the service connection,
        // before the view and the extension are read.
        idle();
        runtime = activity.get().getRuntimeView();
        srv = (SRV) runtime.getExtension("SRV");
    }

    /** The page's synchronous call: the reply's content. */
    String send(String content, String extra) {
        Message reply = GSON.fromJson(srv.onSyncMessage(1, GSON.toJson(new Message("1", content, extra))), Message.class);
        return reply.content;
    }

    /** The page's asynchronous call: the content of what SRV posted back. */
    String post(String content) {
        List<String> page = runtime.getMessagesToPage();
        int before = page.size();
        srv.onMessage(1, GSON.toJson(new Message("2", content)));
        // The reply has to be in the list by the time onMessage returns. A reply posted later from
        // another thread fails this check.
        assertTrue("SRV posted one reply", page.size() == before + 1);
        return GSON.fromJson(page.get(before), Message.class).content;
    }

    /** What SRV broadcast to the page as the registration status, in the form SRV sends it. */
    static String status(boolean registered, String token) {
        // Gson encodes the finished object text as a JSON string literal, so the result is quoted
        // with its inner quotes escaped. The token is inserted as given, so status(false, "null")
        // carries the word null inside quotes.
        return GSON.toJson("{\"registration_status\": " + registered + ", \"token\": \"" + token + "\"}");
    }

    String lastToPage() {
        // Copied first because other threads may append while this reads. The copy fixes the size
        // and the last element, and an empty list gives null.
        List<String> page = new ArrayList<String>(runtime.getMessagesToPage());
        return page.isEmpty() ? null : page.get(page.size() - 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for what arrives from other threads. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds. Between checks it sleeps 20 ms and drains the main looper,
        // so that work other threads posted there gets to run.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }
}
