package de.solnotor.bpc.api.filestorage;

import java.util.List;

/**
 * A page of the items the user may read, and how many there are in all.
 */
public record FileStoreItems(long total, List<FileStoreItem> items) {
}
