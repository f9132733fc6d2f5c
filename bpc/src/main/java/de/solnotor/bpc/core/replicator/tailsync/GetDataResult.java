package de.solnotor.bpc.core.replicator.tailsync;

import java.util.HashMap;

/**
 * The records read from one side, by record id, or the error that stopped the read.
 */
public class GetDataResult {

    private final HashMap<String, RecordData> data;
    private final Throwable throwable;

    public GetDataResult(HashMap<String, RecordData> data) {
        this.data = data;
        this.throwable = null;
    }

    public GetDataResult(Throwable throwable) {
        this.data = null;
        this.throwable = throwable;
    }

    public HashMap<String, RecordData> getData() {
        return data;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
