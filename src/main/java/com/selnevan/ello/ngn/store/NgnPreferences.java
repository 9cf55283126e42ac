/*
 * Declares a key-value settings store on MessagingBase. It has typed put and get methods for
 * float, int, long, String and boolean values, each keyed by a String first argument.
 */
package com.selnevan.ello.ngn.store;

public interface NgnPreferences extends MessagingBase {
    void storeEntry(String event, String key, String value);

    boolean putFloat(String event, float key);

    boolean putInt(String event, int key);

    boolean putLong(String event, long key);

    /**
     * The Flag variants add a third boolean parameter to the long, String and boolean puts. Like
     * the plain puts they return boolean, while storeEntry returns nothing.
     */
    boolean putLongFlag(String event, long key, boolean value);

    boolean putString(String event, String key);

    boolean putStringFlag(String event, String key, boolean value);

    boolean putBoolean(String event, boolean key);

    boolean putBooleanFlag(String event, boolean key, boolean value);

    float getFloat(String event, float key);

    int getInt2(String event, int key);

    long getLong2(String event, long key);

    String getString(String event, String key);

    boolean getBoolean(String event, boolean key);

    String getStringOr(String event, String key);

    boolean commit();

    void updateString(String event, String key);

}
