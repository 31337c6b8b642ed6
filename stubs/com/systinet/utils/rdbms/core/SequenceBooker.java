/*
 * Stand-in for the maker's com.systinet.utils.rdbms.core.SequenceBooker, which no registry
 * serves: named counters kept in the table sequenceBooker of the given database, so booked
 * values keep rising across restarts.
 */
package com.systinet.utils.rdbms.core;

import com.systinet.utils.rdbms.RdbmsCoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public class SequenceBooker {
    private final DataSource dataSource;

    /**
     * Creates the counter table when the database does not have it yet.
     */
    public SequenceBooker(DataSource aDataSource) throws SQLException {
        this.dataSource = aDataSource;
        try (Connection c = aDataSource.getConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS sequenceBooker ("
                    + "name VARCHAR(255) PRIMARY KEY, nextValue BIGINT NOT NULL)");
        }
    }

    /**
     * Books count consecutive values of the named sequence in one transaction.
     *
     * @return the first booked value; a new sequence starts at 1
     */
    public synchronized long allocate(String sequence, int count) throws SQLException, RdbmsCoreException {
        try (Connection c = dataSource.getConnection()) {
            c.setAutoCommit(false);
            try {
                long first = 1;
                boolean found = false;
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT nextValue FROM sequenceBooker WHERE name = ? FOR UPDATE")) {
                    s.setString(1, sequence);
                    try (ResultSet rs = s.executeQuery()) {
                        if (rs.next()) {
                            found = true;
                            first = rs.getLong(1);
                        }
                    }
                }
                String sql = found ? "UPDATE sequenceBooker SET nextValue = ? WHERE name = ?"
                        : "INSERT INTO sequenceBooker (nextValue, name) VALUES (?, ?)";
                try (PreparedStatement s = c.prepareStatement(sql)) {
                    s.setLong(1, first + count);
                    s.setString(2, sequence);
                    s.executeUpdate();
                }
                c.commit();
                return first;
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        }
    }
}
