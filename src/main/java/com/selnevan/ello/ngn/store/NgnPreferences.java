package com.selnevan.ello.ngn.store;

public interface NgnPreferences extends MessagingBase {
    void storeEntry(String event, String key, String value);

    boolean putFloat(String event, float key);

    boolean putInt(String event, int key);

    boolean putLong(String event, long key);

    boolean putLongFlag(String event, long key, boolean value);

    boolean putString(String event, String key);

    boolean putStringFlag(String event, String key, boolean value);

    boolean putBoolean(String event, boolean key);

    boolean putBooleanFlag(String event, boolean key, boolean value);

    /**
     * This returns a primitive, so an implementation cannot signal a missing entry with null. The
     * same holds for the int, long and boolean getters below.
     */
    float getFloat(String event, float key);

    int getInt2(String event, int key);

    long getLong2(String event, long key);

    String getString(String event, String key);

    boolean getBoolean(String event, boolean key);

    String getStringOr(String event, String key);

    boolean isReady();

    boolean commit();

    void updateString(String event, String key);


    /*
     * The names other classes read and write settings under, each the same as one above.
     */
    default boolean readBoolean(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    default boolean getBooleanValue(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    default boolean getValue(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    default int getInt(String key, int defaultValue) {
        return getInt2(key, defaultValue);
    }

    default int getValue(String key, int defaultValue) {
        return getInt2(key, defaultValue);
    }

    default long getValue(String key, long defaultValue) {
        return getLong2(key, defaultValue);
    }

    default long getLongValue(String key, long defaultValue) {
        return getLong2(key, defaultValue);
    }

    default float getValue(String key, float defaultValue) {
        return getFloat(key, defaultValue);
    }

    default double getDouble(String key, float defaultValue) {
        return getFloat(key, defaultValue);
    }

    default String getValue(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    default String readString(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    default void put(String key, String value) {
        putString(key, value);
    }

    default void put(String key, int value) {
        putInt(key, value);
    }

    default void put(String key, long value) {
        putLong(key, value);
    }

    default void put(String key, boolean value) {
        putBoolean(key, value);
    }

    default void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    default void putValue(String key, boolean value) {
        putBoolean(key, value);
    }

    default void putBooleanPref(String key, boolean value) {
        putBoolean(key, value);
    }

    default void putStringPref(String key, String value) {
        putString(key, value);
    }

    default void saveBooleanValue(String key, boolean value, boolean commit) {
        putBooleanFlag(key, value, commit);
    }

    default void saveBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    default void saveBoolean(String key, boolean value, boolean commit) {
        putBooleanFlag(key, value, commit);
    }

    default long getLong(String key, long defaultValue) {
        return getLong2(key, defaultValue);
    }

    default boolean putString(String key, String value, boolean commit) {
        return putStringFlag(key, value, commit);
    }

    default boolean commitChanges() {
        commit();
        return true;
    }

    default void save() {
        commit();
    }
}
