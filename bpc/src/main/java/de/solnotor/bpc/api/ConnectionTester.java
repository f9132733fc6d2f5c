package de.solnotor.bpc.api;

import java.util.Map;

/**
 * A module that can test whether one of its instances reaches what it is configured for (the
 * connection test of the configuration API).
 */
public interface ConnectionTester {

    /**
     * @param testData values that stand in for the instance's settings (such as ones not saved yet),
     *                 and the request context under the keys "___uriInfo___", "___userSession___" and
     *                 "___httpHeaders___"
     * @throws Exception when the test fails
     */
    void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws Exception;
}
