package de.solnotor.bpc.core.auth.idp;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

/**
 * A login request for an identity provider: the HTTP request and its form fields.
 */
public class HttpUserSessionRequest {

    private final HttpServletRequest httpServletRequest;
    private final MultivaluedMap<String, String> formParams;

    public HttpUserSessionRequest(HttpServletRequest httpServletRequest, MultivaluedMap<String, String> formParams) {
        this.httpServletRequest = httpServletRequest;
        this.formParams = formParams;
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    /**
     * The form field, else the request parameter of that name, else null.
     */
    public String getFormParam(String name) {
        if (formParams != null && formParams.getFirst(name) != null) {
            return formParams.getFirst(name);
        }
        return httpServletRequest == null ? null : httpServletRequest.getParameter(name);
    }
}
