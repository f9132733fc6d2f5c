package de.solnotor.bpc.api;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Base of the handlers of the event <code>de/solnotor/bpc/core/backup/restore/done</code>, fired
 * after backup indices were restored.
 */
public abstract class AbstractRestoreBackupDoneEventHandler extends AbstractEventHandler {

    private static final String TOPIC = "de/solnotor/bpc/core/backup/restore/done";

    @Override
    protected boolean canProcessEvent(Event event) {
        return TOPIC.equals(event.getTopic());
    }

    /**
     * The properties of the event: the snapshot, the aliases of the restored indices and a summary
     * entry per restored index.
     */
    public static class RestoreBackupDoneEvent {

        private final String snapshotName;
        private final List<String> aliasesOfBackupIndices;
        private final List<Map<String, Object>> summary;

        public RestoreBackupDoneEvent(String snapshotName, List<String> aliasesOfBackupIndices, List<Map<String, Object>> summary) {
            this.snapshotName = snapshotName;
            this.aliasesOfBackupIndices = aliasesOfBackupIndices == null ? new ArrayList<>() : new ArrayList<>(aliasesOfBackupIndices);
            this.summary = summary == null ? new ArrayList<>() : new ArrayList<>(summary);
        }

        public Dictionary<String, Object> asDictionary() {
            Dictionary<String, Object> dictionary = new Hashtable<>();
            if (snapshotName != null) {
                dictionary.put("snapshotName", snapshotName);
            }
            dictionary.put("aliasesOfBackupIndices", aliasesOfBackupIndices);
            dictionary.put("summary", summary);
            return dictionary;
        }
    }
}
