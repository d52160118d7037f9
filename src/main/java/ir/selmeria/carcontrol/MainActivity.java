/*
 * Shows the app's interface as a local HTML page in a WebView and links that page to Android. Once
 * the runtime permissions are granted, show() starts NotificationService, configures and loads the
 * page, and exposes JavaScriptInterface to it as "app". It also registers receivers that either
 * save data strings into the "settings" preferences or pass alarm JSON to the page's
 * notification() function. Results go back to the page through javascript: URLs: SMS sent and
 * delivery status, alarms, and file picks answered through uploadMessage. onDestroy unregisters
 * the receivers, and the static IsRunning flag is true from onStart until onDestroy.
 */
package ir.selmeria.carcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.telephony.SmsManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import ir.selmeria.carcontrol.viewModels.DeviceInfo;

import java.io.IOException;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so the receivers and the bridge can reach the page. It is assigned in show(), so it
     * stays null until permissions are granted.
     */
    public static WebView mWebview;
    /**
     * Shared by onShowFileChooser and uploadFile, and matched in onActivityResult.
     */
    int REQUEST_SELECT_FILE = 100;
    /**
     * The page's file-input callback waiting for a chooser result. At most one is held, and each
     * is answered once.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * The outer activity, which the bridge uses to start activities and send broadcasts.
     */
    Activity self = this;
    /**
     * True from onPause until the next onStart. The alarms receiver uses it to decide whether to
     * bring the activity back to the front.
     */
    boolean mPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runtime permissions only exist from Android 6.0 (M) on. Earlier versions grant them at
        // install, so show() runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ) {

                show();
            } else {
                // Request code 1 is matched in onRequestPermissionsResult. This list adds
                // RECEIVE_SMS to the seven permissions checked above, so eight results come back.
                requestPermissions(new String[]{
                        android.Manifest.permission.SEND_SMS,
                        android.Manifest.permission.CALL_PHONE,
                        android.Manifest.permission.RECEIVE_SMS,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.INTERNET,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 1);
            }
        } else {
            show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // All eight results must be present and granted. One denial, or an interrupted
                // request that returns an empty array, closes the activity instead of showing the
                // page.
                boolean granted = grantResults.length == 8;
                for (int result : grantResults)
                    granted &= result == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    show();
                } else {
                    this.finish();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onStart() {
        super.onStart();
        IsRunning = true;
        mPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    void show() {
        Intent intent = new Intent(getApplicationContext(), NotificationService.class);
        startService(intent);

        mWebview = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = mWebview.getSettings();

        webSettings.setStandardFontFamily("Sans.ttf");
        webSettings.setFixedFontFamily("Sans.ttf");
        webSettings.setSerifFontFamily("Sans.ttf");

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setGeolocationEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // The WebView's database files go into the app-private "database" directory.
        String database = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(database);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // alarms that NotificationService started the app with
                String alarms = getIntent().getStringExtra("alarms");
                if (alarms != null) {
                    // The extra is removed after use so that a later page load does not deliver
                    // the same alarms again.
                    getIntent().removeExtra("alarms");
                    // toJsonLiteral turns the extra into a parsed JSON value or null before it is
                    // placed in the script.
                    view.loadUrl("javascript:notification(" + toJsonLiteral(alarms) + ")");
                }
            }
        });

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebview.setWebChromeClient(new MyWebChromeClient());
        // Page scripts call this object as window.app. Building it also registers the SMS status
        // receivers.
        mWebview.addJavascriptInterface(new JavaScriptInterface(this), "app");
        mWebview.loadUrl("file:///android_asset/pages/default.htm");

        // Only broadcasts of this app, which alone holds its signature permission, reach the receivers.
        this.registerReceiver(car = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Saves the raw "data" extra under "cars" in the private "settings" preferences.
                // apply() writes the change asynchronously.
                SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                pref.edit().putString("cars", intent.getStringExtra("data")).apply();
            }
        }, new IntentFilter("carNotify"), Manifest.permission.C2D_MESSAGE, null);

        // Same pattern as the receiver above, saving "data" under the key "user".
        this.registerReceiver(user = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                pref.edit().putString("user", intent.getStringExtra("data")).apply();
            }
        }, new IntentFilter("user"), Manifest.permission.C2D_MESSAGE, null);

        // Same pattern again, saving "data" under the key "server".
        this.registerReceiver(server = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                pref.edit().putString("server", intent.getStringExtra("data")).apply();
            }
        }, new IntentFilter("server"), Manifest.permission.C2D_MESSAGE, null);

        this.registerReceiver(alarms = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While paused, the existing activity is brought to the front instead of creating
                // a new one. The alarms are then passed to the page either way.
                if (mPaused) {
                    Intent i = new Intent(MainActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    MainActivity.this.startActivityIfNeeded(i, 0);
                }

                mWebview.loadUrl("javascript:notification(" + toJsonLiteral(intent.getStringExtra("alarms")) + ")");
            }
        }, new IntentFilter("ideal-alarms"), Manifest.permission.C2D_MESSAGE, null);
    }

    /**
     * The receiver handles are kept so that onDestroy can unregister exactly those that were
     * registered.
     */
    BroadcastReceiver car;
    BroadcastReceiver user;
    BroadcastReceiver server;

    BroadcastReceiver alarms;
    BroadcastReceiver smsSendReceiver;
    BroadcastReceiver smsDeliveryReceiver;

    BroadcastReceiver broadcastNotificationSave;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receivers are only registered once show() has run
        if (car != null)
            unregisterReceiver(car);
        if (user != null)
            unregisterReceiver(user);
        if (alarms != null)
            unregisterReceiver(alarms);
        if (server != null)
            unregisterReceiver(server);
        if (smsSendReceiver != null)
            unregisterReceiver(smsSendReceiver);
        if (smsDeliveryReceiver != null)
            unregisterReceiver(smsDeliveryReceiver);

        // Static, so other components can read whether the activity is alive without holding an
        // instance.
        IsRunning = false;
    }

    @Override
    public void onBackPressed() {
        // Back handling is left to the page's backPressed(). Because super is not called, the back
        // key alone never closes the activity.
        mWebview.loadUrl("javascript:backPressed()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SELECT_FILE) {
            // a cancelled chooser gives no intent, and the page is answered with no file
            if (uploadMessage != null)
                uploadMessage.onReceiveValue(intent == null ? null : new Uri[]{intent.getData()});
            // Cleared so that the next chooser starts with no pending callback. uploadFile starts
            // a chooser without setting uploadMessage, so its pick reaches the page only if a
            // file-input callback is already pending.
            uploadMessage = null;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    static boolean IsRunning;


    public class MyWebChromeClient extends WebChromeClient {
        public MyWebChromeClient() {
            super();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        private Activity activity;

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Allows location for every origin that asks, without retaining the choice, so the
            // next request asks again.
            callback.invoke(origin, true, false);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            boolean success = true;
            // An earlier request that is still open is answered with null so the WebView is not
            // left waiting before the new callback replaces it.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            uploadMessage = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            // Only image types are offered, whatever fileChooserParams asks for.
            i.setType("image/*");

            try {
                MainActivity.this.startActivityForResult(i, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this,
                        "Cannot open file chooser",
                        Toast.LENGTH_LONG).show();
                success = false;
            }
            // Returning false tells the WebView that no chooser opened.
            return success;
        }
    }

    Gson mGson = new Gson();

    /**
     * Re-serializes a JSON string so that only a parsed JSON value is spliced into a javascript:
     * URL. A null input, or text Gson cannot parse, becomes the literal null.
     */
    private String toJsonLiteral(String json) {
        if (json == null)
            return "null";
        try {
            return mGson.toJson(new JsonParser().parse(json));
        } catch (JsonParseException e) {
            return "null";
        }
    }

    public class JavaScriptInterface {

        String SMS_Sent = "SMSSent";
        String SMS_Delivery = "SMSDelivery";
        Context mContext;

        /**
         * Unregisters receivers left by an earlier instance, so building the bridge twice does not
         * register duplicates.
         */
        JavaScriptInterface(Context ctx) {
            if (smsSendReceiver != null)
                unregisterReceiver(smsSendReceiver);

            if (smsDeliveryReceiver != null)
                unregisterReceiver(smsDeliveryReceiver);

            mContext = ctx;

            registerReceiver(smsSendReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // status is the result code the SMS system set on the sent broadcast. id goes
                    // through Gson so that it reaches the script as a quoted string, or null when
                    // absent.
                    mWebview.loadUrl("javascript:broadcast('sms_sent',{status:" + getResultCode() + ",id:" + mGson.toJson(intent.getStringExtra("id")) + "})");
                }
            }, new IntentFilter(SMS_Sent), Manifest.permission.C2D_MESSAGE, null);

            registerReceiver(smsDeliveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mWebview.loadUrl("javascript:broadcast('sms_delivery',{status:" + getResultCode() + ",id:" + mGson.toJson(intent.getStringExtra("id")) + "})");
                }
            }, new IntentFilter(SMS_Delivery), Manifest.permission.C2D_MESSAGE, null);
        }

        @JavascriptInterface
        public String deviceInfo() {
            // Serializes whatever DeviceInfo.Get() returns into a JSON string for the page.
            return mGson.toJson(DeviceInfo.Get());
        }

        @JavascriptInterface
        public void exit() {
            MainActivity.this.finish();
        }

        @JavascriptInterface
        public void startApp(String uri) {
            // Opens any URI with ACTION_VIEW. If no installed app handles it,
            // ActivityNotFoundException reaches the caller.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(uri));
            self.startActivity(i);
        }

        @JavascriptInterface
        public void startActivity(String activity, String data) throws ClassNotFoundException {
            // The name is resolved inside this app's package, so activity "X" loads "<package>.X".
            // An unknown name throws ClassNotFoundException back to the caller.
            Class<?> activityClass = Class.forName(MainActivity.this.getPackageName() + "." + activity);
            Intent intent = new Intent(self, activityClass);
            intent.putExtra("data", data);
            self.startActivity(intent);
        }

        @SuppressLint("MissingPermission")
        @JavascriptInterface
        public void call(String phone) {
            try {
                Intent i = new Intent(Intent.ACTION_CALL);
                i.setData(Uri.parse("tel:" + phone));
                self.startActivity(i);
            } catch (Exception e) {
                throw e;
            }
        }

        @JavascriptInterface
        public void broadcast(String action, String data) {
            // The page uses this to send actions such as "carNotify", "user" or "server", which
            // feed the receivers that save data into "settings".
            Intent i = new Intent(action);
            i.putExtra("data", data);
            self.sendBroadcast(i);
        }

        @JavascriptInterface
        public void notification(String text, String title) {
            NotificationCompat.Builder b = new NotificationCompat.Builder(mContext);

            if (title != null && !title.isEmpty()) {
                b.setContentTitle(title);
            }

            b.setContentText(text);
            Intent notificationIntent = new Intent(mContext, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // The same request code and intent give the same PendingIntent each time. Tapping the
            // notification opens the app the same way the launcher does.
            PendingIntent intent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
            b.setContentIntent(intent);

            b.setSmallIcon(R.drawable.logo5);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            b.setSound(sound);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 means each new notification replaces the previous one.
            notificationManager.notify(1, b.build());
        }

        @JavascriptInterface
        public String sendSMS(String number, String sms) {
            // The returned id reappears in the sms_sent and sms_delivery events, so the page can
            // match each status to its message.
            String id = UUID.randomUUID().toString();

            SmsManager sm = SmsManager.getDefault();

            Intent sentIntent = new Intent(SMS_Sent);
            sentIntent.putExtra("id", id);
            // A per-message request code keeps each message's PendingIntent separate. Extras do
            // not tell PendingIntents apart, so a shared code with flags 0 would reuse the first
            // message's id. Sent and delivery share the code but differ by action.
            PendingIntent pIntentSent = PendingIntent.getBroadcast(mContext, id.hashCode(), sentIntent, 0);

            Intent deliveryIntent = new Intent(SMS_Delivery);
            deliveryIntent.putExtra("id", id);
            PendingIntent pIntentDelivery = PendingIntent.getBroadcast(mContext, id.hashCode(), deliveryIntent, 0);

            try {
                sm.sendTextMessage(number, null, sms, pIntentSent, pIntentDelivery);
                return id;
            } catch (Exception e) {
                throw e;
            }
        }

        @JavascriptInterface
        public void uploadFile(String extension) {
            // extension is used as a MIME type. A null or empty value allows any type.
            if (extension == null || extension.isEmpty())
                extension = "*/*";

            // The chooser title depends on whether the type starts with "image".
            String type = (extension.startsWith("image") ? "\u062a\u0635\u0648\u06cc\u0631" : "\u0641\u0627\u06cc\u0644");
            String title = "\u0627\u0646\u062a\u062e\u0627\u0628 " + type;
            Intent intent = new Intent().setType(extension).setAction(Intent.ACTION_GET_CONTENT);
            MainActivity.this.startActivityForResult(Intent.createChooser(intent, title), REQUEST_SELECT_FILE);
        }

        @JavascriptInterface
        public void playAudio(String fileName) {
            try {
                AssetFileDescriptor descriptor = mContext.getAssets().openFd(fileName);
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.prepare();
                mp.start();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
