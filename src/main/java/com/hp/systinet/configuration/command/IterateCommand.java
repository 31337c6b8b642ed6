package com.hp.systinet.configuration.command;

import com.hp.systinet.configuration.iterate.PropertyCallbackProcessor;
import com.hp.systinet.configuration.scope.Scope;

import java.util.Collection;

/**
 * Goes through the properties of scopes, handing them to a processor.
 */
public class IterateCommand extends AbstractCommand {

    private final Collection<? extends Scope> scopes;
    private final PropertyCallbackProcessor propertyCallbackProcessor;

    /**
     * @param aProcessor receives the properties; may be null where records are returned instead
     */
    public IterateCommand(Collection<? extends Scope> aScopes, PropertyCallbackProcessor aProcessor) {
        this.scopes = aScopes;
        this.propertyCallbackProcessor = aProcessor;
    }

    public Collection<? extends Scope> getScopes() {
        return scopes;
    }

    public PropertyCallbackProcessor getPropertyCallbackProcessor() {
        return propertyCallbackProcessor;
    }
}
