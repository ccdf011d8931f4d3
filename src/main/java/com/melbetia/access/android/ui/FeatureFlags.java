package com.melbetia.access.android.ui;

import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.notification.EventHandler;

/**
 * Singleton holding feature flags for user interface components. 
 */
public class FeatureFlags implements EventHandler {
	
	// declare instance of class
	private static FeatureFlags instance = null;
	
	/**
	 * Static, so every caller sees the same values whatever the instance.
	 */
	private static int[] flags;
	
	/* 
	 * Initialize the default values.
	 */
	static {
		// Indexes 0 to 6. 0, 2, 3 and 4 start on. 1, 5 and 6 are turned on only by updateFlags.
		int[] newFlags = new int[7];
		newFlags[0] = 1;
		newFlags[2] = 1;
		newFlags[3] = 1;
		newFlags[4] = 1;
		flags = newFlags;
	}
	
	/* 
	 * Default constructor.
	 */
	private FeatureFlags() {
	}
	
	/**
	 * Returns instance of the class.
	 */
	public static FeatureFlags getInstance() {
		if (instance == null) {
			instance = new FeatureFlags();
		}
		return instance;
	}
	
	@Override
	public int handle(int event, Object payload) {
		return 0;
	}

	/**
	 * Returns the flag value.
	 */
	public boolean isFlagSet(int flagId) {
		// An id outside 0 to 6 throws ArrayIndexOutOfBoundsException.
		return flags[flagId] > 0;
	}
	
	/**
	 * Enables flags according to the stored policy.
	 */
	public void updateFlags() {
		
		// Flags are only set here; only reload clears them, so a later policy change here cannot
		// turn one back off.
		if (PolicyStore.isMarbleMessengerEnabled()) {
			flags[5] = 1;
		}		
		if (PolicyStore.isVpnControlEnabled()) {
			flags[1] = 1;
		}		
		if (PolicyStore.isMdmEnabled()) {
			flags[6] = 1;
		}
	}

	/**
	 * True once the policy has listed disabled tabs (ui_sections).
	 */
	public boolean isConfigured() {
		String disabledTabs = PolicyStore.getDisabledTabs();
		return disabledTabs != null && disabledTabs.length() > 0;
	}

	/**
	 * Turns off the flags whose indexes are listed, comma separated, in the stored disabled tabs
	 * (e.g. "4,5" turns off the browser and messenger tabs).
	 */
	public void reload() {
		for (String tab : PolicyStore.getDisabledTabs().split(",")) {
			flags[Integer.parseInt(tab.trim())] = 0;
		}
	}
}
