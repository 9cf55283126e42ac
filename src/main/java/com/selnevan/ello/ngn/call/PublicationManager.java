/*
 * Looks up PUBLISH dialogs by session id in a static map; an unknown id returns null rather than
 * failing.
 */
package com.selnevan.ello.ngn.call;

import com.selnevan.ello.ngn.util.ObservableMap;

/**
 * The PUBLISH dialogs of the engine, by session id.
 */
public class PublicationManager {
    private static final ObservableMap<Long, NgnSessionBase> publications = new ObservableMap<Long, NgnSessionBase>(true);

    public static NgnSessionBase getPublication(long id) {
        return publications.get(id);
    }
}
