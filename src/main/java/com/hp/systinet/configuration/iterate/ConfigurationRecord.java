/*
 * Holds one property met while iterating, as scope, name and value fixed at construction;
 * getIterable and getIterableScopes return these.
 */
package com.hp.systinet.configuration.iterate;

import com.hp.systinet.configuration.scope.Scope;

/**
 * One property of an iteration: its scope, name and value.
 */
public class ConfigurationRecord {

    private final Scope scope;
    private final String name;
    /**
     * ConfigurationUtils.fromObject decodes a BinaryValueHolderImpl value and returns any other
     * value as it is.
     */
    private final Object value;

    public ConfigurationRecord(Scope aScope, String aName, Object aValue) {
        this.scope = aScope;
        this.name = aName;
        this.value = aValue;
    }

    public Scope getScope() {
        return scope;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
