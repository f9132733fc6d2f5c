package de.solnotor.bpc.core.percolators;

import de.solnotor.bpc.api.Percolator;

import java.util.Objects;

/**
 * A percolator document of an index, told by its id <code>percolator:&lt;owner&gt;:&lt;name&gt;</code>
 * (the owner is a login name and may itself hold colons; the name follows the last colon). An id
 * of another form belongs to no one, and such a percolator is not valid.
 */
public class PercolatorImpl implements Percolator {

    static final String UID_PREFIX = "percolator:";

    private final String osIndex;
    private final String uid;

    public PercolatorImpl(String osIndex, String uid) {
        this.osIndex = osIndex;
        this.uid = uid;
    }

    @Override
    public boolean isValid() {
        return getOwner() != null;
    }

    @Override
    public String getUID() {
        return uid;
    }

    /**
     * The owner part of the id; null when the id has no owner and no name.
     */
    @Override
    public String getOwner() {
        if (uid == null || !uid.startsWith(UID_PREFIX)) {
            return null;
        }
        int nameSeparator = uid.lastIndexOf(':');
        String owner = uid.substring(UID_PREFIX.length(), Math.max(nameSeparator, UID_PREFIX.length()));
        return owner.isEmpty() || nameSeparator == uid.length() - 1 ? null : owner;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PercolatorImpl && Objects.equals(osIndex, ((PercolatorImpl) other).osIndex)
                && Objects.equals(uid, ((PercolatorImpl) other).uid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(osIndex, uid);
    }

    @Override
    public String toString() {
        return osIndex + "/" + uid;
    }
}
