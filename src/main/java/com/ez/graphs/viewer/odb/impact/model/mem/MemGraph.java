/*
 * Keeps an impact graph wholly in memory. Plain hash maps index nodes and links by ids from two
 * counters starting at 0, and list nodes by vertex id and by type. Nodes are changed in place, so
 * edges are added by calling addOut and addIn on the stored MemNode objects. Unlike the disk
 * version, addEdge never reuses an existing link, and no node details are printed. getNode(String)
 * returns null for an unknown key.
 */
package com.ez.graphs.viewer.odb.impact.model.mem;

import com.ez.graphs.viewer.odb.impact.model.ImpactGraph;
import com.ez.graphs.viewer.odb.impact.model.Link;
import com.ez.graphs.viewer.odb.impact.model.Node;
import com.ez.graphs.viewer.odb.impact.model.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds a reference to the entire graph: all nodes and links. <br>
 * Implemented strictly kept in memory.
 * 
 * 
 */
public class MemGraph implements ImpactGraph {

	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Example Ltd\n" + "5737-B16\n"
			+ "\ufffd\ufffd Copyright Example Ltd. 2003, 2016.\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with Example Ltd." + "\n\n";

	//key value search
	private Map<String, List<Node>> registry = new HashMap<String, List<Node>>();
	private ArrayList<Node> startNodes = new ArrayList<Node>();
	
	/**
	 * Next ids to hand out. Each is incremented after use, so the first node and the first link
	 * both get id 0.
	 */
	long nodeId = 0;
	long linkId = 0;
	//direct access
	private Map<Long, Node> nodes = new HashMap<Long, Node>();
	private Map<Long, Link> links = new HashMap<Long, Link>();

	private Map<String, Long> nodeByKey = new HashMap<String, Long>();

	/**
	 * Nested as first, then second, then the set of values.
	 */
	private Map<Long, Map<Long, Set<Long>>> cache = new HashMap<Long, Map<Long, Set<Long>>>();

	private Map<Integer, List<Long>> nodeTypes = new HashMap<Integer, List<Long>>();
	
	public Node addNode(Value v) {
		return addNode(v, false);
	}
	
	@Override
	public Node addNode(Value v, boolean asStartNode) {
		Node n = new MemNode(nodeId, v);
		nodeId++;
		if (v.id() != null) {
			List<Node> nList = registry.get(v.id());
			if (nList == null) {
				nList = new ArrayList<Node>();
				registry.put(v.id(), nList);
			}
			nList.add(n);
		}
		if (asStartNode)
			startNodes.add(n);
		nodes.put(n.getId(), n);
		List<Long> nodeIds = nodeTypes.get(v.type());
		if (nodeIds == null) {
			nodeIds = new ArrayList<Long>();
			nodeTypes.put(v.type(), nodeIds);
		}
		nodeIds.add(n.getId());
		return n;
	}
	
	@Override
	public Link addEdge(Long fromId, Long toId) {
		return addEdge(1, fromId, toId, null);
	}
	
	@Override
	public Link addEdge(int level, Long fromId, Long toId) {
		return addEdge(level, fromId, toId, null);
	}

	@Override
	public Link addEdge(Long fromId, Long toId, Map<String, Object> edgeInfo) {
		return addEdge(1, fromId, toId, edgeInfo);
	}
	
	@Override
	public Link addEdge(int level, Long fromId, Long toId, Map<String, Object> edgeInfo) {
		// Every call creates a new link, even between nodes already linked. Both ids must name
		// existing nodes. A level that is not a power of two makes MemNode.addOut throw before the
		// link is stored in links.
		Link e = new MemLink(linkId, fromId, toId, edgeInfo);
		linkId++;
		getNode(fromId).addOut(level, e.getId());
		getNode(toId).addIn(level, e.getId());
		links.put(e.getId(), e);
		return e;
	}

	@Override
	public List<Node> getNode(String key) {
		return registry.get(key);
	}
	
	
	/**
	 * Built from the registry, so nodes added with a null value id are not included.
	 */
	public Collection<Node> nodes() {
		LinkedList<Node> ret = new LinkedList<Node>();
		for (List<Node> nl:registry.values()) {
			for (Node n : nl) {
				ret.add(n);
			}
		}
		return ret;
	}

	@Override
	public List<Node> getStartNodes() {
		// Returns the internal list itself, so changes made by the caller change the graph's start
		// nodes.
		return startNodes;
	}

	@Override
	public Node getNode(Long nId) {
		return nodes.get(nId);
	}

	@Override
	public Link getLink(Long lId) {
		return links.get(lId);
	}

	@Override
	public void close() {
		registry = null;
		startNodes = null;
		nodes = null;
		links = null;
	}

	/**
	 * Replaces the value on the stored node itself; target must be a MemNode.
	 */
	@Override
	public void updateNode(Node target, Value newValue) {
		((MemNode)target).updateValue(newValue);
	}

	@Override
	public String printStatistics() {
		StringBuilder sb = new StringBuilder();
		sb.append("MemGraph: nodes.size=").append(nodes.size())
		.append("; links.size=").append(links.size())
		.append("; startNodes.size=").append(startNodes.size())
		;
		return sb.toString();
	}
	
	/**
	 * The returned Iterable hands out one shared iterator, so it can be traversed only once.
	 */
	@Override
	public Iterable<Long> getSpecialNodes(int type) {
		List<Long> list = nodeTypes.get(type);
		if (list == null)
			list = new ArrayList<Long>();
		final Iterator<Long> it = list.iterator();
		return new Iterable<Long>() {
			@Override
			public Iterator<Long> iterator() {
				return it;
			}
		};
	}
	
	/**
	 * Creates the inner map and set on first use of a (first, second) pair.
	 */
	@Override
	public void cacheValue(long first, long second, long value) {
		Map<Long, Set<Long>> smap = cache.get(first);
		if (smap == null) {
			smap = new HashMap<Long, Set<Long>>();
			cache.put(first, smap);
		}
		Set<Long> set = smap.get(second);
		if (set == null) {
			set = new HashSet<Long>();
			smap.put(second, set);
		}
		set.add(value);
	}

	@Override
	public Set<Long> getCached(long first, long second) {
		// Returns a new set, so the caller's changes never reach the cache. A missing pair gives
		// an empty set.
		Set<Long> ret = new HashSet<Long>();
		Map<Long, Set<Long>> smap = cache.get(first);
		if (smap != null) {
			Set<Long> set = smap.get(second);
			if (set != null)
				ret.addAll(set);
		}
		return ret;
	}

	@Override
	public void commit() {
		//no-op
	}

	@Override
	public void registerWithKey(String key, long nodeId) {
		nodeByKey.put(key, nodeId);	
	}

	@Override
	public Long getWithKey(String key) {
		return nodeByKey.get(key);
	}

}
