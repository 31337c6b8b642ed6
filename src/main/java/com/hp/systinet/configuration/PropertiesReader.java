package com.hp.systinet.configuration;

import java.util.Properties;

/**
 * Gives a configuration as java.util.Properties.
 */
public interface PropertiesReader {

    Properties getProperties();
}
