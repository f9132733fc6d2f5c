/*
 * Implements the file storage service. Each item's metadata is an OpenSearch document keyed by a
 * generated item id, and its content is an object in a bucket of a backend connection. Methods
 * that touch content turn the connection id or name into a Connection record, whose client is
 * shared through the clients cache, then call the object store and read or write the index through
 * openSearch. That wrapper migrates the index once before the first request. Reads check the
 * item's read restriction and changes its write restriction, while creations can require the user
 * to fulfil both given restrictions. Writes and deletes refresh the index immediately, so a
 * following search sees them.
 */
package de.solnotor.bpc.core.filestorage;

import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.filestorage.FileStorageService;
import de.solnotor.bpc.api.filestorage.FileStorageSyncDto;
import de.solnotor.bpc.api.filestorage.FileStorageSyncResultDto;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.FileStoreItemCreateFromReferenceDto;
import de.solnotor.bpc.api.filestorage.FileStoreItemPutDto;
import de.solnotor.bpc.api.filestorage.FileStoreItems;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileInformation;
import de.solnotor.bpc.api.filestorage.ObjectStorageFileListingItem;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageClient;
import de.solnotor.bpc.api.filestorage.clients.ObjectStorageFileStream;
import de.solnotor.bpc.api.filestorage.exception.FileStoreConnectionException;
import de.solnotor.bpc.api.filestorage.exception.FileStoreItemNotFoundException;
import de.solnotor.bpc.api.multipart.UploadedFile;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;
import de.solnotor.bpc.core.opensearch.migration.BpcIndicesMigrator;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;
import de.solnotor.bpc.util.StringUtil;
import de.solnotor.bpc.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.opensearch.OpenSearchException;
import org.opensearch.action.delete.DeleteRequest;
import org.opensearch.action.get.GetRequest;
import org.opensearch.action.get.GetResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.search.SearchRequest;
import org.opensearch.action.search.SearchResponse;
import org.opensearch.action.search.SearchScrollRequest;
import org.opensearch.action.support.WriteRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.common.unit.TimeValue;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;
import org.opensearch.search.sort.SortBuilders;
import org.opensearch.search.sort.SortOrder;

/**
 * Keeps the file metadata in the index bpc-filestorage and the content in the object store of the
 * item's backend connection (an instance of type objectstorage; its settings name the store's URL,
 * keys, region, default bucket, how long a presigned URL lasts and whether downloads are streamed
 * through BPC). One client is kept per store address and keys.
 */
public class FileStorageServiceImpl implements FileStorageService {

    /**
     * Only module instances of this type are accepted; connection() rejects any other type as a
     * bad request.
     */
    public static final String INSTANCE_TYPE = "objectstorage";
    private static final String INDEX = BpcIndicesMigrator.BPC_FILESTORAGE_INDEX;
    /**
     * Upper bound on the page size in getItems, whatever limit the caller passes; a negative limit
     * becomes 0.
     */
    private static final int MAX_LIMIT = 10_000;

    private final OpenSearchService openSearchService;
    private final ModuleManager moduleManager;
    /**
     * Keyed by url, access key, secret key and region joined with newlines, so connections that
     * share all four share one client, and a changed setting yields a new key and a new client.
     */
    private final Map<String, ObjectStorageClient> clients = new ConcurrentHashMap<>();
    /**
     * Set once the index migration has succeeded; it is volatile so that other threads see the
     * flag and skip the migration too.
     */
    private volatile boolean indexReady;

    public FileStorageServiceImpl(OpenSearchService openSearchService, ModuleManager moduleManager) {
        this.openSearchService = openSearchService;
        this.moduleManager = moduleManager;
    }

    /**
     * The settings of a backend connection that the service reads.
     */
    private record Connection(String id, ObjectStorageClient client, String defaultBucket, boolean downloadThroughBpc, int presignedUrlMinutes) {

        /**
         * An explicit bucket wins over the default, and with neither the request is refused; e.g.
         * bucket null with default "docs" gives "docs", while bucket "x" gives "x".
         */
        String bucket(String bucket) throws SystemException {
            if (StringUtil.isNullOrEmpty(bucket) && StringUtil.isNullOrEmpty(defaultBucket)) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "No bucket given, and the backend connection '${id}' has no default bucket.", MapUtil.mapOf("id", id));
            }
            return StringUtil.isNullOrEmpty(bucket) ? defaultBucket : bucket;
        }
    }

    @Override
    public FileStoreItem getItem(String fileId, UserSession userSession, boolean checkReadRestriction) throws SystemException {
        // A missing document comes back as a response whose isExists is false rather than as an
        // exception, hence the explicit check below.
        GetResponse response = openSearch(() -> openSearchService.getClient().get(new GetRequest(INDEX, fileId), RequestOptions.DEFAULT));
        if (!response.isExists()) {
            throw new FileStoreItemNotFoundException(fileId);
        }
        // Parsing runs inside openSearch as well, so malformed JSON in the index surfaces as
        // OPENSEARCH_EXCEPTION like any other I/O failure.
        FileStoreItem item = openSearch(() -> JsonUtil.getInstance().convertJsonStringToPojo(response.getSourceAsString(), FileStoreItem.class));
        // The update and delete paths pass false and check the write restriction themselves
        // instead.
        if (checkReadRestriction) {
            requireAccess(item.readRestriction(), userSession, "read", fileId);
        }
        return item;
    }

    /**
     * The restrictions are the user's own; the page is cut from the readable items, sorted as asked
     * and then by creation.
     */
    @Override
    public FileStoreItems getItems(Integer start, Integer limit, String backendConnectionId, String bucket, String sort,
                                        UserSession userSession) throws SystemException {
        // Both filters are optional; with neither, the query matches every item in the index.
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        if (!StringUtil.isNullOrEmpty(backendConnectionId)) {
            query.filter(QueryBuilders.termQuery("backendConnectionId", backendConnectionId));
        }
        if (!StringUtil.isNullOrEmpty(bucket)) {
            query.filter(QueryBuilders.termQuery("bucket", bucket));
        }
        SearchSourceBuilder source = new SearchSourceBuilder().query(query);
        // The sort is a JSON array of sorter objects, e.g.
        // [{"property":"fileName","direction":"DESC"}] sorts by fileName descending; any direction
        // other than DESC, including a missing one, sorts ascending.
        if (!StringUtil.isNullOrEmpty(sort)) {
            Map<?, ?>[] sorters;
            try {
                sorters = JsonUtil.getInstance().convertJsonStringToPojo(sort, Map[].class);
            } catch (IOException ex) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "The sort is no list of ExtJS sorters: ${sort}", MapUtil.mapOf("sort", sort), ex);
            }
            for (Map<?, ?> sorter : sorters) {
                source.sort(SortBuilders.fieldSort(String.valueOf(sorter.get("property")))
                        .order("DESC".equalsIgnoreCase(String.valueOf(sorter.get("direction"))) ? SortOrder.DESC : SortOrder.ASC));
            }
        }
        // created and id come after any requested sorters as tie-breakers, so items with equal
        // sort values still have a fixed order.
        source.sort("created").sort("id");
        // All matching items are fetched by scrolling and then filtered in memory, because the
        // read restriction is checked in Java; the total is therefore the readable count, not the
        // hit count.
        List<FileStoreItem> readable = search(source).stream().filter(item -> item.readRestriction().isFulfilledBy(userSession)).toList();
        // With 25 readable items, start 20 and limit 10 give from 20 and end min(25, 30) = 25,
        // i.e. items 20 to 24; start 30 gives an empty page and a negative start becomes 0.
        int from = Math.min(readable.size(), Math.max(0, start));
        return new FileStoreItems(readable.size(), readable.subList(from, Math.min(readable.size(), from + Math.min(MAX_LIMIT, Math.max(0, limit)))));
    }

    @Override
    public Response createDownloadResponse(String fileId, boolean inline, UserSession userSession) throws SystemException, URISyntaxException {
        // The read restriction is checked before the object store is contacted.
        FileStoreItem item = getItem(fileId, userSession, true);
        Connection connection = connection(item.backendConnectionId());
        // Unless downloads go through BPC, the client gets a 307 redirect to a presigned URL that
        // lasts presignedUrlMinutes.
        if (!connection.downloadThroughBpc()) {
            return Response.temporaryRedirect(connection.client().getPresignedDownloadURL(item, inline, connection.presignedUrlMinutes()).toURI()).build();
        }
        // The stream is opened here, but it is copied only when the response body is written;
        // try-with-resources closes it after the transfer.
        ObjectStorageFileStream stream = connection.client().getFileAsStream(item);
        StreamingOutput content = output -> {
            try (InputStream input = stream.inputStream()) {
                input.transferTo(output);
            }
        };
        // The store's content type comes first, and the item's recorded type is used when the
        // object reports none.
        return Response.ok(content, Objects.requireNonNullElse(stream.contentType(), item.contentType()))
                .header(HttpHeaders.CONTENT_DISPOSITION, ObjectStorageClient.getContentDispositionHeader(item.fileName(), inline)).build();
    }

    @Override
    public boolean isDownloadThroughBpcSet(String fileId, UserSession userSession) throws SystemException {
        // Goes through getItem with the read check, so it fails for a user who may not read the
        // file.
        return connection(getItem(fileId, userSession, true).backendConnectionId()).downloadThroughBpc();
    }

    @Override
    public URL getPresignedDownloadUrl(String fileId, boolean inline, UserSession userSession) throws SystemException {
        FileStoreItem item = getItem(fileId, userSession, true);
        Connection connection = connection(item.backendConnectionId());
        return connection.client().getPresignedDownloadURL(item, inline, connection.presignedUrlMinutes());
    }

    /**
     * The object's key is a new id of its own.
     */
    @Override
    public FileStoreItem createItem(UploadedFile uploadedFile, String bucket, String backendConnectionId,
                                            ItemRestriction readRestriction, ItemRestriction writeRestriction, String creatorServiceId,
                                            UserSession userSession, boolean checkRestrictions) throws SystemException {
        // Restrictions are checked before the upload, so a refused user leaves no object in the
        // store.
        requireFulfilled(checkRestrictions, readRestriction, writeRestriction, userSession);
        Connection connection = connection(backendConnectionId);
        String targetBucket = connection.bucket(bucket);
        String fileKey = UUIDGenerator.randomUUID();
        // Without an uploaded content type, the object is stored as application/octet-stream.
        String contentType = uploadedFile.getContentType() == null ? MediaType.APPLICATION_OCTET_STREAM : uploadedFile.getContentType().toString();
        connection.client().uploadFile(uploadedFile, targetBucket, fileKey, contentType);
        // The size is read back from the store after the upload; if the store returns no
        // information, the item's size is null.
        ObjectStorageFileInformation stored = connection.client().getFileInformation(targetBucket, fileKey);
        // A missing file name falls back to the generated object key.
        return register(connection, targetBucket, fileKey, Objects.requireNonNullElse(uploadedFile.getFileName(), fileKey), contentType,
                stored == null ? null : stored.size(), readRestriction, writeRestriction, creatorServiceId, userSession);
    }

    @Override
    public FileStoreItem createItemFromReference(FileStoreItemCreateFromReferenceDto dto, UserSession userSession,
                                                                boolean checkRestrictions, boolean checkFile) throws SystemException {
        requireFulfilled(checkRestrictions, dto.readRestriction(), dto.writeRestriction(), userSession);
        Connection connection = connection(dto.backendConnectionId());
        String bucket = connection.bucket(dto.bucket());
        // With checkFile false the store is not contacted, so the size stays null and the content
        // type becomes octet-stream unless the DTO names one.
        ObjectStorageFileInformation stored = checkFile ? connection.client().getFileInformation(bucket, dto.fileKey()) : null;
        if (checkFile && stored == null) {
            throw new FileStoreItemNotFoundException(dto.fileKey());
        }
        // Without a filename, the last segment of the key is used, e.g. key
        // "in/reports/summary.pdf" gives "summary.pdf".
        return register(connection, bucket, dto.fileKey(), Objects.requireNonNullElse(dto.filename(), lastSegment(dto.fileKey())),
                dto.contentType() != null ? dto.contentType() : contentType(stored), stored == null ? null : stored.size(),
                dto.readRestriction(), dto.writeRestriction(), dto.creatorServiceId(), userSession);
    }

    /**
     * The item keeps its name; type and size are the new content's.
     */
    @Override
    public FileStoreItem updateFile(String fileId, UploadedFile uploadedFile, UserSession userSession) throws SystemException {
        // Only the write restriction guards replacing content; the read restriction is not checked
        // on this path.
        FileStoreItem item = getItem(fileId, userSession, false);
        requireAccess(item.writeRestriction(), userSession, "change", fileId);
        ObjectStorageClient client = connection(item.backendConnectionId()).client();
        // Without a new content type, the previous one is kept.
        String contentType = uploadedFile.getContentType() == null ? item.contentType() : uploadedFile.getContentType().toString();
        // Uploading under the same bucket and key overwrites the object in place, so the item id
        // and location stay the same.
        client.uploadFile(uploadedFile, item.bucket(), item.fileKey(), contentType);
        ObjectStorageFileInformation stored = client.getFileInformation(item.bucket(), item.fileKey());
        return update(item, item.fileName(), contentType, stored == null ? null : stored.size(), item.readRestriction(), item.writeRestriction(), userSession);
    }

    @Override
    public FileStoreItem updateItemMetadata(String fileId, FileStoreItemPutDto putDto, UserSession userSession) throws SystemException {
        // A null body is reported as a bad request before the item is looked up.
        if (putDto == null) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing FileStoreItemPutDto in request body.");
        }
        FileStoreItem item = getItem(fileId, userSession, false);
        requireAccess(item.writeRestriction(), userSession, "change", fileId);
        // Each null field of the DTO keeps its current value; content type and size cannot be
        // changed here.
        return update(item, Objects.requireNonNullElse(putDto.fileName(), item.fileName()), item.contentType(), item.size(),
                Objects.requireNonNullElse(putDto.readRestriction(), item.readRestriction()),
                Objects.requireNonNullElse(putDto.writeRestriction(), item.writeRestriction()), userSession);
    }

    @Override
    public void deleteItem(String fileId, UserSession userSession, boolean checkWriteRestriction, boolean skipCloudDelete) throws SystemException {
        FileStoreItem item = getItem(fileId, userSession, false);
        if (checkWriteRestriction) {
            requireAccess(item.writeRestriction(), userSession, "delete", fileId);
        }
        // The object is deleted before the metadata, so if the store delete throws, the index
        // document remains; skipCloudDelete removes only the document and leaves the object.
        if (!skipCloudDelete) {
            connection(item.backendConnectionId()).client().deleteFile(item.bucket(), item.fileKey());
        }
        openSearch(() -> openSearchService.getClient().delete(new DeleteRequest(INDEX, fileId)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT));
    }

    /**
     * Registers, under the given restrictions, each object of the bucket (or of every bucket of the
     * store) that no item of the connection names.
     */
    @Override
    public FileStorageSyncResultDto synchronize(FileStorageSyncDto syncDto, UserSession userSession) throws SystemException {
        Connection connection = connection(syncDto.backendConnectionId());
        // Without a bucket, every bucket the client lists is scanned.
        List<String> buckets = StringUtil.isNullOrEmpty(syncDto.bucket()) ? connection.client().listBuckets() : List.of(syncDto.bucket());
        int checked = 0;
        List<FileStoreItem> created = new ArrayList<>();
        for (String bucket : buckets) {
            // Known keys are collected per bucket and only for this connection, so an object
            // registered under another connection still counts as unknown here.
            Set<String> known = search(new SearchSourceBuilder().query(QueryBuilders.boolQuery()
                    .filter(QueryBuilders.termQuery("backendConnectionId", connection.id())).filter(QueryBuilders.termQuery("bucket", bucket))))
                    .stream().map(FileStoreItem::fileKey).collect(Collectors.toSet());
            // Lists with an empty prefix and Integer.MAX_VALUE as the limit; checked counts every
            // listed object, whether new or not.
            for (ObjectStorageFileListingItem object : connection.client().listBucketFilesWithInformation(bucket, "", Integer.MAX_VALUE)) {
                checked++;
                if (!known.contains(object.fileKey())) {
                    // Each new object costs one more store call for its content type, and
                    // synchronized items have no creator service.
                    created.add(register(connection, bucket, object.fileKey(), lastSegment(object.fileKey()),
                            contentType(connection.client().getFileInformation(bucket, object.fileKey())), object.size(),
                            syncDto.readRestriction(), syncDto.writeRestriction(), null, userSession));
                }
            }
        }
        return new FileStorageSyncResultDto(checked, created);
    }

    private Connection connection(String backendConnectionId) throws SystemException {
        // Looks the instance up by id or name and casts the module registered under MODULE_ID to
        // BackendConnectionsModule.
        ModuleInstance instance = ((BackendConnectionsModule) moduleManager.getModuleById(BackendConnectionsModule.MODULE_ID))
                .getModuleInstanceByIdOrName(backendConnectionId);
        if (!INSTANCE_TYPE.equals(instance.getInstanceType())) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "The backend connection '${id}' is no object storage.",
                    MapUtil.mapOf("id", backendConnectionId));
        }
        ModuleConfiguration settings = instance.getConfiguration();
        String url = settings.getSettingValue("objectStorage_url").asString("");
        String accessKey = settings.getSettingValue("objectStorage_accessKey").asString("");
        String secretKey = settings.getSettingValue("objectStorage_secretKey").asString("");
        String region = settings.getSettingValue("objectStorage_region").asString("");
        ObjectStorageClient client;
        try {
            // The client is built inside computeIfAbsent, so a failing build caches nothing; an
            // IllegalArgumentException raised while building it becomes a connection exception
            // that names the URL.
            client = clients.computeIfAbsent(String.join("\n", url, accessKey, secretKey, region),
                    key -> new MinioObjectStorageClient(url, accessKey, secretKey, region));
        } catch (IllegalArgumentException ex) {
            throw new FileStoreConnectionException("connect to '" + url + "'", ex);
        }
        // The record's id is the instance's module id, so items store that id even when the caller
        // passed a name.
        return new Connection(instance.getModuleId(), client, settings.getSettingValue("objectStorage_defaultBucket").asString(""),
                settings.getSettingValue("fileStorageDownloadThroughBpc").asBoolean(false),
                settings.getSettingValue("objectStorage_presignedUrlMinutes").asInt(60));
    }

    /**
     * Generates a new item id, separate from the object key, and records the user as both creator
     * and last modifier with the same timestamp.
     */
    private FileStoreItem register(Connection connection, String bucket, String fileKey, String fileName, String contentType, Long size,
                                        ItemRestriction readRestriction, ItemRestriction writeRestriction, String creatorServiceId,
                                        UserSession userSession) throws SystemException {
        String now = Instant.now().toString();
        return write(new FileStoreItem(UUIDGenerator.randomUUID(), fileName, contentType, size, connection.id(), bucket, fileKey,
                readRestriction, writeRestriction, creatorServiceId, userSession.getLoginName(), now, userSession.getLoginName(), now));
    }

    /**
     * Builds a new record in which id, location, creator service and creation data are copied from
     * the old item, while the modifier and modification time are renewed.
     */
    private FileStoreItem update(FileStoreItem item, String fileName, String contentType, Long size, ItemRestriction readRestriction,
                                        ItemRestriction writeRestriction, UserSession userSession) throws SystemException {
        return write(new FileStoreItem(item.id(), fileName, contentType, size, item.backendConnectionId(), item.bucket(), item.fileKey(),
                readRestriction, writeRestriction, item.creatorServiceId(), item.createdBy(), item.created(),
                userSession.getLoginName(), Instant.now().toString()));
    }

    /**
     * Indexing under the item id replaces any existing document, which is how update overwrites;
     * the IMMEDIATE refresh makes the change searchable before the method returns.
     */
    private FileStoreItem write(FileStoreItem item) throws SystemException {
        openSearch(() -> openSearchService.getClient().index(new IndexRequest(INDEX).id(item.id())
                .source(JsonUtil.getInstance().convertPojoToMap(item)).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT));
        return item;
    }

    /**
     * Scrolls in pages of 1000 hits with a one-minute keep-alive until a page comes back empty;
     * setting the size changes the builder the caller passed in.
     */
    private List<FileStoreItem> search(SearchSourceBuilder source) throws SystemException {
        return openSearch(() -> {
            List<FileStoreItem> items = new ArrayList<>();
            SearchResponse response = openSearchService.getClient().search(new SearchRequest(INDEX)
                    .scroll(TimeValue.timeValueMinutes(1)).source(source.size(1000)), RequestOptions.DEFAULT);
            try {
                while (response.getHits().getHits().length > 0) {
                    for (SearchHit hit : response.getHits().getHits()) {
                        items.add(JsonUtil.getInstance().convertJsonStringToPojo(hit.getSourceAsString(), FileStoreItem.class));
                    }
                    response = openSearchService.getClient().scroll(new SearchScrollRequest(response.getScrollId())
                            .scroll(TimeValue.timeValueMinutes(1)), RequestOptions.DEFAULT);
                }
            } finally {
                // The scroll id is released even when parsing a hit fails partway through.
                openSearchService.releaseScrollId(response);
            }
            return items;
        });
    }

    /**
     * Like a supplier that may throw IOException, so openSearch can turn I/O errors into
     * SystemException.
     */
    private interface OpenSearchCall<T> {
        T call() throws IOException;
    }

    /**
     * Runs the call once the index exists; a request OpenSearch refuses (such as a sort by an
     * unknown field) is a bad request.
     */
    private <T> T openSearch(OpenSearchCall<T> call) throws SystemException {
        try {
            // The migration runs before the first call; if it throws, indexReady stays false and
            // the next call tries it again.
            if (!indexReady) {
                new BpcIndicesMigrator(openSearchService).migrateBpcFileStorageIndex();
                indexReady = true;
            }
            return call.call();
        } catch (IOException | OpenSearchException ex) {
            // Only an OpenSearch 400 maps to FILE_STORAGE_BAD_REQUEST; other OpenSearch statuses
            // and all I/O errors become OPENSEARCH_EXCEPTION.
            throw new SystemException(ex instanceof OpenSearchException openSearchException && openSearchException.status() == RestStatus.BAD_REQUEST
                    ? BpcErrorCode.FILE_STORAGE_BAD_REQUEST : BpcErrorCode.OPENSEARCH_EXCEPTION,
                    "The file metadata could not be read or written: ${cause}", MapUtil.mapOf("cause", ex.getMessage()), ex);
        }
    }

    private static void requireFulfilled(boolean check, ItemRestriction readRestriction, ItemRestriction writeRestriction,
                                                UserSession userSession) throws SystemException {
        // Both restrictions must hold, so a user cannot create an item they could not then read
        // and change themselves.
        if (check && !(readRestriction.isFulfilledBy(userSession) && writeRestriction.isFulfilledBy(userSession))) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "The user does not fulfil the read and write restrictions given.");
        }
    }

    private static void requireAccess(ItemRestriction restriction, UserSession userSession, String access, String fileId) throws SystemException {
        if (!restriction.isFulfilledBy(userSession)) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_FORBIDDEN, "The user may not ${access} the file '${file}'.",
                    MapUtil.mapOf("access", access, "file", fileId));
        }
    }

    private static String contentType(ObjectStorageFileInformation stored) {
        // Falls back to application/octet-stream when there is no information or it has no content
        // type.
        return stored == null || stored.contentType() == null ? MediaType.APPLICATION_OCTET_STREAM : stored.contentType();
    }

    /**
     * A key without '/' is returned whole, because lastIndexOf gives -1 and substring starts at 0;
     * a key ending in '/' gives an empty name.
     */
    private static String lastSegment(String fileKey) {
        return fileKey.substring(fileKey.lastIndexOf('/') + 1);
    }
}
