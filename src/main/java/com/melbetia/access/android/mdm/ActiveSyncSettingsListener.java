/*
 * Fetches the active_sync config or the revocation reasons on worker threads and acts on the
 * results passed to handle. fetchActiveSyncSettings clears the PolicyStore revoked flag before
 * sending operation 1000, and fetchRevokeReason sets it before sending 77. handle checks that
 * flag, so each reply acts only in its matching mode. A config is stored and passed to
 * addExchangeAccount, while reasons lead to removeExchangeAccount. Either success notifies, posts
 * to Main's chain and unregisters.
 */
package com.melbetia.access.android.mdm;

import android.util.Base64;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.model.AppCatalogManager;
import com.melbetia.access.android.network.Operation;
import com.melbetia.access.android.notification.AlertNotifier;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.notification.NotificationInfo;
import com.melbetia.access.android.oem.SecurityCheckFacade;
import com.melbetia.access.android.ui.UiUtils;
import com.melbetia.access.android.utils.AppLogger;
import com.melbetia.access.android.utils.CustomXMLParser;

import java.io.UnsupportedEncodingException;

public class ActiveSyncSettingsListener implements EventHandler {

	private String logTag = AppCatalogManager.class.getName();

	/**
	 * Static, so every instance shares it, and the last register call decides which chain
	 * unregister removes from.
	 */
	private static HandlerChain registration;

	/**
	 * Registers this listener for ActiveSync settings events.
	 */
	public ActiveSyncSettingsListener() {
		register();
	}

	@Override
	public int handle(int eventId, Object eventNotify) {
		Operation op;
		// Both handled cases return 2 whatever their outcome; only an unknown event id gives -1.
		int status = 2;
		switch (eventId) {
		case 1000:
			AppLogger.logInfo(logTag,"FETCH_ACTIVESYNC_SETTINGS eventNotify");
			op = (Operation) eventNotify;
			if (op.getProgress() == 1) {
				AppLogger.logError(logTag,"successful operation fetch app list ");
				// Skipped while fetchRevokeReason has set the revoked flag, so a late settings
				// reply cannot add the account again.
				if (!PolicyStore.isActiveSyncAccessRevoked()) {
					String policy = (String) op.getResult();
					String exchangeConfig = CustomXMLParser.getInstance().getElementContent(policy, "active_sync");
					byte[] exchangeConfigB64Decoded = Base64.decode(exchangeConfig, Base64.DEFAULT);
					String exchangeConfiguration = null;
					try {
						// Java always provides UTF-8, so the catch is not reached in practice; if
						// it were, a null config would be stored and passed on.
						exchangeConfiguration = new String(exchangeConfigB64Decoded, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					// Stored before the account is added, so the revocation path can later pass
					// the same string to removeExchangeAccount.
					PolicyStore.setActiveSyncConfig(exchangeConfiguration);
					// Account setup finishes only when addExchangeAccount returns true for this
					// config.
					if (SecurityCheckFacade.addExchangeAccount(exchangeConfiguration)) { 
						finishAccountSetup();
					} else {
						 AppLogger.logDebug(logTag,"Failed to add new exchange account ");
					}
					status = 2;
				}
			}

			break;
		case 77:
			AppLogger.logInfo(logTag,"GET_REVOKE_REASON eventNotify");
			op = (Operation) eventNotify;
			if (op.getProgress() == 1) {
				if (PolicyStore.isActiveSyncAccessRevoked()) {
					AppLogger.logError(logTag,"successful operation GET_REVOKE_REASON ");
					String xmlResponse = (String) op.getResult();
					String revoke_reason = CustomXMLParser.getInstance()
							.getElementContent(xmlResponse, "reasons");
					if (revoke_reason != null) {
					try {
					if (!revoke_reason.equals("")) {
						byte[] revokeReasonB64Decoded;
						revokeReasonB64Decoded = Base64.decode(revoke_reason, Base64.DEFAULT);
						String revocationReasons = new String(revokeReasonB64Decoded, "UTF-8");
						// Turns an array-like text into one reason per line. Decoded ["a","b"]
						// first loses its brackets, then its quotes to give a,b, and the commas
						// then become newlines. A comma inside a single reason also splits it.
						revocationReasons = revocationReasons.replace("[", "");
						revocationReasons = revocationReasons.replace("]", "");
						revocationReasons = revocationReasons.replace("\"", "");
						revocationReasons = revocationReasons.replace(",", "\n");
						AppLogger.logDebug(logTag,"activesync revocation reason = "	+ revocationReasons);
						PolicyStore.setVpnRevocationReason(revocationReasons);
						String exchangeConfig = PolicyStore.getActiveSyncConfig();
							
						// The stored config is cleared and the reasons passed on only when
						// removeExchangeAccount returns true.
						if ((SecurityCheckFacade.removeExchangeAccount(exchangeConfig))) {
							PolicyStore.setActiveSyncConfig("");
							handleRevokeReasons(revocationReasons);
						}
				}
				} catch(Exception e) {
					e.printStackTrace();
				}
				}
				}
			} else {
				AppLogger.logError(logTag, "Server error=" + op.getMessage());
			}
			break;
		default:
			status = -1;
			break;
		}
		return status;
	}	
	


	public void register() {
		// Adds this listener to chain 3 for event 1000 only, and overwrites the shared
		// registration.
		registration = ChainRegistry.getChain(3);
		registration.addHandler(this, 1000);
	}
	
	public void unregister() {
		// Expects an earlier register, since it clears the shared field after removing this
		// listener.
		registration.removeHandler(this);
		registration = null;
	}


	public void fetchActiveSyncSettings() {
		PolicyStore.setActiveSyncAccessRevoked(false);
		FetchActiveSyncThread thread = new FetchActiveSyncThread(this,
				"FETCH_ACTIVESYNC_SETTINGS");
		thread.start();
	}
	
	/**
	 * Shows notification 1007 and posts an empty payload with 1003 and 1001 to Main's chain. It
	 * then unregisters, so no further events reach this listener.
	 */
	public void finishAccountSetup() {
		AlertNotifier.getInstance().show(
				new NotificationInfo(1007, null));
		Main.postToChain(1003, "", 1001);	
		unregister();
	}	
	
	/**
	 * Works like finishAccountSetup, but raises notification 1008 through UiUtils and posts the
	 * newline-separated reasons.
	 */
	private void handleRevokeReasons(String reason) {
		UiUtils.postNotification(1008, null);
		Main.postToChain(1003, reason, 1001);
		unregister();
	}
	
	public void fetchRevokeReason() {
		PolicyStore.setActiveSyncAccessRevoked(true);
		FetchRevokeReasonThread thread = new FetchRevokeReasonThread(this,
				"FetchRevokeReason");
		thread.start();
	}

}
