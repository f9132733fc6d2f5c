package de.solnotor.bpc.api.filestorage.clients;

import java.io.InputStream;

/**
 * The content of an object, open until the reader closes the stream.
 */
public record ObjectStorageFileStream(InputStream inputStream, String contentType) {
}
