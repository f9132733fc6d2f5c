package de.solnotor.bpc.core.replicator.tailsync;

import de.solnotor.bpc.core.replicator.OpenSearchRecordID;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The id columns and the last update of one record, in the database or in the index. Its record
 * id is the document id the replication writes it under.
 */
public class RecordData {

    private final LinkedHashMap<String, Object> idColumnNamesAndValues;
    private final Date lastUpdateDate;

    public RecordData(LinkedHashMap<String, Object> idColumnNamesAndValues, Date lastUpdateDate) {
        this.idColumnNamesAndValues = idColumnNamesAndValues;
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getRecordId() {
        return OpenSearchRecordID.create(idColumnNamesAndValues.values());
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public LinkedHashMap<String, Object> getIdColumnNamesAndValues() {
        return idColumnNamesAndValues;
    }
}
