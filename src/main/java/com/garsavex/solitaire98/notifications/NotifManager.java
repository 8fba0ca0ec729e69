/*
 * Schedules local notification alarms through AlarmManager. checkNotifs sets three one-shot
 * broadcasts for 15, 30 and 60 days ahead, then a daily repeating one at a stored time of day.
 * Each alarm fires the action android.media.action.DISPLAY_NOTIFICATION with a NOTIF_ID extra, and
 * each kind of alarm has its own fixed request code, so rescheduling replaces the earlier alarm.
 * The daily time lives in the static notificationTime and in the NotificationTime preference.
 * setHourNotification rolls that time into the future and saves it, and setNewHourForNotification
 * registers the repeating alarm from it.
 */
package com.garsavex.solitaire98.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.garsavex.solitaire98.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotifManager {
    private Context context;

    /**
     * Request codes for the PendingIntents. Alarms whose PendingIntents match replace one another,
     * and a match means the same request code plus the same action and category, so these distinct
     * values keep the four alarms apart.
     */
    public static final int firstNotifID = 4268;
    public static final int secondNotifID = 9172;
    public static final int thirdNotifID = 1650;
    public static long notificationTime;
    /**
     * Assigned only in the constructor and used by setHourNotification, so a NotifManager must be
     * created before that static method runs.
     */
    public static SharedPreferences preferences;
    public static final int dailyNotifID = 8124;

    public NotifManager(Context context){
        this.context = context;
        preferences = context.getSharedPreferences("OptionsPreferencesFile", Context.MODE_PRIVATE);
    }

    public void checkNotifs(Context context){
        Log.d("notifManager", "On est au début dans sendDailyNotif");
        // Each call re-arms these alarms counted from now, so the 15-day alarm fires only after 15
        // days without another call.
        sendNotif(context, 15);
        sendNotif(context, 30);
        sendNotif(context, 60);
        sendDailyNotif(context);
    }

    private void sendNotif(Context context, int days) {
        int notifID;
        switch (days) {
            case 15:
            // Any other day count shares the 15-day request code and so would replace that alarm.
            default:
                notifID = firstNotifID;
                break;
            case 30:
                notifID = secondNotifID;
                break;
            case 60:
                notifID = thirdNotifID;
                break;
        }

        // Delay in seconds: 15 days gives 1,296,000 and 60 days gives 5,184,000, both well within
        // int range.
        int delay = days * 24 * 60 * 60;

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("NOTIF_ID", notifID);
        notificationIntent.putExtra("NOTIF_DAYS", days);

        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
        // set() with an equal PendingIntent cancels the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, delay);

        manager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    private void sendDailyNotif(Context context) {

        Log.d("notifManager", "On est au début dans sendDailyNotif");

        int notifID = dailyNotifID;

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Log.d("notifManager","On est dans sendDailyNotif() et notifID vaut " + notifID);

        notificationIntent.putExtra("NOTIF_ID", notifID);
        notificationIntent.putExtra("INTENT_NAME", "notifFromDailyNotif");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        // Only the hour changes, so a call at 09:42:10 gives today at 18:42:10. This value is used
        // only when no time is stored.
        cal.set(Calendar.HOUR_OF_DAY, 18);
        Date dataHour = cal.getTime();

        SharedPreferences prefs = context.getSharedPreferences("OptionsPreferencesFile", Context.MODE_PRIVATE);


        notificationTime = prefs.getLong("NotificationTime", dataHour.getTime());

        Log.d("notifManager","On est dans sendDailyNotif et notificationTime vaut " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(notificationTime));
        Log.d("notifManager","On est dans sendDailyNotif et dataHour.getTime() vaut " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(dataHour.getTime()));
        Log.d("notifManager","On est dans sendDailyNotif et calendar.getTimeInMillis() vaut " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(cal.getTimeInMillis()));

        Log.d("notifManager2","On est dans sendDailyNotif() et notificationTime vaut " + Tools.formatTime(notificationTime));
        Log.d("notifManager2","On est dans sendDailyNotif() et System.currentTimeMillis() vaut " + Tools.formatTime(System.currentTimeMillis()));


        // Si l'heure est déjà passée, la notification est reportée au lendemain
        if(notificationTime < System.currentTimeMillis()){
            // A stored time that has already passed is rolled forward by whole days and saved
            // before scheduling. A future time is scheduled as it is.
            setNewHourForNotification(context, true, cal);
        }
        else {
            setNewHourForNotification(context, false, cal);
        }
    }

    public static void setHourNotification(long hourTime, Calendar cal){


        long hourtTimeModified = hourTime;

        Log.d("notifManager", "On est dans notifManager et notificationTime vaut "+ SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(notificationTime));
        Log.d("notifManager", "On est dans notifManager et currentTimeMillies vaut "+ SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(System.currentTimeMillis()));
        Log.d("notifManager", "On est dans notifManager et notificationTime vaut "+ SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(hourtTimeModified));

        // Adds whole days until the time is no longer in the past. For example, a stored time of
        // yesterday 18:00 with now at today 20:00 becomes today 18:00, which is still past, then
        // tomorrow 18:00.
        while(hourtTimeModified < System.currentTimeMillis()){
            hourtTimeModified = hourtTimeModified + AlarmManager.INTERVAL_DAY;
            Log.d("notifManager", "On est dans le while et notificationTime vaut "+ SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(notificationTime));
        }

        notificationTime = hourtTimeModified;
        cal.setTimeInMillis(notificationTime);

        SharedPreferences.Editor ed = preferences.edit();
        ed.putLong("NotificationTime", notificationTime);
        // apply writes asynchronously, while the static field already holds the new value.
        ed.apply();
    }

    public static void  setNewHourForNotification(Context context, boolean dayAfter, Calendar cal) {
        Log.d("notifManager", "On est dans setNewHourNotification");
        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Log.d("notifManager", "On est dans setNewHourForNotification() après être sorti du TimePicker");

        notificationIntent.putExtra("NOTIF_ID", dailyNotifID);
        notificationIntent.putExtra("INTENT_NAME", "notifFromDailyNotif");

        // Uses the same request code, action and category as sendDailyNotif, so the new schedule
        // replaces that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, dailyNotifID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Starts from the static notificationTime, which the caller must set first. When dayAfter
        // is false, that time is used unchanged and cal is not touched.
        long tempsNotif = notificationTime;

        Log.d("notifManager", "dayAfter vaut "+ dayAfter);

        if(dayAfter){
            while(tempsNotif < System.currentTimeMillis()){
                tempsNotif = tempsNotif + AlarmManager.INTERVAL_DAY;
            }

            // tempsNotif is already in the future here, so setHourNotification only stores and
            // saves it.
            setHourNotification(tempsNotif, cal);
        }

        // Inexact repeating lets the system shift each daily delivery.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, tempsNotif, AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
