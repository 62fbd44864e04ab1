/*
 * Runs the whole boot path under Robolectric and reports where it ends up. It locks the keyguard,
 * broadcasts boot-completed, runs whichever service the app asked to start, unlocks, and then
 * builds whichever activity that service launched. Both classes are loaded by name from the
 * recorded intents, so the run follows the app's own routing. It prints the URL the bridge's
 * WebView last loaded instead of asserting on it.
 */
package apps.gocodedigital.volotea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric: a boot while the keyguard is locked, then an unlock, and
 * the activity that the service opens. Run with `mvn -q test -Dtest=AppHost`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Sends the Log output that Robolectric captures to standard out, so the app's logging
        // shows up in the run.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // Locked before the broadcast, so the started service first sees a locked device.
        shadowOf(keyguard).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued broadcast delivery. Without this, no service start would be recorded to
        // read below.
        ShadowLooper.idleMainLooper();

        Intent service = shadowOf(app).getNextStartedService();
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
        // Four simulated seconds while still locked let any delayed work run before the unlock.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        shadowOf(keyguard).setKeyguardLocked(false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Intent launch = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its bridge and WebView
        // exist. The cast fails if the launched activity is not a BridgeActivity.
        BridgeActivity activity = (BridgeActivity) Robolectric.buildActivity(activityClass, launch).setup().get();
        System.out.println("Loaded URL: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
