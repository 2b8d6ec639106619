/*
 * Receives a tap on a notification button or body, splits the action into a name and an optional
 * key, and passes both ids to NotificationManager.runAction.
 */
package net.meltavio.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Integer idNotify = (Integer) extras.get("idNotify");
        String idDWSNotify = (String) extras.get("idDWSNotify");
        String actionNotify = intent.getAction();
        String sKey;

        // The action may carry a key after ':'
        int pos = actionNotify.indexOf(":");
        // Example: "callUrlAction:k9" gives action "callUrlAction" and key "k9"; a ':' at index 0
        // is not split.
        if(pos > 0) {
            sKey = actionNotify.substring(pos + 1);
            actionNotify = actionNotify.substring(0, pos);
        } else {
            sKey = null;
        }
        NotificationManager.runAction(context, actionNotify, idNotify, idDWSNotify, sKey);
    }
}
