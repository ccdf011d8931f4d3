/*
 * Raises the messenger alert: showAlert posts event 75 to Main's chain, shows notification 1004
 * with the message and count, and saves the count as the unread total in PolicyStore. The
 * singleton is built once under the AppCatalogManager class lock, runs the empty init and fetches
 * the shared AppDatabase; handle ignores events and returns 0.
 */
package com.melbetia.access.android.messenger;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.model.AppCatalogManager;
import com.melbetia.access.android.database.AppDatabase;
import com.melbetia.access.android.notification.AlertNotifier;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.NotificationInfo;
import com.melbetia.access.android.database.PolicyStore;

public class MessengerNotifier implements EventHandler {

  private boolean silent;
  private String logTag = MessengerNotifier.class.getName();

  private static AppDatabase storage;

  private static MessengerNotifier instance;

  private MessengerNotifier() {}

  public static MessengerNotifier getInstance() {
    synchronized (AppCatalogManager.class) {
      if (instance == null) {
        instance = new MessengerNotifier();
        instance.init();
        storage = AppDatabase.getInstance();
      }
    }
    return instance;
  }

  public void init() {}

  @Override
  public int handle(int eventType, Object eventData) {
    return 0;
  }

  /**
   * contents holds the message at index 0 and the count as text at index 1; silent is stored on
   * the instance before the alert is shown.
   */
  public void showAlert(String message, int count, boolean silent) {
    Main.postToChain(75, count, 18);
    String[] contents = {message, String.valueOf(count)};
    this.silent = silent;
    AlertNotifier.getInstance()
        .show(
            new NotificationInfo(
                1004,
                contents));
    PolicyStore.setMessengerUnreadMessageCount(count);
  }
}
