/*
 * Hosts a remote web application in a WebView and bridges it to native Android features. The main
 * WebView loads MAIN_URL and gets a JavaScriptInterface exposed as nativeClient. Page scripts send
 * JSON messages through sendMessage, which handles requests on the UI thread: frames, encrypted
 * key storage, device info, downloads, uploads and screenshots. Each request is answered by
 * calling nativeClientOnMessage with a response that carries the request id. Extra frames are
 * child WebViews of the main WebView, tracked by id in listFrames and by display order in
 * showSequence, both guarded by the listFrames lock. Lifecycle, orientation, focus and
 * connectivity events go to the visible frame as notify messages, and static helpers sign
 * notification requests with an EC key held in the Android keystore.
 */
package net.meltavio.client;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.gson.Gson;
import com.jaredrummler.android.device.DeviceName;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inner JavaScriptInterface instances reach the frame registry, the managers, deviceName and the
 * screenshot cache through this outer instance, so all frames share that state.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so destroying an older activity does not clear a newer one's reference.
     */
    private static MainActivity mInstance;

    /**
     * Returns null before the first onCreate and after the current instance is destroyed, so
     * callers must check for null.
     */
    public static MainActivity getInstance(){
        return mInstance;
    }

    /**
     * MAIN_URL is built from this value once, when each activity is constructed, but the static
     * notification helpers read it on every call. Notification paths are appended directly after
     * it, so it has to end with a slash.
     */
    public static String BASE_URL = "https://www.remote-desk.example/";
    private final String MAIN_URL = BASE_URL + "container.dw?type=android";

    /**
     * Bridge of the main WebView; the frame id "main" resolves to it and it is never stored in
     * listFrames.
     */
    private JavaScriptInterface jsiMain;
    /**
     * Name of the global object through which page scripts in every frame reach their own bridge.
     */
    private final String JAVASCRIPT_OBJ = "nativeClient";

    /**
     * Maps frame id to bridge for child frames only. Its monitor also guards showSequence and the
     * child views added to or removed from the main WebView.
     */
    private final Hashtable<String, JavaScriptInterface> listFrames = new Hashtable<>();
    /**
     * Frames in the order they were last shown, so the last element is the frame on top. The main
     * WebView is added first in onCreate, and removeJSI uses this order to reveal the previous
     * frame when the top one closes.
     */
    private final ArrayList<WebView> showSequence = new ArrayList<>();
    /**
     * Maps a screenshot key to a JSONObject holding width, height and either the raw "bitmap" or,
     * after the first getScreenshot, the base64 JPEG under "data".
     */
    private final Hashtable<String, JSONObject> listScreenshot = new Hashtable<>();

    /**
     * Filled asynchronously by the DeviceName lookup in onCreate; while still null, getInfo falls
     * back to Build.MODEL.
     */
    private String deviceName = null;

    /**
     * The three managers are created in onCreate with this activity; bridge handlers hand
     * permission, download and upload flows to them and answer from their callbacks.
     */
    private PermissionsManager mPermissionsManager = null;

    private DownloadManager mDownloadManager = null;

    private UploadManager mUploadManager = null;

    /**
     * Kept in a field so onDestroy can unregister the same receiver that onCreate registered.
     */
    private BroadcastReceiver mConnectivityReceiver = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver captures this activity and the main WebView, so it is unregistered when the
        // activity goes away.
        unregisterReceiver(mConnectivityReceiver);
        if (mInstance == this) {
            mInstance = null;
        }
    }

    /**
     * The escaped JSON is placed inside a single-quoted JavaScript literal. escapeJson escapes
     * backslashes, double quotes and control characters but not single quotes, so those get a
     * backslash too: it's becomes it\'s.
     */
    private static String escapeEvaluateJavascript(String value){
        return StringEscapeUtils.escapeJson(value).replace("'","\\'");
    }

    public JavaScriptInterface getJavaScriptInterface(){
        return jsiMain;
    }

    public PermissionsManager getPermissionsManager(){
        return mPermissionsManager;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isOpened is set to true on every resume; the connectivity receiver sets it to false when
        // the network drops while the app is in the background.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("isOpened", true);
        editor.apply();

        // Checked on every resume, so coming back without a network opens NoConnectionActivity on
        // top. This activity is not finished.
        if (!Common.isConnectedToInternet(this)){
            Intent myIntent = new Intent(MainActivity.this, NoConnectionActivity.class);
            startActivity(myIntent);
        }
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected. With no active network the result is false.
     */
    public boolean checkInternetConnection(Context context) {
        boolean avail = false;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()){
            avail = true;
        }

        return avail;
    }

    /**
     * Sends a plain GET (the HttpsURLConnection default) with a 5 s connect timeout and a 10 s
     * read timeout. The cast means the URL must be https.
     */
    private static String callHttpNotify(String notifyURL) throws Exception {
        StringBuilder result = new StringBuilder();

        URL url = new URL(notifyURL);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setReadTimeout(10000); // millis
        conn.setConnectTimeout(5000); // millis
        conn.connect();

        try {
            // Any status other than 200 gives an empty string, not an exception.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;
                // readLine drops line terminators, so a multi-line body comes back as one
                // concatenated line.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            }
        } finally {
            // Disconnecting in finally releases the connection even when reading the body throws.
            conn.disconnect();
        }

        return  result.toString();
    }

    /**
     * Signs the message id itself. It returns null when building or sending the request throws,
     * and the server's body otherwise (empty for non-200 responses).
     */
    public static String callHttpNotifyGetMessage(String id) {

        String result = null;

        try {
            // Uri.Builder percent-encodes the path and parameters; the built relative string, for
            // example notification.dw?type=message&id=42&sign=..., is appended to BASE_URL.
            Uri.Builder notifyBuilder = Uri.parse("").buildUpon();
            notifyBuilder.path("notification.dw")
                    .appendQueryParameter("type", "message")
                    .appendQueryParameter("id", id)
                    .appendQueryParameter("sign", signNotif(id));
            String myUrl = BASE_URL + notifyBuilder.build().toString();

            result = callHttpNotify(myUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Unlike the message request, the signature here covers only the action key, not the
     * notification id.
     */
    public static String callHttpNotifyDoAction(String id, String key) {

        String result = null;

        try {
            Uri.Builder notifyBuilder = Uri.parse("").buildUpon();
            notifyBuilder.path("notification.dw")
                    .appendQueryParameter("type", "action")
                    .appendQueryParameter("id", id)
                    .appendQueryParameter("key", key)
                    .appendQueryParameter("sign", signNotif(key));
            String myUrl = BASE_URL + notifyBuilder.build().toString();

            result = callHttpNotify(myUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Signs the bytes of value, encoded with the platform default charset, using SHA512withECDSA
     * and the private key under the "DWSnotif" alias. It returns a base64 string without line
     * breaks, or an empty string when the alias holds no private key or anything throws. In this
     * file the key is generated only by getSignNotifConfig.
     */
    public static String signNotif(String value) {
        String result = "";
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before use; it takes no stream or password, hence
            // load(null).
            ks.load(null);

            KeyStore.Entry entry = ks.getEntry("DWSnotif", null);

            if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                PrivateKey privateKey = privateKeyEntry.getPrivateKey();
                Signature s = Signature.getInstance("SHA512withECDSA");
                s.initSign(privateKey);
                s.update(value.getBytes());
                byte[] signature = s.sign();
                result = android.util.Base64.encodeToString(signature, android.util.Base64.NO_WRAP);
            }
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

    /**
     * Makes sure the "DWSnotif" key pair exists, then describes it for the server as {name,
     * verify: {type "X509", key}, test: {value, sign}}. The public key is base64 of its X.509
     * encoding, and test is a freshly signed sample the server can check against that key. Any
     * failure, including the self-test, returns null, and getInfo then leaves out the sign
     * section.
     */
    public static JSONObject getSignNotifConfig() {
        JSONObject result = null;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            PrivateKey privateKey = null;
            PublicKey publicKey = null;
            KeyStore.Entry entry = ks.getEntry("DWSnotif", null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                // Generating with the AndroidKeyStore provider stores the pair under the alias at
                // once. No key size is set, so the provider default curve is used; the key may
                // sign and verify, with SHA-512 as its only digest.
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("DWSnotif", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA512)
                    .build();
                kpg.initialize(spec);
                KeyPair kp = kpg.generateKeyPair();
                privateKey = kp.getPrivate();
                publicKey = kp.getPublic();
            } else {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                privateKey = privateKeyEntry.getPrivateKey();
                // For an existing entry the public key is read from the certificate the keystore
                // keeps with the pair.
                Certificate cert = privateKeyEntry.getCertificate();
                publicKey = cert.getPublicKey();
            }

            // The verify section is labelled X509, so any other encoding format is rejected rather
            // than published with a wrong type.
            if (!publicKey.getFormat().equals("X.509")) {
                throw new Exception("Public key is not X509.");
            }

            result = new JSONObject();

            String pubKeyStr = android.util.Base64.encodeToString(publicKey.getEncoded(), android.util.Base64.NO_WRAP);

            result.put("name", "SIGN_ECDSA_512");

            JSONObject verify = new JSONObject();
            verify.put("type","X509");
            verify.put("key", pubKeyStr);
            result.put("verify", verify);

            // A sign/verify round trip on a fixed sample proves the key works before its public
            // part is handed out. ECDSA signatures are randomized, so the test signature differs
            // on every call.
            Signature s = Signature.getInstance("SHA512withECDSA");
            s.initSign(privateKey);
            String testVal = "TestSign";
            s.update(testVal.getBytes());
            byte[] testSign = s.sign();

            Signature s2 = Signature.getInstance("SHA512withECDSA");
            s2.initVerify(publicKey);
            s2.update(testVal.getBytes());
            boolean verifySign = s2.verify(testSign);
            if (!verifySign) {
                throw new Exception("Try signature error.");
            }

            JSONObject test = new JSONObject();
            test.put("value", testVal);
            String testSignVal = android.util.Base64.encodeToString(testSign, android.util.Base64.NO_WRAP);
            test.put("sign", testSignVal);
            result.put("test", test);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * The "notificationEnable" preference only records a refusal. It defaults to true when absent,
     * is removed once permission is held, and is set to false on denial, so the prompt is not
     * shown again on later launches.
     */
    private void askForNotificationPermission(SharedPreferences settings) {
        Boolean notificationEnable = settings.getBoolean("notificationEnable", true);

        if (mPermissionsManager.hasNotificationPermission()) {
            if (settings.contains("notificationEnable")) {
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("notificationEnable");
                editor.apply();
            }
        } else if (notificationEnable){
            mPermissionsManager.notificationPermission(new PermissionsManager.Result() {
                @Override
                public void granted() {
                    if (settings.contains("notificationEnable")) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.remove("notificationEnable");
                        editor.apply();
                    }
                }

                @Override
                public void denied() {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("notificationEnable", false);
                    editor.apply();
                }
            });
        }
    }

    /**
     * Reads the "messageList" preference as a JSON array. If it holds any entries, the messaging
     * service is bound with BIND_AUTO_CREATE, which creates the service if it is not running; the
     * connection is released straight away, and its callbacks do nothing.
     */
    private void handlePendingNotification(SharedPreferences settings) {
        List<String> serviceMessageList;
        String serviceMessageListStr = settings.getString("messageList", "");
        Gson gson = new Gson();
        if (!serviceMessageListStr.equals("")) {
            try {
                // Gson parses into a raw ArrayList; malformed JSON throws and is treated as an
                // empty list.
                serviceMessageList = gson.fromJson(serviceMessageListStr, ArrayList.class);
            } catch (Exception e) {
                serviceMessageList = new ArrayList<>();
            }
        } else {
            serviceMessageList = new ArrayList<>();
        }

        if (!serviceMessageList.isEmpty()) {
            // The bind and unbind are posted to the main looper, so they run after onCreate
            // returns.
            Handler h = new Handler(this.getMainLooper());

            Intent serviceIntent = new Intent(MainActivity.this, FirebaseMessagingServiceEx.class);
            h.post(new Runnable() {
                @Override
                public void run() {
                    ServiceConnection mConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                        }
                    };
                    MainActivity.this.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
                    MainActivity.this.unbindService(mConnection);
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInstance = this;

        // The lookup is asynchronous; deviceName stays null until the callback runs.
        DeviceName.with(getApplicationContext()).request((deviceInfo, error) -> {
            deviceName = deviceInfo.marketName;
        });

        // The managers must exist before the page can send requests, which needs the WebView
        // loaded further down.
        mPermissionsManager = new PermissionsManager(this);
        mDownloadManager = new DownloadManager(this);
        mUploadManager = new UploadManager(this);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Both the permission prompt and the pending-notification check run before the layout is
        // set.
        askForNotificationPermission(settings);
        handlePendingNotification(settings);

        setContentView(R.layout.activity_main);
        WebView webViewMain = findViewById(R.id.my_web_view);
        // The main WebView becomes the bottom entry of showSequence; child frames are pushed on
        // top of it.
        showSequence.add(webViewMain);

        boolean available = checkInternetConnection(this);

        SharedPreferences.Editor editor = settings.edit();

        // firstConnectionOk records whether a network was available when the activity was created.
        editor.putBoolean("firstConnectionOk", available);
        editor.apply();

        // Setup goes on and MAIN_URL is still loaded even when NoConnectionActivity is opened
        // here.
        if (!available){
            Intent myIntent = new Intent(MainActivity.this, NoConnectionActivity.class);
            startActivity(myIntent);
        }

        // The main bridge has no caller and no request id, so its WebViewClient reports an HTTP
        // load error by opening ErrorLoadActivity instead of answering a request.
        jsiMain = new JavaScriptInterface(getApplicationContext(), webViewMain, null, null);
        webViewMain.addJavascriptInterface(jsiMain, JAVASCRIPT_OBJ);

        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                // On loss of connectivity, NoConnectionActivity is opened, and isOpened is first
                // cleared if the app is not in the foreground. When a connection exists, the page
                // gets a networkStatus "online" notification.
                if (!Common.isConnectedToInternet(context)){
                    Intent myIntent = new Intent(MainActivity.this, NoConnectionActivity.class);

                    if (!Common.isInForeground(webViewMain.getContext())) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(webViewMain.getContext());
                        SharedPreferences.Editor editor = settings.edit();

                        editor.putBoolean("isOpened", false);
                        editor.apply();
                    }

                    MainActivity.this.startActivity(myIntent);
                }else{
                    sendNotify("connectionOn");
                }
            }
        };
        registerReceiver(mConnectivityReceiver, intentFilter);

        // The main frame starts with an empty info tag, the same value setFrameInfo stores for
        // null info.
        webViewMain.setTag("");

        webViewMain.loadUrl(MAIN_URL);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait send nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sendNotify("landscape");
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            sendNotify("portrait");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Window focus also changes when a dialog or system panel covers the window, so these
        // events are not limited to app switches.
        if (hasFocus) {
            sendNotify("foreground");
        }
        else {
            sendNotify("background");
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the activity by itself. The page
        // receives a "back" notification and decides, for example by sending exitApp.
        sendNotify("back");
    }

    @JavascriptInterface
    public void sendNotifyOpenApp(final String data) {
        if(data == null) {
            return;
        }

        final Object[] args = new Object[] {data};

        WebView web = jsiMain.getWebView();
        // The cast relies on every child of the main WebView being a WebView, which holds for the
        // children added by addJSI.
        for (int i = 0; i < jsiMain.getWebView().getChildCount(); i++) {
            WebView wv = (WebView) jsiMain.getWebView().getChildAt(i);
            if (wv.getVisibility() == View.VISIBLE) {
                web = wv;
                break;
            }
        }

        if (web == null) {
            return;
        }
        final WebView wvCurrent = web;
        // JavascriptInterface methods run on a WebView background thread, and evaluateJavascript
        // must run on the UI thread, so the call is posted to the target view.
        web.post(new Runnable() {
            public void run() {
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("type", "notify");
                    msg.put("name", "openApp");
                    JSONArray argumentArray = new JSONArray();
                    for (int i = 0; i < args.length; i++) {
                        argumentArray.put(args[i]);
                    }
                    msg.put("arguments", argumentArray);
                    String jsonStr = msg.toString();

                    // JavaScript parses the leading "javascript:" as a statement label, so it has
                    // no effect inside evaluateJavascript; the payload is the escaped JSON in a
                    // single-quoted string.
                    wvCurrent.evaluateJavascript("javascript: nativeClientOnMessage('" + escapeEvaluateJavascript(jsonStr) + "')", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void sendNotify(String data) {
        if(data == null) {
            return;
        }

        String name = null;
        Object[] args = null;
        if (data.equals("back")) {
            name = data;
        } else if (data.equals("portrait")) {
            name = "screenOrientation";
            args = new Object[] {"portrait"};
        } else if (data.equals("landscape")) {
            name = "screenOrientation";
            args = new Object[] {"landscape"};
        } else if (data.equals("background")) {
            name = "applicationStatus";
            args = new Object[] {"background"};
        } else if (data.equals("foreground")) {
            name = "applicationStatus";
            args = new Object[] {"foreground"};
        } else if (data.equals("connectionOn")) {
            name = "networkStatus";
            args = new Object[] {"online"};
        }

        // Unknown keywords, including ones a page might pass through the bridge, are dropped
        // silently.
        if (name == null) {
            return;
        }

        final String sName = name;
        final Object[] sArgs = args;

        // The target is chosen the same way as in sendNotifyOpenApp: the first visible child
        // frame, otherwise the main WebView.
        WebView web = jsiMain.getWebView();
        for (int i = 0; i < jsiMain.getWebView().getChildCount(); i++) {
            WebView wv = (WebView) jsiMain.getWebView().getChildAt(i);
            if (wv.getVisibility() == View.VISIBLE) {
                web = wv;
                break;
            }
        }

        if (web == null) {
            return;
        }
        final WebView wvCurrent = web;
        web.post(new Runnable() {
            public void run() {
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("type", "notify");
                    msg.put("name", sName);
                    if (sArgs != null) {
                        JSONArray argumentArray = new JSONArray();
                        for (int i = 0; i < sArgs.length; i++) {
                            argumentArray.put(sArgs[i]);
                        }
                        msg.put("arguments", argumentArray);
                    }
                    String jsonStr = msg.toString();

                    wvCurrent.evaluateJavascript("javascript: nativeClientOnMessage('" + escapeEvaluateJavascript(jsonStr) + "')", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * "main" is a reserved id that returns the main bridge; any other id is looked up in
     * listFrames and yields null if absent. A null id would throw on equals.
     */
    private JavaScriptInterface getJSIByIDFrame(String idFrame) {
        synchronized (listFrames) {
            if(idFrame.equals("main")) {
                return jsiMain;
            }
            return listFrames.get(idFrame);
        }
    }

    /**
     * Returns null for an unknown id, which callers turn into a "Frame not found." error.
     */
    private WebView getWebViewByIDFrame(String idFrame) {
        JavaScriptInterface jsi = getJSIByIDFrame(idFrame);
        if(jsi != null) {
            return jsi.getWebView();
        }
        return null;
    }

    /**
     * Reverse lookup by object identity: "main" for the main WebView, otherwise a linear scan of
     * listFrames, and null for a WebView that is not registered.
     */
    private String getIDFrameByWebView(WebView webView) {
        synchronized (listFrames) {
            if(webView == jsiMain.getWebView()) {
                return "main";
            }
            Set set = listFrames.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry) iterator.next();
                if(((JavaScriptInterface) mentry.getValue()).getWebView() == webView) {
                    return (String) mentry.getKey();
                }
            }
            return null;
        }

    }

    /**
     * Same identity scan as getIDFrameByWebView, but it returns the bridge; the main WebView maps
     * to jsiMain.
     */
    private JavaScriptInterface getJSIByWebView(WebView webView) {
        synchronized (listFrames) {
            if(webView == jsiMain.getWebView()) {
                return jsiMain;
            }
            Set set = listFrames.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry) iterator.next();
                if(((JavaScriptInterface) mentry.getValue()).getWebView() == webView) {
                    return (JavaScriptInterface) mentry.getValue();
                }
            }
            return null;
        }
    }

    /**
     * Adds the frame's WebView to the main WebView so it fills it, stores the info tag, registers
     * the id and pushes the view to the top of showSequence. openFrame makes it invisible right
     * after, so it stays hidden until showFrame. Reusing an id would replace the map entry, which
     * openFrame avoids by checking first.
     */
    private void addJSI(String idFrame, String tag, JavaScriptInterface jsi) {
        synchronized (listFrames) {
            ConstraintLayout.LayoutParams layoutParam = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
            jsiMain.getWebView().addView(jsi.getWebView(), layoutParam);
            jsi.getWebView().setTag(tag);
            listFrames.put(idFrame, jsi);
            showSequence.add(jsi.getWebView());
        }
    }

    /**
     * Unregisters by value, stops loading and detaches the view. The next frame is made visible
     * only when the removed one was on top: with [main, A, B], removing B gives [main, A] and
     * shows A, while removing A gives [main, B] and changes no visibility.
     */
    private void removeJSI(JavaScriptInterface jsi) {
        synchronized (listFrames) {
            listFrames.values().remove(jsi);
            jsi.getWebView().stopLoading();
            jsiMain.getWebView().removeView(jsi.getWebView());
            boolean last = showSequence.indexOf(jsi.getWebView()) == (showSequence.size() - 1);
            showSequence.remove(jsi.getWebView());
            if(last && showSequence.size() > 0) {
                showSequence.get(showSequence.size() - 1).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides every child frame, shows the chosen view and moves it to the end of showSequence. The
     * main WebView is the parent and is not hidden, so showing "main" hides all children and
     * exposes the main page.
     */
    private void showWebViewFrame(WebView view) {
        synchronized (listFrames) {
            for(int i = 0; i < jsiMain.getWebView().getChildCount(); i++) {
                jsiMain.getWebView().getChildAt(i).setVisibility(View.INVISIBLE);
            }
            view.setVisibility(View.VISIBLE);
            showSequence.remove(view);
            showSequence.add(view);
            view.requestFocus();
        }
    }

    /**
     * Returns {frameId: infoTag} for child frames only; the main frame never appears.
     */
    private JSONObject getListFrames() throws JSONException {
        JSONObject listMap = new JSONObject();
        synchronized (listFrames) {
            Set set = listFrames.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry mentry = (Map.Entry) iterator.next();
                WebView wv = ((JavaScriptInterface) mentry.getValue()).getWebView();
                if (wv != null) {
                    listMap.put((String) mentry.getKey(), wv.getTag());
                }
            }
        }
        return listMap;
    }

    /**
     * One bridge per WebView; every response it sends goes to its own WebView. For a child frame,
     * the caller is the opener's bridge and the request id is the openFrame request, so the
     * frame's first load result answers that request in the opener.
     */
    public class JavaScriptInterface {

        public class JSIWebChromeClient extends WebChromeClient {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        }

        /**
         * Tracks load state for one WebView. pageLoaded ensures only the first finished page is
         * reported, pageLoadErr ensures only the first main-frame error is reported, and pageReady
         * is set when the page sends frameReady. No load errors are reported after ready.
         */
        public class JSIWebViewClient extends WebViewClient {
            private final JavaScriptInterface jsiCall;
            private final String idRequest;
            private boolean pageLoaded = false;
            private boolean pageLoadErr = false;
            private boolean pageReady = false;

            JSIWebViewClient(JavaScriptInterface jsi, String request) {
                jsiCall = jsi;
                idRequest = request;
            }

            /**
             * Before the page is ready, every navigation stays in the WebView, so redirects during
             * load work. After ready, any URL whose text does not contain android_asset goes to an
             * ACTION_VIEW intent, which opens it in another app such as a browser.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (pageReady) {
                    if(request.getUrl().toString().contains("android_asset")){
                        return false;
                    }else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        MainActivity.this.startActivity(intent);
                        return true;
                    }
                }

                return false;
            }
            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                try {
                    // Errors for sub-resources and favicon.ico are ignored. If the URL has no
                    // path, the exception is only printed and the error is handled as a main-frame
                    // failure.
                    if (!request.isForMainFrame() || request.getUrl().getPath().endsWith("/favicon.ico")) {
                        return;
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
                // For the first HTTP error before ready, loading stops and the frame's bridge is
                // removed. The main page then opens ErrorLoadActivity, while a child frame answers
                // its openFrame request with, for example, "Error: 404".
                if(!pageReady && !pageLoadErr) {
                    pageLoadErr = true;
                    webViewOnline.stopLoading();
                    int statusCode = errorResponse.getStatusCode();
                    removeJSI(getJSIByWebView(view));
                    if(jsiCall == null) {
                        Intent mIntent = new Intent(MainActivity.this, ErrorLoadActivity.class);
                        MainActivity.this.startActivity(mIntent);
                    } else {
                        jsiCall.sendResponseError(this.idRequest, "Error: " + statusCode);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Network-level failures follow the same once-before-ready rule. Here the main
                // page, which has no caller, only stops loading and no error screen is opened.
                if(request.isForMainFrame() && !pageReady && !pageLoadErr) {
                    pageLoadErr = true;
                    webViewOnline.stopLoading();

                    if (jsiCall != null) {
                        removeJSI(getJSIByWebView(view));
                        jsiCall.sendResponseError(this.idRequest, error.getDescription().toString());
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(!pageLoaded) {
                    pageLoaded = true;
                    if (jsiCall != null) {
                        jsiCall.sendResponseOk(idRequest, null);
                    }
                }
            }

            /**
             * Called when the page sends the frameReady notify; only the first call has an effect.
             * A pending "openAppParam" preference, where "n/a" means none, is sent to the page
             * through sendNotifyOpenApp and reset to "n/a", so it is delivered once.
             */
            public void ready() {
                if(!pageReady) {
                    pageReady = true;

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String start = settings.getString("openAppParam", "n/a");
                    if (!start.equals("n/a")) {
                        sendNotifyOpenApp(start);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("openAppParam", "n/a");
                        editor.apply();
                    }
                }
            }
        }

        /**
         * The WebView this bridge serves; all responses and its own load state refer to it.
         */
        private final WebView webViewOnline;
        private JSIWebViewClient webViewOnlineClient;
        private final Context context;

        /**
         * Enables JavaScript, DOM storage, file and content access and script-opened windows, and
         * installs a fresh JSIWebViewClient tied to caller and idRequest. The creating code
         * exposes the bridge itself with addJavascriptInterface.
         */
        @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
        JavaScriptInterface(Context c, WebView wv, JavaScriptInterface caller, String idRequest) {
            context = c;
            webViewOnline = wv;
            webViewOnline.getSettings().setJavaScriptEnabled(true);
            webViewOnline.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webViewOnline.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webViewOnline.getSettings().setDomStorageEnabled(true);
            webViewOnline.getSettings().setAllowFileAccess(true);
            webViewOnline.getSettings().setAllowFileAccessFromFileURLs(true);
            webViewOnline.getSettings().setAllowContentAccess(true);
            webViewOnlineClient = new JSIWebViewClient(caller, idRequest);
            webViewOnline.setWebViewClient(webViewOnlineClient);
            webViewOnline.setWebChromeClient(new JSIWebChromeClient());
        }

        public WebView getWebView() {
            return webViewOnline;
        }

        @JavascriptInterface
        public void sendFrameMessage(String idFrame, final String myMsg) {
            if(myMsg == null || idFrame == null) {
                return;
            }
            final WebView wv = getWebViewByIDFrame(idFrame);
            if(wv == null) {
                return;
            }
            final String idCaller = getIDFrameByWebView(webViewOnline);
            wv.post(new Runnable() {
                public void run() {
                    wv.evaluateJavascript("javascript: " + "nativeClientOnFrameMessage('" + idCaller + "','" + escapeEvaluateJavascript(myMsg) + "')", null);
                }
            });
        }

        /**
         * Answers ok as soon as loadUrl is called, not when the page finishes; the frame's client
         * stays tied to its original openFrame request.
         */
        private void updateFrameUrl(String idRequest, String idFrame, String url) {
            WebView wv = getWebViewByIDFrame(idFrame);
            if(wv != null) {
                wv.loadUrl(url);
                sendResponseOk(idRequest, null);
            } else {
                sendResponseError(idRequest, "Frame not found.");
            }
        }

        private void takeScreenshot(String idRequest, String key, double resizeFactor) {
            // The first attempt is numbered 1; takeScreenshotRetry counts up from here.
            takeScreenshotRetry(idRequest, key, resizeFactor,1);
        }

        /**
         * Captures the content view into a bitmap scaled by resizeFactor and stores it under key.
         * While the keyboard seems open, it waits 200 ms on a worker thread and retries on the UI
         * thread. Attempts 1 to 5 may wait, so attempt 6 captures regardless, after about one
         * second at most.
         */
        private void takeScreenshotRetry(String idRequest, String key, double resizeFactor, int retry) {
            Bitmap prevBitmap = null;
            try {
                View rootView = MainActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // While the soft keyboard is shown, retry a few times after a short delay
                boolean keyboard = rootView.getRootView().getHeight() - r.bottom > Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics()));
                if(keyboard && retry <= 5) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try { Thread.sleep(200); } catch (InterruptedException e) {
                                sendResponseError(idRequest, "" + e.getMessage());
                                return;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    takeScreenshotRetry(idRequest, key, resizeFactor, retry + 1);
                                }
                            });
                        }
                    }).start();
                    return;
                }
                // The bitmap size is rounded up: a 1080x2200 view with factor 0.5 gives 540x1100,
                // and the scaled canvas draws the whole view into it. A factor that yields a zero
                // size makes createBitmap throw, which becomes an error response.
                Bitmap bitmap = Bitmap.createBitmap((int)Math.ceil(rootView.getWidth() * resizeFactor), (int)Math.ceil(rootView.getHeight() * resizeFactor), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.scale((float) resizeFactor, (float) resizeFactor);
                rootView.draw(canvas);

                JSONObject prevInfo = null;
                // The new entry replaces the old one under the lock; the old bitmap is recycled in
                // finally, after it is no longer reachable from the map.
                synchronized (listScreenshot) {
                    prevInfo = listScreenshot.get(key);
                    if(prevInfo != null) {
                        if(prevInfo.has("bitmap")) {
                            prevBitmap = (Bitmap) prevInfo.get("bitmap");
                        }
                    }

                    JSONObject newInfo = new JSONObject();
                    newInfo.put("bitmap", bitmap);
                    newInfo.put("width", bitmap.getWidth());
                    newInfo.put("height", bitmap.getHeight());
                    listScreenshot.put(key, newInfo);
                }

                sendResponseOk(idRequest, null);
            } catch (Throwable e) {
                sendResponseError(idRequest, "" + e.getMessage());
            } finally {
                if(prevBitmap != null) {
                    prevBitmap.recycle();
                }
            }
        }

        /**
         * Runs on a worker thread. The first read of a key compresses the bitmap to JPEG at
         * quality 70, encodes it as base64, caches it under "data", drops "bitmap" and recycles
         * it; later reads reuse the cached text. It answers {type "jpeg", data, width, height} or
         * "Not found.", through the OnUiThread senders.
         */
        private void getScreenshot(String idRequest, String key) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String bitmapBase64 = null;
                    int width = 0;
                    int height = 0;
                    Bitmap bitmap = null;
                    try {
                        JSONObject prevInfo = null;
                        // Compression happens while holding the lock, so screenshot calls for any
                        // key wait until it finishes.
                        synchronized (listScreenshot) {
                            prevInfo = listScreenshot.get(key);
                            if(prevInfo != null) {
                                width = (int) prevInfo.get("width");
                                height = (int) prevInfo.get("height");
                                if(prevInfo.has("data")) {
                                    bitmapBase64 = (String) prevInfo.get("data");
                                } else {
                                    bitmap = (Bitmap) prevInfo.get("bitmap");
                                    ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, jpegStream);
                                    byte[] imgByte = jpegStream.toByteArray();
                                    bitmapBase64 = android.util.Base64.encodeToString(imgByte, android.util.Base64.NO_WRAP);
                                    prevInfo.put("data", bitmapBase64);
                                    prevInfo.remove("bitmap");
                                }
                            }
                        }
                        if(bitmapBase64 != null) {
                            JSONObject res = new JSONObject();
                            res.put("type", "jpeg");
                            res.put("data", bitmapBase64);
                            res.put("width", width);
                            res.put("height", height);
                            sendResponseOkOnUiThread(idRequest, res);
                        } else {
                            sendResponseErrorOnUiThread(idRequest, "Not found.");
                        }
                    } catch (Throwable e) {
                        sendResponseErrorOnUiThread(idRequest, "" + e.getMessage());
                    } finally {
                        if(bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
            }).start();
        }

        /**
         * Removes the entry and recycles its bitmap outside the lock, once nothing can reach it.
         * It always answers ok, even for an unknown key or a failure.
         */
        private void delScreenshot(String idRequest, String key) {
            try {
                JSONObject prevInfo = null;
                Bitmap prevBitmap = null;
                synchronized (listScreenshot) {
                    prevInfo = listScreenshot.remove(key);
                    if(prevInfo != null) {
                        if(prevInfo.has("bitmap")) {
                            prevBitmap = (Bitmap) prevInfo.get("bitmap");
                        }
                    }
                }
                if(prevBitmap != null) {
                    prevBitmap.recycle();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            sendResponseOk(idRequest, null);
        }

        @JavascriptInterface
        public void sendMessage(final String msg) {
            if(msg == null) {
                return;
            }
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject mJsn = new JSONObject(msg);

                        String msgType = mJsn.getString("type");
                        if(msgType.equalsIgnoreCase("request")) {
                            String msgID = mJsn.getString("id");
                            String msgName = mJsn.getString("name");
                            JSONArray msgArguments = mJsn.getJSONArray("arguments");

                            if(msgName.equalsIgnoreCase("openFrame")) {
                                openFrame(msgID, msgArguments.getString(0), msgArguments.getString(1), msgArguments.getString(2));
                            } else if(msgName.equalsIgnoreCase("closeFrame")) {
                                closeFrame(msgID, msgArguments.getString(0));
                            } else if(msgName.equalsIgnoreCase("showFrame")) {
                                showFrame(msgID, msgArguments.getString(0));
                            } else if(msgName.equalsIgnoreCase("listFrames")) {
                                listFrame(msgID);
                            } else if(msgName.equalsIgnoreCase("setFrameInfo")) {
                                setFrameInfo(msgID, msgArguments.getString(0), msgArguments.getString(1));
                            } else if(msgName.equalsIgnoreCase("getFrameInfo")) {
                                getFrameInfo(msgID, msgArguments.getString(0));
                            } else if(msgName.equalsIgnoreCase("getDownloadPath")) {
                                getDownloadPath(msgID);
                            } else if(msgName.equalsIgnoreCase("downloadFile")) {
                                downloadFile(msgID, msgArguments.getString(0), msgArguments.getString(1));
                            } else if(msgName.equalsIgnoreCase("exitApp")) {
                                exitApp(msgID);
                            } else if(msgName.equalsIgnoreCase("clearCache")) {
                                clearCache(msgID);
                            }else if(msgName.equalsIgnoreCase("delKey")){
                                delKey(msgID, msgArguments.getString(0));
                            }else if(msgName.equalsIgnoreCase("setKey")) {
                                setKey(msgID, msgArguments.getString(0), msgArguments.getString(1));
                            }else if(msgName.equalsIgnoreCase("getKey")) {
                                getKey(msgID, msgArguments.getString(0));
                            }else if(msgName.equalsIgnoreCase("getUploadFiles")) {
                                getUploadFiles(msgID);
                            }else if(msgName.equalsIgnoreCase("uploadFile")) {
                                uploadFile(msgID, msgArguments.getString(0), msgArguments.getString(1));
                            }else if(msgName.equalsIgnoreCase("getInfo")) {
                                getInfo(msgID, msgArguments.getString(0));
                            }else if(msgName.equalsIgnoreCase("setConfig")){
                                setConfig(msgID, msgArguments.getString(0), msgArguments.getString(1));
                            } else if(msgName.equalsIgnoreCase("updateFrameUrl")) {
                                updateFrameUrl(msgID, msgArguments.getString(0), msgArguments.getString(1));
                            } else if(msgName.equalsIgnoreCase("takeScreenshot")) {
                                // getDouble also accepts a numeric string, such as "0.5", for the
                                // resize factor.
                                takeScreenshot(msgID, msgArguments.getString(0), msgArguments.getDouble(1));
                            } else if(msgName.equalsIgnoreCase("getScreenshot")) {
                                getScreenshot(msgID, msgArguments.getString(0));
                            } else if(msgName.equalsIgnoreCase("delScreenshot")) {
                                delScreenshot(msgID, msgArguments.getString(0));
                            }
                        } else if(msgType.equalsIgnoreCase("notify")) {
                            String msgName = mJsn.getString("name");
                            // A notify message still needs an arguments array: without one
                            // getJSONArray throws, even though only frameReady is acted on.
                            mJsn.getJSONArray("arguments");
                            if(msgName.equalsIgnoreCase("frameReady")) {
                                frameReady();
                            }
                        }
                    } catch (final JSONException e) {
                        Toast.makeText(getApplicationContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

        /**
         * Posts {type "response", id, status "ok", result} to this bridge's WebView, leaving out
         * result when null. Example:
         * {"type":"response","id":"7","status":"ok","result":{"value":"Android"}}. If building or
         * sending it throws, an error response carrying the exception text is sent instead.
         */
        public void sendResponseOk(final String idRequest, final JSONObject result) {
            webViewOnline.post(new Runnable() {
                public void run() {
                    try {
                        JSONObject response = new JSONObject();
                        response.put("type", "response");
                        response.put("id", idRequest);
                        response.put("status", "ok");
                        if(result != null) {
                            response.put("result", result);
                        }
                        webViewOnline.evaluateJavascript("javascript: " + "nativeClientOnMessage('" + escapeEvaluateJavascript(response.toString()) + "')", null);
                    } catch (Exception e) {
                        try {
                            JSONObject response = new JSONObject();
                            response.put("type", "response");
                            response.put("id", idRequest);
                            response.put("status", "error");
                            response.put("result", e.toString());
                            webViewOnline.evaluateJavascript("javascript: " + "nativeClientOnMessage('" + escapeEvaluateJavascript(response.toString()) + "')", null);
                        } catch (Exception ex) {
                            // If the fallback also fails, only the first exception is printed and
                            // the page gets no answer.
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * For callers on worker threads: the response is handed to the UI thread first and then
         * posted to the WebView.
         */
        public void sendResponseOkOnUiThread(final String idRequest, final JSONObject result) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendResponseOk(idRequest, result);
                }
            });
        }

        /**
         * Same message shape as sendResponseOk, with status "error" and the message text as
         * result.
         */
        public void sendResponseError(final String idRequest, final String errMsg) {
            webViewOnline.post(new Runnable() {
                public void run() {
                    try {
                        JSONObject response = new JSONObject();
                        response.put("type", "response");
                        response.put("id", idRequest);
                        response.put("status", "error");
                        response.put("result", errMsg);
                        webViewOnline.evaluateJavascript("javascript: " + "nativeClientOnMessage('" + escapeEvaluateJavascript(response.toString()) + "')", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void sendResponseErrorOnUiThread(final String idRequest, final String errMsg) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendResponseError(idRequest, errMsg);
                }
            });
        }

        /**
         * The openFrame request is not answered here but by the new frame's load callbacks,
         * because the new bridge gets this bridge as caller and idRequest. The frame starts
         * invisible until showFrame. The bridge is added before loadUrl so the first page already
         * sees it, and a duplicate id fails at once.
         */
        private void openFrame(String idRequest, String idFrame, String tag, String url) {
            WebView newWebView = getWebViewByIDFrame(idFrame);
            if(newWebView == null) {
                newWebView = new WebView(context);
                JavaScriptInterface newJsi = new JavaScriptInterface(getApplicationContext(), newWebView, this, idRequest);
                addJSI(idFrame, tag, newJsi);
                newWebView.addJavascriptInterface(newJsi, JAVASCRIPT_OBJ);
                newWebView.setVisibility(View.INVISIBLE);
                newWebView.loadUrl(url);
            } else {
                sendResponseError(idRequest, "Frame already exists.");
            }
        }

        /**
         * Marks this bridge's own page ready, which turns on external link handling and stops
         * later load error reports.
         */
        private void frameReady() {
            webViewOnlineClient.ready();
        }

        public void closeFrame(String idRequest, String idFrame) {
            // "main" resolves to the main bridge; any other id must be a registered child frame.
            JavaScriptInterface jsi =  getJSIByIDFrame(idFrame);
            if(jsi != null) {
                removeJSI(jsi);
                sendResponseOk(idRequest, null);
            } else {
                sendResponseError(idRequest, "Frame not found.");
            }
        }

        public void showFrame(String idRequest, String idFrame) {
            WebView webView = getWebViewByIDFrame(idFrame);
            if(webView != null) {
                showWebViewFrame(webView);
                sendResponseOk(idRequest, null);
            } else {
                sendResponseError(idRequest, "Frame not found.");
            }
        }

        /**
         * Result has the form {frameId: info}, covering child frames only.
         */
        public void listFrame(String idRequest) {
            try {
                sendResponseOk(idRequest, getListFrames());
            } catch (JSONException e) {
                sendResponseError(idRequest, e.toString());
            }
        }

        private void setFrameInfo(String idRequest, String idFrame, String info) {
            WebView webView = getWebViewByIDFrame(idFrame);
            if(webView != null) {
                // The info string is kept as the WebView tag; null is stored as an empty string.
                webView.setTag(info != null ? info : "");
                sendResponseOk(idRequest, null);
            } else {
                sendResponseError(idRequest, "Frame not found.");
            }
        }

        private void getFrameInfo(String idRequest, String idFrame) {
            try {
                WebView webView = getWebViewByIDFrame(idFrame);
                if(webView != null) {
                    // Tags are only set to strings by this class, and a missing tag is returned as
                    // an empty value.
                    String info = (String) webView.getTag();
                    if (info == null) {
                        info = "";
                    }
                    JSONObject resInfo = new JSONObject();
                    resInfo.put("value", info);
                    sendResponseOk(idRequest, resInfo);
                } else {
                    sendResponseError(idRequest, "Frame not found.");
                }
            } catch (Exception e) {
                sendResponseError(idRequest, "" + e.getMessage());
            }
        }

        public void exitApp(String idRequest) {
            // The ok response is posted before finish() closes the activity.
            sendResponseOk(idRequest, null);
            MainActivity.this.finish();
        }

        public void clearCache(String idRequest){
            // WebView caches are per application, so clearing through the main WebView clears them
            // for every frame.
            jsiMain.getWebView().clearCache(true);
            sendResponseOk(idRequest, null);
        }

        /**
         * Each call opens the "DWSPref" EncryptedSharedPreferences file with a master key from
         * MasterKeys.getOrCreate, which creates that key in the keystore on first use. Key names
         * are encrypted with AES-SIV, which is deterministic so lookups still match, and values
         * with AES-GCM. commit() writes synchronously before ok is sent, and removing an absent
         * key still answers ok.
         */
        public void delKey(String idRequest, String key){
            try{
                KeyGenParameterSpec spec = MasterKeys.AES256_GCM_SPEC;
                String masterKeyAlias = MasterKeys.getOrCreate(spec);

                SharedPreferences secureSharedPreferences = EncryptedSharedPreferences.create(
                        "DWSPref",
                        masterKeyAlias,
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                SharedPreferences.Editor sharedPreferencesEditor = secureSharedPreferences.edit();

                sharedPreferencesEditor.remove(key);

                sharedPreferencesEditor.commit();

                sendResponseOk(idRequest, null);
            }catch (Exception ex){
                sendResponseError(idRequest, ex.toString());
            }
        }

        /**
         * Uses the same encrypted store as delKey; the value is written synchronously with
         * commit() before ok is sent.
         */
        public void setKey(String idRequest, String key, String value){
            try{
                KeyGenParameterSpec spec = MasterKeys.AES256_GCM_SPEC;
                String masterKeyAlias = MasterKeys.getOrCreate(spec);

                SharedPreferences secureSharedPreferences = EncryptedSharedPreferences.create(
                        "DWSPref",
                        masterKeyAlias,
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                SharedPreferences.Editor sharedPreferencesEditor = secureSharedPreferences.edit();

                sharedPreferencesEditor.putString(key, value);

                sharedPreferencesEditor.commit();

                sendResponseOk(idRequest, null);
            }catch (Exception ex){
                sendResponseError(idRequest, ex.toString());
            }
        }

        /**
         * Only "screenKeepOn" is recognised: "true" in any case keeps the screen on and any other
         * value clears the flag. Unknown config names are still answered ok.
         */
        public void setConfig(String idRequest, String config, String configValue) {
            try{
                if(config.equalsIgnoreCase("screenKeepOn")) {
                    if(configValue.equalsIgnoreCase("true")) {
                        MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
                sendResponseOk(idRequest, null);
            } catch (Exception ex){
                sendResponseError(idRequest, ex.toString());
            }
        }

        /**
         * A missing key is returned as an empty string, so a missing key cannot be told apart from
         * one stored as empty.
         */
        public void getKey(String idRequest, String key){
            try{
                KeyGenParameterSpec spec = MasterKeys.AES256_GCM_SPEC;
                String masterKeyAlias = MasterKeys.getOrCreate(spec);

                SharedPreferences secureSharedPreferences = EncryptedSharedPreferences.create(
                        "DWSPref",
                        masterKeyAlias,
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                String value = secureSharedPreferences.getString(key, "");

                JSONObject res = new JSONObject();

                res.put("value", value);

                sendResponseOk(idRequest, res);
            }catch (Exception ex){
                sendResponseError(idRequest, ex.toString());
            }
        }

        /**
         * Each recognised name is answered with {value}; unrecognised names get no response.
         * "sdkInt" comes back as a number and every other value as a string.
         */
        public void getInfo(String idRequest, String info){
            try{
                if(info.equalsIgnoreCase("deviceFullName")){
                    // Manufacturer in upper case, a space, then the market name or, if that is
                    // missing or blank, Build.MODEL: manufacturer "abc" with model "X1" gives "ABC
                    // X1".
                    String manufacturer = Build.MANUFACTURER.toUpperCase() + " ";
                    String deviceFullname = null;
                    if (deviceName != null && !deviceName.trim().equals("")) {
                        deviceFullname = manufacturer + deviceName;
                    } else {
                        deviceFullname = manufacturer + Build.MODEL;
                    }

                    JSONObject res = new JSONObject();
                    res.put("value", deviceFullname);

                    sendResponseOk(idRequest, res);
                } else if(info.equalsIgnoreCase("deviceType")) {
                    String deviceType = "Tablet";
                    TelephonyManager telephony = (TelephonyManager)MainActivity.this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // Devices that report no phone radio count as tablets and all others as
                    // smartphones.
                    if (Objects.requireNonNull(telephony).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                        deviceType = "Tablet";
                    } else {
                        deviceType = "Smartphone";
                    }
                    JSONObject res = new JSONObject();
                    res.put("value", deviceType);
                    sendResponseOk(idRequest, res);
                } else if (info.equalsIgnoreCase("osName")) {
                    JSONObject res = new JSONObject();
                    res.put("value", "Android");
                    sendResponseOk(idRequest, res);
                } else if (info.equalsIgnoreCase("osVersion")) {
                    JSONObject res = new JSONObject();
                    res.put("value", Build.VERSION.RELEASE);
                    sendResponseOk(idRequest, res);
                } else if (info.equalsIgnoreCase("osBuild")) {
                    JSONObject res = new JSONObject();
                    res.put("value", Build.FINGERPRINT);
                    sendResponseOk(idRequest, res);
                } else if (info.equalsIgnoreCase("sdkInt")) {
                    JSONObject res = new JSONObject();
                    res.put("value", Build.VERSION.SDK_INT);
                    sendResponseOk(idRequest, res);
                } else if (info.equalsIgnoreCase("notificationConfig")) {
                    // The value is a JSON string, not a nested object, for example
                    // {"type":"Firebase","token":...,"sign":{...}}. The token is left out when
                    // empty, and sign is left out when key setup fails. The first call generates
                    // the signing key.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    String token = settings.getString("notificationToken", "");
                    JSONObject res = new JSONObject();
                    JSONObject resInfo = new JSONObject();
                    resInfo.put("type", "Firebase");
                    if (!token.equals("")) {
                        resInfo.put("token", token);
                    }
                    JSONObject signNotifConfig = MainActivity.getSignNotifConfig();
                    if (signNotifConfig != null) {
                        resInfo.put("sign", signNotifConfig);
                    }
                    res.put("value", resInfo.toString());
                    sendResponseOk(idRequest, res);
                }
            }catch (Exception e){
                sendResponseError(idRequest, e.toString());
            }
        }

        private void getDownloadPath(String idRequest) {
            mDownloadManager.openDirectoryChooser(new DownloadManager.DirectoryChooserResult() {
                @Override
                public void accepted(String path) {
                    JSONObject res = new JSONObject();
                    try {
                        // A trailing slash is added, so a chosen folder such as .../Download is
                        // returned as .../Download/. A JSONException here is only printed and the
                        // request goes unanswered.
                        res.put("path", path + "/");
                        JavaScriptInterface.this.sendResponseOk(idRequest, res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void canceled() {
                    JavaScriptInterface.this.sendResponseError(idRequest, "Canceled.");
                }
            });
        }

        private void downloadFile(String idRequest, String url, String path) {
            // Hands the URL and target path to the download manager and maps its completion or
            // error callback to an ok or error response.
            mDownloadManager.download(url, path, new DownloadManager.DownloadResult() {
                @Override
                public void complete() {
                    JavaScriptInterface.this.sendResponseOk(idRequest, null);
                }

                @Override
                public void error(String error) {
                    JavaScriptInterface.this.sendResponseError(idRequest, error);
                }
            });
        }

        private void getUploadFiles(String idRequest) {
            mUploadManager.openFilesChooser(new UploadManager.FilesChooserResult() {
                @Override
                public void canceled() {
                    JavaScriptInterface.this.sendResponseError(idRequest, "Canceled.");
                }

                @Override
                public void accepted(String[] path) {
                    try {
                       // Chosen paths are returned in the order the chooser gave them, as {files:
                       // [...]}.
                       JSONArray files = new JSONArray();
                        for (int i = 0; i < path.length; i++) {
                            files.put(path[i]);
                        }
                       JSONObject pathObj = new JSONObject();
                       pathObj.put("files", files);
                       JavaScriptInterface.this.sendResponseOk(idRequest, pathObj);
                    } catch (Exception e) {
                        JavaScriptInterface.this.sendResponseError(idRequest, e.getMessage());
                    }
                }
            });
        }

        private void uploadFile(String idRequest, String path, String URL) {
            // Uploads the file at path to URL through the upload manager, and passes its error
            // text back unchanged.
            mUploadManager.upload(path, URL, new UploadManager.UploadResult() {
               @Override
               public void complete() {
                   JavaScriptInterface.this.sendResponseOk(idRequest, null);
               }

               @Override
               public void error(String error) {
                   JavaScriptInterface.this.sendResponseError(idRequest, error);
               }
           });
        }
    }
}
