/*
 * Supplies the Elasticsearch geoshape dialect to the spatial data store layer and answers its
 * metadata queries. A static initializer turns the packed entries of STRINGS into their plain
 * values when the class loads; later static fields and methods read those plain values. The
 * dialect class is the anchor: getDialect builds it and getSupportedDialect names it. Most
 * per-table queries ignore their arguments and return null, false or -1.
 */
package com.esri.sds.elasticsearch.geoshape;

import com.esri.sds.SpatialDialect;
import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.elasticsearch.ElasticsearchDialectProvider;
import com.esri.sds.util.WKBType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides a dialect for Elasticsearch spatial data store.
 */
public class DialectProvider extends ElasticsearchDialectProvider implements SpatialDialectProvider {

  // obfuscated literals, decoded in place by the static initializer below
  private static final String[] STRINGS = {
          "e¦3://Co{ue)<jD{*f1}u=Y",
          "g¨s«#uJY;uIY!TaQYt",
          "jËPA¿Å_«"
  };

  static {
    // Static initializers run in textual order, so this loop finishes rewriting each entry before
    // SUPPORTED_SPATIAL_DATA_TYPES is built from entries 2 and 1.
    for (int i = 0; i < STRINGS.length; i++) {
      STRINGS[i] = decode(STRINGS[i]);
    }
  }

  /**
   * The set is built once and shared; it holds the values of entries 2 and 1 after this rewrite.
   */
  private static final Set<String> SUPPORTED_SPATIAL_DATA_TYPES = new HashSet<String>(
          Arrays.asList(STRINGS[2], STRINGS[1]));

  // XORs each character with a five-value key that repeats along the string
  private static String decode(String encoded) {
    // Works on a copy of the characters, so the input string is left as it was; an empty input
    // gives an empty result.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 24;
          break;
        case 1:
          key = 67;
          break;
        case 2:
          key = 113;
          break;
        case 3:
          key = 31;
          break;
        default:
          key = 102;
          break;
      }
      // XOR with the same key is its own inverse, so applying decode twice to a string gives back
      // that string.
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning means equal results from separate calls are the same String instance.
    return new String(chars).intern();
  }

  /**
   * Builds a new dialect object on every call rather than reusing one.
   */
  public final SpatialDialect getDialect() {
    return new ElasticsearchGeoshapeDialect();

  }

  /**
   * Returns the dialect's fully qualified class name, which matches the class that getDialect
   * instantiates.
   */
  public final String getSupportedDialect() {
    return ElasticsearchGeoshapeDialect.class.getCanonicalName();
  }

  @Override
  public final Set<String> getSupportedSpatialDataTypes() {
    // Every call returns the same set instance, so all callers see one shared collection.
    return SUPPORTED_SPATIAL_DATA_TYPES;
  }

  @Override
  public Set<WKBType> getGeometryTypes(Connection connection, String tableCatalog, String tableSchema, String tableName, String geometryFieldName) throws SQLException {
    return null;
  }

  @Override
  public Map<String, Double> getExtent(Connection connection, String tableCatalog, String tableSchema, String tableName, String geometryColumnName) throws SQLException {
    return null;
  }

  @Override
  public String getGdbStatus(Connection connection, String tableCatalog, String tableSchema, String tableName) throws SQLException {
    // Returns the value of entry 0 for any table, whatever arguments are passed.
    return STRINGS[0];
  }

  @Override
  public String getRowIdFieldName(Connection connection, String tableCatalog, String tableSchema, String tableName) throws SQLException {
    return null;
  }

  @Override
  public String getVersionViewName(Connection connection, String tableCatalog, String tableSchema, String tableName) throws SQLException {
    return null;
  }

  @Override
  public Map<String, Object> getSpatialRefInfo(Connection connection, String tableCatalog, String tableSchema, String tableName, String geomColumnName) throws SQLException {
    return null;
  }

  @Override
  public boolean isGeoDatabase(Connection connection) throws SQLException {
    return false;
  }

  @Override
  public String getGeoDatabaseSchema(Connection connection) throws SQLException {
    return null;
  }

  @Override
  public List<String> getGeometryCollumns(Connection connection, String tableCatalog, String tableSchema, String tableName) throws SQLException {
    return null;
  }

  @Override
  public int getNextRowId(Connection connection, String tableCatalog, String tableSchema, String tableName) throws SQLException {
    // Gives -1 for every table, whatever arguments are passed.
    return -1;
  }

  @Override
  public boolean isVersioned(Connection connection, String tableCatalog, String tableSchema, String tableName) throws SQLException {
    return false;
  }

  public static int count;
}
