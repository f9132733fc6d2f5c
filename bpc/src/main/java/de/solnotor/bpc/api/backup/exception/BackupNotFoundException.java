/*
 * Reports a snapshot missing from a repository as BACKUP_NOT_FOUND (HTTP 404). Both names go into
 * the parameter map under the keys that the message's placeholders use.
 */
package de.solnotor.bpc.api.backup.exception;

import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.util.MapUtil;

public class BackupNotFoundException extends BackupException {

    public BackupNotFoundException(String repositoryName, String snapshotName) {
        super(BpcErrorCode.BACKUP_NOT_FOUND, "The backup '${snapshotName}' does not exist in the repository '${repositoryName}'.",
                MapUtil.mapOf("repositoryName", repositoryName, "snapshotName", snapshotName));
    }
}
