/*
 * Capacitor bridge activity that only adds logs before and after the bridge's own onCreate, which
 * the boot service opens.
 */
package apps.gocodedigital.volotea;

import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("MainActivity", "onCreate() [ANTES de super]");
        super.onCreate(savedInstanceState);
        Log.i("MainActivity", "onCreate() [DESPUÉS de super]");
    }
}
