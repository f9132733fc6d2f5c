/*
 * Declares the operations a storage backend offers over buckets and stored objects: listing
 * buckets and keys, presigned download links, streaming, metadata, upload and deletion. Each
 * abstract operation reports connection problems through FileStoreConnectionException. A static
 * helper builds the Content-Disposition header value that tells a browser whether to show a file
 * or download it.
 */
package de.solnotor.bpc.api.filestorage.clients;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileListingItem;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.multipart.UploadedFile;

import java.net.URL;
import java.util.List;

public interface ObjectStorageClient
{
  List<String> listBuckets() throws FileStoreConnectionException;

  List<String> listBucketFiles(String bucketName, String path, int maxKeys) throws FileStoreConnectionException;

  List<ObjectStorageFileListingItem> listBucketFilesWithInformation(String bucketName, String path, int maxKeys) throws FileStoreConnectionException;

  URL getPresignedDownloadURL(FileStoreItem fileStoreItem, boolean inline, int minutesActive) throws FileStoreConnectionException;

  ObjectStorageFileStream getFileAsStream(FileStoreItem fileStoreItem) throws FileStoreConnectionException, FileStoreItemNotFoundException;

  ObjectStorageFileInformation getFileInformation(String bucketName, String fileName) throws FileStoreConnectionException;

  void uploadFile(UploadedFile uploadedFile, String bucketName, String targetFilename, String contentType) throws FileStoreConnectionException;

  void deleteFile(String bucketName, String fileName) throws FileStoreConnectionException;

  static String getContentDispositionHeader(String filename, boolean isInline)
  {
    // Double quotes within the filename are replaced so they don't end the quoted filename value of the header.
    filename = filename.replace("\"", "'");
    // For filename report"Q1".pdf with isInline false this yields attachment;
    // filename="report'Q1'.pdf", and with isInline true the prefix is inline; a null filename
    // fails with NullPointerException at the replace call.
    return String.format("%s; filename=\"%s\"", isInline ? "inline" : "attachment", filename);
  }
}
