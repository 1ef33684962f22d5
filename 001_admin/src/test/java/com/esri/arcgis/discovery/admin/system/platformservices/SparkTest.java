/*
 * Checks Spark's sizing, cluster URL, master configuration and kill helper on a two-machine site
 * opened before each test. Sizing reads a percentage from system/properties.json under the empty
 * key, and the site is reinitialised after each rewrite so the new value is seen.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import static com.esri.arcgis.discovery.admin.system.platformservices.TestSite.*;
import static com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceType.*;
import static org.junit.Assert.*;

import com.esri.arcgis.discovery.admin.*;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.util.*;

import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class SparkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void openSite() throws Exception {
		open(tmp.getRoot(), LOCAL, "m2");
		service("spark", COMPUTE_PLATFORM, null);
	}

	@Test
	public void sizesFollowTheOneBlankPercentSetting() throws Exception {
		long memory = ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE);
		long cores = ResourceUtilizationUtil.getNumberOfCores();
		// no setting: 80 per cent, with no floor
		assertEquals(Math.round((80 * memory) / 100L), Spark.calculateSparkMaxAllowedMemory());
		assertEquals(Math.round((80 * cores) / 100L), Spark.calculateSparkMaxAllowedCores());
		write("system/properties", "{\"\":50}");
		SiteManager.getInstance().reinitialize();
		// At 50 per cent a floor of 1 applies: a single core halves to 0 and is raised to 1.
		assertEquals(Math.max(1, memory / 2), Spark.calculateSparkMaxAllowedMemory());
		assertEquals(Math.max(1, cores / 2), Spark.calculateSparkMaxAllowedCores());
		write("system/properties", "{\"\":0}");
		SiteManager.getInstance().reinitialize();
		// At 0 per cent both results fall to the floor of 1.
		assertEquals(1, Spark.calculateSparkMaxAllowedMemory());
		assertEquals(1, Spark.calculateSparkMaxAllowedCores());
	}

	@Test
	public void clusterUrlJoinsTheStartedMachinesWithoutSeparator() throws Exception {
		StringBuilder expected = new StringBuilder();
		// TreeSet gives the sorted host order the URL is expected in, each host followed by :7077.
		for (String host : new TreeSet<String>(Arrays.asList(LOCAL, "m2"))) {
			expected.append(host).append(":7077");
		}
		assertEquals(expected.toString(), Spark.createClusterURL());
	}

	@Test
	public void masterIsConfiguredOnlyFromTheServiceOfBlankProvider() throws Exception {
		// This call fails while only the spark record exists, before either extra record is
		// written.
		assertThrows("no master URL", AdminException.class, () -> SparkConfig.configSparkMaster(true));
		// its blank-keyed setting is the provider text, not an object: the blank
		// System.getProperty keys further on are never reached
		write("platformservices/blank", "{\"type\":\"COMPUTE_PLATFORM\",\"\":\"\"}");
		assertThrows(JSONException.class, () -> SparkConfig.configSparkMaster(false));
		write("platformservices/0other", "{\"type\":\"OTHER\"}");
		assertThrows("a service of unknown type has no provider", NullPointerException.class,
				() -> SparkConfig.configSparkMaster(false));
	}

	@Test
	public void killCommandIsBlank() {
		// the process id alone is run as a program
		assertFalse(Spark.killProcess(Integer.MAX_VALUE, "master"));
	}
}
