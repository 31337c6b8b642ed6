package com.hp.systinet.configuration.strategy;

/**
 * Order in which a read falls back on other scopes.
 */
public enum ScopeFallbackStrategy {
    /**
     * Only the scope's own domain; in it the user's value before the shared one.
     */
    SINGLE_SCOPE,
    /**
     * The user's value in any domain before a shared one; among equals, the more specific domain.
     */
    USER_DOMAIN,
    /**
     * The more specific domain first; in one domain the user's value before the shared one. The
     * default.
     */
    DOMAIN_USER
}
