package de.solnotor.bpc.api.filestorage;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.multipart.UploadedFile;

import java.net.URISyntaxException;
import java.net.URL;

import javax.ws.rs.core.Response;

/**
 * Files kept as objects in the object store of a <code>backendconnection</code> instance of type
 * <code>objectstorage</code>, with their metadata in OpenSearch. An item is read by the users its
 * read restriction lets in and changed by those its write restriction lets in.
 */
public interface FileStorageService {

    /**
     * @param checkReadRestriction whether a user the read restriction shuts out is refused
     */
    FileStoreItem getItem(String fileId, UserSession userSession, boolean checkReadRestriction) throws SystemException;

    /**
     * The items of the connection and bucket (all when empty) that the user may read.
     *
     * @param sort ExtJS sorters as JSON, such as <code>[{"property":"fileName","direction":"DESC"}]</code>
     */
    FileStoreItems getItems(Integer start, Integer limit, String backendConnectionId, String bucket, String sort,
                                    UserSession userSession) throws SystemException;

    /**
     * A redirect to a presigned URL of the content, or the content itself when the connection
     * routes downloads through BPC.
     */
    Response createDownloadResponse(String fileId, boolean inline, UserSession userSession) throws SystemException, URISyntaxException;

    boolean isDownloadThroughBpcSet(String fileId, UserSession userSession) throws SystemException;

    URL getPresignedDownloadUrl(String fileId, boolean inline, UserSession userSession) throws SystemException;

    /**
     * Stores the file in the bucket (the connection's default bucket when empty).
     *
     * @param checkRestrictions whether the user must fulfil both restrictions
     */
    FileStoreItem createItem(UploadedFile uploadedFile, String bucket, String backendConnectionId,
                                ItemRestriction readRestriction, ItemRestriction writeRestriction, String creatorServiceId,
                                UserSession userSession, boolean checkRestrictions) throws SystemException;

    /**
     * Registers an object already in the store.
     *
     * @param checkFile whether the object must exist; its type and size are then taken from the store
     */
    FileStoreItem createItemFromReference(FileStoreItemCreateFromReferenceDto dto, UserSession userSession,
                                                    boolean checkRestrictions, boolean checkFile) throws SystemException;

    /**
     * Replaces the content; the user must fulfil the write restriction.
     */
    FileStoreItem updateFile(String fileId, UploadedFile uploadedFile, UserSession userSession) throws SystemException;

    FileStoreItem updateItemMetadata(String fileId, FileStoreItemPutDto putDto, UserSession userSession) throws SystemException;

    /**
     * Deletes the metadata and, unless skipped, the object.
     */
    void deleteItem(String fileId, UserSession userSession, boolean checkWriteRestriction, boolean skipCloudDelete) throws SystemException;

    /**
     * Registers the objects of the store that have no item yet.
     */
    FileStorageSyncResultDto synchronize(FileStorageSyncDto syncDto, UserSession userSession) throws SystemException;
}
