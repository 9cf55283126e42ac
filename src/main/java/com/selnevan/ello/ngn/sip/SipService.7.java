package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.ConferenceDialog;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ui.util.AppLibRegistry;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;

public class SipService implements NgnCredentials, tinyWRAPConstants {
	public static ConferenceDialog sipStack;

	public static class AlarmHandler {
		private final SipService service;

		boolean isPidSupported(int pid) {
			boolean isValidPid = true;

			// Only pid values 64 and 0 are accepted; every other value returns false.
			if (pid != 64 && pid != 0) {
				AppLog.logDebug("SmartChat:NgnSipService",
						"isPidSupported : pid received not supported : " + pid);
				isValidPid = false;
			} else {
				AppLog.logWarning("SmartChat:NgnSipService",
						"isPidSupported : pid valid : " + pid);
				isValidPid = true;
			}

			return isValidPid;
		}

		public static void processPushData(byte[] pushData) {

			int pushDataLen = 0;

			AppLog.logDebug("SmartChat:NgnSipService",
					"processSMSDeliverPayloadContent : pushData : " + pushData);

			// A null pushData throws NullPointerException here. An empty array yields an empty
			// pdu.
			pushDataLen = pushData.length;
			AppLog.logDebug("SmartChat:NgnSipService", "pushDataLen : "
					+ pushDataLen);

			byte[] pduInfo = new byte[pushDataLen];
			int pduLen = 0;

			// Copy bytes up to the Content-Location marker (0x83) and then up to its null terminator.
			for (int i = 0; i < pushDataLen; i++) {

				AppLog.logDebug("SmartChat:NgnSipService",
						"pushData : "
								+ String.format("%02x", pushData[i] & 0xff));
				pduInfo[i] = pushData[i];
				pduLen++;

				// If no 0x83 byte occurs, the whole input is copied and pdu equals pushData.
				if (pduInfo[i] == (byte) 0x83) {

					AppLog.logDebug("SmartChat:NgnSipService",
							"Content Location Start Data Point");
					// The 0x00 terminator is copied and counted. If none follows, copying runs to
					// the end of the input.
					for (int j = i + 1; j < pushDataLen; j++) {

						AppLog.logDebug(
								"SmartChat:NgnSipService",
								"pushData : "
										+ String.format("%02x",
												pushData[j] & 0xff));
						pduInfo[j] = pushData[j];
						pduLen++;

						if (pduInfo[j] == (byte) 0x00) {
							AppLog.logDebug("SmartChat:NgnSipService",
									"Content Location End Data Point");
							break;
						}
					}
					// Bytes after the terminator are dropped. For {0x01, 0x83, 0x41, 0x00, 0x02},
					// pduLen is 4 and the trailing 0x02 is excluded.
					break;
				}
			}

			AppLog.logDebug("SmartChat:NgnSipService", "pduLen : " + pduLen);

			byte[] pdu = new byte[pduLen];
			System.arraycopy(pduInfo, 0, pdu, 0, pduLen);

			int connNetType = NetworkUtils.getConnectedNetworkType();
			AppLog.logDebug("SmartChat:NgnSipService", "connNetType "
					+ connNetType);
			AnalyticsUtil.onMmsReceived(AnalyticsUtil.CallDirection.MT, connNetType);
			AppLog.logDebug("SmartChat:NgnSipService",
					"Analytical Recieved MMS over wifi  is Updated");

			AppLibRegistry.callbacks.handleMmsPush(AppContext.getContext(), pdu);

		}

	}
}
