package com.ez.graphs.viewer.odb.impact.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds an impact graph: its nodes, their links and its start nodes.
 */
public interface ImpactGraph {

	/**
	 * When asStartNode is set, the node is also returned by getStartNodes.
	 */
	Node addNode(Value v, boolean asStartNode);

	/**
	 * Edges without a level go to level 1, the level that Node.in() and Node.out() return.
	 */
	Link addEdge(Long fromId, Long toId);

	/**
	 * The level must be a power of 2, such as 1 or 2.
	 */
	Link addEdge(int level, Long fromId, Long toId);

	Link addEdge(Long fromId, Long toId, Map<String, Object> edgeInfo);

	Link addEdge(int level, Long fromId, Long toId, Map<String, Object> edgeInfo);

	/**
	 * @return the nodes whose value has the given id
	 */
	List<Node> getNode(String key);

	Node getNode(Long nId);

	Link getLink(Long lId);

	List<Node> getStartNodes();

	/**
	 * @return the ids of the nodes whose value has the given type
	 */
	Iterable<Long> getSpecialNodes(int type);

	void updateNode(Node target, Value newValue);

	/**
	 * Keeps values per pair of node ids; getCached gives an empty set when the pair has none.
	 */
	void cacheValue(long first, long second, long value);

	Set<Long> getCached(long first, long second);

	void registerWithKey(String key, long nodeId);

	Long getWithKey(String key);

	String printStatistics();

	void commit();

	void close();
}
