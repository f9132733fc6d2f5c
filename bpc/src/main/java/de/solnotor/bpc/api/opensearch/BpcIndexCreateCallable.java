package de.solnotor.bpc.api.opensearch;

import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;

/**
 * Creates a missing index for {@link BpcIndexState#prepareUsing(BpcIndexCreateCallable)}.
 */
public interface BpcIndexCreateCallable {

    /**
     * Creates the index and gives its name.
     */
    String createIndex(OpenSearchService oss) throws OpenSearchRelatedException, ServiceNotFoundException, ModuleNotFoundException;
}
