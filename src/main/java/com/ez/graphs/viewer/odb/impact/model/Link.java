package com.ez.graphs.viewer.odb.impact.model;

/**
 * A link of an impact graph, from one node id to another.
 */
public interface Link {

	long getId();

	long from();

	long to();

	/**
	 * Returns the edge info entry for key, such as "label", or null when it has none.
	 */
	Object info(String key);
}
