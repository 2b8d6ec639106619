package net.meltavio.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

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

    @Test
    public void startWithoutNetworkShowsNoConnection() {
        setNetwork(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(Page.nextStarted(activity, NoConnectionActivity.class));
        assertFalse(prefs.getBoolean("firstConnectionOk", true));
    }

    @Test
    public void lostConnectionShowsNoConnectionWhichStartsMainAgainOnlyIfItStartedOffline() {
        // The app's foreground process is listed before a background one.
        ActivityManager.RunningAppProcessInfo foreground = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        foreground.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(foreground, background));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        setNetwork(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Page.nextStarted(main, NoConnectionActivity.class));
        assertTrue(prefs.getBoolean("isOpened", false));

        for (boolean startedOffline : new boolean[] {true, false}) {
            prefs.edit().putBoolean("firstConnectionOk", !startedOffline).commit();
            setNetwork(false);
            NoConnectionActivity activity = Robolectric.setupActivity(NoConnectionActivity.class);
            assertFalse(activity.isFinishing());
            setNetwork(true);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            assertEquals(startedOffline, Page.nextStarted(activity, MainActivity.class) != null);
        }
    }

    @Test
    public void aFailedPageShowsTheLoadErrorButAMissingIconOrImageDoesNot() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.my_web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedHttpError(webView, Page.resource(MainActivity.BASE_URL + "favicon.ico", false), response(404));
        client.onReceivedHttpError(webView, Page.resource(MainActivity.BASE_URL + "logo.png", false), response(500));
        assertNull(Page.nextStarted(activity, ErrorLoadActivity.class));
        client.onReceivedHttpError(webView, Page.resource(MainActivity.BASE_URL + "container.dw?type=android", true), response(500));
        assertNotNull(Page.nextStarted(activity, ErrorLoadActivity.class));
    }

    @Test
    public void loadErrorReloadStartsMain() {
        ErrorLoadActivity activity = Robolectric.setupActivity(ErrorLoadActivity.class);
        ((Button) activity.findViewById(R.id.reloadBtn)).performClick();
        assertNotNull(Page.nextStarted(activity, MainActivity.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationPermissionDenialIsKeptAndAGrantRemovesIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("notificationEnable", true));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupActivity(MainActivity.class);
        assertFalse(prefs.contains("notificationEnable"));
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Error", null, null);
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
