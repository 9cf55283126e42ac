package com.selnevan.ello.rssi.channel;

import com.android.internal.util.AsyncChannel;

/**
 * The channel to the platform's Wi-Fi service that the RSSI timer service polls through.
 */
public class WifiAsyncChannel extends AsyncChannel {
}
