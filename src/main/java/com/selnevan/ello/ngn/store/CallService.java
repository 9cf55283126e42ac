package com.selnevan.ello.ngn.store;

/**
 * The call log service (NgnEngine.getMediaSettings()).
 */
public interface CallService extends MessagingBase {

    boolean load();
}
