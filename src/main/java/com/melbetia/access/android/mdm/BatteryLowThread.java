/*
 * Carries one battery action to BatteryLevelMonitorService.handleBatteryAction on a separate
 * thread, so feature changes and reporting run off the service's main thread.
 */
package com.melbetia.access.android.mdm;

import com.melbetia.access.android.utils.AppLogger;

class BatteryLowThread extends Thread{

        final BatteryLevelMonitorService service;
        private final String action;
        
	BatteryLowThread(BatteryLevelMonitorService service, String actionV) {
            super();
            this.service=service;
            this.action= actionV;
        }

	@Override
	public void run() {
		AppLogger.logDebug("Battery", "low batttery event BatteryLevelMonitorService ");
		service.handleBatteryAction(action);
	}
}
