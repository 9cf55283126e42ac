/*
 * Wraps a Wi-Fi configuration, copying its SSID without surrounding quotes, its network id and
 * whether it has a pre-shared key; without a configuration the id stays -1 and the SSID stays
 * empty.
 */
package com.selnevan.ello.ngn.model;

import android.net.wifi.WifiConfiguration;

import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.NotifyingObservable;

public class WifiNetwork extends NotifyingObservable {
	
	public final static String[] SECURITY_TYPES = 
		new String[]{"WEP", "WPA", "WPA2", "WPA-EAP", "IEEE8021X"};
	
	private int 
		networkId = -1, priority = 0;
	private String ssid = NgnStringUtils.empty(), preSharedKey = NgnStringUtils.empty();
	private WifiConfiguration config;
	private boolean hasPassword;
	
	public WifiNetwork(){}
	
	public WifiNetwork(WifiConfiguration cfg){
		this();
		config = cfg;
		if(config != null){
			// Removes the quote delimiters that the configuration keeps around a text SSID.
			ssid = NgnStringUtils.stripDelimiter(config.SSID, "\"");
			networkId = config.networkId;
			hasPassword = !NgnStringUtils.isEmpty(config.preSharedKey);
		}
	}
	
	public String getSsid(){
		return ssid;
	}
}
