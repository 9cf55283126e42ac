/*
 * Keeps a static, thread-safe map from plugin id to MediaPlugin, plus an initialized flag that
 * init sets.
 */
package com.selnevan.ello.ngn.media;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media plugins of the engine, by the id of the stack's proxy plugin they serve.
 */
public class EngineInit {
    private static final Map<Long, MediaPlugin> plugins = new ConcurrentHashMap<>();
    private static boolean initialized;

    public static synchronized void init() {
        initialized = true;
    }

    public static MediaPlugin getPlugin(long id) {
        // Returns null when no plugin is stored under the id.
        return plugins.get(id);
    }
}
