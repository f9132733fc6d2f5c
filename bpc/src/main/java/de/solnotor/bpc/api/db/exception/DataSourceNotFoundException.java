/*
 * Reports a data source name that matches no database connection. The name goes into the parameter
 * map under the placeholder's key, and the error code's HTTP status is 404.
 */
package de.solnotor.bpc.api.db.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

/**
 * No backend connection of type database has the name.
 */
public class DataSourceNotFoundException extends SystemException {

    public DataSourceNotFoundException(String dataSourceName) {
        super(BpcErrorCode.MODULE_INSTANCE_NOT_FOUND, "There is no data source '${dataSourceName}'.", MapUtil.mapOf("dataSourceName", dataSourceName));
    }
}
