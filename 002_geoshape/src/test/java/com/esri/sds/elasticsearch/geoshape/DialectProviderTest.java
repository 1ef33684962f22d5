package com.esri.sds.elasticsearch.geoshape;

import static org.junit.Assert.*;

import com.esri.sds.SpatialDialectProvider;
import org.junit.Test;

public class DialectProviderTest {

	@Test
	public void loadedByNameItOffersTheGeoshapeDialect() throws Exception {
		Object loaded = Class.forName("com.esri.sds.elasticsearch.geoshape.DialectProvider")
				.getDeclaredConstructor().newInstance();
		assertTrue(loaded instanceof SpatialDialectProvider);
		SpatialDialectProvider provider = (SpatialDialectProvider) loaded;
		assertTrue(provider.getDialect() instanceof ElasticsearchGeoshapeDialect);
		assertEquals(ElasticsearchGeoshapeDialect.class.getCanonicalName(), provider.getSupportedDialect());
		assertEquals(2, provider.getSupportedSpatialDataTypes().size());
		assertNotNull(provider.getGdbStatus(null, null, null, "roads"));
	}
}
