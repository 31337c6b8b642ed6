/*
 * Exposes configuration values as a Properties view, built lazily from the injected configuration
 * and scope factory.
 */
package com.hp.systinet.configuration.db;

import com.hp.systinet.configuration.Configuration;
import com.hp.systinet.configuration.PropertiesReader;
import com.hp.systinet.configuration.ScopeFactory;
import com.hp.systinet.configuration.util.PropertiesFacade;

import java.util.Properties;

public class PropertiesDBReader implements PropertiesReader {

    private ScopeFactory scopes;
    private Configuration cfg;
    private Properties propertiesFacade;

    public void setScopes(ScopeFactory scopes) {
        this.scopes = scopes;
    }

    public void setCfg(Configuration cfg) {
        this.cfg = cfg;
    }

    /**
     * Both setters should run before the first call, because their values are passed to the facade
     * only when it is created and the same cached instance is returned afterwards; synchronization
     * keeps concurrent first calls from creating two facades.
     */
    public synchronized Properties getProperties() {
        if (this.propertiesFacade == null)
            propertiesFacade = new PropertiesFacade(cfg, scopes);

        return propertiesFacade;
    }
}
