package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.ItemRestriction;

/**
 * The metadata of a stored file: its name and type, where its content lies (object <code>fileKey</code>
 * in <code>bucket</code> of the object store of <code>backendConnectionId</code>), who may read and
 * write it, and who made and last changed it when (ISO-8601 instants). <code>size</code> is null when
 * the content was not looked at.
 */
public record FileStoreItem(String id, String fileName, String contentType, Long size,
                            String backendConnectionId, String bucket, String fileKey,
                            ItemRestriction readRestriction, ItemRestriction writeRestriction,
                            String creatorServiceId, String createdBy, String created,
                            String modifiedBy, String modified) {
}
