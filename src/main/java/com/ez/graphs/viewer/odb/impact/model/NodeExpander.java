package com.ez.graphs.viewer.odb.impact.model;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.orient.OrientExtendedGraph;
import com.tinkerpop.blueprints.impls.orient.OrientVertex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds what a value impacts (forward) or what impacts it (backward) in the analysis graph.
 */
public class NodeExpander {

	private OrientExtendedGraph graph;

	private boolean forward;

	public NodeExpander(OrientExtendedGraph graph, boolean forward) {
		this.graph = graph;
		this.forward = forward;
	}

	public boolean isForward() {
		return forward;
	}

	/**
	 * @return true when the variable is a formal parameter of its program
	 */
	public boolean isParameter(Vertex v) {
		return v.getEdges(Direction.OUT, Impact.PARAMETER_OF).iterator().hasNext();
	}

	/**
	 * @return the values one step further from the given one, each with the label of the edge
	 *         that reached it
	 */
	public List<Map.Entry<String, Value>> expand(Value value) {
		// Forward follows DataFlow and ActualParameter edges outward and Uses edges inward;
		// backward does the reverse.
		Direction flow = forward ? Direction.OUT : Direction.IN;
		Direction user = forward ? Direction.IN : Direction.OUT;
		// value.id() must be a record id of this graph.
		OrientVertex v = (OrientVertex) graph.getVertex(value.id());
		List<Map.Entry<String, Value>> ret = new ArrayList<Map.Entry<String, Value>>();
		follow(v, flow, Impact.DATAFLOW, ret);
		follow(v, flow, Impact.ACTUAL_PARAMETER, ret);
		follow(v, user, Impact.USES, ret);
		// Redefines edges are followed both ways in either direction.
		follow(v, Direction.BOTH, Impact.REDEFINES, ret);
		// Ancestors are followed only for values whose context asks for it, and always outward.
		if (value.getContext(Impact.MUST_SEARCH_ANCESTOR) != null)
			follow(v, Direction.OUT, Impact.CHILD_OF, ret);
		if (value.getContext(Impact.SQL_TABLE_FORCE_EXPAND) != null)
			follow(v, Direction.IN, "FieldOf", ret);
		return ret;
	}

	private void follow(OrientVertex v, Direction d, String label, List<Map.Entry<String, Value>> ret) {
		// A vertex reached by several edges appears once per edge. The builder keeps one node for
		// it through its context id.
		for (Vertex next : v.getVertices(d, label)) {
			ret.add(new AbstractMap.SimpleEntry<String, Value>(label, value((OrientVertex) next)));
		}
	}

	/**
	 * @return the value of the vertex having the given record id
	 */
	public Value value(Object rid) {
		return value((OrientVertex) graph.getVertex(rid));
	}

	private Value value(OrientVertex v) {
		String clazz = v.getProperty("@class");
		if (Impact.VERTEX_VARIABLE.equals(clazz)) {
			// A variable must have an incoming HasV edge; next() throws NoSuchElementException
			// otherwise. Only the first such edge is used.
			Vertex p = v.getVertices(Direction.IN, Impact.HASV).iterator().next();
			return Impact.makeVarValue(this, graph, p.getProperty("name"),
					p.getProperty("type"), v, p.getId().toString());
		}
		VertexValue vv = new VertexValue(v);
		if (Impact.VERTEX_SQL_FIELD_PROXY.equals(clazz))
			vv.addContext(Impact.SQL_TABLE_NAME, v.getProperty("tableName"));
		return vv;
	}
}
