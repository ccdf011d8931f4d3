package com.melbetia.access.android.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.melbetia.access.android.Main;

/**
 * Repeating alarms that broadcast to a receiver class. The interval is also the request code, so
 * cancelAlarm needs the interval the alarm was scheduled with.
 */
public class AlarmScheduler {

    /**
     * First fires one interval from now, then every interval.
     */
    public static void scheduleRepeating(long interval, Class receiver) {
        AlarmManager alarmManager = (AlarmManager) Main.context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, getPendingIntent(interval, receiver));
    }

    public static void cancelAlarm(long interval, Class receiver) {
        AlarmManager alarmManager = (AlarmManager) Main.context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(interval, receiver));
    }

    private static PendingIntent getPendingIntent(long interval, Class receiver) {
        Intent intent = new Intent(Main.context, receiver);
        return PendingIntent.getBroadcast(Main.context, (int) interval, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
