import com.esri.sds.SpatialDialectProvider;

/**
 * Does the spatial data store's part: loads the geoshape dialect provider by its class name
 * and prints what it offers for the table named on the command line.
 */
public class GeoshapeExample {
	public static void main(String[] args) throws Exception {
		String table = args.length > 0 ? args[0] : "features";
		SpatialDialectProvider provider = (SpatialDialectProvider) Class
				.forName("com.esri.sds.elasticsearch.geoshape.DialectProvider")
				.getDeclaredConstructor().newInstance();
		System.out.println("supported dialect: " + provider.getSupportedDialect());
		System.out.println("dialect class: " + provider.getDialect().getClass().getName());
		System.out.println("spatial data types: " + provider.getSupportedSpatialDataTypes());
		System.out.println("geodatabase status of " + table + ": "
				+ provider.getGdbStatus(null, null, null, table));
	}
}
