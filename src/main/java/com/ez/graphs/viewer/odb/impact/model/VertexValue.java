/*
 * Wraps one graph vertex as a serializable value holding its display name, graph id, a type flag,
 * its vertex class and a free-form context map. The package-private constructor reads these from
 * an OrientVertex, while the public one takes them directly. Equality and hashing both go through
 * getContextId, which prefers an Integer stored under the context key "id" over the graph id. As a
 * result, two values built from different vertices compare equal when they carry the same context
 * id. duplicate gives a copy whose context map can be changed without touching the original map.
 */
package com.ez.graphs.viewer.odb.impact.model;

import com.tinkerpop.blueprints.impls.orient.OrientExtendedGraph;
import com.tinkerpop.blueprints.impls.orient.OrientVertex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Oriented class for graph vertex value. 
 *
 */
public class VertexValue implements Value, Serializable {

	   public static final String COPYRIGHT = "\n\n" +
		"Licensed Materials - Property of Example Ltd\n" +
		"5737-B16\n"+
		"\ufffd\ufffd Copyright Example Ltd. 2003, 2016.\n" +
		"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
		"restricted by GSA ADP Schedule Contract with Example Ltd." + "\n\n";

	private static final long serialVersionUID = 1L;
	
	public String name;
	
	private String id;
	
	private int type = -1;

	private String vertexClass;
	
	private Map<String,Object> context = new HashMap<String, Object>();
	
	/**
	 * Rejects a null vertex. The name comes from the "dsid" property for vertices of class DSName
	 * and from "name" for every other class. The type is then worked out by getSpecial.
	 */
	VertexValue (OrientVertex v) {
		if (v==null)
			throw new IllegalArgumentException("must receive a vertex");
		if ("DSName".equals(v.getProperty("@class"))) {
			name = v.getProperty("dsid");
		} else {
			name = v.getProperty("name");		
		}
		id = v.getId().toString();
		this.type = getSpecial(v);
		this.vertexClass = v.getProperty("@class");
	}
	
	public VertexValue (String name, String id, int type, String vclass) {
		this.name = name;
		this.id = id;
		this.type = type;
		this.vertexClass=vclass;
	}

	/**
	 * Copies the context entries into this object's own new map, so a later addContext on the copy
	 * does not add keys to the source. The stored values themselves are shared between the two
	 * objects.
	 */
	private VertexValue (VertexValue v) {
		this.name = v.name;
		this.id = v.id;
		this.context.putAll(v.context);
		this.type = v.type;
		this.vertexClass = v.vertexClass;
	}

	@Override
	public String id() {
		return id;
	}

	private int getSpecial(OrientVertex v) {
		int ret = -1;
		String clazz = v.getProperty("@class");
		if (clazz.equals("DSName") || 
				clazz.equals("SQLFieldProxy") ||
				clazz.equals("SQLTableProxy") ||
				clazz.equals("AdabasFileProxy") ||
				clazz.equals("DALProxy") ||
				clazz.equals("DBIProxy") ||
				clazz.equals("IDMSRecordProxy") ||
				clazz.equals("IDMSSetProxy") ||
				clazz.equals("BMSProxy") ) {
			ret = 1;
		}
		return ret;
	}
	/**
	 * Returns this value associated vertex using the given graph.
	 * @param graph graph from where to retrieve the vertex
	 * @return a valid OrientVertex instance or <code>null</code> if this vertex isn't in graph
	 */
	public OrientVertex asVertex(OrientExtendedGraph graph) {
		return (OrientVertex) graph.getVertex(id);
	}
	
	@Override
	public String toString() {
		return name;
	}
	@Override
	public int hashCode() {
		// Hashes the same string that equals compares, so equal values always land in the same
		// hash bucket.
		return getContextId().hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		if (obj != null && obj instanceof VertexValue) {
			ret = getContextId().equals(((VertexValue)obj).getContextId());
		}
		return ret;
	}
	@Override
	public <T> T getContext(String key) {
		return (T) context.get(key);
	}

	@Override
	public void addContext(String key, Object value) {
		context.put(key,value);
	}

	@Override
	public String getContextId() {
		// Uses the graph id when the map is empty or has no "id" entry. Otherwise the entry must
		// be an Integer, or the cast throws. For example, graph id "#12:3" with context id 7 gives
		// "7".
		return (context.isEmpty() || context.get("id") == null)? 
				id //graph id as String
				:((Integer)context.get("id")).toString();
	}

	@Override
	public Value duplicate() {
		return new VertexValue(this);
	}

	@Override
	public int type() {
		return type;
	}

	@Override
	public String getVertexClass() {
		return vertexClass;
	}

	@Override
	public String getVertexName() {
		return name;
	} 
}
