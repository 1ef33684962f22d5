// Stand-in for the spatial data store's API: the data store's repository, licence and data source mappings.
package com.esri.sds.core.util;

import org.json.JSONArray;

public interface EnvironmentManager {
	boolean servicesRepositoryAvailable() throws Exception;

	boolean isCorrectServicesRepository(String tid, String sdsVersion, String servicesRepoPath, String sdsDataPath)
			throws Exception;

	void createEmptyServicesRepository() throws Exception;

	void storeSDSVersion(String tid, String sdsVersion, String servicesRepoLocation, String sdsDataLocation)
			throws Exception;

	void close() throws Exception;

	LicensedServer storeLicensedServer(String tenantId) throws Exception;

	LicensedServer getLicensedServer() throws Exception;

	LicensedServer.EsriServerLicenseEdition getEsriServerLicenseEdition() throws Exception;

	void createDatasourceMapping(String tid, String datasetName, String connectionXML, String logicalPath)
			throws Exception;

	int deleteDatasourceMapping(String tid, String datasetName, String logicalPath) throws Exception;

	JSONArray getDatasourceMappings() throws Exception;

	String getDatasource(String tid, String datasetName, String logicalPath) throws Exception;
}
