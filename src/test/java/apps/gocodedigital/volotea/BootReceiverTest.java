/*
 * Checks which broadcasts make the boot receiver start BootForegroundService. Boot, locked-boot,
 * user-unlocked and user-present, each sent through the application, must start it. A different
 * action, an intent with no action and a null intent must start nothing. The second test calls
 * onReceive directly, which is how null can be passed.
 */
package apps.gocodedigital.volotea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void handledActionsStartTheService() {
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                Intent.ACTION_USER_UNLOCKED, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
            // Delivery is queued on the main looper, so it is idled before reading. Each read also
            // removes that start, so loop passes do not see each other's.
            shadowOf(app.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(action, BootForegroundService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void otherIntentsStartNothing() {
        BootReceiver receiver = new BootReceiver();
        receiver.onReceive(app, new Intent("android.intent.action.SCREEN_ON"));
        receiver.onReceive(app, new Intent());
        receiver.onReceive(app, null);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
