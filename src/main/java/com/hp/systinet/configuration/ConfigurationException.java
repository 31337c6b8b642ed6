package com.hp.systinet.configuration;

/**
 * Error of the configuration; its message is the localised text of its key.
 */
public class ConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(L10nConfiguration aMessage, Throwable aCause) {
        super(aMessage.getMessage(), aCause);
    }
}
