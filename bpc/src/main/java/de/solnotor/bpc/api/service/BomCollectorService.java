package de.solnotor.bpc.api.service;

import de.solnotor.bpc.api.SystemException;

import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.StreamingOutput;

/**
 * The bills of materials (CycloneDX JSON) that the installed bundles carry, by the symbolic names of
 * the bundles.
 */
public interface BomCollectorService {

    /**
     * Reads the bills of materials of the installed bundles again.
     */
    void forceReload();

    Map<String, Map<String, Object>> getAllBoms();

    Set<String> getSymbolicNamesOfBundles();

    /**
     * @throws SystemException with the code BOM_NOT_FOUND when the bundle carries none
     */
    Map<String, Object> getBom(String symbolicNameOfBundle) throws SystemException;

    /**
     * The bill of materials as the bundle carries it.
     *
     * @throws SystemException with the code BOM_NOT_FOUND when the bundle carries none
     */
    StreamingOutput downloadBom(String symbolicNameOfBundle) throws SystemException;
}
