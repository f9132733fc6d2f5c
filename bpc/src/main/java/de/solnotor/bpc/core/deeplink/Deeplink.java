/*
 * Turns a set of monitor instance IDs and a map of query parameters into a redirect URL string.
 * createMonitorRedirectUrl picks the case from the set size: an empty or null set throws, several
 * IDs give a selection URL, and exactly one gives a direct monitor route. The two URL-building
 * cases share encodeFilterParams. It turns every map entry except title and promptText into a
 * filter and returns the filters as a "//"-prefixed Base64 segment. Apart from the fixed base URL
 * the class keeps no state, so calls are independent.
 */
package de.solnotor.bpc.core.deeplink;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.solnotor.bpc.core.deeplink.monitor.Filter;
import de.solnotor.bpc.core.deeplink.monitor.MonitorDeeplinkPart;
import de.solnotor.bpc.core.exception.CoreErrorCode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Builds frontend redirect URLs that open a monitor, choosing the case by how many monitor
 * instance IDs are given. Query parameters become equality filters that are serialized to JSON,
 * Base64-encoded and appended after the route.
 */
public class Deeplink {

    private static final Logger LOG = Logger.getLogger(Deeplink.class.getName());

    /**
     * Prefix of every generated URL; no separator is added, so it must be usable directly before
     * "?#/module/monitor/" and "?instanceIds=".
     */
    private final String bpcFrontendUrl;

    public Deeplink(String bpcFrontendUrl) {
        this.bpcFrontendUrl = bpcFrontendUrl;
    }

    public String getBpcFrontendUrl() {
        return bpcFrontendUrl;
    }

    /**
     * Null and empty sets are treated alike, e.g. {"m1"} opens monitor m1, {"m1","m2"} asks the
     * user to choose, and {} always ends in a DeeplinkException.
     */
    public String createMonitorRedirectUrl(Set<String> monitorInstanceIDs, Map<String, String> queryParams) throws DeeplinkException, JsonProcessingException {
        LOG.fine("createMonitorRedirectUrl monitorInstanceIDs=" + monitorInstanceIDs + ", queryParams=" + queryParams);
        if (monitorInstanceIDs == null || monitorInstanceIDs.isEmpty()) {
            return createMonitorRedirectUrlToOpenNewMonitorWizard();
        }
        if (monitorInstanceIDs.size() > 1) {
            return createMonitorRedirectUrlToSelectMonitorInstance(monitorInstanceIDs, queryParams);
        }
        // The size checks above guarantee exactly one element here, so the first element from the
        // iterator is the only one.
        String monitorInstanceID = monitorInstanceIDs.iterator().next();
        return createMonitorRedirectUrlToOpenMonitor(monitorInstanceID, queryParams);
    }

    private String createMonitorRedirectUrlToOpenNewMonitorWizard() throws DeeplinkException {
        LOG.fine("createMonitorRedirectUrlToOpenNewMonitorWizard");
        // Always throws, so the declared String result is never returned.
        throw new DeeplinkException(CoreErrorCode.DEEPLINK_CREATION_FAILED, "Creating a deeplink when no related monitor instance exists, is not implemented yet.");
    }

    private String createMonitorRedirectUrlToSelectMonitorInstance(Set<String> monitorInstanceIDs, Map<String, String> queryParams) throws JsonProcessingException {
        LOG.fine("createMonitorRedirectUrlToSelectMonitorInstance monitorInstanceIDs=" + monitorInstanceIDs + ", queryParams=" + queryParams);
        // IDs are joined in the set's iteration order and inserted as they are, while title and
        // promptText below go through URLEncoder.
        String monitorIdsParam = "?instanceIds=" + String.join(",", monitorInstanceIDs);
        String title = queryParams != null ? queryParams.get("title") : null;
        // A missing or empty title adds nothing; URLEncoder uses form encoding, so "a b" becomes
        // "a+b".
        String titleParam = title != null && !title.isEmpty() ? "&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8) : "";
        String promptText = queryParams != null ? queryParams.get("promptText") : null;
        String promptTextParam = promptText != null && !promptText.isEmpty() ? "&promptText=" + URLEncoder.encode(promptText, StandardCharsets.UTF_8) : "";
        // A map holding only title or promptText is still non-empty, so this returns "//" plus an
        // encoded part with no filters rather than "".
        String encodedFilterParams = encodeFilterParams(queryParams);
        // Example: base "B", IDs {a,b}, title "x y" gives
        // "B?instanceIds=a,b&title=x+y#/!-1/action/selectInstance//" followed by the Base64 part.
        return this.bpcFrontendUrl + monitorIdsParam + titleParam + promptTextParam + "#/!-1/action/selectInstance" + encodedFilterParams;
    }

    private String createMonitorRedirectUrlToOpenMonitor(String monitorInstanceID, Map<String, String> queryParams) throws JsonProcessingException {
        LOG.fine("createMonitorRedirectUrlToOpenMonitor monitorInstanceID=" + monitorInstanceID + ", queryParams=...");
        if (queryParams == null || queryParams.isEmpty()) {
            // With no filters the URL stops at the ID, e.g. base "B" and ID "m1" give
            // "B?#/module/monitor/m1".
            return this.bpcFrontendUrl + "?#/module/monitor/" + monitorInstanceID;
        }
        // Here title and promptText are skipped by the encoder and never reach the URL in any
        // other form.
        String encodedFilterParams = encodeFilterParams(queryParams);
        return this.bpcFrontendUrl + "?#/module/monitor/" + monitorInstanceID + encodedFilterParams;
    }

    /**
     * Returns "" for a null or empty map; otherwise the result always starts with "//".
     */
    private String encodeFilterParams(Map<String, String> queryParams) throws JsonProcessingException {
        if (queryParams == null || queryParams.isEmpty()) {
            return "";
        }
        MonitorDeeplinkPart deeplinkPart = new MonitorDeeplinkPart();
        queryParams.forEach((externalReferenceFieldName, externalReferenceFieldValue) -> {
			// Both keys are excluded because the selection URL carries them as query parameters
			// instead of filters.
			if ("promptText".equals(externalReferenceFieldName) || "title".equals(externalReferenceFieldName)) {
				// these params are not part of deeplinkPart
			} else {
				// Every other key is prefixed, e.g. {"orderId":"42"} becomes
				// Filter("externalReference.orderId", "=", "42", false).
				deeplinkPart.getStoreState().addFilter(new Filter("externalReference." + externalReferenceFieldName, "=", externalReferenceFieldValue, false));
			}
		});
        String deeplinkPartAsJsonString = deeplinkPart.asJsonString();
        // JSON is encoded from UTF-8 bytes with the standard Base64 alphabet, which can produce
        // '+', '/' and '=' padding.
        String base64EncodedDeeplinkPart = Base64.getEncoder().encodeToString(deeplinkPartAsJsonString.getBytes(StandardCharsets.UTF_8));
        return "//" + base64EncodedDeeplinkPart;
    }

}
