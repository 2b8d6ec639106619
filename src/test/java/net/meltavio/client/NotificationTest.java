/*
 * Robolectric tests of push handling. A Firebase data message carries only an id and an expiration
 * date, and the message body is served by a local RemoteDeskServer whose url is assigned to
 * MainActivity.BASE_URL. Each test starts the server, makes HTTPS accept it, and creates the
 * service. stop waits for NotificationManager's queue worker before restoring BASE_URL and closing
 * the server. push is the common path: it puts the body on the server, delivers the data message,
 * and polls for a notification that was not there before. The tests cover the shown fields,
 * expiry, the signed callUrlAction call, openApp delivery, and buttons acting only on their own
 * notification.
 */
package net.meltavio.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidkeystore.AndroidKeyStoreProvider;
import com.google.firebase.messaging.RemoteMessage;
import remotedesk.RemoteDeskServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.security.PublicKey;
import java.security.Security;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Base64 image data sent as imageData; the test checks only that a large icon results.
     */
    private static final String IMAGE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private final Application app = RuntimeEnvironment.getApplication();
    private final android.app.NotificationManager notifications =
            (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kept so stop can restore the static BASE_URL that start overwrites; being static, it would
     * otherwise stay changed for later tests.
     */
    private final String baseUrl = MainActivity.BASE_URL;
    private RemoteDeskServer server;
    private FirebaseMessagingServiceEx service;

    @Before
    public void start() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        server = new RemoteDeskServer();
        // The default SSL socket factory is made to accept the server, so HTTPS connections opened
        // afterwards reach it.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
        MainActivity.BASE_URL = server.url();
        service = Robolectric.setupService(FirebaseMessagingServiceEx.class);
    }

    @After
    public void stop() throws Exception {
        // The queue's worker is shared by the process: let it finish before the next test's app starts.
        Field running = NotificationManager.class.getDeclaredField("qrunning");
        // qrunning is read with a null target, so it is a static field; setAccessible lets the
        // test read it whatever its access.
        running.setAccessible(true);
        // The wait gives up after 10 seconds even if the worker still runs.
        Page.waitUntil(() -> !running.getBoolean(null));
        MainActivity.BASE_URL = baseUrl;
        server.close();
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void pushShowsTheMessageAndSkipsAnExpiredOne() throws Exception {
        // A message using every field, with two buttons and a default action.
        Notification shown = push("m1", new JSONObject().put("title", "Title 1").put("text", "Text 1")
                .put("appSubText", "Sub 1").put("imageData", IMAGE).put("defaultAction", "openApp")
                .put("button1Label", "Open").put("button1Action", "openApp:p1")
                .put("button2Label", "Hide").put("button2Action", "hideNotification"));
        assertEquals("Title 1", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The body is checked as big text, the extra that the expanded style carries.
        assertEquals("Text 1", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Sub 1", shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertNotNull(shown.getLargeIcon());
        assertNotNull(shown.contentIntent);
        assertEquals(2, shown.actions.length);
        assertEquals("Open", shown.actions[0].title.toString());
        assertEquals("Hide", shown.actions[1].title.toString());

        // The expired message's body is on the server too, so the skip cannot come from a missing
        // body.
        server.putMessage("m2", message("m2", new JSONObject().put("title", "Old")).toString());
        // expirationDate is a millisecond timestamp sent as a string; one minute in the past makes
        // it expired.
        service.onMessageReceived(new RemoteMessage(Map.of("id", "m2", "expirationDate", "" + (System.currentTimeMillis() - 60000))));
        // The message list ends empty while the notification count stays at one, so the expired
        // message was dropped without being shown.
        Page.waitUntil(() -> prefs.getString("messageList", "").equals("[]"));
        assertEquals("[]", prefs.getString("messageList", ""));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void callUrlActionIsSignedAndHidesTheNotification() throws Exception {
        // The page asks for the notification config, which makes the signing key, before any push.
        PublicKey key = KeystoreTest.publicKey(MainActivity.getSignNotifConfig());
        Notification shown = push("m1", new JSONObject().put("title", "T").put("button1Label", "Do").put("button1Action", "callUrlAction:k1"));
        // Firing the button's PendingIntent runs the action; waitUntil loops until the
        // notification is gone.
        shown.actions[0].actionIntent.send();
        Page.waitUntil(() -> shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The server records the action call; its sign must verify against the config key for k1,
        // the text after "callUrlAction:".
        Map<String, String> call = server.actionCalls().get(0);
        assertEquals("m1", call.get("id"));
        assertEquals("k1", call.get("key"));
        assertTrue(KeystoreTest.verifies(key, "k1", call.get("sign")));
    }

    @Test
    public void openAppGoesToTheRunningPageOrWaitsForFrameReady() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView main = controller.get().findViewById(R.id.my_web_view);
        Notification shown = push("m1", new JSONObject().put("title", "T").put("button1Label", "Open").put("button1Action", "openApp:p1"));
        shown.actions[0].actionIntent.send();
        // With an activity running, openApp:p1 reaches the page at once as an openApp notify with
        // p1, and the notification is dismissed.
        assertOpenApp(Page.last(main));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The process runs on with no activity: the parameter waits for the next one.
        controller.pause().stop().destroy();
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        shown = push("m1", new JSONObject().put("title", "T").put("button1Label", "Open").put("button1Action", "openApp:p2"));
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // With no activity, the parameter is kept in the openAppParam preference.
        assertEquals("p2", prefs.getString("openAppParam", null));

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        // The only running process is made to look cached, so none counts as foreground.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        shown = push("m1", new JSONObject().put("title", "T").put("button1Label", "Open").put("button1Action", "openApp:p1"));
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The newer p1 replaces p2 in the preference.
        assertEquals("p1", prefs.getString("openAppParam", null));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        main = activity.findViewById(R.id.my_web_view);
        // The page's frameReady notify delivers the saved parameter, after which the preference
        // holds "n/a".
        activity.getJavaScriptInterface().sendMessage("{\"type\":\"notify\",\"name\":\"frameReady\",\"arguments\":[]}");
        assertOpenApp(Page.last(main));
        assertEquals("n/a", prefs.getString("openAppParam", null));
    }

    @Test
    public void eachNotificationsButtonActsOnItsOwnNotification() throws Exception {
        Notification first = push("m1", new JSONObject().put("title", "First").put("button1Label", "Hide").put("button1Action", "hideNotification"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        Notification second = push("m2", new JSONObject().put("title", "Second").put("appSubText", "").put("defaultAction", "")
                .put("button1Label", "Hide").put("button1Action", "hideNotification"));
        // An empty appSubText gives no sub text, and an empty defaultAction gives no content
        // intent.
        assertNull(second.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        assertNull(second.contentIntent);

        // Firing the first notification's button removes only the first; the second is left
        // showing.
        first.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> left = shadowOf(notifications).getAllNotifications();
        assertEquals(1, left.size());
        assertEquals("Second", left.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    private static JSONObject message(String id, JSONObject fields) throws Exception {
        // Adds the type and id fields that each message body carries.
        return fields.put("type", "message").put("id", id);
    }

    /** Pushes the message as Firebase would and gives the notification that it adds. */
    private Notification push(String id, JSONObject fields) throws Exception {
        // The body goes on the server before the data message is delivered.
        server.putMessage(id, message(id, fields).toString());
        // The notifications already posted; the new one is the first that is not in this list.
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        service.onMessageReceived(new RemoteMessage(Map.of("id", id, "expirationDate", "" + (System.currentTimeMillis() + 60000))));
        // Polls every 20 ms for up to 10 seconds, then fails with the message id.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                if (!before.contains(notification)) {
                    return notification;
                }
            }
        }
        throw new AssertionError("No notification for " + id);
    }

    private static void assertOpenApp(JSONObject message) throws Exception {
        assertEquals("openApp", message.getString("name"));
        // Every openApp checked here is expected to carry p1.
        assertEquals("p1", message.getJSONArray("arguments").getString(0));
    }
}
