/*
 * Tests ServerConfigObserver, which writes the web server's settings file and sets up its SSL
 * keystore. It also tests WebServerAvailability, which decides whether the web server must be
 * started. One server home and admin logger are shared by the whole class, so the second
 * beforeStart call finds the certificate the first one made. settings() reads the web server
 * config back as Java properties.
 */
package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.plugins.helpers.WebServerAvailability;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.logging.*;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.util.*;

import java.io.FileReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServerPluginsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Logger logger;

	@BeforeClass
	public static void setHome() {
		System.setProperty("server.home", tmp.getRoot().getPath());
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());
	}

	/**
	 * A new observer with empty settings each time. Observer state starts fresh while files on
	 * disk persist.
	 */
	private static ServerConfigObserver load() {
		ServerConfigObserver observer = new ServerConfigObserver();
		observer.load(Map.of(), new NodeAgentContext(logger, Map.of()));
		return observer;
	}

	private static Properties settings() throws Exception {
		Properties settings = new Properties();
		// Reopened on every call, so values are read after each observer step.
		try (FileReader in = new FileReader(TomcatUtil.getConfigFile(PathFinder.getWebServerHomeDir(false)))) {
			settings.load(in);
		}
		return settings;
	}

	@Test
	public void installWritesTheDefaultPorts() throws Exception {
		// With no settings given, install writes 6080 for HTTP and 6443 for HTTPS.
		load().install();
		assertEquals("6080", settings().getProperty(TomcatUtil.HTTP_PORT));
		assertEquals("6443", settings().getProperty(TomcatUtil.HTTPS_PORT));
	}

	@Test
	public void beforeStartMakesTheSelfSignedCertificateOnce() throws Exception {
		assertTrue(load().beforeStart());
		// The keystore password is kept in its own file and copied into the web server settings.
		String pass = FileUtil.readFileAsString(CertificateManager.KEYSTORE_PASS_FILE_PATH);
		assertEquals(pass, settings().getProperty(TomcatUtil.KEYSTORE_PASS));
		assertEquals(CertificateManager.getKeystoreFile().getPath(), settings().getProperty(TomcatUtil.KEYSTORE_FILE));
		List<?> cert = CertificateManager.listSSLCertificateNoSync(CertificateManager.DEFAULT_ALIAS, pass);
		// Index 1 holds the key algorithm and index 5 the subject. Index 6 equal to index 5 means
		// subject and issuer match, marking the certificate as self-signed.
		assertEquals("RSA", cert.get(1));
		assertEquals("CN=" + AGSIPUtil.getFQLocalHost(), cert.get(5));
		assertEquals(cert.get(5), cert.get(6));

		LogConfig debug = LogConfig.defaultLogConfig(PathFinder.getDefaultLogHomeDir(), PathFinder.getDefaultStatsDir());
		// DEBUG level, so the certificate lookup message reaches admin.log.
		debug.setLogLevel(Level.DEBUG);
		logger.setConfig(debug);
		// A second beforeStart keeps the existing password and certificate rather than making new
		// ones.
		load().beforeStart();
		assertEquals(pass, FileUtil.readFileAsString(CertificateManager.KEYSTORE_PASS_FILE_PATH));
		assertEquals(cert, CertificateManager.listSSLCertificateNoSync(CertificateManager.DEFAULT_ALIAS, pass));
		// it is looked up under another alias than the one it is made under: its host is never checked
		assertTrue(FileUtil.readFileAsString(PathFinder.getDefaultLogHomeDir() + "/admin.log")
				.contains("There is no such SSL certificate:"));
	}

	@Test
	public void webServerIsStartedWhenTheEnabledProtocolsAreDown() {
		WebServerAvailability httpsDown = new WebServerAvailability(false, true, logger);
		WebServerAvailability httpDown = new WebServerAvailability(true, false, logger);
		assertTrue(httpsDown.httpUpHttpsDown());
		assertFalse(httpDown.httpUpHttpsDown());
		String[] protocols = { SecurityConfig.HTTP, SecurityConfig.HTTPS, SecurityConfig.HTTP_AND_HTTPS, "NONE", null };
		// Expected results by protocol. With HTTPS down, only HTTPS-only starts the server. With
		// HTTP down, HTTP-only, an unknown protocol and a null config all start it. HTTP_AND_HTTPS
		// starts it in neither case.
		boolean[] ifHttpsDown = { false, true, false, false, false }, ifHttpDown = { true, false, false, true, true };
		for (int i = 0; i < protocols.length; i++) {
			SecurityConfig config = protocols[i] == null ? null : new SecurityConfig(protocols[i], null, null);
			// The protocol is the assertion message, so a failure names its case.
			assertEquals(protocols[i], ifHttpsDown[i], httpsDown.shouldStartWebServer(config));
			assertEquals(protocols[i], ifHttpDown[i], httpDown.shouldStartWebServer(config));
		}
	}
}
