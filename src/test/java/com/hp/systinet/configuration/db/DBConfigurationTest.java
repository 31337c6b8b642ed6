/*
 * Exercises the database-backed configuration store and the layers stacked on it, each test
 * against a fresh in-memory H2 database. Every test starts from the setUp fixture: a scope factory
 * whose default domain sales has parent company, a user scope for ann in sales, and a store whose
 * revisions are booked by a sequence booker over the same database. Tests write through the store
 * or a wrapping layer, then assert what reads, listings, iterations, revisions and counters
 * return, which pins down how user, domain and parent-domain scopes fall back. The Ehcache manager
 * singleton and the static booker holder are process-wide state that the tests reset or overwrite.
 */
package com.hp.systinet.configuration.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.ConfigurationWrapper;
import com.hp.systinet.configuration.PropertyInfo;
import com.hp.systinet.configuration.PropertyType;
import com.hp.systinet.configuration.ScopeFactory;
import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.command.IterateCommand;
import com.hp.systinet.configuration.command.ListCommand;
import com.hp.systinet.configuration.iterate.ConfigurationRecord;
import com.hp.systinet.configuration.iterate.PropertyCallbackProcessor;
import com.hp.systinet.configuration.pe.EncryptedDBConfiguration;
import com.hp.systinet.configuration.scope.ConfigurationScope;
import com.hp.systinet.configuration.scope.Scope;
import com.hp.systinet.configuration.strategy.ScopeFallbackStrategy;
import com.hp.systinet.configuration.util.BinaryValueHolderImpl;
import com.systinet.utils.rdbms.core.SequenceBooker;
import com.systinet.utils.rdbms.core.SequenceBookerHolder;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.jdbc.support.lob.OracleLobHandler;

/**
 * The jobs of the configuration layers, wired as ConfigurationExample wires them.
 */
public class DBConfigurationTest {

    /**
     * Binary value, compared by content with assertArrayEquals because arrays have no value
     * equality.
     */
    private static final byte[] BYTES = {1, 2, 3};

    private EmbeddedDatabase db;
    private ScopeFactory scopes;
    private DBConfigurationImpl store;
    private ConfigurationScope company;
    private ConfigurationScope sales;
    private ConfigurationScope ann;

    @Before
    public void setUp() throws Exception {
        // A unique name gives each test its own database, so rows written in one test never show
        // up in the next; the script creates the configuration tables.
        db = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true)
                .addScript("systemConfiguration.sql").build();
        // Must be registered before any write, since the store books a revision for each one; one
        // test unregisters it, and setUp registers a new booker before the next test.
        SequenceBookerHolder.setSequenceBooker(new SequenceBooker(db));
        scopes = new ScopeFactory();
        scopes.setDefaultDomain("sales");
        // Domain sales falls back to company, so a name stored only at company can still be read
        // from sales or from ann.
        scopes.setParentDomains(Collections.singletonMap("sales", "company"));
        company = scopes.getDomainScope("company");
        sales = scopes.getDomainScope("sales");
        // Ann's user scope under sales; the scope of ann under company, used in one test, is a
        // separate scope with its own rows.
        ann = scopes.getUserScope("ann", "sales");
        store = newStore();
    }

    @After
    public void tearDown() {
        db.shutdown();
    }

    /**
     * The order matters: afterPropertiesSet runs after the data source and the dbType property
     * name are set, and the LOB-handler test shows it chooses its handler from the value stored
     * under dbType at that moment.
     */
    private DBConfigurationImpl newStore() throws Exception {
        DBConfigurationImpl result = new DBConfigurationImpl(scopes);
        result.setDataSource(db);
        result.setDbTypeProperty("dbType");
        result.afterPropertiesSet();
        return result;
    }

    /**
     * Reads one name under an explicit fallback strategy rather than the command's default.
     */
    private Object get(Scope scope, String name, ScopeFallbackStrategy strategy) {
        GetCommand command = new GetCommand(scope, name);
        command.setScopeFallbackStrategy(strategy);
        return store.getProperty(command);
    }

    @Test
    public void storesAndReadsStringsBytesAndObjects() {
        store.setProperty(company, "s", "text");
        store.setProperty(company, "b", BYTES);
        store.setProperty(company, "o", new ArrayList<String>(Arrays.asList("x", "y")));
        store.setProperty("current", "first");
        // The second write to the same name in the same scope replaces the first; unscoped calls
        // go to the default domain sales, so company holds no "current".
        store.setProperty("current", "second");

        assertEquals("text", store.getProperty(company, "s"));
        assertArrayEquals(BYTES, (byte[]) store.getProperty(company, "b"));
        assertEquals(Arrays.asList("x", "y"), store.getProperty(company, "o"));
        assertEquals("second", store.getProperty(sales, "current"));
        assertEquals("second", store.getProperty("current"));
        assertNull(store.getProperty(company, "current"));
    }

    @Test
    public void fallsBackByEachStrategyAndIterationAgrees() {
        store.setProperty(company, "a", "company-shared");
        store.setProperty(scopes.getUserScope("ann", "company"), "a", "company-ann");
        store.setProperty(sales, "a", "sales-shared");
        store.setProperty(company, "b", "parent");
        store.setProperty(sales, "c", "shared");
        store.setProperty(ann, "c", "mine");

        // Expected winners for ann: DOMAIN_USER and SINGLE_SCOPE give sales' value of a, while
        // USER_DOMAIN gives the row of user ann under company; only DOMAIN_USER reaches b in
        // parent company, and ann's own c beats sales' c.
        assertEquals("sales-shared", get(ann, "a", ScopeFallbackStrategy.DOMAIN_USER));
        assertEquals("company-ann", get(ann, "a", ScopeFallbackStrategy.USER_DOMAIN));
        assertEquals("sales-shared", get(ann, "a", ScopeFallbackStrategy.SINGLE_SCOPE));
        assertEquals("parent", get(ann, "b", ScopeFallbackStrategy.DOMAIN_USER));
        assertNull(get(ann, "b", ScopeFallbackStrategy.SINGLE_SCOPE));
        assertEquals("mine", get(ann, "c", ScopeFallbackStrategy.DOMAIN_USER));
        assertEquals("shared", get(sales, "c", ScopeFallbackStrategy.DOMAIN_USER));

        // Iterating ann's scope under each strategy must report each name at most once, with the
        // same value a single get returns under that strategy.
        for (ScopeFallbackStrategy strategy : ScopeFallbackStrategy.values()) {
            final Map<String, Object> seen = new HashMap<String, Object>();
            IterateCommand command = new IterateCommand(Collections.singleton(ann), new PropertyCallbackProcessor() {
                public void onProperty(Scope scope, String name, Object value) {
                    // put returns the earlier value, so a second callback for the same name fails
                    // this assertion.
                    assertNull(seen.put(name, value));
                }
            });
            command.setScopeFallbackStrategy(strategy);
            store.iterateScopes(command);
            for (String name : Arrays.asList("a", "b", "c")) {
                // The message names the strategy and the name; a name hidden by a strategy
                // compares null with null.
                assertEquals(strategy + " " + name, get(ann, name, strategy), seen.get(name));
            }
        }
    }

    @Test
    public void propertyInfoCarriesTypeAndSharedRevision() {
        // Written on its own, so it gets an earlier revision than the batch below.
        store.setProperty("first", "1");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("m.s", "2");
        map.put("m.b", BYTES);
        // Both map entries are written by one call, and the assertions expect them to share one
        // revision newer than that of "first".
        store.setProperties(map);

        PropertyInfo first = store.getPropertyInfo(new GetCommand(sales, "first"));
        PropertyInfo s = store.getPropertyInfo(new GetCommand(sales, "m.s"));
        PropertyInfo b = store.getPropertyInfo(new GetCommand(sales, "m.b"));
        assertEquals("2", s.getValue());
        assertEquals(PropertyType.STRING, s.getType());
        assertEquals(PropertyType.BINARY, b.getType());
        assertEquals(s.getRevision(), b.getRevision());
        assertTrue(s.getRevision() > first.getRevision());
        // An unknown name gives null info rather than an exception.
        assertNull(store.getPropertyInfo(new GetCommand(sales, "none")));
    }

    @Test
    public void removesOneSomeAndAll() {
        store.setProperty(company, "n", "parent");
        store.setProperty(sales, "n", "child");
        store.setProperty(sales, "m", "1");
        store.setProperty(sales, "k", "2");

        // Removing sales' row uncovers company's row through parent fallback.
        store.removeProperty(sales, "n");
        assertEquals("parent", store.getProperty(sales, "n"));
        store.removeProperties(new HashSet<String>(Arrays.asList("m", "k")));
        assertNull(store.getProperty("m"));
        assertNull(store.getProperty("k"));
        // clear also removes rows of other scopes, here company.
        store.clear();
        assertNull(store.getProperty(company, "n"));
    }

    @Test
    public void listsByPrefixStringsOnlyAndFromRevision() {
        store.setProperty(company, "app.a", "a");
        store.setProperty("app.b", BYTES);
        store.setProperty("other", "o");
        // Revision of app.b, the last of the app. names written.
        Long revision = store.getPropertyInfo(new GetCommand(sales, "app.b")).getRevision();

        // app.a lives only at company yet is listed from the default scope sales, so listing
        // follows parent fallback.
        assertEquals(new HashSet<String>(Arrays.asList("app.a", "app.b")), store.listProperties("app."));
        // The binary app.b is left out of the string-only listing.
        assertEquals(Collections.singleton("app.a"), store.listStringProperties("app."));
        // A null prefix lists every name visible from sales: app.a, app.b and other.
        assertEquals(3, store.listProperties(sales, null).size());
        ListCommand command = new ListCommand(sales, "app.");
        command.setFromRevision(revision);
        // From app.b's revision only app.b qualifies, so rows at the given revision are included
        // and the older app.a is not.
        assertEquals(Collections.singleton("app.b"), store.listProperties(command));
    }

    @Test
    public void exportsEveryRowOrOneWinnerPerName() {
        store.setProperty(company, "n", "parent");
        store.setProperty(sales, "n", "child");
        store.setProperty(sales, "b", BYTES);

        final List<Object> values = new ArrayList<Object>();
        // iterateAll visits every stored row in every scope: company's n, sales' n and sales' b,
        // three values in all.
        store.iterateAll(new PropertyCallbackProcessor() {
            public void onProperty(Scope scope, String name, Object value) {
                values.add(value);
            }
        });
        assertEquals(3, values.size());
        assertTrue(values.contains("parent") && values.contains("child"));

        int count = 0;
        for (ConfigurationRecord record : store.getIterable()) {
            // Records from getIterable carry the binary value itself, never the holder object.
            assertTrue(!(record.getValue() instanceof BinaryValueHolderImpl));
            count++;
        }
        assertEquals(3, count);

        Map<String, Object> winners = new HashMap<String, Object>();
        // Iterating from sales yields one record per name, the fallback winner; the processor is
        // null because records are pulled through the iterator.
        for (ConfigurationRecord record : store.getIterableScopes(new IterateCommand(Collections.singleton(sales), null))) {
            assertNull(winners.put(record.getName(), record.getValue()));
        }
        assertEquals("child", winners.get("n"));
        assertArrayEquals(BYTES, (byte[]) winners.get("b"));
    }

    @Test
    public void streamsSerializedValueAndBack() {
        store.setProperty(sales, "o", new ArrayList<String>(Arrays.asList("x")));
        store.setProperty(sales, "s", "text");

        // The stream of a serialized object, written back with type SERIALIZABLE, reads as an
        // equal object; a string stream with type STRING reads as the same string.
        store.setPropertyAsStream(sales, "o2", PropertyType.SERIALIZABLE, store.getPropertyAsStream(new GetCommand(sales, "o")));
        store.setPropertyAsStream(sales, "s2", PropertyType.STRING, store.getPropertyAsStream(new GetCommand(sales, "s")));
        assertEquals(Arrays.asList("x"), store.getProperty(sales, "o2"));
        assertEquals("text", store.getProperty(sales, "s2"));
        // A missing name gives a null stream.
        assertNull(store.getPropertyAsStream(new GetCommand(sales, "none")));
    }

    @Test
    public void choosesLobHandlerFromDbTypeProperty() throws Exception {
        // The handler is a private field, so the test reads it by reflection.
        Field lobHandler = DBConfigurationImpl.class.getDeclaredField("lobHandler");
        lobHandler.setAccessible(true);
        assertTrue(!(lobHandler.get(store) instanceof OracleLobHandler));

        store.setProperty("dbType", "Oracle");
        // Only a store initialised after dbType holds Oracle picks OracleLobHandler.
        assertTrue(lobHandler.get(newStore()) instanceof OracleLobHandler);
    }

    @Test
    public void failsWithLocalisedMessageWithoutSequenceBooker() throws Exception {
        // With no booker the holder throws, and the store is expected to report that as a
        // ConfigurationException with its own message naming the property.
        SequenceBookerHolder.setSequenceBooker(null);
        try {
            newStore().setProperty("x", "1");
            fail();
        } catch (ConfigurationException e) {
            assertEquals("Cannot book a revision to write x: no sequence booker.", e.getMessage());
        }
        // The failed write leaves no row behind for the fixture's store to read.
        assertNull(store.getProperty("x"));
    }

    @Test
    public void rejectsBadNamesAndCommands() {
        // Each call must throw IllegalArgumentException: an empty name on read or write, a command
        // with no scope, or a Scope implementation the store does not know.
        for (Runnable call : Arrays.<Runnable>asList(
                () -> store.getProperty(""),
                () -> store.setProperty(sales, "", "1"),
                () -> store.getProperty(new GetCommand(null, "x")),
                () -> store.listProperties(new ListCommand(null, "x")),
                () -> store.getProperty(new Scope() { }, "x"))) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }

    @Test
    public void cachedConfigurationCountsAndEvicts() {
        // CacheManager.create returns the process-wide singleton, so any "test" cache left by an
        // earlier run is removed first; the cache holds 100 entries in memory, with no disk
        // overflow and no expiry.
        CacheManager cacheManager = CacheManager.create();
        cacheManager.removeCache("test");
        Cache cache = new Cache("test", 100, false, true, 0, 0);
        cacheManager.addCache(cache);
        DBCachedConfiguration cached = new DBCachedConfiguration(scopes);
        cached.setConfiguration(store);
        cached.setCache(cache);

        // Trace: n misses and is cached; the store-level write bypasses the cache, so the next
        // read is a hit still showing 1; missing misses, then hits as a cached absence, giving 2
        // hits and 2 misses.
        store.setProperty("n", "1");
        assertEquals("1", cached.getProperty("n"));
        store.setProperty("n", "2");
        assertEquals("1", cached.getProperty("n"));
        assertNull(cached.getProperty("missing"));
        assertNull(cached.getProperty("missing"));
        assertEquals("2", cached.getProperty(DBCachedConfiguration.CACHE_HIT_COUNT_PROPERTY));
        assertEquals("2", cached.getProperty(DBCachedConfiguration.CACHE_MISS_COUNT_PROPERTY));

        // After this call the cached read must show the store's newer value 2, so the test expects
        // it to drop the stale entry.
        cached.getJdbcTemplate();
        assertEquals("2", cached.getProperty("n"));
        // Writes and removals through the cached layer must update what it serves next.
        cached.setProperty("n", "3");
        assertEquals("3", cached.getProperty("n"));
        cached.removeProperty("n");
        assertNull(cached.getProperty("n"));

        // The stream's content is kept as bytes: two cached reads and a direct store read all
        // return the same array content.
        cached.setProperty("stream", new ByteArrayInputStream(BYTES));
        assertArrayEquals(BYTES, (byte[]) cached.getProperty("stream"));
        assertArrayEquals(BYTES, (byte[]) cached.getProperty("stream"));
        assertArrayEquals(BYTES, (byte[]) store.getProperty("stream"));

        // a read landing between the eviction and the store removal must not cache the old value
        final DBCachedConfiguration racing = new DBCachedConfiguration(scopes);
        // Shares the cache with the first layer.
        racing.setCache(cache);
        // Delegates to the store, but a removal first starts a reader and waits for it, so that
        // read falls after the eviction and before the row is deleted.
        racing.setConfiguration(new ConfigurationWrapper() {
            {
                setConfiguration(store);
            }

            @Override
            public void removeProperty(Scope scope, String name) {
                Thread reader = new Thread(() -> racing.getProperty(scope, name));
                reader.start();
                // If the reader does not finish, the removal still goes ahead after 500 ms instead
                // of hanging.
                Uninterruptibles.joinUninterruptibly(reader, 500, TimeUnit.MILLISECONDS);
                super.removeProperty(scope, name);
            }
        });
        racing.setProperty("n", "4");
        racing.removeProperty("n");
        // Had the reader's old value 4 been cached, this read would return it.
        assertNull(racing.getProperty("n"));
    }

    @Test
    public void propertiesViewReadsStringsOfCurrentScope() {
        store.setProperty("greeting", "hello");
        store.setProperty(ann, "greeting", "hi ann");
        // The view reads the store through the scope factory's current scope.
        PropertiesDBReader reader = new PropertiesDBReader();
        reader.setCfg(store);
        reader.setScopes(scopes);

        // With no current scope set, the read resolves to the value written in the default domain
        // sales.
        assertEquals("hello", reader.getProperties().getProperty("greeting"));
        assertNull(reader.getProperties().getProperty("missing"));
        scopes.setCurrentScope(ann);
        try {
            assertEquals("hi ann", reader.getProperties().getProperty("greeting"));
        } finally {
            // Restored in finally so that a failed assertion still leaves the current scope unset.
            scopes.setCurrentScope(null);
        }
    }

    @Test
    public void encryptedConfigurationStoresCipherText() {
        EncryptedDBConfiguration encrypted = new EncryptedDBConfiguration();
        encrypted.setConfiguration(store);
        encrypted.setKey("key");

        // Reads through the layer decrypt, while the plain store holds a different string for the
        // same name.
        encrypted.setProperty("password", "s3cret");
        assertEquals("s3cret", encrypted.getProperty("password"));
        assertEquals("s3cret", encrypted.getPropertyInfo(new GetCommand(sales, "password")).getValue());
        assertNotEquals("s3cret", store.getProperty("password"));
        // The layer hands out the wrapped store's scope factory and JDBC template unchanged.
        assertSame(scopes, encrypted.getScopeFactory());
        assertSame(store.getJdbcTemplate(), encrypted.getJdbcTemplate());
    }
}
