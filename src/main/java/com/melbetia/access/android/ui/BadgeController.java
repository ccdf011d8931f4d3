/*
 * Keeps the home screen's security and messenger badges current. One lazily created instance
 * listens on two notification chains, and HomeScreen passes itself in through setHome. Event 1007
 * recomputes the security count from root status, malware risk, app catalog state and VPN status,
 * stores it in PolicyStore, and pushes it and the unread messenger count to the screen. Event 75
 * sends its count straight to the messenger badge.
 */
package com.melbetia.access.android.ui;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.model.AppCatalogManager;
import com.melbetia.access.android.malware.MalwareAppInfo;
import com.melbetia.access.android.malware.MalwareManager;
import com.melbetia.access.android.notification.ChainRegistry;
import com.melbetia.access.android.notification.EventHandler;
import com.melbetia.access.android.notification.HandlerChain;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.utils.RootDetector;

public class BadgeController implements EventHandler {

    /**
     * Built on the first getInstance call and kept after that; each new HomeScreen replaces home
     * instead of creating a new controller.
     */
    private static BadgeController instance;
    private HomeScreen home;
    private static HandlerChain notifier;
    private String className = BadgeController.class.getName();

    /**
     * Creation and listener registration happen together under the lock on the AppCatalogManager
     * class object, so one instance is built and registered once.
     */
    public static BadgeController getInstance() {
        synchronized (AppCatalogManager.class) {
            if (instance == null) {
                instance = new BadgeController();
                instance.registerListeners();
            }
        }
        return instance;
    }

    private BadgeController() {

    }

    @Override
    public int handle(int notificationId, Object data) {
        switch (notificationId) {

            case 1007: {
                refreshBadges();
                break;
            }
            // The payload must be an Integer; a negative count is passed to the badge as it is.
            case 75: {
                int count = ((Integer) data);
                home.showMessengerBadge(count);
                break;
            }

        }
        return -1;
    }

    public void setHome(HomeScreen home) {
        this.home = home;
    }

    public void registerListeners() {
        // The static notifier ends up pointing at chain 1003, and both chains keep this handler
        // with the same value 1000.
        notifier = ChainRegistry.getChain(18);
        notifier.addHandler(this, 1000);
        notifier = ChainRegistry.getChain(1003);
        notifier.addHandler(this, 1000);
    }

    /**
     * Each check adds to riskCount or warningMark, and only riskCount is stored and shown.
     * Example: a rooted device with policy DENY, malware level Risky, an ordinary app list and VPN
     * status INSTALLED while Main.vpnConnected is false gives riskCount 2.
     */
    public void refreshBadges() {
    	//rootAlert
        int riskCount = 0;
        int warningMark = 0;
        String action;
        // Root status counts only when the policy action is WARN or DENY; a null or other action
        // adds nothing.
        if (RootDetector.isSecurityCompromised() == true) {
            action = PolicyStore.getReadyInstance().getJailBrokeDeviceLoginAction();
            if(action != null){
                if (action.equalsIgnoreCase("WARN")) {
                	
                	warningMark = warningMark+1;
                } else if (action.equalsIgnoreCase("DENY")) {

                    riskCount = riskCount +1;
                }
            }
            

        }

		if(MalwareManager.getInstance().getRiskLevel().equals(MalwareAppInfo.RiskLevel.Risky)){
			riskCount = riskCount +1;
		}else if(MalwareManager.getInstance().getRiskLevel().equals(MalwareAppInfo.RiskLevel.MayBeRisky)){
			warningMark = warningMark+1;
		}

		if(AppCatalogManager.getInstance().getListType().equals(AppCatalogManager.AppListType.remediationUninstallAppList) ){
			riskCount = riskCount +1;
			
		}else if(AppCatalogManager.getInstance().getListType().equals(AppCatalogManager.AppListType.partiallyInstalledAppList)){
			warningMark = warningMark+1;
		}
		
		//vpn alert
		String vpnStatus = PolicyStore.getVpnStatus();
		// A null or empty VPN status counts as a risk, as do DISCONNECTED, UNINSTALLED, and
		// INSTALLED without a live connection; any other status adds nothing.
		if (vpnStatus != null && !vpnStatus.equals("")) {
			if (vpnStatus.equalsIgnoreCase("DISCONNECTED")) {
				riskCount = riskCount +1;
			} else if (vpnStatus.equalsIgnoreCase("UNINSTALLED")) {
				riskCount = riskCount +1;
			}else if (vpnStatus.equalsIgnoreCase("INSTALLED")) {
				if(Main.vpnConnected == false){
					riskCount = riskCount +1;
				}
			}
		}else{
			riskCount = riskCount +1;
		}
		

		
        // The count is stored before the screen check, so it is kept even when no HomeScreen has
        // been set.
        PolicyStore.setRiskyItemCount(riskCount);
        
        if (home != null) {
            home.showSecurityBadge(riskCount);
          int messengerCount = PolicyStore.getMessengerUnreadMessageCount();
            // A negative unread count leaves the messenger badge as it was.
            if (messengerCount >= 0) {
                home.showMessengerBadge(messengerCount);
            }
        }

    }
}
