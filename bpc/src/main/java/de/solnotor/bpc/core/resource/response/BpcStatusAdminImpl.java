package de.solnotor.bpc.core.resource.response;

import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.CoreBundleConfiguration;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.core.license.LicenseService;
import de.solnotor.bpc.core.opensearch.plugin.OpenSearchBpcPluginManager;
import de.solnotor.bpc.core.replicator.ReplicationManager;

import org.apache.karaf.log.core.LogService;
import org.osgi.framework.BundleContext;

/**
 * The status of this server as an administrator, or another BPC server, sees it (GET status).
 */
public class BpcStatusAdminImpl extends BpcStatusUserImpl {

   protected final ClientSessionManager clientSessionManager;
   protected final ReplicationManager replicationManager;
   protected final DatabaseManager databaseManager;
   protected final OpenSearchService openSearchService;
   protected final OpenSearchBpcPluginManager openSearchBpcPluginManager;
   protected final LogService karafLogService;

   public BpcStatusAdminImpl(BundleContext bundleContext, ModuleManager moduleManager, CoreBundleConfiguration coreBundleConfiguration,
                             LicenseService licenseService, ClientSessionManager clientSessionManager, ReplicationManager replicationManager,
                             DatabaseManager databaseManager, OpenSearchService openSearchService,
                             OpenSearchBpcPluginManager openSearchBpcPluginManager, LogService karafLogService) {
      super(bundleContext, moduleManager, coreBundleConfiguration, licenseService);
      this.clientSessionManager = clientSessionManager;
      this.replicationManager = replicationManager;
      this.databaseManager = databaseManager;
      this.openSearchService = openSearchService;
      this.openSearchBpcPluginManager = openSearchBpcPluginManager;
      this.karafLogService = karafLogService;
   }
}
