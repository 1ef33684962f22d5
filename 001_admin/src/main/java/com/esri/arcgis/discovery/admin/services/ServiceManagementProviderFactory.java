/*
 * Returns the ServiceManagementProvider for a service, choosing first by the service type and then
 * by its provider name. The factory is a lazily created singleton, and initialize must run before
 * any lookup. Every newly built provider is initialized with the stored config store and the site
 * manager's dataspace manager. Three providers are cached in static fields and reused until reset
 * clears them. Any other provider name gets a fresh StoreService on each call. Lookups and reset
 * are synchronized on the single instance, so the cache checks and fills do not interleave.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.ads.ServiceProviderImpl;
import com.esri.arcgis.discovery.admin.services.sds.SDSServiceProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.insights.WorkspaceServiceProvider;

public class ServiceManagementProviderFactory {

    /**
     * These cached providers are built on first request and reused afterward; null means not built
     * yet or cleared by reset.
     */
    private static ServiceManagementProvider sdsProvider = null;
    private static ServiceManagementProvider workspaceProvider = null;
    private static ServiceManagementProvider serviceProviderImpl = null;
    /**
     * Slot 0 is compared with the service type, slot 1 is a provider name that yields no provider,
     * and slots 2 and 3 select the cached SDS and ServiceProviderImpl providers.
     */
    private static final String[] PROVIDER_KEYS;

    static {
        final String[] encoded = { "", "", "", "" };
        PROVIDER_KEYS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            PROVIDER_KEYS[i] = decode(encoded[i]);
        }
    }

    // key strings are stored masked with a rotating five-value XOR key
    private static String decode(final String encoded) {
        // This uses the same position-modulo-5 XOR scheme with different masks; for example,
        // position 3 uses 16 and position 5 wraps back to 118.
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 118;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 16;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private ConfigStore configStore;

    private SiteManager siteManager;

    /**
     * The JVM initializes the holder class on the first getInstance call, so the single instance
     * is created lazily and only once, even across threads.
     */
    private static class InstanceHolder {
        private static final ServiceManagementProviderFactory INSTANCE = new ServiceManagementProviderFactory();
    }

    public static ServiceManagementProviderFactory getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ServiceManagementProviderFactory() {
    }

    /**
     * Call this before any lookup; if siteManager is unset, building a provider fails on
     * siteManager.getDataspaceManager().
     */
    public void initialize(final ConfigStore configStore,SiteManager sm) {
        this.configStore = configStore;
        this.siteManager=sm;
    }

    public synchronized ServiceManagementProvider getServiceManagementProviderOpt(
            final Service svc) throws AdminException {
        // A matching type returns the workspace provider whatever the provider name is.
        if (svc.getType().equals(PROVIDER_KEYS[0]) ) {
            if(workspaceProvider == null){
                workspaceProvider = new WorkspaceServiceProvider();
                workspaceProvider.initialize(configStore, siteManager.getDataspaceManager());
            }
            return workspaceProvider;
        }else {
            String p = svc.getProvider();
            // A null, empty or case-insensitively matching provider name returns null, so callers
            // must handle having no provider.
            if (p == null || p.isEmpty() || p.equalsIgnoreCase(PROVIDER_KEYS[1])) {
                return null;
            } else {
                return getServiceManagementProvider(p);
            }
        }

    }
    public synchronized ServiceManagementProvider getServiceManagementProvider(
            final String provider) throws AdminException {
        // The comparison is case-sensitive, and a null provider throws here.
        if (provider.equals(PROVIDER_KEYS[2])) {
            if (sdsProvider == null) {
                sdsProvider = SDSServiceProvider.getInstance();
                sdsProvider.initialize(configStore,
                        siteManager.getDataspaceManager());
            }
            return sdsProvider;
        } else if (provider.equals(PROVIDER_KEYS[3])) {
            if (serviceProviderImpl == null) {
                serviceProviderImpl = new ServiceProviderImpl();
                serviceProviderImpl.initialize(configStore,
                        siteManager.getDataspaceManager());
            }
            return serviceProviderImpl;
        } else {
            // Any unmatched name gets a new StoreService that is initialized on every call and
            // never cached, so reset does not affect it.
            final ServiceManagementProvider provider_ = new StoreService();
            provider_.initialize(configStore, siteManager.getDataspaceManager());
            return provider_;
        }

    }

    /**
     * Only the three cached providers are cleared; the next request rebuilds and reinitializes
     * them with the current config store and dataspace manager.
     */
    public synchronized void reset() {
        sdsProvider = null;
        workspaceProvider = null;
        serviceProviderImpl = null;
    }
}
