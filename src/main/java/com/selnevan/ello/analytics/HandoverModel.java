/*
 * Builds a handover analytics record from the call session that last succeeded and from the
 * handover, telephony and registration helpers. createHandoverModel looks up that session, gathers
 * identifiers, network type, outcome, roaming, link quality and Wi-Fi details as strings, then
 * passes them to the constructor, which stores them and logs the status. Field names do not match
 * all contents: deviceId receives the handover times and location the link-quality triple.
 */
package com.selnevan.ello.analytics;

import com.selnevan.ello.activation.PhoneStateMonitor;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ui.util.HandoverUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ui.util.TelephonyUtils;

public class HandoverModel
{
    public String operator;
    public String networkType;
    public String deviceId;
    public String location;
    public String status;
    public String identifiers;
    public String wifiDetails;
    public String roaming;
    public String failureReason;
    public String simState;
    public String sessionId;

    public HandoverModel(String operator, String networkType, String deviceId, String location, String status,
            String identifiers, String wifiDetails, String roaming, String failureReason, String simState, String sessionId)
    {

        this.operator = operator;
        this.networkType = networkType;
        this.deviceId = deviceId;
        this.location = location;
        this.status = status;
        this.identifiers = identifiers;
        this.wifiDetails = wifiDetails;
        this.roaming = roaming;
        this.failureReason = failureReason;
        this.simState = simState;
        this.sessionId = sessionId;
        AppLog.logDebug("SmartChat:HandoverModel", "Status: " + status);

    }

    /**
     * A hoTypePsOrFail equal to HandoverUtil.hoTypePs marks success and any other value marks
     * failure; returns null when there is no successful session id (-1) or the id maps to no
     * session.
     */
    public static HandoverModel createHandoverModel(int hoTypePsOrFail)
    {
        String identifiers = null;
        String location = null;
        String failureReason = null;
        String status = null;
        String wifiDetails = null;
        String wifiNetworkName = null;
        long sessionId = NgnAVSession.getSuccessSessionId();

        if (sessionId == -1)
        {
            AppLog.logDebug("SmartChat:HandoverModel", "createHOModel returning null ");
            return null;
        }
        NgnAVSession avsess = NgnAVSession.getSession(sessionId);
        if (avsess == null)
        {
            AppLog.logDebug("SmartChat:HandoverModel", "createHOModel avsess is null ");
            return null;
        }

        String sdkInt = String.valueOf(TelephonyUtils.getSdkInt());
        String phoneNumber = AnalyticsUtil.getMsisdn();
        // Comma-joined in this order: SDK level, manufacturer and model, phone number, app
        // version.
        identifiers = sdkInt + "," + TelephonyUtils.getDeviceManufacturerModel()
                + "," + phoneNumber + "," + TelephonyUtils.getAppVersionName();
        boolean roamingState = PhoneStateMonitor.getRoamingState();
        int type = HandoverUtil.getCurrentHoType();
        String networkName = HandoverUtil.getNetworkName();
        String simState = HandoverUtil.getHandoutReason();
        String operatorName = HandoverUtil.getOperatorName();
        String targetNetworkType = HandoverUtil.getTargetNetworkType();
        // The operator field receives the target network type, not an operator name.
        String operator = targetNetworkType;
        String networkType = null;

        // Type 1 is reported as circuit-switched; every other type goes through the
        // packet-switched branch below.
        if (type == 1)
        {
            networkType = "CS";

        } else // PS
        {
            RegistrationRulesUtil.InterfaceType intfType = RegistrationRulesUtil.getIntfType();
            if (intfType == RegistrationRulesUtil.InterfaceType.TYPE_WLAN)
            {
                // On WLAN with a Wi-Fi target, networkType becomes the literal string "NULL", not
                // a null reference; on WLAN with any other target it is "Wi-Fi".
                if (targetNetworkType.equals("Wi-Fi"))
                {
                    networkType = "NULL";
                } else
                {
                    networkType = "Wi-Fi";
                }
            } else
            {
                networkType = HandoverUtil.getCellType();

            }

        }
        // Success records the text "NULL" as failure reason, while failure takes its reason from
        // HandoverUtil.getHandoverType().
        if (hoTypePsOrFail == HandoverUtil.hoTypePs)
        {
            status = "SUCCESS";
            failureReason = "NULL";
        } else
        {
            status = "FAILURE";
            failureReason = HandoverUtil.getHandoverType();
        }
        String str_roaming = null;
        if (roamingState)
        {
            str_roaming = "true";
        } else
        {
            str_roaming = "false";
        }
        int jitter = RegistrationRulesUtil.computeAvgJitter();
        int loss = RegistrationRulesUtil.computeAvgPkLoss();
        int rssi = HandoverUtil.getWlanRssi();
        // Link quality as jitter,loss,rssi; for example average jitter 12, loss 3 and RSSI -60
        // give "12,3,-60".
        location = jitter + "," + loss + "," + rssi;
        String handoverTimes = HandoverUtil.getHandoverTimes();
        // Wi-Fi on either side keeps the network name and the operator name; otherwise both are
        // null and wifiDetails reads "null,null".
        if ((targetNetworkType != null && targetNetworkType.equals("Wi-Fi")) || (networkType != null && networkType.equals("Wi-Fi")))
        {
            wifiNetworkName = networkName;
        } else
        {
            operatorName = null;
        }
        wifiDetails = wifiNetworkName + "," + operatorName;
        // The session's callId becomes sessionId and the handout reason becomes simState.
        HandoverModel model = new HandoverModel(operator, networkType, handoverTimes, location, status, identifiers,
                wifiDetails, str_roaming, failureReason, simState, avsess.callId);
        return model;
    }

}
