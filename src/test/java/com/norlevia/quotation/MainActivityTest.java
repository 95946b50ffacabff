/*
 * Builds MainActivity through Page and checks that its bridge holds AppUpdater and that it colours
 * the status and navigation bars.
 */
package com.norlevia.quotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithAppUpdaterAndColoursTheBars() throws Exception {
    MainActivity activity = new Page(false).controller.get();
    assertNotNull(activity.getBridge().getPlugin("AppUpdater"));
    Window window = activity.getWindow();
    assertEquals(0xFF16352A, window.getStatusBarColor());
    assertEquals(0xFFF5F5F2, window.getNavigationBarColor());
    assertEquals(0xFFF5F5F2, window.getNavigationBarDividerColor());
    int flags = window.getDecorView().getSystemUiVisibility();
    // The light-status-bar flag is cleared while the light-navigation-bar flag is set, so the two
    // bars draw their icons in opposite tones.
    assertEquals(0, flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    assertEquals(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, flags & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
  }
}
