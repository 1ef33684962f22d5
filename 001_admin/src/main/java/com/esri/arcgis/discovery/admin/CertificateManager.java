package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The web server's SSL certificates, in a Java keystore in the web server's folder; the
 * keystore's password is kept in a file beside it. The default certificate is self-signed,
 * made by the JDK's keytool for this machine's name.
 */
public class CertificateManager {
	public static final String DEFAULT_ALIAS = "selfsignedcertificate";
	/**
	 * Fixed when the class loads, from the web server folder known at that moment.
	 */
	public static String KEYSTORE_PASS_FILE_PATH = new File(getKeystoreDir(), "keystore.pass").getPath();
	private static final String KEYSTORE_TYPE = "JKS";

	private static File getKeystoreDir() {
		return new File(PathFinder.getWebServerHomeDir(false), "conf");
	}

	public static File getKeystoreFile() {
		return new File(getKeystoreDir(), "keystore.jks");
	}

	/**
	 * Throws if the keystore file is missing or the password does not open it. A null password
	 * throws NullPointerException.
	 */
	private static KeyStore load(String storePass) throws Exception {
		KeyStore store = KeyStore.getInstance(KEYSTORE_TYPE);
		try (InputStream in = new FileInputStream(getKeystoreFile())) {
			store.load(in, storePass.toCharArray());
		}
		return store;
	}

	/**
	 * Makes the default certificate, self-signed for this machine's name.
	 */
	public static void generateDefaultSSLCertificateNoSync(String password) throws AdminException {
		// Creates the folder that keytool writes the keystore into. A folder that already exists
		// is left as it is.
		getKeystoreDir().mkdirs();
		// Uses keytool from the running JDK. The key is RSA with 2048 bits and is valid for 3650
		// days, about ten years. Store and key share one password.
		ProcessBuilder keytool = new ProcessBuilder(
				new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath(), "-genkeypair",
				"-alias", DEFAULT_ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
				"CN=" + AGSIPUtil.getFQLocalHost(), "-keystore", getKeystoreFile().getPath(), "-storetype",
				KEYSTORE_TYPE, "-storepass", password, "-keypass", password);
		// Merging the error stream lets one read take all of keytool's output, which is then kept
		// for the exception message.
		keytool.redirectErrorStream(true);
		try {
			Process process = keytool.start();
			// Read before waitFor. Waiting first could stall if keytool filled the output pipe.
			String output = new String(process.getInputStream().readAllBytes());
			if (process.waitFor() != 0) {
				throw new AdminException(AgsadminLogCode.SSL_CERTIFICATE_NOT_MADE.params(output));
			}
		} catch (AdminException e) {
			// Rethrown as it is so the general catch below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			throw new AdminException(AgsadminLogCode.SSL_CERTIFICATE_NOT_MADE, e);
		}
	}

	/**
	 * Makes a new keystore password, keeps it in its file and makes the default certificate.
	 *
	 * @return the password
	 */
	public static String generatePassFileAndDefaultSSLCertificateNoSync() throws Exception {
		// 18 random bytes encode to exactly 24 URL-safe Base64 characters without padding (18 / 3
		// × 4 = 24).
		byte[] random = new byte[18];
		new SecureRandom().nextBytes(random);
		String password = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
		// The password file is written before keytool runs. A failed run still leaves the new
		// password in the file.
		FileUtil.writeStringToFile(KEYSTORE_PASS_FILE_PATH, password, false);
		generateDefaultSSLCertificateNoSync(password);
		return password;
	}

	/**
	 * @return the certificate's alias, key algorithm, serial number, start and end of validity,
	 *         subject and issuer, in that order
	 */
	public static List listSSLCertificateNoSync(String alias, String storePass) throws Exception {
		// An unknown alias gives null and is reported as not found. A certificate that is not
		// X.509 fails the cast.
		X509Certificate cert = (X509Certificate) load(storePass).getCertificate(alias);
		if (cert == null) {
			throw new AdminException(AgsadminLogCode.SSL_CERTIFICATE_NOT_FOUND.params(alias));
		}
		return new ArrayList<Object>(Arrays.asList(alias, cert.getPublicKey().getAlgorithm(),
				cert.getSerialNumber().toString(), cert.getNotBefore().toString(), cert.getNotAfter().toString(),
				cert.getSubjectX500Principal().getName(), cert.getIssuerX500Principal().getName()));
	}

	public static void deleteSSLCertificateNoSync(String alias, String storePass, String keyPass) throws AdminException {
		try {
			KeyStore store = load(storePass);
			// The whole keystore is written back with the store password after the entry is
			// removed.
			store.deleteEntry(alias);
			try (OutputStream out = new FileOutputStream(getKeystoreFile())) {
				store.store(out, storePass.toCharArray());
			}
		} catch (Exception e) {
			// Every failure is reported as a missing certificate, including a wrong password or a
			// failed write.
			throw new AdminException(AgsadminLogCode.SSL_CERTIFICATE_NOT_FOUND.params(alias), e);
		}
	}

	/**
	 * Has the web server serve HTTPS on the port with the keystore.
	 *
	 * @param sslProtocols not used
	 * @param cipherSuites not used
	 */
	public static void updateWebServerSSLConfig(int httpsPort, String keystorePass, String sslProtocols,
			String cipherSuites) throws Exception {
		// Map.of rejects null values, so a null keystore password throws NullPointerException.
		TomcatUtil.updateSettings(PathFinder.getWebServerHomeDir(false),
				Map.of(TomcatUtil.HTTPS_PORT, String.valueOf(httpsPort), TomcatUtil.KEYSTORE_FILE,
						getKeystoreFile().getPath(), TomcatUtil.KEYSTORE_PASS, keystorePass));
	}
}
