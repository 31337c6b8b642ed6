package com.hp.systinet.configuration.db;

import com.hp.systinet.configuration.Configuration;
import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.ConfigurationWrapper;
import com.hp.systinet.configuration.PropertyInfo;
import com.hp.systinet.configuration.ScopeFactory;
import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.scope.Scope;
import com.hp.systinet.configuration.util.ConfigurationUtils;
import com.hp.systinet.configuration.util.InputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang.Validate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Configuration backed by data base with memory cache.
 * Values read or set through this class are stored in the cache;
 * {@link #getJdbcTemplate()} clears the cache.
 */
public class DBCachedConfiguration extends ConfigurationWrapper implements DBConfiguration {

    /**
     * Holder for null value.
     */
    private static enum NullMarker {
            /**
             * Stored in place of a null value so that a cached null can be told apart from a scope
             * that has not been cached yet.
             */
            NULL_VALUE
    }

    /**
     * Holder for value in cache.
     */
    private static class CacheValue {
        /**
         * Holds either one scope/value pair or, once a second scope is cached for the same name,
         * the map alone; the pair fields are nulled when the map takes over.
         */
        private Scope scope;
        private Object value;
        private Map<Scope, Object> scopedValues;

        private CacheValue(Scope scope, Object value) {
            this.scope = scope;
            if (value == null) {
                value = NullMarker.NULL_VALUE;
            }
            this.value = value;
        }

        public void addValue(Scope scope, Object value) {
            if (value == null) {
                value = NullMarker.NULL_VALUE;
            }
            if (scopedValues != null) {
                scopedValues.put(scope, value);
            } else {
                // Same scope overwrites in place; a different scope moves both entries into the
                // map.
                if (this.scope.equals(scope)) {
                    this.value = value;
                } else {
                    scopedValues = new HashMap<Scope, Object>();
                    scopedValues.put(this.scope, this.value);
                    scopedValues.put(scope, value);
                    this.scope = null;
                    this.value = null;
                }
            }
        }

        /**
         * Returns null when the scope has not been cached; callers treat that as a miss, never as
         * a null value.
         */
        public Object getValue(Scope scope) {
            if (scopedValues != null) {
                return scopedValues.get(scope);
            } else {
                return ((scope.equals(this.scope)) ? value : null);
            }
        }
    }

    /**
     * Any name with this prefix is answered from the counters and never read from or stored in the
     * configuration.
     */
    public static final String INFO_PREFIX = "info.configuration.cache.";
    public static final String CACHE_HIT_COUNT_PROPERTY = INFO_PREFIX + "hit.count";
    public static final String CACHE_MISS_COUNT_PROPERTY = INFO_PREFIX + "miss.count";

    private Cache cache;
    private ScopeFactory scopeFactory;
    /**
     * Plain int counters; they wrap to negative past Integer.MAX_VALUE.
     */
    private int hitCount;
    private int missCount;

    public void setConfiguration(Configuration aConfiguration) {
        super.setConfiguration(aConfiguration);
    }

    public void setCache(Cache aCache) {
        this.cache = aCache;
    }

    public DBCachedConfiguration(ScopeFactory aScopeFactory) {
        // Used by the overloads without a scope to pick the current scope.
        this.scopeFactory = aScopeFactory;
    }


    public synchronized <T> T getProperty(GetCommand command) {
        ConfigurationUtils.validateCommand(command);
        String propertyName = command.getName();
        Scope scope = command.getScope();

        // cache statistics are answered directly, without touching the cache
        if (propertyName.startsWith(INFO_PREFIX)) {            
            return (T) cacheInfo(propertyName);
        }

        // Entries are keyed by property name only; the scope is resolved inside CacheValue.
        Element valueElement = cache.get(propertyName);
        CacheValue cacheValue = (valueElement == null) ? null : (CacheValue) valueElement.getObjectValue();

        if (cacheValue != null) {
            Object cached = cacheValue.getValue(scope);
            if (cached != null) {
                // marker stands for a cached null value
                if (cached == NullMarker.NULL_VALUE) {
                    cached = null;
                }

                hitCount++;

                // PropertyInfo in cache
                if (cached instanceof PropertyInfo) {
                    Object data = ((PropertyInfo) cached).getValue();
                    return (T) unwrapStream(data);
                }
                // load raw bvalue from cache
                else {
                    return (T) unwrapStream(cached);
                }
            }
        }

        // value is not in cache
        missCount++;

        // A null result is cached too, through the marker, so a missing property is not read from
        // the store again for this scope.
        PropertyInfo value = configuration.getPropertyInfo(new GetCommand(scope, propertyName));

        // null does not have value to wrap
        Object propertyValue = null;
        
        if (value != null) {
            propertyValue = value.getValue();
            // bvalue in InputStream needs to be wrapped for multiple access
            if (propertyValue != null && InputStream.class.isAssignableFrom(propertyValue.getClass())) {
                // A stream can be read only once; the wrapper keeps its bytes so every later read
                // returns the same data.
                value.setValue(wrapStream(propertyName, propertyValue));
            }
        }

        if (cacheValue != null) {
            // Mutates the CacheValue already held by the element, so the element is reused for the
            // put below.
            cacheValue.addValue(scope, value);
        } else {
            cacheValue = new CacheValue(scope, value);
            valueElement = new Element(propertyName, cacheValue);
        }

        // must be inserted [back] into cache
        cache.put(valueElement);

        // value == null
        if (value == null) {
            return null;
        }

        return (T) unwrapStream(value.getValue());
    }

    public <T> T getProperty(String propertyName) {
        return getProperty(new GetCommand(scopeFactory.getCurrentScope(), propertyName));
    }

    public <T> T getProperty(Scope aScope, String aProperty) {
        return getProperty(new GetCommand(aScope, aProperty));
    }


    public void setProperty(Scope aScope, String aName, Object value) {

        Object wrapped = value;
        Validate.notNull(value, "value=null");
        Validate.notNull(aName, "name=null");
        Validate.notNull(aScope, "scope=null");

        ConfigurationUtils.validatePropertyName(aName);

        // The store receives the raw bytes while the cache keeps the wrapper; reads unwrap it back
        // to the bytes.
        if (InputStream.class.isAssignableFrom(value.getClass())) {
            InputStreamWrapper wrapper = wrapStream(aName, value);
            value = wrapper.getData();
            wrapped = wrapper; // put the wrapped value into cache
        }

        synchronized (this) {
            // set value into configuration
            configuration.setProperty(aScope, aName, value);

            // override any cache values, if value is set
            PropertyInfo propertyInfo = getPropertyInfo(new GetCommand(aScope, aName));
            // The info is read back from the store, then given the wrapper so the cached entry
            // matches what reads return.
            propertyInfo.setValue(wrapped);

            // A fresh CacheValue replaces the whole entry, dropping values cached for other
            // scopes; they reload on their next read.
            cache.put(new Element(aName, new CacheValue(aScope, propertyInfo)));
        }
    }

    public void setProperty(String aProperty, Object aBvalue) {
        setProperty(scopeFactory.getCurrentScope(), aProperty, aBvalue);
    }

    public synchronized void setProperties(Scope aScope, Map<String, ?> propertiesMap) {
        configuration.setProperties(aScope, propertiesMap);
        for (Map.Entry<String, ?> oneProp : propertiesMap.entrySet()) {
            // Evicts the name for every scope, not only aScope.
            cache.remove(oneProp.getKey());
        }
    }


    public void setProperties(Map<String, ?> propertiesMap) {
        setProperties(scopeFactory.getCurrentScope(), propertiesMap);
    }


    public void removeProperty(Scope aScope, String aProperty) {
        synchronized (this) {
            // Evicts the name for every scope before the store is changed.
            cache.remove(aProperty);
            configuration.removeProperty(aScope, aProperty);
        }
    }

    public void removeProperty(String propertyName) {
        removeProperty(scopeFactory.getCurrentScope(), propertyName);
    }

    public void removeProperties(Scope aScope, Set<String> propertiesNames) {
        synchronized (this) {
            for (String oneProp : propertiesNames) {
                cache.remove(oneProp);
            }
            configuration.removeProperties(aScope, propertiesNames);
        }
    }


    public void removeProperties(Set<String> propertiesNames) {
        removeProperties(scopeFactory.getCurrentScope(), propertiesNames);
    }

    public void clear() {
        synchronized (this) {
            this.cache.removeAll();
            this.configuration.clear();
        }
    }

    /**
     * Gets Scope factory.
     *
     * @return scope factory.
     */
    public ScopeFactory getScopeFactory() {
        // Requires the wrapped configuration to be a DBConfigurationImpl; any other type fails
        // with ClassCastException. This factory is not the one passed to the constructor.
        return ((DBConfigurationImpl) configuration).getScopeFactory();
    }

    /**
     * Wrapping InputStream in byte[] for multiple access
     *
     * @param name property name
     * @param value stream to wrap
     * @return wrapped value
     */
    private static InputStreamWrapper wrapStream(String name, Object value) {
        try {
            return new InputStreamWrapper((InputStream) value);
        } catch (IOException e) {
            // The property name is carried into the error so the failing value can be identified.
            throw new ConfigurationException(new L10nConfigurationDB("configuration.db.error-setting-bvalue", name), e);
        }
    }

    /**
     * Returns value if is not wrapped, else returns wrapper raw data.
     * If null is given as aValue, null result is returned.
     *
     * @param aValue value to unwrap
     * @return unwrapped value
     */
    private static Object unwrapStream(Object aValue) {
        // Null and non-wrapper values pass through unchanged.
        return (aValue == null || !(aValue instanceof InputStreamWrapper))
                ? aValue
                : ((InputStreamWrapper) aValue).getData();
    }

    private String cacheInfo(String aProp) {
        if (CACHE_HIT_COUNT_PROPERTY.equals(aProp)) {
            return Integer.toString(hitCount);
        } else if (CACHE_MISS_COUNT_PROPERTY.equals(aProp)) {
            return Integer.toString(missCount);
        }
        // Reached for a prefixed name other than the two counter names.
        return null;
    }



    /**
     * Gets spring JDBC template associated with this configuration.
     * The cache is cleared first.
     *
     * @return jdbc template
     */
    public JdbcTemplate getJdbcTemplate() {
        // Cache is cleared so writes made through the template can be read.
        this.cache.removeAll();
        return ((DBConfigurationImpl) configuration).getJdbcTemplate();
    }
}
