/*
 * Holds what AlertNotifier needs to show one alert: id, title, text, icon, flags and the pending
 * intent fired on tap. The two-argument constructor fills every field from an alert id and a
 * parameter whose type depends on that id. The no-argument one leaves the fields for the setters
 * to fill. Most ids send the tap to MarbleNotificationService with the id as data URI. Id 1002
 * opens MarbleDialogActivity, and id 1007 opens the email app. An id not in the switch keeps the
 * default title, with null text and intent.
 */
package com.melbetia.access.android.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.ui.MarbleDialogActivity;
import com.melbetia.access.android.utils.AppLogger;

/**This class holds the id, title, text, icon, flags and pending intent of a
 * status bar notification.
 */

public class NotificationInfo
{
  /**
   * Notification id
   */
  private int id;
  private String title;
  private String text;
  private PendingIntent intent;
  private int icon;
  private int flags;
  private int mode = 1;

  /**
   * Fields stay at their defaults (zero id and icon, null strings and intent) until the setters
   * run.
   */
  public NotificationInfo()
  {
  }
  
  /**
   * params must match the id: an Integer for 1000 and 1003, a String[] for 1004, otherwise the
   * cast in configure throws ClassCastException.
   */
  public NotificationInfo(int id, Object params) {
    configure(id, params);
  }

  /**Configures the {@link NotificationInfo} object as per the incoming id i.e which
   * alert is being shown in notification bar. <BR>
   * 
   * @param id An integer corresponding to the alert which is being processed.
   * @param par The parameter related to specific alert which is used to build the notification
   * corresponding to that alert.
   */
  
private void configure(int id, Object par) {
    // Default title kept for any id the switch does not match; text then stays null.
    String title = Main.context.getString(R.string.malware_notification_alert_header);
    String text = null;

    Intent notificationIntent = null;
    PendingIntent contentIntent = null;
    // Cases 1000 and 1003 use the id as request code, while 1005, 1006, 1008 and 1009 all use 0;
    // those pending intents still stay apart because each carries a different data URI.
    switch (id) {
      case 1000: {

        // instantiate custom intent of notification service
        notificationIntent = new Intent(Main.context,
            MarbleNotificationService.class);
        // MarbleNotificationService parses this URI back into the notification code.
        notificationIntent.setData(Uri.parse(String.valueOf(id)));
        // FLAG_CANCEL_CURRENT drops an earlier matching pending intent, so the tap delivers the
        // newly built one.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        contentIntent = PendingIntent.getService(Main.context, id,
            notificationIntent, flags);
        title = Main.context.getString(R.string.malware_notification_alert_header);
        int malwareCount = ((Integer) par).intValue();
        // With par equal to Integer 3 the text is "3", a space, then the second content string.
        text = malwareCount + " "
            + Main.context.getString(R.string.malware_notification_alert_content_two);

        break;
      }

      case 1002: {
        notificationIntent = new Intent(Main.context, MarbleDialogActivity.class);
        // The id goes in an extra here, since this intent opens MarbleDialogActivity directly
        // instead of going through the service.
        notificationIntent.putExtra("id", id);
        int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        contentIntent = PendingIntent
            .getActivity(Main.context, 0, notificationIntent, flag);

        title = Main.context.getString(R.string.passcode_enforcement_notification_alert_header);
        text = Main.context.getString(R.string.passcode_enforcement_notification_alert_subtext);

        break;
      }

      case 1003: {
        // instantiate custom intent of notification service
        notificationIntent = new Intent(Main.context,
            MarbleNotificationService.class);
        notificationIntent.setData(Uri.parse(String.valueOf(id)));
        contentIntent = PendingIntent.getService(Main.context, id, notificationIntent,
            PendingIntent.FLAG_CANCEL_CURRENT);
        title = Main.context.getString(R.string.malware_notification_alert_header);
        int appsCount = ((Integer) par).intValue();

        text = Main.context.getString(R.string.recommened_apps_alert_count);
        break;
      }
      case 1004: {
        // instantiate custom intent of notification service
        notificationIntent = new Intent(Main.context,
            MarbleNotificationService.class);
        notificationIntent.setData(Uri.parse(String.valueOf(id)));
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        contentIntent = PendingIntent.getService(Main.context, id,
            notificationIntent, flags);
        title = Main.context.getString(R.string.marble_messenger_notification_title);
        // par 1st idx -> no.of unread messages
        String param[] = (String[]) par;
        // Index 1 holds the unread count as text; a non-numeric value throws
        // NumberFormatException.
        int unreadMsgs = Integer.parseInt(param[1]);

        // Above one, the "@" in the template is replaced by the count, so "5" yields the text with
        // 5 in place of "@". Exactly one uses its own string, and zero or a negative count leaves
        // text null.
        if (unreadMsgs > 1) {
          text = Main.context.getString(R.string.marble_messenger_unread_msg_text);
          text = text.replace("@", param[1] + "");
        } else if (unreadMsgs == 1) {
          text = Main.context
              .getString(R.string.marble_messenger_one_unread_msg_text_);
        }

        break;
      }
      case 1006: {

        // instantiate custom intent of notification service
        notificationIntent = new Intent(Main.context,
            MarbleNotificationService.class);
        notificationIntent.addFlags(//
            Intent.FLAG_ACTIVITY_NEW_TASK | //
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS//
            );
        notificationIntent.setData(Uri.parse(String.valueOf(id)));
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        contentIntent = PendingIntent.getService(Main.context, 0, notificationIntent,
            flags);
        title = Main.context.getString(R.string.malware_notification_alert_header);
        text = Main.context.getString(R.string.marble_vpn_granted_message);

        break;
      }
      case 1005: {
        // instantiate custom intent of notification service
        notificationIntent = new Intent(Main.context,
            MarbleNotificationService.class);
        notificationIntent.setData(Uri.parse(String.valueOf(id)));
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        contentIntent = PendingIntent.getService(Main.context, 0, notificationIntent,
            flags);
        title = Main.context.getString(R.string.malware_notification_alert_header);
        text = Main.context.getString(R.string.marble_vpn_revocation_info);

        break;
      }
      case 1007: {
        Intent appScreen = Main.context
            .getPackageManager()
            .getLaunchIntentForPackage("com.android.email");
        // no launch intent when the email app is not installed
        if (appScreen != null) {
          appScreen.addFlags(//
              Intent.FLAG_ACTIVITY_NEW_TASK | //
                  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS//
              );
          // Tapping opens the email app in a new task kept out of the recents list.
          contentIntent = PendingIntent.getActivity(Main.context, 0, appScreen,
              PendingIntent.FLAG_CANCEL_CURRENT);
        }

        title = Main.context.getString(R.string.malware_notification_alert_header);
        text = Main.context.getString(R.string.active_sync_configured_alert);

        break;
      }
      case 1008: {
        // instantiate custom intent of notification service
        notificationIntent = new Intent(Main.context,
            MarbleNotificationService.class);
        notificationIntent.setData(Uri.parse(String.valueOf(id)));
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        contentIntent = PendingIntent.getService(Main.context, 0, notificationIntent,
            flags);
        title = Main.context.getString(R.string.malware_notification_alert_header);
        text = Main.context.getString(R.string.active_sync_revocation_info);
        break;
      }
      case 1009: {
        // instantiate custom intent of notification service
        notificationIntent = new Intent(Main.context,
            MarbleNotificationService.class);
        notificationIntent.setData(Uri.parse(String.valueOf(id)));
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        contentIntent = PendingIntent.getService(Main.context, 0, notificationIntent,
            flags);
        title = Main.context.getString(R.string.malware_notification_alert_header);
        text = Main.context.getString(R.string.marble_managed_apps_access_revoked_notification_message);
        break;
      }
    }

    AppLogger.logInfo("Notification ", id + "");

    // AlertNotifier.show ORs these flags into the built notification, so a tap dismisses it.
    int flag = Notification.FLAG_AUTO_CANCEL;
    setFlags(flag);
    setTitle(title);
    setText(text);
    // This icon wins over R.drawable.logo because buildNotification calls setSmallIcon again with
    // it after setting the logo.
    setIcon(R.drawable.tab_logo);
    setIntent(contentIntent);
    // The same id is passed to notify and cancel, so a later alert with this id replaces the one
    // already shown.
    setId(id);

  }

  /**
   * @return The notification id which is used to identify the notification.
   * @see #setId(int)
   */
  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setIntent(PendingIntent intent) {
    this.intent = intent;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Merged into Notification.flags with OR, keeping the flags the builder already set.
   */
  public int getFlags() {
    return flags;
  }

  public void setFlags(int f) {
    this.flags = f;
  }

  public void setText(String text) {
    this.text = text;
  }

  public PendingIntent getIntent() {
    return this.intent;
  }

  public void setIcon(int r) {
    this.icon = r;
  }

  public String getTitle() {
    return this.title;
  }

  public String getText() {
    return this.text;
  }

  public int getIcon() {
    return this.icon;
  }
}
