/*
 * Lazily creates one shared engine. Startup is wrapped so an exception is logged and reported as a
 * false result, and the base engine is told to use NativeService as its native service class.
 */
package com.selnevan.ello;

import com.selnevan.ello.ngn.EngineService;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.log.AppLog;

public class Engine extends NgnEngine{

    private static Engine instance;

    private static final String TAG = "SmartChat:Engine";

    public static Engine initPlugins() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }
    
    @Override
	public  boolean start() {
		// Stays false when super.start() throws, so callers see a failed start instead of an
		// exception.
		boolean stat = false;
		try {
			 stat = super.start();
		} catch (Exception e) {
			AppLog.logVerbose(TAG, "Exception starting service");
			e.printStackTrace();
		}
		
		return stat;		
	}
    
    @Override
	public  boolean stop() {
    	  return super.stop();
		
	}
    
    @Override
    public Class<? extends EngineService> getNativeServiceClass() {
        AppLog.logDebug(TAG, "returning NativeService");
        return NativeService.class;
    }
}
