/*
 * Declares history keyed by int id: Participant entries, ConversationEvent values, String labels
 * and insertion-ordered sets of NgnPhoneNumber. Each typed add method takes one event of its model
 * kind plus a String argument. addCounts takes a map from NgnPhoneNumber to Integer.
 */
package com.selnevan.ello.ngn.store;

import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.Participant;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public interface NgnHistoryStore extends MessagingBase {

    Participant getEntry(int id);

    /**
     * putEntry and updateEntry share the signature (int, ConversationEvent), and setLabel and
     * updateLabel share (int, String). Only the implementation tells each pair apart.
     */
    void putEntry(int id, ConversationEvent event);

    void setLabel(int id, String label);

    void addChatEvent(NgnEventChat event, String eventType);

    void addLongChatEvent(NgnEventLongChat event, String eventType);

    void addMmsEvent(NgnEventMms event, String eventType);

    void addSmsEvent(NgnEventSMS event, String eventType);

    void addNumber(NgnPhoneNumber event);

    void addEntry(Participant eventType);

    void addCounts(HashMap<NgnPhoneNumber, Integer> eventType);

    /**
     * The return type is a LinkedHashSet, so iterating it follows the order in which the returned
     * set received its numbers.
     */
    LinkedHashSet<NgnPhoneNumber> getNumbers(int id);

    void updateEntry(int id, ConversationEvent event);

    void updateLabel(int id, String event);

    void removeEntry(Participant key);

    List<NgnContact> getContacts();
}
