/*
 * Starts NotificationService whenever this receiver gets a broadcast, whatever the intent, and
 * ignores any exception thrown while starting it.
 */
package ir.selmeria.carcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        //Start Service
        try {
            mContext.startService(new Intent(mContext.getApplicationContext(), NotificationService.class));
        } catch (Exception ex) {
        }
    }

    Context mContext;
}
