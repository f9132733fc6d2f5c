package de.solnotor.bpc.api;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.service.event.Event;

/**
 * Base of the handlers of the event <code>de/solnotor/bpc/core/backup/restore/start</code>, fired
 * before backup indices are restored.
 */
public abstract class AbstractRestoreBackupStartEventHandler extends AbstractEventHandler {

    private static final String TOPIC = "de/solnotor/bpc/core/backup/restore/start";

    @Override
    protected boolean canProcessEvent(Event event) {
        return TOPIC.equals(event.getTopic());
    }

    /**
     * The properties of the event: the snapshot, the aliases of the backup indices and the names of
     * the backup indices.
     */
    public static class RestoreBackupStartEvent {

        private final String snapshotName;
        private final List<String> aliasesOfBackupIndices;
        private final List<String> backupIndexNames;

        public RestoreBackupStartEvent(String snapshotName, List<String> aliasesOfBackupIndices, List<String> backupIndexNames) {
            this.snapshotName = snapshotName;
            this.aliasesOfBackupIndices = aliasesOfBackupIndices == null ? new ArrayList<>() : new ArrayList<>(aliasesOfBackupIndices);
            this.backupIndexNames = backupIndexNames == null ? new ArrayList<>() : new ArrayList<>(backupIndexNames);
        }

        public Dictionary<String, Object> asDictionary() {
            Dictionary<String, Object> dictionary = new Hashtable<>();
            if (snapshotName != null) {
                dictionary.put("snapshotName", snapshotName);
            }
            dictionary.put("aliasesOfBackupIndices", aliasesOfBackupIndices);
            dictionary.put("backupIndexNames", backupIndexNames);
            return dictionary;
        }
    }
}
