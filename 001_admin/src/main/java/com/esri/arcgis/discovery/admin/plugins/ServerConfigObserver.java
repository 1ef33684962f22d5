/*
 * Configures the bundled web server for this machine. install writes the HTTP and HTTPS port
 * numbers. beforeStart warns when SSL is off, and it makes sure a keystore password file and a
 * default SSL certificate matching the local host name exist. afterUninstall deletes a directory
 * under the web server home. The HTTPS port is a static field that beforeStart also reads, so a
 * port set during install is used when the SSL config is written later in the same JVM. Each hook
 * logs errors at debug level or drops them.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Configures the web server ports and the default SSL certificate of this machine.
 */
public class ServerConfigObserver implements NodeAgentObserver {

	private NodeAgentContext context = null;
	private Map<String, String> properties = null;
	/**
	 * Fallback logger, replaced in load when the context supplies one.
	 */
	private Logger logger = LoggerFactory.getAdminLogger(
			PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());
	public String getName() { return this.getClass().getSimpleName(); }

	public void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException {
		this.context = context;
		this.properties = props;
		if(context.getLogger() != null) {
			this.logger = context.getLogger();
		}
	}

	private static final String sslCertAlias = new String("5kz\\dUw+).&clV_\"egpz&8cz&^uj\"(Qw2w4plxxw&,A~}w").intern();
    private static final String sslKeystoreName = new String("&~nx|G+p\"  1.Q$)n!^\"0=\\,]7]$+\"8rM3r6.gz^|Gnyx&$N").intern();
    /**
     * Static, so a value set by install persists for every instance in the same JVM; otherwise it
     * defaults to 6443.
     */
    private static int httpsPort = 6443;

	public void install() throws NodeAgentException {

		// Default used when the property is absent or its value does not parse as an integer.
		int httpPort = 6080;
		Map properties = context.getProperties();
		if (properties.containsKey(messages[5])) {
			String httpPortStr = (String) properties.get(messages[7]);
			// A value that fails to parse leaves the default in place; for example, "abc" keeps
			// 6080.
			try { httpPort = Integer.valueOf(httpPortStr); } catch (Exception e) {}
		}
		if (properties.containsKey(messages[6])) {
			String httpsPortStr = (String) properties.get(messages[4]);
			try { this.httpsPort = Integer.valueOf(httpsPortStr); } catch (Exception e) {}
		}

		try {
			// Port update failures are logged at debug level and do not stop installation.
			TomcatUtil.updatePortNumbers(httpPort, httpsPort, PathFinder.getWebServerHomeDir(false));
		} catch (Exception e) {
			logger.debug(e);
		}
	}

	public boolean beforeStart() throws NodeAgentException {
		try {
			try {
				// check for HTTPS by best practices
				SiteManager siteManager = SiteManager.getInstance();
				try {
					SiteSecurityManager security = siteManager.getSecurityManager();
					// SSL being disabled only produces a warning, and startup continues.
					if (!security.getSecurityConfig().isSslEnabled()) {
	                    logger.log(Level.WARNING, AgsadminLogCode.HTTPS_BEST_PRACTICES, new String[0]);
					}
				} catch (AdminException ex) {
					throw ex;
				}
			} catch (AdminException e) {
				// Admin errors from the security check are logged and do not prevent the
				// certificate step below.
				logger.debug(e);
			}

			File pwdFile = new File(CertificateManager.KEYSTORE_PASS_FILE_PATH);
			List aliasList;
			String privateKeyPass;
			// Without a password file, a new password and default certificate are generated, and
			// the web server SSL config is written with the current httpsPort.
			if (!pwdFile.exists()) {
				privateKeyPass = CertificateManager.generatePassFileAndDefaultSSLCertificateNoSync();
				CertificateManager.updateWebServerSSLConfig(httpsPort, privateKeyPass, null, null);
			} else {
				// The stored password is passed as both the keystore and private key password in
				// the calls below.
				privateKeyPass = FileUtil.readFileAsString(CertificateManager.KEYSTORE_PASS_FILE_PATH);
				aliasList = CertificateManager.listSSLCertificateNoSync(messages[2], privateKeyPass);
				try {
					// regenerate the default certificate when its sixth entry does not name this host
					if (!((String) aliasList.get(5)).contains(IPUtil.getFQLocalHost())) {
						// The old certificate is deleted before a new default one is generated
						// under the same password.
						CertificateManager.deleteSSLCertificateNoSync(messages[3], privateKeyPass, privateKeyPass);
						CertificateManager.generateDefaultSSLCertificateNoSync(privateKeyPass);
					}
				} catch (AdminException ex){
					throw ex;
				}
			}
		} catch (Exception e) {
			// Any failure here, for example an alias list with fewer than six entries, is only
			// logged at debug level.
			logger.debug(e);
		}

		// Always returns true, so SSL and certificate problems never block startup.
		return (true);
	}

	public void afterStart() throws NodeAgentException {}

	public void beforeStop() throws NodeAgentException {}

	public void afterStop() throws NodeAgentException {}

	public void beforeUninstall() throws NodeAgentException {}

	/**
	 * Removes a configuration directory below the web server home, if present.
	 * @throws NodeAgentException
	 */
	public void afterUninstall() throws NodeAgentException {
		try {
			// The path is the web server home followed by two fixed segments from the messages
			// array.
			String etcCatalinaDir = PathFinder.getWebServerHomeDir(false)+ File.separator + messages[1] + File.separator + messages[0];
			File etcLocalhostDir = new File(etcCatalinaDir);
			try {
				if (etcLocalhostDir.exists()) {
					// Deletion errors are rethrown to the outer catch, where they are discarded
					// without logging.
					FileUtil.deleteDir(etcCatalinaDir);
				}
			} catch (Exception e) {throw e;}
		} catch (Exception ex) {
		}
	}

	public void upgrade() throws NodeAgentException {}

	/**
	 * Fixed strings selected by index: 0 and 1 build the uninstall path, 2 and 3 go to the
	 * certificate calls, and 4 to 7 are property keys read by install.
	 */
	private static final String[] messages = {
			new String("y?lc?-=HF!/rm)k$[rG?o_?U:&b7$kU!)w6&SqH&U9WTG=em<aa$(0%'m~zan7").intern()
			,new String("B^zv24lt%-?g@KpKH'E?LjzB=pmn,f|m|-xq}p+\",*lo4wrt5czK*/dW<xns").intern()
			,new String("}KK]mR8kqY8[C_uhIO#hWVs+m}*,<R(arf`b%kqLJ_)9Urn&b'dN:iq*^7Rp*").intern()
			, new String("'Qs}`RCsqz4JfQnncesvl)[m)m+s&$!-0&Js%zss]J_c"+
			"m|>F6;)>%0yuzt>.my+*").intern()
			,new String("fSpkAF&R\"9EX^`33Otj@_V]4ayE_lf8Z^L6:f/*yA])R_'7eVy,e^fffA~").intern()
			,new String("~_ufatG~").intern()
			,new String("qE6cLP|y7q*KIl+G{_^64g|4Gh{{,u%g}!l5LgorE%&mvt[}+wq)xb3~:?m!").intern()
			,new String("'bpf*orDhTl_D").intern()
	};
}
