/*
 * Asks server machines' admin endpoints to reset a SOAP handler cache by posting an admin token to
 * a URL derived from each machine's admin URL. clearSoapCache builds one SoapCacheTask per
 * registered machine, while clearSoapCacheLocal builds one for the machine matching the local
 * fully qualified host name. Both run their tasks through CallableUtil with a 180-second timeout
 * and gather failure messages. Each task posts once, retries once on the complement URL, and on an
 * I/O failure flags a remote host for synchronization. Each call ends with a single warning or a
 * single debug log entry.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SoapConfigManager {

	public final static String SERVICES_DIRECTORY_ENABLE_KEY = "";

	/**
	 * Timeout, in seconds, passed to CallableUtil.execute by both public methods.
	 */
	private static final long timeoutSeconds = 180;

	private static final int[] urlTokenKey = { 48, 44, 110, 2, 21 };

	/**
	 * Built once at class load; the public methods pick entries by fixed index, so the order of
	 * this array matters.
	 */
	private static final String[] urlReplaceTokens = { decode( "", urlTokenKey ), decode( "", urlTokenKey ),
			decode( "", urlTokenKey ), decode( "", urlTokenKey ), decode( "", urlTokenKey ),
			decode( "", urlTokenKey ) };

	/**
	 * Restores a stored string by XOR-ing each character with the key, cycling through the key.
	 */
	private static String decode(String encoded, int[] key) {
		char[] chars = encoded.toCharArray();
		// Each character at position i is XOR-ed with key[i % key.length], so with a five-entry
		// key the character at i = 5 reuses key[0]. Since XOR undoes itself, applying the same key
		// twice returns the input.
		for (int i = 0; i < chars.length; i++) {
			chars[ i ] = (char) ( chars[ i ] ^ key[ i % key.length ] );
		}
		return new String( chars ).intern();
	}

	public static void clearSoapCache() {
		StringBuffer errors = new StringBuffer();
		Logger logger = LoggerFactory.getAdminLogger( PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir( false ), PathFinder.getDefaultStatsDir() );
		try {
			ServerMachineManager server_machine_manager = SiteManager
					.getInstance().getServerMachineManager();
			ServerMachine[] server_machines = server_machine_manager
					.getAllServerMachines();

			// With no machines, no token is generated and nothing is logged, not even the success
			// entry.
			if( server_machines.length <= 0 ) {
				return;
			}
			// A single token is generated per call and shared by every task.
			String adminToken = AdminTokenUtil
					.generateAdminToken( server_machine_manager
							.getConfigStore() );

			List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();

			String url = null;
			for (ServerMachine server_machine : server_machines) {
				// The replacements run in sequence, so the machine-name substitution applies to
				// the result of the first replace.
				url = server_machine
						.getAdminURL()
						.replace( urlReplaceTokens[ 3 ], urlReplaceTokens[ 4 ] )
						.replace( urlReplaceTokens[ 5 ],
								server_machine.getMachineName() );
				tasks.add( new SoapCacheTask( url, null, adminToken ) );
			}

			if( !tasks.isEmpty() ) {
				List<Future<Void>> results = CallableUtil.execute( tasks,
						timeoutSeconds, TimeUnit.SECONDS );

				// Each get blocks until its task ends. Failures whose cause chain holds an
				// IOException are left out of the report, and other messages are joined one per
				// line.
				for (Future<Void> result : results)
					try {
						result.get();
					} catch( Exception e ) {
						if( !ExceptionUtil.contains( e, IOException.class ) ) {
							errors.append( e.getLocalizedMessage() + "\n" );
						}
					}

			}
		} catch( Exception e ) {
			logger.log( Level.WARNING,
					AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e );
			return;
		}
		// Collected messages are logged together as one warning; the debug success entry is
		// written only when nothing was collected.
		if( errors.length() > 0 ) {
			logger.log( Level.WARNING,
					AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER,
					new String[] { errors.toString() } );
			return;
		}

		logger.log( Level.DEBUG, AgsadminLogCode.SOAP_HANDLER_REINITIALIZED,
				new String[] {});
	}

	public static void clearSoapCacheLocal() throws Exception {
		StringBuffer errors = new StringBuffer();
		Logger logger = LoggerFactory.getAdminLogger( PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir( false ), PathFinder.getDefaultStatsDir() );
		try {
			SiteManager site_manager = SiteManager.getInstance();
			ConfigStore config_store = site_manager.getConfigStore();
			// The local machine is found by the fully qualified local host name, so only a machine
			// registered under that name is targeted.
			ServerMachine server_machine = site_manager.getConfigStore()
					.getServerMachine( AGSIPUtil.getFQLocalHost() );
			String adminToken = AdminTokenUtil
					.generateAdminToken( config_store );

			List<Callable<Void>> tasks = new ArrayList<Callable<Void>>();

			String url = null;
			// Same rewriting as in clearSoapCache, but with entries 0, 2 and 1 of the token array.
			url = server_machine
					.getAdminURL()
					.replace( urlReplaceTokens[ 0 ], urlReplaceTokens[ 2 ] )
					.replace( urlReplaceTokens[ 1 ],
							server_machine.getMachineName() );
			tasks.add( new SoapCacheTask( url, null, adminToken ) );

			if( !tasks.isEmpty() ) {
				List<Future<Void>> results = CallableUtil.execute( tasks,
						timeoutSeconds, TimeUnit.SECONDS );

				for (Future<Void> result : results)
					try {
						result.get();
					} catch( Exception e ) {
						if( !ExceptionUtil.contains( e, IOException.class ) ) {
							errors.append( e.getLocalizedMessage() + "\n" );
						}
					}

			}
		} catch( Exception e ) {
			logger.log( Level.WARNING,
					AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e );
			return;
		}
		if( errors.length() > 0 ) {
			logger.log( Level.WARNING,
					AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER,
					new String[] { errors.toString() } );
			return;
		}

		logger.log( Level.DEBUG, AgsadminLogCode.SOAP_HANDLER_REINITIALIZED,
				new String[] {});
	}

	private static class SoapCacheTask implements Callable<Void> {
		String url = null;
		private static final int[] messageKey = { 37, 112, 93, 53, 78 };

		private static final String[] messageStrings = { decode( "", messageKey ), decode( "", messageKey ),
				decode( "", messageKey ), decode( "", messageKey ), decode( "", messageKey ),
				decode( "", messageKey ) };

		private String token = null;
		Map<String, String> requestParameters = null;
		Logger logger = LoggerFactory.getAdminLogger( PathFinder.getDefaultLogHomeDir(),
				PathFinder.getEtcDir( false ), PathFinder.getDefaultStatsDir() );

		private final static String reservedKey = decode( "", messageKey );

		public SoapCacheTask(String url,
				Map<String, String> requestParameters, String adminToken) {
			this.token = adminToken;
			this.requestParameters = requestParameters;
			this.url = url;
		}

		@Override
		public Void call() throws Exception {
			// The token goes in first; putAll afterwards would let a caller entry with the same
			// key replace it. Both callers pass null, so only the token is posted.
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put( messageStrings[ 0 ], token );

			if( requestParameters != null ) {
				if( requestParameters.size() > 0 )
					parameters.putAll( requestParameters );
			}

			// Any exception from the first post triggers exactly one retry on the complement URL
			// from HttpUtil.
			try {
				HttpUtil.postPropsToURL( url, parameters, null, null );
			} catch( Exception e ) {
				logger.debug( messageStrings[ 2 ] + url
						+ "" );
				String alternateAdminUrl = HttpUtil
						.getAdminUrlComplement( url );

				try {
					logger.debug( messageStrings[ 1 ] + alternateAdminUrl
							+ "" );
					HttpUtil.postPropsToURL( alternateAdminUrl, parameters,
							null, null );
				} catch( Exception ioe ) {
					// When handleUnreachableHost absorbs an I/O failure, call returns null and its
					// future completes normally.
					handleUnreachableHost( ioe, alternateAdminUrl );
				}
			}
			return null;
		}

		private void handleUnreachableHost(Exception ioe, String adminUrl)
				throws Exception {

			// Non-I/O failures are rethrown so the caller's future reports them.
			if( !ExceptionUtil.contains( ioe, IOException.class ) )
				throw ioe;

			ServerMachineManager server_machine_manager = SiteManager
					.getInstance().getServerMachineManager();

			String host = HttpUtil.getHost( adminUrl );

			// Only a remote host is flagged for synchronization; when the unreachable host is this
			// machine, only a debug entry is written.
			if( !AGSIPUtil.isHostIdentical( host, AGSIPUtil.getFQLocalHost() ) ) {
				server_machine_manager.setSynchronizeFlag( true, host );
			} else {
				logger.debug( messageStrings[ 5 ] + host + messageStrings[ 3 ] );
			}
			logger.debug( ioe );
			logger.debug( messageStrings[ 4 ] + adminUrl + "" );
			// The warning names the host. Nothing is rethrown here, so the caller's result loop
			// records no error for this task.
			logger.log( Level.WARNING,
					AgsadminLogCode.NODE_UNREACHABLE_WARN.params( host ),
					new String[] {});
		}
	}

}
