/*
 * Registers both native plugins before super.onCreate so the Capacitor bridge includes them.
 */
package com.beldeto.staff;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(LabPushDiagnosticsPlugin.class);
    registerPlugin(StaffSessionPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
