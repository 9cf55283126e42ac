package com.selnevan.ello.ngn.store;

/**
 * The SMS and MMS store watcher of the engine (ngn.sip.MessagingServiceImpl).
 */
public interface MessagingService extends MessagingBase {
}
