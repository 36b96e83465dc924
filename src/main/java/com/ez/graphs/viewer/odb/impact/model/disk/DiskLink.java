package com.ez.graphs.viewer.odb.impact.model.disk;

import com.ez.graphs.viewer.odb.impact.model.mem.MemLink;

import java.util.Map;

/**
 * A link of a {@link DiskGraph}, kept serialized by MapDB.
 */
public class DiskLink extends MemLink {

	/**
	 * A fixed serial version lets MapDB read back links it stored before a recompile.
	 */
	private static final long serialVersionUID = 1L;

	public DiskLink(long id, long from, long to, Map<String, Object> edgeInfo) {
		super(id, from, to, edgeInfo);
	}
}
