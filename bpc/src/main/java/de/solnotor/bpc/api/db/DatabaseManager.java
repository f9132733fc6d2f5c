package de.solnotor.bpc.api.db;

/**
 * The JDBC data sources of the program by name (OSGi service).
 */
public interface DatabaseManager {
}
