package com.esri.sds.elasticsearch.geoshape;

import com.esri.sds.SpatialDialect;

/**
 * The SQL dialect for tables whose geometries are Elasticsearch geo_shape fields.
 */
public class ElasticsearchGeoshapeDialect implements SpatialDialect {
}
