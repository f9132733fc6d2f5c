/*
 * Immutable value holding an API key string with its metadata, its validity window as ISO zoned
 * date-time strings such as 2030-01-01T00:00:00Z, and the organisations, roles and rights assigned
 * to it. The window strings are stored unparsed and are only run through ZonedDateTime.parse when
 * an activity or expiry check or a date getter is called, so isValid should pass before those are
 * used. A short identifier is derived from a SHA-1 hash of the key string.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.util.StringUtil;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

public class APIKey
{
  private final String key;
  private final String name;
  private final String description;
  private final String issuedOn;
  private final String issuedFor;
  private final String issuedBy;
  private final String expiresOn;
  private final Set<Organisation> assignedOrganisations;
  private final Set<Role> assignedRoles;
  private final Set<Right> assignedRights;

  public static String generateId(String apiKey)
  {
    // The id is API- plus the first seven characters of the key's SHA-1, all lowercased, so
    // API-ABC1234 becomes api-abc1234; it is recomputed on each getId call, and with only seven
    // characters two keys are not guaranteed distinct ids.
    String apiKeyId = "API-" + StringUtil.toSHA1(apiKey).substring(0, 7);
    return apiKeyId.toLowerCase();
  }

  /**
   * Constructor with just the key and the issue/expiration date
   * in mind.
   */
  public APIKey(String key, String issuedOn, String expiresOn)
  {
    // Name, description, issuer fields and assignment sets are passed as null; the main
    // constructor turns the null sets into empty sets.
    this(key, null, null, issuedOn, null, null, expiresOn, null, null, null);
  }

  public APIKey(String key, String name, String description, String issuedOn, String issuedFor, String issuedBy, String expiresOn, Set<Organisation> assignedOrganisations, Set<Role> assignedRoles, Set<Right> assignedRights)
  {
    this.key = key;
    this.name = name;
    this.description = description;
    this.issuedOn = issuedOn;
    this.issuedFor = issuedFor;
    this.issuedBy = issuedBy;
    this.expiresOn = expiresOn;

    // Set.copyOf makes an unmodifiable copy, so the set getters never return null and later
    // changes to the caller's set do not reach this key; a set containing null throws
    // NullPointerException.
    this.assignedOrganisations = assignedOrganisations != null ? Set.copyOf(assignedOrganisations) : Collections.emptySet();
    this.assignedRoles = assignedRoles != null ? Set.copyOf(assignedRoles) : Collections.emptySet();
    this.assignedRights = assignedRights != null ? Set.copyOf(assignedRights) : Collections.emptySet();
  }

  /**
   * Only presence is checked: a non-empty but malformed date passes here and throws
   * DateTimeParseException later, when it is parsed.
   */
  public boolean isValid()
  {
    if (StringUtil.isNullOrEmpty(getKey())) return false;
    if (StringUtil.isNullOrEmpty(getIssuedOn())) return false;
    if (StringUtil.isNullOrEmpty(getExpiresOn())) return false;
    return true;
  }

  public boolean isNotActive()
  {
    return isNotActive(ZonedDateTime.now());
  }

  public boolean isNotActive(ZonedDateTime currentDateTime)
  {
    // Inactive strictly before the issue instant; at exactly the issue instant the key already
    // counts as active.
    return currentDateTime.isBefore(getIssuedOnAsDate());
  }

  public boolean isExpired()
  {
    return isExpired(ZonedDateTime.now());
  }

  public boolean isExpired(ZonedDateTime currentDateTime)
  {
    // Strictly after, so at the exact expiry instant the key is not yet expired; instants are
    // compared, so 2030-01-01T10:00+02:00 and 2030-01-01T08:00Z are the same moment.
    return currentDateTime.isAfter(getExpiresOnAsDate());
  }

  public String getId()
  {
    return generateId(key);
  }

  public String getKey()
  {
    return key;
  }

  public String getName()
  {
    return name;
  }

  public String getDescription()
  {
    return description;
  }

  public String getIssuedOn()
  {
    return issuedOn;
  }

  public ZonedDateTime getIssuedOnAsDate()
  {
    return ZonedDateTime.parse(getIssuedOn());
  }

  public String getIssuedFor()
  {
    return issuedFor;
  }

  public String getIssuedBy()
  {
    return issuedBy;
  }

  public String getExpiresOn()
  {
    return expiresOn;
  }

  public ZonedDateTime getExpiresOnAsDate()
  {
    return ZonedDateTime.parse(getExpiresOn());
  }

  public Date getExpirationDate()
  {
    // The zone shift keeps the instant unchanged, so the Date marks the same moment as the stored
    // expiry string.
    return Date.from(getExpiresOnAsDate().withZoneSameInstant(ZoneId.systemDefault()).toInstant());
  }

  public Set<Organisation> getAssignedOrganisations()
  {
    return assignedOrganisations;
  }

  public Set<Role> getAssignedRoles()
  {
    return assignedRoles;
  }

  public Set<Right> getAssignedRights()
  {
    return assignedRights;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    APIKey apiKey = (APIKey) o;
    // key is dereferenced directly, so calling equals on an instance whose key is null throws
    // NullPointerException; every other field may be null.
    return key.equals(apiKey.key)
        && Objects.equals(name, apiKey.name)
        && Objects.equals(description, apiKey.description)
        && Objects.equals(issuedOn, apiKey.issuedOn)
        && Objects.equals(issuedFor, apiKey.issuedFor)
        && Objects.equals(issuedBy, apiKey.issuedBy)
        && Objects.equals(expiresOn, apiKey.expiresOn)
        && Objects.equals(assignedOrganisations, apiKey.assignedOrganisations)
        && Objects.equals(assignedRoles, apiKey.assignedRoles)
        && Objects.equals(assignedRights, apiKey.assignedRights);
  }

  @Override
  public int hashCode()
  {
    // Only the key is hashed, which stays consistent with equals because equal objects have equal
    // keys; a null key hashes without error.
    return Objects.hash(key);
  }
}
