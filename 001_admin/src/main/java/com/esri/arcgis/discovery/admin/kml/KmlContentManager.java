/*
 * Manages KMZ packages held in the config store: it lists them and looks them up by name, builds a
 * new KMZ by zipping a KML DOM document into the configured KML server directory, and resolves an
 * item's file path there. Callers get one shared instance from getInstance, and initialize must
 * run first, because every method reads the store field. createKmz gives the item a fresh random
 * ID, writes the zip and registers the item. When the store asks for server-directory backups, it
 * then hands the file to a KmzBackupTask. Each path built from an item name goes through
 * isInsideDirectory before use.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;

public class KmlContentManager 
{
	/**
	 * KmzBackupTask reads this logger and the store field below directly, so both stay
	 * package-private.
	 */
	Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	/**
	 * Stays null until initialize is called, so any earlier call fails with a
	 * NullPointerException.
	 */
	ConfigStore store = null;
	
	public void initialize(ConfigStore store)
	{	
		this.store = store;
		
	}
	
	/**
	 * Keeps packages whose lowercased name contains table entry 0 at a position after index 0, so
	 * a match only at the start does not count. Each kept item gets its pathOnServer set. The
	 * first lookup failure aborts the whole listing instead of skipping that item, and an empty
	 * array is returned when nothing matches.
	 */
	public Item[] getKmzItems()throws AdminException
	{	
		final Collection<Item> kmzItems = new ArrayList<Item>();

		for( Item item : store.getAllPkgs())
		{
			
			try 
			{
				
				if (item.getItemName().toLowerCase().lastIndexOf(kmlStrings[0])>0 )
				{
					// getItemDirectory also requires the ID to exist in the store and the file to
					// exist on disk, and it changes the item object the store returned.
					item.setPathOnServer(getItemDirectory(item));
					kmzItems.add(item);
				}
			}
			catch (AdminException e) 
			{
				
				throw e;
			}
		}
		return kmzItems.toArray(new Item[0]);
	}
	
	/**
	 * Returns the first package whose name equals kmlName ignoring case and also passes the
	 * position check against table entry 3, or null when none does.
	 */
	public Item getKmzItem(String kmlName)throws AdminException
	{			
		for( Item kmz : store.getAllPkgs())
		{
			String currKmlName = kmz.getItemName();
			
			if(currKmlName.toLowerCase().lastIndexOf(kmlStrings[3])>0 
					&& currKmlName.equalsIgnoreCase(kmlName))
			{
				return kmz;
			}
			
		}
		
		return null;
	}
	
	
	/**
	 * The item name becomes the file name in the KML directory, and the item's existing ID is
	 * overwritten. Any failure in the steps below is logged and rethrown as an AdminException with
	 * KMZ_CREATION_FAILED.
	 */
	public String createKmz(final Document kml,final Item item)throws AdminException,IOException
	{
		
		Args.checkForNull(kml);
		Args.checkForNull(item);
		
		try 
		{	
			String kmzItemId = "";
			FileOutputStream kmz = null;
			
			try 
			{

				// A random UUID gives each call a distinct ID even when two items share a name.
				kmzItemId=""+UUID.randomUUID().toString();
				item.setItemID(kmzItemId);
				
				ServerDirectory kmlDir = getKmlDirectory();
				
				String kmzFilePath = kmlDir.getDirectoryPath()+File.separator+item.getItemName();
				// A name such as "../x.kmz" resolves to the parent directory, fails the prefix
				// check and ends as INVALID_ITEM_ID wrapped in KMZ_CREATION_FAILED.
				if (!isInsideDirectory(new File(kmlDir.getDirectoryPath() + File.separator), new File(kmzFilePath)))
					throw new Exception(AgsadminLogCode.INVALID_ITEM_ID.params(item.getItemName()).message());
				// The serialized XML is encoded with the charset named by table entry 2.
				byte[] kmlBytes = XMLUtil.xmlDocumentToString(kml).getBytes(kmlStrings[2]);
				
				try
				{
					
					// Writes a zip with one entry, named by table entry 1, holding the KML bytes.
					ZipUtil.zip(kmzFilePath, new String[]{kmlStrings[1]}, new byte[][]{kmlBytes});
					
					// The store learns of the item only after the file has been written.
					store.putPkg(item);
										
					if(store.doBackupServerDirectories())
					{
						// The task catches and logs its own backup errors.
						backupKmz(item.getItemName(), kmzFilePath);
					}
				}
				catch(Exception e)
				{
					throw e;
				}
				
				
			}
			catch (Exception e) 
			{
				logger.log(Level.SEVERE, AgsadminLogCode.KMZ_CREATION_FAILED, e);
				throw new AdminException(AgsadminLogCode.KMZ_CREATION_FAILED, e);
			}
			finally
			{
				try 
				{
					if(kmz!=null) kmz.close();
				} 
				catch (Exception ex) 
				{
					
					throw ex;
				}
			}
			
			
			// Returns the ID that was assigned to the item above.
			return kmzItemId;
		} 
		catch (AdminException e) 
		{
			
			throw e;
		} 
		catch (IOException e1) 
		{
			
			throw e1;
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, which can throw IOException. Appending the
	 * separator stops "/data/kml2/a" from passing for the directory "/data/kml", because the
	 * prefix becomes "/data/kml/".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}
	
	private void backupKmz(String kmzItemName, String pathToKmz) throws Exception
	{
		// A single task is wrapped in a list because CallableUtil.execute takes a collection.
		List<Callable<Object>> all = new ArrayList<Callable<Object>>();
		all.add(new KmzBackupTask(this, pathToKmz, kmzItemName));
    	CallableUtil.execute(all);
	}
	
	

	/**
	 * The holder class is initialized on the first getInstance call, and the JVM runs that
	 * initialization once, even when several threads call at the same time.
	 */
	private static class InstanceHolder
	{
		private final static KmlContentManager instance = new KmlContentManager();
	}

	
	public static KmlContentManager getInstance()
	{
		return InstanceHolder.instance;
	}

	
	
	/**
	 * Uses the first configured KML directory and ignores any others, and throws
	 * KML_DIR_NOT_CONFIGURED when none exists.
	 */
	private ServerDirectory getKmlDirectory() throws AdminException {
		ServerDirectory[] sdirs = this.store.getAllServerDirs(ServerDirectoryType.KML);
		
		try 
		{
			if(sdirs.length==0)
			{
				throw new AdminException(AgsadminLogCode.KML_DIR_NOT_CONFIGURED.message());
			}
		} 
		catch (AdminException e) 
		{
			
			throw e;
		}
		
		return sdirs[0];
		
	}
	
	/**
	 * Returns the absolute path of the item's file, but only after three checks: the ID exists in
	 * the store, the path stays inside the KML directory, and the file exists. Every failure
	 * becomes UPLOADED_ITEM_DIR_NOT_FOUND, whose message shows itemPath, which is still empty when
	 * the failure came before the path was built.
	 */
	public String getItemDirectory(Item item) throws AdminException {	
		
		Args.checkForNull(item);
		
		String itemPath = "";
		
		try 
		{
			String id = item.getItemID();
			
			try 
			{
				if(!this.store.existsPkg(id))
					throw new Exception(AgsadminLogCode.INVALID_ITEM_ID.params(id).message());
			}
			catch (Exception e) 
			{
				
				throw e;
			}
			
			ServerDirectory sdir = getKmlDirectory();
			
			itemPath = sdir.getDirectoryPath() + File.separator + item.getItemName();		
			
			File  f = new File(itemPath);
			
			if (!isInsideDirectory(new File(sdir.getDirectoryPath() + File.separator), f))
				throw new Exception(AgsadminLogCode.INVALID_ITEM_ID.params(id).message());
			
			if (!f.exists()) 				
				throw new Exception(AgsadminLogCode.UPLOADED_ITEM_MISSING.params(id).message());
			
			return f.getAbsolutePath();
		} 
		catch (Exception e) 
		{
			LogCode code = AgsadminLogCode.UPLOADED_ITEM_DIR_NOT_FOUND.params(itemPath);
			logger.log(Level.SEVERE, code, e);
			throw new AdminException(code, e);
		}
		
		
	}
	
	public static int flag;

	/**
	 * Entries 0 and 3 drive the name checks, entry 1 names the zip entry and entry 2 names the
	 * charset.
	 */
	private static final String[] kmlStrings;
	
	// Decodes the XOR-encoded string table.
	static {
        String[] obfuscatedStrings = new String[]{"", "", "", ""};
        String[] clearTextArray = new String[4];
        for (int i = 0; i < obfuscatedStrings.length; i++) {
            char[] obfuscatedCharArray = obfuscatedStrings[i].toCharArray();
            for (int x = 0; x < obfuscatedCharArray.length; x++) {
                int key;
                // The key cycles every five characters by position, so the sixth character reuses
                // the first key.
                switch (x % 5) {
                    case 0:
                        key = 54;
                        break;
                    case 1:
                        key = 104;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 122;
                        break;
                }
                obfuscatedCharArray[x] = (char) (obfuscatedCharArray[x] ^ key);
            }
            // Interning lets equal entries share one String instance.
            clearTextArray[i] = new String(obfuscatedCharArray).intern();
        }
        kmlStrings = clearTextArray;
    }

}
