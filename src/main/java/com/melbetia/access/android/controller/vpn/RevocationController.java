/*
 * Reacts to the server revoking VPN access. The constructor registers the handler in event chain
 * 3, where it waits for event 77, decodes the Base64 reason list from the server's XML reply,
 * stores it and raises notifications. setRevocationEnabled either starts that fetch on a
 * RevocationFetchThread and disconnects the VPN, or shows a revocation at once with an empty
 * reason. showRevocation takes the handler out of the chain, so later events reach it only after
 * register is called again.
 */
package com.melbetia.access.android.controller.vpn;

import android.util.Base64;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;

public class RevocationController implements EventHandler {
    private final String logTag = "MarbleOpenVpnRevocationController";
    private HandlerChain notifier;


    /**
     * Picks notification 1005 or 1006 from the stored VPN access flag, then forwards the reason
     * through Main.postToChain before detaching.
     */
    private void showRevocation(String reason) {
        if (PolicyStore.isVpnAccess()) {
            UiUtils.postNotification(1005, null);
        } else {
            UiUtils.postNotification(1006, null);
        }

        Main.postToChain(1005, reason, 1002);
        unregister(); // removes this handler from the event chain
    }

    @Override
    public int handle(int eventId, Object parameter) {
        // Every event other than 77 returns -1; event 77 always returns 2, whether the operation
        // succeeded or not.
        int handled = -1;

        switch (eventId) {
            case 77:
                AppLogger.logInfo(logTag, "GET_REVOKE_REASON eventNotify");
                final Operation requestOperation = (Operation) parameter;
                // Only progress 1 counts as success; any other value just logs the server message.
                // A success is also ignored while VPN access is off in PolicyStore.
                if (requestOperation.getProgress() == 1) {
                    if (PolicyStore.isVpnAccess()) {

                        AppLogger.logError(logTag, "successful operation GET_REVOKE_REASON ");

                        String result = (String) requestOperation.getResult();
                        CustomXMLParser parser = CustomXMLParser.getInstance();
                        String reasons = parser.getElementContent(result, "reasons");
                        // Null or empty reasons leave the stored reason and the notifications
                        // untouched.
                        if(reasons != null && !reasons.equals("")) {
                            try {
                                byte[] byteArray = Base64.decode(reasons, Base64.DEFAULT);
                                reasons = new String(byteArray, "UTF-8");
                                // Flattens a bracketed, quoted list into lines: decoded
                                // ["expired","lost"] becomes expired, a newline, then lost. Commas
                                // inside a single reason also become line breaks.
                                reasons = reasons.replace("[", "").replace("]", "").replace("\"", "").replace(",", "\n");
                                AppLogger.logDebug(logTag, "Open vpn revocation reason = " + reasons);
                                PolicyStore.setVpnRevocationReason(reasons);
                                showRevocation(reasons);
                            } catch (Exception e) {
                                // A Base64 or charset failure only prints the trace; nothing is
                                // stored or shown.
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    AppLogger.logError(logTag, "Server error="+requestOperation.getMessage());
                }

                handled = 2;
                break;
        }

        return handled;
    }


    public void register() {
        notifier = ChainRegistry.getChain(3);
        // Keeps the chain so unregister can remove this handler later.
        notifier.addHandler(this, 1000);
    }

    public RevocationController() {
        register();
    }

    public void setRevocationEnabled(boolean enabled) {
        PolicyStore.setVpnAccess(enabled);

        // True starts the background fetch, whose reply is processed in handle, and disconnects
        // without waiting for it; false shows a revocation straight away with an empty reason.
        if (enabled) {
            fetchRevocationReason();
            VpnHelper.disconnect(null);
        } else {
            showRevocation("");
        }
    }

    public void fetchRevocationReason() {
        new RevocationFetchThread(this, "FetchOpenVpnRevocationReason").start();
    }


    public void unregister() {
        // A second call does nothing, because notifier was cleared by the first.
        if (notifier == null) return;
        notifier.removeHandler(this);
        notifier = null;
    }

}
