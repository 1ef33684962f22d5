package com.esri.arcgis.discovery.util;

import java.lang.management.ManagementFactory;

/**
 * How many cores and how much memory this machine has.
 */
public class ResourceUtilizationUtil {
	public enum STORAGE_UNIT {
		GIGABYTE(1L << 30);

		private final long bytes;

		STORAGE_UNIT(long bytes) {
			this.bytes = bytes;
		}
	}

	public static int getNumberOfCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * @return the machine's physical memory, in whole units
	 */
	public static long getTotalMemory(STORAGE_UNIT unit) {
		// The cast needs the com.sun.management form of the bean.
		com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory
				.getOperatingSystemMXBean();
		// Division rounds down: 15.9 GiB of memory gives 15.
		return os.getTotalMemorySize() / unit.bytes;
	}
}
