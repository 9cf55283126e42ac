/*
 * Runs new-day analytics work on a background HandlerThread. Each start request queues its intent
 * and startId as one message, and messages are handled one at a time. Each message ends by asking
 * GlobalBroadcastReceiver.finishNewDayEventService to stop the service for that startId, and
 * onDestroy quits the looper.
 */
package com.selnevan.ello;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.log.AppLog;

public class NewDayEventService extends Service {
	private final String TAG = "SmartChat:" + NewDayEventService.class.getSimpleName();
	private Looper mLooper;
	private NewDayEventHandler mHandler;

 @Override
 public void onCreate() {
     AppLog.logDebug(TAG, "Enter onCreate");
     // The thread must be started before its looper is fetched and the handler is built on it; it
     // runs at background priority.
     HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
     thread.start();
     mLooper = thread.getLooper();
     mHandler = new NewDayEventHandler(mLooper);
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
     AppLog.logDebug(TAG, "Enter onStartCommand");
     Message msg = null;
     msg = mHandler.obtainMessage();
     msg.arg1 = startId;
     msg.obj = intent;
     mHandler.sendMessage(msg);
     // START_NOT_STICKY: if the process is killed, the service is not recreated to redeliver
     // queued new-day events.
     return START_NOT_STICKY;
 }

 @Override
 public void onDestroy() {
     AppLog.logDebug(TAG, "Enter onDestroy");
     mLooper.quit();
 }

 @Override
 public IBinder onBind(Intent intent) {
     return null;
 }

 private final class NewDayEventHandler extends Handler {
     public NewDayEventHandler(Looper looper) {
         super(looper);
     }

     @Override
     public void handleMessage(Message msg) {
         int startId = msg.arg1;
         Intent intent = (Intent) msg.obj;
         if (null != intent) {
             AppLog.logDebug(TAG, "intent != null ACTION: " + intent.getAction());

             if (intent.getAction().equals("com.selnevan.ello.ACTION_NEWDAY_EVENT_ANALYTICS")) {
                 AppLog.logDebug(TAG, "intent action = " + "INTENT_ACTION_NEWDAY_EVENT_ANALYTICS");
                 AnalyticsUtil.onNewDayEvent();
             }

             // A finish is requested for every non-null intent whatever its action, so an
             // unmatched action still lets the service stop.
             GlobalBroadcastReceiver.finishNewDayEventService(NewDayEventService.this, startId);
         }
     }
 };
}
