package com.hp.systinet.configuration.db;

import com.hp.systinet.configuration.Configuration;
import com.hp.systinet.configuration.ScopeFactory;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Configuration backed by database.
 */
public interface DBConfiguration extends Configuration {

    /**
     * @return the scopeFactory
     */
    ScopeFactory getScopeFactory();
    
    /**
     * Gets spring JDBC template associated with this configuration.
     *
     * @return jdbc template
     */
    public JdbcTemplate getJdbcTemplate();

}
