package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds information about the token manager i.e. type and properties.
 *
 * @see Token
 */
public class TokenManagerConfig
{
    // property keys

    /** Token manager configuration. */
    public static final String TOKEN_MANAGER_CONFIG = "tokenManagerConfig";

    /** Type. */
    public static final String TYPE = "type";

    /** Properties. */
    public static final String PROPERTIES = "properties";

    /** Class property. */
    public static final String CLASS = "class";

    /** Shared Key. */
    public static final String SHARED_KEY = "sharedKey";

    /** Long timeout. */
    public static final String LONG_TIMEOUT = "longTimeout";

    /** Short timeout. */
    public static final String SHORT_TIMEOUT = "shortTimeout";

    /** Version. */
    public static final String VERSION = "version";

    /** Allow HTTP get method. */
    public static final String ALLOW_HTTP_GET = "allowHttpGet";

    /** Allow HTTP POST query parameters method. */
    public static final String ALLOW_HTTP_POST_QUERY_PARAMS = "allowHttpPostQueryParams";


    /** Type. */
    private TokenManagerType type = null;

    /** Properties. */
    private HashMap<String, String> properties = new HashMap<String, String>();

    private static final String[] jsonKeys;

    static
    {
        jsonKeys = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};
    }


    /**
     * Reverses the XOR encoding of a stored key string.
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
                    mask = 48;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 78;
                    break;
                case 3:
                    mask = 79;
                    break;
                default:
                    mask = 57;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }


    /**
     * Creates a token manager config object with properties.
     *
     * @param type token manager type
     * @param properties properties specific to the token manager
     */
    public TokenManagerConfig(TokenManagerType type, Map<String, String> properties)
    {
        Args.checkForNull(type);
        this.type = type;
        if (properties != null)
        {
            this.properties = new HashMap<String, String>(properties);
        }
    }


    /**
     * Converts token manager configuration to a JSON object.
     *
     * @return JSONObject
     */
    public JSONObject toJSON()
    {
        JSONObject jObj = new JSONObject();
        jObj.put(jsonKeys[1], type);

        JSONObject jProps = new JSONObject(properties);
        jObj.put(jsonKeys[0], jProps);
        return jObj;
    }


    /**
     * Get the type.
     *
     * @return TokenManagerType
     */
    public TokenManagerType getType()
    {
        return type;
    }


    /**
     * Returns the token manager configuration property.
     *
     * @param name name of the property
     *
     * @return String.
     */
    public String getProperty(String name)
    {
        return properties.get(name);
    }


    /**
     * Returns token manager configuration properties.
     *
     * @return Map of name-value pairs
     */
    public Map<String, String> getAllProperties()
    {
        return new HashMap<String, String>(properties);
    }


    /**
     * Sets token manager configuration property.
     *
     * @param key key of the property
     * @param value value of the property
     */
    public void setProperty(String key, String value)
    {
        properties.put(key, value);
    }


    /**
     * Returns TokenManagerConfig from JSON string.
     *
     * @param jsonTokenConfig JSON string
     *
     * @return TokenManagerConfig
     */
    public static TokenManagerConfig fromJSONString(String jsonTokenConfig)
    {
        JSONObject jObj = new JSONObject(jsonTokenConfig);
        String type = jObj.getString(jsonKeys[4]);
        HashMap<String, String> properties = new HashMap<String, String>();
        if (jObj.has(jsonKeys[2]))
        {
            JSONObject jProps = jObj.getJSONObject(jsonKeys[3]);
            Iterator<String> it = jProps.keys();
            while (it.hasNext())
            {
                String name = it.next();
                properties.put(name, jProps.getString(name));
            }
        }

        return new TokenManagerConfig(TokenManagerType.valueOf(type), properties);
    }
}
