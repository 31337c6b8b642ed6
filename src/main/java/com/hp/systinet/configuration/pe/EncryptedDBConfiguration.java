/*
 * Adds database access to an encrypted configuration by forwarding each accessor to the wrapped
 * configuration.
 */
package com.hp.systinet.configuration.pe;

import com.hp.systinet.configuration.ScopeFactory;
import com.hp.systinet.configuration.db.DBConfiguration;

import org.springframework.jdbc.core.JdbcTemplate;

public class EncryptedDBConfiguration extends EncryptedConfiguration
        implements DBConfiguration {

    public ScopeFactory getScopeFactory() {
        // The wrapped configuration must implement DBConfiguration, or this cast throws
        // ClassCastException.
        return ((DBConfiguration) getConfiguration()).getScopeFactory();
    }

    public JdbcTemplate getJdbcTemplate() {
        return ((DBConfiguration) getConfiguration()).getJdbcTemplate();
    }
}
