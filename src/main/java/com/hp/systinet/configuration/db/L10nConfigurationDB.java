/*
 * Supplies localized configuration messages, identified by a key and optional format arguments, by
 * looking up their text in a resource bundle for the requested locale.
 */
package com.hp.systinet.configuration.db;

import com.hp.systinet.configuration.L10nConfiguration;
import com.hp.systinet.configuration.file.L10nConfigurationFile;

import java.util.Locale;
import java.util.ResourceBundle;

public class L10nConfigurationDB extends L10nConfiguration {
    private static final long serialVersionUID = 2471676368374177358L;

    /**
     * The base name comes from the package of L10nConfigurationFile, not this class, so both share
     * that package's messages bundle.
     */
    private static final String BUNDLE_NAME = L10nConfigurationFile.class
            .getPackage().getName()
            + ".messages";

    public L10nConfigurationDB(String key) {
        super(key);
    }

    public L10nConfigurationDB(String key, Object... args) {
        super(key, args);
    }

    protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }
}
