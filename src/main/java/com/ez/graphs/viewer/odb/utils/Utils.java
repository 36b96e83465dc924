package com.ez.graphs.viewer.odb.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers shared by the impact analysis.
 */
public class Utils {

	/**
	 * Vertex classes missing from this map print as themselves, so "DDNameProxy" stays
	 * "DDNameProxy".
	 */
	private static final Map<String, String> IMPACT_LABELS = new HashMap<String, String>();

	static {
		IMPACT_LABELS.put("DSName", "Dataset");
		IMPACT_LABELS.put("SQLFieldProxy", "SQL Field");
		IMPACT_LABELS.put("SQLTableProxy", "SQL Table");
		IMPACT_LABELS.put("AdabasFileProxy", "Adabas File");
		IMPACT_LABELS.put("DALProxy", "DAL File");
		IMPACT_LABELS.put("DBIProxy", "DBI");
		IMPACT_LABELS.put("IDMSRecordProxy", "IDMS Record");
		IMPACT_LABELS.put("IDMSSetProxy", "IDMS Set");
		IMPACT_LABELS.put("BMSProxy", "Screen");
	}

	/**
	 * @return the readable label of a resource's vertex class, or the class itself when it has none
	 */
	public static String getImpactLabel(String vertexClass) {
		// A class missing from the map, or a null class, is returned unchanged.
		String label = IMPACT_LABELS.get(vertexClass);
		return label == null ? vertexClass : label;
	}
}
