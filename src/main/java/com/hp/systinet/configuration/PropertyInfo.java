/*
 * Holds what one read returns: name, type and revision fixed at construction, and a value that a
 * wrapper may replace afterwards.
 */
package com.hp.systinet.configuration;

/**
 * A property's value with its type and the revision it was written at.
 */
public class PropertyInfo {
    private final String name;
    private final PropertyType type;
    private final Long revision;
    /**
     * Not final, so EncryptedConfiguration can put the decrypted text in place of the stored one.
     */
    private Object value;

    public PropertyInfo(String name, PropertyType type, Long revision, Object value) {
        this.name = name;
        this.type = type;
        this.revision = revision;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public PropertyType getType() {
        return type;
    }

    public Long getRevision() {
        return revision;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object aValue) {
        this.value = aValue;
    }
}
