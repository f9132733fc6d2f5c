package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.SystemException;

/**
 * The program is in maintenance mode and refuses the change.
 */
public class MaintenanceModeEnabledException extends SystemException {

    public MaintenanceModeEnabledException(String message) {
        super(BpcErrorCode.MAINTENANCE_MODE_ENABLED, message);
    }
}
