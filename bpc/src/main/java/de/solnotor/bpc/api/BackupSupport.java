package de.solnotor.bpc.api;

/**
 * A module that brings its own backup job (identified by the module id).
 */
public interface BackupSupport {

    BackupSetting getBackupSetting();
}
