/*
 * Reports an instance id the module does not know as MODULE_INSTANCE_NOT_FOUND (HTTP 404). Both
 * ids go into the parameter map under the placeholder keys.
 */
package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.util.MapUtil;

public class ModuleInstanceNotFoundException extends SystemException {

    public ModuleInstanceNotFoundException(String moduleId, String instanceId) {
        super(BpcErrorCode.MODULE_INSTANCE_NOT_FOUND, "The module '${moduleId}' has no instance '${instanceId}'.", MapUtil.mapOf("moduleId", moduleId, "instanceId", instanceId));
    }
}
