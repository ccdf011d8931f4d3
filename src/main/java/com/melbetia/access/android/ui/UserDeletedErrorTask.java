/*
 * When run, shows the activation screen's fatal error dialog with the user-deleted message through
 * showRootedDenied.
 */
package com.melbetia.access.android.ui;

import com.melbetia.access.android.R;

class UserDeletedErrorTask implements Runnable {
    final ScrActivation activity;

    UserDeletedErrorTask(ScrActivation activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showRootedDenied(R.string.titleFatalError,
                R.string.msg_user_deleted);
    }
}
