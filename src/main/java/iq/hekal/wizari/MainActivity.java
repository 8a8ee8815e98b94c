/*
 * Starts the Capacitor bridge activity and registers the downloads plugin before the bridge
 * initializes.
 */
package iq.hekal.wizari;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(HaikalDownloadsPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
