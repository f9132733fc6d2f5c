package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.ItemRestriction;

/**
 * What to index: the objects of the connection's bucket, or of all its buckets when none is given,
 * registered with the restrictions.
 */
public record FileStorageSyncDto(String backendConnectionId, String bucket,
                                 ItemRestriction readRestriction, ItemRestriction writeRestriction) {
}
