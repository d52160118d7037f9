/*
 * Drives MainActivity under Robolectric and checks what its WebView page can do through the `app`
 * JavaScript bridge: load the start page, start NotificationService once permissions are settled,
 * save settings, report SMS results, post notifications, start other screens, pick files and play
 * assets. The static helpers launch, app, lastUrl, idle and runUntil are also used by
 * MapsActivityTest and NotificationServiceTest through static imports. Every helper reads the
 * static MainActivity.mWebview, so a check always sees the WebView of the activity launched most
 * recently. Whatever the activity sends back to the page shows up as the last "javascript:" URL
 * loaded into that WebView.
 */
package ir.selmeria.carcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.WebChromeClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as the launcher does, with the permissions it checks granted. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // The permissions are granted before setup because onCreate checks them. Without them the
        // activity asks for them and does not load the page, as
        // asksForPermissionsAndFinishesWithFewerAnswers shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume. Callers keep the controller
        // so they can pause or destroy the activity later, as NotificationServiceTest does.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The page's `app` object. */
    static MainActivity.JavaScriptInterface app() {
        // Goes through the static mWebview, so it returns the bridge of the latest launched
        // activity. The cast holds only while "app" is registered with that interface type.
        return (MainActivity.JavaScriptInterface) shadowOf(MainActivity.mWebview).getJavascriptInterface("app");
    }

    static String lastUrl() {
        // Loaded URLs include the "javascript:" calls the activity makes, so this is how the tests
        // see what was told to the page.
        return shadowOf(MainActivity.mWebview).getLastLoadedUrl();
    }

    static void idle() {
        // Runs only the tasks already due on the main looper; the looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, for work that other threads post, until done holds or 10 s have passed. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time. When it passes, the method returns quietly and the
        // caller's own assertion reports the failure.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The real sleep gives background threads time to run. idleFor then moves the looper
            // clock 100 ms per round, so delayed posts also come due.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void startsThePageAndTheServiceOnceGranted() {
        launch(null);
        Application application = RuntimeEnvironment.getApplication();

        // The start page that onCreate loads once all permissions are held.
        assertEquals("file:///android_asset/pages/default.htm", lastUrl());
        assertTrue(app() != null);
        // getNextStartedService removes the first recorded start and returns it.
        assertEquals(NotificationService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void asksForPermissionsAndFinishesWithFewerAnswers() {
        // No permissions are granted here, so setup ends in a permission request rather than the
        // page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        assertEquals(1, request.requestCode);
        assertEquals(8, request.requestedPermissions.length);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Only one answer arrives for a request of eight, and a short answer array makes the
        // activity finish.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.SEND_SMS},
                new int[]{0});
        assertTrue(activity.isFinishing());

        // eight answers, one of them a denial
        String[] eight = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // PERMISSION_GRANTED is 0, so the new array starts as eight grants before index 2 is set
        // to denied.
        int[] answers = new int[8];
        answers[2] = PackageManager.PERMISSION_DENIED;
        // A fresh activity is built each time because the previous one is already finishing.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(1, eight, answers);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        answers[2] = PackageManager.PERMISSION_GRANTED;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(1, eight, answers);
        // With all eight answers granted, the activity stays open and loads the page.
        assertFalse(activity.isFinishing());
        assertEquals("file:///android_asset/pages/default.htm", lastUrl());
    }

    @Test
    public void settingsFromThePageAreSaved() {
        launch(null);
        // Each broadcast call passes a key and a value string.
        app().broadcast("server", "127.0.0.1:8080");
        app().broadcast("user", "ali,secret");
        app().broadcast("carNotify", "12,15");
        // Runs anything the calls posted to the main looper before the preferences are read.
        idle();

        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        assertEquals("127.0.0.1:8080", settings.getString("server", null));
        assertEquals("ali,secret", settings.getString("user", null));
        // The page key "carNotify" is stored under the preference name "cars".
        assertEquals("12,15", settings.getString("cars", null));
    }

    @Test
    public void deviceInfoIsJson() {
        launch(null);
        // deviceInfo returns a JSON string rather than an object.
        JsonObject info = JsonParser.parseString(app().deviceInfo()).getAsJsonObject();

        // The device name is the manufacturer and the model joined by one space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.get("deviceName").getAsString());
        assertEquals(Build.VERSION.RELEASE, info.get("version").getAsString());
        assertEquals(Build.HARDWARE, info.get("hardwareId").getAsString());
    }

    @Test
    public void exitFinishesAndBackAsksThePage() {
        MainActivity activity = launch(null).get();
        // Back does not finish the activity; it hands the choice to the page's backPressed().
        activity.onBackPressed();
        assertEquals("javascript:backPressed()", lastUrl());
        assertFalse(activity.isFinishing());

        app().exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsOtherAppsAndScreens() {
        MainActivity activity = launch(null).get();

        // The string is parsed as it stands and sent as the data of an ACTION_VIEW intent.
        app().startApp("geo:35.7,51.4");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("geo:35.7,51.4"), view.getData());

        // Only the digits are passed in; the activity adds the "tel:" scheme and uses ACTION_CALL,
        // which needs the CALL_PHONE grant made in launch.
        app().call("09121234567");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:09121234567"), call.getData());
    }

    @Test
    public void startActivityOpensMapsWithItsData() throws Exception {
        MainActivity activity = launch(null).get();
        // The first argument names the activity to open. The second goes along unchanged as the
        // "data" extra, which MapsActivityTest relies on.
        app().startActivity("MapsActivity", "{\"routes\":[]}");

        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), maps.getComponent().getClassName());
        assertEquals("{\"routes\":[]}", maps.getStringExtra("data"));
    }

    @Test
    public void eachSmsReportsWithItsOwnId() throws Exception {
        launch(null);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Each call returns an id string for that message.
        String first = app().sendSMS("09121234567", "salam");
        ShadowSmsManager.TextSmsParams firstParams = sms.getLastSentTextMessageParams();
        String second = app().sendSMS("09127654321", "khodahafez");
        ShadowSmsManager.TextSmsParams secondParams = sms.getLastSentTextMessageParams();

        assertEquals("09121234567", firstParams.getDestinationAddress());
        assertEquals("salam", firstParams.getText());
        // The ids differ so the page can match each report to its own message.
        assertNotEquals(first, second);

        // The reports fire out of order: the second message's delivery comes before the first
        // message's. This passes only if each PendingIntent carries its own id rather than the
        // latest one.
        assertReported(firstParams.getSentIntent(), "sms_sent", first);
        assertReported(secondParams.getDeliveryIntent(), "sms_delivery", second);
        assertReported(firstParams.getDeliveryIntent(), "sms_delivery", first);
    }

    /**
     * Fires the report with RESULT_OK, runs the looper so the receiver reaches the page, then
     * checks the broadcast URL. It checks the event name at the start and the message id at the
     * end; the status value in between is not checked.
     */
    private static void assertReported(PendingIntent result, String name, String id) throws Exception {
        result.send(Activity.RESULT_OK);
        idle();
        String url = lastUrl();
        assertTrue(url, url.startsWith("javascript:broadcast('" + name + "',{status:"));
        assertTrue(url, url.endsWith(",id:\"" + id + "\"})"));
    }

    @Test
    public void notificationsOpenTheApp() {
        launch(null);
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Arguments are the text first, then the title.
        app().notification("خودرو روشن شد", "هشدار");
        // The notification is posted with id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("هشدار", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("خودرو روشن شد", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.logo5, notification.getSmallIcon().getResId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        // The content intent, when tapped, opens MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // With an empty title, the title extra is left unset.
        app().notification("بدون عنوان", "");
        // The same id 1 is used, so this notification replaces the first one.
        notification = shadowOf(manager).getNotification(1);
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void filesArePickedAndHandedToThePage() {
        MainActivity activity = launch(null).get();
        app().uploadFile("");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("*/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // A file input in the page goes through the chrome client, which asks only for images with
        // ACTION_GET_CONTENT.
        WebChromeClient chrome = shadowOf(MainActivity.mWebview).getWebChromeClient();
        // A one-element holder lets the lambda store the Uris it receives.
        final Uri[][] picked = new Uri[1][];
        chrome.onShowFileChooser(MainActivity.mWebview, uris -> picked[0] = uris, null);
        ShadowActivity.IntentForResult getContent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.intent.getAction());
        assertEquals("image/*", getContent.intent.getType());

        Uri image = Uri.parse("content://media/external/images/1");
        // receiveResult delivers the result to the activity, which passes the picked Uri to the
        // stored callback.
        shadowOf(activity).receiveResult(getContent.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked[0][0]);

        // a cancelled chooser answers the page with no file
        chrome.onShowFileChooser(MainActivity.mWebview, uris -> picked[0] = uris, null);
        getContent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(getContent.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result gives the callback null rather than an empty array.
        assertNull(picked[0]);

        // checkActivities(true) makes Robolectric refuse intents that no activity resolves. The
        // chooser then cannot start, so the client shows a toast and returns false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(MainActivity.mWebview, uris -> { }, null));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsAudioFromTheAssets() {
        launch(null);
        // the asset opens and its player gets past the first millisecond of playing
        final boolean[] played = new boolean[1];
        // MediaInfo(500, 0) describes a 500 ms clip with no preparation delay. The event at offset
        // 1 ms fires only once playback has passed its first millisecond.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(500, 0);
            info.scheduleEventAtOffset(1, (player, shadow) -> played[0] = true);
            return info;
        });

        // The path is relative to the app's assets.
        app().playAudio("pages/alarm.wav");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(played[0]);
    }

    @Test
    public void pageServices() {
        launch(null);
        WebChromeClient chrome = shadowOf(MainActivity.mWebview).getWebChromeClient();

        final Object[] granted = new Object[2];
        // The prompt is answered at once: the callback receives the same origin with allow set to
        // true.
        chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> {
            granted[0] = origin;
            granted[1] = allow;
        });
        assertEquals("file://", granted[0]);
        assertEquals(true, granted[1]);

        final long[] quota = new long[1];
        // The arguments are the URL, the database name, the current quota of 100, an estimated
        // size of 300 and a total quota of 100. The expected new quota of 600 shows that the
        // answer is not capped at the total quota.
        chrome.onExceededDatabaseQuota("file://", "db", 100, 300, 100, newQuota -> quota[0] = newQuota);
        assertEquals(600, quota[0]);
    }
}
