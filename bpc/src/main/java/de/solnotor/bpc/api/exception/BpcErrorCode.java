/*
 * Maps each API error to the HTTP status of its response and to a translation key built from the
 * constant's name.
 */
package de.solnotor.bpc.api.exception;

/**
 * Error codes of the API, each with the HTTP status of its error response.
 */
public enum BpcErrorCode implements ErrorCode {

    BACKUP_JOB_NOT_FOUND(404),
    BACKUP_NOT_FOUND(404),
    BACKUP_REPOSITORY_NOT_FOUND(404),
    CONNECTION_TEST_FAILED(500),
    CONNECTION_TEST_NOT_SUPPORTED(501),
    FILE_STORAGE_BAD_REQUEST(400),
    FILE_STORAGE_CONNECTION_FAILED(502),
    FILE_STORAGE_FORBIDDEN(403),
    FILE_STORAGE_NOT_FOUND(404),
    /**
     * The status is 200 because the submitted settings are still stored, so the warnings go out in
     * a successful response.
     */
    FRONTEND_WARNING(200),
    MAINTENANCE_MODE_ENABLED(503),
    MODULE_CONFIGURATION_NOT_FOUND(404),
    MODULE_INSTANCE_CREATE_FAILED(400),
    MODULE_INSTANCE_NOT_FOUND(404),
    MODULE_NOT_FOUND(404),
    MODULE_NOT_INSTANTIABLE(400),
    /**
     * This code answers 503, not 404, because ModuleNotFoundException picks it while modules are
     * loading and the module may still come.
     */
    MODULE_NOT_LOADED(503),
    OPENSEARCH_EXCEPTION(500),
    OPENSEARCH_INDEX_MAPPING_NOT_FOUND(404),
    OPENSEARCH_INDEX_NOT_FOUND(404),
    SERVICE_NOT_FOUND(503),
    STORAGE_ITEM_NOT_FOUND(404),
    STORAGE_NO_ACCESS_RIGHT(403),
    STORAGE_STORE_NOT_FOUND(404),
    VALIDATION_INVALID_INPUT(400),
    VALIDATION_MISSING_INPUT(400);

    private final int httpStatus;

    BpcErrorCode(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    @Override
    public int getHttpStatus() {
        return httpStatus;
    }

    @Override
    public String getMessageKey() {
        // For example, MODULE_NOT_FOUND gives the key BPC_ERROR_MODULE_NOT_FOUND. Renaming a
        // constant changes its key, so the translations must be renamed with it.
        return "BPC_ERROR_" + name();
    }
}
