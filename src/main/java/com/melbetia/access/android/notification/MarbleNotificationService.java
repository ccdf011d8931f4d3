/*
 * Handles a tap on a status bar notification whose pending intent points at this service. The
 * notification code arrives as the intent's data URI. It is stored through AlertNotifier.setCode
 * and flagged on Main, and then it picks how the app reopens. When Main.splashRequired is set,
 * listed codes go through the splash screen. Otherwise the current activity's task is moved to the
 * front, or the splash screen is started when there is no such task.
 */
package com.melbetia.access.android.notification;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.ui.ScrSplash;
import com.melbetia.access.android.utils.AppLogger;

/**This service class is started when user clicks on notification sent by marble.
 * Then marble app is opened or brought to top.
 * @see {@link Service}
 */
public class MarbleNotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri notificationCodeUri = intent.getData();

        // The data URI is the decimal id set by NotificationInfo, so a URI of 1004 parses to the
        // code 1004.
        int notificationCode = Integer.parseInt(notificationCodeUri.toString());

        AlertNotifier.setCode(notificationCode);

        Main.launchedFromNotification = true;

        // While the splash is required, codes outside this list, such as 1008, are only recorded
        // and open nothing.
        if (Main.splashRequired) {
            // notification codes that reopen the app through the splash screen
            switch (notificationCode) {
                case 1000:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1009: {
                    launchSplash(true);
                }
            }
        } else {
            Activity activity = Main.getCurrentActivity();
            if (activity != null && activity.getTaskId() > 0) {
                ActivityManager am = (ActivityManager) Main.context.getSystemService(Context.ACTIVITY_SERVICE);
                am.moveTaskToFront(activity.getTaskId(), 0);
                AppLogger.logInfo("Notification","Task id");
                AppLogger.logInfo("Notification","Task id" + activity.getTaskId());
            } else {
                launchSplash(false);
            }
        }
        // START_NOT_STICKY stops the system from recreating this service after it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void launchSplash(boolean userNotification) {
        Intent intent = new Intent(Main.context, ScrSplash.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from Main.context
        // rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notification", userNotification);
        Main.context.startActivity(intent);

    }

}
