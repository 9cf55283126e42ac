/*
 * A serializable recipient value whose identity is its number alone, so two tokens with different
 * names or contact ids but the same number are equal and hash alike. toString gives the label that
 * BubbleEditText writes into the field: the name when present, else the number.
 */
package com.ixvolia.ello.ui.adhoc.model;

import java.io.Serializable;

/**
 * One recipient bubble of the new-message screen: a name, a number and the contact id, -1 or 0
 * when the number belongs to no stored contact. Two tokens with the same number are the same
 * recipient.
 */
public class ContactToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String number;
    private final int contactId;

    public ContactToken(String name, String number, int contactId) {
        this.name = name;
        this.number = number;
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getContactId() {
        return contactId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ContactToken)) {
            return false;
        }
        String otherNumber = ((ContactToken) other).number;
        // Numbers are compared by exact string, so differently formatted forms of one number count
        // as different recipients. Two null numbers are equal.
        return number == null ? otherNumber == null : number.equals(otherNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the number only, matching equals, so hash-based collections treat equal-number
        // tokens as one.
        return number == null ? 0 : number.hashCode();
    }

    @Override
    public String toString() {
        // An empty or null name falls back to the number, which may itself be null.
        return name != null && !name.isEmpty() ? name : number;
    }
}
