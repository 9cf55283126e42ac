/*
 * Declares, on top of MessagingBase, the operations on the message store: listing conversations,
 * drafts, spam and unread counts, reading, sending, forwarding, locking, archiving and deleting
 * messages and threads, blocking numbers, collecting multipart message pieces, and controlling
 * sync, notifications and cached resources. Selections are passed as HashSets of model objects,
 * while single threads and messages are named by int ids. The interface holds no state of its own.
 */
package com.selnevan.ello.services.messaging;

import android.content.ContentValues;
import android.content.Context;

import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.Contact2;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.ContactSummary;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Participant;
import com.selnevan.ello.ngn.store.MessagingBase;
import com.selnevan.ello.ui.util.SmsSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public interface MessagingService extends MessagingBase {	
	
	public List<Contact> getDrafts();
	
	public ArrayList<ContactSummary> getConversations();	
	
	/**
	 * A HashSet never holds two elements that are equal by equals and hashCode, so each selected
	 * item reaches the implementation once; the same holds for every HashSet parameter here.
	 */
	public boolean deleteMessagesKeepThreads(HashSet<Contact> messages, boolean toRecycleBin);	
	
	public ContactSummary getThread(int threadId);
	
	public boolean forwardMessages(HashSet<ContactRecord> messages, boolean deleteOnForward, boolean multiple, String text);
	
	public void deleteThreads(HashSet<ContactSummary> conversations);
	
	public List<String> getBlockedNumbers();
	
	public void setAddressState(String address, int state);
	
	public boolean isSpamEnabled();
	
	public void archiveThreads(HashSet<ContactSummary> conversations);
	
	public boolean isThreadArchived(int threadId);
	
	public void startSync();
	
	public boolean isLoaded();
	
	public boolean isSyncing();	
	
	public void stopSync();
	
	public void clearCache();
	
	public int getUnreadCount();
	
	public int findMessageId(int messageId, String dateAddress, int what);
	
	public String getStatusLabel(boolean sent);	
	
	public boolean isThreadLocked(int threadId);
	
	public void setThreadStatus(int threadId, int status);

	public boolean hasPendingUpdates();
	
	public boolean isSameThread(int threadId, int lastThreadId);
	
	public boolean shouldNotify(boolean notify);
	
	public boolean hasError();
	
	public boolean isInitialized();
	
	public boolean sendMessages(HashSet<ContactRecord> messages, int what, boolean sendInBatches, boolean showThanks);

	public void addMessage(String address, String body, long timestamp, int type, int threadId, int flags, int showNotification);
	
	public void updateMessageState(int messageId, int type, int status);
	
	public void setMessageRead(int messageId, int threadId, boolean drafts);
	
	public void saveMessage(ContentValues cv);
	
	/**
	 * The map type, Integer keys to lists of SmsSender.SmsRecord, is the same one putMessageIdMap
	 * accepts.
	 */
	public void updateNotifications(HashMap<Integer, ArrayList<SmsSender.SmsRecord>> flag, int showNotification);
	
	public void setNotificationsEnabled(boolean enabled, boolean forThreadId);
	
    public void load();

    public ArrayList<Contact2> getUnreadMessageInfo();

    public boolean hasUnreadMessages();

    public int getTotalCount();

    public void markAllAsRead();

    public int markAsRead(int contactId, String number, int threadId);

    public boolean hasThread(int threadId);

    public boolean threadExists();

    public String getNumberForThread(int threadId);

    /**
     * The only method here that takes a Context from the caller.
     */
    public NgnEventMms getMms(Context context, int messageId);

    public List<Contact> getRecentConversations();

    /**
     * A single conversation is addressed by contact id, one NgnPhoneNumber and thread id; the
     * group form below takes a list of numbers instead.
     */
    public ArrayList<ContactRecord> getConversationDetail(int contactId, NgnPhoneNumber number, int threadId);

    public ArrayList<ContactRecord> getGroupConversationDetail(ArrayList<NgnPhoneNumber> numbers, int threadId);

    /**
     * Takes the same HashSet of Contact as deleteSelected, so a caller can check for locked items
     * before choosing deleteLocked.
     */
    public boolean hasLockedMessages(HashSet<Contact> conversations);

    public boolean deleteSelected(HashSet<Contact> conversations, boolean deleteLocked);

    public boolean deleteAllConversations(boolean deleteLocked);

    public boolean deleteEvent(int messageId, int groupId);

    public void setEventLocked(int messageId, int groupId, boolean locked);

    /**
     * Overloaded by the three-argument updateMessageStatus further down, which also takes a type;
     * setMessageStatus has that same parameter list.
     */
    public void updateMessageStatus(int messageId, int status);

    public void notifySendFailed(String number, int messageId);

    public boolean isBlockedNumber(String number);

    public boolean isNumberAllowed(String number);

    public void addSpamMessage(ContentValues cv);

    public void onLongChatEvent(NgnEventLongChat event, String number);

    public void refreshThreadNotification(int notificationId, String number, int threadId);

    public void onSettingsChange();

    public void updateContactCache();

    public void reloadChats();

    public void sendRefresh(boolean needsRefresh, boolean noRefresh);

    public void setMessageStatus(int messageId, int type, int status);

    public void updateMessageStatus(int messageId, int type, int status);

    public void updateErrorCode(int messageId, int errorCode);

    public void putMessageIdMap(HashMap<Integer, ArrayList<SmsSender.SmsRecord>> messageIdMap, int memberCount);

    public void insertInboxMessage(String number, int messageId);

    public boolean isIncomingInProgress();

    public void setIncomingInProgress(boolean inProgress);

    /**
     * Each piece carries its part number, the total part count and a reference id;
     * containsConcatenatedMessage looks pieces up by number and reference id.
     */
    public void storeMessagePart(String number, String body, long timestamp, int partId, int numParts, int refId, int portNo);

    public boolean containsConcatenatedMessage(String number, int refId);

    /**
     * Takes the number and expected part count but no reference id.
     */
    public boolean allPartsReceived(String number, int numParts);

    public void addGroup(Participant group);

    public void addEvent(NgnEventCall event);

    public void blockNumber(String number);

    public void unblockNumber(String number);

    /**
     * lastMessageId is a String here, unlike the int message ids used elsewhere in this interface.
     */
    public boolean deleteSelectedMessages(HashSet<ContactRecord> messages, boolean deleteLocked, boolean refresh, String lastMessageId);

    public boolean deleteThreadMessages(HashSet<ContactRecord> messages, int threadId, boolean deleteLocked, boolean refresh);

    /**
     * Returns ContactSummary items, the same type getMessageById, deleteSpamMessages and
     * restoreSpamMessages work with.
     */
    public ArrayList<ContactSummary> getSpamMessages();

    public boolean isSpamListEmpty();

    public ContactSummary getMessageById(int spamId);

    public void deleteSpamMessages(HashSet<ContactSummary> messages);

    public void restoreSpamMessages(HashSet<ContactSummary> messages);

    public void releaseResources();

    public void resetResources();

}
