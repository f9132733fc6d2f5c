package de.solnotor.bpc.api;

import java.util.Collection;
import java.util.List;

/**
 * A list of settings.
 */
public interface Settings extends Iterable<Setting> {

    Collection<String> getNames();

    List<? extends Setting> asList();

    /**
     * A copy whose password values are masked.
     */
    Settings maskPasswords();

    /**
     * Gives each masked password value back its value from the existing settings.
     */
    void unmaskPasswords(Settings existing);
}
