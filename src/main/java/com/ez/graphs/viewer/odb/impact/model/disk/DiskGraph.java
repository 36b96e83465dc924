/*
 * Stores an impact graph in a MapDB file with transactions disabled. Nodes and links live in hash
 * maps keyed by ids taken from two persistent counters. Tree sets index node ids by vertex id
 * (registry), by type (nodeTypes) and hold cached (first, second, value) triples. The constructor
 * either reuses the stored collections or deletes them and restarts the counters at 0. Both nodes
 * of a link must be added before addEdge is called, because addEdge rewrites both stored nodes.
 * close compacts and commits the file, then nulls the fields, so the object cannot be used
 * afterwards.
 */
package com.ez.graphs.viewer.odb.impact.model.disk;

import com.ez.graphs.viewer.odb.impact.model.ImpactGraph;
import com.ez.graphs.viewer.odb.impact.model.Link;
import com.ez.graphs.viewer.odb.impact.model.Node;
import com.ez.graphs.viewer.odb.impact.model.Value;
import com.ez.graphs.viewer.odb.utils.Utils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

import org.mapdb.Atomic;
import org.mapdb.BTreeKeySerializer;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a reference to the entire graph: all nodes and links.
 * <br>Implemented using MapDB data.
 * 
 *
 */
public class DiskGraph implements ImpactGraph {
	
	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Example Ltd\n" +
			"5737-B16\n"+
			"\ufffd\ufffd Copyright Example Ltd. 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Example Ltd." + "\n\n";

	//key value search: using this map means having a file available
	private NavigableSet<Fun.Tuple2<String, Long>> registry;
	
	//file based access
	private DB db;
	/**
	 * Counters that hand out node ids and link ids. They are persisted, so reopening with
	 * loadFromDisk continues numbering after the last id used.
	 */
	private Atomic.Long nodesKey;
	private Atomic.Long linksKey;
	private Map<Long, DiskNode> nodes;
	private Map<Long, DiskLink> links;
	private Set<Long> startNodes;
	/**
	 * Holds (type, nodeId) pairs, so getSpecialNodes can range-filter on the type element.
	 */
	private NavigableSet<Fun.Tuple2<Integer, Long>> nodeTypes;
	private Map<String, Long> nodeByKey;
	/**
	 * Holds (first, second, value) triples. Because this is a set, caching the same triple twice
	 * stores it once.
	 */
	private NavigableSet<Fun.Tuple3<Long, Long, Long>> cache;
	
	/**
	 * When non-null, addNode prints one label line for each special node.
	 */
	private PrintWriter out = null;

	private static final Logger L = LoggerFactory.getLogger(DiskGraph.class);

	/**
	 * Creates/retrieves a new instance.
	 * <br>Use {@link #addNode(Value, boolean)} and 
	 * {@link #addEdge(Long, Long)}, {@link #addEdge(Long, Long, Map)} to build your graph
	 */
	public DiskGraph(boolean loadFromDisk, File dbFile, PrintWriter out) {
		// Points the thread's context class loader at this class's loader before the database is
		// opened. Class lookups made through the context loader then resolve the same way as this
		// class does.
		Thread.currentThread().setContextClassLoader(DiskGraph.class.getClassLoader());
		
		// Uses memory-mapped files where the platform supports them, and keeps up to 1,000,000
		// items in the instance cache.
		db = DBMaker.newFileDB(dbFile)
				.transactionDisable()
				.mmapFileEnableIfSupported()
				.cacheSize(1000000) //items to cache
				.make();
		
		// On reload the stored counters are reused. Otherwise every named collection is deleted
		// and both counters are recreated at 0, so the makeOrGet calls below start from empty
		// collections.
		if (loadFromDisk) {
			nodesKey = db.getAtomicLong("node.id");
			linksKey = db.getAtomicLong("link.id");			
		} else {
			db.delete("node.id");
			db.delete("link.id");
			db.delete("registry");
			db.delete("allNodes");
			db.delete("allEdges");
			db.delete("startNodes");
			db.delete("nodeTypes");
			db.delete("nodeByKey");
			db.delete("cache");
			nodesKey = db.createAtomicLong("node.id", 0);
			linksKey = db.createAtomicLong("link.id", 0);
		}
		registry = 
			db.createTreeSet( "registry")
			.serializer(BTreeKeySerializer.TUPLE2)
			.makeOrGet();
		nodes = 
			db.createHashMap("allNodes") 
			.keySerializer(Serializer.LONG) 
			.counterEnable()
			.makeOrGet(); 
		links = 
			db.createHashMap("allEdges") 
			.keySerializer(Serializer.LONG) 
			.counterEnable()
			.makeOrGet(); 
		startNodes = db.createHashSet("startNodes")
			.serializer(Serializer.LONG)
			.counterEnable()
			.makeOrGet();
		nodeTypes = db.createTreeSet("nodeTypes")
			    .serializer(BTreeKeySerializer.TUPLE2) 
			    .counterEnable()
			    .makeOrGet();		
		nodeByKey = db.createHashMap("nodeByKey")
				.keySerializer(Serializer.STRING)
				.valueSerializer(Serializer.LONG)
			    .counterEnable()
			    .makeOrGet();	
		cache = db.createTreeSet("cache")
				.serializer(BTreeKeySerializer.TUPLE3)
				.makeOrGet();
		
		this.out = out;
	}
	
	/**
	 * Only values whose type is not -1 are printed, in the form label:name. For SQLFieldProxy the
	 * form is label:table:name, for example "label:T1:COL". Such values must carry a
	 * "sql.tablename" context entry, because toString is called on it.
	 */
	private void writeNodeDetails(Value value) {
		StringBuilder sb = null;
		if (value.type() != -1) {
			sb = new StringBuilder(Utils.getImpactLabel(value.getVertexClass()));
			if (value.getVertexClass().equals("SQLFieldProxy")) {
				sb.append(":").append(value.getContext("sql.tablename").toString());
			}
			sb.append(":").append(value.getVertexName());
			out.println(sb.toString());
		}
	}

	@Override
	public Node addNode(Value v, boolean asStartNode ) {
		// getAndIncrement returns the value before incrementing, so on a fresh file the ids run 0,
		// 1, 2 and so on.
		long nodeId = nodesKey.getAndIncrement();
		DiskNode node = new DiskNode(nodeId, v);
		nodes.put(nodeId, node);
		// A value with a null id is left out of the registry, so getNode(String) can never find
		// it.
		if (v.id() != null)
			registry.add(new Fun.Tuple2<>(v.id(), nodeId));
		if (asStartNode)
			startNodes.add(nodeId);
		nodeTypes.add(new Fun.Tuple2<>(v.type(), nodeId));
		if (out != null) {
			writeNodeDetails(v);
		}
		return node;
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
	/**
	 * When level is 1 and edgeInfo is given, this first looks for existing links: ids present both
	 * in the source's out() list and the target's in() list. Without a "programCallDirection"
	 * entry, the first existing link is returned and nothing new is created. With that entry, only
	 * an existing link that also carries it is reused. Both node ids must exist, since f and t are
	 * dereferenced.
	 */
	@Override
	public Link addEdge(int level, Long fromId, Long toId, Map<String, Object> edgeInfo) {
		DiskNode f = nodes.get(fromId);
		DiskNode t = nodes.get(toId);
		if (level == 1 && edgeInfo != null) {
			// presume an edge. look inside
			// not too clean, but works
			boolean ispcallfw = edgeInfo.get("programCallDirection") != null;
			List<Long> outEdges = f.out();
			List<Long> inEdges  = t.in();
			List<Long> listIntersection = new ArrayList<Long>(); 
			listIntersection.addAll(outEdges);
			listIntersection.retainAll(inEdges);
			for (long l : listIntersection) {
				Link l0 = getLink(l);
				if (ispcallfw) { // forward call
					if (l0.info("programCallDirection") != null)
						return l0; // found the backward entry
				} else
					return l0;
					
			}
		}
		long linkId = linksKey.getAndIncrement();
		DiskLink e = new DiskLink(linkId, fromId, toId, edgeInfo);
		links.put(linkId, e);
		// update in and out
		f = nodes.remove(fromId);
		f.addOut(level, e.getId());
		nodes.put(fromId, f);

		t = nodes.remove(toId);
		t.addIn(level, e.getId());
		nodes.put(toId, t);
		
		return e;
	}
	@Override
	public List<Node> getNode(String key) {
		ArrayList<Node> ns = new ArrayList<Node>();
		for (long l : Fun.filter(registry, key)) {
			DiskNode dn = nodes.get(l);
			if (dn != null)
				ns.add(dn);
		}
		return ns;
	}

	@Override
	public List<Node> getStartNodes() {
		List<Node> ns = new ArrayList<Node>();
		for (long nid : startNodes)
			ns.add(nodes.get(nid));
		return ns;
	}
	
	@Override
	public Iterable<Long> getSpecialNodes(int type) {
		return Fun.filter(nodeTypes, type);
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
		// Compacts the file before the final commit and close.
		if (db != null) {
			db.compact();
			db.commit();
			db.close();
		}
		registry = null;
		startNodes = null;
		nodes = null;
		links = null;
		db = null;
	}

	/**
	 * Builds a new DiskNode from the target plus the new value and stores it under the same id,
	 * replacing the stored node.
	 */
	@Override
	public void updateNode(Node target, Value newValue) {
		// easy but expensive
		DiskNode newNode = new DiskNode( (DiskNode) target, newValue);
		nodes.put(newNode.getId(), newNode);		
	}

	@Override
	public String printStatistics() {
		StringBuilder sb = new StringBuilder();
		sb.append("DiskGraph: nodes.size=").append(nodes.size())
		.append("; links.size=").append(links.size())
		.append("; startNodes.size=").append(startNodes.size())
		;
		return sb.toString();
	}

	@Override
	public void cacheValue(long first, long second, long value) {
		cache.add(new Fun.Tuple3(first, second, value));		
	}

	/**
	 * Returns the value element of every cached triple whose first two elements match, gathered
	 * into a new set.
	 */
	@Override
	public Set<Long> getCached(long first, long second) {
		Set<Long> ret = new HashSet<Long>();
		for (long l: Fun.filter(cache, Long.valueOf(first), Long.valueOf(second))) {
			ret.add(l);
		}
		return ret;
	}

	@Override
	public void commit() {
		// After writing, clears the engine's in-memory cache.
		db.commit();
		db.getEngine().clearCache();
	}

	/**
	 * One id per key: registering the same key again overwrites the earlier id.
	 */
	@Override
	public void registerWithKey(String key, long nodeId) {
		nodeByKey.put(key, nodeId);		
	}

	@Override
	public Long getWithKey(String key) {
		return nodeByKey.get(key);
	}

}
