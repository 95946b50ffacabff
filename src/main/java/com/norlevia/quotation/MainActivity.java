/*
 * Registers the updater plugin with the Capacitor bridge, then colors the system status and
 * navigation bars and sets their icon contrast on newer Android versions.
 */
package com.norlevia.quotation;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  private static final int APP_BAR_PINE = 0xFF16352A;
  private static final int NAV_PAPER = 0xFFF5F5F2;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This must come before super.onCreate, which builds the bridge from the plugins registered so
    // far.
    registerPlugin(AppUpdaterPlugin.class);
    super.onCreate(savedInstanceState);
    applyImmersiveBars();
  }

  private void applyImmersiveBars() {
    Window window = getWindow();
    window.setStatusBarColor(APP_BAR_PINE);
    window.setNavigationBarColor(NAV_PAPER);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      View decor = window.getDecorView();
      // Clearing the light-status flag gives the status bar light icons, while the navigation bar
      // gets dark icons.
      decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.setNavigationBarDividerColor(NAV_PAPER);
    }
  }
}
