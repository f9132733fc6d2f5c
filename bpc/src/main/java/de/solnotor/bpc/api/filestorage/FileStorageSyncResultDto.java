package de.solnotor.bpc.api.filestorage;

import java.util.List;

/**
 * How many objects were looked at, and the items made for those that had none.
 */
public record FileStorageSyncResultDto(int objectsChecked, List<FileStoreItem> createdItems) {
}
