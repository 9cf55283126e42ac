package com.selnevan.ello.ngn.store;

/**
 * What every engine service has: NgnEngine starts and stops each one with the engine.
 */
public interface MessagingBase {

    boolean start();

    boolean stop();
}
