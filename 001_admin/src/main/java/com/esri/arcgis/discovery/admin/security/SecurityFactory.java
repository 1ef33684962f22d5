package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.impl.ServerPermissionManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;

/**
 * Factory for site security related items.
 */
public class SecurityFactory
{
    /**
     * Gets the site security configuration.
     *
     * @return SecurityConfig
     *
     * @throws Exception Exception
     */
    public static SecurityConfig getSecurityConfig() throws Exception
    {
        ConfigStore cs = ConfigStoreFactory.getConfigStore();
        return cs.getSecurityConfig();
    }


    /**
     * Gets the token manager configuration.
     *
     * @return TokenManagerConfig
     *
     * @throws Exception Exception
     */
    public static TokenManagerConfig getTokenManagerConfig() throws Exception
    {
        ConfigStore cs = ConfigStoreFactory.getConfigStore();
        return cs.getTokenManagerConfig();
    }


    /**
     * Creates a new token manager.
     *
     * @return TokenManager
     *
     * @throws Exception Exception
     */
    public static TokenManager newTokenManager() throws Exception
    {
        SecurityConfig sc = SecurityFactory.getSecurityConfig();
        ConfigStore cs = ConfigStoreFactory.getConfigStore();
        TokenManagerConfig tokenConfig = cs.getTokenManagerConfig();
        try
        {
            if (tokenConfig == null)
            {
                return null;
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return TokenManagerFactory.getInstance(tokenConfig, sc.getUserStoreConfig(), sc.getRoleStoreConfig());
    }


    /**
     * Creates a new user store (iDP) object.
     *
     * @return UserStore
     *
     * @throws Exception Exception
     */
    public static UserStore newUserStore() throws Exception
    {
        SecurityConfig sc = SecurityFactory.getSecurityConfig();
        return IdentityStoreFactory.getUserStore(sc.getUserStoreConfig());
    }


    /**
     * Creates a new role store (iDP) object.
     *
     * @return RoleStore
     *
     * @throws Exception Exception
     */
    public static RoleStore newRoleStore() throws Exception
    {
        SecurityConfig sc = SecurityFactory.getSecurityConfig();
        return IdentityStoreFactory.getRoleStore(sc.getRoleStoreConfig());
    }


    /**
     * Creates a new permission manager.
     *
     * @return PermissionManager
     *
     * @throws Exception Exception
     */
    public static PermissionManager newPermissionManager() throws Exception
    {
        ConfigStoreConnection cp = ConfigStoreFactory.getConfigStoreConnection();
        ConfigStore cs = ConfigStoreFactory.getConfigStore();

        switch (cp.getType())
        {
            case FILESYSTEM:
            case DATABASE:
            case AMAZON:
            case AZURE:
            {
                PermissionManager pm = new ServerPermissionManager();
                pm.initialize(cs);
                return pm;
            }
            default:
                throw new Exception(AgsadminLogCode.UNSUP_PERM_STORE_CONFIG_TYPE.params(cp.getType()).message());
        }
    }
}
