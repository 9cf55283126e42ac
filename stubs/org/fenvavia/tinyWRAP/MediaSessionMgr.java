/*
 * Stand-in for the native SIP/IMS and media stack's Java wrapper (tinyWRAP), which is not served.
 * It keeps the stack's and sessions' state in Java, answers each request with the events the
 * stack raises for it, and carries no media.
 */
package org.fenvavia.tinyWRAP;

/** Media defaults and session media settings; the stand-in keeps the values and carries no media. */
public class MediaSessionMgr {
  private static final java.util.Map<String, Object> defaults = new java.util.concurrent.ConcurrentHashMap<>();

  private static boolean set(String key, Object value) {
    defaults.put(key, value);
    return true;
  }

  public static Object getDefault(String key) { return defaults.get(key); }

  /**
   * Only checks that the path names a file and returns 2 without loading it, while the native
   * manager loads the plugin from that file.
   */
  public static int registerAudioPluginFromFile(String path) {
    return new java.io.File(path).isFile() ? 2 : -1;
  }

  public static boolean defaultsSetProfile(tmedia_profile_t profile) { return set("profile", profile); }
  public static boolean defaultsSetMediaType(twrap_media_type_t type) { return set("mediaType", type); }
  public static boolean defaultsSetPrefVideoSize(tmedia_pref_video_size_t size) { return set("prefVideoSize", size); }
  public static boolean defaultsSetSRtpMode(tmedia_srtp_mode_t mode) { return set("srtpMode", mode); }
  public static boolean defaultsSetIceEnabled(boolean enabled) { return set("ice", enabled); }
  public static boolean defaultsSetEchoSuppEnabled(boolean enabled) { return set("echoSupp", enabled); }
  public static boolean defaultsSetEchoTail(long tail) { return set("echoTail", tail); }
  public static boolean defaultsSetEchoSkew(long skew) { return set("echoSkew", skew); }
  public static boolean defaultsSetAgcEnabled(boolean enabled) { return set("agc", enabled); }
  public static boolean defaultsSetVadEnabled(boolean enabled) { return set("vad", enabled); }
  public static boolean defaultsSetNoiseSuppEnabled(boolean enabled) { return set("noiseSupp", enabled); }
  public static boolean defaultsSetJbMargin(long margin) { return set("jbMargin", margin); }
  public static boolean defaultsSetJbMaxLateRate(long rate) { return set("jbMaxLateRate", rate); }
  public static boolean defaultsSetRtcpEnabled(boolean enabled) { return set("rtcp", enabled); }
  public static boolean defaultsSetRtcpMuxEnabled(boolean enabled) { return set("rtcpMux", enabled); }

  public boolean sessionSetInt32(twrap_media_type_t media, String key, int value) { return true; }
  public boolean producerSetInt32(twrap_media_type_t media, String key, int value) { return true; }

  /**
   * Always null in this stub, while the native manager returns the proxy plugin attached to the
   * session's media when there is one.
   */
  public ProxyPlugin findProxyPluginConsumer(twrap_media_type_t media) { return null; }
  public ProxyPlugin findProxyPluginProducer(twrap_media_type_t media) { return null; }

  public void delete() {
  }

  public static boolean defaultsSetInviteSessionTimers(int timeout, String refresher) { return set("sessionTimers", timeout + ";" + refresher); }

  public int setMicrophoneMute(boolean mute) { return 0; }
  public int setVideoMute(boolean mute) { return 0; }
  public boolean setVideoCallOrientation(int orientation, int camera) { return true; }
  public Codec producerGetCodec(twrap_media_type_t media) { return new Codec(); }
}
