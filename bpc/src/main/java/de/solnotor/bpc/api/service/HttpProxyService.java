/*
 * Declares a proxy for a configured backend connection, addressed by instance id. getConfig yields
 * the connection's settings. One method per HTTP verb forwards a request with the caller's URI
 * info, headers and session, and returns the backend's response.
 */
package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Forwards requests to the target of a backend connection and hands back its answer.
 */
public interface HttpProxyService {

    /**
     * The settings of the backend connection.
     */
    ModuleConfiguration getConfig(String instanceId) throws ModuleNotFoundException, ModuleInstanceNotFoundException;

    Response doGet(String instanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, boolean forceJson) throws Exception;

    /**
     * Only POST and PUT carry a body, as raw bytes. Every verb method declares Exception, so
     * callers must handle any failure.
     */
    Response doPost(String instanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body, boolean forceJson) throws Exception;

    Response doPut(String instanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, byte[] body, boolean forceJson) throws Exception;

    Response doDelete(String instanceId, String targetPath, String targetUrl, UriInfo uriInfo, HttpHeaders headers, UserSession userSession, boolean forceJson) throws Exception;
}
