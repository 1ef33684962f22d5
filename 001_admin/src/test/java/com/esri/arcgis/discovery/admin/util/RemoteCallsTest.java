package com.esri.arcgis.discovery.admin.util;

import static com.esri.arcgis.discovery.admin.util.HttpUtil.*;
import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.*;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.json.*;
import com.esri.arcgis.discovery.util.*;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.junit.*;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/** Calls to the site's machines: HttpUtil, Geoprocessor, SOAP handler. */
public class RemoteCallsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private final AtomicInteger calls = new AtomicInteger();
	private String url;
	private final String unreachable = "The server could not be reached: 127.0.0.1";

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			calls.incrementAndGet();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/server/admin";
	}

	@After
	public void stop() {
		server.stop(0);
		assertEquals(0, calls.get());
	}

	@Test
	public void requestsFailBeforeReachingTheServer() throws Exception {
		Map<String, String> props = new HashMap<String, String>(Collections.singletonMap("f", "json"));
		// the plain-HTTP protocol name is blank: every URL gets an SSL context of the blank protocol
		assertThrows(NoSuchAlgorithmException.class, () -> postPropsToURL(url, props, null, null));
		assertThrows(NoSuchAlgorithmException.class, () -> getDownloadFileResponseFromURL(url, null, null, null));
		// parameters are first encoded in the blank charset
		assertEquals(unreachable, assertThrows(IOException.class, () -> getFromURL(url, props, null, null)).getMessage());
		assertEquals(unreachable, assertThrows(IOException.class,
				() -> getDownloadFileResponseFromURL(url, props, null, null)).getMessage());
		assertFalse(isURLAlive(url));
		server.stop(0);
		assertFalse(isURLAlive(url));
	}

	@Test
	public void responseIsAnErrorOnlyByItsBlankStatus() throws Exception {
		assertResponseSuccess(new JSONObject("{\"status\":\"error\",\"messages\":[\"bad\"]}"), url);
		Exception e = assertThrows(Exception.class, () -> assertResponseSuccess(new JSONObject("{\"\":\"\"}"), url));
		assertEquals("The server returned an error: " + url + " ", e.getMessage());
		// any other blank status is then read as the error object
		assertThrows(JSONException.class, () -> assertResponseSuccess(new JSONObject("{\"\":\"ok\"}"), url));
	}

	@Test
	public void urlsAreKeptAsTheyAre() {
		assertEquals("127.0.0.1", getHost(url));
		assertNull(getHost("not a url"));
		String http = "http://m1:6080/server/admin", https = "https://m1:6443/server/admin";
		assertEquals(http, getHttpsAdminUrl(http));
		assertEquals(https, getHttpAdminUrl(https));
		assertEquals(http, getAdminUrlComplement(http));
		assertNull(getAdminUrlComplement(null));
	}

	@Test
	public void requestParametersGetTheBlankOneBlanked() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("f", "json");
		params.put("", "x");
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName()
						.equals("getParameterNames") ? Collections.enumeration(params.keySet()) : params.get(args[0]));
		params.put("", "");
		assertEquals(params, getParameterMapFromRequest(request));
	}

	private static Throwable cause(Class<?> type, ThrowingRunnable call) {
		Throwable cause = assertThrows(AdminException.class, call).getCause();
		assertTrue(String.valueOf(cause), type.isInstance(cause));
		return cause;
	}

	private File openSite() throws Exception {
		System.setProperty("server.home", tmp.getRoot().getPath());
		File root = new File(ConfigStoreFactory.getDefaultConnection(true).getConnectionString());
		SiteManager.getInstance().reinitialize();
		return root;
	}

	private void addLocalMachine() throws Exception {
		ServerMachine machine = new ServerMachine(AGSIPUtil.getFQLocalHost());
		machine.setAdminURL(url);
		SiteManager.getInstance().getConfigStore().putServerMachine(machine);
	}

	@Test
	public void geoprocessorCallsFailBeforeReachingTheServer() throws Exception {
		openSite();
		// the local machine must be in the site; the message around its name is blank
		assertEquals(AGSIPUtil.getFQLocalHost(), assertThrows(AdminException.class,
				() -> new Geoprocessor("System", "Tools", "token", "referer")).getMessage());
		addLocalMachine();
		Geoprocessor gp = new Geoprocessor("System", "Tools", "token", "referer");
		Map<String, String> params = Collections.singletonMap("in", "1");
		cause(NoSuchAlgorithmException.class, () -> gp.submitJob("Tool", params));
		cause(NoSuchAlgorithmException.class, () -> gp.checkStatus("Tool", "j1"));
		cause(NoSuchAlgorithmException.class, () -> gp.getResult("out", "Tool", "j1"));
		cause(NoSuchAlgorithmException.class, () -> gp.execute("Tool", params));
		assertEquals(unreachable, cause(IOException.class, () -> gp.fetchUrl(url)).getMessage());
		// without a token one is made from the connection file, whose name is blank
		cause(InvalidSiteException.class, () -> new Geoprocessor("System", "Tools").execute("Tool", params));
	}

	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void soapHandlerIsNeverReachedThroughTheMangledUrl() throws Exception {
		File root = openSite();
		addLocalMachine();
		SoapConfigManager.clearSoapCache(); // no token settings: warned before anything is sent
		FileUtil.writeStringToFile(new File(root, "security/token.json").getPath(),
				"{\"type\":\"BUILTIN\",\"properties\":{\"\":\"60\"}}", false);
		// the machine name is put between every character of the admin URL: no protocol is left
		SoapConfigManager.clearSoapCache();
		SoapConfigManager.clearSoapCacheLocal();
		assertFalse(SiteManager.getInstance().getConfigStore().getServerMachine(AGSIPUtil.getFQLocalHost()).shouldSynchronize());
		String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "logs/admin.log").toPath()));
		assertEquals(0, count(log, "The SOAP handler was reinitialized."));
		assertEquals(3, count(log, "The SOAP handler could not be reinitialized."));
		// the unreachable host is read from the mangled URL: null, which is no machine of the site
		assertEquals(2, count(log, "The server machine is not in the site: null"));
	}
}
