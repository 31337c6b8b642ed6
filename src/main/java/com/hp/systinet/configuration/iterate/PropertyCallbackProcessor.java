package com.hp.systinet.configuration.iterate;

import com.hp.systinet.configuration.scope.Scope;

/**
 * Receives the properties of an iteration.
 */
public interface PropertyCallbackProcessor {

    /**
     * @param value the value; a binary one comes undecoded, as a holder
     */
    void onProperty(Scope scope, String name, Object value);
}
