package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.exception.MaintenanceModeEnabledException;

/**
 * Keeps the notifications of the users and tells their recipients about new ones.
 */
public interface NotificationManager {

    void addNotification(Notification notification) throws MaintenanceModeEnabledException, NotificationException;
}
