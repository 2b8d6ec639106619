/*
 * Handles Firebase Cloud Messaging events for the app. A refreshed token is saved in the default
 * shared preferences under "notificationToken". A data message carrying both "id" and
 * "expirationDate" is passed to the app's NotificationManager.addNotify as a single combined key.
 * Every time the service is created, addNotify is also called with null instead of a key.
 */
package net.meltavio.client;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class  FirebaseMessagingServiceEx extends FirebaseMessagingService {

    private static final String TAG = "MeltaVioMsgService";

    @Override
    public void onCreate() {
        super.onCreate();
        handlePendingMessage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewToken(String token) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // apply writes asynchronously, so the token may not be on disk yet when
        // sendRegistrationToServer runs.
        editor.putString("notificationToken", token);
        editor.apply();

        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData() != null) {
            // The key joins the two fields, e.g. id "42" and expirationDate "X" give "42_exp_X"; a
            // message missing either field is ignored.
            String id = remoteMessage.getData().get("id");
            String expirationDate = remoteMessage.getData().get("expirationDate");
            if(id!=null && expirationDate!=null)
                NotificationManager.addNotify(this, id + "_exp_" + expirationDate);
        }
    }

    private void handleNow() {
    }

    private void sendRegistrationToServer(String regToken) {
    }

    public void handlePendingMessage()
    {
        NotificationManager.addNotify(this, null);
    }

}
