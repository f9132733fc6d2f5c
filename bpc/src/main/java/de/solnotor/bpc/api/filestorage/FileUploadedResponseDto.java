/*
 * The answer to a file upload: whether it succeeded, and the stored item.
 */
package de.solnotor.bpc.api.filestorage;

public record FileUploadedResponseDto(boolean success, FileStoreItem item) {
}
