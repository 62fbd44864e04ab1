/*
 * Starts the boot foreground service after a normal or locked Direct Boot completes, after the
 * first user unlock, and whenever the user passes the lock screen; every other broadcast is
 * ignored.
 */
package apps.gocodedigital.volotea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning on a null action also keeps the String switch below from throwing a
        // NullPointerException.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        Log.d(TAG, "onReceive action = " + action);

        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:             // encendido normal
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:      // Direct Boot
            case Intent.ACTION_USER_UNLOCKED:              // desbloqueo inicial
            case Intent.ACTION_USER_PRESENT: {             // desbloqueo real
                // The application context outlives this short receiver call.
                // startForegroundService requires the service to call startForeground promptly,
                // and its onCreate does.
                Context app = context.getApplicationContext();
                Intent svc = new Intent(app, BootForegroundService.class);
                try {
                    app.startForegroundService(svc);
                    Log.d(TAG, "ForegroundService solicitado.");
                } catch (Exception e) {
                    // Any start failure is logged instead of crashing the receiver.
                    Log.e(TAG, "Error startForegroundService", e);
                }
                break;
            }
            default:
                break;
        }
    }
}
