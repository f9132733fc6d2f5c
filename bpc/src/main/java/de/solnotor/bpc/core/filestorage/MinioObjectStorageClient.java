/*
 * Adapts the MinIO client to the ObjectStorageClient interface with one MinioClient built in the
 * constructor and shared by every call. Each method turns any exception into a
 * FileStoreConnectionException that carries a short text naming the action. The only exception
 * kept apart is an S3 "NoSuchKey" error, found by isNoSuchKey. getFileAsStream turns it into a
 * FileStoreItemNotFoundException, while getFileInformation turns it into null. Listing by name
 * reuses the listing with sizes, so both share the same limit and order.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileListingItem;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageFileStream;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.multipart.UploadedFile;

import io.minio.GetObjectArgs;
import io.minio.GetObjectResponse;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.errors.ErrorResponseException;
import io.minio.http.HttpUtils;
import io.minio.http.Method;
import io.minio.messages.Bucket;
import io.minio.messages.Item;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/**
 * An S3-style object store reached with the MinIO Java client.
 */
public class MinioObjectStorageClient implements ObjectStorageClient {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes: the part size uploadFile uses, since it sends streams
     * of unknown length.
     */
    private static final long PART_SIZE = 10L * 1024 * 1024;

    private final MinioClient client;

    public MinioObjectStorageClient(String url, String accessKey, String secretKey, String region) {
        // Idle connections go before the store closes them (s3rver after 5 s): MinIO does not retry a write
        // on a connection that the store closed.
        long timeout = TimeUnit.MINUTES.toMillis(5);
        // Connect, write and read timeouts are all 300,000 ms; the pool keeps up to 5 idle
        // connections and drops each after 3 seconds.
        OkHttpClient httpClient = HttpUtils.newDefaultHttpClient(timeout, timeout, timeout).newBuilder()
                .connectionPool(new ConnectionPool(5, 3, TimeUnit.SECONDS)).build();
        // Endpoint, credentials and region are fixed for the life of this instance; every method
        // below goes through this client.
        this.client = MinioClient.builder().endpoint(url).credentials(accessKey, secretKey).region(region).httpClient(httpClient).build();
    }

    @Override
    public List<String> listBuckets() throws FileStoreConnectionException {
        try {
            // Only the bucket names are kept; any failure is wrapped with the action text.
            return client.listBuckets().stream().map(Bucket::name).toList();
        } catch (Exception ex) {
            throw new FileStoreConnectionException("list the buckets", ex);
        }
    }

    @Override
    public List<String> listBucketFiles(String bucketName, String path, int maxKeys) throws FileStoreConnectionException {
        // Drops the sizes of the richer listing, so the same maxKeys cut and recursive walk apply
        // here.
        return listBucketFilesWithInformation(bucketName, path, maxKeys).stream().map(ObjectStorageFileListingItem::fileKey).toList();
    }

    /**
     * At most maxKeys objects below the path, in all sub-paths.
     */
    @Override
    public List<ObjectStorageFileListingItem> listBucketFilesWithInformation(String bucketName, String path, int maxKeys) throws FileStoreConnectionException {
        List<ObjectStorageFileListingItem> result = new ArrayList<>();
        try {
            // recursive(true) lists every object key under the prefix, however deep, instead of
            // grouping keys by sub-path.
            for (Result<Item> entry : client.listObjects(ListObjectsArgs.builder().bucket(bucketName).prefix(path).recursive(true).build())) {
                // The check comes before entry.get(), so with maxKeys 2 and five objects the third
                // pass breaks at once; a maxKeys of 0 or less gives an empty list.
                if (result.size() >= maxKeys) {
                    break;
                }
                // get() throws when the listing reported an error; the whole call then fails and
                // the entries collected so far are discarded.
                Item item = entry.get();
                result.add(new ObjectStorageFileListingItem(item.objectName(), item.size()));
            }
        } catch (Exception ex) {
            throw new FileStoreConnectionException("list the bucket " + bucketName, ex);
        }
        return result;
    }

    @Override
    public URL getPresignedDownloadURL(FileStoreItem fileStoreItem, boolean inline, int minutesActive) throws FileStoreConnectionException {
        try {
            // The URL is valid for minutesActive minutes; the two extra query parameters make the
            // store answer with this disposition and content type instead of the stored ones.
            // Map.of rejects null values, so a null content type ends in the catch below.
            return new URL(client.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder().method(Method.GET)
                    .bucket(fileStoreItem.bucket()).object(fileStoreItem.fileKey()).expiry(minutesActive, TimeUnit.MINUTES)
                    .extraQueryParams(Map.of("response-content-disposition", ObjectStorageClient.getContentDispositionHeader(fileStoreItem.fileName(), inline),
                            "response-content-type", fileStoreItem.contentType()))
                    .build()));
        } catch (Exception ex) {
            throw new FileStoreConnectionException("sign a download URL", ex);
        }
    }

    @Override
    public ObjectStorageFileStream getFileAsStream(FileStoreItem fileStoreItem) throws FileStoreConnectionException, FileStoreItemNotFoundException {
        try {
            // The response is the object's content stream and is handed on unclosed, so it stays
            // open after this method returns.
            GetObjectResponse response = client.getObject(GetObjectArgs.builder().bucket(fileStoreItem.bucket()).object(fileStoreItem.fileKey()).build());
            return new ObjectStorageFileStream(response, response.headers().get("Content-Type"));
        } catch (Exception ex) {
            // Only "NoSuchKey" means the object is absent; a missing bucket or any other error
            // counts as a connection failure.
            if (isNoSuchKey(ex)) {
                throw new FileStoreItemNotFoundException(fileStoreItem.fileKey());
            }
            throw new FileStoreConnectionException("read " + fileStoreItem.fileKey(), ex);
        }
    }

    /**
     * Null when the bucket has no such object.
     */
    @Override
    public ObjectStorageFileInformation getFileInformation(String bucketName, String fileName) throws FileStoreConnectionException {
        try {
            // statObject fetches only the metadata, not the content.
            StatObjectResponse stat = client.statObject(StatObjectArgs.builder().bucket(bucketName).object(fileName).build());
            return new ObjectStorageFileInformation(fileName, stat.contentType(), stat.size());
        } catch (Exception ex) {
            // Unlike getFileAsStream, absence is reported here as null rather than as an
            // exception.
            if (isNoSuchKey(ex)) {
                return null;
            }
            throw new FileStoreConnectionException("look at " + fileName, ex);
        }
    }

    @Override
    public void uploadFile(UploadedFile uploadedFile, String bucketName, String targetFilename, String contentType) throws FileStoreConnectionException {
        // try-with-resources closes the uploaded file's stream after the put, whether it succeeded
        // or failed.
        try (InputStream content = uploadedFile.getInputStream()) {
            // A size of -1 tells MinIO the length is unknown, so the stream is sent in parts of
            // PART_SIZE.
            client.putObject(PutObjectArgs.builder().bucket(bucketName).object(targetFilename)
                    .stream(content, -1, PART_SIZE).contentType(contentType).build());
        } catch (Exception ex) {
            throw new FileStoreConnectionException("store " + targetFilename + " in the bucket " + bucketName, ex);
        }
    }

    @Override
    public void deleteFile(String bucketName, String fileName) throws FileStoreConnectionException {
        try {
            client.removeObject(RemoveObjectArgs.builder().bucket(bucketName).object(fileName).build());
        } catch (Exception ex) {
            throw new FileStoreConnectionException("delete " + fileName, ex);
        }
    }

    /**
     * True only for an ErrorResponseException whose S3 error code is exactly "NoSuchKey"; any
     * other exception type or code gives false.
     */
    private static boolean isNoSuchKey(Exception ex) {
        return ex instanceof ErrorResponseException response && "NoSuchKey".equals(response.errorResponse().code());
    }
}
