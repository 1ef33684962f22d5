package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.security.impl.AGSTokenManager;

import java.util.Map;

/**
 * Factory for token manager instances.
 */
public class TokenManagerFactory
{
    private static final String[] messages;

    static
    {
        messages = new String[]{decode(""), decode(""), decode(""), decode("")};
    }


    /**
     * Reverses the XOR encoding of a stored string.
     *
     * @param encoded encoded string
     *
     * @return decoded, interned string
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length)
        {
            int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 67;
                    break;
                case 2:
                    mask = 25;
                    break;
                case 3:
                    mask = 105;
                    break;
                default:
                    mask = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }


    /**
     * Creates a new TokenManager object based on the token manager configuration.
     *
     * @param tokenConfig    TokenManagerConfig object
     * @param userStoreConfig UserStore configuration
     * @param roleStoreConfig RoleStore configuration
     *
     * @return TokenManager
     * @throws Exception Exception
     * @see TokenManagerConfig
     * @see TokenManager
     */
    public static TokenManager getInstance(TokenManagerConfig tokenConfig, IdentityStoreConfig userStoreConfig, IdentityStoreConfig roleStoreConfig) throws Exception
    {
        TokenManagerType type = tokenConfig.getType();
        Map<String, String> properties = tokenConfig.getAllProperties();
        TokenManager tm = null;
        switch (type)
        {
            case CUSTOM:
                // check if class name is in the properties
                String className = properties.get(messages[2]);
                try
                {
                    if (className == null)
                    {
                        throw new Exception(messages[3]);
                    }
                }
                catch (Exception e)
                {
                    throw e;
                }

                Object clazzObj = Class.forName(className).newInstance();
                try
                {
                    if (!(clazzObj instanceof TokenManager))
                    {
                        throw new Exception(messages[0] + className + messages[1]);
                    }
                }
                catch (Exception e)
                {
                    throw e;
                }
                tm = (TokenManager) clazzObj;
                break;
            default:
                tm = new AGSTokenManager();
                break;
        }

        // initialize the token manager
        tm.initialize(properties, IdentityStoreFactory.getUserStore(userStoreConfig), IdentityStoreFactory.getRoleStore(roleStoreConfig));
        return tm;
    }
}
