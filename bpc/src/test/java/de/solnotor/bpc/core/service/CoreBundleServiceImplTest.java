/*
 * Checks which bundle names CoreBundleServiceImpl offers as themes, using proxied bundles whose
 * state and BPC-Theme header vary and a bundle context that hands them all out.
 */
package de.solnotor.bpc.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class CoreBundleServiceImplTest {

    @Test
    void themesOfTheResolvedBundlesWithTheThemeHeader() {
        // Expected: the ACTIVE, RESOLVED and STARTING bundles count, the INSTALLED one and the one
        // without the header do not, an empty header falls back to the symbolic name, " light " is
        // trimmed, the second "dark" is dropped, and the result is alphabetical rather than in
        // bundle order.
        Bundle[] bundles = {
                bundle("de.example.dark", Bundle.ACTIVE, "dark"),
                bundle("de.example.light", Bundle.RESOLVED, " light "),
                bundle("de.example.unnamed", Bundle.RESOLVED, ""),
                bundle("de.example.dark2", Bundle.STARTING, "dark"),
                bundle("de.example.unresolved", Bundle.INSTALLED, "broken"),
                bundle("de.example.plain", Bundle.ACTIVE, null)
        };
        BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BundleContext.class },
                (proxy, method, args) -> "getBundles".equals(method.getName()) ? bundles : null);

        assertEquals(List.of("dark", "de.example.unnamed", "light"), new CoreBundleServiceImpl(bundleContext).getThemeBundles());
    }

    private static Bundle bundle(String symbolicName, int state, String theme) {
        Hashtable<String, String> headers = new Hashtable<>();
        // A null theme leaves the header out entirely, which is a different case from an empty
        // value.
        if (theme != null) {
            headers.put("BPC-Theme", theme);
        }
        return (Bundle) Proxy.newProxyInstance(CoreBundleServiceImplTest.class.getClassLoader(), new Class<?>[] { Bundle.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "getSymbolicName" -> symbolicName;
                    case "getState" -> state;
                    case "getHeaders" -> headers;
                    default -> null;
                });
    }
}
