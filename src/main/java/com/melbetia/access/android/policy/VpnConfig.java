/*
 * Parses VPN settings out of an XML string into static fields. Every getInstance call, not only
 * the first, reloads the XML from PolicyStore.getTrustedAccessConf and reparses it under the class
 * lock, so the getters reflect the latest stored config; a null XML keeps the previous values.
 */
package com.melbetia.access.android.policy;

import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.utils.CustomXMLParser;

public class VpnConfig {
	private static VpnConfig instance = null;
	
	private static String certificateAuthority;
	private static String authType;	
	private static String vpnType;
	private static String[] ipAddresses ;
	private static String whitelistVersion;
	private static String signature;
	
	
	private VpnConfig(){
		
	}
	
	public static VpnConfig getInstance(){
		synchronized (VpnConfig.class) {
			if(instance == null ){
				instance = new VpnConfig();
			}
			String configXML = PolicyStore.getTrustedAccessConf();
			loadConfig(configXML);
		}
		return instance;
		
	}
	
	public static void loadConfig(String configXml){
		if(configXml != null){
			vpnType =CustomXMLParser.getInstance().getElementContent(configXml, "vpn_type");			
			certificateAuthority =CustomXMLParser.getInstance().getElementContent(configXml, "cas");
			String authInfo =CustomXMLParser.getInstance().getElementContent(configXml, "auth_info");
			// auth_type is looked up inside the auth_info content, not in the whole document.
			authType =CustomXMLParser.getInstance().getElementContent(authInfo, "auth_type");
			signature = CustomXMLParser.getInstance().getElementContent(configXml, "signature");
			whitelistVersion = CustomXMLParser.getInstance().getElementContent(configXml, "vpn_whitelist_version");
			String ips = CustomXMLParser.getInstance().getElementContent(configXml, "ips");
			// For "<ip>a</ip><ip>b</ip>", removing "<ip>" gives "a</ip>b</ip>", and splitting on
			// "</ip>" gives ["a", "b"], since String.split drops the trailing empty piece.
			String newIPs= ips.replace("<ip>" , "");
			ipAddresses = newIPs.split("</ip>");
		}
	}
	public String getVpnType() {
		return vpnType;
	}
	


	public String[] getIpAddresses() {
		return ipAddresses;
	}
	
	
}
