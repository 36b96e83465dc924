package com.ez.graphs.viewer.odb.impact.model;

/**
 * The value held by a node of an impact graph.
 */
public interface Value {

	/**
	 * @return the id of the graph element this value stands for, or <code>null</code>
	 */
	String id();

	/**
	 * @return the id under which the impact graph keeps one node for this value
	 */
	String getContextId();

	<T> T getContext(String key);

	void addContext(String key, Object value);

	Value duplicate();

	/**
	 * This is the type that ImpactGraph.getSpecialNodes(int) matches.
	 */
	int type();

	String getVertexClass();

	String getVertexName();
}
