/*
 * Reads the bill of materials of each installed bundle into an unmodifiable map keyed and sorted
 * by symbolic name, keeping the raw bytes for download and the parsed JSON for lookup. The map is
 * built lazily by boms and replaced whole by forceReload, so a reader sees either one complete
 * load or the next one.
 */
package de.solnotor.bpc.core.bom;

import de.solnotor.bpc.api.SystemException;
import de.solnotor.bpc.api.service.BomCollectorService;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.core.utils.BpcBundleUtil;
import de.solnotor.bpc.util.JsonUtil;
import de.solnotor.bpc.util.MapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.StreamingOutput;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Collects the file META-INF/bom.json of every installed bundle (the program's own bundle gets it at
 * build time from the cyclonedx-maven-plugin) when first asked and again on forceReload. A file that
 * is no JSON object is left out.
 */
public class BomCollectorServiceImpl implements BomCollectorService {

    private static final Logger LOG = Logger.getLogger(BomCollectorServiceImpl.class.getName());
    private static final String BOM_FOLDER = "META-INF";
    private static final String BOM_FILE = "bom.json";

    private final BundleContext bundleContext;
    /**
     * Null until the first lookup or forceReload; each load replaces the whole map and never
     * changes it in place.
     */
    private volatile Map<String, Bom> boms;

    /**
     * The bytes are kept as read, so a download returns the file unchanged rather than JSON
     * written again.
     */
    private record Bom(byte[] file, Map<String, Object> json) {
    }

    public BomCollectorServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void forceReload() {
        boms = load();
    }

    @Override
    public Map<String, Map<String, Object>> getAllBoms() {
        Map<String, Map<String, Object>> all = new TreeMap<>();
        // A fresh TreeMap on every call, so callers may change it without touching the cache; the
        // inner JSON maps are shared.
        boms().forEach((symbolicName, bom) -> all.put(symbolicName, bom.json()));
        return all;
    }

    @Override
    public Set<String> getSymbolicNamesOfBundles() {
        // The key set of the unmodifiable map; it stays that of its own load, even after a reload.
        return boms().keySet();
    }

    @Override
    public Map<String, Object> getBom(String symbolicNameOfBundle) throws SystemException {
        return find(symbolicNameOfBundle).json();
    }

    @Override
    public StreamingOutput downloadBom(String symbolicNameOfBundle) throws SystemException {
        byte[] file = find(symbolicNameOfBundle).file();
        // The bytes are taken now, so a later reload does not change what this output writes.
        return output -> output.write(file);
    }

    private Bom find(String symbolicNameOfBundle) throws SystemException {
        Bom bom = boms().get(symbolicNameOfBundle);
        if (bom == null) {
            throw new SystemException(CoreErrorCode.BOM_NOT_FOUND, "The bundle '${symbolicName}' carries no bill of materials.",
                    MapUtil.mapOf("symbolicName", symbolicNameOfBundle));
        }
        return bom;
    }

    private Map<String, Bom> boms() {
        Map<String, Bom> current = boms;
        // Two threads may both find null and load twice; each stores a complete map, and the last
        // one wins.
        if (current == null) {
            current = load();
            boms = current;
        }
        return current;
    }

    private Map<String, Bom> load() {
        Map<String, Bom> loaded = new TreeMap<>();
        for (Bundle bundle : bundleContext.getBundles()) {
            URL url = BpcBundleUtil.getFileInBundleAtSpecificFolder(bundle, BOM_FOLDER, BOM_FILE);
            // For two bundles with the same symbolic name, the later one in getBundles order
            // replaces the earlier one.
            if (url == null || bundle.getSymbolicName() == null) {
                continue;
            }
            try (InputStream in = url.openStream()) {
                byte[] file = in.readAllBytes();
                Map<String, Object> json = JsonUtil.jsonStringAsMap(new String(file, StandardCharsets.UTF_8));
                if (json != null) {
                    loaded.put(bundle.getSymbolicName(), new Bom(file, json));
                }
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Leaving out the unreadable bill of materials of " + bundle.getSymbolicName(), ex);
            }
        }
        LOG.info("Bills of materials found for " + loaded.keySet());
        return Collections.unmodifiableMap(loaded);
    }
}
