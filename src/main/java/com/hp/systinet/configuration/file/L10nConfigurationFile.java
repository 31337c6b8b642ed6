package com.hp.systinet.configuration.file;

import com.hp.systinet.configuration.L10nConfiguration;

import java.util.Locale;
import java.util.ResourceBundle;

public class L10nConfigurationFile extends L10nConfiguration {
    private static final long serialVersionUID = 1L;

    /**
     * Messages are loaded from the "messages" bundle in this class's package.
     */
    private static final String BUNDLE_NAME = L10nConfigurationFile.class
            .getPackage().getName()
            + ".messages";

    public L10nConfigurationFile(String key) {
        super(key);
    }

    public L10nConfigurationFile(String key, Object... args) {
        super(key, args);
    }

    protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }
}
