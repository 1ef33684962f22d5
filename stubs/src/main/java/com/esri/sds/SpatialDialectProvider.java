// Stand-in for the spatial data store's API: what the data store asks of a dialect provider it loads.
package com.esri.sds;

import com.esri.sds.util.WKBType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SpatialDialectProvider {
	SpatialDialect getDialect();

	String getSupportedDialect();

	Set<String> getSupportedSpatialDataTypes();

	Set<WKBType> getGeometryTypes(Connection connection, String tableCatalog, String tableSchema, String tableName,
			String geometryFieldName) throws SQLException;

	Map<String, Double> getExtent(Connection connection, String tableCatalog, String tableSchema, String tableName,
			String geometryColumnName) throws SQLException;

	String getGdbStatus(Connection connection, String tableCatalog, String tableSchema, String tableName)
			throws SQLException;

	String getRowIdFieldName(Connection connection, String tableCatalog, String tableSchema, String tableName)
			throws SQLException;

	String getVersionViewName(Connection connection, String tableCatalog, String tableSchema, String tableName)
			throws SQLException;

	Map<String, Object> getSpatialRefInfo(Connection connection, String tableCatalog, String tableSchema,
			String tableName, String geomColumnName) throws SQLException;

	boolean isGeoDatabase(Connection connection) throws SQLException;

	String getGeoDatabaseSchema(Connection connection) throws SQLException;

	List<String> getGeometryCollumns(Connection connection, String tableCatalog, String tableSchema, String tableName)
			throws SQLException;

	int getNextRowId(Connection connection, String tableCatalog, String tableSchema, String tableName)
			throws SQLException;

	boolean isVersioned(Connection connection, String tableCatalog, String tableSchema, String tableName)
			throws SQLException;
}
