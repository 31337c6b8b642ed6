/*
 * Carries the scope and name of one read; the fallback strategy comes from AbstractCommand and
 * stays DOMAIN_USER until set.
 */
package com.hp.systinet.configuration.command;

import com.hp.systinet.configuration.scope.Scope;

/**
 * Reads one property seen from a scope.
 */
public class GetCommand extends AbstractCommand {

    private final Scope scope;
    private final String name;

    public GetCommand(Scope aScope, String aName) {
        this.scope = aScope;
        this.name = aName;
    }

    public Scope getScope() {
        return scope;
    }

    public String getName() {
        return name;
    }
}
