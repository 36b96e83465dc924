/*
 * Reads a properties file named by the first argument, turns its comma-separated lists into start
 * names, record ids keyed by name and variable ids, and loads an optional JSON exclusion map. It
 * then opens the OrientDB graph, runs one Impact.doImpact into a MemGraph or, when impact.output
 * is set, a DiskGraph at that path, and prints the statistics. The finally block closes the impact
 * graph and then shuts the database down, even when the analysis throws.
 */
package com.ez.graphs.viewer.odb.impact;

import com.ez.graphs.viewer.odb.impact.model.Impact;
import com.ez.graphs.viewer.odb.impact.model.ImpactGraph;
import com.ez.graphs.viewer.odb.impact.model.NodeExpander;
import com.ez.graphs.viewer.odb.impact.model.disk.DiskGraph;
import com.ez.graphs.viewer.odb.impact.model.mem.MemGraph;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tinkerpop.blueprints.impls.orient.OrientGraphNoTx;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Runs one impact analysis as a properties file sets it: <code>ImpactMain config.properties</code>.
 * The impact graph is kept in a MapDB file when impact.output is set, in memory otherwise; its
 * nodes and statistics are printed to standard output.
 */
public class ImpactMain {

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			p.load(in);
		}
		// A missing key or any text but true, in any case, gives false, so backward is the
		// default.
		boolean forward = Boolean.parseBoolean(p.getProperty("impact.direction.forward"));
		List<String> names = split(p.getProperty("impact.resource.name"));
		Map<String, String> rids = null;
		if (p.getProperty("impact.resource.rid") != null) {
			rids = new HashMap<String, String>();
			List<String> ridList = split(p.getProperty("impact.resource.rid"));
			// The i-th rid is keyed by the i-th name, so both lists must share one order and the
			// rid list may not be longer than the name list.
			for (int i = 0; i < ridList.size(); i++)
				rids.put(names.get(i), ridList.get(i));
		}
		List<Integer> varIds = null;
		if (p.getProperty("impact.variable.ids") != null) {
			varIds = new ArrayList<Integer>();
			// Each id is trimmed, so "10, 20" works, but an empty field makes Integer.valueOf
			// throw NumberFormatException.
			for (String id : split(p.getProperty("impact.variable.ids")))
				varIds.add(Integer.valueOf(id.trim()));
		}
		HashMap<String, List<?>> exclude = null;
		if (p.getProperty("impact.exclude") != null)
			exclude = new ObjectMapper().readValue(new File(p.getProperty("impact.exclude")),
					new TypeReference<HashMap<String, List<?>>>() {});
		// The same location also goes to doImpact, which writes its metadata file in the folder
		// beside it, as ImpactMainTest checks.
		File location = p.getProperty("impact.output") == null ? null : new File(p.getProperty("impact.output"));

		OrientGraphNoTx graph = new OrientGraphNoTx(p.getProperty("impact.db"), p.getProperty("impact.db.user"),
				p.getProperty("impact.db.password"));
		// Auto-flush makes each println reach standard output at once.
		PrintWriter out = new PrintWriter(System.out, true);
		ImpactGraph ig = location == null ? new MemGraph() : new DiskGraph(false, location, out);
		try {
			new Impact(graph, out).doImpact(ig, new NodeExpander(graph, forward), forward,
					Integer.parseInt(p.getProperty("impact.max.level")), p.getProperty("impact.resource.type"), names,
					p.getProperty("impact.program"), varIds, rids, Boolean.parseBoolean(p.getProperty("impact.prg.ds.level")),
					location, exclude, null, new NullProgressMonitor());
			out.println(ig.printStatistics());
		} finally {
			ig.close();
			graph.shutdown();
		}
	}

	private static List<String> split(String value) {
		// Limit -1 keeps empty fields: "A,,B" gives three names, and "A," gives two, the last one
		// empty.
		return value == null ? null : Arrays.asList(value.split(",", -1));
	}
}
