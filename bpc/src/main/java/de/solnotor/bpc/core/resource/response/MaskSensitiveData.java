package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.SettingsImpl;

import java.util.List;

/**
 * Makes settings fit for places that must not show secrets, such as audit entries.
 */
public class MaskSensitiveData {

    /**
     * Copies of the settings whose password values are masked.
     */
    public List<? extends Setting> maskSensitiveSettings(List<Setting> settings) {
        return new SettingsImpl(settings).maskPasswords().asList();
    }
}
