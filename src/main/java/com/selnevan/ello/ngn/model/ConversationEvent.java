/*
 * Mutable record of one call or message event, cloneable as a shallow copy and sortable so that
 * events group by thread and, within a thread, run newest first.
 */
package com.selnevan.ello.ngn.model;

import com.selnevan.ello.log.AppLog;

import java.util.LinkedHashSet;

public class ConversationEvent implements Cloneable, Comparable {
   public long timestamp;
   public int reason;
   public int flags;
   public String number;
   public int duration;
   public int type;
   public int direction;
   public int state;
   public String info;
   public int callId;
   public LinkedHashSet<NgnPhoneNumber> numbers;
   public int threadId;
   public int messageCount;
   public String label;
   public String snippet;
   public String text;
   public String remoteNumber;
   public String extra;
   public int detailType;
   public int eventType;
   public int eventId;
   public int messageId;
   public int subType;
   public int status;
   public int read;
   public int unread;
   public int unreadCount;
   public int locked;
   public int simSlot;
   
   /**
    * Delegates to copy, which already catches the checked exception, so nothing is thrown from
    * here.
    */
   public Object clone()throws CloneNotSupportedException{
       return copy();
   }
   
   /**
    * super.clone makes a shallow copy, so the numbers set and the strings are shared with the
    * original; because the class implements Cloneable, the null-returning catch path is not
    * reached.
    */
   public ConversationEvent copy(){
       ConversationEvent event = null;
       try {
           event = (ConversationEvent) super.clone();
       } catch (CloneNotSupportedException e) {
           AppLog.logVerbose(TAG,   " clone() : CloneNotSupportedException " + e);
           e.printStackTrace();
       }
       return event;
   }
   
   public int compareTo(Object another) {
       return compareEvents((ConversationEvent) another);
   }
   
   /**
    * Thread id comes first in ascending order, then timestamp reversed: with this.timestamp 200
    * and o1.timestamp 100, Long(100).compareTo(200) is negative, so the newer event sorts first.
    */
   public int compareEvents(ConversationEvent o1) {
       int retval = 0;
       if(o1.threadId != this.threadId) {
           AppLog.logWarning(TAG, "This thread id = " + this.threadId + " the other thread id = " + o1.threadId + " returning from compareTo " + 0);
           retval = Integer.compare(this.threadId, o1.threadId);
       }
       
       if (retval == 0) {
           retval = Long.valueOf(o1.timestamp).compareTo(this.timestamp);
           AppLog.logWarning(TAG, "This timestamp = " + this.timestamp + " the other timestamp = " + o1.timestamp + " returning from compareTo " + retval);
       }
       return retval;
   }
   
   private static final String TAG = "SmartChat:NgnConversationEvent";
}
