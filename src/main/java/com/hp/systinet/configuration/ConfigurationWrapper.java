/*
 * Forwards every Configuration call unchanged to a wrapped configuration kept in a protected
 * field, so a subclass overrides only the calls it alters and reaches the wrapped one through that
 * field. setConfiguration has to be called before any other method: each method dereferences the
 * field, so with none set every call throws NullPointerException. The wrapped configuration may
 * itself be a wrapper, so several can be chained, each call passing down the chain in turn.
 */
package com.hp.systinet.configuration;

import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.command.IterateCommand;
import com.hp.systinet.configuration.command.ListCommand;
import com.hp.systinet.configuration.iterate.ConfigurationRecord;
import com.hp.systinet.configuration.iterate.PropertyCallbackProcessor;
import com.hp.systinet.configuration.scope.Scope;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * Configuration that hands every call to the configuration it wraps; subclasses change the calls
 * they need.
 */
public class ConfigurationWrapper implements Configuration {

    /**
     * Protected so subclasses call the wrapped configuration directly, skipping their own
     * overrides; null until setConfiguration is called.
     */
    protected Configuration configuration;

    /**
     * Not checked for null; it may be replaced at any time, and later calls go to the new
     * configuration.
     */
    public void setConfiguration(Configuration aConfiguration) {
        this.configuration = aConfiguration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public <T> T getProperty(GetCommand command) {
        return configuration.getProperty(command);
    }

    /**
     * The overloads without a scope are forwarded as they are, so the wrapped configuration, not
     * the wrapper, picks the current scope.
     */
    public <T> T getProperty(String name) {
        return configuration.getProperty(name);
    }

    public <T> T getProperty(Scope scope, String name) {
        return configuration.getProperty(scope, name);
    }

    /**
     * Returns the wrapped configuration's result itself, with no copy made here, so a subclass may
     * change its value in place.
     */
    public PropertyInfo getPropertyInfo(GetCommand command) {
        return configuration.getPropertyInfo(command);
    }

    public void setProperty(Scope scope, String name, Object value) {
        configuration.setProperty(scope, name, value);
    }

    public void setProperty(String name, Object value) {
        configuration.setProperty(name, value);
    }

    public void setProperties(Scope scope, Map<String, ?> properties) {
        configuration.setProperties(scope, properties);
    }

    public void setProperties(Map<String, ?> properties) {
        configuration.setProperties(properties);
    }

    public InputStream getPropertyAsStream(GetCommand command) {
        return configuration.getPropertyAsStream(command);
    }

    /**
     * Forwards straight to the wrapped configuration, so a subclass that overrides only
     * setProperty does not see values stored this way.
     */
    public void setPropertyAsStream(Scope scope, String name, PropertyType type, InputStream stream) {
        configuration.setPropertyAsStream(scope, name, type, stream);
    }

    public void removeProperty(Scope scope, String name) {
        configuration.removeProperty(scope, name);
    }

    public void removeProperty(String name) {
        configuration.removeProperty(name);
    }

    public void removeProperties(Scope scope, Set<String> names) {
        configuration.removeProperties(scope, names);
    }

    public void removeProperties(Set<String> names) {
        configuration.removeProperties(names);
    }

    public void clear() {
        configuration.clear();
    }

    public Set<String> listProperties(Scope scope, String namePrefix) {
        return configuration.listProperties(scope, namePrefix);
    }

    public Set<String> listProperties(ListCommand command) {
        return configuration.listProperties(command);
    }

    public Set<String> listProperties(String namePrefix) {
        return configuration.listProperties(namePrefix);
    }

    public Set<String> listStringProperties(String namePrefix) {
        return configuration.listStringProperties(namePrefix);
    }

    public void iterateScopes(IterateCommand command) {
        configuration.iterateScopes(command);
    }

    public void iterateAll(PropertyCallbackProcessor processor) {
        configuration.iterateAll(processor);
    }

    /**
     * Records come from the wrapped configuration with no change to their values.
     */
    public Iterable<ConfigurationRecord> getIterable() {
        return configuration.getIterable();
    }

    public Iterable<ConfigurationRecord> getIterableScopes(IterateCommand command) {
        return configuration.getIterableScopes(command);
    }
}
