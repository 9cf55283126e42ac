/*
 * Builds a ConfigurationDetails object from a SAX stream of parm and characteristic elements. Each
 * parm element's name attribute selects one field, and its value attribute is copied as a string,
 * parsed as a number, or mapped to a flag or routing code. startDocument must run first: it
 * creates the details object and clears the shared static parsedKeys list, which startElement then
 * fills, and getDetails returns the result afterwards. endElement clears the flags that
 * characteristic elements of type VERS and TOKEN set, which is how the two meanings of a validity
 * parm are told apart. USSD and supplementary service routing take the MMI route unless their own
 * parms appear.
 */
package com.selnevan.ello.activation;

import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ui.util.CallControl;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Callbacks for a SAX parser. The output lives in one instance field, the routing flags in two
 * more, and the key list in a static field. That means the key list is shared between instances,
 * while the output and routing flags belong to the handler doing the parse.
 */
public class ConfigurationXmlHandler extends DefaultHandler {
    /**
     * Target of every recognised parm. It is null until startDocument runs and is replaced by a
     * new object for each document, so a parm missing from a document leaves the
     * ConfigurationDetails default rather than a value from an earlier parse.
     */
    private ConfigurationDetails details;

    // Set while inside the VERS / TOKEN characteristic, to tell the two "validity" parms apart
    private boolean inVersionCharacteristic = false;
    private boolean inTokenCharacteristic = false;

    // Routing targets for MMI, USSD and supplementary service commands
    public static int routeDefault = 0;
    /**
     * These codes are written into details.mmiRouting, ussdRouting and suppServRouting:
     * routeOverCellular gives 1, routeOverIP gives 2, and any other value gives routeDefault, 0.
     */
    public static int routeCellular = 1;
    public static int routeIp = 2;

    /**
     * Becomes true once a USSDCommandRouting parm is handled, after which MMICommandRouting no
     * longer writes ussdRouting. startDocument does not touch it and no method sets it back to
     * false, so it keeps its value for the life of this handler instance.
     */
    private boolean ussdRouteSet = false;
    /**
     * Same rule as ussdRouteSet, for the SuppServCommandRouting parm and details.suppServRouting.
     */
    private boolean suppServRouteSet = false;

    /**
     * Names of the parms stored, in document order. Because the list is static, every instance
     * shares it and startDocument empties it, so it reflects only the most recent document parsed
     * by any handler. It can hold duplicates: "validity" is added for both its VERS and TOKEN
     * meanings, and MMICommandRouting adds the USSD and supplementary keys even when those parms
     * also appear. Parms skipped because of an empty value are not added.
     */
    public static List<String> parsedKeys =new ArrayList<String>();

    /**
     * Returns the object filled by the most recent parse. It is null if no document has started
     * yet, and only partly filled if called while a parse is still running.
     */
    public ConfigurationDetails getDetails() {
        return details;
    }

    @Override
    public void startDocument() throws SAXException {
        // A new object per document means fields absent from this XML are not carried over from an
        // earlier parse by this handler.
        details = new ConfigurationDetails();
        // Cleared at document start rather than in a constructor, so each parse begins with an
        // empty list even when another instance filled it before.
        parsedKeys.clear();
    }

    /**
     * Nothing to finish here, because every value is written to details as soon as its element
     * opens.
     */
    @Override
    public void endDocument() throws SAXException {
    }

    /**
     * Dispatches on the element's local name and, for parm elements, on the name attribute,
     * through one if-else chain. The first matching branch wins, and an unknown name matches
     * nothing and is ignored. Only attributes are read, never element text. localName is filled
     * only when the parser is namespace aware; otherwise it is empty and no branch matches. Names
     * up to discoveryPwd, plus SMS_SegmentSize, match case-sensitively, and the rest ignore case.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {

        // The version parm is tested before the characteristic checks and does not depend on
        // inVersionCharacteristic, so it is read wherever it sits in the tree.
        if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("version")) {
            details.activationVersion = atts.getValue("value");
            // Each stored parm appends its name to parsedKeys, so the list shows which fields came
            // from this document and which kept their ConfigurationDetails defaults.
            parsedKeys.add("version");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.version : "+details.activationVersion);
        } else if (localName.equals("characteristic") && atts.getValue("type").equals("VERS")) {
            // Marks that the following validity parms belong to the version. The flag stays set
            // until endElement sees the next closing characteristic tag.
            this.inVersionCharacteristic = true;
        } else if (localName.equals("parm") && (atts.getValue("name") != null)
                && atts.getValue("name").equals("validity") && inVersionCharacteristic) {
            // The VERS branch comes before the TOKEN branch, so if both flags are set, a
            // "validity" parm goes to details.activationValidity.
            details.activationValidity = atts.getValue("value");
            // The token validity branch adds the same key, so "validity" in parsedKeys does not
            // tell which of the two meanings was present.
            parsedKeys.add("validity");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.validity : "+details.activationValidity);
        } else if (localName.equals("characteristic") && atts.getValue("type").equals("TOKEN")) {
            // Enables the token validity branch below. A validity parm outside both VERS and TOKEN
            // matches no branch and is dropped.
            this.inTokenCharacteristic = true;
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("token")) {
            // Unlike validity, the token parm is matched without checking inTokenCharacteristic,
            // so a token parm anywhere in the document is taken.
            details.activationToken = atts.getValue("value");
            parsedKeys.add("token");

            // Logs only whether a token arrived, masking the value itself.
            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.token : "+(details.activationToken != null ? "****" : "null"));
            // Saves the token as soon as its element opens, before the rest of the document is
            // parsed. Nothing in this handler reverses that write if a later parm throws, and a
            // second token parm leads to a second call.
            details.saveTokenInDb(Engine.initPlugins().getConfig(), details);

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("validity") && inTokenCharacteristic) {
            // Parsed as a long, unlike the string version validity: "3600" becomes 3600L, and an
            // empty or non-numeric value throws NumberFormatException out of this callback.
            details.activationTokenValidity = Long.parseLong(atts.getValue("value"));
            parsedKeys.add("validity");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.tokenValidity : "+atts.getValue("value"));

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("AppID")) {
            details.appId = atts.getValue("value");
            parsedKeys.add("AppID");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.appId : "+details.appId);
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("Name")) {
            details.name = atts.getValue("value");
            parsedKeys.add("Name");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.name : "+details.name);
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("AppRef")) {
            details.appRef = atts.getValue("value");
            parsedKeys.add("AppRef");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.appRef : "+details.appRef);
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("Private_User_Identity")) {
            details.impi = atts.getValue("value");
            parsedKeys.add("Private_User_Identity");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.impi : "+details.impi);
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("Public_User_Identity")) {
            details.impu = atts.getValue("value");
            parsedKeys.add("Public_User_Identity");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.impu : "+details.impu);
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("Home_network_domain_name")) {
            details.sipDomain = atts.getValue("value");
            parsedKeys.add("Home_network_domain_name");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.domain : "+details.sipDomain);
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("Address")) {
            // Copied as given, with no format check on the address; pcscfAddressType below is
            // likewise kept as a raw string.
            details.pcscfAddress = atts.getValue("value");
            parsedKeys.add("Address");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.pcscfAddress : "+details.pcscfAddress);
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("AddressType")) {
            details.pcscfAddressType = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.pcscfAddressType : "+details.pcscfAddressType);
            parsedKeys.add("AddressType");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("AuthType")) {
            details.authType = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.authType : "+details.authType);
            parsedKeys.add("AuthType");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("Realm")) {
            details.realm = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.realm : "+details.realm);
            parsedKeys.add("Realm");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("UserName")) {
            details.identityName = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.userName : "+details.identityName);
            parsedKeys.add("UserName");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("UserPwd")) {
            details.identityPassword = atts.getValue("value");

            // Logs the password's String.hashCode instead of its text, so the same password always
            // logs the same number.
            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.userPwd : "+details.identityPassword.hashCode());
            parsedKeys.add("UserPwd");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("PCSCFPort")) {
            // Kept as a string, unlike MMS_Port and WiFiMMS_Port, so a non-numeric port is
            // accepted here without error.
            details.pcscfPort = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.pcscfport : "+details.pcscfPort);
            parsedKeys.add("PCSCFPort");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("TLSPort")) {
            // Also stored as text, with the same absence of parsing as PCSCFPort.
            details.tlsPort = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.tlsPort : "+details.tlsPort);
            parsedKeys.add("TLSPort");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("conf-fcty-uri")) {
            details.confFactUri = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.confFacUri : "+details.confFactUri);
            parsedKeys.add("conf-fcty-uri");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("wifiSignalling")) {
            String wifiSignalling = atts.getValue("value");
            // Keeps everything after the first four characters: a value "abcdXYZ" leaves "XYZ" in
            // transport. A value shorter than four characters throws
            // StringIndexOutOfBoundsException.
            details.transport = wifiSignalling.substring(4);

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.wifiSignalling : "+details.transport);
            parsedKeys.add("wifiSignalling");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("wifiRTMedia")) {
            details.srtpMode = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.wifiRTMedia : "+details.srtpMode);
            parsedKeys.add("wifiRTMedia");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("SecondaryIMSI")) {
            details.activationSecondaryImsi = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.secondaryImsi : "+details.activationSecondaryImsi);
            parsedKeys.add("SecondaryIMSI");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("ChatAuth")) {
            String serviceVal = atts.getValue("value");
            // Only "1" and "0" change chatAuth. Any other value, such as "yes", leaves the field
            // as it was but still records ChatAuth in parsedKeys.
            if (serviceVal.equalsIgnoreCase("1")) {
                details.chatAuth = true;
            } else if (serviceVal.equalsIgnoreCase("0")) {
                details.chatAuth = false;
            }

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.isChatServiceEnb : "+details.chatAuth);
            parsedKeys.add("ChatAuth");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("GroupChatAuth")) {
            String groupChat = atts.getValue("value");
            // Same three-way rule as ChatAuth: values other than "1" or "0" keep the previous
            // groupChatAuth.
            if (groupChat.equalsIgnoreCase("1")) {
                details.groupChatAuth = true;
            } else if (groupChat.equalsIgnoreCase("0")) {
                details.groupChatAuth = false;
            }

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.isGroupChatServiceEnb : "+details.groupChatAuth);
            parsedKeys.add("GroupChatAuth");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("rcsIPVoiceCallAuth")) {
            // Kept as the raw string, unlike ChatAuth, so no "0"/"1" mapping is applied to this
            // service flag here.
            details.elloCallingService = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.elloCallingService : "+details.elloCallingService);
            parsedKeys.add("rcsIPVoiceCallAuth");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("VoiceCallAuth")) {
            // Also a raw string, which leaves interpretation of VoiceCallAuth to whatever reads
            // wifiCallingService.
            details.wifiCallingService = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.wifiCallingService : "+details.wifiCallingService);
            parsedKeys.add("VoiceCallAuth");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("discoveryServer")) {
            details.discoveryUrl = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.discoverserver : "+details.discoveryUrl);
            parsedKeys.add("discoveryServer");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("discoveryPwd")) {
            // Stored and recorded in parsedKeys, but not written to the log.
            details.discoverPassword = atts.getValue("value");

            parsedKeys.add("discoveryPwd");
        }

        else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("NetworkName")) {
            // From this branch on, parm names are compared ignoring case, so a name written as
            // "networkname" also matches.
            details.networkName = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.networkName : "+details.networkName);
            parsedKeys.add("NetworkName");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("SMS_Over_IP_Networks_Indication")) {
            String isWifiSms = atts.getValue("value");

            // As with ChatAuth, only "1" or "0" change wifiSmsEnabled; any other value keeps it
            // but still adds the key.
            if (isWifiSms.equalsIgnoreCase("1")) {
                details.wifiSmsEnabled = true;

            } else if (isWifiSms.equalsIgnoreCase("0")) {
                details.wifiSmsEnabled = false;
            }

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.isWifiSMS : "+details.wifiSmsEnabled);
            parsedKeys.add("SMS_Over_IP_Networks_Indication");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("DiscoveryAuth")) {
            String isDiscovery = atts.getValue("value");

            // Same three-way mapping for serviceDiscovery: an unrecognised value keeps the
            // previous setting.
            if (isDiscovery.equalsIgnoreCase("1")) {
                details.serviceDiscovery = true;

            } else if (isDiscovery.equalsIgnoreCase("0")) {
                details.serviceDiscovery = false;
            }

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.isDiscovery : "+details.serviceDiscovery);
            parsedKeys.add("DiscoveryAuth");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("SM-SC_Uri")) {
            details.smsScUri = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mSMS_service_centre_uri : "+details.smsScUri);
            parsedKeys.add("SM-SC_Uri");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("Timer_TR1M")) {
            // The NgnStringUtils.isEmpty guard means an empty value leaves rpAckTimer unchanged
            // and keeps Timer_TR1M out of parsedKeys. The parm is still consumed, because the
            // else-if chain stops at this branch. The guarded branches below follow the same rule.
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                details.rpAckTimer = Integer.parseInt(atts.getValue("value"));

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mRP_Ack_timer : "+details.rpAckTimer);
                parsedKeys.add("Timer_TR1M");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("roveInWiFiRSSI")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                // Negative values such as "-75" parse normally. No range check is applied to this
                // or the other RSSI thresholds.
                details.roveInWifiRssi = Integer.parseInt(atts.getValue("value"));

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mroveInWiFiRSSI : "+details.roveInWifiRssi);
                parsedKeys.add("roveInWiFiRSSI");

            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("MaxUsers")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                details.maxConferenceUsers = Integer.parseInt(atts.getValue("value"));

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mMaxUsers : "+details.maxConferenceUsers);
                parsedKeys.add("MaxUsers");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("roveOutWiFiRSSI")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                details.roveOutWifiRssi = Integer.parseInt(atts.getValue("value"));

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mroveOutWiFiRSSI : "+details.roveOutWifiRssi);
                parsedKeys.add("roveOutWiFiRSSI");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("roveInCellularRSSI")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                details.roveInCellularRssi = Integer.parseInt(atts.getValue("value"));

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mroveInCellularRSSI : "+details.roveInCellularRssi);
                parsedKeys.add("roveInCellularRSSI");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("DefaultCellIdentity")) {
            // No empty check, so an empty value overwrites cellId with "" and still records the
            // key.
            details.cellId = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mDefaultCellId : "+details.cellId);
            parsedKeys.add("DefaultCellIdentity");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("AccessType")) {
            details.accessType = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mAccesstype : "+details.accessType);
            parsedKeys.add("AccessType");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("PullbackAuth")) {
            // True only for "1", ignoring case. Every other value, including "true" or an empty
            // string, gives false. The toString call returns the same string.
            details.pullbackAuth = atts.getValue("value").toString()
                    .equalsIgnoreCase("1");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.isPullBackService "+details.pullbackAuth);
            parsedKeys.add("PullbackAuth");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("roveInTimer")) {
            // Unlike the guarded RSSI branches above, roveInTimer is parsed without an empty
            // check, so an empty or non-numeric value throws NumberFormatException.
            details.hysteresisTimer = Integer.parseInt(atts.getValue("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mHysteresisTimer : "+details.hysteresisTimer);
            parsedKeys.add("roveInTimer");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("LocationInfoAuth")) {
            details.locationInfoAuth = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.locationInfo : "+details.locationInfoAuth);
            parsedKeys.add("LocationInfoAuth");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("expiry")) {
            // The expiry is kept as the raw string, so its format is not checked here.
            details.activationExpiry = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.deadlineDate : "+details.activationExpiry);
            parsedKeys.add("expiry");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("Timer_CW")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                details.callWaitingTime = Integer.parseInt(atts.getValue("value"));

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mCallWaitingTime : "+details.callWaitingTime);
                parsedKeys.add("Timer_CW");

            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("MMSC_URL")) {
            details.mmscUrl = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mmscURL : "+details.mmscUrl);
            parsedKeys.add("MMSC_URL");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("MMS_PROXY")) {
            details.mmsProxy = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mmsProxy : "+details.mmsProxy);
            parsedKeys.add("MMS_PROXY");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("MMS_Port")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                details.mmsPort = Integer.parseInt(atts.getValue("value"));

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mmsPort : "+details.mmsPort);
                parsedKeys.add("MMS_Port");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("MMS_MaxSize")) {
            // Unguarded like roveInTimer: an empty MMS_MaxSize throws instead of leaving the field
            // unchanged.
            details.mmsMaxFileSize = Integer.parseInt(atts.getValue("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mmsMaxFileSize : "+details.mmsMaxFileSize);
            parsedKeys.add("MMS_MaxSize");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("Conference_Factory_URI")) {
            details.conferenceFactoryUri = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.conferenceFactoryUri : "+details.conferenceFactoryUri);
            parsedKeys.add("Conference_Factory_URI");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("HandoutToCS")) {
            String HandoutToCS = atts.getValue("value");

            // "automatic" maps to CallControl.MODE_ONE and "manual" to MODE_TWO, both ignoring
            // case. Anything else, including an empty string, gives MODE_ZERO, so this branch
            // always overwrites handoutStatus.
            if (HandoutToCS.equalsIgnoreCase("automatic")){
                details.handoutStatus = CallControl.MODE_ONE;
            }
            else if (HandoutToCS.equalsIgnoreCase("manual")){
                details.handoutStatus = CallControl.MODE_TWO;
            }
            else{
                details.handoutStatus = CallControl.MODE_ZERO;
            }

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.hoStatus : "+details.handoutStatus);
            parsedKeys.add("HandoutToCS");


        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("HandoutToCSRoamingAuth")
                ) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                int HandoutToCSRoaming=Integer.parseInt(atts.getValue("value"));
                details.handoutRoamingAuth=HandoutToCSRoaming;

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.HandoutToCSRoamingAuth : "+details.handoutRoamingAuth);
                parsedKeys.add("HandoutToCSRoamingAuth");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("HandoutToCSWiFiRSSI")
                ) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                int HandoutToCSWiFiRSSI = Integer.parseInt(atts.getValue("value"));

                details.handoutWifiRssi = HandoutToCSWiFiRSSI;

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.hoToWifiRssi : "+details.handoutWifiRssi);
                parsedKeys.add("HandoutToCSWiFiRSSI");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("HandoutToCSDlJitter")) {
            // Float.parseFloat accepts decimals such as "12.5". This branch has no empty check, so
            // an empty value throws NumberFormatException.
            float HandoutToCSJitter = Float.parseFloat(atts.getValue("value"));

            details.jitterThreshold = HandoutToCSJitter;

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mHandoverJitterThreshold : "+details.jitterThreshold);
            parsedKeys.add("HandoutToCSDlJitter");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("HandoutToCSDlPktLoss")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                int HandoutToCSPktLoss = Integer.parseInt(atts.getValue("value"));

                details.packetLossThreshold = HandoutToCSPktLoss;

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mHandoverPacketLossThreshold : "+details.packetLossThreshold);
                parsedKeys.add("HandoutToCSDlPktLoss");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equals("SMS_SegmentSize")) {
            // Compared with equals, so only the exact spelling SMS_SegmentSize matches, unlike its
            // case-insensitive neighbours.
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                details.smsSegmentSize = Integer.parseInt(atts.getValue("value"));

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.smsSegmentSize : "+details.smsSegmentSize);
                parsedKeys.add("SMS_SegmentSize");

            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("CellIdValidity")) {
            // Unguarded parse: an empty CellIdValidity throws NumberFormatException.
            details.paniValidityTimer = Integer.parseInt(atts.getValue("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mPaniValidityTime : "+details.paniValidityTimer);
            parsedKeys.add("CellIdValidity");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name")
                .equalsIgnoreCase("Maximum Group MMS Recipients")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                // The parm name contains spaces and is matched whole, ignoring case.
                details.maxGroupRecipients = Integer.parseInt(atts.getValue("value"));

               AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mMaxGroupRecipients : "+details.maxGroupRecipients);
                parsedKeys.add("Maximum Group MMS Recipients");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase(
                        "roveOutSmsAddress")) {
            details.roveOutSmsAddress = atts.getValue(("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.roveOutSMSAddress : "+details.roveOutSmsAddress);
            parsedKeys.add("roveOutSmsAddress");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name")
                .equalsIgnoreCase("MMICommandRouting")) {
            String mmiRouteValue = atts.getValue("value");
           AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mmiRouteValue "+mmiRouteValue);

            // USSD and supplementary service routing follow MMI routing unless set explicitly
            if (mmiRouteValue.equalsIgnoreCase("routeOverCellular")) {
                // Example: with USSDCommandRouting=routeOverIP placed before
                // MMICommandRouting=routeOverCellular, ussdRouteSet is already true. USSD
                // therefore stays routeIp (2), while MMI and unset supplementary routing become
                // routeCellular (1). In the reverse order, the later USSD branch overwrites the
                // inherited 1 with 2, so both orders end with the same values.
                details.mmiRouting = routeCellular;
                if (ussdRouteSet == false)
                    details.ussdRouting = routeCellular;
                if (suppServRouteSet == false)
                    details.suppServRouting = routeCellular;
            } else if (mmiRouteValue.equalsIgnoreCase("routeOverIP")) {
                details.mmiRouting = routeIp;
                if (ussdRouteSet == false)
                    details.ussdRouting = routeIp;
                if (suppServRouteSet == false)
                    details.suppServRouting = routeIp;
            } else {
                // Any unrecognised value, for example "auto", selects routeDefault (0) and spreads
                // it to USSD and supplementary routing that have not been set explicitly.
                details.mmiRouting = routeDefault;
                if (ussdRouteSet == false)
                    details.ussdRouting = routeDefault;
                if (suppServRouteSet == false)
                    details.suppServRouting = routeDefault;
            }

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mmiCmdRouting : "+details.mmiRouting);
            // All three keys are recorded because the MMI value may have filled all three routing
            // fields. If an explicit USSD or supplementary parm also appears, its key ends up in
            // the list twice.
            parsedKeys.add("MMICommandRouting");
            parsedKeys.add("SuppServCommandRouting");
            parsedKeys.add("USSDCommandRouting");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase(
                        "USSDCommandRouting")) {
            String ussdRouteValue = atts.getValue("value");
           AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.ussdCmdRouting "+ussdRouteValue);

            // Setting this flag stops a later MMICommandRouting parm from overwriting the USSD
            // route. The flag is stored on the handler, not on details.
            ussdRouteSet = true;

            if (ussdRouteValue.equalsIgnoreCase("routeOverCellular"))
                details.ussdRouting = routeCellular;
            else if (ussdRouteValue.equalsIgnoreCase("routeOverIP"))
                details.ussdRouting = routeIp;
            else
                details.ussdRouting = routeDefault;

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.ussdCmdRouting : "+details.ussdRouting);
            parsedKeys.add("USSDCommandRouting");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase(
                        "SuppServCommandRouting")) {
            String suppservRouteValue = atts.getValue("value");
           AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.suppservCmdRouting "+suppservRouteValue);

            // Mirrors ussdRouteSet for supplementary services: from here on, MMI routing leaves
            // suppServRouting alone.
            suppServRouteSet = true;

            if (suppservRouteValue.equalsIgnoreCase("routeOverCellular"))
                details.suppServRouting = routeCellular;
            else if (suppservRouteValue.equalsIgnoreCase("routeOverIP"))
                details.suppServRouting = routeIp;
            else
                details.suppServRouting = routeDefault;

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.suppservCmdRouting : "+details.suppServRouting);

            parsedKeys.add("SuppServCommandRouting");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("CSFallbackAuth")) {
            // Same rule as PullbackAuth: only "1", ignoring case, gives true.
            details.csFallbackAuth = atts.getValue("value").toString()
                    .equalsIgnoreCase("1");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.isCS_FallBack "+details.csFallbackAuth);
            parsedKeys.add("CSFallbackAuth");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("VoicemailNumber")) {
            details.voicemailNumber = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.voiceMailNumber "+details.voicemailNumber);
            parsedKeys.add("VoicemailNumber");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase(
                        "MMICommandRoveOutTime")) {
            // Unguarded parse: an empty or non-numeric MMICommandRoveOutTime throws
            // NumberFormatException.
            details.mmiRoveOutTime = Integer.parseInt(atts.getValue(("value")));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mMmiCmdRoveOutTime : "+details.mmiRoveOutTime);
            parsedKeys.add("MMICommandRoveOutTime");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("SBCCert_URL")) {
            details.sbcCertificate = atts.getValue(("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.SBCCert_url : "+details.sbcCertificate);
            parsedKeys.add("SBCCert_URL");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("SeGWCert_URL")) {
            details.segwCertificate = atts.getValue(("value"));

           AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.SeGWCert_url : "+details.segwCertificate);
            parsedKeys.add("SeGWCert_URL");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("SeGW_Address")) {
            details.ipsecFqdn = atts.getValue(("value"));

           AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mSeGWFQDN : "+details.ipsecFqdn);
            parsedKeys.add("SeGW_Address");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("EAPMethod")) {
            details.eapMethod = atts.getValue(("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.eapMethod : "+details.eapMethod);
            parsedKeys.add("EAPMethod");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("EAPPwd")) {
            details.eapPassword = atts.getValue(("value"));

            // Like UserPwd, only the password's hash code reaches the log.
            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.eapPswd : "+details.eapPassword.hashCode());
            parsedKeys.add("EAPPwd");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("IKEEncryptionAlgorithm")) {
            details.ikeEncryption = atts.getValue(("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.ikeEncryptionAlgo : "+details.ikeEncryption);
            parsedKeys.add("IKEEncryptionAlgorithm");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("IKEPseudorandomFunction")) {
            details.ikePrf = atts.getValue(("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.pseudoRandomFunction : "+details.ikePrf);
            parsedKeys.add("IKEPseudorandomFunction");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("IKEDiffieHellmanGroup")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                // Guarded like Timer_TR1M: an empty group value leaves ikeDhGroup unchanged and
                // keeps the key out of parsedKeys.
                details.ikeDhGroup = Integer.parseInt(atts.getValue(("value")));

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.ikeDiffieHellmanGroup  : "+details.ikeDhGroup);
                parsedKeys.add("IKEDiffieHellmanGroup");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("ESPEncryptionAlgorithm")) {
            details.espEncryption = atts.getValue(("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.espEncryption : "+details.espEncryption);
            parsedKeys.add("ESPEncryptionAlgorithm");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("ESPIntegrityAlgorithm")) {
            details.espIntegrity = atts.getValue(("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.espIntegrity : "+details.espIntegrity);
            parsedKeys.add("ESPIntegrityAlgorithm");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("SIPSignallingDSCP")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                details.sipDscp = Integer.parseInt(atts.getValue(("value")));

               AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails..mSIPSignalingDSCP : "+details.sipDscp);
                parsedKeys.add("SIPSignallingDSCP");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("RTMediaDSCP")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                details.rtpDscp = Integer.parseInt(atts.getValue(("value")));

               AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.rtmediaDSCP : "+details.rtpDscp);
                parsedKeys.add("RTMediaDSCP");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("IKEIntegrityAlgorithm")) {
            details.ikeIntegrity = atts.getValue(("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mIKEIntegrityAlgorithm  : "+details.ikeIntegrity);
            parsedKeys.add("IKEIntegrityAlgorithm");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("DSCPMarking")) {
            // Guarded against an empty value, then handled like ChatAuth: only "0" and "1" change
            // dscpMarking, and other values keep it but still record the key.
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                String isDcsp = atts.getValue("value");
                if (isDcsp.equalsIgnoreCase("0")) {
                    details.dscpMarking = false;
                } else if (isDcsp.equalsIgnoreCase("1")) {
                    details.dscpMarking = true;
                }
                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails..mDSCP_Marking : "+details.dscpMarking);
                parsedKeys.add("DSCPMarking");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("AudioMode")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                // Although this is a string field, the empty check means an empty AudioMode keeps
                // the previous value instead of storing "".
                details.audioMode = atts.getValue(("value"));

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mAudioMode : "+details.audioMode);
                parsedKeys.add("AudioMode");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("HandsetUplinkAudioGain")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                details.ulAudioGain = Integer.parseInt(atts.getValue(("value")));

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails..mAudioGain : "+details.ulAudioGain);
                parsedKeys.add("HandsetUplinkAudioGain");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("ESPKeyLifetime")) {
            // This branch and the IKEKeyLifetime and DPDIdleTimer branches below parse without an
            // empty check, so an empty value throws NumberFormatException.
            details.espLifetime = Integer.parseInt(atts.getValue(("value")));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mESPLife : "+details.espLifetime);
            parsedKeys.add("ESPKeyLifetime");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("IKEKeyLifetime")) {
            details.ikeLifetime = Integer.parseInt(atts.getValue(("value")));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mIKELife : "+details.ikeLifetime);
            parsedKeys.add("IKEKeyLifetime");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("DPDIdleTimer")) {
            details.idleDpd = Integer.parseInt((atts.getValue("value")));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mDPD : "+details.idleDpd);
            parsedKeys.add("DPDIdleTimer");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("EAPIdentity")) {
            details.ipsecIdi = atts.getValue(("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mIDi : "+details.ipsecIdi);
            parsedKeys.add("EAPIdentity");
        }

        else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("AccessPointName")) {
            details.accessPointName = atts.getValue(("value"));

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mIDr : "+details.accessPointName);
            parsedKeys.add("AccessPointName");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("WiFiMMSAuth")) {
            if (!NgnStringUtils.isEmpty(atts.getValue("value"))) {
                // Parsing first means "00" counts as 0 and disables the setting, while a
                // non-numeric value such as "on" throws NumberFormatException instead of enabling
                // it.
                if (Integer.parseInt(atts.getValue("value")) == 0) { // 0 indicates off
                    details.wifiMmsAuth = false;
                } else {// any other value enables it
                    details.wifiMmsAuth = true;
                }

                AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.isMMSWifi : "+details.wifiMmsAuth);
                parsedKeys.add("WiFiMMSAuth");
            }
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("WiFiMMSC_URL")) {
            details.wifiMmsUrl = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.wifiMMSURL : "+details.wifiMmsUrl);
            parsedKeys.add("WiFiMMSC_URL");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("WiFiMMS_Proxy")) {
            details.wifiMmsProxy = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.wifiMMSProxy : "+details.wifiMmsProxy);
            parsedKeys.add("WiFiMMS_Proxy");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("WiFiMMS_TransportProto")) {
            details.wifiMmsProto = atts.getValue("value");

            parsedKeys.add("WiFiMMS_TransportProto");
            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.wifiMMSProto : "+details.wifiMmsProto);
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("WiFiMMS_Port")) {
            String port =  atts.getValue("value");
            // Handles missing and empty values itself: either gives wifiMmsPort -1 instead of
            // throwing, and the key is recorded in both cases.
            if(port != null && !port.isEmpty()) {
                details.wifiMmsPort = Integer.parseInt(atts.getValue("value"));
            }else{
                details.wifiMmsPort = -1;
            }
            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.wifiMMSPort : "+details.wifiMmsPort);
            parsedKeys.add("WiFiMMS_Port");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("WiFiMMS_UserName")) {
            details.wifiMmsUsername = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.wifiMMSUserName : "+details.wifiMmsUsername);
            parsedKeys.add("WiFiMMS_UserName");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("WiFiMMS_Pwd")) {
            details.wifiMmsPwd = atts.getValue("value");

            // Masks the password and logs only whether one was supplied.
            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.wifiMMSPwd : "+(details.wifiMmsPwd != null ? "****" : "null"));
            parsedKeys.add("WiFiMMS_Pwd");
        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase(
                        "SMS_Over_Data_Networks_Indication")) {
            // The opposite rule to PullbackAuth: only "0" disables, so an empty string or "false"
            // turns smsOverDc on.
            if (atts.getValue(("value")).equalsIgnoreCase("0")) { // disabled
                details.smsOverDc = false;
            } else { // any other value enables it
                details.smsOverDc = true;
            }

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.mSMSoDC : "+details.smsOverDc);
            parsedKeys.add("SMS_Over_Data_Networks_Indication");

        } else if (localName.equals("parm") && atts.getValue("name") != null
                && atts.getValue("name").equalsIgnoreCase("SessionTransferIdentifier")) {
            // The session transfer identifier is stored as the raw string, without an empty check.
            details.stiValue = atts.getValue("value");

            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","configurationDetails.STI : "+details.stiValue);
            parsedKeys.add("SessionTransferIdentifier");
        }
    }

    /**
     * Clears at most one flag per closing tag, and only for characteristic elements; parm end tags
     * change nothing. The flags do not track depth, so the first characteristic that closes after
     * VERS opens clears inVersionCharacteristic, even when that closing tag belongs to a nested
     * characteristic. When both flags are set, the version flag is cleared first and the token
     * flag on the next closing characteristic tag.
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        if (localName.equals("characteristic") && inVersionCharacteristic) {
            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","version validity reset");
            inVersionCharacteristic = false;
        } else if (localName.equals("characteristic") && inTokenCharacteristic) {
            AppLog.logWarning("SmartChat:ConfigurationXmlHandler","token validity reset");
            inTokenCharacteristic = false;
        }
    }
}
