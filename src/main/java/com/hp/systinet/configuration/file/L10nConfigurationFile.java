package com.hp.systinet.configuration.file;

/**
 * Marks the package of the "messages" bundle that the configuration messages share; see
 * L10nConfigurationDB.
 */
public final class L10nConfigurationFile {

    private L10nConfigurationFile() {
    }
}
