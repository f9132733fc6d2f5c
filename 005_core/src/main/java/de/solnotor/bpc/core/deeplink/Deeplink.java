/*
 * Builds frontend redirect URLs that open a monitor, choosing the case by how many monitor
 * instance IDs are given. Only a single ID produces a URL. With query parameters, each parameter
 * becomes an equality filter that is serialized to JSON, Base64-encoded and appended to the
 * monitor path.
 */
package de.solnotor.bpc.core.deeplink;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.core.deeplink.monitor.Filter;
import de.solnotor.bpc.core.deeplink.monitor.MonitorDeeplinkPart;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class Deeplink {

    private static final Logger LOG = Logger.getLogger(Deeplink.class.getName());

    /**
     * Prefix of every generated URL; no separator is added, so it must be usable directly before
     * "?#/module/monitor/".
     */
    private final String bpcFrontendUrl;



    public Deeplink(final String bpcFrontendUrl) {
        this.bpcFrontendUrl = bpcFrontendUrl;
    }



    public String getBpcFrontendUrl() {
        return bpcFrontendUrl;
    }



    /**
     * A null set counts as empty; zero IDs and several IDs both end in a DeeplinkException, and a
     * JSON serialization failure propagates as JsonProcessingException.
     */
    public String createMonitorRedirectUrl(final Set<String> monitorInstanceIDs, final Map<String, String> queryParams) throws DeeplinkException, JsonProcessingException {
        LOG.fine("createMonitorRedirectUrl monitorInstanceIDs=" + monitorInstanceIDs + ", queryParams=" + queryParams);

        if (monitorInstanceIDs == null || monitorInstanceIDs.isEmpty()) {
            return createMonitorRedirectUrlToOpenNewMonitorWizard();
        } else if (monitorInstanceIDs.size() > 1) {
            return createMonitorRedirectUrlToSelectMonitorInstance(monitorInstanceIDs);
        } else {
            // The set holds exactly one element here, so the first iterator value is the only ID.
            final String monitorInstanceID = monitorInstanceIDs.iterator().next();
            return createMonitorRedirectUrlToOpenMonitor(monitorInstanceID, queryParams);
        }
    }



    private String createMonitorRedirectUrlToOpenNewMonitorWizard() throws DeeplinkException {
        LOG.fine("createMonitorRedirectUrlToOpenNewMonitorWizard");
        throw new DeeplinkException(CoreErrorCode.DEEPLINK_CREATION_FAILED, "Creating a deeplink when no related monitor instance exists, is not implemented yet.");
    }



    private String createMonitorRedirectUrlToSelectMonitorInstance(final Set<String> monitorInstanceIDs) throws DeeplinkException {
        LOG.fine("createMonitorRedirectUrlToSelectMonitorInstance monitorInstanceIDs=" + monitorInstanceIDs);
        throw new DeeplinkException(CoreErrorCode.DEEPLINK_CREATION_FAILED, "Creating a deeplink when more than one monitor exists, is not implemented yet.");
    }



    private String createMonitorRedirectUrlToOpenMonitor(final String monitorInstanceID, final Map<String, String> queryParams) throws JsonProcessingException {
        LOG.fine("createMonitorRedirectUrlToOpenMonitor monitorInstanceID=" + monitorInstanceID + ", queryParams=...");

        if (queryParams == null || queryParams.isEmpty()) {
            // With no filters the URL stops at the ID, e.g. base "B" and ID "m1" give
            // "B?#/module/monitor/m1".
            return bpcFrontendUrl + "?#/module/monitor/" + monitorInstanceID;
        } else {
            // each query parameter becomes an equality filter on the matching external reference field
            final MonitorDeeplinkPart deeplinkPart = new MonitorDeeplinkPart();
            for (final String externalReferenceFieldName : queryParams.keySet()) {
                final Object externalReferenceFieldValue = queryParams.get(externalReferenceFieldName);
                // Keys are prefixed, so a parameter orderId=42 becomes the filter
                // externalReference.orderId = 42.
                deeplinkPart.getStoreState().addFilter(new Filter("externalReference." + externalReferenceFieldName, "=", externalReferenceFieldValue, false));
            }
            final String deeplinkPartAsJsonString = deeplinkPart.asJsonString();

            // Uses the standard Base64 alphabet with padding, not the URL-safe variant, on the
            // UTF-8 bytes of the JSON.
            final String base64EncodedDeeplinkPart = Base64.getEncoder().encodeToString(deeplinkPartAsJsonString.getBytes(StandardCharsets.UTF_8));

            // The encoded filter state follows the ID after a double slash.
            return bpcFrontendUrl + "?#/module/monitor/" + monitorInstanceID + "//" + base64EncodedDeeplinkPart;
        }
    }

}
