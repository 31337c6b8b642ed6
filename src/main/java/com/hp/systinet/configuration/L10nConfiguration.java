package com.hp.systinet.configuration;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A message key with its arguments; subclasses name the bundle that holds the key's text.
 */
public abstract class L10nConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object[] args;

    public L10nConfiguration(String key) {
        this(key, new Object[0]);
    }

    public L10nConfiguration(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    protected abstract ResourceBundle getBundle(Locale locale);

    /**
     * @return the key's text in the default locale, formatted with the arguments
     */
    public String getMessage() {
        return MessageFormat.format(getBundle(Locale.getDefault()).getString(key), args);
    }
}
