package com.ez.graphs.viewer.odb.impact.model;

import java.util.List;

/**
 * A node of an impact graph. Its links are kept by level, each level a power of 2, so that
 * in(int) and out(int) can select several levels with a mask.
 */
public interface Node {

	long getId();

	Value value();

	Object info(String key);

	/**
	 * @return the ids of the incoming links of level 1
	 */
	List<Long> in();

	/**
	 * @return the ids of the incoming links of every level whose bit is set in typeSpec
	 */
	List<Long> in(int typeSpec);

	/**
	 * Returns the outgoing links of level 1.
	 */
	List<Long> out();

	List<Long> out(int typeSpec);

	void addIn(long id);

	void addOut(long id);

	/**
	 * The type must be a power of 2, so that a mask of 3 selects types 1 and 2.
	 */
	void addIn(int type, long id);

	void addOut(int type, long id);
}
