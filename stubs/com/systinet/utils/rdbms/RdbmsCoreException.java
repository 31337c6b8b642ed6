/*
 * Stand-in for the maker's com.systinet.utils.rdbms.RdbmsCoreException, which no registry
 * serves: the checked error of the sequence booking.
 */
package com.systinet.utils.rdbms;

public class RdbmsCoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public RdbmsCoreException(String message) {
        super(message);
    }
}
