package com.selnevan.ello.ngn.sip;
import android.database.Cursor;
import com.ixvolia.ello.configuration.feature.volte.VolteConfig;
import com.selnevan.ello.Engine;
import com.selnevan.ello.provider.RegCache;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.RegistrationInfo;
import com.selnevan.ello.ngn.services.ISipService;
import com.selnevan.ello.ngn.store.NgnPreferences;
import com.selnevan.ello.ngn.call.ConferenceDialog;
import com.selnevan.ello.ngn.call.NgnAVSession;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ngn.util.NumberUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.log.AppLog;
import java.util.ArrayList;
import java.util.Iterator;
import org.fenvavia.tinyWRAP.InviteEvent;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_request_type_t;
import org.fenvavia.tinyWRAP.twrap_media_type_t;

/**
 * Static helpers that read SIP message headers and notification bodies. The conference parsing
 * updates the shared member lists in NgnAVSession.
 */
public class SipService implements ISipService, tinyWRAPConstants {

    public static ConferenceDialog sipStack;

    private static int restartCount = 0;

    public static String activeRoute = null;

    public static boolean resumePending = false;

    public static String notifyReqUri = "";

    // Maps an incoming request to a numeric session type using its
    // Accept-Contact header, content type and media type.
    private static int getSessionType(InviteEvent e) {

        SipMessage message = e.getSipMessage();
        String acceptContact = message.getSipHeaderValue("Accept-Contact");
        AppLog.logWarning("SmartChat:NgnSipService", "getSessionType : "
                + "Accept-Contact" + " : " + acceptContact);

        // "c" is the SIP compact form of Content-Type.
        String contentType = message.getSipHeaderValue("c");

        tsip_request_type_t requestType = message.getRequestType();

        twrap_media_type_t mediaType = e.getMediaType();
        // The result is 1, 2, 3, 5 or 6, and 6 is returned for anything not matched, including
        // other request types. With Accept-Contact present, the checks run in order and the first
        // match wins, so a header with both mmtel and ipcall gives 1.
        if (requestType == tsip_request_type_t.tsip_INVITE) {
            // Without Accept-Contact, the media type decides: audio gives 1, msrp gives 3, and
            // anything else falls through to 6.
            if (acceptContact == null) {

                if (mediaType == twrap_media_type_t.twrap_media_audio) {
                    return 1;
                } else if (mediaType == twrap_media_type_t.twrap_media_msrp)
                    return 3;
            } else if (acceptContact
                    .contains("urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel")) {
                return 1;
            } else if (acceptContact.contains("+g.gsma.rcs.ipcall")) {
                return 2;
            } else if (acceptContact.contains("+g.oma.sip-im")) {
                return 3;
            }
        } else if (requestType == tsip_request_type_t.tsip_MESSAGE) {
            if (acceptContact == null) {
                // Without Accept-Contact on a MESSAGE, the content type decides, compared
                // case-insensitively. Any other content type falls through to 6.
                if ("application/vnd.3gpp.sms"
                        .equalsIgnoreCase(contentType)) {
                    return 5;

                } else if ("message/cpim".equalsIgnoreCase(contentType)) {
                    return 3;
                }

            } else if (acceptContact.contains("+g.3gpp.smsip")) {
                return 5;
            } else if (acceptContact.contains("+g.oma.sip-im")) {
                return 3;

            }
        }
        return 6;
    }

    public static boolean isAlternativeServiceRestoration(String messageInfo) {
        // All three tokens must appear somewhere in the text, in any order, compared
        // case-sensitively.
        if (messageInfo.contains("alternative-service")
                && messageInfo.contains("restoration")
                && messageInfo.contains("initial-registration")) {
            return true;
        }
        return false;

    }

    public static void parseConferenceXml(String xml, int sessionType,
            int eventType) {
        // Only these two exceptions are swallowed; any other reaches the caller. Members added to
        // NgnAVSession.connectedConfMembers before a failure stay added.
        try {
            updateFromConferenceXml(xml, sessionType, eventType);
        } catch (StringIndexOutOfBoundsException e) {
            AppLog.logWarning("SmartChat:NgnSipService",
                    "malformed conference info: " + e);
        } catch (NumberFormatException e) {
            AppLog.logWarning("SmartChat:NgnSipService",
                    "malformed conference info: " + e);
        }
    }

    private static void updateFromConferenceXml(String xml, int sessionType,
            int eventType) {

        ArrayList<String> uri_List = new ArrayList<String>();
        ArrayList<String> status_List = new ArrayList<String>();

        AppLog.logDebug("SmartChat:NgnSipService", "parseConferenceXml " );
        final String startTag = "<user-count>";
        final String endTag = "</user-count>";

        int startIndex = xml.indexOf(startTag);
        int endIndex = xml.indexOf(endTag);

        // Without a user-count element nothing is updated. A non-numeric count throws
        // NumberFormatException, which parseConferenceXml catches, so nothing after it runs.
        if (startIndex >= 0 && endIndex > 1) {
            String value = xml.substring(startIndex + startTag.length(),
                    endIndex);

            if (!NgnStringUtils.isEmpty(value)) {
                int numConfUsers = Integer.parseInt(value);

                AppLog.logDebug("SmartChat:NgnSipService", "conf numConfUsers = "
                        + numConfUsers + "connected_ConfMember.size() = "
                        + NgnAVSession.conferenceMembers.size());
                if (numConfUsers == NgnAVSession.conferenceMembers.size()) {

                    AppLog.logDebug("SmartChat:NgnSipService", "conf userCount is not changed  " );

                }

                String startEntity = "user entity";

                startIndex = 0;
                int beginIndex;
                int quoteIndex;
                String subUri;
                String URI;
                String status = null;
                // Scans every "user entity" tag in document order. startIndex moves to the tag's
                // closing '>', so the next search starts past this tag. A tag with no closing '>'
                // makes the substring throw, and parseConferenceXml catches and logs that.
                while ((beginIndex = xml.indexOf(startEntity, startIndex)) != -1) {
                    endIndex = xml.indexOf(">", beginIndex);
                    startIndex = endIndex;

                    subUri = xml.substring(beginIndex, endIndex);
                    quoteIndex = subUri.lastIndexOf("\"");

                    // When the tag has no quote, the URI is taken to end just before " state". If
                    // that is missing too, scanning stops and only the entries already collected
                    // are used.
                    if (quoteIndex < 1) {
                        AppLog.logDebug("SmartChat:NgnSipService", "quote not found in user entity tag " );
                        quoteIndex = subUri.lastIndexOf(" state") - 1;

                        if (quoteIndex < 1) {
                            AppLog.logDebug("SmartChat:NgnSipService", "state not found in xml " );
                            break;
                        }
                    }
                    // The URI starts two characters after '=', which skips the `="`. For example,
                    // in `user entity="sip:100@host"` the '=' is at 11, so the URI starts at 13
                    // and runs to the last quote, giving sip:100@host.
                    int uriStart = subUri.indexOf("=");
                    uriStart = uriStart + 2;
                    URI = subUri.substring(uriStart, quoteIndex);// start after
                                                                 // the opening
                                                                 // quote of
                                                                 // user entity=
                    // status
                    subUri = xml.substring(xml.indexOf(">",
                            xml.indexOf("<status>", beginIndex)));
                    AppLog.logDebug("SmartChat:NgnSipService", "sub string: " + subUri );
                    if (NgnStringUtils.isEmpty(subUri)) {
                        AppLog.logDebug("SmartChat:NgnSipService",
                                "status not found in xml " );
                        break;
                    }

                    quoteIndex = subUri.lastIndexOf("\"");

                    if (quoteIndex < 1) {
                        quoteIndex = subUri.indexOf("<");

                    }

                    AppLog.logDebug("SmartChat:NgnSipService", "index value for status: "
                            + quoteIndex );
                    // The status is the text between the '>' that ends the next <status> tag and
                    // the following '<'. For example, `<status>connected</status>` gives
                    // "connected". The substring above runs to the end of the whole document, not
                    // just this user's element.
                    status = subUri.substring(1, subUri.indexOf("<"));
                    // start after >
                    uri_List.add(URI);
                    status_List.add(status);

                    AppLog.logWarning("SmartChat:NgnSipService", "URI ==>" + URI );

                    AppLog.logWarning("SmartChat:NgnSipService", "status ==>" + status );
                }

                Engine engineObj = Engine.getInstance();
                NgnPreferences prefs = engineObj.getConfig();
                String identity = prefs.getString("configAcs_IDENTITY_IMPU",
                        NgnConfigKeys.identityImpuKey);
                String temp_status;
                String temp_Uri;

                String selfNum = NumberUtils.normalizeNumber(identity);
                AppLog.logWarning("SmartChat:NgnSipService", "selfNum: " + selfNum );
                ArrayList<String> connectedNumberFromXml = new ArrayList<String>();
                for (int index = 0; index < status_List.size(); index++) {
                    temp_status = status_List.get(index);
                    AppLog.logWarning("SmartChat:NgnSipService", "temp_status: "
                            + temp_status );
                    // Only "connected" and "on-hold", in any case, count as present. Users with
                    // any other status are left out and are treated as gone in the reconciliation
                    // below.
                    if (temp_status.equalsIgnoreCase("connected")
                            || temp_status.equalsIgnoreCase("on-hold")) {

                        temp_Uri = uri_List.get(index);
                        AppLog.logWarning("SmartChat:NgnSipService",
                                "temp_status URI: "
                                        + uri_List.get(index)
                                        + " temp_Uri: " + temp_Uri );
                        String numberFromXml = NumberUtils
                                .normalizeNumber(temp_Uri);

                        AppLog.logWarning("SmartChat:NgnSipService", "numberFromXml: "
                                + numberFromXml );

                        connectedNumberFromXml.add(numberFromXml);
                        // Numbers are stored normalized, because isNumberExists compares them with
                        // plain equals against the numbers taken from the document.
                        NgnAVSession.connectedConfMembers.add(numberFromXml);

                        // This comparison only feeds the log. The own number is kept in both lists
                        // like any other.
                        boolean isNumber = numberFromXml.equals(selfNum);
                        AppLog.logWarning("SmartChat:NgnSipService",
                                "isSelfNumberInConfXml: " + isNumber );

                    }
                }

                // check if xml contains connected users as that saved locally
                // in connected conference members
                AppLog.logWarning("SmartChat:NgnSipService",
                        "NgnAVSession.connected_ConfMember.size(): "
                                + NgnAVSession.connectedConfMembers.size()
                                + " connectedNumberFromXml.size(): "
                                + connectedNumberFromXml.size() );

                // Reconciliation runs only when the reported user-count differs from the size of
                // conferenceMembers. With equal counts, saved members are kept even if the
                // document omits them.
                if (numConfUsers != NgnAVSession.conferenceMembers.size()) {
                    AppLog.logWarning("SmartChat:NgnSipService","Some party left the conference.Validate from saved NgnAVSession.connected_ConfMember");

                    // The shared list is locked while it is walked. Removal goes through the
                    // iterator so the loop avoids ConcurrentModificationException.
                    // updateConferenceCall receives the size after the removal.
                    synchronized (NgnAVSession.connectedConfMembers) {
                        for (Iterator<String> iterator = NgnAVSession.connectedConfMembers
                                .iterator(); iterator.hasNext();) {
                            String savedConfNumber = iterator.next();
                            AppLog.logWarning("SmartChat:NgnSipService", "savedConfNumber: "
                                    + savedConfNumber );
                            boolean isNumberExist = isNumberExists(savedConfNumber,
                                    connectedNumberFromXml);
                            AppLog.logWarning("SmartChat:NgnSipService", "isNumberExist: "
                                    + isNumberExist );
                            if (!isNumberExist) {
                                AppLog.logWarning("SmartChat:NgnSipService",
                                        "Number does not exist." + savedConfNumber
                                                + " left the conference" );
                                // remove from local list
                                iterator.remove();

                                // update change
                                updateConferenceCall(
                                        savedConfNumber,
                                        NgnAVSession.connectedConfMembers
                                                .size(), sessionType,
                                        eventType);
                            }
                        }
                    }

                } else {
                    AppLog.logWarning("SmartChat:NgnSipService",
                            "No party left the conference.No Action required " );

                }
            }

        } else {

            AppLog.logTrace("SmartChat:NgnSipService", "no user count " );

        }

    }

    private static boolean isNumberExists(String savedConfNumber,
            ArrayList<String> connectedNumberFromXml) {
        boolean isNumberExist = false;
        AppLog.logWarning("SmartChat:NgnSipService", "isNumberExists>> savedNumber: "
                + savedConfNumber );
        String xml_conf_number;

        // A null or empty list gives false. Matching is exact string equality, so both sides must
        // be normalized the same way.
        if (connectedNumberFromXml != null && connectedNumberFromXml.size() > 0) {
            for (int index = 0; index < connectedNumberFromXml.size(); index++) {
                xml_conf_number = connectedNumberFromXml.get(index);
                AppLog.logWarning("SmartChat:NgnSipService", "xmlNumber: "
                        + xml_conf_number );
                if (xml_conf_number.equals(savedConfNumber)) {
                    isNumberExist = true;
                    break;
                }

            }
        }
        return isNumberExist;

    }

    /**
     * Returns null when the body is malformed or holds no usable registration entry for the own
     * URI.
     */
    public static RegistrationInfo parseNotifyXml(String xml, String reqUri) {
        try {
            return readNotifyXml(xml, reqUri);
        } catch (StringIndexOutOfBoundsException e) {
            AppLog.logWarning("SmartChat:NgnSipService",
                    "malformed registration info: " + e);
        } catch (NumberFormatException e) {
            AppLog.logWarning("SmartChat:NgnSipService",
                    "malformed registration info: " + e);
        }
        return null;
    }

    private static RegistrationInfo readNotifyXml(String xml, String reqUri) {
        RegistrationInfo messageInfo = null;

        AppLog.logDebug("SmartChat:NgnSipService", "parseNotifyXML" );

        Engine engineObj = Engine.getInstance();
        NgnPreferences prefs = engineObj.getConfig();
        String identity = prefs.getString("configAcs_IDENTITY_IMPU",
                NgnConfigKeys.identityImpuKey);

        String selfNum = NumberUtils.normalizeNumber(identity);

        // Only the registration element whose aor starts with the own SIP URI from
        // SipTransaction.syncRegInfo is read. Its end is taken as the first "/registration"
        // anywhere in the document.
        int beginIndex = xml
                .indexOf("registration aor=\""
                        + SipTransaction.syncRegInfo.getSipURI());

        int endIndex = xml.indexOf("/registration");

        // This branch also covers both markers missing (-1 and -1). Index 0 counts as not found
        // for either marker.
        if (beginIndex >= endIndex) {
            AppLog.logDebug("SmartChat:NgnSipService", "parsing complete " );

        } else if (beginIndex > 0 && endIndex > 0) {

            String subXml = xml.substring(beginIndex,
                    endIndex);
            if (subXml.contains(selfNum)) {

                int state_idx = 0;
                String stateValue = null;
                // The state is the text between `state="` and the next quote, so `state="active"`
                // gives active. The first "state=" after the aor is the one used.
                if ((state_idx = subXml.indexOf("state=")) > 0) {
                    String subStr1 = subXml.substring(state_idx
                            + "state=".length() + 1);
                    stateValue = subStr1.substring(0, subStr1.indexOf("\""));
                    if (stateValue.trim().equalsIgnoreCase("terminated")) {

                        AppLog.logWarning("SmartChat:NgnSipService",
                                "Registration state received as terminated" );

                    }

                    int contactStart = subXml.indexOf("contact");
                    int contactEnd = subXml.indexOf("contact>");

                    String conString;
                    // Each pass takes one contact element, from just after the first "contact" to
                    // just past the next "contact>", and then cuts subXml past it. Both indices
                    // must be positive, so a match at index 0 ends the loop.
                    while ((contactStart > 0) && (contactEnd > 0)) {
                        int conStartVar = contactStart + "contact".length();
                        int conEndVar = contactEnd + "contact>".length();
                        conString = subXml.substring(conStartVar, conEndVar);

                        AppLog.logDebug("SmartChat:NgnSipService", "contact string is : "
                                + conString );
                        if (null == conString) {
                            break;
                        }

                        messageInfo = parseContactXml(conString, reqUri);

                        // A contact that fails to parse makes the whole notification return null.
                        // A "deactivated" event returns at once. Otherwise later contacts
                        // overwrite messageInfo, so the last one wins.
                        if (null == messageInfo) {
                            return messageInfo;
                        }
                        messageInfo.registrationState = stateValue;
                        String event = messageInfo.event;
                        if ("deactivated".equalsIgnoreCase(event)) {
                            return messageInfo;
                        }
                        String state = messageInfo.state;
                        // expires is kept only for an active contact with event "shortened". For
                        // example, `expires="600"` gives 600. Every other case stores 0. A
                        // non-numeric value throws NumberFormatException, which makes
                        // parseNotifyXml return null even if earlier contacts parsed.
                        if ("active".equalsIgnoreCase(state)
                                && "shortened".equalsIgnoreCase(event)) {
                            int expire_idx = 0;
                            String expireStartTag = "expires=";
                            if ((expire_idx = conString.indexOf(expireStartTag)) > 0) {

                                String subStr = conString
                                        .substring(expire_idx
                                                + expireStartTag.length() + 1);

                                AppLog.logWarning("SmartChat:NgnSipService",
                                        "String after expire: " + subStr );

                                int startVal = 0;
                                int endVal = subStr.indexOf("\"");
                                String expireVal = subStr.substring(startVal,
                                        endVal);
                                AppLog.logWarning("SmartChat:NgnSipService",
                                        "expire Value: " + expireVal );
                                int expires = Integer.parseInt(expireVal);
                                messageInfo.expires = expires;
                            } else {
                                int expires = 0;
                                messageInfo.expires = expires;
                            }
                        } else {
                            int expires = 0;
                            messageInfo.expires = expires;
                        }

                        subXml = subXml
                                .substring(conEndVar);

                        if (subXml == null) {
                            break;
                        }

                        contactStart = subXml.indexOf("contact");
                        contactEnd = subXml.indexOf("contact>");

                    }
                    AppLog.logWarning("SmartChat:NgnSipService", "parsing complete, returning messageInfo " );
                } else {
                    AppLog.logDebug("SmartChat:NgnSipService", "registration state is not present " );
                }
            } else {
                AppLog.logDebug("SmartChat:NgnSipService", "registration does not contain self num" );
            }
        } else {
            AppLog.logDebug("SmartChat:NgnSipService",
                    "notify does not contain /registration" );
        }

        return messageInfo;
    }

    public static RegistrationInfo parseContactXml(String contactText,
            String reqUri) {
        // Only StringIndexOutOfBoundsException is caught here, and it yields null.
        try {
            return readContactXml(contactText, reqUri);
        } catch (StringIndexOutOfBoundsException e) {
            AppLog.logWarning("SmartChat:NgnSipService",
                    "malformed contact info: " + e);
        }
        return null;
    }

    private static RegistrationInfo readContactXml(String contactText,
            String reqUri) {
        RegistrationInfo registrationInfo = new RegistrationInfo();
        String temp = null;
        Integer quoteIndex = 0;
        Boolean coexistence = false;
        String temp2 = null;
        quoteIndex = contactText.indexOf("state=");
        // The attribute must sit after index 0. When it is missing, state stays null.
        if (quoteIndex > 0) {
            temp = contactText.substring(quoteIndex + "state=".length() + 1);
            AppLog.logWarning("SmartChat:NgnSipService", "String after state: " + temp );
            String state = temp.substring(0, temp.indexOf("\""));
            registrationInfo.state = state;
            AppLog.logWarning("SmartChat:NgnSipService", "State Value: " + state );
        } else {
            registrationInfo.state = null;
        }
        quoteIndex = contactText.indexOf("event=");
        // Without an event attribute the method returns at once with event null and expires 0. The
        // cache check, the unknown-param scan and the coexistence handling are all skipped.
        if (quoteIndex > 0) {

            temp = contactText.substring(quoteIndex + "event=".length() + 1);
            AppLog.logWarning("SmartChat:NgnSipService", "String after event: " + temp );
            String event = temp.substring(0, temp.indexOf("\""));
            registrationInfo.event = event;
            AppLog.logWarning("SmartChat:NgnSipService", "Event Value: " + event );

            // Only active contacts are compared with the registrations stored in RegCache.
            if ("active".equalsIgnoreCase(registrationInfo.state)) {
                quoteIndex = contactText.indexOf("uri>");
                if (quoteIndex > 0) {

                    temp = contactText.substring(quoteIndex
                            + "uri>".length());
                    AppLog.logWarning("SmartChat:NgnSipService", "String after uri: " + temp );
                    if (temp != null) {
                        temp2 = temp.substring(0, temp.indexOf("</uri>"));
                        coexistence = false;
                        String storedUri;
                        Cursor cursor = null;
                        try {
                            cursor = AppContext
                                    .getContext()
                                    .getContentResolver()
                                    .query(RegCache.CONTENT_URI, null, null, null,
                                            null);

                            if ((cursor != null) && cursor.getCount() > 0) {

                                while (cursor.moveToNext()) {

                                    storedUri = cursor
                                            .getString(cursor
                                                    .getColumnIndex("sip_uri"));

                                    int begin;
                                    int end;
                                    if (!NgnStringUtils.isEmpty(temp2)) {
                                        // The contact URI runs from "sip:" up to the first ';'
                                        // after it, or to the end. For example, `sip:100@host;ob`
                                        // gives `sip:100@host`. Both sides are trimmed before the
                                        // exact comparison.
                                        begin = temp2.indexOf("sip:");
                                        if (begin != -1) {

                                            end = temp2.indexOf(";", begin + 4);
                                            AppLog.logWarning("SmartChat:NgnSipService",
                                                    "contactReqUri is" + temp2 );
                                            if (end == -1) {
                                                AppLog.logWarning("SmartChat:NgnSipService",
                                                        "end is -1, resetting it to length" );
                                                end = temp2.length();
                                            }

                                            String uri = temp2.substring(begin, end);
                                            uri = uri.trim();
                                            storedUri = storedUri.trim();
                                            AppLog.logWarning("SmartChat:NgnSipService",
                                                    "Contact Uri : " + uri );
                                            AppLog.logWarning("SmartChat:NgnSipService",
                                                    "Strored uri in cache is "
                                                            + storedUri );
                                            // A match ends the scan and clears coexistence.
                                            if (uri.equals(storedUri)) {
                                                AppLog.logWarning("SmartChat:NgnSipService",
                                                        "Uri is found in cache" );
                                                coexistence = false;
                                                if (reqUri.equals(storedUri)) {
                                                    if (registrationInfo.state
                                                            .trim()
                                                            .equalsIgnoreCase(
                                                                    "terminated")) {
                                                        deleteRegisteredUri(reqUri);

                                                    }
                                                }
                                                break;

                                            } else {
                                                AppLog.logWarning("SmartChat:NgnSipService",
                                                        "Uri is not found in cache" );
                                                // With native client detection on, a mismatch flags
                                                // coexistence and the scan moves to the next cached
                                                // row, so a later matching row clears the flag
                                                // again. With detection off, the scan stops after
                                                // the first mismatching row.
                                                if (VolteConfig.NativeClientDetection.isNativeClientDetection()) {
                                                    AppLog.logWarning(
                                                            "SmartChat:NgnSipService",
                                                            "VoLTE co-existence enabled" );
                                                    coexistence = true;
                                                    // Checking coexistence status
                                                    // from contact state

                                                    if (reqUri.equals(storedUri)) {
                                                        if (registrationInfo
                                                                .state
                                                                .trim()
                                                                .equalsIgnoreCase(
                                                                        "terminated")) {
                                                            deleteRegisteredUri(reqUri);

                                                        }
                                                    }

                                                } else {
                                                    AppLog.logWarning("SmartChat:NgnSipService",
                                                            "VoLTE co-existence disabled" );
                                                    coexistence = false;
                                                    if (reqUri.equals(storedUri)) {
                                                        if (registrationInfo
                                                                .state
                                                                .trim()
                                                                .equalsIgnoreCase(
                                                                        "terminated")) {
                                                            deleteRegisteredUri(reqUri);

                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            AppLog.logWarning("SmartChat:NgnSipService",
                                                    "begin is -1, getting out" );
                                            break;
                                        }
                                    } else {
                                        AppLog.logWarning("SmartChat:NgnSipService",
                                                "contactReqUri is null" );
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure during the cache scan is only logged, and coexistence
                            // keeps whatever value it had reached. The cursor is closed in the
                            // finally block either way.
                            AppLog.logVerbose("SmartChat:NgnSipService", e.toString());
                        } finally {

                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }

                        }
                        AppLog.logWarning("SmartChat:NgnSipService", "contactReqUri: " + temp2 );
                        AppLog.logWarning("SmartChat:NgnSipService", "reqUri: " + reqUri );
                    }

                }

            }

            quoteIndex = contactText.indexOf("unknown-param name=");
            String val1;
            String provisionReference = null;
            int endIndex = 0;
            int endParamIndex = 0;
            int begin = 0;
            // Each pass consumes one unknown-param element. The end marker matches the closing
            // tag, and contactText is cut past it so the next search starts at the following
            // element.
            while ((quoteIndex > 0)
                    && ((endIndex = contactText
                            .indexOf("unknown-param>")) > 0)) {
                val1 = "unknown-param name=";
                int key_idx = val1.length();
                int nameStart = quoteIndex + key_idx;
                int tempIndex = endIndex + ("unknown-param>").length();
                String str2 = contactText.substring(nameStart, tempIndex);
                AppLog.logDebug("SmartChat:NgnSipService", "unknown param string is : "
                        + str2 );
                if (null == str2) {
                    break;
                }
                begin = str2.indexOf("\">");
                begin = begin + 0;
                String strTemp = str2.substring(begin);
                endIndex = 0;
                endParamIndex = strTemp.indexOf("</unknown-param>");
                provisionReference = strTemp.substring(endIndex,
                        endParamIndex);

                contactText = contactText
                        .substring(tempIndex);

                if (contactText == null) {
                    break;
                }

                quoteIndex = contactText.indexOf("unknown-param name=");
            }

            // Coexistence overrides the parsed state with terminated and deactivated, clears
            // REGISTER_OVER_CELLUALR and commits it, and sets
            // RegistrationRulesUtil.volteCoexistence. readNotifyXml returns as soon as it sees the
            // deactivated event.
            if (coexistence) {
                // set registration state as terminated
                registrationInfo.state = "terminated";
                registrationInfo.event = "deactivated";
                Engine engineObj = Engine.getInstance();
                NgnPreferences prefs = engineObj.getConfig();
                if (prefs != null) {
                    prefs.putBoolean(
                            "REGISTER_OVER_CELLUALR", false);
                    prefs.commit();

                }
                RegistrationRulesUtil.volteCoexistence = true;
            }
        } else {
            registrationInfo.event = null;
            int expires = 0;
            registrationInfo.expires = expires;
            return registrationInfo;
        }
        return registrationInfo;
    }

}
