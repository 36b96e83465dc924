package com.ez.graphs.viewer.odb.impact.model.mem;

import com.ez.graphs.viewer.odb.impact.model.Link;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A link on a path. Holds reference to the nodes (from, to). <br>
 * It doesn't hold info about 'from' and 'to' nodes. The information is stored in graph.
 *
 */
public class MemLink implements Link, Serializable {

	public static final String COPYRIGHT = "\n\n" +
			"Licensed Materials - Property of Example Ltd\n" +
			"5737-B16\n"+
			"\ufffd\ufffd Copyright Example Ltd. 2003, 2016.\n" +
			"US Government Users Restricted Rights - Use, duplication or disclosure\n" +
			"restricted by GSA ADP Schedule Contract with Example Ltd." + "\n\n";

	private static final long serialVersionUID = 1L;

	private long id = -1;
	private long from = -1;
	private long to = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Creates a new instance
	 * @param id identifier of this link
	 * @param from identifier reference
	 * @param to identifier reference
	 * @param edgeInfo associated map of properties
	 */
	public MemLink(long id, long from, long to, Map<String, Object> edgeInfo) {
		this.id = id;
		this.from = from;
		this.to = to;
		if (edgeInfo != null)
			info.putAll(edgeInfo);
	}

	/**
	 * Prints only the endpoint ids, not the link id or info.
	 */
	@Override
	public String toString() {
		return new StringBuilder("Edge [")
			.append("from=").append(from)
			.append(", to=").append(to)
			.append("]").toString();
	}

	@Override
	public long from() {
		return from;
	}

	@Override
	public long to() {
		return to;
	}
	
	/**
	 * Returns null when the key is absent or the link had no info.
	 */
	@Override
	public Object info(String key) {
		return info.get(key);
	}

	@Override
	public long getId() {
		return id;
	}

}
