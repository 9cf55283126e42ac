/*
 * Declares storage for call, voice chat, SMS and MMS events from the model package,
 * ConversationEvent lookups by String key, and draft ContactRecord reads by int id. Bulk
 * operations take HashMap collections keyed by Integer. Most MMS methods nest a second map keyed
 * by NgnPhoneNumber. The merge and diff methods return void and take a caller-supplied ArrayList
 * as their last argument.
 */
package com.selnevan.ello.ngn.store;

import android.content.Context;

import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.ContactRecord;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

public interface NgnEventStore extends MessagingBase {

    int deleteDraftEvent(int id, NgnPhoneNumber event, int labelResId);

    /**
     * This is the only method here that needs an Android Context. It takes an insertion-ordered
     * LinkedHashSet of numbers and returns an int.
     */
    int countNumbers(Context context, LinkedHashSet<NgnPhoneNumber> historyEvent);

    int createGroup(Participant entry);

    ContactRecord getDraftConversationDetailForGroup(int id);

    ContactRecord getDraftConversationDetail(int id, NgnPhoneNumber event);

    ConversationEvent getEventByKey(String event);

    void addCallEvent(NgnEventCall entry);

    void addVoiceEvent(NgnEventVoiceChat entry);

    void setSmsEvents(HashMap<Integer, NgnEventSMS> entry);

    /**
     * With a void return, the ArrayList argument is the only declared place for a result besides
     * the two maps. diffCallEvents has the same shape.
     */
    void mergeCallEvents(HashMap<Integer, NgnEventCall> currentCalls, HashMap<Integer, NgnEventCall> newCalls, ArrayList<NgnEventCall> mergedCalls);

    void markNumbersRead(HashSet<NgnPhoneNumber> historyEvent, int labelResId, boolean markRead);

    void diffCallEvents(HashMap<Integer, NgnEventCall> oldCalls, HashMap<Integer, NgnEventCall> newCalls, ArrayList<NgnEventCall> diffCalls);

    ConversationEvent getEventByName(String key);

    void loadSmsEvents(HashMap<Integer, NgnEventSMS> events);

    void saveSmsEvents(HashMap<Integer, NgnEventSMS> events);

    ConversationEvent findEvent(String event);

    void deleteSmsEvents(HashMap<Integer, NgnEventSMS> events);

    ConversationEvent removeEvent(String key);

    /**
     * loadMmsEvents takes a flat Integer-to-NgnEventMms map, but the add, save and delete MMS
     * methods take maps nested by NgnPhoneNumber. Callers of those three must group their events
     * per number first.
     */
    void addMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> entry);

    void loadMmsEvents(HashMap<Integer, NgnEventMms> events);

    void saveMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> events);

    void deleteMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> events);
}
