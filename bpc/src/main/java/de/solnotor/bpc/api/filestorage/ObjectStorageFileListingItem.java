package de.solnotor.bpc.api.filestorage;

/**
 * An object of a bucket listing.
 */
public record ObjectStorageFileListingItem(String fileKey, long size) {
}
