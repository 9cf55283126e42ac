package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Participant;
import com.selnevan.ello.ngn.store.NgnHistoryStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache of the conversation history: the participants of each group conversation, the
 * last event of each, the numbers seen and their unread counts. It is filled while the event store
 * loads and kept up to date as events are added.
 */
public class NgnCacheService implements NgnHistoryStore {
    private static final String TAG = "SmartChat:NgnCacheService";
    private final Map<Integer, Participant> entries = new LinkedHashMap<>();
    private final Map<Integer, ConversationEvent> events = new HashMap<>();
    private final LinkedHashSet<NgnPhoneNumber> numbers = new LinkedHashSet<>();
    private final Map<NgnPhoneNumber, Integer> counts = new HashMap<>();

    @Override
    public boolean start() {
        AppLog.logDebug(TAG, "starting...");
        return true;
    }

    @Override
    public synchronized boolean stop() {
        AppLog.logDebug(TAG, "stopping...");
        entries.clear();
        events.clear();
        numbers.clear();
        counts.clear();
        return true;
    }

    @Override
    public synchronized Participant getEntry(int id) {
        return entries.get(id);
    }

    @Override
    public synchronized void putEntry(int id, ConversationEvent event) {
        events.put(id, event);
    }

    @Override
    public synchronized void setLabel(int id, String label) {
        final Participant entry = entries.get(id);
        if (entry != null) {
            entry.label = label;
        }
    }

    private synchronized void addToGroup(int groupId, String number) {
        if (number == null) {
            return;
        }
        final NgnPhoneNumber phoneNumber = new NgnPhoneNumber(number);
        numbers.add(phoneNumber);
        if (groupId > 0) {
            Participant entry = entries.get(groupId);
            if (entry == null) {
                entry = new Participant();
                entry.id = groupId;
                entries.put(groupId, entry);
            }
            final Integer count = entry.numberCounts.get(phoneNumber);
            entry.numberCounts.put(phoneNumber, count == null ? 1 : count + 1);
            entry.count++;
        }
    }

    @Override
    public void addChatEvent(NgnEventChat event, String msisdn) {
        addToGroup(event.groupId, event.number);
    }

    @Override
    public void addLongChatEvent(NgnEventLongChat event, String msisdn) {
        addToGroup(event.groupId, event.number);
    }

    @Override
    public void addMmsEvent(NgnEventMms event, String msisdn) {
        addToGroup(0, event.messageId);
    }

    @Override
    public void addSmsEvent(NgnEventSMS event, String msisdn) {
        addToGroup(event.groupId, event.number);
    }

    @Override
    public synchronized void addNumber(NgnPhoneNumber number) {
        numbers.add(number);
    }

    @Override
    public synchronized void addEntry(Participant entry) {
        entries.put(entry.id, entry);
    }

    @Override
    public synchronized void addCounts(HashMap<NgnPhoneNumber, Integer> unreadCounts) {
        counts.putAll(unreadCounts);
    }

    @Override
    public synchronized LinkedHashSet<NgnPhoneNumber> getNumbers(int id) {
        final Participant entry = entries.get(id);
        return entry != null ? new LinkedHashSet<>(entry.numberCounts.keySet()) : new LinkedHashSet<NgnPhoneNumber>();
    }

    @Override
    public synchronized void updateEntry(int id, ConversationEvent event) {
        events.put(id, event);
    }

    @Override
    public void updateLabel(int id, String label) {
        setLabel(id, label);
    }

    @Override
    public synchronized void removeEntry(Participant entry) {
        if (entry != null) {
            entries.remove(entry.id);
            events.remove(entry.id);
        }
    }

    @Override
    public List<NgnContact> getContacts() {
        return new ArrayList<>();
    }
}
