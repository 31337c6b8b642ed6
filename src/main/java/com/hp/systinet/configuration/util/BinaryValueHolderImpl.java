package com.hp.systinet.configuration.util;

import com.hp.systinet.configuration.PropertyType;

/**
 * A binary value as stored, decoded only when asked for.
 */
public class BinaryValueHolderImpl {

    private final String name;
    private final byte[] bytes;
    private final PropertyType type;

    public BinaryValueHolderImpl(String aName, byte[] aBytes, PropertyType aType) {
        this.name = aName;
        this.bytes = aBytes;
        this.type = aType;
    }

    /**
     * @return the decoded value
     */
    public Object getValue() {
        return BinaryValueSupport.deserialize(name, bytes, type);
    }
}
