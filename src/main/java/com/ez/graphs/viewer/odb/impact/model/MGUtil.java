package com.ez.graphs.viewer.odb.impact.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Builds impact graphs.
 */
public class MGUtil {

	/**
	 * Builds the impact graph of the start values breadth first: level-1 links join each node to
	 * the nodes the expander reaches from it, up to maxLevel steps from a start value. With
	 * computePrgAndDSLvl, level-2 links then join the programs and resources that own the ends
	 * of those links.
	 * 
	 * @param excludedIds ids of the values that get no node; may be null
	 * @return true when the monitor cancelled the build
	 */
	public static boolean build(ImpactGraph ig, List<? extends Value> startValues, Set<String> excludedIds,
			int maxLevel, NodeExpander expander, boolean computePrgAndDSLvl, IProgressMonitor monitor) {
		// One unit of work per level. Each level then spreads its unit over the nodes it expands.
		SubMonitor sm = SubMonitor.convert(monitor, maxLevel);
		List<Link> links = new ArrayList<Link>();
		List<Node> current = new ArrayList<Node>();
		for (Value v : startValues) {
			// A start value whose context id already has a node is skipped, so repeated start
			// values give one node.
			if (!isExcluded(v, excludedIds) && ig.getWithKey(v.getContextId()) == null)
				current.add(addNode(ig, v, true));
		}
		boolean cancelled = false;
		// Ends before maxLevel once a level adds no new node. A maxLevel of 0 keeps only the start
		// nodes.
		for (int level = 0; level < maxLevel && !current.isEmpty() && !cancelled; level++) {
			SubMonitor lm = sm.newChild(1).setWorkRemaining(current.size());
			List<Node> next = new ArrayList<Node>();
			for (Node n : current) {
				// Checked before each node. On cancel, the nodes not yet expanded stay in the
				// graph without their links.
				cancelled = lm.isCanceled();
				if (cancelled)
					break;
				for (Map.Entry<String, Value> e : expander.expand(n.value())) {
					Value v = e.getValue();
					if (isExcluded(v, excludedIds))
						continue;
					Long to = ig.getWithKey(v.getContextId());
					// Only newly added nodes go to the next level, so each node is expanded at
					// most once and cycles end.
					if (to == null) {
						Node reached = addNode(ig, v, false);
						next.add(reached);
						to = reached.getId();
					}
					// The link is added even when the target node already existed.
					links.add(ig.addEdge(1, n.getId(), to, linkInfo(e.getKey(), expander.isForward())));
				}
				lm.worked(1);
			}
			current = next;
		}
		if (computePrgAndDSLvl && !cancelled) {
			for (Link l : links) {
				long from = owner(ig, expander, l.from());
				long to = owner(ig, expander, l.to());
				// Links inside one owner are dropped. The cache keeps one level-2 link per ordered
				// pair of owners.
				if (from != to && ig.getCached(from, to).isEmpty())
					ig.cacheValue(from, to, ig.addEdge(2, from, to).getId());
			}
		}
		// Commits even after a cancel, so the partial graph is kept.
		ig.commit();
		return cancelled;
	}

	private static boolean isExcluded(Value v, Set<String> excludedIds) {
		return excludedIds != null && excludedIds.contains(v.id());
	}

	private static Node addNode(ImpactGraph ig, Value v, boolean asStartNode) {
		Node n = ig.addNode(v, asStartNode);
		ig.registerWithKey(v.getContextId(), n.getId());
		return n;
	}

	private static Map<String, Object> linkInfo(String label, boolean forward) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("label", label);
		if (Impact.ACTUAL_PARAMETER.equals(label))
			info.put("programCallDirection", forward ? "forward" : "backward");
		return info;
	}

	/**
	 * @return the node of the program that holds a variable, added when the graph has none yet;
	 *         any other node owns itself
	 */
	private static long owner(ImpactGraph ig, NodeExpander expander, long nodeId) {
		Value v = ig.getNode(nodeId).value();
		if (!Impact.VERTEX_VARIABLE.equals(v.getVertexClass()))
			return nodeId;
		// The program is looked up by the record id kept in the variable's context.
		String programRid = v.getContext("prog_vertex_id");
		Long program = ig.getWithKey(programRid);
		if (program == null)
			program = addNode(ig, expander.value(programRid), false).getId();
		return program;
	}
}
