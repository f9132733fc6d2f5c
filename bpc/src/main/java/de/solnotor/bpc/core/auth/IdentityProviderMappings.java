package de.solnotor.bpc.core.auth;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configured mappings of an identity provider, each from a name the provider gives (an
 * organisation, role or right of the user) to names the session gains. The key "*" holds what
 * every user gains (the manually set entries).
 * JSON form: <code>{"organisations": {name: [names]}, "roles": {…}, "rights": {…}}</code>.
 */
public class IdentityProviderMappings {

    public static final String ANY = "*";

    private final Map<String, List<String>> organisations;
    private final Map<String, List<String>> roles;
    private final Map<String, List<String>> rights;

    @SuppressWarnings("unchecked")
    public IdentityProviderMappings(Map<String, Object> mappings) {
        this.organisations = part(mappings, "organisations");
        this.roles = part(mappings, "roles");
        this.rights = part(mappings, "rights");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> part(Map<String, Object> mappings, String key) {
        Object part = mappings == null ? null : mappings.get(key);
        return part instanceof Map ? new LinkedHashMap<>((Map<String, List<String>>) part) : Collections.emptyMap();
    }

    public Map<String, List<String>> getOrganisations() {
        return organisations;
    }

    public Map<String, List<String>> getRoles() {
        return roles;
    }

    public Map<String, List<String>> getRights() {
        return rights;
    }
}
