/*
 * Reports an unknown backup job as BACKUP_JOB_NOT_FOUND (HTTP 404). The job id goes into the
 * parameter map under the key that the message's placeholder names.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class BackupJobNotFoundException extends BackupException {

    public BackupJobNotFoundException(String backupJobIdentifier) {
        super(BpcErrorCode.BACKUP_JOB_NOT_FOUND, "The backup job '${backupJobIdentifier}' does not exist.",
                MapUtil.mapOf("backupJobIdentifier", backupJobIdentifier));
    }
}
