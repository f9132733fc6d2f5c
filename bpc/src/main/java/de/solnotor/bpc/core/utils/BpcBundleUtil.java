/*
 * Static helpers for inspecting OSGi bundles: mapping a bundle to the file name it was installed
 * from and back, finding a bundle by symbolic name, classifying bundles by manifest headers and
 * activator class, reporting lifecycle state, and listing resource entries. Classification builds
 * on isBpcBundle, which only checks for a BPC-Bundle header; the backend checks then load the
 * Bundle-Activator class through the bundle itself and compare it with BpcActivator or
 * ModuleActivator. State reporting prefers Karaf's BundleService and falls back to the raw OSGi
 * state, and the error checks build on that string. Resource lookups all go through findEntries,
 * which collects matches into a HashSet.
 */
package de.solnotor.bpc.core.utils;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.core.BpcActivator;
import de.solnotor.bpc.module.ModuleActivator;
import de.solnotor.bpc.util.SetUtil;
import de.solnotor.bpc.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.karaf.bundle.core.BundleService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class BpcBundleUtil {
    private static final Logger LOG = Logger.getLogger(BpcBundleUtil.class.getName());
    
    
    
    /**
     * Only a location starting with "file:" yields a name; any other location, a null location or
     * a null bundle gives null. For a location such as file:/opt/deploy/x.jar the URI becomes a
     * Path whose last element, x.jar, is returned. A malformed URI is logged as SEVERE and also
     * gives null.
     */
    public static String getBundleFilename(final Bundle bundle){
        LOG.finest("getBundleFilename bundle=" + bundle);
        
        
        if(bundle != null){
            String bundleFileLocation = bundle.getLocation();
            
            
            if(bundleFileLocation != null && bundleFileLocation.startsWith("file:")){
                try {
                    return Paths.get(new URI(bundleFileLocation)).getFileName().toString();
                }
                catch (URISyntaxException ex) {
                    LOG.log(Level.SEVERE, "Failed to extract the bundle filename from: " + bundleFileLocation, ex);
                    
                    
                    return null;
                }
            }
        }
        
        
        return null;
    }
    
    
    /**
     * Scans the bundles in the order getBundles returns them and returns the first exact,
     * case-sensitive match. Bundles not installed from a "file:" location never match, because
     * their file name is null. Returns null for a null context, a null name or no match.
     */
    public static Bundle getBundleByFilename(final BundleContext bundleContext, final String bundleFilename){
        LOG.finest("getBundleByFilename bundleContext=..., bundleFilename=" + bundleFilename);
        
        
        if(bundleContext != null && bundleFilename != null){
            for(Bundle bundle : bundleContext.getBundles()){
                if(bundleFilename.equals(getBundleFilename(bundle))){
                    return bundle;
                }
            }
        }
        
        
        return null;
    }
    
    
    /**
     * Returns the first bundle, in getBundles order, whose symbolic name equals the argument
     * exactly. Returns null for a null context, a null name or no match.
     */
    public static Bundle getBundleBySymbolicName(final BundleContext bundleContext, final String bundleSymbolicName){
        LOG.finest("getBundleBySymbolicName bundleContext=..., bundleSymbolicName=" + bundleSymbolicName);
        
        
        if(bundleContext != null && bundleSymbolicName != null){
            for(Bundle bundle : bundleContext.getBundles()){
                if(bundleSymbolicName.equals(bundle.getSymbolicName())){
                    return bundle;
                }
            }
        }
        
        
        return null;
    }

    
    /**
     * Only reports and returns nothing. The raw header is split on ";", so a value carrying a
     * directive, such as a.b;singleton:=true, explodes into two parts and the message goes to
     * stdout and to the SEVERE log. Bundle-Name may be null in the message.
     */
    public static void checkIfBundleWithBadSymbolicName(final Bundle bundle){
        LOG.finest("checkIfBundleWithBadSymbolicName bundle=" + bundle);
        
        
        if(bundle != null){
            Dictionary<String, String> headers = bundle.getHeaders();
            
            
            String bundleName = headers.get("Bundle-Name");
            String bundleSymbolicName = headers.get("Bundle-SymbolicName");
            
            
            if(!StringUtil.isNullOrEmpty(bundleSymbolicName)){
                List<String> exploded = StringUtil.explode(bundleSymbolicName, ";");
                if(exploded.size() > 1){
                    String errorMessage = "The bundle '" + bundleName + "' = " + bundle + " uses an problematic symbolic name in the META-INF/MANIFEST.MF file."
                                        + " Please let the developer of the module/bundle know that he should remove everything after the semicolon (including): " + bundleSymbolicName;
                    System.out.println(errorMessage);
                    LOG.severe(errorMessage);
                }
            }
        }
    }
    
    
    /**
     * All of these must hold: a BPC-Bundle header, a declared Bundle-Activator, and an activator
     * class, loaded through the bundle, that is BpcActivator itself or has ModuleActivator among
     * its superclasses or interfaces. An activator class the bundle cannot load gives false rather
     * than an exception.
     */
    public static boolean isBpcBackendBundle(final Bundle bundle){
        LOG.finest("isBpcBackendBundle bundle=" + bundle);
        
        
        if(bundle == null){
            return false;
        }
        
        
        if(!isBpcBundle(bundle)){
            return false;
        }
        
        
        String bundleActivatorClassName = getBundleActivatorClassName(bundle);
        if(bundleActivatorClassName == null){
            return false;
        }
        
        
        try {
            Class<?> bundleActivatorClazz = bundle.loadClass(bundleActivatorClassName);
            // Class.equals is identity, so a BpcActivator class defined by another class loader
            // would not count as equal here.
            if(bundleActivatorClazz != null && (bundleActivatorClazz.equals(BpcActivator.class) || isSubclassOf(bundleActivatorClazz, ModuleActivator.class))){
                return true;
            }
            
            
            return false;
        }
        catch(ClassNotFoundException e){
            return false;
        }
    }
    
    
    /**
     * Unlike isBpcBackendBundle, only an activator that is exactly BpcActivator counts;
     * ModuleActivator implementations and subclasses of BpcActivator give false.
     */
    public static boolean isBpcBackendCoreBundle(final Bundle bundle){
        LOG.finest("isBpcBackendCoreBundle bundle=" + bundle);
        
        
        if(bundle == null){
            return false;
        }
        
        
        if(!isBpcBundle(bundle)){
            return false;
        }
        
        
        String bundleActivatorClassName = getBundleActivatorClassName(bundle);
        if(bundleActivatorClassName == null){
            return false;
        }
        
        
        try {
            Class<?> bundleActivatorClazz = bundle.loadClass(bundleActivatorClassName);
            if(bundleActivatorClazz != null && bundleActivatorClazz.equals(BpcActivator.class)){
                return true;
            }
            
            
            return false;
        }
        catch(ClassNotFoundException e){
            return false;
        }
    }
    
    
    /**
     * Only the presence of the header matters, so any value, even an empty one, makes the bundle
     * count.
     */
    public static boolean isBpcBundle(final Bundle bundle){
        LOG.finest("isBpcBundle bundle=" + bundle);
        
        
        if(bundle == null){
            return false;
        }
        
        
        Dictionary<String, String> headers = bundle.getHeaders();
        
        
        LOG.finest("Bundle: " + bundle.getBundleId() + " - Bundle-Name: " + headers.get("Bundle-Name") + " - BPC-Bundle: " + headers.get("BPC-Bundle"));
        
        
        return headers.get("BPC-Bundle") != null;
    }
    
    
    /**
     * Raw header value, null when the manifest declares no activator or the bundle is null.
     */
    public static String getBundleActivatorClassName(final Bundle bundle){
        if(bundle != null){
            Dictionary<String, String> headers = bundle.getHeaders();
            
            return headers.get("Bundle-Activator");
        }
        
        
        return null;
    }
    
    
    private static boolean isSubclassOf(final Class<?> clazz, final Class<?> possibleSuperClass){
        if(clazz != null && possibleSuperClass != null){
            if(clazz.equals(possibleSuperClass)){
                return true;
            }
            
            
            boolean isSubclass = isSubclassOf(clazz.getSuperclass(), possibleSuperClass);
            if(!isSubclass && clazz.getInterfaces() != null){
                for(Class<?> inter: clazz.getInterfaces()){
                    if(isSubclassOf(inter, possibleSuperClass)){
                        return true;
                    }
                }
            }
            
            
            return isSubclass;
        }
        
        
        return false;
    }
    
    
    /**
     * A tracker is opened per call and closed by try-with-resources. Any exception while getting
     * the service or reading its info, including a NullPointerException if getService returns
     * null, leaves the result null.
     */
    private static String getKarafSpecificCombinedBundleState(final BundleContext bundleContext, final Bundle bundle){
        String result = null;
        
        
        try(BpcServicesTracker<BundleService> bundleServiceTracker = new BpcServicesTracker<>(bundleContext, BundleService.class)){
            BundleService bundleService = bundleServiceTracker.getService();
            
            
            result = bundleService.getInfo(bundle).getState().toString();
        }
        catch(Exception e){
            //caller falls back to the plain OSGi bundle state
        }
        
        
        return result;
    }
    
    
    /**
     * A Karaf state wins and is upper-cased, so Failure becomes FAILURE. Only when it is
     * unavailable is the OSGi state constant mapped to its name; that path needs a non-null
     * bundle.
     */
    public static String getBundleState(final BundleContext bundleContext, final Bundle bundle){
        String karafSpecificCombinedBundleState = getKarafSpecificCombinedBundleState(bundleContext, bundle);
        
        
        if(karafSpecificCombinedBundleState != null){
            return karafSpecificCombinedBundleState.toUpperCase();
        }
        else{
            String stateName;
            
            
            // Any value other than the six OSGi state constants maps to UNKNOWN.
            switch(bundle.getState()){
                case Bundle.UNINSTALLED:
                    stateName = "UNINSTALLED";
                    break;
                case Bundle.INSTALLED:
                    stateName = "INSTALLED";
                    break;
                case Bundle.RESOLVED:
                    stateName = "RESOLVED";
                    break;
                case Bundle.STARTING:
                    stateName = "STARTING";
                    break;
                case Bundle.STOPPING:
                    stateName = "STOPPING";
                    break;
                case Bundle.ACTIVE:
                    stateName = "ACTIVE";
                    break;
                default:
                    stateName = "UNKNOWN";
                    break;
            }
            
            
            return stateName;
        }
    }
    
    
    /**
     * RESOLVED, meaning resolved but not started, counts as an error just like Karaf's FAILURE.
     * For example, ACTIVE gives false and FAILURE gives true.
     */
    public static boolean isBundleInSomeKindOfErrorState(final BundleContext bundleContext, final Bundle bundle){
        String state = getBundleState(bundleContext, bundle);
        
        
        return SetUtil.setOf("RESOLVED", "FAILURE").contains(state.toUpperCase());
    }
    
    
    /**
     * Stops at the first BPC bundle in an error state and returns false. Non-BPC bundles are
     * ignored, so a context with no BPC bundles gives true. The context must not be null.
     */
    public static boolean areAllBpcBundlesInWorkingState(final BundleContext bundleContext){
        for(Bundle bundle: bundleContext.getBundles()){
            if(isBpcBundle(bundle) && isBundleInSomeKindOfErrorState(bundleContext, bundle)){
                return false;
            }
        }
        
        
        return true;
    }
    
    
    /**
     * Searches one folder, without recursion. If several entries match, the one returned is
     * whichever the HashSet iterator yields first, so it is not predictable. Returns null when
     * nothing matches.
     */
    public static URL getFileInBundleAtSpecificFolder(final Bundle bundle, final String folderToLookForFile, final String fileName){
        LOG.info("getFileInBundleAtSpecificFolder bundle=" + bundle + ", folderToLookForFile=" + folderToLookForFile + ", fileName=" + fileName);
        
        
        Set<URL> entries = getFilesInBundleAtSpecificFolders(bundle, SetUtil.setOf(folderToLookForFile), fileName);
        
        
        return entries.isEmpty() ? null : entries.iterator().next();
    }
    
    
    /**
     * Each folder is searched without recursion and the results are merged into one set, so a URL
     * found twice appears once. A null or empty folder set gives an empty set, never null.
     */
    public static Set<URL> getFilesInBundleAtSpecificFolders(final Bundle bundle, final Set<String> foldersToLookForFiles, final String filePattern){
        LOG.info("getFilesInBundleAtSpecificFolders bundle=" + bundle + ", foldersToLookForFiles=" + foldersToLookForFiles + ", filePattern=" + filePattern);
        
        
        final Set<URL> result = new HashSet<>();
        
        
        if(foldersToLookForFiles != null && !foldersToLookForFiles.isEmpty()){
            for(String folderToLookForFiles: foldersToLookForFiles){
                result.addAll(findEntries(bundle, folderToLookForFiles, filePattern, false));
            }
        }
        
        
        return result;
    }
    
    
    /**
     * Searches recursively from the bundle root. A null or empty pattern returns an empty set
     * without searching.
     */
    public static Set<URL> getFilesInBundle(final Bundle bundle, final String filePattern){
        LOG.info("getFilesInBundle bundle=" + bundle + ", filePattern=" + filePattern);
        
        
        final Set<URL> result = new HashSet<>();
        
        
        if(!StringUtil.isNullOrEmpty(filePattern)){
            result.addAll(findEntries(bundle, "/", filePattern, true));
        }
        
        
        return result;
    }
    
    
    /**
     * Bundle.findEntries returns null when nothing matches, and a null bundle is skipped, so
     * callers always get a set, possibly an empty one.
     */
    private static Set<URL> findEntries(final Bundle bundle, final String path, final String filePattern, final boolean recurse){
        LOG.fine("findEntries bundle=" + bundle + ", path=" + path + ", filePattern=" + filePattern + ", recurse=" + recurse);
        
        
        final Set<URL> result = new HashSet<>();

        
        if(bundle != null){
            Enumeration<URL> entries = bundle.findEntries(path, filePattern, recurse);
            if(entries != null){
                while(entries.hasMoreElements()){
                    result.add(entries.nextElement());
                }
            }
        }
        
        
        return result;
    }

}
