package de.solnotor.bpc.api.db;

import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;

import javax.sql.DataSource;

/**
 * The JDBC data sources of the program by name (OSGi service).
 */
public interface DatabaseManager {

    /**
     * The data source of the backend connection of type database with the id or name.
     */
    DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException;
}
