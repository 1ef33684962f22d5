// Stand-in for the spatial data store's API: the base class of the Elasticsearch dialect providers.
package com.esri.sds.elasticsearch;

public abstract class ElasticsearchDialectProvider {
	protected ElasticsearchDialectProvider() {
	}
}
