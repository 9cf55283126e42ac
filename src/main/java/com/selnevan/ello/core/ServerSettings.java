/*
 * Reads the provisioned MMSC URL once, in the constructor, from the engine configuration, with
 * NgnConfigKeys.mmscUrlConfigSettings passed alongside the key. A later change needs a new
 * instance.
 */
package com.selnevan.ello.core;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.util.NgnConfigKeys;

/**
 * The MMS server settings as provisioned, read when created.
 */
public class ServerSettings {

    public String mmscUrl;

    public ServerSettings() {
        mmscUrl = Engine.initPlugins().getConfig().getString("configAcs_MMSC_URL_CONFIG_SETTINGS",
                NgnConfigKeys.mmscUrlConfigSettings);
    }
}
