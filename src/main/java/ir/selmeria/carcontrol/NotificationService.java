/*
 * Polls a licence web service every three seconds on its own thread for car notifications, using
 * the login and car list saved in the "settings" preferences. Each reply has its JSON cut out of
 * an XML wrapper and is parsed into NotificationResult. When Status is true, the notifications go
 * to MainActivity, by starting it or, if it is already running, by broadcasting "ideal-alarms".
 * The loop runs from onCreate until onDestroy clears started and interrupts the sleep. The service
 * asks to be recreated when killed and starts itself again when its task is removed.
 */
package ir.selmeria.carcontrol;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

public class NotificationService extends Service {

    Thread mThread;
    /**
     * Volatile because onDestroy writes it on the main thread while the polling thread reads it on
     * each pass.
     */
    volatile boolean started;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public NotificationService() {
        started = true;
    }
    @Override
    public void onCreate() {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupt during the sleep is caught and the loop re-checks started, so
                // onDestroy stops it without waiting out the three seconds.
                while (started) {
                    CallWebService();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mThread.start();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        started = false;
        mThread.interrupt();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Starts a fresh copy when the app's task is removed, so polling continues.
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        startService(restartServiceIntent);
        super.onTaskRemoved(rootIntent);
    }

    public void CallWebService(){
        URL url;
        URLConnection urlConnection;
        InputStream inputStream;
        BufferedReader bufferedReader;
        try {
            SharedPreferences sp = getBaseContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Nothing is sent until a user and a car list are saved. The user entry holds name and
            // password separated by a comma, e.g. "u1,p1" gives name u1 and password p1; without a
            // comma the read of index 1 throws and is caught below.
            if(sp.contains("user") && sp.contains("cars") && !sp.getString("user", "").isEmpty()) {
                String user = sp.getString("user", "").split(",")[0];
                String pass = sp.getString("user", "").split(",")[1];
                // Name and password are URL-encoded; the server and car list are inserted as
                // stored.
                url = new URL("http://" + sp.getString("server", "") +
                        "/webservice/WebLicenseCheckFinal.asmx/getlicenseNotFkn?" +
                        "licenseVersion=LICENSE_VERSION_PLACEHOLDER&licenseID=" + URLEncoder.encode(user, "UTF-8") +
                        "&licensePassword=" + URLEncoder.encode(pass, "UTF-8") + "&versionNowIDLst=" +
                        sp.getString("cars", ""));
                urlConnection = url.openConnection();
                inputStream = urlConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String result = "";
                String line;
                // Lines are joined without separators, so the reply is handled as one string.
                while ((line = bufferedReader.readLine()) != null)
                    result += line;
                bufferedReader.close();
                // Strip the XML wrapper around the JSON payload
                result = result.substring(0, result.lastIndexOf("<"));
                // E.g. <string>{"Status":true}</string> becomes <string>{"Status":true} after the
                // first cut and {"Status":true} after this one.
                result = result.substring(result.lastIndexOf(">") + 1, result.length());
                Gson gson = new Gson();
                NotificationResult r = gson.fromJson(result, NotificationResult.class);
                if (r.Status) {
                    // MainActivity.IsRunning decides between launching and broadcasting; launching
                    // from a service context needs FLAG_ACTIVITY_NEW_TASK.
                    if (!MainActivity.IsRunning) {
                        Intent dialogIntent = new Intent(this, MainActivity.class);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        dialogIntent.putExtra("alarms", gson.toJson(r.Data));
                        startActivity(dialogIntent);
                    } else {
                        Intent intent = new Intent("ideal-alarms");
                        intent.putExtra("alarms", gson.toJson(r.Data));
                        sendBroadcast(intent);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Network, parsing and credential errors are printed, and the next pass runs three
            // seconds later as usual.
            ex.printStackTrace();
        }
    }
    /**
     * Returns true when any running process name equals packageName; a null process list counts as
     * not running.
     */
    public static boolean isAppRunning(final Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        if (procInfos != null)
        {
            for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
                if (processInfo.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
