/*
 * Registers the two local plugins before super.onCreate, so the Capacitor bridge it builds
 * includes them.
 */
package asia.qiling.xingya2;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(SecureIdentityPlugin.class);
    registerPlugin(AppBadgePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
