package com.hp.systinet.configuration.scope;

/**
 * The parts of a scope's descriptor.
 */
public enum ScopeDimension {
    USER,
    DOMAIN
}
