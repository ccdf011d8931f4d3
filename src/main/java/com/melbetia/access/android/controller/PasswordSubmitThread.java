/*
 * Holds four strings fixed at construction and, on its own thread, sends them as operation 39 in
 * constructor order followed by an empty fifth element. SetPasswordController starts it once the
 * salt arrives and reads device_status from the reply.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class PasswordSubmitThread extends Thread {
    final SetPasswordController owner;
    private final String username;
    private final String password;
    private final String email;
    private final String what;

    PasswordSubmitThread(SetPasswordController setPasswordController, String username,
            String password, String email, String what) {
        this.owner = setPasswordController;
        this.username = username;
        this.password = password;
        this.email = email;
        this.what = what;
    }

    @Override
    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(39,
                new Object[] { username, password, email, what, ""});
    }

}
