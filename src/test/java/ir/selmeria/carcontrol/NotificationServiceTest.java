/*
 * Runs NotificationService against a local AlarmWebService that serves alarms from a temporary
 * JSON file. Settings are saved through MainActivity's page bridge. The tests check several paths:
 * alarms reach a running app as a javascript:notification call and bring it to the front, alarms
 * start MainActivity with an "alarms" extra when the app is not running, nothing arrives without a
 * valid user, and the service is started on boot and again when its task is removed. Each test
 * gets a fresh server from startServer; stop clears the service's started flag and ends the
 * server.
 */
package ir.selmeria.carcontrol;

import static ir.selmeria.carcontrol.MainActivityTest.app;
import static ir.selmeria.carcontrol.MainActivityTest.idle;
import static ir.selmeria.carcontrol.MainActivityTest.launch;
import static ir.selmeria.carcontrol.MainActivityTest.lastUrl;
import static ir.selmeria.carcontrol.MainActivityTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import webservice.AlarmWebService;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * GpsID 12 is in the saved car list "12,15", while the file's other alarm has GpsID 99. Only
     * this alarm is expected to arrive.
     */
    static final String ALARM = "{\"ID\":7,\"Message\":\"Engine on\",\"GpsID\":12,\"AlarmKey\":\"engine\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    AlarmWebService server;
    ServiceController<NotificationService> service;
    Application application;

    @Before
    public void startServer() throws Exception {
        Path data = folder.newFile("alarms.json").toPath();
        Files.write(data, ("{\"accounts\":[{\"user\":\"ali\",\"password\":\"secret\"}],\"alarms\":[" + ALARM
                + ",{\"ID\":8,\"Message\":\"Other car\",\"GpsID\":99,\"AlarmKey\":\"speed\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port; saveSettings reads it back with getPort.
        server = new AlarmWebService(0, data);
        application = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        if (service != null)
            service.get().started = false;
        server.stop();
    }

    /** Saves the settings through the page, as a person does. */
    ActivityController<MainActivity> saveSettings(String user) {
        ActivityController<MainActivity> main = launch(null);
        // The server address points at the port chosen in startServer.
        app().broadcast("server", "127.0.0.1:" + server.getPort());
        app().broadcast("user", user);
        app().broadcast("carNotify", "12,15");
        // Runs what the bridge calls posted, so the preferences are saved before the service reads
        // them.
        idle();
        return main;
    }

    /**
     * Keeps the intent of startActivityIfNeeded, which Robolectric does not record; set for all
     * tests in robolectric.properties, as a sandbox keeps the shadows that its classes first had.
     */
    @Implements(Activity.class)
    public static class ShadowFrontActivity extends ShadowActivity {
        /**
         * Static, so it keeps the last intent recorded by any activity in the test.
         */
        static Intent sIfNeeded;

        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
            sIfNeeded = intent;
            // Reports the activity as started, without launching anything.
            return true;
        }
    }

    @Test
    public void alarmsReachARunningApp() throws Exception {
        ActivityController<MainActivity> main = saveSettings("ali,secret");
        // Paused, the app is still running but no longer in front.
        main.pause();
        service = Robolectric.buildService(NotificationService.class).create();

        // The poll runs on the service's own thread, so the test waits in real time.
        runUntil(() -> lastUrl().startsWith("javascript:notification("));
        assertEquals("javascript:notification([" + ALARM + "])", lastUrl());
        assertEquals(MainActivity.class.getName(), ShadowFrontActivity.sIfNeeded.getComponent().getClassName());
        // A running app is brought back with REORDER_TO_FRONT rather than started afresh.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, ShadowFrontActivity.sIfNeeded.getFlags());
    }

    @Test
    public void alarmsStartTheAppWhenItIsNotRunning() throws Exception {
        // Destroying MainActivity leaves the app not running.
        saveSettings("ali,secret").destroy();
        // Drops the service start that launch recorded.
        shadowOf(application).clearStartedServices();
        service = Robolectric.buildService(NotificationService.class).create();

        final Intent[] started = new Intent[1];
        // The intent is saved inside the condition because getNextStartedActivity removes it, and
        // a second call would not return it.
        runUntil(() -> (started[0] = shadowOf(application).getNextStartedActivity()) != null);
        Intent start = started[0];
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("[" + ALARM + "]", start.getStringExtra("alarms"));

        launch(start);
        // Finishing the page load of the new activity hands its "alarms" extra to the page.
        shadowOf(MainActivity.mWebview).getWebViewClient().onPageFinished(MainActivity.mWebview, lastUrl());
        assertEquals("javascript:notification([" + ALARM + "])", lastUrl());
    }

    @Test
    public void nothingWithoutAValidUser() throws Exception {
        // get() does not run onCreate, so no poll thread starts. Each CallWebService call below
        // runs once, on the test thread.
        NotificationService poller = Robolectric.buildService(NotificationService.class).get();
        // A wrong password, a user with no password, and no user at all each start no activity.
        saveSettings("ali,wrong").destroy();
        poller.CallWebService();
        saveSettings("ali").destroy();
        poller.CallWebService();
        application.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("user").commit();
        poller.CallWebService();
        idle();
        assertNull(shadowOf(application).getNextStartedActivity());

        // the alarm is still new for the right password
        saveSettings("ali,secret").destroy();
        poller.CallWebService();
        assertEquals("[" + ALARM + "]", shadowOf(application).getNextStartedActivity().getStringExtra("alarms"));
    }

    @Test
    public void serviceStartsOnBootAndAgainWhenItsTaskIsRemoved() throws InterruptedException {
        // The boot broadcast alone starts the service.
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(NotificationService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());

        service = Robolectric.buildService(NotificationService.class).create();
        // Removing the task starts the service again.
        service.get().onTaskRemoved(new Intent());
        assertEquals(NotificationService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());

        // the poll ends with the service, at the latest after a sleep that missed the interrupt
        service.destroy();
        service.get().mThread.join(5000);
        assertFalse(service.get().mThread.isAlive());
    }

    @Test
    public void isAppRunningLooksAtTheProcesses() {
        // isAppRunning is checked against a process list containing one name.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "ir.selmeria.carcontrol";
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));

        assertTrue(NotificationService.isAppRunning(application, "ir.selmeria.carcontrol"));
        assertFalse(NotificationService.isAppRunning(application, "ir.selmeria.other"));
    }
}
