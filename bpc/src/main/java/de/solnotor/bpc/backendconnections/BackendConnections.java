/*
 * Static lookups that read the configurations of backend connection instances held by the module
 * registered under the id backendconnection. They fetch either one instance by id or name, or all
 * instances of a given instance type, and can wrap identity provider entries as
 * IdentityProviderConfiguration. Each BundleContext overload opens a BpcServicesTracker for
 * ModuleManager in try-with-resources, fetches the service and delegates to the matching
 * ModuleManager overload, so the tracker is closed as soon as the result is returned. The identity
 * provider lookups are built on top of the generic module configuration lookups.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.auth.IdentityProviderConfiguration;
import de.solnotor.bpc.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

public class BackendConnections
{
  public static IdentityProviderConfiguration getIdentityProviderConfiguration(BundleContext bundleContext, String identityProviderBackendConnectionId) throws ServiceNotFoundException, ModuleNotFoundException, ModuleInstanceNotFoundException
  {
    try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class))
    {
      return getIdentityProviderConfiguration(moduleManagerTracker.getService(), identityProviderBackendConnectionId);
    }
  }

  public static IdentityProviderConfiguration getIdentityProviderConfiguration(ModuleManager moduleManager, String identityProviderBackendConnectionId) throws ModuleNotFoundException, ModuleInstanceNotFoundException
  {
    ModuleConfiguration idpConfig = getModuleConfiguration(moduleManager, identityProviderBackendConnectionId);
    // A null configuration, which the lookup returns for a null or empty id, yields null instead
    // of a wrapper, so callers must handle null.
    return idpConfig == null ? null : new IdentityProviderConfiguration(idpConfig);
  }

  public static ModuleConfiguration getModuleConfiguration(ModuleManager moduleManager, String backendConnectionId) throws ModuleNotFoundException, ModuleInstanceNotFoundException
  {
    // A null or empty id short-circuits to null before the module manager is used, so a caller
    // with no connection configured gets null rather than an exception.
    if (StringUtil.isNullOrEmpty(backendConnectionId)) return null;
    // The cast assumes the module under the id backendconnection is a BackendConnectionsModule;
    // any other type raises ClassCastException here.
    BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule) moduleManager.getModuleById("backendconnection");
    ModuleInstance backendConnection = backendConnectionsModule.getModuleInstanceByIdOrName(backendConnectionId);
    return backendConnection.getConfiguration();
  }

  public static List<IdentityProviderConfiguration> getIdentityProviderConfigurationsOfType(BundleContext bundleContext, String idpType) throws ServiceNotFoundException, ModuleNotFoundException
  {
    List<IdentityProviderConfiguration> result = new ArrayList<>();

    for (IdentityProviderConfiguration idpConfiguration : getAllIdentityProviderConfigurations(bundleContext))
    {
      String idpName = idpConfiguration.getIdentityProviderName();
      // Matching is case-insensitive against the provider name, so type oidc matches OIDC; idpType
      // must not be null because it is the receiver, while a null provider name simply fails the
      // match.
      if (idpType.equalsIgnoreCase(idpName))
      {
        result.add(idpConfiguration);
      }
    }

    return result;
  }

  public static List<IdentityProviderConfiguration> getAllIdentityProviderConfigurations(BundleContext bundleContext) throws ServiceNotFoundException, ModuleNotFoundException
  {
    List<IdentityProviderConfiguration> result = new ArrayList<>();

    // Identity providers are the instances of type identity_provider, and every one of them is
    // wrapped without further filtering.
    for (ModuleConfiguration idpModuleConfiguration : getAllModuleConfigurations(bundleContext, "identity_provider"))
    {
      result.add(new IdentityProviderConfiguration(idpModuleConfiguration));
    }

    return result;
  }

  public static List<ModuleConfiguration> getAllModuleConfigurations(BundleContext bundleContext, String instanceType) throws ServiceNotFoundException, ModuleNotFoundException
  {
    try (BpcServicesTracker<ModuleManager> moduleManagerTracker = new BpcServicesTracker<>(bundleContext, ModuleManager.class))
    {
      return getAllModuleConfigurations(moduleManagerTracker.getService(), instanceType);
    }
  }

  /**
   * Returns an empty list when no instance has the type; each call builds a new ArrayList, so
   * callers can modify the result.
   */
  public static List<ModuleConfiguration> getAllModuleConfigurations(ModuleManager moduleManager, String instanceType) throws ModuleNotFoundException
  {
    List<ModuleConfiguration> result = new ArrayList<>();

    BackendConnectionsModule backendConnectionsModule = (BackendConnectionsModule) moduleManager.getModuleById("backendconnection");
    for (ModuleInstance moduleInstance : backendConnectionsModule.getModuleInstancesByInstanceType(instanceType))
    {
      result.add(moduleInstance.getConfiguration());
    }

    return result;
  }
}
