/*
 * Represents one graph node: its value, plus the ids of its incoming and outgoing links grouped by
 * level. Each level is a power of two. in(mask) and out(mask) merge the lists of every level that
 * shares a bit with the mask. The no-argument forms use mask 1, and the single-id add methods use
 * level 1. Equality and hashing depend only on the value, not on the id or links.
 */
package com.ez.graphs.viewer.odb.impact.model.mem;

import com.ez.graphs.viewer.odb.impact.model.Node;
import com.ez.graphs.viewer.odb.impact.model.Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node in the path.
 * 
 * Connected with its 'parents' and 'children' nodes
 *
 */
public class MemNode implements Node, Serializable{

	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Example Ltd\n" +
			"5737-B16\n"+
			"\ufffd\ufffd Copyright Example Ltd. 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Example Ltd." + "\n\n";

	private static final long serialVersionUID = 1L;

	private long id = -1;
	private Value value = null;
	/**
	 * Keys are levels and values are link ids in insertion order.
	 */
	private Map<Integer, List<Long>> in = new HashMap<Integer, List<Long>>();
	private Map<Integer, List<Long>> out = new HashMap<Integer, List<Long>>();
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Create a new node. 
	 * 
	 * @param id the node id
	 * @param value the value held by this node
	 */
	public MemNode(Long id, Value value) {
		this.value = value;
		this.id = id;
	}

	/**
	 * Creates the same node, with the same id, links and info, holding a new value.
	 */
	protected MemNode(MemNode node, Value value) {
		// Copies the map entries, so the old and new node share the same per-level lists. A later
		// add on an existing level of one node shows up in the other.
		this(node.id, value);
		in.putAll(node.in);
		out.putAll(node.out);
		info.putAll(node.info);
	}
	
	
	@Override
	public boolean equals(Object obj) {
		// Two nodes holding equal values are equal even when their ids differ.
		boolean eq = false;
		if (obj != null && obj instanceof MemNode) {
			Value ov = ((Node)obj).value();
			if (ov != null) {
				if (ov.equals(value))
					eq = true;
			}
		}
		return eq;
	}
	
	@Override
	public int hashCode() {
		// The value must be non-null here.
		return value.hashCode();
	}
	
	@Override
	public String toString() {
		return new StringBuilder("Node [")
			.append("id=").append(id)
			.append(", value=").append(value.toString())
			.append(", in=").append(in)
			.append(", out=").append(out)
			.append("]").toString();
	}

	@Override
	public Value value() {
		return value;
	}

	@Override
	public List<Long> in() {
		return in(1);
	}

	@Override
	public List<Long> in(int typeSpec) {
		// For example, mask 3 gathers levels 1 and 2, while mask 1 gathers only level 1. A zero
		// mask gives an empty list.
		List<Long> ret = new ArrayList<Long>();
		for (int key : in.keySet()) {
			if ( (key & typeSpec) != 0 ) 
				ret.addAll(in.get(key));
		}
		return ret;
	}

	@Override
	public List<Long> out() {
		return out(1);
	}

	@Override
	public List<Long> out(int typeSpec) {
		List<Long> ret = new ArrayList<Long>();
		for (int key : out.keySet()) {
			if ( (key & typeSpec) != 0 ) {
				ret.addAll(out.get(key));
			}
		}
		return ret;
	}

	@Override
	public Object info(String key) {
		return info.get(key);
	}

	@Override
	public long getId() {
		return id;
	}

	public void updateValue(Value newValue) {
		value = newValue;
	}

	@Override
	public void addOut(long id) {
		addOut(1, id);
	}

	@Override
	public void addIn(long id) {
		addIn(1, id);
	}
	
	@Override
	public void addOut(int type, long id) {
		// For example, 4 & 3 is 0, so 4 is accepted, while 6 & 5 is 4, so 6 is rejected. Zero also
		// passes this test, but links stored under level 0 are never returned by in or out,
		// because 0 & mask is 0.
		if ( (type & (type-1)) == 0) { //only power of 2
			List<Long> lst = out.get(type);
			if (lst == null) {
				lst = new ArrayList<Long>();
				out.put(type, lst);
			}
			lst.add(id);
		} else {
			throw new IllegalArgumentException("type must be power of 2");
		}
	}

	@Override
	public void addIn(int type, long id) {
		if ( (type & (type-1)) == 0) { //only power of 2
			List<Long> lst = in.get(type);
			if (lst == null) {
				lst = new ArrayList<Long>();
				in.put(type, lst);
			}
			lst.add(id);
		} else {
			throw new IllegalArgumentException("type must be power of 2");
		}
	}
}
