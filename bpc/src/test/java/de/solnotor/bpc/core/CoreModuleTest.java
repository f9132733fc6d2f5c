/*
 * Tests two CoreModule rules, with JDK proxies in place of the configuration, request headers and
 * plugin manager. A request counts as coming from another BPC server only when its X-Active-Active
 * header holds the UUID of a connected server other than this one. A configuration index backup is
 * needed unless every changed setting is listed as ignored.
 */
package de.solnotor.bpc.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager.PluginState;
import de.solnotor.bpc.module.simple.SimpleModuleConfig;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

import org.junit.jupiter.api.Test;

class CoreModuleTest {

    private static final String OWN = "own-uuid";
    private static final String PEER = "peer-uuid";

    /**
     * Answers getServerUUID with OWN and every other method with null.
     */
    private final CoreBundleConfiguration configuration = proxy(CoreBundleConfiguration.class, Map.of("getServerUUID", OWN));
    /**
     * An accessible plugin manager whose connected servers list holds only PEER.
     */
    private final OpenSearchBpcPluginManager manager = pluginManager(PluginState.ACCESSIBLE,
            new ConnectedServersDTO(List.of(new ConnectedServerDTO(new ServerStateInfoDTO(PEER, "10.0.0.2", 8181)))));

    @Test
    void connectedPeerIsAnotherServer() {
        // PEER is in the connected list and differs from OWN, so the request counts as coming from
        // another server.
        assertTrue(CoreModule.isRequestFromOtherBpcServer(headers(PEER), configuration, manager));
    }

    @Test
    void noHeaderOwnUuidOrUnknownUuidIsNot() {
        assertFalse(CoreModule.isRequestFromOtherBpcServer(headers(null), configuration, manager));
        // A blank header counts the same as a missing one.
        assertFalse(CoreModule.isRequestFromOtherBpcServer(headers(" "), configuration, manager));
        // A UUID that no connected server has is refused.
        assertFalse(CoreModule.isRequestFromOtherBpcServer(headers("unknown"), configuration, manager));
        OpenSearchBpcPluginManager knowsItself = pluginManager(PluginState.ACCESSIBLE,
                new ConnectedServersDTO(List.of(new ConnectedServerDTO(new ServerStateInfoDTO(OWN, "127.0.0.1", 8181)))));
        // Even when the connected list holds this server's own UUID, a request carrying it is not
        // from another server.
        assertFalse(CoreModule.isRequestFromOtherBpcServer(headers(OWN), configuration, knowsItself));
    }

    @Test
    void missingOrUnavailablePluginManagerIsNot() {
        // A null plugin manager gives false rather than an exception.
        assertFalse(CoreModule.isRequestFromOtherBpcServer(headers(PEER), configuration, null));
        OpenSearchBpcPluginManager notAccessible = pluginManager(PluginState.NOT_ACCESSIBLE,
                new ConnectedServersDTO(List.of(new ConnectedServerDTO(new ServerStateInfoDTO(PEER, "10.0.0.2", 8181)))));
        // A known PEER still gives false when the plugin is not accessible.
        assertFalse(CoreModule.isRequestFromOtherBpcServer(headers(PEER), configuration, notAccessible));
        OpenSearchBpcPluginManager failing = pluginManager(PluginState.UNKNOWN, new ServiceNotFoundException(OpenSearchService.class));
        // A getConnectedServers call that throws is not propagated; the result is false.
        assertFalse(CoreModule.isRequestFromOtherBpcServer(headers(PEER), configuration, failing));
    }

    @Test
    void backupIsNecessaryUnlessEveryChangedSettingIsIgnored() {
        CoreModule coreModule = new CoreModule(null);
        // The core module setting backupOnChanges_ignoredSettings lists the setting names whose
        // changes need no backup.
        coreModule.setConfiguration(new SimpleModuleConfig(new SettingsImpl(List.of(new SimpleSettingImpl(
                List.of("maintenanceMode_enabled", "maintenanceMode_message"), "backupOnChanges_ignoredSettings", "list", CoreModule.MODULE_ID)))));
        assertFalse(coreModule.isBpcConfigurationIndexBackupNecessary(List.of(named("maintenanceMode_enabled"), named("maintenanceMode_message"))));
        // One change outside the ignored list, login_title, makes a backup necessary.
        assertTrue(coreModule.isBpcConfigurationIndexBackupNecessary(List.of(named("maintenanceMode_enabled"), named("login_title"))));
        coreModule.setConfiguration(new SimpleModuleConfig(new SettingsImpl(List.of())));
        // Without the ignored-settings setting, every change needs a backup.
        assertTrue(coreModule.isBpcConfigurationIndexBackupNecessary(List.of(named("maintenanceMode_enabled"))));
    }

    /**
     * A core module setting with the given name. Its value "x" and its type play no part in the
     * backup check.
     */
    private static Setting named(String name) {
        return new SimpleSettingImpl("x", name, "string", CoreModule.MODULE_ID);
    }

    private static HttpHeaders headers(String activeActive) {
        // Only getHeaderString("X-Active-Active") returns the given value. Every other call,
        // including those for other headers, gets null.
        return (HttpHeaders) Proxy.newProxyInstance(CoreModuleTest.class.getClassLoader(), new Class<?>[] { HttpHeaders.class },
                (proxy, method, args) -> "getHeaderString".equals(method.getName()) && "X-Active-Active".equals(args[0]) ? activeActive : null);
    }

    /**
     * A plugin manager in the state whose getConnectedServers() answers or throws the given object.
     */
    private static OpenSearchBpcPluginManager pluginManager(PluginState state, Object connectedServers) {
        return (OpenSearchBpcPluginManager) Proxy.newProxyInstance(CoreModuleTest.class.getClassLoader(),
                new Class<?>[] { OpenSearchBpcPluginManager.class }, (proxy, method, args) -> {
                    if ("getPluginState".equals(method.getName())) {
                        return state;
                    }
                    // args is null only for the no-argument getConnectedServers, so overloads that
                    // take parameters fall through and fail.
                    if ("getConnectedServers".equals(method.getName()) && args == null) {
                        if (connectedServers instanceof Exception) {
                            // Passing an Exception makes the proxy throw it, which the
                            // failing-manager case relies on.
                            throw (Exception) connectedServers;
                        }
                        return connectedServers;
                    }
                    // Any other method fails the test, so isRequestFromOtherBpcServer may use only
                    // these two methods.
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        // Each call returns the answer stored under the method's name, or null when none is
        // stored. A null for a primitive return type would make the proxy throw
        // NullPointerException.
        return (T) Proxy.newProxyInstance(CoreModuleTest.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> answers.get(method.getName()));
    }
}
