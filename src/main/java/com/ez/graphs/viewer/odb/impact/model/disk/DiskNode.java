package com.ez.graphs.viewer.odb.impact.model.disk;

import com.ez.graphs.viewer.odb.impact.model.Value;
import com.ez.graphs.viewer.odb.impact.model.mem.MemNode;

/**
 * A node of a {@link DiskGraph}; MapDB keeps it serialized, so a change is stored by putting
 * the node again.
 */
public class DiskNode extends MemNode {

	/**
	 * A fixed serial version lets MapDB read back nodes it stored before a recompile.
	 */
	private static final long serialVersionUID = 1L;

	public DiskNode(long id, Value value) {
		super(id, value);
	}

	/**
	 * The same node, with the same id and links, holding a new value.
	 */
	public DiskNode(DiskNode node, Value value) {
		// Used to replace a node's value. The new node is stored only once it is put into the
		// graph again.
		super(node, value);
	}
}
