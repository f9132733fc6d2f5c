package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.ItemRestriction;

/**
 * The new name and restrictions of an item; a null field is left as it is.
 */
public record FileStoreItemPutDto(String fileName, ItemRestriction readRestriction, ItemRestriction writeRestriction) {
}
