package com.hp.systinet.configuration.scope;

/**
 * A place where configuration values are kept.
 */
public interface Scope {
}
