/*
 * Fetches a user's additional information over HTTP and merges it into the sets and map handed to
 * the constructor; nothing is returned, so the caller reads the results from its own collections
 * after apply. The method builds a GET URL with the login name as a query parameter, sends it with
 * a new HTTP client, rejects any status but 200, and parses the body as a JSON object. Each name
 * in each list is turned into an object by the matching factory and added to its set, and the
 * custom data entries are copied into the map.
 */
package de.solnotor.bpc.core.auth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fetches additional information of a user from the configured URL (the login name as query
 * parameter "username") and adds it to the session: a JSON object with the lists "organisations",
 * "inactiveOrganisations", "roles", "rights" and the object "customData".
 */
public class IdentityProviderAdditionalInfoApplyer {

    /**
     * Shared by all calls; it is only used to parse the response body.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Set<Organisation> organisations;
    private final Set<InactiveOrganisation> inactiveOrganisations;
    private final Set<Role> roles;
    private final Set<Right> rights;
    private final Map<String, Object> customData;

    /**
     * The collections are kept by reference and changed by apply, so they must be mutable; an
     * immutable set or map would make apply throw UnsupportedOperationException.
     */
    public IdentityProviderAdditionalInfoApplyer(Set<Organisation> organisations, Set<InactiveOrganisation> inactiveOrganisations,
                                                                Set<Role> roles, Set<Right> rights, Map<String, Object> customData) {
        this.organisations = organisations;
        this.inactiveOrganisations = inactiveOrganisations;
        this.roles = roles;
        this.rights = rights;
        this.customData = customData;
    }

    @SuppressWarnings("unchecked")
    public void apply(IdentityProviderConfiguration configuration, String loginName) throws IOException, InterruptedException {
        String url = configuration.getAdditionalInfoUrl();
        // No URL configured means no request at all and the collections stay as they were.
        if (url == null || url.isEmpty()) {
            return;
        }
        // The parameter is joined with "&" when the URL already has a query, else with "?": a
        // login "a b" adds "?username=a+b" or "&username=a+b", since URLEncoder turns a space into
        // "+". The request times out after 30 seconds.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + (url.contains("?") ? "&" : "?") + "username="
                + URLEncoder.encode(loginName, StandardCharsets.UTF_8))).timeout(Duration.ofSeconds(30)).GET().build();
        // The call blocks until the response arrives; its IOException or InterruptedException
        // reaches the caller.
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            // Only an exact 200 is accepted; any other status ends the call before a single entry
            // is added.
            throw new IOException("The additional info of '" + loginName + "' could not be fetched: HTTP " + response.statusCode());
        }
        // A body that is not a JSON object makes Jackson throw, which is an IOException, and again
        // nothing has been added yet.
        Map<String, Object> info = MAPPER.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
        ((List<String>) info.getOrDefault("organisations", List.of())).forEach(name -> organisations.add(OrganisationFactory.getOrganisation(name)));
        ((List<String>) info.getOrDefault("inactiveOrganisations", List.of())).forEach(name -> inactiveOrganisations.add(OrganisationFactory.getInactiveOrganisation(name)));
        ((List<String>) info.getOrDefault("roles", List.of())).forEach(name -> roles.add(RolesFactory.getRole(name)));
        ((List<String>) info.getOrDefault("rights", List.of())).forEach(name -> rights.add(RightFactory.getRight(name)));
        // Keys already in the map are overwritten by the fetched values.
        customData.putAll((Map<String, Object>) info.getOrDefault("customData", Map.of()));
    }
}
