package com.hp.systinet.configuration.command;

import com.hp.systinet.configuration.scope.Scope;

/**
 * Lists the names seen from a scope that start with a prefix; optionally string values only, or
 * those written at a revision or later.
 */
public class ListCommand extends AbstractCommand {

    private final Scope scope;
    private final String prefix;
    private boolean stringOnly;
    private Long fromRevision;

    public ListCommand(Scope aScope, String aPrefix) {
        this.scope = aScope;
        this.prefix = aPrefix;
    }

    public Scope getScope() {
        return scope;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isStringOnly() {
        return stringOnly;
    }

    public void setStringOnly(boolean aStringOnly) {
        this.stringOnly = aStringOnly;
    }

    public boolean isFromRevisionPresent() {
        return fromRevision != null;
    }

    public Long getFromRevision() {
        return fromRevision;
    }

    /**
     * @param aFromRevision lowest revision listed, null for all
     */
    public void setFromRevision(Long aFromRevision) {
        this.fromRevision = aFromRevision;
    }
}
