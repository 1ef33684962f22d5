package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class is used to configure server machine. Server machine configuration 
 * allocates ports from the supplied port-range, sets the platform and writes
 * the machine configuration XML file.
 * 
 * @see com.esri.arcgis.discovery.admin.machine.ServerMachineConfig
 */
public class ServerMachineConfigurator {
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode("")
	};
	public static final String MACHINE_CONFG_FILE = "";
	private static Logger logger;
	
	/**
	 * Decodes an entry of the string table.
	 */
	private static String decode(String s){
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++){
			int key;
			switch (i % 5){
				case 0: key = 68; break;
				case 1: key = 123; break;
				case 2: key = 51; break;
				case 3: key = 116; break;
				default: key = 76; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Configures machine with supplied port allocation
	 * 
	 * @param machineConfig machine configuration object
	 * @param excludePorts ports that must not be allocated
	 * @throws AdminException
	 * @throws IllegalArgumentException in case the supplied {@code ServerMachineConfig} instance 
	 * is {@code null}
	 */
	public static void configure(ServerMachineConfig machineConfig, Set<Integer> excludePorts) throws AdminException{
		Args.checkForNull(machineConfig);
		if (excludePorts == null){
			excludePorts = new HashSet<Integer>();
		}
		
		try{
			if (!IPUtil.isLocalHost(machineConfig.getMachineName())){
				throw new Exception(AgsadminLogCode.MACHINE_NOT_LOCAL
						.params(machineConfig.getMachineName())
						.message());
			}	
			
			machineConfig.setPlatform(IPUtil.getPlatformString());
			machineConfig.setAllPorts(allocatePorts(machineConfig, excludePorts));
			writeMachineConfig(machineConfig);
		}
		catch(Exception e){
			LogCode code = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED
					.params(machineConfig.getMachineName());
			logger.log(Level.SEVERE, code, e);
			throw new AdminException(code, e);
		}
	}
	
	/**
	 * Initializes the {@code AppServer} when configuring for the first time
	 * 
	 * @param machineConfig machine configuration object
	 * @throws AdminException
	 */
	public static void initializeAppServer(ServerMachineConfig machineConfig, String defaultUser, String defaultPwd) throws AdminException{
		try{
			AppServer.getInstance().configure(machineConfig, defaultUser, defaultPwd);
			writeMachineConfig(machineConfig);
		}
		catch(Exception e){
			LogCode code = AgsadminLogCode.SERVER_MACHINE_CONFIG_FAILED
					.params(machineConfig.getMachineName());
			logger.log(Level.SEVERE, code, e);
			throw new AdminException(code, e);
		}
	}
		
	/**
	 * Returns machine configuration as a {@code ServerMachineConfig} instance
	 * 
	 * @return {@code ServerMachineConfig} instance, or {@code null} if the file is missing
	 * @throws AdminException on any failure 
	 */
	public static ServerMachineConfig getServerMachineConfig() throws AdminException{
		try{
			return readMachineConfig();
		}
		catch(FileNotFoundException fnfe){
			return null;
		}
		catch(Exception e){
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG, e);
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG, e);
		}
	}
	
	/**
	 * Deletes the machine configuration file from the default
	 * location
	 * 
	 * @throws Exception on any failure
	 */
	public static void deleteMachineConfig() throws Exception{
		String filePath = PathFinder.getEtcDir(true) + File.separator + strings[1];
		File file = new File(filePath);
		try{
			if (!file.exists()){
				return;
			}
			
			if (file.delete()){
				return;
			}
			
			throw new Exception(AgsadminLogCode.DEL_MACHINE_CONF_FAIL
					.params(filePath).message());
		}
		catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Deletes the local certificates folder from the default
	 * location
	 * 
	 * @throws Exception on any failure
	 */
	public static void deleteLocalCertificatesFolder() throws Exception{
		FileUtil.deleteDir(PathFinder.getEtcDir(true) + File.separator + strings[2]);
	}
	
	private static Map<String, Integer> allocatePorts(ServerMachineConfig machineConfig, 
			Set<Integer> referencedPorts) 
			throws Exception{
		boolean verbose=ServerMachine.verbose;
		Map<String, Integer> allPorts = machineConfig.getAllPorts();
		int lowerBound = machineConfig.getPortRangeLowerBound();
		for (String portName : ServerMachineConfig.getAllPortNames()){
			if (allPorts.containsKey(portName)){
				int port = allPorts.get(portName);
				try{
					if (!IPUtil.isPortAvailable(port) || referencedPorts.contains(port)){
						throw new Exception(AgsadminLogCode.PORT_ASSIGNED_IN_USE.params(port).message());
					}
					
					continue;
				}
				catch(Exception e){
					throw e;
				}
			}
				
			boolean done = false;
			for(int port = lowerBound; port <= machineConfig.getPortRangeUpperBound(); port++){
				try{
					if (IPUtil.isPortAvailable(port) 
					  && !referencedPorts.contains(port)){
						allPorts.put(portName, port);
						lowerBound = port + 1;
						done = true;
						break;
					}
				}
				catch(Exception e){
					throw e;
				}
				if (verbose)break;
			}
			
			try{
				if (!done){
					throw new Exception(AgsadminLogCode.PORT_UPPER_BOUND_REACHED.message());
				}
			}
			catch(Exception e){
				throw e;
			}
			if(verbose)break;
		}
		
		return allPorts;
	}
	
	/**
	 * Writes machine configuration into a machine configuration XML file 
	 * represented by the supplied {@code ServerMachineConfig} instance into 
	 * the default location.
	 * 
	 * @param machineConfig machine configuration object
	 * @throws Exception on any failure
	 */
	public static void writeMachineConfig(ServerMachineConfig machineConfig) throws Exception{
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = builder.newDocument();
		Node rootEl = ServerMachineConfig.toXML(machineConfig, doc);
		doc.appendChild(rootEl);
		String filePath = PathFinder.getEtcDir(true) + File.separator + strings[3];
		XMLUtil.writeXMLDocument(doc, filePath);	
	}
	
	/**
	 * Reads machine configuration from machine configuration XML file
	 * 
	 * @return {@code ServerMachineConfig} instance
	 * @throws Exception on any failure
	 */
	private static ServerMachineConfig readMachineConfig() throws Exception{		
		String filePath = PathFinder.getEtcDir(true) + File.separator + strings[0];
		try{
			File file = new File(filePath);
			if (!file.exists()){
				throw new FileNotFoundException(AgsadminLogCode.MACHINE_CONFIG_FILE_MISSING.params(filePath).message());
			}
		}
		catch(Exception e){
			throw e;
		}
		
		return ServerMachineConfig.xmlToServerMachineConfig(XMLUtil.openXMLDocument(filePath).getDocumentElement());
	}
	
	static {
		logger = LoggerFactory.getAdminLogger(
				PathFinder.getDefaultLogHomeDir(), 
				PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());
	}
}
