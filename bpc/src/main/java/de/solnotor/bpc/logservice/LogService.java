/*
 * Declares the operations that LogServiceModule hands on unchanged. Entries are written or deleted
 * for one module instance, and deletions select either by a query and filter interpreted in a time
 * zone or by explicit ids. The tasks it returns have Exception as their result type, and callers
 * run them themselves.
 */
package de.solnotor.bpc.logservice;

import de.solnotor.bpc.api.exception.LogServiceException;
import de.solnotor.bpc.logservice.resource.LogData;
import de.solnotor.bpc.logservice.resource.LogDataEntries;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * Writes, reads and deletes the log entries of a log-service instance: parents and their
 * children. Writes and deletes give a task (or null when nothing was done) that tells the owners
 * of matching percolators when it is run.
 */
public interface LogService {

    /**
     * Writes without reference data from an outside system.
     */
    FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime, LogData logData) throws LogServiceException;

    /**
     * Also stores the references taken from the request headers.
     */
    FutureTask<Exception> logData(LogServiceModuleInstance moduleInstance, ZonedDateTime currentDateTime, LogData logData, ExternalReferenceData externalReferenceData) throws LogServiceException;

    FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, String timeZoneId, String parentQuery, String parentFilter) throws LogServiceException;

    /**
     * Deletes the parents whose ids are listed.
     */
    FutureTask<Exception> deleteData(LogServiceModuleInstance moduleInstance, List<String> parentIDs) throws LogServiceException;

    FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId, String timeZoneId, String childQuery, String childFilter) throws LogServiceException;

    /**
     * Deletes the listed children of one parent.
     */
    FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String parentId, List<String> childIDs) throws LogServiceException;

    /**
     * Selects children by query and filter without naming a parent.
     */
    FutureTask<Exception> deleteChildData(LogServiceModuleInstance moduleInstance, String timeZoneId, String childQuery, String childFilter) throws LogServiceException;

    /**
     * Reads a page from start with at most limit parents, sorting parents and children separately;
     * addChildren decides whether children come along. Only this variant takes the module.
     */
    LogDataEntries getLogDataEntries(LogServiceModule logServiceModule, LogServiceModuleInstance moduleInstance, String timeZoneId, Integer start, Integer limit,
                                                String parentQuery, String parentFilter, String parentSort, String childSort, boolean addChildren) throws LogServiceException;

    /**
     * Reads one parent by its id.
     */
    LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId) throws LogServiceException;

    LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId, String timeZoneId, String childQuery, String childFilter) throws LogServiceException;

    /**
     * Reads one child of one parent.
     */
    LogDataEntries getLogDataEntries(LogServiceModuleInstance moduleInstance, String parentId, String childId) throws LogServiceException;
}
