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
 * A program's configuration: named values kept per scope. The overloads without a scope work in
 * the current scope.
 */
public interface Configuration {

    /**
     * Reads a value, falling back on other scopes by the command's strategy.
     *
     * @return the value, or null when no searched scope holds it
     */
    <T> T getProperty(GetCommand command);

    <T> T getProperty(String name);

    <T> T getProperty(Scope scope, String name);

    /**
     * @return value, type and revision of the property, or null when it is not set
     */
    PropertyInfo getPropertyInfo(GetCommand command);

    /**
     * Stores a string, a byte array or another serializable object in exactly this scope.
     */
    void setProperty(Scope scope, String name, Object value);

    void setProperty(String name, Object value);

    /**
     * Stores every entry of the map under one revision.
     */
    void setProperties(Scope scope, Map<String, ?> properties);

    void setProperties(Map<String, ?> properties);

    /**
     * @return the value serialized to a stream, or null when it is not set
     */
    InputStream getPropertyAsStream(GetCommand command);

    /**
     * Stores the value read from the stream of its serialized form.
     */
    void setPropertyAsStream(Scope scope, String name, PropertyType type, InputStream stream);

    void removeProperty(Scope scope, String name);

    void removeProperty(String name);

    void removeProperties(Scope scope, Set<String> names);

    void removeProperties(Set<String> names);

    /**
     * Removes every property of every scope.
     */
    void clear();

    /**
     * @return names starting with the prefix (every name for null) visible from the scope
     */
    Set<String> listProperties(Scope scope, String namePrefix);

    Set<String> listProperties(ListCommand command);

    Set<String> listProperties(String namePrefix);

    Set<String> listStringProperties(String namePrefix);

    /**
     * Hands one winning value per name of each of the command's scopes to its processor.
     */
    void iterateScopes(IterateCommand command);

    /**
     * Hands every stored value of every scope to the processor.
     */
    void iterateAll(PropertyCallbackProcessor processor);

    /**
     * @return every stored value of every scope as records
     */
    Iterable<ConfigurationRecord> getIterable();

    /**
     * @return one winning value per name of each of the command's scopes as records
     */
    Iterable<ConfigurationRecord> getIterableScopes(IterateCommand command);
}
