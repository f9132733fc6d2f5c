package de.solnotor.bpc.core.replicator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * The database product behind a data source, as its JDBC driver names it.
 */
public final class DatabaseProduct {

    private static final Logger LOG = Logger.getLogger(DatabaseProduct.class.getName());

    public enum Identifier { POSTGRESQL, OTHER }

    private DatabaseProduct() {
    }

    /**
     * OTHER when the product is none of the known ones or the database cannot be reached; the
     * connection error then shows where the data are read.
     */
    public static Identifier getIdentifier(DataSource dataSource) {
        try (Connection connection = dataSource.getConnection()) {
            return "PostgreSQL".equals(connection.getMetaData().getDatabaseProductName()) ? Identifier.POSTGRESQL : Identifier.OTHER;
        } catch (SQLException ex) {
            LOG.log(Level.WARNING, "The database product could not be read: " + ex.getMessage());
            return Identifier.OTHER;
        }
    }
}
