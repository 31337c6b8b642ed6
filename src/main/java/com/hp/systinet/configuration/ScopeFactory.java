package com.hp.systinet.configuration;

import com.hp.systinet.configuration.scope.ConfigurationScope;
import com.hp.systinet.configuration.scope.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates configuration scopes; knows each domain's parent and the scope of the calling thread.
 */
public class ScopeFactory {

    private final ThreadLocal<Scope> currentScope = new ThreadLocal<Scope>();
    private Map<String, String> parentDomains = new HashMap<String, String>();
    private String defaultDomain;

    /**
     * @param aParentDomains parent of each domain that has one
     */
    public void setParentDomains(Map<String, String> aParentDomains) {
        this.parentDomains = aParentDomains;
    }

    /**
     * @param aDefaultDomain domain of the current scope where the calling thread set none
     */
    public void setDefaultDomain(String aDefaultDomain) {
        this.defaultDomain = aDefaultDomain;
    }

    public ConfigurationScope getDomainScope(String aDomain) {
        return new ConfigurationScope(aDomain, null, getParents(aDomain));
    }

    public ConfigurationScope getUserScope(String aOwner, String aDomain) {
        return new ConfigurationScope(aDomain, aOwner, getParents(aDomain));
    }

    /**
     * Sets the current scope of the calling thread; null goes back to the default domain's scope.
     */
    public void setCurrentScope(Scope aScope) {
        currentScope.set(aScope);
    }

    /**
     * @return the scope the calling thread set, else the default domain's scope
     */
    public Scope getCurrentScope() {
        Scope scope = currentScope.get();
        return scope != null ? scope : getDomainScope(defaultDomain);
    }

    private List<String> getParents(String aDomain) {
        List<String> result = new ArrayList<String>();
        for (String parent = parentDomains.get(aDomain); parent != null; parent = parentDomains.get(parent)) {
            result.add(parent);
        }
        return result;
    }
}
