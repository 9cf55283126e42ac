/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * The native side of SipConnection: each connection is a record kept in Java under its address.
 */
package org.fenvavia.tinyWRAP;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every method here is plain Java over the map below, where SWIG's JNI class declares them as
 * native methods into the stack library.
 */
class tinyWRAPJNI {
  /**
   * Handles here count up from 1 and double as the connection id, while SWIG passes real native
   * addresses.
   */
  private static final AtomicLong nextPtr = new AtomicLong(1);
  private static final Map<Long, Connection> connections = new ConcurrentHashMap<>();

  /** What the native stack keeps for one connection. */
  private static final class Connection {
    final int id;
    String description;
    String transport;
    String localIp;
    int localPort;
    String proxyHost;
    int proxyPort;
    String aorHost;
    int aorPort;

    Connection(int id) {
      this.id = id;
    }
  }

  private static long create(String description, String transport, String ip, int port, String proxyHost, int proxyPort, String aorHost, int aorPort) {
    final long ptr = nextPtr.getAndIncrement();
    final Connection c = new Connection((int) ptr);
    c.description = description;
    c.transport = transport;
    c.localIp = ip;
    c.localPort = port;
    c.proxyHost = proxyHost;
    c.proxyPort = proxyPort;
    c.aorHost = aorHost;
    c.aorPort = aorPort;
    connections.put(ptr, c);
    return ptr;
  }

  static long new_SipConnection__SWIG_0(String d, String t, String ip, int port, String ph, int pp, String ah, int ap) { return create(d, t, ip, port, ph, pp, ah, ap); }
  static long new_SipConnection__SWIG_1(String d, String t, String ip, int port, String ph, int pp, String ah) { return create(d, t, ip, port, ph, pp, ah, 0); }
  static long new_SipConnection__SWIG_2(String d, String t, String ip, int port, String ph, int pp) { return create(d, t, ip, port, ph, pp, null, 0); }
  static long new_SipConnection__SWIG_3(String d, String t, String ip, int port, String ph) { return create(d, t, ip, port, ph, 0, null, 0); }
  static long new_SipConnection__SWIG_4(String d, String t, String ip, int port) { return create(d, t, ip, port, null, 0, null, 0); }
  static long new_SipConnection__SWIG_5(String d, String t, String ip) { return create(d, t, ip, 0, null, 0, null, 0); }
  static long new_SipConnection__SWIG_6(String d, String t) { return create(d, t, null, 0, null, 0, null, 0); }

  /**
   * Only the record is dropped, so isValid and the setters then fail; SWIG's delete destroys the
   * native object.
   */
  static void delete_SipConnection(long ptr) {
    connections.remove(ptr);
  }

  static boolean SipConnection_isValid(long ptr, SipConnection self) {
    return connections.containsKey(ptr);
  }

  static int SipConnection_getId(long ptr, SipConnection self) {
    final Connection c = connections.get(ptr);
    return c != null ? c.id : -1;
  }

  static boolean SipConnection_setTransport(long ptr, SipConnection self, String transport, String description) {
    final Connection c = connections.get(ptr);
    if (c == null) return false;
    c.transport = transport;
    c.description = description;
    return true;
  }

  static boolean SipConnection_setDescription(long ptr, SipConnection self, String description) {
    final Connection c = connections.get(ptr);
    if (c == null) return false;
    c.description = description;
    return true;
  }

  static boolean SipConnection_setLocalAddress(long ptr, SipConnection self, String ip, int port) {
    final Connection c = connections.get(ptr);
    if (c == null) return false;
    c.localIp = ip;
    c.localPort = port;
    return true;
  }

  static boolean SipConnection_setLocalIP(long ptr, SipConnection self, String ip) {
    final Connection c = connections.get(ptr);
    if (c == null) return false;
    c.localIp = ip;
    return true;
  }

  static boolean SipConnection_setLocalPort(long ptr, SipConnection self, int port) {
    final Connection c = connections.get(ptr);
    if (c == null) return false;
    c.localPort = port;
    return true;
  }

  static boolean SipConnection_setProxyCSCF(long ptr, SipConnection self, String host, int port) {
    final Connection c = connections.get(ptr);
    if (c == null) return false;
    c.proxyHost = host;
    c.proxyPort = port;
    return true;
  }

  static boolean SipConnection_setAoR(long ptr, SipConnection self, String host, int port) {
    final Connection c = connections.get(ptr);
    if (c == null) return false;
    c.aorHost = host;
    c.aorPort = port;
    return true;
  }
}
