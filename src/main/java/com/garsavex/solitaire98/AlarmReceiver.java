/*
 * Handles alarm broadcasts by posting a notification only for the three inactivity reminder IDs
 * defined in NotifManager; any other ID produces no notification. The reminder text is chosen from
 * the day count carried in the intent. Tapping the notification opens the splash screen, passing
 * the same notification ID as an extra.
 */
package com.garsavex.solitaire98;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.garsavex.solitaire98.notifications.NotifManager;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {

        String tmpContentText;

        // Title and text both start as the app name; only the text is replaced below, so the title
        // stays fixed.
        String notifContentTitle = "Solitaire";
        String notifContentText = "Solitaire";

        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        //On récupère l'id de la notification renseigné dans l'alarme
        int notifID = intent.getIntExtra("NOTIF_ID", 0);

        //On récupère aussi la durée que nous a renvoyée l'alarme
        int days = intent.getIntExtra("NOTIF_DAYS", 15);

        intent.getStringExtra("INTENT_NAME");

        Log.d("notifManager", "Vous avez reçu une notif venant de " + intent.getFlags());
        Log.d("notifManager", "FLAG_ACTIVITY_NEW_TASK vaut " + Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("notifManager", "notifID vaut " + notifID);

        //Si l'id de la notification renseignée dans l'alarme n'est pas l'ID de celle qui renouvelle tous les jours, alors elle correspond obligatoirement à celles qui informent l'utilisateur qu'il n'a pas ouvert l'appli depuis X jours.
        if (notifID == NotifManager.firstNotifID || notifID == NotifManager.secondNotifID || notifID == NotifManager.thirdNotifID) {

            Log.d("notifManager","On est dans AlarmReceiver et notifID != dailyNotifID");
            // The day count picks the text: 30 gives NOTIF_2, 60 gives NOTIF_3, and any other
            // value, including the fallback of 15 when the extra is absent, gives NOTIF_1.
            switch (days) {
                case 30:
                    tmpContentText = ctx.getString(R.string.NOTIF_2);
                    break;
                case 60:
                    tmpContentText = ctx.getString(R.string.NOTIF_3);
                    break;
                default:
                    tmpContentText = ctx.getString(R.string.NOTIF_1);
                    break;
            }

            notifContentText = tmpContentText;

            //S'ouvre quand l'utilisateur clique sur la notification
            Intent notificationIntent = new Intent(ctx, SplashscreenActivity.class);
            notificationIntent.putExtra("NOTIF_ID", notifID);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
            // context rather than from an activity.
            notificationIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using notifID as the request code keeps one pending intent per reminder, and
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one instead of keeping stale
            // values.
            PendingIntent contentIntent = PendingIntent.getActivity (ctx, notifID, notificationIntent , PendingIntent.FLAG_UPDATE_CURRENT);


            Notification n = null;

            // Only API 21 and later get the accent colour, because setColor exists from that
            // level; API 16 to 20 use build(), and older versions fall back to getNotification().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                n = new Notification.Builder(ctx)
                        .setContentTitle(notifContentTitle)
                        .setContentText(notifContentText)
                        .setColor(Color.argb(255, 31, 113, 57))
                        .setSmallIcon(R.drawable.ic_stat_icon_android2)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .getNotification();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                n = new Notification.Builder(ctx)
                        .setContentTitle(notifContentTitle)
                        .setContentText(notifContentText)
                        .setSmallIcon(R.drawable.ic_stat_icon_android2)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .build();
            } else {
                n = new Notification.Builder(ctx)
                        .setContentTitle(notifContentTitle)
                        .setContentText(notifContentText)
                        .setSmallIcon(R.drawable.ic_stat_icon_android2)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .getNotification();
            }

            // Posting under notifID replaces any earlier notification with the same ID instead of
            // adding a second one, and auto-cancel removes it once tapped.
            manager.notify(notifID, n);
        }


    }
}
