/*
 * Robolectric tests that drive MainActivity through its JavaScript bridge as the page would, using
 * Page to send requests and to read back the last message the app evaluated in the main WebView.
 * Each test gets a freshly set-up activity whose Build values were faked before creation. The
 * tests check answers to requests (frames, config, screenshots, device info, cache and exit) and
 * the notify messages the app sends after key, configuration, focus and connectivity events.
 * assertOk and assertError also serve the other test classes as the common check of an answer's
 * status and result.
 */
package net.meltavio.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView main;

    @Before
    public void start() {
        // The Build values are set before the activity is built, and deviceInfo expects the full
        // device name that matches them.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setDevice("dreamlte");
        ShadowBuild.setModel("SM-G950F");
        // setup() runs create, start and resume, so the WebView and the bridge exist when each
        // test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        main = activity.findViewById(R.id.my_web_view);
    }

    @Test
    public void frames() throws Exception {
        // Uses send, not request, because the answer to openFrame only comes once the frame's page
        // finishes loading further down.
        String id = Page.send(activity.getJavaScriptInterface(), "openFrame", "f1", "tag1", "https://frame.example/1");
        // The frame is added as a child of the main WebView and stays invisible until it is shown.
        WebView f1 = (WebView) main.getChildAt(0);
        assertEquals(View.INVISIBLE, f1.getVisibility());
        assertEquals("https://frame.example/1", shadowOf(f1).getLastLoadedUrl());
        assertNotNull(shadowOf(f1).getJavascriptInterface("nativeClient"));
        // A resource of the frame's page that fails to load leaves the frame loading.
        shadowOf(f1).getWebViewClient().onReceivedError(f1, Page.resource("https://ads.example/ad.js", false), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // The same view is still the first child, so the resource error neither removed nor
        // replaced the frame.
        assertSame(f1, main.getChildAt(0));
        // Finishing the frame's page is what answers the pending openFrame with status ok, in the
        // main WebView.
        shadowOf(f1).getWebViewClient().onPageFinished(f1, "https://frame.example/1");
        assertEquals("ok", Page.answer(main, id).getString("status"));
        // A second openFrame with an id already in use fails at once.
        assertError("Frame already exists.", Page.request(activity, "openFrame", "f1", "tag1", "https://frame.example/1"));

        assertOk(Page.request(activity, "updateFrameUrl", "f1", "https://frame.example/2"));
        assertEquals("https://frame.example/2", shadowOf(f1).getLastLoadedUrl());

        Page.send(activity.getJavaScriptInterface(), "openFrame", "f2", "tag2", "https://frame.example/3");
        WebView f2 = (WebView) main.getChildAt(1);
        // Showing f1 hides f2, so only one of the two frames is visible.
        assertOk(Page.request(activity, "showFrame", "f1"));
        assertEquals(View.VISIBLE, f1.getVisibility());
        assertEquals(View.INVISIBLE, f2.getVisibility());

        assertOk(Page.request(activity, "setFrameInfo", "f1", "info1"));
        assertEquals("info1", Page.request(activity, "getFrameInfo", "f1").getJSONObject("result").getString("value"));
        // listFrames maps each frame id to its info when set, else to its tag: f1 has info1, f2
        // still shows tag2.
        JSONObject list = Page.request(activity, "listFrames").getJSONObject("result");
        assertEquals(2, list.length());
        assertEquals("info1", list.getString("f1"));
        assertEquals("tag2", list.getString("f2"));

        // The script goes to f1, not main; last(main) only runs the main looper so the posted
        // script is evaluated. The apostrophe arrives escaped as \' inside the single-quoted
        // JavaScript string.
        activity.getJavaScriptInterface().sendFrameMessage("f1", "it's me");
        Page.last(main);
        assertEquals("javascript: nativeClientOnFrameMessage('main','it\\'s me')", shadowOf(f1).getLastEvaluatedJavascript());

        // Closing f1 removes its view and makes the remaining frame f2 visible.
        assertOk(Page.request(activity, "closeFrame", "f1"));
        assertEquals(1, main.getChildCount());
        assertSame(f2, main.getChildAt(0));
        assertEquals(View.VISIBLE, f2.getVisibility());
        // Once f1 is closed, every call that names it answers Frame not found.
        for (String name : new String[] {"closeFrame", "showFrame", "getFrameInfo"}) {
            assertError("Frame not found.", Page.request(activity, name, "f1"));
        }
        assertError("Frame not found.", Page.request(activity, "setFrameInfo", "f1", "x"));
        assertError("Frame not found.", Page.request(activity, "updateFrameUrl", "f1", "https://frame.example/4"));
    }

    @Test
    public void eventsToThePage() throws Exception {
        // A full down and up pair of the back key yields one back notify.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNotify("back", null);

        // Changing the qualifiers and running configurationChange makes the activity tell the page
        // its new orientation.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertNotify("screenOrientation", "landscape");
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertNotify("screenOrientation", "portrait");

        // Losing and regaining window focus are reported as background and foreground.
        controller.windowFocusChanged(false);
        assertNotify("applicationStatus", "background");
        controller.windowFocusChanged(true);
        assertNotify("applicationStatus", "foreground");

        // A connectivity broadcast makes the app send the network state, expected to be online
        // here.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotify("networkStatus", "online");
    }

    @Test
    public void deviceInfo() throws Exception {
        String name = null;
        // Reads the name again every 20 ms for up to 10 seconds until it matches; the assert after
        // the loop reports the last value read.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            name = info("deviceFullName");
            if (name.equals("SAMSUNG Galaxy S8")) break;
        }
        assertEquals("SAMSUNG Galaxy S8", name);
        assertEquals("Smartphone", info("deviceType"));
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type, the same device is reported as a tablet instead of a smartphone.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("Tablet", info("deviceType"));
        assertEquals("Android", info("osName"));
        assertEquals(Build.VERSION.RELEASE, info("osVersion"));
        assertEquals(Build.FINGERPRINT, info("osBuild"));
        assertEquals("35", info("sdkInt"));
    }

    @Test
    public void screenKeepOn() throws Exception {
        // Config values travel as strings; "true" and "false" set and clear FLAG_KEEP_SCREEN_ON on
        // the window.
        assertOk(Page.request(activity, "setConfig", "screenKeepOn", "true"));
        assertTrue(keepOn());
        assertOk(Page.request(activity, "setConfig", "screenKeepOn", "false"));
        assertFalse(keepOn());
    }

    @Test
    public void clearCacheAndExit() throws Exception {
        // clearCache leaves the activity running, while exitApp finishes it.
        assertOk(Page.request(activity, "clearCache"));
        assertFalse(activity.isFinishing());
        assertOk(Page.request(activity, "exitApp"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenshots() throws Exception {
        View content = activity.findViewById(android.R.id.content);
        // A scale of 0.5 halves each side of the content view, rounded up; for example, a
        // 481-pixel width gives ceil(240.5) = 241.
        assertOk(Page.request(activity, "takeScreenshot", "s1", 0.5));
        JSONObject shot = Page.request(activity, "getScreenshot", "s1").getJSONObject("result");
        assertEquals("jpeg", shot.getString("type"));
        byte[] jpeg = android.util.Base64.decode(shot.getString("data"), 0);
        // JPEG data starts with the bytes 0xFF 0xD8, so the decoded data is checked to really be
        // JPEG and not just labelled so.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals((int) Math.ceil(content.getWidth() * 0.5), shot.getInt("width"));
        assertEquals((int) Math.ceil(content.getHeight() * 0.5), shot.getInt("height"));
        // Rules out a zero-sized content view, where both sides would match 0 trivially.
        assertTrue(shot.getInt("width") > 0);

        assertOk(Page.request(activity, "delScreenshot", "s1"));
        assertError("Not found.", Page.request(activity, "getScreenshot", "s1"));
    }

    @Test
    public void aRequestThatIsNotJsonShowsAToastAndIsNotAnswered() throws Exception {
        // Malformed JSON gets no answer: no script is evaluated in main, so last gives null, and a
        // toast reports the parse error.
        activity.getJavaScriptInterface().sendMessage("{not json");
        assertNull(Page.last(main));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Json parsing error"));
    }

    private String info(String name) throws Exception {
        // toString lets a value that is not a JSON string still be compared as text.
        return Page.request(activity, "getInfo", name).getJSONObject("result").get("value").toString();
    }

    private boolean keepOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Checks that the last message is a notify with the given name; with a null argument, the
     * arguments array is not read at all.
     */
    private void assertNotify(String name, String argument) throws Exception {
        JSONObject message = Page.last(main);
        assertEquals("notify", message.getString("type"));
        assertEquals(name, message.getString("name"));
        assertEquals(argument, argument == null ? null : message.getJSONArray("arguments").getString(0));
    }

    static void assertOk(JSONObject answer) throws Exception {
        // The whole answer serves as the assertion message, so a failure shows what the app sent.
        assertEquals(answer.toString(), "ok", answer.getString("status"));
    }

    static void assertError(String message, JSONObject answer) throws Exception {
        assertEquals("error", answer.getString("status"));
        // For an error, result holds the message text itself.
        assertEquals(message, answer.getString("result"));
    }
}
