package com.melbetia.access.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.utils.AppLogger;

/**{@link AlertNotifier} builds, shows and cancels the status bar notifications of the app. <BR>
 * This class is implemented as Singleton pattern where only one instance is allowed.
 */

public class AlertNotifier {

  /**
   * Re-read from Main.context in every show and cancel call, not only in the constructor.
   */
  private static NotificationManager manager;

  private static final String CHANNEL_ID = "alerts";

  /**
   * Enum used to identity the notification state.
   * <p>
   * The states <br>
   * {@link NotifyState#IDLE} : Initial state<br>
   * {@link NotifyState#NOTIFICATION_SHOWN} : When notification shown in
   * notification bar
   * <p>
   * 
   */
  public enum NotifyState {
    IDLE, NOTIFICATION_SHOWN
  };
  


    /**
   * Contains the notification code set by {@link MarbleNotificationService}
   */
  private static int code;

  /**
   * The current instance of {@link AlertNotifier}
   */
  private static AlertNotifier instance = null;

  /**
   * Stores the current state of the ongoing notification
   */
  private NotifyState state;

  /**
   * Creates a instance of notification manager
   */
  private AlertNotifier()
  {
    state = NotifyState.IDLE;
      // Main.context must be set before the first getInstance call.
      manager = (NotificationManager) Main.context.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          Main.context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
  }
  
  /**
   * Returns the single instance of {@link AlertNotifier}, creating it on first use.
   */
  public static AlertNotifier getInstance()
  {
    // Locking on the class makes concurrent first calls create a single instance.
    synchronized (AlertNotifier.class)
    {
    if (null == instance)
    {
        instance = new AlertNotifier();
    }
    }
    return instance;
  }

  /**
   * Gets you the code of notification
   */
  public static int getCode() {
    return code;
  }

  /**
   * Sets the notification code as per the appropriate type of alert which is being shown.
   *
   * @param c The integer based code corresponding to respective event on which alert
   * is being shown.
   */
  public static void setCode(int c) {
    code = c;
  }

  /**
   * Cancels a shown notification.
   *
   * @param id {@link NotificationInfo#getId()}
   */
  public void cancel(int id)

  {
    // Does nothing while Main.context is null.
    if (Main.context != null) {
        manager = (NotificationManager) Main.context.getSystemService(
          Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        // Cancelling an id that is not shown has no effect.
        manager.cancel(id);
      }
    }
  }

  /**Shows the notification described by the given info.
   *
   * @param info {@link NotificationInfo} corresponding to specific alert.
   * @see #buildNotification(NotificationInfo)
   */
  public void show(NotificationInfo info) {
    // -------- BUILD THE NOTIFICATION ---------
    manager = (NotificationManager) Main.context.getSystemService(
        Context.NOTIFICATION_SERVICE);
    Notification notification = buildNotification(info);
    // OR adds the info flags, such as auto-cancel, to the flags the builder set instead of
    // replacing them.
    notification.flags |= info.getFlags();
    if (manager == null) {
      AppLogger.logInfo("notification", "Notification manager null");
    }
    // Posting with an id already shown replaces that notification.
    manager.notify(info.getId(), notification);

  }

  /**Builds the notification object from a {@link NotificationInfo}.
   *
   * @param info {@link NotificationInfo} which encapsulates the meta information
   * related to a perticular notification
   * @return the notification object as per the info object specified.
   */
  private Notification buildNotification(NotificationInfo info) {
    Notification.Builder builder = new Notification.Builder(Main.context, CHANNEL_ID)
                                  .setSmallIcon(R.drawable.logo)
                                  .setContentIntent(info.getIntent())
                                  .setContentTitle(info.getTitle())
                                  .setContentText(info.getText())
                                  .setSmallIcon(info.getIcon()).setTicker(info.getTitle())
                                  .setStyle(new Notification.BigTextStyle().bigText(info.getText()))
                                  .setDefaults(-1);
    return builder.build();
  }
}
