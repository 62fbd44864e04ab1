/*
 * Checks the boot service against a simulated keyguard. While locked, it must post a foreground
 * notification on boot_channel, start nothing and keep running. Once unlocked, it must open
 * MainActivity with four task flags and stop itself. It must still target MainActivity by
 * component when the package manager no longer lists that activity. After either of two service
 * classes is destroyed while locked, unlocking must leave no activity launch behind.
 */
package apps.gocodedigital.volotea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);

    @Test
    public void waitsForUnlockThenOpensMainActivity() {
        shadowOf(keyguard).setKeyguardLocked(true);
        // Only create() is called, so the foreground notification must already be posted there,
        // with no startCommand.
        BootForegroundService service = Robolectric.buildService(BootForegroundService.class).create().get();
        assertEquals("boot_channel", shadowOf(service).getLastForegroundNotification().getChannelId());

        // Ten simulated seconds while locked; nothing may be launched yet.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(service).isStoppedBySelf());

        shadowOf(keyguard).setKeyguardLocked(false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME;
        // Masking with the expected flags checks that all four are set while letting the intent
        // carry other flags.
        assertEquals(flags, launched.getFlags() & flags);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutLaunchIntentFallsBackToMainActivity() {
        // With MainActivity removed from the package manager it cannot be resolved from there, yet
        // the test still expects its explicit component.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, MainActivity.class));
        // The keyguard is never locked in this test, so the launch is expected within two
        // simulated seconds.
        Robolectric.buildService(BootForegroundService.class).create();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), launched.getComponent());
    }

    @Test
    public void destroyedWhileLockedStopsPolling() {
        for (Class<? extends Service> type : Arrays.asList(
                BootForegroundService.class, io.ionic.starter.BootForegroundService.class)) {
            shadowOf(keyguard).setKeyguardLocked(true);
            // Destroyed before the unlock. If any pending check outlived destroy, the five-second
            // idle after unlocking would record a started activity.
            Robolectric.buildService(type).create().destroy();
            shadowOf(keyguard).setKeyguardLocked(false);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // The class name is the failure message, so a failure shows which of the two services
            // launched anyway.
            assertNull(type.getName(), shadowOf(app).getNextStartedActivity());
        }
    }
}
