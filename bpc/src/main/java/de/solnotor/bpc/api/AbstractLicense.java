package de.solnotor.bpc.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A licence whose keys and values are held in a map that the subclass fills from its source.
 */
public abstract class AbstractLicense implements License {

    private static final Logger LOG = Logger.getLogger(AbstractLicense.class.getName());

    private final String name;
    private Map<String, Object> licenseMap = Collections.emptyMap();

    protected AbstractLicense(String name) {
        this.name = name;
    }

    protected void setLicenseMap(Map<String, Object> licenseMap) {
        this.licenseMap = licenseMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(licenseMap));
    }

    /**
     * Expired when {@link LicenseKey#LICENSE_EXPIRATION_DATE} lies before today; that date is the
     * last valid day. Without the key the licence does not expire. A value that is not an ISO date
     * (or date-time, of which the date counts) makes the licence expired, so that an unreadable
     * date never extends it.
     */
    @Override
    public boolean isExpired() {
        Object value = getValue(LicenseKey.LICENSE_EXPIRATION_DATE);
        if (value == null) {
            return false;
        }
        LocalDate expirationDate = parseDate(value.toString().trim());
        if (expirationDate == null) {
            LOG.log(Level.SEVERE, "The expiration date '" + value + "' of the license '" + name + "' cannot be read; the license counts as expired.");
            return true;
        }
        return LocalDate.now().isAfter(expirationDate);
    }

    private static LocalDate parseDate(String value) {
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException notADate) {
            // a date-time, with or without offset
        }
        try {
            return OffsetDateTime.parse(value).toLocalDate();
        } catch (DateTimeParseException notAnOffsetDateTime) {
            // without offset
        }
        try {
            return LocalDateTime.parse(value).toLocalDate();
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    @Override
    public Object getValue(String key) {
        return licenseMap.get(key);
    }

    @Override
    public Set<String> getLicenseKeys() {
        return Collections.unmodifiableSet(new TreeSet<>(licenseMap.keySet()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name=" + name + ", keys=" + getLicenseKeys() + "]";
    }
}
