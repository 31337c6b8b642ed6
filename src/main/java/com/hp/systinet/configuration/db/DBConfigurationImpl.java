/*
 * Stores configuration properties in one systemConfiguration table, with one row per name, owner
 * and domain. Text values go in sValue and serialized binary values go in bValue and bType. Reads
 * query every row visible from a scope: the scope's domain, its parent domains, the shared
 * non-user owner and the scope's own owner. They then keep the most specific row for each name.
 * Writes take a revision number from a database sequence and run an UPDATE, falling back to an
 * INSERT when no row matched. initDao reads the database type through the same lookup path to
 * choose the LOB handler, so the data source must be configured before initDao runs.
 */
package com.hp.systinet.configuration.db;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.hp.systinet.configuration.ConfigurationException;
import com.hp.systinet.configuration.PropertyInfo;
import com.hp.systinet.configuration.PropertyType;
import com.hp.systinet.configuration.ScopeFactory;
import com.hp.systinet.configuration.command.GetCommand;
import com.hp.systinet.configuration.command.IterateCommand;
import com.hp.systinet.configuration.command.ListCommand;
import com.hp.systinet.configuration.iterate.ConfigurationRecord;
import com.hp.systinet.configuration.iterate.PropertyCallbackProcessor;
import com.hp.systinet.configuration.scope.ConfigurationScope;
import com.hp.systinet.configuration.scope.Scope;
import com.hp.systinet.configuration.scope.ScopeDimension;
import com.hp.systinet.configuration.strategy.ScopeFallbackStrategy;
import com.hp.systinet.configuration.util.BinaryValueHolderImpl;
import com.hp.systinet.configuration.util.BinaryValueSupport;
import com.hp.systinet.configuration.util.ConfigurationUtils;
import com.hp.systinet.lang.Pair;
import com.systinet.utils.rdbms.RdbmsCoreException;
import com.systinet.utils.rdbms.core.SequenceBooker;
import com.systinet.utils.rdbms.core.SequenceBookerHolder;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.jdbc.support.lob.OracleLobHandler;

/**
 * Parameterized statements go through the NamedParameterJdbcTemplate from the Spring superclass;
 * whole-table statements use the plain JdbcTemplate.
 */
public class DBConfigurationImpl extends NamedParameterJdbcDaoSupport implements DBConfiguration {

    /**
     * Used only for new rows in scopes without an owner; the ownerName column is left out of the
     * column list.
     */
    private static final String INSERT_OWNERLESS = "INSERT INTO systemConfiguration (" +
            "name, domain,  sValue, bValue, bType, revision) VALUES (:name, :domain, :sValue, :bValue, :bType, :revision)";

    /**
     * Returns every row visible from a scope; iterateScope then reduces these to one row per name.
     */
    private static final String EXPORT_SCOPE = "SELECT name, ownerName, domain, sValue, bValue, bType " +
            "FROM systemConfiguration WHERE ownerName IN (:ownerName) AND domain IN (:domain) ORDER BY ownerName, name";

    /**
     * Can return several rows for one name, one per matching domain and owner pair; getPropertyRow
     * ranks them and keeps the first.
     */
    private static final String GET_PROPERTY = "SELECT ownerName, domain, sValue, bValue, bType, revision FROM systemConfiguration WHERE " +
            "domain IN (:domain) AND ownerName IN (:ownerName) AND name = :name ";

    private static final String INSERT_WITH_OWNER = "INSERT INTO systemConfiguration (" +
            "name, ownerName, domain,  sValue, bValue, bType, revision) VALUES (:name, :ownerName, :domain, :sValue, :bValue, :bType, :revision)";

    /**
     * namePrefix is bound as the caller's prefix followed by "%", so a null prefix lists every
     * name.
     */
    private static final String LIST_PROPERTIES = "SELECT DISTINCT name FROM systemConfiguration " +
            "WHERE ownerName IN (:ownerName) AND domain IN (:domain) AND name LIKE :namePrefix";


    /**
     * A null bType or the text 'txt' marks a string property, so binary properties are left out.
     */
    private static final String LIST_STRING_PROPERTIES = "SELECT DISTINCT name FROM systemConfiguration " +
            "WHERE ownerName IN (:ownerName) AND domain IN (:domain) AND name LIKE :namePrefix AND ( bType is null OR  bType = 'txt' ) ";

    /**
     * Appended to either list query; rows whose revision equals the given one are included.
     */
    private static final String LIST_FROM_REVISION_ADDITION = " AND revision >= :revision ";

    private static final String REMOVE_PROPERTY = "DELETE FROM systemConfiguration WHERE domain = :domain AND ownerName = :ownerName AND name = :name";

    /**
     * Matches one exact name, owner and domain; when it updates zero rows, setPropertyInternal
     * falls back to an insert.
     */
    private static final String SET_PROPERTY = "UPDATE systemConfiguration SET " +
            "sValue = :sValue, bValue = :bValue, bType = :bType, revision = :revision " +
            "WHERE name= :name AND ownerName = :ownerName AND domain = :domain ";

    private static final String EXPORT_ALL_PROPERTIES = "SELECT name, ownerName, domain, " +
            "sValue, bValue, bType FROM systemConfiguration";

    private static final String CLEAR_STMT = "DELETE FROM systemConfiguration";

    /**
     * Name of the sequence that issues revision numbers in increaseRevisionNumber.
     */
    static private final String CFG_SEQUENCE_NAME = "systemConfiguration";

    static private final String ORACLE_DB_TYPE = "oracle";

    //all, definition for non-user properties
    private static final String NON_USER = "<all>";

    private static final String NAME_COLUMN = "name";

    private static final String OWNER_COLUMN = "ownerName";

    private static final String DOMAIN_COLUMN = "domain";

    private static final String SVALUE_COLUMN = "sValue";

    private static final String BVALUE_COLUMN = "bValue";

    private static final String BTYPE_COLUMN = "bType";

    private static final String REVISION_COLUMN = "revision";

    private ScopeFactory scopeFactory;

    /**
     * This holds the name of the property that initDao reads, not the database type itself; by
     * default the property named "oracle" is looked up.
     */
    private String dbTypeProperty = ORACLE_DB_TYPE;

    /**
     * Both row mappers read bValue through this handler, so replacing it in initDao changes how
     * BLOBs are read.
     */
    private LobHandler lobHandler = new DefaultLobHandler();

    /**
     * Maps each scope dimension to the table column that stores it; filled by the static block at
     * the end of the class.
     */
    private static Map<ScopeDimension, String> columnMapping;



    /**
     * Constructs instance of DbConfigurationImpl.
     *
     * @param scopeFactory scope factory
     */
    public DBConfigurationImpl(ScopeFactory scopeFactory) {
        this.scopeFactory = scopeFactory;
    }

    public ScopeFactory getScopeFactory() {
        return scopeFactory;
    }

    protected void initDao() throws Exception {
        super.initDao();
        // This lookup runs before lobHandler is replaced, so it uses the current scope and the
        // DefaultLobHandler set at field initialization.
        String dbType = getProperty(dbTypeProperty);
        // The comparison ignores case; a missing property or any other value selects the
        // DefaultLobHandler.
        if (dbType != null && ORACLE_DB_TYPE.equals(dbType.toLowerCase())) {
            lobHandler = new OracleLobHandler();
        } else {
            lobHandler = new DefaultLobHandler();
        }
    }

    /**
     * Sets the name of the database type property.
     *
     * @param dbTypeProperty name of database type property (ex. "dbType")
     */
    public void setDbTypeProperty(String dbTypeProperty) {
        this.dbTypeProperty = dbTypeProperty;
    }

    /**
     * Leaves name null because GET_PROPERTY does not select it; callers already know the name.
     * getLong turns a SQL NULL revision into 0.
     */
    private RowMapper<Row> getMapper = new RowMapper<Row>() {

        public Row mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            try {
                return rs != null ?
                        new Row(null, rs.getString(OWNER_COLUMN), rs.getString(DOMAIN_COLUMN),
                                rs.getString(SVALUE_COLUMN),
                                BinaryValueSupport.readBytes(lobHandler.getBlobAsBinaryStream(rs, BVALUE_COLUMN)),
                                rs.getString(BTYPE_COLUMN), rs.getLong(REVISION_COLUMN)) :
                        null;
            } catch (IOException e) {
                // The property name is not available in the row here, so a placeholder is passed
                // to the message.
                throw new ConfigurationException(new L10nConfigurationDB("configuration.db.error-reading-bvalue", "<unknown>"), e);
            }
        }
    };

    /**
     * Used by the export queries, which select name but not revision, so revision stays null.
     */
    private RowMapper<Row> exportMapper = new RowMapper<Row>() {

        public Row mapRow(final ResultSet rs, final int rowNum) throws SQLException {
            try {
                return rs != null ?
                        new Row(rs.getString(NAME_COLUMN), rs.getString(OWNER_COLUMN), rs.getString(DOMAIN_COLUMN),
                                rs.getString(SVALUE_COLUMN), BinaryValueSupport.readBytes(lobHandler.getBlobAsBinaryStream(rs, BVALUE_COLUMN)),
                                rs.getString(BTYPE_COLUMN), null) :
                        null;
            } catch (IOException e) {
                throw new ConfigurationException(new L10nConfigurationDB("configuration.db.error-reading-bvalue", "<unknown>"), e);
            }
        }
    };


    /**
     * Loads all rows visible from the scope and keeps one row per property name, choosing between
     * scopes with ConfigurationUtils.isSecondSubscope. The returned order follows HashMap
     * iteration, not the query's ORDER BY.
     */
    private Iterable<Row> iterateScope(Scope scope, ScopeFallbackStrategy strategy) {

        Validate.notNull(scope);
        Map<String, Object> params = new HashMap<String, Object>();
        ConfigurationScope confScope = castScope(scope);

        // The owner closure always contains the non-user marker, so rows for the whole domain are
        // returned next to the user's own rows.
        params.put(DOMAIN_COLUMN, getDomainClosure(confScope, strategy));
        params.put(OWNER_COLUMN, getOwnerClosure(confScope));

        List<Row> rows = getNamedParameterJdbcTemplate().query(EXPORT_SCOPE, params, exportMapper);

        Map<String, Pair<ConfigurationScope, Row>> expData = new HashMap<String, Pair<ConfigurationScope, Row>>();
        for (Row row : rows) {
            String name = row.name;
            ConfigurationScope newScope = getScopeFromRow(row);
            if (expData.containsKey(name)) {
                ConfigurationScope prevScope = expData.get(name).getFirst();
                // replace the entry when the new scope takes precedence over the previous one
                if (ConfigurationUtils.isSecondSubscope(prevScope, newScope, strategy)) {
                    expData.put(name, new Pair<ConfigurationScope, Row>(newScope, row));
                }
            } else {
                expData.put(name, new Pair<ConfigurationScope, Row>(newScope, row));
            }

        }

        //we have filtered entries in the map

        List<Row> result = Lists.newLinkedList();
        // Only the winning row for each name is kept; its scope is recomputed later by
        // getScopeFromRow.
        for (Map.Entry<String, Pair<ConfigurationScope, Row>> entry : expData.entrySet()) {
            result.add(entry.getValue().getSecond());
        }

        return result;
    }

    /**
     * Rows owned by the non-user marker map back to a domain scope; every other owner maps to a
     * user scope in the row's domain.
     */
    private ConfigurationScope getScopeFromRow(Row row) {
        if (NON_USER.equals(row.ownerName)) {
            return scopeFactory.getDomainScope(row.domain);
        } else {
            return scopeFactory.getUserScope(row.ownerName, row.domain);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void iterateScopes(IterateCommand command) {

        // The processor is checked before the general command validation, so a missing processor
        // fails with its own message.
        Validate.notNull(command.getPropertyCallbackProcessor(), "IterateCommand.propertyCallbackProcessor==null");
        ConfigurationUtils.validateCommand(command);

        // Each requested scope is queried separately, so a property visible from two requested
        // scopes is reported once for each.
        for (Scope scope : command.getScopes()) {
            for (Row row : iterateScope(scope, command.getScopeFallbackStrategy())) {
                // Binary values reach the processor as BinaryValueHolderImpl instances and are not
                // deserialized.
                command.getPropertyCallbackProcessor().onProperty(getScopeFromRow(row), row.name, extractValue(row.name, row, false));
            }
        }


    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void iterateAll(PropertyCallbackProcessor processor) {
        // Reports every row in the table, for all owners and domains, with no fallback filtering.
        List<Row> rows = getJdbcTemplate().query(EXPORT_ALL_PROPERTIES, exportMapper);
        for (Row r : rows) {
            processor.onProperty(getScopeFromRow(r), r.name, extractValue(r.name, r, false));
        }
    }





    /**
     * Shared by getIterable and getIterableScopes. Because Iterables.transform returns a lazy
     * view, this runs again each time the result is iterated.
     */
    private final Function<Row, ConfigurationRecord> TO_CONF_RECORD_FN = new Function<Row, ConfigurationRecord>() {
        @Override
        public ConfigurationRecord apply(Row from) {
            Scope scope = getScopeFromRow(from);
            String name = from.name;
            Object value = extractValue(from.name, from, false);
            return new ConfigurationRecord(scope, name, ConfigurationUtils.fromObject(value));
        }
    };



    @Override
    public Iterable<ConfigurationRecord> getIterable() {
        // The rows are loaded at once; only the conversion into records is deferred.
        List<Row> rows = getJdbcTemplate().query(EXPORT_ALL_PROPERTIES, exportMapper);
        return Iterables.transform(rows, TO_CONF_RECORD_FN);
    }


    @Override
    public Iterable<ConfigurationRecord> getIterableScopes(IterateCommand command) {
        ConfigurationUtils.validateCommand(command);

        // Each scope's query runs inside this loop, while concat and transform only chain lazy
        // views over the loaded rows.
        Iterable<ConfigurationRecord> result = Lists.newLinkedList();

        for (Scope scope : command.getScopes()) {
            result = Iterables.concat(result,
                    Iterables.transform(iterateScope(scope, command.getScopeFallbackStrategy()), TO_CONF_RECORD_FN));
        }

        return result;
    }

    /**
     * Immutable copy of one table row as read by the mappers.
     */
    private static class Row {
        private final String name;

        private final String ownerName;

        private final String domain;

        private final String sValue;

        private final byte[] bValue;

        private final PropertyType bType;

        private final Long revision;

        public Row(final String name, final String ownerName, final String domain, final String sValue, final byte[] bValue,
                   final String bType, final Long revision) {
            this.name = name;
            this.ownerName = ownerName;
            this.domain = domain;
            // Example: sValue, bValue and bType all null gives the empty string; a null sValue
            // with a non-null bValue stays null so that extractValue takes the binary branch.
            this.sValue = sValue == null && bValue == null && bType == null ? "" : sValue; //all null means an empty string value
            this.bValue = bValue;
            // A null bType column is read as a STRING property.
            if (bType == null) {
                this.bType = PropertyType.STRING;
            } else {
                this.bType = PropertyType.valueOfTextRepresentation(bType);
            }
            this.revision = revision;
        }
    }


    /**
     * Fetches every candidate row for the name across the scope's domain and owner closures, sorts
     * them by specificity and returns the first, or null when none match.
     */
    private Row getPropertyRow(GetCommand command) {
        ConfigurationUtils.validateCommand(command);
        final String name = command.getName();
        final Scope scope = command.getScope();

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            ConfigurationScope confScope = castScope(scope);
            params.put(DOMAIN_COLUMN, getDomainClosure(confScope, command.getScopeFallbackStrategy()));
            params.put(OWNER_COLUMN, getOwnerClosure(confScope));
            params.put(NAME_COLUMN, name);

            List<Row> rows = getNamedParameterJdbcTemplate().query(GET_PROPERTY, params, getMapper);

            if (rows.size() == 0) {
                return null;
            }


            // Position in this list ranks the domains: the scope's own domain is 0 and parents
            // follow in getParentDomains order. A domain missing from the list gets -1 from
            // indexOf.
            final List<String> domains = new LinkedList<String>();
            domains.add(confScope.getDescriptor().get(ScopeDimension.DOMAIN));

            for (String pd : confScope.getParentDomains()) {
                domains.add(pd);
            }

            // Example: a user row in a parent domain (rank 1) against a non-user row in the own
            // domain (rank 0). USER_DOMAIN picks the user row because owner is compared first.
            // Other strategies pick the non-user row because domain rank decides unless the ranks
            // are equal.
            Collections.sort(rows, new Comparator<Row>() {
                @Override
                public int compare(Row o1, Row o2) {
                    Integer ord1 = domains.indexOf(o1.domain);
                    Integer ord2 = domains.indexOf(o2.domain);

                    //user property strategy, first own user property, then others
                    if (command.getScopeFallbackStrategy() == ScopeFallbackStrategy.USER_DOMAIN) {
                        if (o1.ownerName.equals(NON_USER) && !o2.ownerName.equals(NON_USER)) {
                            return 1;
                        } else if (!o1.ownerName.equals(NON_USER) && o2.ownerName.equals(NON_USER)) {
                            return -1;
                        }
                        return ord1.compareTo(ord2);
                    }

                    //default strategy, first in the same domain user property then others (probably non user) ...
                    if (ord1.equals(ord2)) {
                        // For two rows in the same domain, the non-user row sorts after the user
                        // row.
                        if (o1.ownerName.equals(NON_USER)) {
                            return 1;
                        }
                        return -1;
                    }

                    //otherwise the more specific domain first
                    return ord1.compareTo(ord2);

                }
            });

            return rows.get(0);

        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }


    @Override
    public <T> T getProperty(GetCommand command) {
        return getProperty(getPropertyRow(command));
    }


    @SuppressWarnings("unchecked")
    private <T> T getProperty(Row propertyRow) {
        if (propertyRow == null) {
            return null;
        }

        // Passes true, so binary values come back deserialized and not as holders.
        return (T) extractValue(propertyRow.name, propertyRow, true);
    }


    @Override
    public void setPropertyAsStream(Scope scope, String name, PropertyType type, InputStream stream) {
        ConfigurationUtils.validatePropertyName(name);
        Validate.notNull(type);
        Validate.notNull(stream);

        Object value = BinaryValueSupport.deserialize(name, stream, type);
        if (value != null) {
            setProperty(scope, name, value);
        }
    }


    @Override
    public InputStream getPropertyAsStream(GetCommand command) {
        ConfigurationUtils.validateCommand(command);
        Object property = getProperty(command);
        if (property == null) {
            return null;
        }

        // The value is converted back into its stored sValue or bValue form before being streamed.
        BinaryValueSupport.Serialized data = BinaryValueSupport.serialize(command.getName(), property);
        return ConfigurationUtils.valueToStream(data);
    }

    @Override
    public PropertyInfo getPropertyInfo(GetCommand command) {
        ConfigurationUtils.validateCommand(command);
        Row propertyRow = getPropertyRow(command);
        Object property = getProperty(propertyRow);
        Long revision = null;
        if (propertyRow != null) {
            revision = propertyRow.revision;
        }

        if (property == null) {
            return null;
        }

        return new PropertyInfo(command.getName(), PropertyType.valueOfObjectInstance(property), revision, property);
    }


    /**
     * A non-null sValue is returned as text. Otherwise the flag chooses between deserializing the
     * bytes now and wrapping them in a holder for later.
     */
    private Object extractValue(String name, Row row, boolean deserializeBinary) {
        if (row.sValue != null || row.bType == null) {
            return row.sValue;
        } else {
            if (deserializeBinary) {
                return BinaryValueSupport.deserialize(name, row.bValue, row.bType);
            } else {
                return new BinaryValueHolderImpl(name, row.bValue, row.bType);
            }
        }
    }

    /**
     * Uses the scope factory's current scope.
     */
    public <T> T getProperty(String name) {
        ConfigurationUtils.validatePropertyName(name);
        return getProperty(new GetCommand(scopeFactory.getCurrentScope(), name));
    }

    public <T> T getProperty(Scope scope, String name) {
        ConfigurationUtils.validatePropertyName(name);
        return getProperty(new GetCommand(scope, name));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setProperty(final Scope scope, final String name, final Object value) {
        // Each call allocates its own revision, so listings from a revision can find this write.
        long revision;

        try {
            revision = increaseRevisionNumber();
        } catch (RdbmsCoreException e) {
            throw new ConfigurationException(new L10nConfigurationDB("configuration.properties.error-revision-generation", name), e);
        } catch (SQLException e) {
            throw new ConfigurationException(new L10nConfigurationDB("configuration.properties.error-sql-revision-generation", name), e);
        }

        setPropertyInternal(scope, name, value, revision);
    }

    /**
     * Validates the value, then writes it to exactly one domain and owner. Parent domains are
     * never written.
     */
    private void setPropertyInternal(final Scope scope, final String name, final Object value, long revision) {
        Validate.notNull(value, "value=null");
        Validate.notNull(name, "name=null");
        Validate.notNull(scope, "scope=null");

        ConfigurationUtils.validatePropertyName(name);

        final BinaryValueSupport.Serialized serialized = BinaryValueSupport.serialize(name, value);
        
        // The SQL type sent with a null binary value is BLOB; a non-null array is sent as
        // VARBINARY.
        int bValueType = serialized.bValue == null ? Types.BLOB : Types.VARBINARY;
        
        MapSqlParameterSource pars = new MapSqlParameterSource();
        pars.addValue(SVALUE_COLUMN, serialized.sValue, Types.VARCHAR);
        pars.addValue(BVALUE_COLUMN, serialized.bValue,  bValueType);
        pars.addValue(BTYPE_COLUMN, serialized.bType == null ? null : serialized.bType.getTextRepresentation(), Types.VARCHAR);

        pars.addValue(NAME_COLUMN, name, Types.VARCHAR);

        final ConfigurationScope confScope = castScope(scope);

        // A scope without an owner is stored under the non-user marker, the same value that reads
        // and removals match.
        pars.addValue(DOMAIN_COLUMN, getSingleDomain(confScope), Types.VARCHAR);
        pars.addValue(OWNER_COLUMN, getSingleOwner(confScope), Types.VARCHAR);

        pars.addValue(REVISION_COLUMN, revision, Types.BIGINT);



        int count = getNamedParameterJdbcTemplate().update(SET_PROPERTY, pars);
        // Zero updated rows means no row existed for this name, owner and domain, so one is
        // inserted with the same parameters.
        if (count == 0) {
            //not found insert

            String insertSql = null;

            if (confScope.isOwnerScope()) {
                insertSql = INSERT_WITH_OWNER;
                // Sets the same owner value already added above.
                pars.addValue(OWNER_COLUMN, getSingleOwner(confScope), Types.VARCHAR);
            } else {
                insertSql = INSERT_OWNERLESS;
            }

            getNamedParameterJdbcTemplate().update(insertSql, pars);
        }
    }


    /**
     * Takes one value from the configuration sequence for each call.
     */
    private long increaseRevisionNumber() throws SQLException, RdbmsCoreException {
        return  getSequenceBooker().allocate(CFG_SEQUENCE_NAME, 1);
    }



    /**
     * {@inheritDoc}
     */
    public void setProperty(final String name, final Object value) {
        setProperty(scopeFactory.getCurrentScope(), name, value);
    }

    /**
     * All entries share a single revision number and are written one at a time. No transaction is
     * started here, so a failure on one entry leaves the earlier ones written.
     */
    public void setProperties(final Scope scope, final Map<String, ?> properties) {

        long revision;

        try {
            revision = increaseRevisionNumber();
        } catch (RdbmsCoreException e) {
            throw new ConfigurationException(new L10nConfigurationDB("configuration.properties.error-revision-generation", properties.toString()), e);
        } catch (SQLException e) {
            throw new ConfigurationException(new L10nConfigurationDB("configuration.properties.error-sql-revision-generation", properties.toString()), e);
        }

        for (Map.Entry<String, ?> e : properties.entrySet()) {
            setPropertyInternal(scope, e.getKey(), e.getValue(), revision);
        }
    }


    public void setProperties(Map<String, ?> properties) {
        setProperties(scopeFactory.getCurrentScope(), properties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeProperty(final Scope scope, final String name) {
        // Deletes only the row in the scope's own domain and owner; removing a missing property
        // changes nothing.
        Validate.notNull(name);

        Map<String, Object> params = new HashMap<String, Object>();
        ConfigurationScope confScope = castScope(scope);

        params.put(DOMAIN_COLUMN, getSingleDomain(confScope));
        params.put(OWNER_COLUMN, getSingleOwner(confScope));
        params.put(NAME_COLUMN, name);

        getNamedParameterJdbcTemplate().update(REMOVE_PROPERTY, params);

    }

    public void removeProperty(final String name) {
        removeProperty(scopeFactory.getCurrentScope(), name);
    }


    /**
     * Runs one DELETE per name.
     */
    public void removeProperties(final Scope scope, Set<String> names) {
        for (String name : names) {
            removeProperty(scope, name);
        }
    }

    public void removeProperties(final Set<String> names) {
        removeProperties(scopeFactory.getCurrentScope(), names);
    }

    public Set<String> listProperties(final Scope scope, final String namePrefix) {
        return listProperties(new ListCommand(scope, namePrefix));
    }

    /**
     * Returns the distinct names visible from the scope's domain and owner closures. Example:
     * prefix "mail." is bound as "mail.%", and a null prefix is bound as "%".
     */
    public Set<String> listProperties(final ListCommand command) {
        ConfigurationUtils.validateCommand(command);

        final Map<String, Object> params = new HashMap<String, Object>();
        final ConfigurationScope confScope = castScope(command.getScope());
        params.put(DOMAIN_COLUMN, getDomainClosure(confScope, command.getScopeFallbackStrategy()));
        params.put(OWNER_COLUMN, getOwnerClosure(confScope));

        if (command.getPrefix() != null) {
            params.put("namePrefix", command.getPrefix() + "%");
        } else {
            params.put("namePrefix", "%");
        }


        String listQuery = LIST_PROPERTIES;

        if ( command.isStringOnly()  ) {
            listQuery = LIST_STRING_PROPERTIES;
        }


        // Restricts the list to rows written at or after the given revision.
        if (command.isFromRevisionPresent()) {
           params.put(REVISION_COLUMN, command.getFromRevision());
           listQuery += LIST_FROM_REVISION_ADDITION;
        }

        return new HashSet<String>(getNamedParameterJdbcTemplate().queryForList(listQuery,
                params, String.class));
    }

    public Set<String> listProperties(final String namePrefix) {
        return listProperties(new ListCommand(scopeFactory.getCurrentScope(), namePrefix));
    }

    public Set<String> listStringProperties(final String namePrefix) {
        final ListCommand lc = new ListCommand(scopeFactory.getCurrentScope(), namePrefix);
        lc.setStringOnly(true);
        return listProperties(lc);
    }

    /**
     * Example: a scope in domain "d" with parents "p1" and "p2" gives ["d", "p1", "p2"], or only
     * ["d"] under SINGLE_SCOPE.
     */
    private List<String> getDomainClosure(final ConfigurationScope scope, ScopeFallbackStrategy resolutionType) {

        final List<String> result = new LinkedList<String>();
        result.add(scope.getDescriptor().get(ScopeDimension.DOMAIN));

        if (resolutionType != ScopeFallbackStrategy.SINGLE_SCOPE) {
            result.addAll(scope.getParentDomains());
        }

        return result;
    }

    private String getSingleDomain(final ConfigurationScope scope) {
        return scope.getDescriptor().get(ScopeDimension.DOMAIN);
    }

    /**
     * Owner scopes write under their owner; all other scopes write under the non-user marker.
     */
    private String getSingleOwner(final ConfigurationScope scope) {
        if (scope.isOwnerScope()) {
            return scope.getOwner();
        } else {
            return NON_USER;
        }
    }

    /**
     * An owner scope gives [non-user marker, owner], so user-level reads also see domain-wide
     * rows; other scopes give only the marker.
     */
    private List<String> getOwnerClosure(final ConfigurationScope scope) {
        final List<String> result = new LinkedList<String>();
        result.add(NON_USER);
        if (scope.isOwnerScope()) {
            result.add(scope.getOwner());
        }

        return result;
    }


    /**
     * {@inheritDoc}
     */
   @Override
   public void clear() {
        // Deletes every row for every scope and owner.
        getJdbcTemplate().update(CLEAR_STMT);
    }

    private ConfigurationScope castScope(Scope scope) {
        // A null scope passes this check; any other Scope implementation fails with an
        // IllegalArgumentException from Validate.
        Validate.isTrue(scope == null || scope instanceof ConfigurationScope, "Only configuration scopes are supported !");
        return (ConfigurationScope) scope;
    }

    static {
        columnMapping = new EnumMap<ScopeDimension, String>(ScopeDimension.class);
        columnMapping.put(ScopeDimension.USER, OWNER_COLUMN);
        columnMapping.put(ScopeDimension.DOMAIN, DOMAIN_COLUMN);
    }

    private SequenceBooker sequenceBooker = null;

    /**
     * Fetched lazily from the holder unless one was injected. Synchronization makes concurrent
     * first calls fetch it only once.
     */
    protected synchronized SequenceBooker getSequenceBooker() throws RdbmsCoreException {
     if (sequenceBooker == null) {
       sequenceBooker = SequenceBookerHolder.getSequenceBooker();
     }
      return sequenceBooker;
    }

	/**
	 * An injected booker takes the place of the one getSequenceBooker would fetch from the holder.
	 */
	public void setSequenceBooker(final SequenceBooker sequenceBooker) {
		this.sequenceBooker = sequenceBooker;
	}
}
