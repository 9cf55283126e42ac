package com.selnevan.ello.ngn.sip;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventTypes;
import com.selnevan.ello.ngn.call.ConferenceDialog;
import com.selnevan.ello.ngn.store.NgnCredentials;
import com.selnevan.ello.ngn.util.ObservableMap;
import com.selnevan.ello.provider.UriContract;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import org.fenvavia.tinyWRAP.OptionsEvent;
import org.fenvavia.tinyWRAP.OptionsSession;
import org.fenvavia.tinyWRAP.RegistrationEvent;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_options_event_type_t;
import org.fenvavia.tinyWRAP.tsip_register_event_type_t;
import org.fenvavia.tinyWRAP.tsip_request_type_t;

public class SipService implements NgnCredentials, tinyWRAPConstants {
	public static boolean elloCallAvailable = false;
	public static String activeRoute = null;
	public static String nextNonce = null;
	public static boolean earlyMediaActive = false;
	public static ConferenceDialog conferenceDialog;
	public static boolean handoverInProgress = false;
	public static boolean reRegisterOnFailure = false;

	public static class AlarmHandler {
		private final SipService service;

		private static final ObservableMap<Integer, String> phraseCache = new ObservableMap<>(
				true);

		public int onRegistrationEvent(final RegistrationEvent event) {
			final tsip_register_event_type_t type = event.getType();
			final String phrase = event.getPhrase();
			final SipSession inSession = event.getBaseSession();
			final short code = event.getCode();
			String delUri = null;

			// Events without a base session are ignored and still return 0.
			if (inSession != null) {
				final long id = inSession.getId();
				final SipMessage msg = event.getSipMessage();

				AppLog.logWarning("SmartChat:NgnSipService", "OnRegistrationEvent: "
						+ phrase);

				AppLog.logWarning("SmartChat:NgnSipService", "my code : " + code);

				switch (type) {
				case tsip_ao_register: {

					final String contactHeader = msg.getContactHeader();

					AppLog.logDebug("SmartChat:NgnSipService", "contactHeader : "
							+ contactHeader);
					/*
					 * Use twice the refresh value, in milliseconds, as the new
					 * expiry
					 */
					long expires = (long) (msg.getRefreshValue() * 1000);
					// The refresh value is scaled to milliseconds and then doubled. For example, a
					// refresh value of 1800 gives 1,800,000 ms, which doubles to 3,600,000 ms.
					expires = expires * 2;

					nextNonce = msg.getRegNextNonce();
					AppLog.logDebug("SmartChat:NgnSipService",
							"onRegistration nextNonce : " + nextNonce);
					RegistrationRulesUtil
							.updateRegResFeatureTags(contactHeader);
					if (code == 200) {
						AppLog.logWarning("SmartChat:NgnSipService",
								"Register response expire header: " + expires);

						// Any 200 sets REGISTRATION_STATUS to true, including a de-registration,
						// because this runs before the expiry check.
						Engine.initPlugins().getConfigurationService()
								.putBoolean("REGISTRATION_STATUS", true);
						Engine.initPlugins().getConfigurationService().commit();

						/*
						 * Reset the reconfiguration attempt counters
						 */
						ConfigPullManager.getInstance();
						ConfigPullManager.resetReconfigCounters();


						// An expiry of zero marks a de-registration. This break leaves the whole
						// switch case, so the P-Associated-URI, Service-Route and error-code
						// handling below are skipped as well.
						if (expires == 0) { // de-register case
							AppLog.logDebug("SmartChat:NgnSipService",
									"Wrongly entered here . its a DEREGISTER case Expires" + expires);
							break;
						} else if (contactHeader != null) {
							// Takes the URI from "sip:" up to the first ";" or ">", or to the end
							// of the header. For example, "<sip:user@host;transport=udp>" yields
							// "sip:user@host".
							int sipuri_startPos = contactHeader.indexOf("sip:");
							if (sipuri_startPos < 0) {
								AppLog.logDebug("SmartChat:NgnSipService",
										"No sip uri in contact header, so returning contactHeader : "
												+ contactHeader);
								break;
							}
							int sipUri_endPos = contactHeader.indexOf(";", sipuri_startPos);
							int sipUri_orPos = contactHeader.indexOf(">", sipuri_startPos);
							int sipUri_stopPos = contactHeader.length();
							if (sipUri_endPos >= 0) {
								sipUri_stopPos = Math.min(sipUri_stopPos, sipUri_endPos);
							}
							if (sipUri_orPos >= 0) {
								sipUri_stopPos = Math.min(sipUri_stopPos, sipUri_orPos);
							}
							String currentUri_In_contHeader = contactHeader
									.substring(sipuri_startPos, sipUri_stopPos);
							AppLog.logWarning("SmartChat:NgnSipService",
									"Sip uri present in contact: "
											+ currentUri_In_contHeader);
							// The expiry is stored as an absolute elapsedRealtime value, so
							// changes to the wall clock do not move it.
							if (!elloCallAvailable) {
								insertRegisteredUri(currentUri_In_contHeader,
										SystemClock.elapsedRealtime() + expires);

								Engine.initPlugins()
										.getConfigurationService()
										.putString("REGISTERED_CURRENT_URI",
												currentUri_In_contHeader);
								Engine.initPlugins().getConfigurationService().commit();
								AppLog.logWarning(
										"SmartChat:NgnSipService",
										"Sip uri present in perference is "
												+ Engine.initPlugins()
														.getConfigurationService()
														.getString("REGISTERED_CURRENT_URI",
																currentUri_In_contHeader));

							} else if (elloCallAvailable && !earlyMediaActive) {
								updateRegisteredUri(currentUri_In_contHeader,
										SystemClock.elapsedRealtime() + expires);

							} else if (earlyMediaActive && elloCallAvailable) {

								delUri = Engine
										.initPlugins()
										.getConfigurationService()
										.getString("REGISTERED_CURRENT_URI",
												currentUri_In_contHeader);
								if (delUri != null) {
									Cursor cursor = null;

									try {
										final ContentResolver resolver = AppContext.getContext()
												.getContentResolver();
										cursor = resolver.query(
												UriContract.RegCache.CONTENT_URI, null,
												null, null, null);

										if (cursor != null
												&& cursor.getCount() > 0) {
											// Every cached row whose sip_uri matches triggers its
											// own delete, so duplicate rows cause repeated calls.
											// Query errors are only logged, and the cursor is
											// always closed.
											while (cursor.moveToNext()) {
												if (delUri.equals(cursor.getString(cursor.getColumnIndex("sip_uri")))) {
													deleteRegisteredUri(delUri);
												}
											}
										}
									} catch (final Exception e) {
										AppLog.logVerbose("SmartChat:NgnSipService",
												e.toString());
									} finally {
										if (cursor != null)
											cursor.close();
									}
								} else {
									AppLog.logWarning("SmartChat:NgnSipService",
											"delUri is null");
								}
							}

						} else {
							AppLog.logDebug("SmartChat:NgnSipService",
									"Contact header is NULL , So returning contactHeader : "
											+ contactHeader);
							break;
						}

					}

					String associateUri = msg.getSipHeaderValue(
							"P-Associated-URI", 0);

					AppLog.logWarning("SmartChat:NgnSipService",
							"associateUri index 0 : " + associateUri);

					// The old header is removed before the new one is added, so only one
					// P-Preferred-Identity is sent. The angle brackets are stripped from the URI
					// first.
					if (associateUri != null) {
						Engine.initPlugins().getSipService().getSipStack()
								.removeHeader("P-Preferred-Identity");
						associateUri = associateUri.replaceAll("<", "")
								.replaceAll(">", "");
						Engine.initPlugins().getSipService().getSipStack()
								.addHeader("P-Preferred-Identity",
										associateUri);
					}

					if (associateUri != null) {
						String identity = associateUri.replaceAll("<", "")
								.replaceAll(">", "");
						if (!com.selnevan.ello.ngn.util.NgnStringUtils
								.isEmpty(identity)) {

							service.setDefaultIdentity(identity);

						}
					}

					String sipUri;
					int i=0;
					// Scans the P-Associated-URI values in order until one is missing. Only the
					// first value containing "sip:" is used, and values without it are passed
					// over.
					while (true) {
						final String temp = msg.getSipHeaderValue(
								"P-Associated-URI", i);
						if (temp == null) {
							break;
						} else {
							if (temp.contains("sip:")) {
								sipUri = temp.replaceAll("<", "").replaceAll(
										">", "");
								service.setDefaultSipUriIdentity(sipUri);

								// Broadcast the associated URI update
								final Intent pAUriUpdate = new Intent(
										"com.selnevan.ello.ACTION_P_ASSOCIATED_URI_UPDATE");
								AppContext.getContext().sendBroadcast(pAUriUpdate);

								// Store the user part of the P-Associated-URI
								int firstColon = sipUri.indexOf("+");
								int atTheRate = sipUri.indexOf("@");
								if (atTheRate != -1 && firstColon != -1
										&& firstColon < atTheRate) {
									Engine.initPlugins()
											.getConfigurationService()
											.putString("USER_PART_PAI",
													sipUri.substring(firstColon,
															atTheRate), true);
								}
								break;
							}
						}
						i++;
					}
					
					// The stored route is replaced on every REGISTER response, including error
					// responses, and may become null.
					activeRoute = msg.getSipHeaderValue("Service-Route");

					AppLog.logWarning("SmartChat:NgnSipService", "service route value: "
							+ activeRoute);

					// Error codes are handled only after the identity and route fields have been
					// updated from the same response.
					if (code != 200) {
						AppLog.logWarning("SmartChat:NgnSipService",
								"Calling ProcessErrcodes");

						processErrorCodes(code, tsip_request_type_t.tsip_REGISTER, msg.getSipHeaderValue("Content-Type"), msg);
					}
					// A 403 also flags a re-registration. Both 403 and 408 are reported to
					// listeners as UNREGISTRATION_OK.
					if (code == 403) {
						reRegisterOnFailure = true;
						service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(
								id, NgnRegistrationEventTypes.UNREGISTRATION_OK,  code, phrase));
					}

					if (code == 408) {
						service.broadcastRegistrationEvent(new NgnRegistrationEventArgs(
								id, NgnRegistrationEventTypes.UNREGISTRATION_OK, code, phrase));
					}

					break;
				}

				default:
					break;
				}
			}

			return 0;
		}

		public int onOptionsEvent(final OptionsEvent event) {
			final tsip_options_event_type_t type = event.getType();
			int result = 0;
			// Ownership of the session is taken here, so this handler is responsible for it from
			// this point.
			final OptionsSession session = event.takeSessionOwnership();
			switch (type) {
				case tsip_i_options:
					AppLog.logWarning("SmartChat:NgnSipService", "tsip_i_options ");
					if (session != null) {
						AppLog.logWarning("SmartChat:NgnSipService", "queuing options accept");

						// The accept is sent on a separate thread, so this callback returns before
						// the answer goes out.
						new Thread(new Runnable() {
							@Override public void run() {
								AppLog.logWarning("SmartChat:NgnSipService", "send options accept");
								session.accept();
							}
						}).start();
						// Returns -1 only when an accept has been queued. In every other case the
						// result stays 0.
						result = -1;
					} else {
						AppLog.logWarning("SmartChat:NgnSipService", "incoming options session is null");
					}
					break;
				default:
					break;
			}

			return result;
		}

	}

}
