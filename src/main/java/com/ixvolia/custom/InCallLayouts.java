/*
 * Picks the in-call layout resource for the running device, along with the drawable and
 * string-array resources that go with that layout. The static getters look up a layout key from
 * the device's brand and model in deviceLayouts. If there is no match, they fall back to a layout
 * chosen by platform level. They then read the resource set for that key from layoutConfigs, which
 * the static block fills with three entries keyed by layout resource id.
 */
package com.ixvolia.custom;

import android.os.Build;
import android.util.SparseArray;

import com.ixvolia.android.incallui.R;

import java.util.HashMap;

public class InCallLayouts {

  public static final int ixvoliaInCallScreen = R.layout.ixvolia_incall_screen;
  public static final int inCallScreen = R.layout.incall_screen;
  public static final int ssInCallScreen = R.layout.ss_incall_screen;
  public static final int lpInCallScreen = R.layout.lp_incall_screen;

  /**
   * Maps a normalized brand+model string to a layout resource id; findLayoutKey is its only
   * reader.
   */
  private static final LayoutMap deviceLayouts = new LayoutMap(1);
  /**
   * Keyed by layout resource id; the getters below dereference the looked-up entry directly, so
   * any key findLayoutKey returns needs an entry here.
   */
  private static final SparseArray<LayoutConfig> layoutConfigs = new SparseArray<LayoutConfig>(3);

  static {
    layoutConfigs.put(ixvoliaInCallScreen, new LayoutConfig(R.drawable.picture_unknown, R.drawable.picture_conference, R.array.respond_via_sms_canned_responses, 0));
    layoutConfigs.put(inCallScreen, new LayoutConfig(R.drawable.picture_unknown, R.drawable.picture_conference, R.array.respond_via_sms_canned_responses, 0));
    layoutConfigs.put(lpInCallScreen, new LayoutConfig(R.drawable.img_no_image, R.drawable.picture_conference, R.array.respond_via_sms_canned_responses, 0));

  }

  public static int getLayoutKey() {
    return deviceLayouts.findLayoutKey(Build.BRAND, Build.MODEL);
  }

  public static boolean isWideLayout() {
    return false;
  }

  public static boolean isCompactLayout() {
    return false;
  }

  /**
   * Resolves the layout the same way getLayoutKey does, then returns one field of that layout's
   * entry.
   */
  public static int getUnknownPictureRes() {
    return layoutConfigs.get(deviceLayouts.findLayoutKey(Build.BRAND, Build.MODEL)).unknownPictureRes;
  }

  public static int getConferencePictureRes() {
    return layoutConfigs.get(deviceLayouts.findLayoutKey(Build.BRAND, Build.MODEL)).conferencePictureRes;
  }

  public static int getCannedResponsesRes() {
    return layoutConfigs.get(deviceLayouts.findLayoutKey(Build.BRAND, Build.MODEL)).cannedResponsesRes;
  }


  private static class LayoutMap extends HashMap<String, Integer> {
    public LayoutMap() {
    }

    public LayoutMap(int initCapacity) {
      super(initCapacity);
    }

    /**
     * Tries an exact brand+model match, then a brand-wide entry stored under model "*", then a
     * default by API level: 21 and above gets lpInCallScreen, older releases get
     * ixvoliaInCallScreen.
     */
    public int findLayoutKey(String brand, String model) {
      Integer layoutKey = get(makeDeviceKey(brand, model));
      if (layoutKey == null) {
        layoutKey = get(makeDeviceKey(brand, "*"));
      }
      return ((layoutKey != null) ? layoutKey : ((Build.VERSION.SDK_INT >= 21) ? lpInCallScreen : ixvoliaInCallScreen));
    }

    /**
     * Keys are trimmed, lower-cased and joined without a separator, e.g. brand " Foo " with model
     * "Bar 2" gives "foobar 2".
     */
    private String makeDeviceKey(String brand, String model) {
      return brand.trim().toLowerCase() + model.trim().toLowerCase();
    }

  }

  /**
   * Groups the resources that go with one in-call layout: placeholder pictures for unknown and
   * conference callers, and the canned quick-reply array.
   */
  private static class LayoutConfig {
    public int unknownPictureRes;
    public int conferencePictureRes;
    public int cannedResponsesRes;
    public int layoutFlags;

    public LayoutConfig(int unknownPictureRes, int conferencePictureRes, int cannedResponsesRes, int layoutFlags) {
      this.unknownPictureRes = unknownPictureRes;
      this.conferencePictureRes = conferencePictureRes;
      this.cannedResponsesRes = cannedResponsesRes;
      this.layoutFlags = layoutFlags;
    }
  }
}
