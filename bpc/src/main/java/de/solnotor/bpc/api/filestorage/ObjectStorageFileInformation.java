package de.solnotor.bpc.api.filestorage;

/**
 * What the object store tells of one object.
 */
public record ObjectStorageFileInformation(String fileKey, String contentType, long size) {
}
