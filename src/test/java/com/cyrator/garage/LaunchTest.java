package com.cyrator.garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchLoadsThePageWithItsBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout root = activity.findViewById(android.R.id.content);
        WebView web = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
        assertEquals("https://appassets.androidplatform.net/android.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("NativeGarage"));
        assertEquals("CYRATOR Garage", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        assertEquals(R.drawable.cyrator_icon, activity.getApplicationInfo().icon);
    }
}
