/*
 * Robolectric tests of the key storage and notification-signing bridge calls. A keystore provider
 * is added before each activity is built and removed by the name AndroidKeyStore after each test.
 * secureKeys stores, reads and deletes a value. The notification test reads the config from
 * getInfo and uses SHA512withECDSA verification to check that the published public key matches
 * signatures made by the app. publicKey and verifies are also used by NotificationTest.
 */
package net.meltavio.client;

import static net.meltavio.client.BridgeTest.assertOk;
import static org.junit.Assert.*;

import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

@RunWith(RobolectricTestRunner.class)
public class KeystoreTest {
    private MainActivity activity;

    @Before
    public void start() {
        // The provider is added before the activity is set up, so it is in place for any key the
        // app creates.
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void removeKeystore() {
        // Security's provider list is JVM-wide, so removing it keeps this provider from carrying
        // over into later tests.
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void secureKeys() throws Exception {
        assertOk(Page.request(activity, "setKey", "k1", "secret"));
        assertEquals("secret", Page.request(activity, "getKey", "k1").getJSONObject("result").getString("value"));
        assertOk(Page.request(activity, "delKey", "k1"));
        // A deleted key reads back as an empty string, not as an error.
        assertEquals("", Page.request(activity, "getKey", "k1").getJSONObject("result").getString("value"));
    }

    @Test
    public void notificationConfigGivesTheTokenAndAKeyThatVerifiesTheSignatures() throws Exception {
        // The service receives a token first, so the config has one to report.
        Robolectric.setupService(FirebaseMessagingServiceEx.class).onNewToken("t1");
        JSONObject config = notificationConfig();
        assertEquals("Firebase", config.getString("type"));
        assertEquals("t1", config.getString("token"));
        JSONObject sign = config.getJSONObject("sign");
        assertEquals("SIGN_ECDSA_512", sign.getString("name"));
        assertEquals("X509", sign.getJSONObject("verify").getString("type"));
        PublicKey key = publicKey(sign);
        JSONObject test = sign.getJSONObject("test");
        assertTrue(verifies(key, test.getString("value"), test.getString("sign")));

        // A second read gives an equal key, so the signing key persists across calls rather than
        // being made anew.
        assertEquals(key, publicKey(notificationConfig().getJSONObject("sign")));
        assertTrue(verifies(key, "x", MainActivity.signNotif("x")));
        // A signature over "x" must not verify for "y".
        assertFalse(verifies(key, "y", MainActivity.signNotif("x")));
    }

    private JSONObject notificationConfig() throws Exception {
        JSONObject answer = Page.request(activity, "getInfo", "notificationConfig");
        return new JSONObject(answer.getJSONObject("result").getString("value"));
    }

    static PublicKey publicKey(JSONObject sign) throws Exception {
        // The key is Base64 of an X.509 SubjectPublicKeyInfo, which X509EncodedKeySpec turns into
        // an EC public key.
        byte[] encoded = Base64.decode(sign.getJSONObject("verify").getString("key"), 0);
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }

    static boolean verifies(PublicKey key, String value, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA512withECDSA");
        verifier.initVerify(key);
        // getBytes uses the default charset; the ASCII values used here give the same bytes under
        // UTF-8.
        verifier.update(value.getBytes());
        return verifier.verify(Base64.decode(signature, 0));
    }
}
