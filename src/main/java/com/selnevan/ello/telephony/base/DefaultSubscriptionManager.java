/*
 * Provides a lazily created singleton subclass of DualSimManager22 whose only change is the
 * network-operator lookup by subscription id, which it hands to the inherited
 * callTelephonyStringMethodWithLong helper.
 */
package com.selnevan.ello.telephony.base;

import android.content.Context;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.telephony.DualSimManager22;

public class DefaultSubscriptionManager extends DualSimManager22 {
	private static DefaultSubscriptionManager instance2 = null;

	public static synchronized DeviceManager getInstance5(
			Context Subscriptioncontext) {
		// The shared static context is replaced on every call, even when the instance already
		// exists.
		context = Subscriptioncontext;
		if (null == instance2) {
			instance2 = new DefaultSubscriptionManager();
		}
		return instance2;
	}

	protected DefaultSubscriptionManager() {
	}

	@Override
	public String getNetworkOperatorBySubId(long subId) {
		AppLog.logDebug(
				"SmartChat:Nougat24TDM",
				"getNetworkOperatorBySubscriptionId : subscriptionId : "
						+ subId);
		return callTelephonyStringMethodWithLong("getNetworkOperator",
				subId);
	}

}
