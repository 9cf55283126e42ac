package com.selnevan.ello.ngn.util.db;

/**
 * Kind of change a database update broadcast reports; receivers get its ordinal.
 */
public enum DbChangeType {
    INSERT,
    UPDATE,
    DELETE,
    BULK
}
