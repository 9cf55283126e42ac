/*
 * Forwards to the app-side CarrierRules.getInstance on each call and returns the result under the
 * library's CarrierRules type.
 */
package com.ixvolia.ello.core;

import com.selnevan.ello.CarrierRules;

/**
 * Hands the library the carrier rules of the running application.
 */
public class AppInstanceProvider {
    public static CarrierRules getInstance() {
        return com.ixvolia.ello.carrier.CarrierRules.getInstance();
    }
}
