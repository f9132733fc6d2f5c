/*
 * Builds the JAX-RS error Response for an exception. forException starts a Builder, languageFrom
 * and usingTracker optionally add request headers and an ErrorResponseService tracker, and build
 * picks the status and fills a JSON body. A SystemException gets its error code's HTTP status, a
 * message translated by the service when one is tracked, and its message key, language and params.
 * Any other exception gets status 500, or a WebApplicationException's own response status, with
 * its simple class name as errorCode.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.service.ErrorResponseService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;

/**
 * The error response of an endpoint: the status of the exception's error code and a JSON body with
 * the error text in the caller's language.
 */
public class ErrorResponse {

    private static final Logger LOG = Logger.getLogger(ErrorResponse.class.getName());

    /**
     * Private, so the class serves only as the holder of the Builder.
     */
    private ErrorResponse() {
    }

    public static Builder forException(Exception exception) {
        return new Builder(exception);
    }

    public static class Builder {

        private final Exception exception;
        private HttpHeaders httpHeaders;
        private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

        private Builder(Exception exception) {
            this.exception = exception;
        }

        public Builder languageFrom(HttpHeaders httpHeaders) {
            this.httpHeaders = httpHeaders;
            return this;
        }

        /**
         * The tracker may be null; the text is then the exception's own message.
         */
        public Builder usingTracker(BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker) {
            this.errorResponseServiceTracker = errorResponseServiceTracker;
            return this;
        }

        public Response build() {
            // LinkedHashMap keeps insertion order, so a SystemException body lists errorCode,
            // message, messageKey, language, params in that order.
            Map<String, Object> body = new LinkedHashMap<>();
            int status = 500;
            String message = exception.getMessage();
            if (exception instanceof SystemException) {
                SystemException systemException = (SystemException) exception;
                String language = getLanguage(systemException);
                // A SystemException without an error code yields status 500 and a null errorCode
                // entry.
                status = systemException.getErrorCode() == null ? 500 : systemException.getErrorCode().getHttpStatus();
                body.put("errorCode", systemException.getErrorCode() == null ? null : systemException.getErrorCode().name());
                // Without a tracker, or when the lookup or translation throws, the message stays
                // exception.getMessage(). The failure is logged as a warning and not rethrown, so
                // an error response is still produced.
                if (errorResponseServiceTracker != null) {
                    try {
                        message = errorResponseServiceTracker.getService().getErrorMessage(systemException, language);
                    } catch (Exception ex) {
                        LOG.log(Level.WARNING, "Failed to translate the error text", ex);
                    }
                }
                body.put("message", message);
                body.put("messageKey", systemException.getMessageKey());
                body.put("language", language);
                body.put("params", systemException.getParams());
            } else {
                if (exception instanceof WebApplicationException) {
                    status = ((WebApplicationException) exception).getResponse().getStatus();
                }
                body.put("errorCode", exception.getClass().getSimpleName());
                body.put("message", message);
            }
            return Response.status(status).entity(body).type(MediaType.APPLICATION_JSON).build();
        }

        /**
         * From languageFrom, else the exception, else the current request's Accept-Language.
         */
        private String getLanguage(SystemException systemException) {
            HttpHeaders headers = httpHeaders;
            // Headers given through languageFrom take precedence; the exception's own language is
            // used only when none were given.
            if (headers == null && systemException.getLanguage() != null) {
                return systemException.getLanguage();
            }
            if (headers == null) {
                // Falls back to the headers of the CXF message on the current thread; outside a
                // request this is null and getBpcLanguage receives null headers.
                Message message = PhaseInterceptorChain.getCurrentMessage();
                if (message != null) {
                    headers = new HttpHeadersImpl(message);
                }
            }
            return ErrorResponseService.getBpcLanguage(headers);
        }
    }
}
