/*
 * Wraps a native connection object that is reached through a long handle. Each query and setter
 * passes the handle and this to a static native method on tinyWRAPJNI, and returns its result. The
 * public constructors get the handle from a native factory and make this wrapper its owner. The
 * protected constructor wraps an existing handle, with or without ownership. delete frees an owned
 * native object once and then zeroes the handle, and finalize calls delete as a fallback.
 */
package org.fenvavia.tinyWRAP;

public class SipConnection {
  /**
   * Native handle, where 0 means none or already released.
   */
  private long swigCPtr;
  /**
   * Set when this wrapper must free the native object, and cleared before the native delete so
   * that a repeated call cannot free it twice.
   */
  protected boolean swigCMemOwn;

  protected SipConnection(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SipConnection obj)
  {
    // A null wrapper maps to a 0 handle instead of throwing here.
    return obj == null ? 0L : obj.swigCPtr;
  }

  protected void finalize()
  {
    delete();
  }

  /**
   * Synchronized so that concurrent delete and finalize calls cannot both see an owned, nonzero
   * handle.
   */
  public synchronized void delete()
  {
    if (swigCPtr != 0L)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        tinyWRAPJNI.delete_SipConnection(swigCPtr);
      }

      // Zeroed even when not owned, which detaches this wrapper from an object it must not free.
      swigCPtr = 0L;
    }
  }

  /**
   * Each shorter overload drops trailing arguments and calls a separate native factory.
   */
  public SipConnection(String description, String transportType, String ipAddress, int publicPort, String proxyCSCFHost, int proxyCSCFPort, String atHost, int atPort)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_0(description, transportType, ipAddress, publicPort, proxyCSCFHost, proxyCSCFPort, atHost, atPort), true);
  }

  public SipConnection(String description, String transportType, String ipAddress, int publicPort, String proxyCSCFHost, int proxyCSCFPort, String atHost)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_1(description, transportType, ipAddress, publicPort, proxyCSCFHost, proxyCSCFPort, atHost), true);
  }

  public SipConnection(String description, String transportType, String ipAddress, int publicPort, String proxyCSCFHost, int proxyCSCFPort)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_2(description, transportType, ipAddress, publicPort, proxyCSCFHost, proxyCSCFPort), true);
  }

  public SipConnection(String description, String transportType, String ipAddress, int publicPort, String proxyCSCFHost)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_3(description, transportType, ipAddress, publicPort, proxyCSCFHost), true);
  }

  public SipConnection(String description, String transportType, String ipAddress, int publicPort)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_4(description, transportType, ipAddress, publicPort), true);
  }

  public SipConnection(String description, String transportType, String ipAddress)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_5(description, transportType, ipAddress), true);
  }

  public SipConnection(String description, String transportType)
  {
    this(tinyWRAPJNI.new_SipConnection__SWIG_6(description, transportType), true);
  }

  public boolean isValid()
  {
    return tinyWRAPJNI.SipConnection_isValid(swigCPtr, this);
  }

  public int getId()
  {
    return tinyWRAPJNI.SipConnection_getId(swigCPtr, this);
  }

  public boolean setTransport(String transport, String description)
  {
    return tinyWRAPJNI.SipConnection_setTransport(swigCPtr, this, transport, description);
  }

  public boolean setDescription(String description)
  {
    return tinyWRAPJNI.SipConnection_setDescription(swigCPtr, this, description);
  }

  public boolean setLocalAddress(String localZoneOrIP, int localPort)
  {
    return tinyWRAPJNI.SipConnection_setLocalAddress(swigCPtr, this, localZoneOrIP, localPort);
  }

  public boolean setLocalIP(String localIP)
  {
    return tinyWRAPJNI.SipConnection_setLocalIP(swigCPtr, this, localIP);
  }

  public boolean setLocalPort(int localPort)
  {
    return tinyWRAPJNI.SipConnection_setLocalPort(swigCPtr, this, localPort);
  }

  public boolean setProxyCSCF(String proxyCSCFHost, int proxyCSCFPort)
  {
    return tinyWRAPJNI.SipConnection_setProxyCSCF(swigCPtr, this, proxyCSCFHost, proxyCSCFPort);
  }

  public boolean setAoR(String atHost, int atPort)
  {
    return tinyWRAPJNI.SipConnection_setAoR(swigCPtr, this, atHost, atPort);
  }
}
