package net.meltavio.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void startLoadsTheMainPageWithTheBridge() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.my_web_view);
        assertEquals(MainActivity.BASE_URL + "container.dw?type=android", shadowOf(webView).getLastLoadedUrl());
        assertSame(activity.getJavaScriptInterface(), shadowOf(webView).getJavascriptInterface("nativeClient"));
        assertTrue(prefs.getBoolean("firstConnectionOk", false));
        assertNull(Page.nextStarted(activity, NoConnectionActivity.class));
    }
}
