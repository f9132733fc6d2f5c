package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * Whether an index (or alias) was made ready for use: once it is known to exist, it is not looked
 * up again. {@link OpenSearchService#getIndexState(String)} gives a new state after an index was
 * deleted.
 */
public class BpcIndexState {

    private final OpenSearchService oss;
    private final String index;
    private boolean prepared;

    public BpcIndexState(OpenSearchService oss, String index) {
        this.oss = oss;
        this.index = index;
    }

    /**
     * Creates the index with the callable unless it exists; does nothing once done.
     */
    public synchronized void prepareUsing(BpcIndexCreateCallable callable) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException {
        if (!prepared) {
            if (!oss.existsIndex(index)) {
                callable.createIndex(oss);
            }
            prepared = true;
        }
    }
}
