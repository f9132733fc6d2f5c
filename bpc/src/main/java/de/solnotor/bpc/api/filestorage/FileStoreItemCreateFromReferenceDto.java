package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.ItemRestriction;

/**
 * An object already in the store to register; bucket, filename and contentType are optional.
 */
public record FileStoreItemCreateFromReferenceDto(String backendConnectionId, String bucket, String fileKey,
                                                  String filename, String contentType,
                                                  ItemRestriction readRestriction, ItemRestriction writeRestriction,
                                                  String creatorServiceId) {
}
