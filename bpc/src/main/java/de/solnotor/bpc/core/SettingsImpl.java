/*
 * Holds a module's settings as an ordered list, swapping password values for a fixed mask on the
 * way out and back to stored values when they return. maskPasswords builds a new list and leaves
 * this one alone. unmaskPasswords replaces entries of this list in place, so the constructor
 * copies the collection it is given.
 */
package de.solnotor.bpc.core;

import com.fasterxml.jackson.annotation.JsonValue;

import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.Settings;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A list of settings. Password settings (type "password") are masked on the way out and
 * unmasked on the way in.
 */
public class SettingsImpl implements Settings {

    public static final String PASSWORD_TYPE = "password";
    /**
     * A password whose incoming value equals this string is taken as unchanged by unmaskPasswords.
     */
    public static final String PASSWORD_MASK = "********";

    private final List<Setting> settings;

    public SettingsImpl(Collection<? extends Setting> settings) {
        this.settings = new ArrayList<>(settings);
    }

    public SettingsImpl(Settings settings) {
        this(settings.asList());
    }

    @Override
    public Collection<String> getNames() {
        List<String> names = new ArrayList<>();
        for (Setting setting : settings) {
            names.add(setting.getName());
        }
        return names;
    }

    /**
     * Also the JSON form of the list (as in audit entries).
     */
    @Override
    @JsonValue
    public List<? extends Setting> asList() {
        // The live list is returned, so changes made by unmaskPasswords show through it.
        return settings;
    }

    @Override
    public Iterator<Setting> iterator() {
        return settings.iterator();
    }

    @Override
    public Settings maskPasswords() {
        List<Setting> masked = new ArrayList<>();
        for (Setting setting : settings) {
            // Null or empty passwords pass through as they are, so the client can tell an unset
            // password from a set one.
            boolean isSetPassword = PASSWORD_TYPE.equals(setting.getType()) && setting.getValue() != null
                    && !"".equals(setting.getValue());
            masked.add(isSetPassword ? new SimpleSettingImpl(setting, PASSWORD_MASK) : setting);
        }
        return new SettingsImpl(masked);
    }

    @Override
    public void unmaskPasswords(Settings existing) {
        if (existing == null) {
            return;
        }
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (PASSWORD_TYPE.equals(setting.getType()) && PASSWORD_MASK.equals(setting.getValue())) {
                // The loop does not stop at a match, so with duplicate names the last existing
                // value wins. With no match the mask stays.
                for (Setting existingSetting : existing) {
                    if (Objects.equals(existingSetting.getName(), setting.getName())) {
                        settings.set(i, new SimpleSettingImpl(setting, existingSetting.getValue()));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "SettingsImpl" + getNames();
    }
}
