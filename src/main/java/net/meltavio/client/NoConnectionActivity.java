/*
 * Screen shown while there is no internet connection, which closes itself once
 * Common.isConnectedToInternet reports a connection. The check runs both from a
 * CONNECTIVITY_ACTION broadcast receiver and from onResume. The two share state through the
 * default shared preferences: "isOpened" records whether the app was in the foreground and
 * "firstConnectionOk" is only read here, both defaulting to true. When the connection returns,
 * MainActivity is started again only if "firstConnectionOk" is false and the app counts as open.
 */
package net.meltavio.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

public class  NoConnectionActivity extends AppCompatActivity {

    private BroadcastReceiver myReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPrefFirst = PreferenceManager.getDefaultSharedPreferences(this);
        // If the last recorded state was not foreground, the task is sent to the back so this
        // screen does not pull the app forward; on the first run the default true keeps it
        // visible.
        boolean isOpenCall = sharedPrefFirst.getBoolean("isOpened", true);

        if(!isOpenCall){
            moveTaskToBack(true);
        }
        setContentView(R.layout.activity_no_connection);

        // The receiver is registered here and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Broadcasts registered this way are delivered on the main thread, so finishing and
        // starting activities from onReceive is allowed.
        myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcastIntent) {
                if(Common.isConnectedToInternet(context)){
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean isFirst = sharedPref.getBoolean("firstConnectionOk", true);
                    boolean isOpen = sharedPref.getBoolean("isOpened", true);
                    // MainActivity is started again only when it started without a connection
                    // ("firstConnectionOk" false) and the app was in the foreground. Otherwise
                    // this screen just closes.
                    if(!isFirst) {
                        if(isOpen){
                            Intent intent = new Intent(NoConnectionActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    }
                    // After finishing, "isOpened" is reset to true so the next creation of this
                    // screen does not immediately move the task to the back.
                    NoConnectionActivity.this.finish();
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("isOpened", true);
                    editor.apply();
                }
            }
        };
        registerReceiver(myReceiver, filter);

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stores whether the app is treated as foreground under "isOpened", which the receiver and
        // the next onCreate read.
        // the app counts as opened when any of its processes is in the foreground
        boolean isOpenCall = Common.isInForeground(this);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isOpened", isOpenCall);
        editor.apply();
        // Repeats the receiver's check so a connection that already exists when the screen resumes
        // closes it without waiting for a broadcast; unlike the receiver, it uses the foreground
        // state just computed rather than the stored one.
        if(Common.isConnectedToInternet(this)){
            boolean isFirst =  sharedPref.getBoolean("firstConnectionOk", true);
            if(!isFirst) {
                if(isOpenCall){
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
            }
            this.finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStart() {
        // Passing 0, 0 removes the transition animation when this screen appears.
        overridePendingTransition(0, 0);
        super.onStart();
    }

    /**
     * Left empty so the user cannot back out while offline; the screen only closes when a
     * connection is detected.
     */
    @Override
    public void onBackPressed() {

    }
}
