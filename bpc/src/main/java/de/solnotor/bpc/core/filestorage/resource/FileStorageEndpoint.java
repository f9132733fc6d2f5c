/*
 * Exposes a JAX-RS resource under the path file-storage for file items. Through it clients can
 * read and list metadata, download a file or get a download link, upload new content, register an
 * object already in cloud storage, replace content, change metadata, delete, and start an index
 * synchronisation. Each handler checks its own request parameters, then fetches the
 * FileStorageService from a tracker on every call and passes the work to it. Any failure it
 * catches becomes an error response built by ErrorResponse in the language taken from the request
 * headers. The three trackers are created only in onStartup, so that method must run before the
 * first request is served. Multipart uploads are parsed by private helpers that pick form parts by
 * their Content-Disposition name, and any temporary UploadedFile is cleaned up in a finally block.
 */
package de.solnotor.bpc.core.filestorage.resource;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.jaxrs.annotation.JacksonFeatures;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ErrorResponse;
import de.solnotor.bpc.api.ItemRestriction;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.BpcErrorCode;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.filestorage.FileStorageService;
import de.solnotor.bpc.api.filestorage.FileStorageSyncDto;
import de.solnotor.bpc.api.filestorage.FileStorageSyncResultDto;
import de.solnotor.bpc.api.filestorage.FileStoreItem;
import de.solnotor.bpc.api.filestorage.FileStoreItemCreateFromReferenceDto;
import de.solnotor.bpc.api.filestorage.FileStoreItemPutDto;
import de.solnotor.bpc.api.filestorage.FileStoreItems;
import de.solnotor.bpc.api.filestorage.FileUploadedResponseDto;
import de.solnotor.bpc.api.service.ErrorResponseService;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.ItemRestrictionFactory;
import de.solnotor.bpc.core.deployment.UploadedFile;
import de.solnotor.bpc.jaxrs.BpcRoleOrRightRequired;
import de.solnotor.bpc.jaxrs.BpcUserSessionRequired;
import de.solnotor.bpc.jaxrs.OperationDescription;
import de.solnotor.bpc.jaxrs.ReturnDescription;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.StringUtil;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleContext;

@Tag(name = "File Storage API",
        description = "File storage endpoints provide functionality to store files and binary " +
                "data through configured file storage backend connections.\n")
@Path("file-storage")
public class FileStorageEndpoint {

    private static final Logger LOGGER =  LogManager.getLogger(FileStorageEndpoint.class);
    /**
     * OSGi bundle context given to the constructor. It is read only in onStartup, where it opens
     * the service trackers.
     */
    private final BundleContext bundleContext;
    /**
     * All three tracker fields stay null until onStartup assigns them. Every handler dereferences
     * fileStorageServiceTracker, and every error path uses errorResponseServiceTracker, so
     * requests must not arrive before startup.
     */
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;
    private BpcServicesTracker<FileStorageService> fileStorageServiceTracker;
    /**
     * Used only by getCoreModule, which is reached solely when getDownloadURL builds a link to
     * this server's own download handler.
     */
    private BpcServicesTracker<ModuleManager> moduleManagerTracker;

    /**
     * Body of the download-url response, serialized as a JSON object with the single field url. It
     * holds either a presigned backend link or a link back to downloadFile.
     */
    public record DownloadUrlDto(String url) { }


    /**
     * Only stores the context. No tracker exists after construction, so the instance cannot serve
     * requests until onStartup has run.
     */
    public FileStorageEndpoint(BundleContext bundleContext) {
        LOGGER.info("StatusEndpoint bundleContext={}", bundleContext);
        this.bundleContext = bundleContext;
    }


    /**
     * Creates one tracker per service type the handlers need: error responses, file storage and
     * the module manager. It must run before the first request, because the handlers read these
     * fields without a null check.
     */
    public void onStartup() {
        LOGGER.info("onStartup");
        errorResponseServiceTracker = new BpcServicesTracker<>(bundleContext, ErrorResponseService.class);
        fileStorageServiceTracker = new BpcServicesTracker<>(bundleContext, FileStorageService.class);
        moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class);
    }

    /**
     * Counterpart of onStartup. It passes this instance to BpcServicesTracker.stopAll and resets
     * none of the tracker fields itself.
     */
    public void onShutdown() {
        LOGGER.info("onShutdown");
        BpcServicesTracker.stopAll(this);
    }


    /**
     * Returns the metadata of one item. An empty or missing id is rejected before the service is
     * looked up. Any exception is logged and turned into an error response, including one thrown
     * while fetching the service from the tracker.
     */
    @GET
    @Path("file/{fileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK", content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = FileStoreItem.class))),
            @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
            @ApiResponse(responseCode = "403", description = "The user has no read permission for the file."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @OperationDescription(
            summary = "Retrieves metadata of a file in the file storage.",
            description = "Retrieves metadata of a file in the file storage."
    )
    @ReturnDescription(
            "Returns the metadata of the requested file in JSON format."
    )
    public Response getFileInformation(@Parameter(description = "The File ID")
                                       @PathParam("fileId") String fileId,
                                       @Context UserSession userSession,
                                       @Context HttpHeaders hh) {
        LOGGER.debug("getFileInformation fileId={}", fileId);
        try {
            // Check parameter
            if (StringUtil.isNullOrEmpty(fileId)) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing Parameter: fileId");
            }
            // The service is fetched from the tracker on each request rather than held in a field,
            // so a failed lookup also lands in the catch below.
            FileStoreItem fileItem = fileStorageServiceTracker.getService()
                    .getItem(fileId, userSession, true);
            // The item is written as indented JSON because INDENT_OUTPUT is enabled on this
            // method.
            return Response.ok(fileItem, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            LOGGER.error("get file store item failed", e);
            // Same error path as in every other handler here. The response is built from the
            // exception, its language comes from the request headers, and the text is produced
            // through the tracked ErrorResponseService.
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }

    }

    /**
     * Lists item metadata one page at a time. All five query values are passed to getItems
     * unchanged, and this method checks none of them. For example, a request with no query
     * parameters calls getItems(0, 1000, "", "", "", session), since connection, bucket and sort
     * default to empty strings, not null.
     */
    @GET
    @Path("files")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    @ApiResponses(
            @ApiResponse(responseCode = "200", description = "OK", content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = FileStoreItems.class)))
    )
    @OperationDescription(
            summary = "Retrieves a list of file metadata in the file storage.",
            description = "Retrieves a list of file metadata in the file storage."
    )
    @ReturnDescription(
            "Returns a JSON array containing metadata for files stored in the object store bucket."
    )
    public Response getFileList(@Parameter(description = "The file storage backend connection ID (optional)")
                                    @QueryParam("backendConnectionId")
                                    @DefaultValue("")
                                    String backendConnectionId,
                               @Parameter(description = "The object stores bucket name (optional)")
                                    @QueryParam("bucket")
                                    @DefaultValue("")
                                    String bucket,
                               @Parameter(description = "first record to be read (optional, default = 0)")
                                    @QueryParam("start")
                                    @DefaultValue("0")
                                    Integer start,
                               @Parameter(description = "number of records to read (optional, default = 1000, max. 10.000)")
                                    @QueryParam("limit")
                                    @DefaultValue("1000")
                                    Integer limit,
                               @Parameter(description = "sort instruction (ExtJS-JSON) (optional)")
                                    @QueryParam("sort")
                                    @DefaultValue("")
                                    String sort,
                               @Context UserSession userSession,
                               @Context HttpHeaders hh) {
        LOGGER.debug("getFileInformation backendConnectionId={}, bucket={}, start={}, limit={}", backendConnectionId, bucket, start, limit);
        try {
            // The argument order differs from the query order: start and limit come first here,
            // before connection, bucket and sort.
            FileStoreItems fileItems = fileStorageServiceTracker.getService()
                    .getItems(start, limit, backendConnectionId, bucket, sort, userSession);
            return Response.ok(fileItems, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            LOGGER.error("get file store items failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }

    }

    /**
     * Passes back whatever Response the service builds for the file, without changing it. Unlike
     * most handlers here, it catches only SystemException and URISyntaxException and logs neither,
     * so any other exception leaves this method to the JAX-RS runtime.
     */
    @GET
    @Path("download/{fileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "307", description = "Redirect to download"),
            @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
            @ApiResponse(responseCode = "403", description = "The user has no read permission to request a download."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @OperationDescription(
            summary = "Downloads the requested file from the file storage.",
            description = """
                    Downloads the requested file from the file storage.
                    
                    This is done by redirecting to a presigned download URL or \
                    streaming the cloud file content (depending on the option 'fileStorageDownloadThroughBpc').
                    """
    )
    @ReturnDescription(
            "The requested file as a download."
    )
    public Response downloadFile(@Parameter(description = "The File ID")
                                     @PathParam("fileId") String fileId,
                                 @Parameter(description = "If true, the content-disposition header is set to 'inline', otherwise 'attachment'.")
                                     @QueryParam("inline")
                                     @DefaultValue("false")
                                     String inline,
                                 @Context UserSession userSession,
                                 @Context HttpHeaders hh) {
        LOGGER.debug("downloadFile fileId={}", fileId);
        // Only the text true, in any letter case, turns on inline. TRUE gives true, while 1, yes
        // or an empty value give false. The check sits before the try because it cannot throw.
        boolean bIsInline = "true".equalsIgnoreCase(inline);
        try {
            // Check parameter
            if (StringUtil.isNullOrEmpty(fileId)) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing Parameter: fileId");
            }
            // The fileId check above guarantees the service never receives an empty id.
            return fileStorageServiceTracker.getService()
                    .createDownloadResponse(fileId, bIsInline, userSession);
        } catch (SystemException | URISyntaxException ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }

    }

    /**
     * Chooses which URL to return from the service's isDownloadThroughBpcSet answer for this file
     * and user. When that answer is false, the link is a presigned backend URL. When it is true,
     * the link points back at this resource's own download handler.
     */
    @GET
    @Path("download-url/{fileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Download URL", content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = FileStorageEndpoint.DownloadUrlDto.class))),
            @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
            @ApiResponse(responseCode = "403", description = "The user has no read permission to request a download."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @OperationDescription(
            summary = "Get a download URL for the requested file from the file storage.",
            description = """
                    Get a download URL for the requested file from the file storage.
                    
                    The return body is a presigned download URL to the file or \
                    the url of the download endpoint (depending on the option 'fileStorageDownloadThroughBpc').
                    """
    )
    @ReturnDescription(
            "A temporary valid download url for the requested file."
    )
    public Response getDownloadURL(@Parameter(description = "The File ID")
                                       @PathParam("fileId") String fileId,
                                   @Parameter(description = "If true, the content-disposition header is set to 'inline', otherwise 'attachment'.")
                                       @QueryParam("inline")
                                       @DefaultValue("false")
                                       String inline,
                                   @Context HttpServletRequest servletRequest,
                                   @Context UserSession userSession,
                                   @Context HttpHeaders hh) {
        LOGGER.debug("getDownloadURL fileId={}", fileId);
        boolean bIsInline = "true".equalsIgnoreCase(inline);
        try {
            // Check parameter
            if (StringUtil.isNullOrEmpty(fileId)) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing Parameter: fileId");
            }
            // Fetched once and reused for both calls below, so both ask the same service instance.
            FileStorageService fss = fileStorageServiceTracker.getService();
            if (!fss.isDownloadThroughBpcSet(fileId, userSession)) {
                // The inline flag reaches the service only in this branch. The other branch
                // carries it to the download handler through the copied query string.
                URL presignedUrl = fss.getPresignedDownloadUrl(fileId, bIsInline, userSession);
                DownloadUrlDto result = new DownloadUrlDto(presignedUrl.toString());
                return Response.ok(result).build();
            } else {
                // Rebuilds the current request path plus its query, so parameters such as
                // inline=true survive into the returned link. For example, a call to
                // …/file-storage/download-url/f1?inline=true keeps exactly that path and query at
                // this point.
                String reqUri = servletRequest.getRequestURI();
                String queryString = servletRequest.getQueryString();
                // A missing or empty query string adds no question mark, so the path is used as
                // is.
                if (!StringUtil.isNullOrEmpty(queryString)) {
                    reqUri += "?" + queryString;
                }
                // Fails with the lookup error if the core module cannot be found.
                String downloadUri = getDirectBpcDownloadUrl(reqUri);
                DownloadUrlDto result = new DownloadUrlDto(downloadUri);
                return Response.ok(result).build();
            }
        } catch (SystemException ex) {
            return ErrorResponse.forException(ex)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }




    /**
     * Creates a new item from multipart form data. The parts are read in a fixed order: file,
     * bucket, backendConnectionId, readRestriction, writeRestriction, creatorServiceId. The first
     * missing, duplicated or malformed part therefore decides which error the client sees. The
     * UploadedFile is built only after all text parts have parsed, so a bad form never creates
     * one.
     */
    @POST
    @Path("upload")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(role = "FILE_STORAGE_ADMIN", right = "FILE_STORAGE_UPLOAD")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "File has been stored", content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = FileUploadedResponseDto.class))),
            @ApiResponse(responseCode = "400", description = "Missing form data content"),
            @ApiResponse(responseCode = "400", description = "The user does not fulfill the passed read or write restrictions.")
    })
    @RequestBody(
            description = "The multipart request containing the file and metadata.",
            required = true,
            content = {
                    @Content(
                            mediaType = MediaType.MULTIPART_FORM_DATA,
                            schema = @Schema(implementation = FileUploadForm.class)
                    )
            }
    )
    @OperationDescription(
            summary = "Create a file in the file storage.",
            description = """
                    Create a file in the file storage.
                    
                    The file and necessary metadata are passed via multipart form data.
                    Required are the following form fields:
                    
                    * `file`: the uploaded file
                    * `backendConnectionId`: the ID of the configured file storage backend connection
                    * `readRestriction`: the read restriction
                    * `writeRestriction`: the write restriction
                    
                    The parameter `bucket` specifies the name of the bucket to upload to. If omitted, the default bucket defined in the file storage connection is used.
                    
                    Additionally, a form field `creatorServiceId` can be specified, referring to the service instance that triggers the upload.
                    
                    The read and write restrictions use the following format:
                    [source,json]
                    ----
                    {
                         "user": "hans_schmidt",
                         "organisations": [ "DEFAULT" ],
                         "roles": [ "expert", "advanced", "beginner" ],
                         "rights": [ "loadModule_monitor" ]
                    }
                    ----
                    
                    The evaluation is done as follows:
                    
                    * User Specific: If the user field is present, all other fields are ignored. Only this exact user satisfies the restriction.
                    * Role/Right/Org Constraints: If the user field is omitted, the user must satisfy all specified (non-empty) arrays (AND logic between fields):
                      - Organisations: User must belong to at least one listed organisation (OR logic).
                      - Roles: User must have at least one listed role (OR logic).
                      - Rights: User must have at least one listed right (OR logic).
                      
                    Note, the uploader needs to fulfill both read and write restrictions.
                    """
    )
    @ReturnDescription(
            "The created file metadata, including a success flag."
    )
    public Response uploadFile(@Parameter(hidden = true) List<Attachment> attachments,
                               @Context UserSession userSession,
                               @Context HttpHeaders hh) {
        LOGGER.debug("uploadFile attachments=..");
        UploadedFile uploadedFile = null;
        try {
            // Extract parameter from attachments
            if (attachments == null || attachments.isEmpty()) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing Multipart Form-Data with file and metadata");
            }
            // Exactly one part named file must exist. Its content is not read here but handed to
            // UploadedFile further down.
            Attachment fileAttachment = getSingleAttachmentOfName(attachments, "file");
            // Optional parts become null when absent. Duplicated or unreadable ones fail as
            // required ones do.
            String bucketName = extractOptionalStringValueFromAttachment(attachments, "bucket");
            // Required, but read as plain text, so a part that is present but empty yields an
            // empty string, not null, and passes this step.
            String backendConnectionId = extractStringValueFromAttachment(attachments, "backendConnectionId");
            // Each restriction part must contain JSON that can be read into a map. A missing part
            // fails before parsing, and writeRestriction is read only if readRestriction
            // succeeded.
            ItemRestriction readRestriction = extractItemRestrictionFromAttachment(attachments, "readRestriction");
            ItemRestriction writeRestriction = extractItemRestrictionFromAttachment(attachments, "writeRestriction");
            // A missing creatorServiceId becomes null, just like a missing bucket, and both nulls
            // are passed on to createItem.
            String creatorServiceId = extractOptionalStringValueFromAttachment(attachments, "creatorServiceId");
            // Assigned to the outer variable before the service call, so the finally block cleans
            // it up even when createItem throws.
            uploadedFile = new UploadedFile(fileAttachment);

            // Create the file
            FileStoreItem createdItem = fileStorageServiceTracker.getService().createItem(
                    uploadedFile, bucketName, backendConnectionId,
                    readRestriction, writeRestriction, creatorServiceId,
                    userSession, true
            );
            // The success flag is always true at this point, because every failure returns through
            // the catch block instead.
            FileUploadedResponseDto responseDto = new FileUploadedResponseDto(true, createdItem);
            return Response.ok(responseDto).build();
        } catch (Exception e) {
            LOGGER.error("Create file store item failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        } finally {
            // Runs on both success and error. The helper ignores null and swallows its own
            // failures, so the response already chosen is kept.
            cleanupUploadedFile(uploadedFile);
        }
    }

    /**
     * Registers an object that already exists in cloud storage, described by a JSON body, instead
     * of receiving its bytes. Only backendConnectionId, fileKey and the two restrictions are
     * checked here. The bucket, filename, contentType and creatorServiceId fields may be absent
     * and are not checked in this method.
     */
    @POST
    @Path("existing-file")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(role = "FILE_STORAGE_ADMIN", right = "FILE_STORAGE_UPLOAD")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "File has been stored", content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = FileUploadedResponseDto.class))),
            @ApiResponse(responseCode = "400", description = "Missing information needed to store file"),
            @ApiResponse(responseCode = "400", description = "The user does not fulfill the passed read or write restrictions."),
            @ApiResponse(responseCode = "404", description = "The referenced file does not exist.")
    })
    @OperationDescription(
            summary = "Add a file in the file storage by passing a reference to a file in the cloud storage.",
            description = """
                    Add a file in the file storage by passing a reference to a file in the cloud storage.
                    
                    The file key and necessary metadata are passed in the request body as JSON.
                    The following fields are required:
                    
                    * `backendConnectionId`: the ID of the configured file storage backend connection
                    * `bucket`: the name of the bucket/container where the file is stored - if omitted, the default bucket is used
                    * `fileKey`: the file key
                    * `readRestriction`: the read restriction
                    * `writeRestriction`: the write restriction
                    
                    The following fields are optional and if not present, the information is taken from the file metadata at the cloud storage provider.
                    
                    * `filename`: the file name
                    * `contentType`: the files content type
                    
                    Additionally, a field `creatorServiceId` can be specified, referring to the service instance that triggers the upload.
                    
                    The read and write restrictions use the following format:
                    [source,json]
                    ----
                    {
                         "user": "hans_schmidt",
                         "organisations": [ "DEFAULT" ],
                         "roles": [ "expert", "advanced", "beginner" ],
                         "rights": [ "loadModule_monitor" ]
                    }
                    ----
                    
                    The evaluation is done as follows:
                    
                    * User Specific: If the user field is present, all other fields are ignored. Only this exact user satisfies the restriction.
                    * Role/Right/Org Constraints: If the user field is omitted, the user must satisfy all specified (non-empty) arrays (AND logic between fields):
                      - Organisations: User must belong to at least one listed organisation (OR logic).
                      - Roles: User must have at least one listed role (OR logic).
                      - Rights: User must have at least one listed right (OR logic).
                      
                    Note, the uploader needs to fulfill both read and write restrictions.
                    """
    )
    @ReturnDescription(
            "The created file metadata, including a success flag."
    )
    public Response addFileByReference(FileStoreItemCreateFromReferenceDto createFromReferenceDto,
                               @Parameter(description = """
                                        If false, the file information is not retrieved from the cloud provider.
                                        Useful, if the file will be uploaded at a latter time.
                                        """)
                                    @QueryParam("check-file")
                                    @DefaultValue("true")
                                    boolean checkFile,
                               @Context UserSession userSession,
                               @Context HttpHeaders hh) {
        LOGGER.debug("addFileByReference createFromReferenceDto={}, checkFile={}", createFromReferenceDto, checkFile);
        try {
            // Check DTO
            if (createFromReferenceDto == null) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing FileStoreItemCreateFromReferenceDto in request body.");
            }
            // An empty string counts as missing for both text fields, while the restrictions are
            // rejected only when null.
            if (StringUtil.isNullOrEmpty(createFromReferenceDto.backendConnectionId())) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing field 'backendConnectionId'");
            }
            if (StringUtil.isNullOrEmpty(createFromReferenceDto.fileKey())) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing field 'fileKey'");
            }
            if (createFromReferenceDto.readRestriction() == null) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing field 'readRestriction'");
            }
            if (createFromReferenceDto.writeRestriction() == null) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing field 'writeRestriction'");
            }

            // Create the file
            FileStoreItem createdItem = fileStorageServiceTracker.getService().createItemFromReference(
                    createFromReferenceDto, userSession, true, checkFile);
            // Built the same way as in uploadFile, so both create paths return the same response
            // shape.
            FileUploadedResponseDto responseDto = new FileUploadedResponseDto(true, createdItem);
            return Response.ok(responseDto).build();
        } catch (Exception e) {
            LOGGER.error("Create file store item failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Swaps the stored content of an existing item for the single uploaded part, through the
     * service's updateFile. Metadata changes use changeFileMetadata instead.
     */
    @PUT
    @Path("upload/{fileId}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "File has been updated", content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = FileStoreItem.class))),
            @ApiResponse(responseCode = "400", description = "Missing file ID parameter or file upload."),
            @ApiResponse(responseCode = "403", description = "The user does not fulfill the write restrictions."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @RequestBody(
            description = "The multipart request containing the new file.",
            required = true,
            content = {
                    @Content(
                            mediaType = MediaType.MULTIPART_FORM_DATA,
                            schema = @Schema(implementation = FileUploadReplaceForm.class)
                    )
            }
    )
    @OperationDescription(
            summary = "Replaces an existing file in the file storage.",
            description = """
                    Replaces an existing file in the file storage.
                    
                    The file is passed via multipart form data.
                    """
    )
    @ReturnDescription(
            "The updated file metadata."
    )
    public Response replaceFile(@Parameter(description = "The File ID")
                                    @PathParam("fileId") String fileId,
                                @Parameter(hidden = true) List<Attachment> attachments,
                                @Context UserSession userSession,
                                @Context HttpHeaders hh) {
        LOGGER.debug("replaceFile attachments=..");
        UploadedFile uploadedFile = null;
        try {
            // Check parameter
            if (StringUtil.isNullOrEmpty(fileId)) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing Parameter: fileId");
            }
            // Exactly one part is required, and its name is never checked. A single part with any
            // name is taken as the new file. A form sending the file plus one extra field, i.e.
            // two parts, is rejected.
            if (attachments == null || attachments.size() != 1) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "The multipart form data should contain only the file.");
            }

            // Assigned before updateFile runs, so the finally block cleans the temporary upload
            // whether or not the update succeeds.
            uploadedFile = new UploadedFile(attachments.get(0));
            // Replace the file
            FileStoreItem updatedFileItem = fileStorageServiceTracker.getService()
                    .updateFile(fileId, uploadedFile, userSession);
            return Response.ok(updatedFileItem).build();
        } catch (Exception e) {
            LOGGER.error("Update file failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        } finally {
            cleanupUploadedFile(uploadedFile);
        }
    }

    /**
     * Applies a metadata update through updateItemMetadata. Only fileId is checked here; the DTO
     * goes to the service as received, without any field check in this method.
     */
    @PUT
    @Path("file/{fileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Returns the updated file store item", content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = FileStoreItem.class))),
            @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
            @ApiResponse(responseCode = "403", description = "The user has no write permission to perform deletion."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @OperationDescription(
            summary = "Updates the metadata of a file in the file storage.",
            description = """
                    Updates the metadata of a file in the file storage.
                    
                    Updates can be applied to 'File Name', 'Read Restrictions' and 'Write Restrictions'.
                    Fields in the PUT-DTO that are left out will not be updated.
                    """
    )
    public Response changeFileMetadata(@Parameter(description = "The File ID")
                                    @PathParam("fileId") String fileId,
                                       FileStoreItemPutDto fileStoreItemPutDto,
                                       @Context UserSession userSession,
                                       @Context HttpHeaders hh) {
        LOGGER.debug("changeFileMetadata fileStoreItemPutDto=..");
        try {
            // Check parameter
            if (StringUtil.isNullOrEmpty(fileId)) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing Parameter: fileId");
            }
            // Unlike the upload handlers, this creates no UploadedFile, so there is nothing to
            // clean up afterwards.
            FileStoreItem updatedItem = fileStorageServiceTracker.getService()
                    .updateItemMetadata(fileId, fileStoreItemPutDto, userSession);
            return Response.ok(updatedItem).build();
        } catch (Exception e) {
            LOGGER.error("delete file store item failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Removes an item through deleteItem and answers success with 204 No Content and an empty
     * body.
     */
    @DELETE
    @Path("file/{fileId}")
    @Produces(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
    @BpcUserSessionRequired
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Deletion was successful."),
            @ApiResponse(responseCode = "400", description = "File ID parameter is missing."),
            @ApiResponse(responseCode = "403", description = "The user has no write permission to perform deletion."),
            @ApiResponse(responseCode = "404", description = "The requested file does not exist.")
    })
    @OperationDescription(
            summary = "Deletes a file in the file storage.",
            description = "Deletes a file in the file storage."
    )
    public Response deleteFile(@Parameter(description = "The File ID")
                               @PathParam("fileId") String fileId,
                               @Parameter(description = "If true, only the metadata of the file will be removed, not the file itself from the cloud storage.")
                                @QueryParam("skipCloudDelete")
                                @DefaultValue("false")
                                boolean skipCloudDelete,
                               @Context UserSession userSession,
                               @Context HttpHeaders hh) {
        LOGGER.debug("deleteFile fileId={}", fileId);
        try {
            // Check parameter
            if (StringUtil.isNullOrEmpty(fileId)) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing Parameter: fileId");
            }
            // skipCloudDelete is passed unchanged from the query and defaults to false.
            fileStorageServiceTracker.getService()
                    .deleteItem(fileId, userSession, true, skipCloudDelete);
            return Response.noContent().build();
        } catch (Exception e) {
            LOGGER.error("delete file store item failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    /**
     * Runs the service's synchronize call and returns its result DTO in the same response once
     * that call returns. A connection id and both restrictions are required. No bucket check is
     * made, so an absent bucket goes through to the service as sent.
     */
    @POST
    @Path("index")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @JacksonFeatures(serializationEnable={SerializationFeature.INDENT_OUTPUT})
    @BpcRoleOrRightRequired(role = "FILE_STORAGE_ADMIN", right = "FILE_STORAGE_INDEXING")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Indexing process has been completed.", content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = FileStorageSyncResultDto.class))),
            @ApiResponse(responseCode = "400", description = "Missing/invalid parameters."),
            @ApiResponse(responseCode = "403", description = "The user has no permission to perform indexing.")
    })
    @OperationDescription(
            summary = "Triggers an indexing process from cloud storage to the OpenSearch index.",
            description = """
                    Triggers an indexing process from cloud storage to the OpenSearch index.
                    
                    Missing metadata entries in the File-Storage OpenSearch index will be created for files in the cloud storage.
                    Only files that are not already present in the index will be indexed.
                    
                    The backend connection ID is required.
                    If a bucket is specified, only that bucket will be synchronized.
                    Otherwise, all buckets of the backend connection will be synchronized.
                    """
    )
    public Response indexFiles(FileStorageSyncDto syncDto,
                               @Context UserSession userSession,
                                   @Context HttpHeaders hh) {
        LOGGER.debug("indexFiles syncDto={}", syncDto);
        try {
            // Check DTO
            if (syncDto == null) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing FileStorageSyncDto in request body.");
            }
            // Same order rule as in addFileByReference: the first missing field is the only one
            // reported.
            if (StringUtil.isNullOrEmpty(syncDto.backendConnectionId())) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing field 'backendConnectionId'");
            }
            if (syncDto.readRestriction() == null) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing field 'readRestriction'");
            }
            if (syncDto.writeRestriction() == null) {
                throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST, "Missing field 'writeRestriction'");
            }

            // Trigger synchronization
            FileStorageSyncResultDto resultDto = fileStorageServiceTracker.getService()
                    .synchronize(syncDto, userSession);
            return Response.ok(resultDto).build();
        } catch (Exception e) {
            LOGGER.error("Synchronization failed", e);
            return ErrorResponse.forException(e)
                    .languageFrom(hh)
                    .usingTracker(errorResponseServiceTracker)
                    .build();
        }
    }

    //--- Helper Methods ---

    /**
     * Extract element from multipart form data
     * @param attachments The multipart form data content
     * @param name The name of the multipart element
     * @return the Attachment of the form element
     * @throws SystemException No element or more than one of that name exists (exactly one is allowed).
     */
    private Attachment getSingleAttachmentOfName(List<Attachment> attachments, @NotNull String name) throws SystemException {
        // Compares the name parameter of each part's Content-Disposition exactly and
        // case-sensitively, so a part named File does not count as file. A part whose disposition
        // has no name parameter gives null from the map and never matches.
        List<Attachment> attachmentsOfName = attachments.stream()
                .filter(attachment -> name.equals(
                        attachment.getContentDisposition().getParameters().get("name")))
                .toList();
        // Zero matches and more than one match both raise the bad-request code. For example, two
        // parts named bucket fail even though bucket is optional.
        if (attachmentsOfName.isEmpty()) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST,
                    String.format("Missing Multipart Form-Data element '%s'", name));
        } else if (attachmentsOfName.size() > 1) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST,
                    String.format("Duplicate Multipart Form-Data element '%s' is not permitted", name));
        }
        return attachmentsOfName.get(0);
    }

    /**
     * Extract a string value from a multipart form data element.
     * @param attachments The multipart form data attachments
     * @param name The name of the form data element
     * @return The string value of the element
     * @throws SystemException Element does not exist
     */
    private String extractStringValueFromAttachment(
            List<Attachment> attachments, @NotNull String name) throws SystemException {
        // Throws before any reading if the part is absent or occurs more than once.
        Attachment attachment = getSingleAttachmentOfName(attachments, name);
        // Both the stream and the reader are closed by try-with-resources, whether reading
        // succeeds or throws.
        try (InputStream input = attachment.getDataHandler().getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // Decodes as UTF-8 and joins the lines with a single LF. Line ends are normalised and
            // a final one is dropped: two lines each ending in CR LF come back as the two lines
            // joined by one LF. A part with no content gives the empty string.
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            // A read failure is reported with the bad-request code and the IOException message, so
            // it is not treated as a server fault.
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST,
                    String.format("Failed to extract Multipart Form-Data element '%s': %s", name, e.getMessage()));
        }
    }

    /**
     * Extract a string value from a multipart form data element.
     * Return null, if element does not exist.
     * @param attachments The multipart form data attachments
     * @param name The name of the form data element
     * @return The string value of the element or null, if element does not exist
     */
    private String extractOptionalStringValueFromAttachment(
            List<Attachment> attachments, @NotNull String name) throws SystemException {
        // Only an absent element gives null. A duplicated or unreadable one fails as a required one
        // does.
        if (attachments.stream().noneMatch(attachment -> name.equals(attachment.getContentDisposition().getParameters().get("name")))) {
            // Only here is the value null. The callers pass that null on, as bucket or
            // creatorServiceId, to createItem.
            return null;
        }
        // The list is scanned a second time. At least one part now matches, so only a duplicate or
        // a read error can still fail.
        return extractStringValueFromAttachment(attachments, name);
    }

    /**
     * Extract the ItemRestriction from a multipart form data element that contains a JSON string.
     * @param attachments The multipart form data attachments
     * @param name The name of the form data element
     * @return The ItemRestriction object
     * @throws SystemException Element does not exist
     */
    private ItemRestriction extractItemRestrictionFromAttachment(List<Attachment> attachments, @NotNull String name) throws SystemException {
        // A missing, duplicated or unreadable part has already thrown at this point, before any
        // JSON parsing.
        String restrictionJsonString = extractStringValueFromAttachment(attachments, name);
        try {
            // Only an IOException from parsing is mapped here. Anything ItemRestrictionFactory
            // throws propagates to uploadFile, whose catch of Exception turns it into an error
            // response.
            Map<String, Object> restrictionMap = JsonUtil.jsonStringAsMap(restrictionJsonString);
            return ItemRestrictionFactory.create(restrictionMap);
        } catch (IOException e) {
            throw new SystemException(BpcErrorCode.FILE_STORAGE_BAD_REQUEST,
                    String.format("Failed to extract Multipart Form-Data element '%s': %s", name, e.getMessage()));
        }
    }

    /**
     * Null means no UploadedFile was created, for example when form parsing failed first.
     * Exceptions from cleanUp are logged as warnings and swallowed. This runs inside finally
     * blocks, so a throw here would replace the handler's response or its original error.
     */
    private void cleanupUploadedFile(UploadedFile uploadedFile) {
        if (uploadedFile == null) {
            return;
        }

        try {
            uploadedFile.cleanUp();
        } catch (Exception ex) {
            LOGGER.warn("Clean up of uploaded file failed", ex);
        }
    }

    // --- Multipart form data DTO objects ---

    /**
     * Object for OpenAPI description of the multipart form data content.
     */
    public static class FileUploadForm {
        /**
         * Used only as the schema of the upload request body in the OpenAPI description.
         * uploadFile reads the parts by name from the attachment list, so these field names must
         * stay equal to the names used there.
         */
        @Schema(type = "string", format = "binary", description = "The file to upload.")
        public InputStream file;
        @Schema(type = "string", description = "Name of the bucket", example = "my-storage-bucket")
        public String bucket;
        @Schema(type = "string", description = "ID of the configured file storage backend connection to use", example = "1111222233334")
        public String backendConnectionId;
        public ItemRestriction readRestriction;
        public ItemRestriction writeRestriction;
        @Schema(type = "string", description = "Optional ID of the service that uses this endpoint (e.g. a Log-Service instance)")
        public String creatorServiceId;
    }

    /**
     * Object for OpenAPI description of the multipart form data content.
     */
    public static class FileUploadReplaceForm {
        /**
         * Documents a part named file, though replaceFile accepts one part under any name.
         */
        @Schema(type = "string", format = "binary", description = "The new file to replace the current file with.")
        public InputStream file;
    }


    /**
     * Asks the tracked module manager for the module registered under the id _core and casts it to
     * CoreModule. A failed service or module lookup surfaces as the declared exceptions.
     */
    private CoreModule getCoreModule() throws ServiceNotFoundException, ModuleNotFoundException {
        return (CoreModule) moduleManagerTracker.getService().getModuleById("_core");
    }

    /**
     * Builds an absolute URL by joining the configured BPC frontend URL and the request URI with
     * StringUtil.glue, using '/' as separator. A failure to find the core module is logged and
     * thrown.
     */
    private String getDirectBpcDownloadUrl(String requestUri) throws SystemException {
        try {
            CoreModule coreModule = getCoreModule();
            String bpcFrontendUrl = coreModule.getBpcFrontendUrl();
            // The frontend base comes from the core module on each call, so a changed setting
            // applies to the next link built.
            String uri = StringUtil.glue(bpcFrontendUrl, requestUri, '/');
            // Turns the link to this download-url request into the matching download request. For
            // example, base plus …/file-storage/download-url/f1?inline=true becomes base plus
            // …/file-storage/download/f1?inline=true, so the client reaches downloadFile with the
            // same id and inline flag.
            uri = uri.replace("/download-url/", "/download/");
            return uri;
        }catch (SystemException e){
           // Logged here because the SystemException handler in getDownloadURL does not log. The
           // exception is rethrown unchanged, so the caller still builds the error response.
           LOGGER.error("Exception generating download uri", e);
           throw e;
        }
    }
}
