/*
 * Checks that launching MainActivity loads android.html from the app-assets origin into its
 * WebView, registers the bridge, and sets the app's label and icon.
 */
package com.cyrator.garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchLoadsThePageWithItsBridge() {
        Page page = new Page();
        // Page already ran the activity through setup, so the load has happened by now.
        assertEquals("https://appassets.androidplatform.net/android.html", shadowOf(page.web).getLastLoadedUrl());
        assertNotNull(page.bridge);
        assertEquals("CYRATOR Garage", page.activity.getApplicationInfo().loadLabel(page.activity.getPackageManager()).toString());
        assertEquals(R.drawable.cyrator_icon, page.activity.getApplicationInfo().icon);
    }
}
