/*
 * Runs the configuration stack once from end to end: an H2 database built from the schema script,
 * a sequence booker registered statically, and a scope factory with sales as default domain under
 * parent company. The database store, a cache over it, an encryption layer over the cache and a
 * Properties view are then stacked, each handed the one below, so writes through the encrypted
 * layer pass the cache on their way to the store. The printed lines show parent-domain fallback,
 * the cache counters, the stored text next to the decrypted value, and the view's read.
 */
package com.hp.systinet.configuration.example;

import com.hp.systinet.configuration.ScopeFactory;
import com.hp.systinet.configuration.db.DBCachedConfiguration;
import com.hp.systinet.configuration.db.DBConfigurationImpl;
import com.hp.systinet.configuration.db.PropertiesDBReader;
import com.hp.systinet.configuration.pe.EncryptedDBConfiguration;
import com.systinet.utils.rdbms.core.SequenceBooker;
import com.systinet.utils.rdbms.core.SequenceBookerHolder;

import java.util.Collections;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * Plays the library's caller: wires the configuration layers over an in-memory H2 database
 * created from the project's schema file, writes a few values and prints them read back.
 */
public class ConfigurationExample {

    public static void main(String[] args) throws Exception {
        EmbeddedDatabase db = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).addScript("systemConfiguration.sql").build();
        // Registered before the first write, since the store books a revision for each one.
        SequenceBookerHolder.setSequenceBooker(new SequenceBooker(db));

        ScopeFactory scopes = new ScopeFactory();
        scopes.setDefaultDomain("sales");
        scopes.setParentDomains(Collections.singletonMap("sales", "company"));

        DBConfigurationImpl store = new DBConfigurationImpl(scopes);
        store.setDataSource(db);
        store.setDbTypeProperty("dbType");
        store.afterPropertiesSet();
        // Written only in the parent domain company and read from the default scope sales, which
        // shows the fallback.
        store.setProperty(scopes.getDomainScope("company"), "mail.host", "mail.company.test");
        store.setProperty("greeting", "Hello from sales");
        System.out.println("store: mail.host (from parent domain company) = " + store.getProperty("mail.host"));

        CacheManager cacheManager = CacheManager.create();
        Cache cache = new Cache("configuration", 1000, false, true, 0, 0);
        cacheManager.addCache(cache);
        DBCachedConfiguration cached = new DBCachedConfiguration(scopes);
        cached.setConfiguration(store);
        cached.setCache(cache);
        // The first read misses and the next two hit, so the counters printed next should read 2
        // hits and 1 miss.
        for (int i = 0; i < 3; i++) {
            System.out.println("cached: greeting = " + cached.getProperty("greeting"));
        }
        System.out.println("cached: hits = " + cached.getProperty(DBCachedConfiguration.CACHE_HIT_COUNT_PROPERTY)
                + ", misses = " + cached.getProperty(DBCachedConfiguration.CACHE_MISS_COUNT_PROPERTY));

        EncryptedDBConfiguration encrypted = new EncryptedDBConfiguration();
        // Wraps the cache rather than the store, so the encrypted text goes through the cache
        // layer.
        encrypted.setConfiguration(cached);
        encrypted.setKey("example key");
        encrypted.setProperty("db.password", "s3cret");
        System.out.println("encrypted: db.password = " + encrypted.getProperty("db.password")
                + ", as stored = " + store.getProperty("db.password"));

        PropertiesDBReader reader = new PropertiesDBReader();
        // The view reads through the cache, using the current scope of the same factory.
        reader.setCfg(cached);
        reader.setScopes(scopes);
        System.out.println("properties: greeting = " + reader.getProperties().getProperty("greeting"));

        cacheManager.shutdown();
        db.shutdown();
    }
}
