package com.melbetia.access.android.ui;

import android.app.Notification;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.notification.AlertNotifier;
import com.melbetia.access.android.notification.NotificationInfo;

import java.io.File;

/**
 * Shows a browser download in the status bar, one notification per file id: state 1 progress,
 * 2 done, 3 failed. A later state replaces the earlier notification of the same id.
 */
public class DownloadNotifier {

    public void notifyDownload(String path, String name, int percent, int id, int state) {
        NotificationInfo info = new NotificationInfo();
        info.setId(id);
        info.setTitle(name);
        info.setIcon(R.drawable.tab_logo);
        switch (state) {
            case 1:
                info.setText(Main.context.getString(R.string.downloading_progress) + " " + percent + "%");
                info.setFlags(Notification.FLAG_ONGOING_EVENT);
                break;
            case 2:
                info.setText(Main.context.getString(R.string.fileSaveMessage).replace("*", name)
                        .replace("?", new File(path).getParent()));
                info.setFlags(Notification.FLAG_AUTO_CANCEL);
                break;
            default:
                info.setText(Main.context.getString(R.string.download_failed_dialog_title));
                info.setFlags(Notification.FLAG_AUTO_CANCEL);
                break;
        }
        AlertNotifier.getInstance().show(info);
    }
}
