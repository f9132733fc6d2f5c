/*
 * Checks the OSGi service properties that EventRegistration hands to the bundle context. A proxy
 * context records the properties dictionary of each registerService call, and a proxy registration
 * counts unregister calls. The test reads topics and filters back from the recorded list and
 * checks that each handler is unregistered once.
 */
package de.solnotor.bpc.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.util.MapUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;

class EventRegistrationTest {

    private final List<Dictionary<?, ?>> registered = new ArrayList<>();
    /**
     * Counts unregister calls across all registrations handed out by the recording context.
     */
    private int unregistered;

    /** A bundle context that only records the registered service properties. */
    private BundleContext recordingContext() {
        ServiceRegistration<?> registration = (ServiceRegistration<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServiceRegistration.class}, (proxy, method, args) -> {
                    if (method.getName().equals("unregister")) {
                        unregistered++;
                    }
                    return null;
                });
        return (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BundleContext.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("registerService")) {
                        // The properties Dictionary is the third argument of every registerService
                        // overload. Entries are recorded in registration order, which the test
                        // indexes.
                        registered.add((Dictionary<?, ?>) args[2]);
                        return registration;
                    }
                    // Any other call on the context fails the test, so EventRegistration may use
                    // nothing but registerService here.
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Test
    void settingHandlerGetsOnlyItsModuleAndSettingAndIsUnregistered() throws Exception {
        EventRegistration eventRegistration = new EventRegistration(null);
        eventRegistration.setBundleContext(recordingContext());
        eventRegistration.forModuleUpdatedEvents("_core", "backup(Repository)*", new AbstractSettingUpdatedEventHandler() {
            @Override
            public void processSetting(Setting setting) {
            }
        });

        Dictionary<?, ?> properties = registered.get(0);
        assertArrayEquals(new String[]{EventManager.TOPIC_SETTING_UPDATED}, (String[]) properties.get(EventConstants.EVENT_TOPIC));
        // createFilter succeeding shows that the filter string is valid LDAP syntax despite the
        // parentheses and asterisk in the setting name.
        Filter filter = FrameworkUtil.createFilter((String) properties.get(EventConstants.EVENT_FILTER));
        // An extra instanceId property does not prevent a match, as long as moduleId and
        // settingName equal the given values.
        assertTrue(filter.matches(MapUtil.mapOf("moduleId", "_core", "settingName", "backup(Repository)*", "instanceId", "noinstance")));
        // A name without the literal parentheses does not match, so they are compared as plain
        // characters.
        assertFalse(filter.matches(MapUtil.mapOf("moduleId", "_core", "settingName", "backupRepositoryX")));
        assertFalse(filter.matches(MapUtil.mapOf("moduleId", "replication", "settingName", "backup(Repository)*")));
        // Without a settingName property the filter fails.
        assertFalse(filter.matches(MapUtil.mapOf("moduleId", "_core")));

        eventRegistration.forAllBpcEvents(event -> { });
        assertArrayEquals(new String[]{"de/solnotor/bpc/*"}, (String[]) registered.get(1).get(EventConstants.EVENT_TOPIC));
        // forAllBpcEvents registers the whole BPC topic tree and sets no filter property.
        assertNull(registered.get(1).get(EventConstants.EVENT_FILTER));

        eventRegistration.unregisterAllEventHandler();
        // The repeated call must not unregister again: two handlers were registered, so the count
        // stays at 2.
        eventRegistration.unregisterAllEventHandler();
        assertEquals(2, unregistered);
    }
}
