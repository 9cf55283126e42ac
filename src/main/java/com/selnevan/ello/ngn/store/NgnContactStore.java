/*
 * Declares lookups of NgnContact records by int id, by String name or by NgnPhoneNumber, together
 * with load, emptiness, permission and loaded-state queries, on top of MessagingBase.
 */
package com.selnevan.ello.ngn.store;

import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.ObservableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface NgnContactStore extends MessagingBase {

    NgnContact getContactById(int id);

    NgnContact getContactByName(String name);

    /**
     * Number lookups come in two forms: contact ids as an ArrayList of Integer here, or whole
     * contacts from getContactsByNumber. getNumberIndex exposes a map from NgnPhoneNumber to lists
     * of Integer.
     */
    ArrayList<Integer> getContactIds(NgnPhoneNumber number);

    NgnContact findContact(String name);

    ArrayList<NgnContact> getContactsByNumber(NgnPhoneNumber number);

    List<NgnPhoneNumber> getNumbersById(int id);

    String getDisplayName(String name);

    boolean isLoaded();

    NgnContact lookupContact(String name);

    boolean isEmpty();

    boolean hasPermission();

    ObservableList<NgnContact> getContactList();

    HashMap<NgnPhoneNumber, List<Integer>> getNumberIndex();

    List<NgnContact> getAllContacts();


    boolean load();
}
