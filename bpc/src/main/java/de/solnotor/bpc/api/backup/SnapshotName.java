package de.solnotor.bpc.api.backup;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * The name of a snapshot. Those the program takes are a prefix followed by the UTC time of the
 * snapshot to the millisecond (<code>yyyyMMddHHmmssSSS</code>).
 */
public final class SnapshotName {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneOffset.UTC);

    private final String name;

    private SnapshotName(String name) {
        this.name = name;
    }

    /**
     * @throws IllegalArgumentException when the name is empty
     */
    public static SnapshotName parse(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("No snapshot name given");
        }
        return new SnapshotName(name.trim());
    }

    public static SnapshotName withPrefix(String prefix, long timeInMillis) {
        return new SnapshotName(prefix + TIMESTAMP.format(Instant.ofEpochMilli(timeInMillis)));
    }

    /**
     * Whether the name is the prefix followed by a time (so "job-1" does not count as one of "job-").
     */
    public boolean hasPrefix(String prefix) {
        return name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d{17}");
    }

    public String asString() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
