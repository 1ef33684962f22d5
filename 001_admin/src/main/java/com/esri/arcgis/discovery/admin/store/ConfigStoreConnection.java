package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/**
 * Represents the connection information of the location where the site's configuration data is persisted.
 * <p>
 * The connection can be read from and written to an XML properties file, and serialized to and from JSON.
 * The connection secret is kept encrypted.
 *
 * @see ConfigStoreType
 */
public class ConfigStoreConnection
{
    public static final String	TYPE						= "";
    public static final String	CLASS						= "";
    public static final String	CONNECTION_STRING			= "";
    public static final String	CONNECTION_SECRET			= "";
    public static final String	SITE_STAMP					= "";
    public static final String	STATUS						= "";
    public static final String	LOCAL_REPOSITORY_PATH		= "";
    public static final String	LOCK_TYPE					= "";

    /**
     * Type of the config store.
     */
    private ConfigStoreType		type						= null;
    /**
     * The location of the configuration store.
     */
    private String				connectionString			= null;
    /**
     * The encrypted secret used for establishing a connection to the store.
     */
    private String				connectionSecret			= null;
    /**
     * The fully qualified name of the config store class.
     */
    private String				configStoreClass			= null;
    /**
     * The site stamp associated with this site.
     */
    private String				siteStamp					= null;
    /**
     * The status of the store.
     */
    private String				status						= null;
    private String				localRepositoryPath			= PathFinder.getDefaultLocalRepositoryDir(false);
    private String				lockType					= null;

    private static Cryptographer	cryptographer;
    private static final String[]	lookupStrings;
    static
    {
        // Decodes the obfuscated lookup strings.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[59];
        for (int index = 0; index < encoded.length; index++)
        {
            decoded[index] = new String(evaluate(encoded[index].toCharArray())).intern();
        }
        lookupStrings = decoded;
        cryptographer = new Cryptographer();
    }

    private static char[] evaluate(char[] chars)
    {
        for (int index = 0; index < chars.length; index++)
        {
            int keyChar = (((index % 5))!=0?(((index % 5))==1?33:(((index % 5))==2?56:(((index % 5))==3?123:92))):67);
            chars[index] = (char)(chars[index] ^ keyChar);
        }
        return chars;
    }

    /**
     * Creates an instance of the class
     * @param type the config store type
     */
    public ConfigStoreConnection(ConfigStoreType type)
    {
        Args.checkForNull(type);

        this.type = type;
    }

    /**
     * Creates an instance of connection element and initializes the element by reading its data from an XML
     * properties file
     *
     * @param connFilePath The path to the properties file containing the config store connection elements.
     *          Refer to {@link java.util.Properties#loadFromXML java.util.Properties.loadFromXML} for more
     *          details.
     *
     * @throws Exception
     */
    public ConfigStoreConnection(String connFilePath) throws Exception
    {
        Args.checkForNull(connFilePath);

        FileInputStream fileIn = null;
        try
        {
            fileIn = new FileInputStream(connFilePath);
            Properties props = new Properties();
            try
            {
                props.loadFromXML(fileIn);
                if (!(props.containsKey(lookupStrings[22])))
                {
                    throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(
                            lookupStrings[25]).message());
                }

            }
            catch (Exception ex)
            {
                throw ex;
            }
            try
            {
                if (!(props.containsKey(lookupStrings[20])))
                {
                    throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(
                            lookupStrings[23]).message());

                }
            }
            catch (Exception ex)
            {
                throw ex;
            }
            try
            {
                type = ConfigStoreType.valueOf(props.getProperty(lookupStrings[21]).toUpperCase(Locale.ROOT));
            }
            catch (Exception ex)
            {
                throw ex;
            }
            try
            {
                setConfigStoreClass(props.getProperty(lookupStrings[29]));
                connectionString = props.getProperty(lookupStrings[26]);
                if (props.containsKey(lookupStrings[19]))
                {
                    connectionSecret = props.getProperty(lookupStrings[31]);
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }
            try
            {
                status = props.getProperty(lookupStrings[24]);
                if (props.containsKey(lookupStrings[27]))
                {
                    localRepositoryPath = props.getProperty(lookupStrings[28]);
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }
            try
            {
                if (props.containsKey(lookupStrings[18]))
                {
                    lockType = props.getProperty(lookupStrings[30]);
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }
        }
        catch (FileNotFoundException ex)
        {
            throw new InvalidSiteException(AgsadminLogCode.CONNECTION_FILE_MISSING.message(), ex);
        }
        finally
        {
            if (fileIn != null)
            {
                try
                {
                    fileIn.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Returns the path to the local repository. Defaults to
     * {@link com.esri.arcgis.discovery.util.PathFinder#getDefaultLocalRepositoryDir(boolean)}.
     *
     * @return path to the local repository
     *
     * @see com.esri.arcgis.discovery.util.PathFinder#getDefaultLocalRepositoryDir(boolean)
     */
    public String getLocalRepositoryPath()
    {
        return localRepositoryPath;
    }

    /**
     * Sets the path to the local repository.
     *
     * @param localRepositoryPath Path to the local repository
     */
    public void setLocalRepositoryPath(String localRepositoryPath)
    {
        this.localRepositoryPath = localRepositoryPath;
    }

    public String getLocalConfigStorePath()
    {
        return getLocalRepositoryPath() + File.separator + lookupStrings[5];
    }

    /**
     * Returns the path of the input directory in the local repository.
     * 
     * @return Path to the local input directory.
     */
    public String getLocalInputDirPath()
    {
        return getLocalRepositoryPath() + File.separator + lookupStrings[0];
    }

    /**
     * Returns the path of the server directory in the local repository.
     * 
     * @return Path to the local server directory.
     */
    public String getLocalServerDirPath()
    {
        return getLocalRepositoryPath() + File.separator + lookupStrings[2];
    }

    /**
     * Returns the path of the temporary directory in the local repository.
     * 
     * @return Path to the local temporary directory.
     */
    public String getLocalTempDirPath()
    {
        return getLocalRepositoryPath() + File.separator + lookupStrings[3];
    }

    public String getLockType()
    {
        return lockType;
    }

    public void setLockType(String strLockType)
    {
        lockType = strLockType;
    }

    /**
     * Returns the status of the site persisted in the config store location.
     *
     * @return Status of the site in the stored location.
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * Sets the status of the site.
     *
     * @param status String with the status of the site.
     *
     */
    public void setStatus(String status)
    {
        this.status = status;
    }

    /**
     * Returns the type of the config store.
     *
     * @return Type of the store as a {@link com.esri.arcgis.discovery.admin.store.ConfigStoreType} value.
     *
     * @see ConfigStoreType
     */
    public ConfigStoreType getType()
    {
        return type;
    }

    /**
     * Returns the connection string of the Config Store location.
     *
     * @return The location of the Config Store.
     *
     * @see ConfigStoreType
     */
    public String getConnectionString()
    {
        return connectionString;
    }

    /**
     * Set the name of the config store class to use. The file system config store class is stored as its
     * persistence class.
     *
     * @param className Fully qualified class name of the config store.
     */
    public void setConfigStoreClass(String className)
    {
        try
        {
            Args.checkForNull(className);

            if (className.equals(FSConfigStore.class.getName()))
            {
                configStoreClass = FSConfigPersistence.class.getName();
                return;
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        configStoreClass = className;
    }

    /**
     * Set the connection string of the Config Store location.
     *
     * @param connString Location of the Config Store.
     *
     */
    public void setConnectionString(String connString)
    {
        Args.checkForNull(connString);
        this.connectionString = connString;
    }

    /**
     * Returns the decrypted connection secret, or an empty string if none is set or it cannot be decrypted.
     */
    public String getConnectionSecret()
    {
        try
        {
            if ((connectionSecret == null) || (connectionSecret.isEmpty()))
            {
                return "";
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        try
        {
            return cryptographer.decrypt(connectionSecret);
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Encrypts and stores the connection secret. An empty secret is ignored.
     */
    public void setConnectionSecret(String connectionSecret)
    {
        try
        {
            Args.checkForNull(connectionSecret);

            if (connectionSecret.isEmpty())
            {
                return;
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        try
        {
            this.connectionSecret = cryptographer.encrypt(connectionSecret);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Set the site stamp associated with the site.
     *
     * @param siteStamp String with the site stamp.
     */
    public void setSiteStamp(String siteStamp)
    {
        this.siteStamp = siteStamp;
    }

    /**
     * Returns the site stamp associated with this site.
     *
     * @return Site stamp.
     */
    public String getSiteStamp()
    {
        return siteStamp;
    }

    /**
     * Fully qualified name of the config store class.
     *
     * @return The config store class name.
     */
    public String getConfigStoreClass()
    {
        return configStoreClass;
    }

    /**
     * Returns the map of elements that represents the store connection information
     *
     * @return Key-value pair map of the configuration store connection elements.
     */
    public Properties toProperties()
    {
        Properties properties = new Properties();

        try
        {
            properties.setProperty(lookupStrings[37], type.toString());
            properties.setProperty(lookupStrings[36], configStoreClass);
            properties.setProperty(lookupStrings[35], connectionString);
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            if (connectionSecret != null)
            {
                properties.setProperty(lookupStrings[34], connectionSecret);
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            properties.setProperty(lookupStrings[38], localRepositoryPath);
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            if (this.status != null)
            {
                properties.setProperty(lookupStrings[33], status);
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            if (this.lockType != null)
            {
                properties.setProperty(lookupStrings[32], lockType);
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        return properties;
    }

    /**
     * Writes the connection element to an XML file, overwriting it.
     *
     * @param connFilePath The path to the properties file. Refer to
     *            {@link java.util.Properties#storeToXML  java.util.Properties.storeToXML} for more details.
     *
     * @throws IOException Exception when writing the properties to an XML file.
     */
    public void writeToFile(String connFilePath) throws IOException
    {
        Args.checkForNull(connFilePath);

        FileOutputStream fileOut = null;
        try
        {
            fileOut = new FileOutputStream(connFilePath, false);
            toProperties().storeToXML(fileOut, lookupStrings[4]);
            fileOut.flush();
        }
        finally
        {
            if (fileOut != null)
            {
                try
                {
                    fileOut.flush();
                    fileOut.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    public String getLocationString()
    {
        String locationStr = getConnectionString();
        if (type.equals(ConfigStoreType.AMAZON))
        {
            locationStr = lookupStrings[1] + getConnectionString();
        }
        return locationStr;
    }

    /**
     * Serializes the connection element to JSON without the connection secret.
     *
     * @return a JSON object that represents the connection element.
     */
    public static JSONObject toJSON(ConfigStoreConnection storeConn)
    {
        return toJSON(storeConn, false);
    }

    public static JSONObject toJSON(ConfigStoreConnection storeConn, boolean includeConnectionSecret)
    {
        return toJSON(storeConn, includeConnectionSecret, true);
    }

    public static JSONObject toJSON(ConfigStoreConnection storeConn,
                                    boolean includeConnectionSecret,
                                    boolean includeClassName)
    {
        Args.checkForNull(storeConn);

        JSONObject object = new JSONObject();
        try
        {
            object.put(lookupStrings[10], storeConn.getType());
            object.put(lookupStrings[14], storeConn.getConnectionString());
            if ((includeConnectionSecret) && (storeConn.getConnectionSecret() != null))
            {
                object.put(lookupStrings[12],
                           storeConn.getConnectionSecret());

            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            if(includeClassName)
            {
           	 object.put(lookupStrings[13], storeConn.getConfigStoreClass());
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            if (storeConn.getLocalRepositoryPath() != null)
            {
                object.put(lookupStrings[15], storeConn.getLocalRepositoryPath());
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            if (storeConn.getSiteStamp() != null)
            {
                object.put(lookupStrings[11], storeConn.getSiteStamp());
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            if (storeConn.getStatus() != null)
            {
                object.put(lookupStrings[17], storeConn.getStatus());
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            if (storeConn.getLockType() != null)
            {
                object.put(lookupStrings[16], storeConn.getLockType());
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        return object;
    }


    /**
     * Creates and initializes a new instance of the class from a JSON string that contains the serialized data
     * from a previous call to the
     * {@link #toJSON(ConfigStoreConnection, boolean)}
     * method.
     *
     * @param jsonStoreConn a JSON string of an object previously returned by
     *            {@link #toJSON(ConfigStoreConnection)}
     *
     * @return a new instance of the class that represents the serialized data in the parameter
     *
     * @throws Exception
     */
    public static ConfigStoreConnection fromJSONString(String jsonStoreConn) throws Exception
    {
        Args.checkForNull(jsonStoreConn);

        JSONObject object = new JSONObject(jsonStoreConn);
        String connectionString = null;
        ConfigStoreType typeEnum = null;
        try
        {
            if (!object.has(lookupStrings[46]))
            {
                throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(
                        lookupStrings[56]).message());
            }

            String type = object.getString(lookupStrings[54]);
            if (!(object.has(lookupStrings[43])))
            {
                throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(
                        lookupStrings[42]).message());
            }

            connectionString = object.getString(lookupStrings[53]);

            try
            {
                typeEnum = ConfigStoreType.valueOf(type);
            }
            catch (Exception ex)
            {
                String values = "";
                for (ConfigStoreType storeType : ConfigStoreType.values())
                {
                    values = values + storeType + lookupStrings[40];
                }
                throw new Exception(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(
                        lookupStrings[47],
                        values).message());
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        ConfigStoreConnection storeConn = new ConfigStoreConnection(typeEnum);
        try
        {
            storeConn.setConnectionString(connectionString);
            if (object.has(lookupStrings[57]))
            {
                storeConn.setConnectionSecret(object.getString(lookupStrings[39]));
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        try
        {
            if (object.has(lookupStrings[51]))
            {
                storeConn.setLockType(object.getString(lookupStrings[55]));
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        try
        {
            if (object.has(lookupStrings[58]))
            {
                storeConn.setConfigStoreClass(object.getString(lookupStrings[50]));
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        try
        {
            if (object.has(lookupStrings[49]))
            {
                storeConn.setSiteStamp(object.getString(lookupStrings[44]));
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        try
        {
            if (object.has(lookupStrings[45]))
            {
                storeConn.setStatus(object.getString(lookupStrings[48]));
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        try
        {
            if (object.has(lookupStrings[52]))
            {
                storeConn.setLocalRepositoryPath(object.getString(lookupStrings[41]));
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        return storeConn;
    }

    /**
     * Overrides the
     * {@link java.lang.Object#equals(java.lang.Object) java.lang.Object.equals(java.lang.Object)}
     * method. Returns a value that indicates whether the two <tt>ConfigStoreConnection</tt> instances are
     * logically equal.
     * <p>
     * The two object instances are deemed equal if they have the same config store class and type and refer to
     * the same location.
     *
     * @return <tt>true</tt> if the ConfigStoreConnection instances are logically equal; otherwise,
     *         <tt>false</tt>.
     *
     * @see ConfigStoreConnection
     */
    @Override
    public boolean equals(Object obj)
    {
        try
        {
            if (!(obj instanceof ConfigStoreConnection))
            {
                return false;
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        ConfigStoreConnection objConfigStoreConn = (ConfigStoreConnection)obj;
        try
        {
            if (!(objConfigStoreConn.getConfigStoreClass().equalsIgnoreCase(configStoreClass)))
            {
                return false;
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            if (getType() != objConfigStoreConn.getType())
            {
                return false;
            }

        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            switch (getType())
            {
            case FILESYSTEM:
                try
                {
                    if (!getConfigStoreClass().equals(FSConfigPersistence.class.getName()))
                    {
                        break;
                    }

                    if (!getConfigStoreClass().equals(objConfigStoreConn.getConfigStoreClass()))
                    {
                        break;
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    throw ex;
                }
                // Both stores must hold a file named after this site's stamp.
                try
                {
                    if (getSiteStamp() == null)
                    {
                        break;
                    }
                    if (!(new File(getConnectionString() + File.separator + lookupStrings[6]
                            + File.separator + getSiteStamp() + lookupStrings[7])
                            ).exists())
                    {
                        return false;
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    throw ex;
                }
                try
                {
                    if (!(new File(objConfigStoreConn.getConnectionString() + File.separator
                            + lookupStrings[8] + File.separator + getSiteStamp() + lookupStrings[9])
                            ).exists())
                    {
                        return false;
                    }
                }
                catch (IllegalArgumentException ex)
                {
                    throw ex;
                }
                return true;
            default:
                break;
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        try
        {
            if (!objConfigStoreConn.getConnectionString().equalsIgnoreCase(connectionString))
            {
                return false;
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        return true;
    }

    /**
     * Returns whether the other connection refers to the same store location. File system stores are compared
     * by directory; Amazon and Azure stores by connection string and connection secret.
     *
     * @param otherConfigStoreConn the connection to compare with
     *
     * @return <tt>true</tt> if both connections refer to the same location; otherwise, <tt>false</tt>.
     *
     * @throws Exception
     */
    public boolean isSameLocation(ConfigStoreConnection otherConfigStoreConn) throws Exception
    {
        try
        {
            if (type != otherConfigStoreConn.getType())
            {
                return false;
            }
            switch (getType())
            {
            case FILESYSTEM:try
                {
                    return FileUtil.isSameDirectory(connectionString, otherConfigStoreConn.getConnectionString());
                }
                catch (Exception ex)
                {
                    throw ex;
                }
            case AZURE:
            case AMAZON:
                try
                {
                    if (!otherConfigStoreConn.getConnectionString()
                                             .equalsIgnoreCase(connectionString))
                    {
                        return false;
                    }
                    if (!otherConfigStoreConn.getConnectionSecret()
                                             .equalsIgnoreCase(getConnectionSecret()))
                    {
                        return false;
                    }
                }
                catch (Exception ex)
                {
                    throw ex;
                }
                break;
            default:
                return false;
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
        return true;
    }
}
