package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

/**
 * Thrown when no OSGi service of the wanted type is registered.
 */
public class ServiceNotFoundException extends SystemException {

    public ServiceNotFoundException(Class<?> serviceClass) {
        super(BpcErrorCode.SERVICE_NOT_FOUND, "The service '${service}' is not available.", MapUtil.mapOf("service", serviceClass.getName()));
    }
}
