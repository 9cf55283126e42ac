package com.selnevan.ello.services.messaging;

import android.content.ContentValues;
import android.content.Context;

import com.selnevan.ello.ngn.model.Contact;
import com.selnevan.ello.ngn.model.Contact2;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.ContactSummary;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.store.MessagingBase;
import com.selnevan.ello.ui.util.SmsSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The message store contract; implementations also provide everything MessagingBase declares.
 */
public interface MessagingService extends MessagingBase {	
	
	public List<Contact> getAllMessages();

	public List<Contact> getDrafts();
	
	public ArrayList<ContactSummary> getConversations();	
	
	public ArrayList<ContactSummary> getSpamConversations();
	
	/**
	 * The messages arrive as a HashSet, so duplicates by Contact equality collapse into one entry.
	 */
	public boolean deleteMessages(HashSet<Contact> messages);
	
	public boolean deleteMessagesKeepThreads(HashSet<Contact> messages, boolean toRecycleBin);	
	
	public ContactSummary getThread(int threadId);
	
	/**
	 * Because the input is a HashSet, the caller does not control the order in which messages are
	 * forwarded.
	 */
	public boolean forwardMessages(HashSet<ContactRecord> messages, boolean deleteOnForward, boolean multiple, String text);
	
	public void deleteThreads(HashSet<ContactSummary> conversations);
	
	public void blockAddress(String address);
	
	public List<String> getBlockedNumbers();
	
	public void removeAddress(String address);
	
	public boolean isBlockedAddress(String address);
	
	public void setAddressState(String address, int state);
	
	public ArrayList<Contact2> getContacts();
	
	public boolean isSpamEnabled();
	
	public boolean isSpamAddress(String address, int state);
	
	public void archiveThreads(HashSet<ContactSummary> conversations);
	
	public boolean isThreadArchived(int threadId);
	
	public void reload();
	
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
	
	public boolean hasAddressFlag(String address, int flag);
	
	public void markThreadRead(int threadId, int notifications);
	
	public boolean shouldNotify(boolean notify);
	
	public boolean hasError();
	
	public boolean isInitialized();
	
	/**
	 * As with forwarding, HashSet input gives no defined order for sending the records.
	 */
	public boolean sendMessages(HashSet<ContactRecord> messages, int what, boolean sendInBatches, boolean showThanks);

	public void addMessage(String address, String body, long timestamp, int type, int threadId, int flags, int showNotification);
	
	public void updateMessageState(int messageId, int type, int status);
	
	public void setMessageRead(int messageId, int threadId, boolean drafts);
	
	/**
	 * Callers choose which columns are stored through the ContentValues keys.
	 */
	public void saveMessage(ContentValues cv);
	
	public void updateNotifications(HashMap<Integer, ArrayList<SmsSender.SmsRecord>> flag, int showNotification);
	
	public void setNotificationsEnabled(boolean enabled, boolean forThreadId);
	
	public NgnEventMms buildMmsEvent(Context context, int handler);

    public ArrayList<ContactRecord> getConversationsForNumbers(ArrayList<NgnPhoneNumber> numbers, int threadId);

    public ArrayList<ContactRecord> getConversationsForNumber(int threadId, NgnPhoneNumber number, int type);

    public String getAddress(int number);

}
