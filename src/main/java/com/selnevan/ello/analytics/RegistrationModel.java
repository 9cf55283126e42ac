/*
 * Holds one registration record: timestamps, retry count, expiry, SIM and device identifiers,
 * token, number, country and carrier. The constructor takes enabled and status as strings and
 * converts them to a Boolean and to the nested RegistrationStatus enum.
 */
package com.selnevan.ello.analytics;

import com.selnevan.ello.log.AppLog;

public class RegistrationModel
{
	public long createdAt;
	public long updatedAt;
    public int retryCount;
    public Boolean enabled;
    public RegistrationStatus status;
    public long expiresAt;
    public String simSerial;
    public String imei;
    public String token;
    public String phoneNumber;
    public String country;
    public String carrier;
    public RegistrationModel(long createdAt, long updatedAt, int retryCount, String enabled, String status,
            String simSerial, long expiresAt, String imei, String token, String phoneNumber, String country,
            String carrier)
    {

        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.retryCount = retryCount;
        // Boolean.valueOf yields TRUE only for "true" in any letter case; any other text, null
        // included, yields FALSE.
        this.enabled = Boolean.valueOf(enabled);
        this.expiresAt = expiresAt;
        this.simSerial = simSerial;
        this.imei = imei;
        this.token = token;
        this.phoneNumber = phoneNumber;
        this.country = country;
        this.carrier = carrier;
        // A null status is logged as "null" here, then throws NullPointerException at the first
        // comparison below.
        AppLog.logDebug("SmartChat:RegistrationModel", "Status: " + status);
        // Only the four exact, case-sensitive names are mapped; any other string leaves status
        // null, and a matched status is logged a second time inside its branch.
        if (status.equals("SUCCESS"))
        {
            AppLog.logDebug("SmartChat:RegistrationModel", "Status: " + status);
            this.status = RegistrationStatus.SUCCESS;
        } else if (status.equals("FAILURE"))
        {
            AppLog.logDebug("SmartChat:RegistrationModel", "Status: " + status);
            this.status = RegistrationStatus.FAILURE;
        } else if (status.equals("RUNNING"))
        {
            AppLog.logDebug("SmartChat:RegistrationModel", "Status: " + status);
            this.status = RegistrationStatus.RUNNING;
        } else if (status.equals("CRASH"))
        {
            AppLog.logDebug("SmartChat:RegistrationModel", "Status: " + status);
            this.status = RegistrationStatus.CRASH;
        }
    }

    public enum RegistrationStatus
    {
        SUCCESS,
        FAILURE,
        RUNNING,
        CRASH
    }

}
