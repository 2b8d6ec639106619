/*
 * Queues notification ids in shared preferences, fetches each one's content on a single background
 * thread, posts it as a system notification, and runs the actions its buttons send back. addNotify
 * appends an entry under syncNotifList and, guarded by syncQueue, either starts a
 * RunnableShowNotify pass or adds to the count of runs it owes. Each pass takes entries from the
 * top of the stored list, asks MainActivity.callHttpNotifyGetMessage for the content, shows it
 * through showNotify, removes the entry and then reschedules itself. NotifyReceiver calls
 * runAction, which hides the notification, opens MainActivity or calls back through
 * RunnableCallUrlAction on the same pool.
 */
package net.meltavio.client;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationManager {
    /**
     * One worker thread, so show passes and URL actions run one after another and a show pass
     * never overlaps another.
     */
    private static ScheduledThreadPoolExecutor schedTDPool = new ScheduledThreadPoolExecutor(1);
    /**
     * Main-thread handler; RunnableCallUrlAction posts its cancel through it after its background
     * call.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards qrunning and cntQueue, which together tell addNotify whether a show pass is alive and
     * how many more runs it owes.
     */
    private static Object syncQueue = new Object();
    private static boolean qrunning = false;
    /**
     * Owed run count, capped at 2 by addNotify; each RunnableShowNotify run spends one, and the
     * run that finds it at 0 clears qrunning and stops rescheduling.
     */
    private static int cntQueue = 0;
    /**
     * Guards every read-modify-write of the stored "messageList", so addNotify and the show pass
     * cannot overwrite each other's changes.
     */
    private static Object syncNotifList = new Object();

    /**
     * Dispatches an action name that NotifyReceiver has split off; any name other than the three
     * handled here does nothing. For "openApp" the app is opened before the notification is
     * cancelled, while "callUrlAction" does no cancel here and leaves that to
     * RunnableCallUrlAction once its call returns a result.
     */
    public static void runAction(Context context, String action, Integer idNotify, String idDWSNotify, String sKey) {
        if (action.equals("hideNotification")) {
            hideNotification(context, idNotify);
        } else if (action.equals("openApp")) {
            openApp(context, sKey);
            hideNotification(context, idNotify);
        } else if (action.equals("callUrlAction")) {
            // Queued on the single worker thread rather than run on the caller's thread, so it
            // waits behind any show pass already running.
            schedTDPool.execute(new RunnableCallUrlAction(context, idNotify, idDWSNotify, sKey));
        }
    }

    /**
     * idNotify must not be null, since it is unboxed.
     */
    static private void hideNotification(Context context, Integer idNotify) {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(idNotify);
    }

    static private void openApp(Context context, String openAppParam) {
        // With no connection it returns before the activity is started or the parameter is stored.
        if (!Common.isConnectedToInternet(context)) {
            return;
        }
        Intent intentOpen = new Intent(context, MainActivity.class);
        intentOpen.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ACTIVITY_SINGLE_TOP reuses a MainActivity already at the top of its task instead of
        // stacking a new one; a failed send is ignored and the parameter handling below still
        // runs.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intentOpen, PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (Exception e) {
        }
        boolean isInForeground = false;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    // A process at foreground or service importance counts as running, so the
                    // parameter is delivered at once to the live activity, if there is one.
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                        if(openAppParam == null) {
                            openAppParam = "";
                        }
                        // Delivery needs both a matching process and a live MainActivity instance;
                        // if getInstance returns null, isInForeground stays false and the
                        // parameter goes to the preferences below.
                        MainActivity mainActivity = MainActivity.getInstance();
                        if(mainActivity != null) {
                            isInForeground = true;
                            mainActivity.sendNotifyOpenApp(openAppParam);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Not delivered to a running activity: keep the parameter for the next start of the app
        if (!isInForeground) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // A null openAppParam reaches this point unchanged, because it only becomes "" inside
            // the loop; putString with null removes the key.
            editor.putString("openAppParam", openAppParam);
            editor.apply();
        }
    }

    /**
     * Reads the stored JSON array of entries. An absent or empty value gives a new empty list, and
     * unparsable JSON deletes the key and also gives an empty list, so a corrupted value is
     * dropped instead of failing every later read.
     */
    static private List<String> getMessageList(SharedPreferences prefs, Gson gson) {
        List<String> messageList;
        String sMessageList = prefs.getString("messageList", "");
        if (!sMessageList.equals("")) {
            try {
                // Parsed as a raw ArrayList; JSON strings come back as String elements, which is
                // what the entries are.
                messageList = gson.fromJson(sMessageList, ArrayList.class);
            } catch (Exception e) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("messageList");
                editor.apply();
                messageList = new ArrayList<>();
            }
        } else {
            messageList = new ArrayList<>();
        }
        return messageList;
    }

    static private void setMessageList(SharedPreferences prefs, Gson gson, List<String> messageList) {
        String jsonMessageList = gson.toJson(messageList, new TypeToken<List<String>>() {
        }.getType());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("messageList", jsonMessageList);
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // getMessageList inside the same lock already sees this list.
        editor.apply();
    }

    // Entries have the form "<id>_exp_<expiry millis>"; only the last 10 are kept
    static public void addNotify(Context context, String idNotifyDWSExp) {
        boolean listingNotify = false;
        synchronized (syncNotifList) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            List<String> messageList = getMessageList(prefs, gson);
            // A null argument adds nothing and only starts a pass if entries are still stored,
            // which resumes processing of a list that is already waiting.
            if (idNotifyDWSExp != null) {
                listingNotify = true;
                messageList.add(idNotifyDWSExp);
                // Example: with 10 entries stored, adding an 11th drops the oldest and keeps the
                // 10 newest. remove(Object) deletes the first equal string, which is that same
                // index-0 entry.
                if (messageList.size() > 10) {
                    messageList.remove(messageList.get(0));
                }
                setMessageList(prefs, gson, messageList);
            } else if (messageList.size() > 0) {
                listingNotify = true;
            }
        }
        if (listingNotify) {
            synchronized (syncQueue) {
                // No pass alive: mark it alive and start one immediately with a count of 1, which
                // that pass spends at once.
                if (!qrunning) {
                    qrunning = true;
                    cntQueue++;
                    try {
                        schedTDPool.execute(new RunnableShowNotify(context));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (cntQueue < 2) {
                    cntQueue++;
                }
            }
        }
    }

    /**
     * One self-rescheduling drain pass over the stored list; the same instance, with its context,
     * is scheduled again after each drain.
     */
    private static class RunnableShowNotify implements Runnable {
        private Context context;

        RunnableShowNotify(Context context) {
            this.context = context;
        }

        /**
         * Peeks at the oldest entry without removing it, so an entry stays stored until it has
         * been handled.
         */
        private String getNotifyFromTop() {
            synchronized (syncNotifList) {
                Gson gson = new Gson();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                List<String> messageList = getMessageList(prefs, gson);
                if (messageList.isEmpty()) {
                    return null;
                }
                return messageList.get(0);
            }
        }

        /**
         * Removes the entry only if it is still at the top. While this pass was fetching,
         * addNotify may have dropped the oldest entry once the list exceeded 10, and the top is
         * then a different entry that must stay.
         */
        private void removeNotifyFromTop(String idNotifyDWSExp) {
            synchronized (syncNotifList) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                Gson gson = new Gson();
                List<String> messageList = getMessageList(prefs, gson);
                if (!messageList.isEmpty()) {
                    if (idNotifyDWSExp.equals(messageList.get(0))) {
                        messageList.remove(0);
                        setMessageList(prefs, gson, messageList);
                    }
                }
            }
        }

        public void run() {
            // Spends one owed run. With none left, it marks the pass dead and returns without
            // rescheduling, so the next addNotify starts a fresh pass.
            synchronized (syncQueue) {
                if (cntQueue > 0) {
                    cntQueue--;
                } else {
                    qrunning = false;
                    cntQueue = 0;
                    return;
                }
            }
            do {
                String idNotifyDWSExp = getNotifyFromTop();
                // An empty list ends the drain, and the pass goes on to its rescheduled check.
                if (idNotifyDWSExp == null) {
                    break;
                }
                try {
                    Gson gson = new Gson();
                    // Example: "42_exp_9000" gives id "42" and expiry text "9000". An entry
                    // without "_exp_" throws here, is caught below, and is then removed like a
                    // handled entry.
                    String idNotifyDWS = idNotifyDWSExp.split("_exp")[0];
                    String strExpiry = idNotifyDWSExp.split("_exp_")[1];

                    Date expiryDate = new Date(Long.parseLong(strExpiry));
                    Date currentTime = new Date();
                    // Expired entries are never fetched; they fall through to removal without a
                    // notification.
                    if (expiryDate.after(currentTime)) {
                        String sNotifyData = MainActivity.callHttpNotifyGetMessage(idNotifyDWS);
                        // A null reply leaves the entry at the top and ends this drain, so the
                        // next owed run retries it instead of removing it.
                        if (sNotifyData == null) {
                            break;
                        }
                        NotifyConfig nc = gson.fromJson(sNotifyData, NotifyConfig.class);
                        // Only type "message" is shown; entries of other types are removed without
                        // a notification.
                        if (nc != null) {
                            if (nc.getType().equals("message")) {
                                showNotify(nc);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Removal has its own try, so an entry is still removed after the fetch, the parse
                // or showNotify threw, for example on bad Base64 image data.
                try {
                    removeNotifyFromTop(idNotifyDWSExp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (true);
            // Run again later to check for queued requests
            schedTDPool.schedule(this, 2L, TimeUnit.SECONDS);
        }

        /**
         * Builds and posts one notification from nc. Each PendingIntent targets NotifyReceiver and
         * carries this notification's idNotify, so the receiver can cancel it, and nc's server id
         * for the callback.
         */
        public void showNotify(NotifyConfig nc) {
            // Fallback for button colors that arrive empty.
            String strColorDefault = context.getResources().getString(R.color.defColTitBtn);
            Intent intent;
            PendingIntent pendingIntent;
            // Uptime milliseconds cast to int keep only the low 32 bits; the result is the
            // notification id and the request code of every PendingIntent below.
            int idNotify = (int) SystemClock.uptimeMillis();
            String CHANNEL_ID = context.getString(R.string.defaultNotificationChannelId);
            Uri notification_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setColor(context.getColor(R.color.defColTitBtn))
                            .setAutoCancel(true)
                            .setSound(notification_uri);


            // A missing or empty subtext (the getter gives "" for a missing field) sets none.
            if (!nc.getAppSubText().equals("")) {
                builder.setSubText(nc.getAppSubText());
            }

            if (nc.getTitleVisible()) {
                String strColor = nc.getTitleColor();
                // Colors may arrive with or without the leading '#': "ff0000" becomes "#ff0000",
                // and "#00ff00" stays as it is.
                if (!strColor.contains("#")) {
                    strColor = "#" + strColor;
                }
                Spanned spannedTitle = HtmlCompat.fromHtml("<font color=\"" + strColor + "\">" + nc.getTitle() + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY);
                builder.setContentTitle(spannedTitle);
            }
            if (nc.getTextVisible()) {
                String strColor = nc.getTextColor();
                if (!strColor.contains("#")) {
                    strColor = "#" + strColor;
                }
                Spanned spanned = HtmlCompat.fromHtml("<font color=\"" + strColor + "\">" + nc.getText() + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY);
                // The text goes into a BigTextStyle so it can expand beyond one line; no plain
                // content text is set.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(spanned);
                builder.setStyle(bigTextStyle);
            }
            if (nc.getImageVisible()) {
                // Base64.decode throws on malformed input, which aborts showNotify and is caught
                // in run; bytes that are not an image make decodeByteArray return null, so no
                // large icon is set.
                byte[] decodedString = Base64.decode(nc.getImageData(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                builder.setLargeIcon(bitmap);
            }
            // Buttons are added in the order 1, 2, 3; each sends its own action string and puts
            // its number in the "button" extra.
            if (nc.getButton1Visible() || nc.getButton2Visible() || nc.getButton3Visible()) {
                if (nc.getButton1Visible()) {
                    intent = new Intent(context, NotifyReceiver.class);
                    intent.setAction(nc.getButton1Action());
                    intent.putExtra("button", 1);
                    intent.putExtra("idNotify", idNotify);
                    intent.putExtra("idDWSNotify", nc.getId());
                    // Each notification's PendingIntents use its idNotify as request code, so
                    // FLAG_UPDATE_CURRENT cannot hand one notification's extras to another's buttons.
                    pendingIntent = PendingIntent.getBroadcast(context, idNotify, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    String strColor = nc.getButton1Color();
                    if (strColor.equals("")) {
                        // An empty button color takes the default resource color before the '#'
                        // check.
                        strColor = strColorDefault;
                    }
                    if (!strColor.contains("#")) {
                        strColor = "#" + strColor;
                    }
                    Spanned spannedTitle = HtmlCompat.fromHtml("<font color=\"" + strColor + "\">" + nc.getButton1Label() + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY);
                    NotificationCompat.Action actionNotify = new NotificationCompat.Action.Builder(0, spannedTitle, pendingIntent).build();
                    builder.addAction(actionNotify);
                }
                if (nc.getButton2Visible()) {
                    intent = new Intent(context, NotifyReceiver.class);
                    intent.setAction(nc.getButton2Action());
                    intent.putExtra("button", 2);
                    intent.putExtra("idNotify", idNotify);
                    intent.putExtra("idDWSNotify", nc.getId());
                    pendingIntent = PendingIntent.getBroadcast(context, idNotify, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    String strColor = nc.getButton2Color();
                    if (strColor.equals("")) {
                        strColor = strColorDefault;
                    }
                    if (!strColor.contains("#")) {
                        strColor = "#" + strColor;
                    }
                    Spanned spannedTitle = HtmlCompat.fromHtml("<font color=\"" + strColor + "\">" + nc.getButton2Label() + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY);
                    NotificationCompat.Action actionNotify = new NotificationCompat.Action.Builder(0, spannedTitle, pendingIntent).build();
                    builder.addAction(actionNotify);
                }
                if (nc.getButton3Visible()) {
                    intent = new Intent(context, NotifyReceiver.class);
                    intent.setAction(nc.getButton3Action());
                    intent.putExtra("button", 3);
                    intent.putExtra("idNotify", idNotify);
                    intent.putExtra("idDWSNotify", nc.getId());
                    pendingIntent = PendingIntent.getBroadcast(context, idNotify, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    String strColor = nc.getButton3Color();
                    if (strColor.equals("")) {
                        strColor = strColorDefault;
                    }
                    if (!strColor.contains("#")) {
                        strColor = "#" + strColor;
                    }
                    Spanned spannedTitle = HtmlCompat.fromHtml("<font color=\"" + strColor + "\">" + nc.getButton3Label() + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY);
                    NotificationCompat.Action actionNotify = new NotificationCompat.Action.Builder(0, spannedTitle, pendingIntent).build();
                    builder.addAction(actionNotify);
                }
            }
            // As for the subtext, a missing or empty default action sets no content intent.
            if (!nc.getDefaultAction().equals("")) {
                intent = new Intent(context, NotifyReceiver.class);
                // Tapping the notification body sends the default action with no "button" extra.
                intent.setAction(nc.getDefaultAction());
                intent.putExtra("idNotify", idNotify);
                intent.putExtra("idDWSNotify", nc.getId());
                pendingIntent = PendingIntent.getBroadcast(context, idNotify, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            }
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26 a notification is posted on a channel, which is created here before each
            // post; creating it again with the same id does not change the importance of the
            // existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Channel human readable title";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            notificationManager.notify(idNotify, builder.build());
        }

    }

    /**
     * Calls MainActivity.callHttpNotifyDoAction on the worker thread and cancels the notification
     * on the main thread only when that call returns non-null; a null result leaves the
     * notification in place.
     */
    private static class RunnableCallUrlAction implements Runnable {
        Context context;
        Integer idNotify;
        String idNotifyDWS;
        String sKey;

        RunnableCallUrlAction(Context context, Integer idNotify, String idNotifyDWS, String sKey) {
            this.context = context;
            this.idNotify = idNotify;
            this.idNotifyDWS = idNotifyDWS;
            this.sKey = sKey;
        }

        public void run() {
            String res = MainActivity.callHttpNotifyDoAction(idNotifyDWS, sKey);
            if (res != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideNotification(context, idNotify);
                    }
                });
            }
        }
    }

}
