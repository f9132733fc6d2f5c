/*
 * Reports a missing backup repository as BACKUP_REPOSITORY_NOT_FOUND (HTTP 404). It keeps the
 * repository name under the placeholder's key and the failure that showed it as the cause.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class BackupRepositoryNotFoundException extends BackupException {

    public BackupRepositoryNotFoundException(String repositoryName, Exception cause) {
        super(BpcErrorCode.BACKUP_REPOSITORY_NOT_FOUND, "The backup repository '${repositoryName}' does not exist.",
                MapUtil.mapOf("repositoryName", repositoryName), cause);
    }
}
