/*
 * Sends operation 39 on a background thread. The payload holds the five strings captured at
 * construction, in this order: access code, email, OS type, account type, cert hash. The
 * controller receives the reply in its case 39.
 */
package com.melbetia.access.android.controller;

import com.melbetia.access.android.network.ServerCommunicator;

class EnterpriseActivationThread extends Thread {
    final SignInSignUpController controller;
    private final String accessCode;
    private final String email;
    private final String osType;
    private final String accType;
    private final String certHash;

    EnterpriseActivationThread(SignInSignUpController controller, String accessCode, String email, String osType, String accType, String certHash) {
        super();
        this.controller = controller;
        this.accessCode = accessCode;
        this.email = email;
        this.osType = osType;
        this.accType = accType;
        this.certHash = certHash;
    }

    public void run() {
        ServerCommunicator.getInstance().sendOperationNow(
                39,
                new Object[] {this.accessCode,
                        this.email, this.osType, this.accType, this.certHash });
    }
}
