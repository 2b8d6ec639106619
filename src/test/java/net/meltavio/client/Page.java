package net.meltavio.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Map;

/** Plays the web page: sends the bridge's requests as the page does and reads the app's answers. */
final class Page {
    /**
     * Shared by all tests in the process, so request ids r1, r2, ... never repeat.
     */
    private static int lastId = 0;

    static JSONObject request(MainActivity activity, String name, Object... arguments) throws Exception {
        return request(activity.getJavaScriptInterface(), name, arguments);
    }

    static JSONObject request(MainActivity.JavaScriptInterface jsi, String name, Object... arguments) throws Exception {
        return answer(jsi.getWebView(), send(jsi, name, arguments));
    }

    /** Sends a request without waiting; gives its id. */
    static String send(MainActivity.JavaScriptInterface jsi, String name, Object... arguments) throws Exception {
        String id = "r" + (++lastId);
        jsi.sendMessage(new JSONObject().put("type", "request").put("id", id).put("name", name)
                .put("arguments", new JSONArray(Arrays.asList(arguments))).toString());
        return id;
    }

    /** Waits for the app's answer to request id in this WebView. */
    static JSONObject answer(WebView webView, String id) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            JSONObject message = last(webView);
            // Only the latest message is checked, so the answer must be the last thing sent to
            // this WebView.
            if (message != null && id.equals(message.optString("id"))) {
                return message;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No answer to " + id + ": " + last(webView));
    }

    /** The last message that the app sent to the page in this WebView, after the main looper has run. */
    static JSONObject last(WebView webView) throws Exception {
        // Messages posted to the WebView arrive only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null) {
            return null;
        }
        // Takes the text between "('" and the final "')"; for example, x('abc') gives abc.
        String escaped = js.substring(js.indexOf("('") + 2, js.length() - 2);
        // Undoes the JavaScript \' first, then the JSON escapes.
        return new JSONObject(StringEscapeUtils.unescapeJson(escaped.replace("\\'", "'")));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds; the caller asserts it. */
    static void waitUntil(Condition condition) throws Exception {
        // Returns quietly on timeout; the caller's assertion reports the failure.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
        }
    }

    /** A GET of url as WebView reports it to its client: the page itself (mainFrame) or one of its resources. */
    static WebResourceRequest resource(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The next activity started by the app that has the given class, skipping the others. */
    static Intent nextStarted(android.app.Activity activity, Class<?> started) {
        Intent intent;
        // Consumes the started intents up to and including the match.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(started.getName())) {
                return intent;
            }
        }
        return null;
    }
}
