package de.solnotor.bpc.api;

import org.osgi.service.event.Event;

/**
 * Handles {@link EventManager#TOPIC_SETTING_UPDATED}: gets the written setting from the event
 * property "setting". Events of a deleted setting carry none and are not passed on.
 */
public abstract class AbstractSettingUpdatedEventHandler extends AbstractEventHandler {

    @Override
    protected boolean canProcessEvent(Event event) {
        return event.getProperty("setting") instanceof Setting;
    }

    @Override
    protected final void processEvent(Event event) {
        processSetting((Setting) event.getProperty("setting"));
    }

    public abstract void processSetting(Setting setting);
}
