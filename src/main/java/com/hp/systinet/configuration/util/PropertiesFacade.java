package com.hp.systinet.configuration.util;

import com.hp.systinet.configuration.Configuration;
import com.hp.systinet.configuration.ScopeFactory;

import java.util.Properties;

/**
 * Properties whose getProperty reads the string values of the current scope from a configuration.
 */
public class PropertiesFacade extends Properties {
    private static final long serialVersionUID = 1L;

    private final transient Configuration configuration;
    private final transient ScopeFactory scopeFactory;

    public PropertiesFacade(Configuration aConfiguration, ScopeFactory aScopeFactory) {
        this.configuration = aConfiguration;
        this.scopeFactory = aScopeFactory;
    }

    /**
     * @return the string value of the name in the current scope; null when it is missing or not
     *         a string
     */
    public String getProperty(String aKey) {
        Object value = configuration.getProperty(scopeFactory.getCurrentScope(), aKey);
        return value instanceof String ? (String) value : null;
    }
}
