/*
 * Stand-in for the maker's com.systinet.utils.rdbms.core.SequenceBookerHolder, which no registry
 * serves: the static place where the program registers its sequence booker.
 */
package com.systinet.utils.rdbms.core;

import com.systinet.utils.rdbms.RdbmsCoreException;

public final class SequenceBookerHolder {
    private static volatile SequenceBooker sequenceBooker;

    private SequenceBookerHolder() {
    }

    /**
     * Registers the booker of this program; null unregisters it.
     */
    public static void setSequenceBooker(SequenceBooker aSequenceBooker) {
        sequenceBooker = aSequenceBooker;
    }

    public static SequenceBooker getSequenceBooker() throws RdbmsCoreException {
        if (sequenceBooker == null) {
            throw new RdbmsCoreException("No sequence booker is registered");
        }
        return sequenceBooker;
    }
}
