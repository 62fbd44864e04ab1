/*
 * Keeps an ongoing low-priority notification in the foreground while it polls the lock screen,
 * then opens the app's launcher activity once the device is unlocked and stops itself. onCreate
 * creates the channel and notification, enters the foreground, and schedules a main-thread
 * runnable that rechecks canLaunchNow. launchApp works out which activity to open, and onDestroy
 * cancels any pending check. handler and tick are shared between the runnable and onDestroy, and
 * both stay null if entering the foreground fails.
 */
package io.ionic.starter;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class BootForegroundService extends Service {
    private static final String TAG = "BootFGS";
    /**
     * Shared by createChannel and the notification builder, so the notification posts to the
     * channel created just before it.
     */
    private static final String CH_ID = "boot_channel";
    private Handler handler;
    /**
     * Set only after startForeground succeeds. The runnable reschedules this same instance, so
     * removeCallbacks(tick) cancels whichever check is pending.
     */
    private Runnable tick;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        try {
            // On Android 8+ the channel must exist before startForeground, otherwise the
            // notification has no valid channel and the call throws.
            createChannel();

            Notification n = new NotificationCompat.Builder(this, CH_ID)
                    .setContentTitle("Iniciando…")
                    .setContentText("Preparando la app tras el arranque")
                    .setSmallIcon(getApplicationInfo().icon)
                    .setOngoing(true)
                    .build();

            Log.d(TAG, "Llamando a startForeground()");
            startForeground(1, n);
        } catch (Throwable t) {
            Log.e(TAG, "Fallo en startForeground/Notification", t);
            // Any failure stops the service and returns before the polling loop is built, leaving
            // handler null for onDestroy.
            stopSelf();
            return;
        }

        // The main looper runs tick on the same thread as the service lifecycle callbacks, so
        // onDestroy cannot remove it while a check is running.
        handler = new Handler(Looper.getMainLooper());
        tick = new Runnable() {
            @Override
            public void run() {
                if (canLaunchNow()) {
                    Log.d(TAG, "Desbloqueado. Lanzando Activity…");
                    launchApp();
                    stopSelf();
                } else {
                    Log.d(TAG, "Aún bloqueado. Reintentando…");
                    // Retries every 1500 ms with no limit. For example, if the user unlocks at 3
                    // s, checks run at 1.2 s and 2.7 s (still locked), and the launch happens at
                    // 4.2 s.
                    handler.postDelayed(this, 1500);
                }
            }
        };
        handler.postDelayed(tick, 1200);
    }

    /**
     * Returns true when the keyguard is not locked, and also when KeyguardManager is unavailable,
     * because a null km counts as unlocked.
     */
    private boolean canLaunchNow() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean locked = km != null && km.isKeyguardLocked();
        Log.d(TAG, "isKeyguardLocked=" + locked);
        return !locked;
    }

    private void launchApp() {
        try {
            // 1) Pide a PackageManager el launcher real
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // A launch intent can come back without an explicit component. In that case the
            // LAUNCHER query fills it in from the resolved activity of this package; if that query
            // also fails, the component stays null for step 2.
            if (launch != null) {
                if (launch.getComponent() != null) {
                    Log.d(TAG, "PM resolved component = " + launch.getComponent().flattenToShortString());
                } else {
                    Log.w(TAG, "PM launch intent without component, will try to resolve...");
                    Intent query = new Intent(Intent.ACTION_MAIN);
                    query.addCategory(Intent.CATEGORY_LAUNCHER);
                    query.setPackage(getPackageName());
                    ResolveInfo ri = getPackageManager().resolveActivity(query, 0);
                    if (ri != null && ri.activityInfo != null) {
                        ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                        launch.setComponent(cn);
                        Log.d(TAG, "Resolved via LAUNCHER = " + cn.flattenToShortString());
                    }
                }
            }

            // 2) Fallback duro: fuerza el componente de la actividad principal del proyecto
            if (launch == null || launch.getComponent() == null) {
                // Reached when the package has no launch intent or neither lookup gave a
                // component. The class is named by a string within this app's package, so if no
                // such activity exists, startActivity throws and the catch below logs it.
                Log.w(TAG, "Fallback forcing component to MainActivity");
                launch = new Intent(Intent.ACTION_MAIN);
                launch.addCategory(Intent.CATEGORY_LAUNCHER);
                launch.setComponent(new ComponentName(getPackageName(), "io.ionic.starter.MainActivity"));
            }

            // 3) Flags necesarios
            launch.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_TASK_ON_HOME
            );

            // 4) Lanza
            startActivity(launch);
            // In the flags above, NEW_TASK is required to start an activity from a Service
            // context. CLEAR_TOP with SINGLE_TOP reuses an existing instance, and TASK_ON_HOME
            // puts Home behind the task.
            Log.d(TAG, "startActivity() DONE -> " + launch.getComponent().flattenToShortString());
        } catch (Throwable t) {
            // Launch errors are only logged. The tick still calls stopSelf afterwards, so a failed
            // launch is never retried.
            Log.e(TAG, "Error lanzando Activity", t);
        }
    }

    private void createChannel() {
        // Channels exist only from API 26; below that NotificationCompat ignores the channel id.
        // Creating a channel that already exists with the same values does nothing, so repeated
        // starts are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CH_ID, "Arranque", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(ch);
            Log.d(TAG, "Canal de notificación creado");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // onCreate does all the work, so start requests while the service is alive only log here
        // and never begin a second polling loop. NOT_STICKY means the system does not recreate the
        // service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // handler is null when startForeground failed. Otherwise this drops the pending check, so
        // no launch happens after destruction.
        if (handler != null) handler.removeCallbacks(tick);
        super.onDestroy();
    }
}
