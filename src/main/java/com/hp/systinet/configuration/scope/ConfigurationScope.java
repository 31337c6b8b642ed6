package com.hp.systinet.configuration.scope;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A domain, or a user in a domain, with the domain's parents nearest first. Equal by domain and
 * owner.
 */
public class ConfigurationScope implements Scope {

    private final String domain;
    private final String owner;
    private final List<String> parentDomains;

    /**
     * @param aOwner user owning the scope, null for a domain scope
     */
    public ConfigurationScope(String aDomain, String aOwner, List<String> aParentDomains) {
        this.domain = aDomain;
        this.owner = aOwner;
        this.parentDomains = aParentDomains;
    }

    /**
     * @return the domain, and the user of an owner scope
     */
    public Map<ScopeDimension, String> getDescriptor() {
        Map<ScopeDimension, String> descriptor = new EnumMap<ScopeDimension, String>(ScopeDimension.class);
        descriptor.put(ScopeDimension.DOMAIN, domain);
        if (owner != null) {
            descriptor.put(ScopeDimension.USER, owner);
        }
        return descriptor;
    }

    public List<String> getParentDomains() {
        return parentDomains;
    }

    public boolean isOwnerScope() {
        return owner != null;
    }

    public String getOwner() {
        return owner;
    }

    public boolean equals(Object aOther) {
        if (!(aOther instanceof ConfigurationScope)) {
            return false;
        }
        ConfigurationScope other = (ConfigurationScope) aOther;
        return Objects.equals(domain, other.domain) && Objects.equals(owner, other.owner);
    }

    public int hashCode() {
        return Objects.hash(domain, owner);
    }
}
