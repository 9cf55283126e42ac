/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The SIP stack. Events reach the registered callback on the stack's own thread, as the native
 * stack raises them; {@link #awaitEvents()} waits until those raised so far are handled.
 *
 * No network is reached: the registrar's answer to REGISTER is {@link #setRegistrarAnswer}'s
 * (200 OK unless a run or test sets another), requests that leave are kept in {@link #sentRequests()},
 * and traffic from the network enters only through {@link #receiveMessage}, {@link #receiveCall},
 * {@link #remoteHangup} and {@link #receiveUssd}.
 */
public class SipStack {
  private static final ExecutorService eventThread = newEventThread();
  private static final List<SipMessage> sent = Collections.synchronizedList(new ArrayList<SipMessage>());
  private static short registrarCode = 200;
  private static String registrarPhrase = "OK";
  /** The stack last started; incoming traffic is delivered to it. */
  static volatile SipStack current;

  final SipCallback callback;
  private String realm;
  private String impu;
  private String proxyHost;
  private int proxyPort;
  private boolean started;
  final Map<String, String> headers = new LinkedHashMap<>();
  private final List<SipConnection> connections = new ArrayList<>();
  private int activeConnectionId = -1;

  public SipStack(SipCallback callback, String realmUri, String impiString, String impuUri) {
    this.callback = callback;
    this.realm = realmUri;
    this.impu = impuUri;
  }

  private static ExecutorService newEventThread() {
    return Executors.newSingleThreadExecutor(r -> {
      final Thread thread = new Thread(r, "tinyWRAP-stack");
      thread.setDaemon(true);
      return thread;
    });
  }

  /** Raises an event on the stack's thread, as the native stack does. */
  static void raise(Runnable event) {
    eventThread.execute(() -> {
      try {
        event.run();
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    });
  }

  /** Waits until every event raised so far has been handled (runs and tests call it). */
  public static boolean awaitEvents() {
    // Events handled may raise further events: a few rounds let those through too.
    for (int round = 0; round < 5; round++) {
      try {
        eventThread.submit(() -> { }).get(10, TimeUnit.SECONDS);
      } catch (Exception e) {
        return false;
      }
    }
    return true;
  }

  /** The registrar's answer to the next REGISTER requests (set by a run or a test). */
  public static void setRegistrarAnswer(int code, String phrase) {
    registrarCode = (short) code;
    registrarPhrase = phrase;
  }

  static short registrarCode() { return registrarCode; }
  static String registrarPhrase() { return registrarPhrase; }

  /** Requests that left the stack, oldest first. */
  public static List<SipMessage> sentRequests() {
    synchronized (sent) {
      return new ArrayList<>(sent);
    }
  }

  static void recordSent(SipMessage message) {
    sent.add(message);
  }

  /** The last request that a session sent. */
  static SipMessage lastSentBy(SipSession session) {
    synchronized (sent) {
      for (int i = sent.size() - 1; i >= 0; i--) {
        if (("call-" + session.getId()).equals(sent.get(i).getSipHeaderValue("call-id"))) return sent.get(i);
      }
    }
    return null;
  }

  /**
   * Entry for an SMS that the SMSC delivers over IP: a MESSAGE from the SMSC whose body is an
   * RP-DATA with an SMS-DELIVER of the text from the originator.
   */
  public static boolean receiveSms(String smscUri, String originator, String text) {
    final RPMessage rp = SMSEncoder.encodeDeliver((int) (System.nanoTime() & 0xff), smscUri, originator, text);
    return receiveMessage(smscUri, "application/vnd.3gpp.sms", rp.getBytes());
  }

  /**
   * Entry for a MESSAGE that arrives from the network: raises tsip_i_message on the started stack.
   * Returns false when no stack is started.
   */
  public static boolean receiveMessage(String fromUri, String contentType, byte[] content) {
    final SipStack stack = current;
    if (stack == null || !stack.started) return false;
    final Map<String, String> headers = new LinkedHashMap<>();
    headers.put("From", "<" + fromUri + ">;tag=" + System.nanoTime());
    headers.put("To", "<" + stack.impu + ">");
    headers.put("P-Asserted-Identity", "<" + fromUri + ">");
    headers.put("Call-ID", java.util.UUID.randomUUID().toString());
    headers.put("Content-Type", contentType);
    final SipMessage message = new SipMessage(tsip_request_type_t.tsip_MESSAGE, stack.impu, headers, content);
    final MessagingSession session = new MessagingSession(stack);
    session.incoming = message;
    raise(() -> stack.callback.OnMessagingEvent(new MessagingEvent(
        tsip_message_event_type_t.tsip_i_message, (short) tinyWRAPConstants.tsip_event_code_dialog_request_incoming,
        "Incoming request", session, message)));
    return true;
  }

  /**
   * Entry for an INVITE that arrives from the network: raises tsip_i_newcall on the started stack
   * and returns the new session's id, or -1 when no stack is started.
   */
  public static long receiveCall(String fromUri, twrap_media_type_t mediaType) {
    final SipStack stack = current;
    if (stack == null || !stack.started) return -1;
    final Map<String, String> headers = new LinkedHashMap<>();
    headers.put("From", "<" + fromUri + ">;tag=" + System.nanoTime());
    headers.put("To", "<" + stack.impu + ">");
    headers.put("P-Asserted-Identity", "<" + fromUri + ">");
    headers.put("Call-ID", java.util.UUID.randomUUID().toString());
    headers.put("Contact", "<" + fromUri + ">");
    final SipMessage invite = new SipMessage(tsip_request_type_t.tsip_INVITE, stack.impu, headers, null);
    final CallSession session = new CallSession(stack);
    session.remoteUri = fromUri;
    session.mediaType = mediaType;
    raise(() -> stack.callback.OnInviteEvent(new InviteEvent(tsip_invite_event_type_t.tsip_i_newcall, mediaType,
        (short) tinyWRAPConstants.tsip_event_code_dialog_request_incoming, "Incoming call", session, invite)));
    return session.getId();
  }

  /** The remote party of an established call hangs up. */
  public static boolean remoteHangup(long sessionId) {
    final SipSession session = SipSession.find(sessionId);
    if (!(session instanceof InviteSession)) return false;
    ((InviteSession) session).terminate((short) 200, "Call terminated");
    return true;
  }

  /**
   * The caller hangs up a ringing call before it is answered (its CANCEL): the stack ends the dialog
   * without a BYE, as "Call Cancelled".
   */
  public static boolean remoteCancel(long sessionId) {
    final SipSession session = SipSession.find(sessionId);
    if (!(session instanceof InviteSession) || session.connected) return false;
    session.forget();
    session.dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Call Cancelled", null);
    return true;
  }

  /**
   * Entry for a USSD answer from the network in a USSD dialog: one that asks for more arrives in an
   * INFO, the last one in the BYE that ends the dialog.
   */
  public static boolean receiveUssd(long sessionId, String ussdXml, boolean last) {
    final SipSession session = SipSession.find(sessionId);
    if (!(session instanceof InviteSession)) return false;
    final byte[] xml = ussdXml.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    if (last) {
      ((InviteSession) session).terminate((short) 200, "Call terminated", xml);
    } else {
      ((InviteSession) session).ussdInfo(xml);
    }
    return true;
  }

  public boolean start() {
    started = true;
    current = this;
    raise(() -> callback.OnStackEvent(new StackEvent((short) tinyWRAPConstants.tsip_event_code_stack_started, "Stack started", activeConnectionId)));
    return true;
  }

  public boolean stop() {
    if (!started) return true;
    raise(() -> callback.OnStackEvent(new StackEvent((short) tinyWRAPConstants.tsip_event_code_stack_stopping, "Stack stopping", activeConnectionId)));
    for (SipSession session : SipSession.all()) {
      if (session.stack == this) session.close();
    }
    started = false;
    if (current == this) current = null;
    raise(() -> callback.OnStackEvent(new StackEvent((short) tinyWRAPConstants.tsip_event_code_stack_stopped, "Stack stopped", activeConnectionId)));
    return true;
  }

  public boolean isValid() { return callback != null; }
  public boolean isStarted() { return started; }

  /**
   * The debug callback is not kept in this stub, so it never receives log output, as it would from
   * the wrapper.
   */
  public boolean setDebugCallback(DDebugCallback callback) {
    return true;
  }

  public boolean setRealm(String realmUri) { realm = realmUri; return true; }
  public boolean setIMPI(String value) { return true; }
  public boolean setIMPU(String value) { impu = value; return true; }
  /**
   * The password, like the private identity above it, is discarded in this stub, whereas the stack
   * keeps both to answer authentication challenges.
   */
  public boolean setPassword(String value) { return true; }
  public boolean setAMF(String amf) { return true; }
  public boolean setOperatorId(String opid) { return true; }
  public String getRealm() { return realm; }
  public String getIMPU() { return impu; }

  public boolean setProxyCSCF(String host, int port, String transport, String ipVersion) {
    this.proxyHost = host;
    this.proxyPort = port;
    return true;
  }

  public boolean setLocalIP(String ip) { return true; }
  public boolean setLocalIP(String ip, String transport) { return true; }
  public boolean setLocalPort(int port) { return true; }
  public boolean setLocalPort(int port, String transport) { return true; }
  public boolean setEarlyIMS(boolean enabled) { return true; }

  public boolean addHeader(String name, String value) {
    headers.put(name, value);
    return true;
  }

  public boolean removeHeader(String name) {
    headers.remove(name);
    return true;
  }

  public boolean addDnsServer(String ip) { return true; }

  public boolean setDnsDiscovery(boolean enabled) { return true; }
  public boolean addSigCompCompartment(String compId) { return true; }
  public boolean removeSigCompCompartment(String compId) { return true; }
  public boolean setSTUNServer(String hostname, int port) { return true; }
  public boolean setTLSSecAgree(boolean enabled) { return true; }
  public boolean setSSLCertificates(String privKey, String pubKey, String caKey, boolean verify) { return true; }
  public boolean setSSLCertificates(String privKey, String pubKey, String caKey) { return true; }

  /** No DNS is reached: names resolve only when they already are addresses. */
  public String dnsENUM(String service, String e164num, String domain) { return null; }

  public String dnsSrv(String service, int[] port) { return null; }

  public boolean addConnection(SipConnection connection) {
    if (connection == null) return false;
    if (!connections.contains(connection)) connections.add(connection);
    if (activeConnectionId == -1) activeConnectionId = connection.getId();
    return true;
  }

  public boolean removeConnection(SipConnection connection) {
    if (connection == null) return false;
    connections.remove(connection);
    if (activeConnectionId == connection.getId()) {
      activeConnectionId = -1;
      // The registration went over the active connection: it ends with it, as the stack reports it.
      for (SipSession session : SipSession.all()) {
        if (session.stack == this && session instanceof RegistrationSession && ((RegistrationSession) session).isRegistered()) session.close();
      }
    }
    return true;
  }

  public boolean switchToConnection(SipConnection connection) {
    if (connection == null || !connections.contains(connection)) return false;
    activeConnectionId = connection.getId();
    return true;
  }

  public boolean clearConnections() {
    connections.clear();
    activeConnectionId = -1;
    return true;
  }

  public int getActiveConnectionId() { return activeConnectionId; }

  public boolean prepareHandover() { return true; }

  public static boolean initialize() { return true; }

  public static boolean initialize(String ipVersion) { return true; }

  /**
   * Does nothing in this stub, unlike the wrapper, which sets the codecs that media sessions may
   * offer.
   */
  public static void setCodecs_2(long codecs) {
  }

  public static boolean setCodecPriority_2(int codec, int priority) { return true; }

  public void delete() {
  }

  private boolean tunnelUp;

  public boolean setDebuglevel(int level) { return true; }
  public boolean setDebugPathAndFileSize(String path, int size) { return true; }
  public static boolean setMMFRDebuglevel(int level) { return true; }
  public static boolean logIPSecEncrKeys(boolean enabled) { return true; }
  public boolean setUseOfSecurityHeaders(int use) { return true; }
  public boolean setEricSecurityHdrs(boolean enabled) { return true; }
  public boolean setDeviceIsAsus(boolean isAsus) { return true; }
  public boolean setResRouting(int mode) { return true; }
  public boolean setKeepfeature(boolean enabled) { return true; }
  public boolean setQoS(boolean enabled) { return true; }
  public boolean setDscp(int signalling, int media) { return true; }
  public boolean setTLSVersion(String version) { return true; }
  public boolean setDnsQtype(int type) { return true; }
  public boolean setMaxDnsEntries(int max) { return true; }
  public boolean setConnectionTimeout(int timeout) { return true; }
  public boolean deleteDnsServers() { return true; }
  public boolean setLocalIPType(String type) { return true; }

  public boolean setActiveConnectionId(int id) {
    for (SipConnection connection : connections) {
      if (connection.getId() == id) {
        activeConnectionId = id;
        return true;
      }
    }
    return false;
  }

  public boolean handover(SipConnection connection) {
    addConnection(connection);
    return switchToConnection(connection);
  }

  /** A keep-alive to the P-CSCF; the stack reports its answer (957). */
  public boolean sendkeepAlive() {
    if (!started) return false;
    raise(() -> callback.OnStackEvent(new StackEvent((short) 957, "Keep-alive", activeConnectionId)));
    return true;
  }

  public boolean ipsecAlarmExpiry() { return tunnelUp; }
  public boolean setXpressIPSecParametersForPh1(String identity, String fqdn, String psk, int dh, int lifetime) { return true; }
  public boolean setXpressIPSecParametersForPh2(String encryption, String integrity, int pfs, int lifetime) { return true; }
  public boolean ipsecAddCertificate(String path) { return true; }
  public boolean ipsecSetTLSCertificates(String pKey, String caCert, String clntCert, String crlCert, String passPhrase) { return true; }

  /** The tunnel comes up at once (958, the phrase carries the local IP). */
  public boolean ipsecOpenTunnel(String localIp, String pCscfIp, String ipSecKey, String localPort, String pCscfPort, String transportType, boolean l2eAuthEnabled, String l2eDeviceId) {
    tunnelUp = true;
    raise(() -> callback.OnStackEvent(new StackEvent((short) 958, localIp, activeConnectionId)));
    return true;
  }

  public boolean ipsecCloseTunnel() {
    tunnelUp = false;
    return true;
  }

  /**
   * Always PCMU in this stub, whatever the call set up, whereas the wrapper reports the codec
   * actually negotiated.
   */
  public static int getNegotiatedCodecId() { return tdav_codec_id_t.tdav_codec_id_pcmu.swigValue(); }

  /** Without DNS, only an address resolves: to itself. */
  public String[] dnsQueryForIPAddress(String fqdn, String srv, int maxAddresses, int queryType, int[] ports) {
    if (fqdn == null || !fqdn.matches("[0-9.]+|[0-9a-fA-F:]+")) return null;
    if (ports != null && ports.length > 0 && ports[0] == 0) ports[0] = 5060;
    return new String[] {fqdn};
  }

  /** The P-CSCF in use, "host" with its port in port[0]. */
  public String getPCSCFIPnPort(int[] port) {
    if (port != null && port.length > 0) port[0] = proxyPort;
    return proxyHost;
  }
}
