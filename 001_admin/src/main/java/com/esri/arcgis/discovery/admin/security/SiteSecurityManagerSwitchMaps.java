package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.security.util.ServerFunction;

/**
 * Arrays mapping enum ordinals to switch case labels, for switching on enums in SiteSecurityManager.
 */
class SiteSecurityManagerSwitchMaps
{
    // maps ServerRole ordinals to case labels
    static final int[] serverRoleMap = new int[ServerRole.values().length];

    // maps ServerFunction ordinals to case labels
    static final int[] serverFunctionMap = new int[ServerFunction.values().length];

    // maps AuthenticationTier ordinals to case labels
    static final int[] authenticationTierMap = new int[AuthenticationTier.values().length];

    static
    {
        // ServerRole case labels
        try
        {
            serverRoleMap[ServerRole.FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored)
        {
            // do nothing
        }

        try
        {
            serverRoleMap[ServerRole.STANDALONE_SERVER.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored)
        {
            // do nothing
        }

        try
        {
            serverRoleMap[ServerRole.FEDERATED_SERVER.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored)
        {
            // do nothing
        }

        try
        {
            serverRoleMap[ServerRole.HOSTING_SERVER.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored)
        {
            // do nothing
        }


        // ServerFunction case labels
        try
        {
            serverFunctionMap[ServerFunction.geoanalytics.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored)
        {
            // do nothing
        }

        try
        {
            serverFunctionMap[ServerFunction.geoevent.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored)
        {
            // do nothing
        }

        try
        {
            serverFunctionMap[ServerFunction.rasteranalytics.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored)
        {
            // do nothing
        }

        try
        {
            serverFunctionMap[ServerFunction.imagehosting.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored)
        {
            // do nothing
        }


        // AuthenticationTier case labels
        try
        {
            authenticationTierMap[AuthenticationTier.WEB_ADAPTOR.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored)
        {
            // do nothing
        }

        try
        {
            authenticationTierMap[AuthenticationTier.GIS_SERVER.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored)
        {
            // do nothing
        }

        try
        {
            authenticationTierMap[AuthenticationTier.ARCGIS_PORTAL.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored)
        {
            // do nothing
        }
    }
}
