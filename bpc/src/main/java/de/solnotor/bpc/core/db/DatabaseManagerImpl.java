/*
 * Answers a JDBC DataSource for a backend connection found by id or name in the
 * BackendConnectionsModule, reaching the ModuleManager through a tracker that shutdownService
 * closes. The DataSource copies the connection's url, username and password when it is made, and
 * it opens a new DriverManager connection on every getConnection call, with no pooling.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.osgi.framework.BundleContext;

/**
 * The data sources are the backend connections of type database (module backendconnection): their
 * settings url (a JDBC URL), username and password. Each connection is opened through the
 * driver's DriverManager registration when it is asked for, so changed settings apply at once.
 */
public class DatabaseManagerImpl implements DatabaseManager {

    /**
     * The instance type a backend connection must have to be answered as a data source.
     */
    static final String INSTANCE_TYPE = "database";

    private final BpcServicesTracker<ModuleManager> moduleManagerTracker;

    public DatabaseManagerImpl(BundleContext bundleContext) {
        this.moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    }

    @Override
    public DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException {
        try {
            // Every failure on the way, a null module or instance among them, ends in the catch
            // below and so in DataSourceNotFoundException.
            ModuleInstance connection = moduleManagerTracker.getService().getModuleByClass(BackendConnectionsModule.class)
                    .getModuleInstanceByIdOrName(dataSourceName);
            // A connection of another type falls through to the same not-found exception.
            if (INSTANCE_TYPE.equals(connection.getInstanceType())) {
                return new DriverManagerDataSource(connection.getConfiguration());
            }
        } catch (Exception ex) {
            // no module manager, no backendconnection module or no such instance
        }
        throw new DataSourceNotFoundException(dataSourceName);
    }

    public void shutdownService() {
        moduleManagerTracker.close();
    }

    private static final class DriverManagerDataSource implements DataSource {

        private final String url;
        private final String username;
        private final String password;

        DriverManagerDataSource(ModuleConfiguration configuration) {
            // The settings are copied here, so a DataSource already handed out keeps its values;
            // changed settings reach only the next getDataSource call.
            this.url = configuration.getSettingValue("url").asString("");
            this.username = configuration.getSettingValue("username").asString("");
            this.password = configuration.getSettingValue("password").asString("");
        }

        @Override
        public Connection getConnection() throws SQLException {
            return getConnection(username, password);
        }

        @Override
        public Connection getConnection(String user, String pass) throws SQLException {
            // Uses the given credentials instead of the configured ones; each call opens a new
            // connection, which the caller must close.
            return DriverManager.getConnection(url, user, pass);
        }

        @Override
        public PrintWriter getLogWriter() {
            // Logging and the login timeout are not supported: the writer is null, the setters do
            // nothing and the timeout reads 0.
            return null;
        }

        @Override
        public void setLogWriter(PrintWriter out) {
        }

        @Override
        public void setLoginTimeout(int seconds) {
        }

        @Override
        public int getLoginTimeout() {
            return 0;
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            // Wraps no interface, matching isWrapperFor, which answers false.
            throw new SQLException("Not a wrapper of " + iface);
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) {
            return false;
        }
    }
}
