/*
 * Sends operation 25 from a new thread with the reset code, the hashed password, the option object
 * and the newFlow flag. Before sending it sets the owning controller's newFlow from
 * ScrReSetPassword.launchSource and stores the hashed password there, which case 25 later returns
 * as the "password" extra.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;
import com.melbetia.access.android.ui.ScrReSetPassword;

import org.json.JSONObject;

class ResetRequestTask extends Thread {
    final ResetPasswordController owner;
    private final String token;
    private final String hashedPassword;
    private final JSONObject options;

    ResetRequestTask(final ResetPasswordController owner, final String token, final String hashedPassword, final JSONObject options) {
        this.owner = owner;
        this.token = token;
        this.hashedPassword = hashedPassword;
        this.options = options;
    }

    @Override
    public void run() {
        if (ScrReSetPassword.launchSource.equals("newFlow")) {
            owner.newFlow = true;
        } else {
            owner.newFlow = false;
        }
        owner.password = hashedPassword;
        ServerCommunicator.getInstance().sendOperationNow(25, new Object[]{
                token, hashedPassword, options, owner.newFlow
        });
    }
}
