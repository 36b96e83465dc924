/*
 * Runs Impact.doImpact over the sample database, loaded once for the class, and compares results
 * as sorted strings: nodes as PROGRAM.NAME or NAME, links as "from -label/direction-> to". The
 * tests cover the forward and backward rules and maxLevel, the start values of each resource type,
 * and refused input. They also cover exclusions, the level-2 links between owning programs and
 * resources, cancellation, and the headers and metadata a run writes.
 */
package com.ez.graphs.viewer.odb.impact.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ez.graphs.viewer.odb.impact.model.disk.DiskGraph;
import com.ez.graphs.viewer.odb.impact.model.mem.MemGraph;
import com.orientechnologies.orient.core.command.script.OCommandScript;
import com.tinkerpop.blueprints.impls.orient.OrientGraphNoTx;
import com.tinkerpop.blueprints.impls.orient.OrientVertex;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImpactTest {

	private static OrientGraphNoTx graph;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A database that holds the sample of stubs/sample-db.osql. */
	public static OrientGraphNoTx sample(String url) throws Exception {
		OrientGraphNoTx g = new OrientGraphNoTx(url);
		// The script path is relative to the working directory.
		String script = new String(Files.readAllBytes(Paths.get("stubs/sample-db.osql")));
		// the console takes "--" comments, a script run as a whole does not
		g.command(new OCommandScript("sql", script.replaceAll("(?m)^--.*$", ""))).execute();
		return g;
	}

	@BeforeClass
	public static void loadSample() throws Exception {
		graph = sample("memory:impact-test");
	}

	@AfterClass
	public static void drop() {
		graph.drop();
	}

	/**
	 * The writer's output is discarded and no location is passed, so no metadata is written. A
	 * single resource becomes a one-element list and null stays null, which the refused-input
	 * cases use.
	 */
	private static ImpactGraph impact(ImpactGraph ig, boolean forward, int maxLevel, String type, String resources,
			String program, List<Integer> varIds, Map<String, String> rids, boolean prgAndDS,
			HashMap<String, List<?>> exclude) {
		new Impact(graph, new StringWriter()).doImpact(ig, new NodeExpander(graph, forward), forward, maxLevel, type,
				resources == null ? null : Arrays.asList(resources), program, varIds, rids, prgAndDS, null, exclude,
				null, new NullProgressMonitor());
		return ig;
	}

	private static ImpactGraph impact(boolean forward, int maxLevel, String type, String resource, String program) {
		return impact(new MemGraph(), forward, maxLevel, type, resource, program, null, null, false, null);
	}

	private static String name(Node n) {
		String program = n.value().getContext(Impact.PROGRAM_NAME);
		// A variable of PAYROLL named WS-SALARY gives PAYROLL.WS-SALARY, and a value with no
		// program context gives only its name, such as EMPIN.
		return (program == null ? "" : program + ".") + n.value().getVertexName();
	}

	private static String names(List<Node> nodes) {
		// The TreeSet sorts the names so node order does not matter, and it merges equal names.
		TreeSet<String> ret = new TreeSet<String>();
		for (Node n : nodes)
			ret.add(name(n));
		return ret.toString();
	}

	/** The links of a level as "from -label[/call direction]-> to", and the nodes when level is 0. */
	private static TreeSet<String> graph(ImpactGraph ig, int level) {
		TreeSet<String> ret = new TreeSet<String>();
		// Walks ids 0, 1, 2 and on until one has no node, so it relies on ids starting at 0
		// without gaps.
		for (long id = 0; ig.getNode(id) != null; id++) {
			Node n = ig.getNode(id);
			// Mask 0 sets no level bit, so level 0 lists the nodes and no link.
			if (level == 0)
				ret.add(name(n));
			for (long l : n.out(level)) {
				Link link = ig.getLink(l);
				// Level-2 links carry no info, so they print as "from --> to".
				String label = link.info("label") == null ? "" : (String) link.info("label");
				if (link.info("programCallDirection") != null)
					label += "/" + link.info("programCallDirection");
				ret.add(name(n) + " -" + label + "-> " + name(ig.getNode(link.to())));
			}
		}
		return ret;
	}

	private static Map<String, String> map(String... keyValues) {
		Map<String, String> m = new HashMap<String, String>();
		// Keys and values come in turn, so the count must be even.
		for (int i = 0; i < keyValues.length; i += 2)
			m.put(keyValues[i], keyValues[i + 1]);
		return m;
	}

	@Test
	public void forwardFromVariableFollowsTheRulesUpToMaxLevel() {
		// Runs forward for two steps from WS-SALARY in PAYROLL. LS-TAX is reached in the second
		// step and never expanded. Redefines is followed both ways, so the link back from
		// WS-SALARY-X joins the existing start node instead of adding one.
		ImpactGraph ig = impact(true, 2, Impact.RESOURCE_TYPE_VARIABLE, "WS-SALARY", "PAYROLL");
		assertEquals(new TreeSet<String>(Arrays.asList(
				"PAYROLL.WS-SALARY -ActualParameter/forward-> TAXCALC.LS-AMOUNT",
				"PAYROLL.WS-SALARY -ChildOf-> PAYROLL.WS-EMP",
				"PAYROLL.WS-SALARY -Redefines-> PAYROLL.WS-SALARY-X",
				"PAYROLL.WS-SALARY-X -ChildOf-> PAYROLL.WS-EMP",
				"PAYROLL.WS-SALARY-X -Redefines-> PAYROLL.WS-SALARY",
				"TAXCALC.LS-AMOUNT -DataFlow-> TAXCALC.LS-TAX")), graph(ig, 1));
		assertEquals("[PAYROLL.WS-SALARY]", names(ig.getStartNodes()));
	}

	@Test
	public void backwardFromVariableReachesWhatImpactsIt() {
		// A dataset member given as PAY.PARMLIB(TAXPARM) prints as PAY.PARMLIB|TAXPARM, as the
		// resource-type cases also show.
		ImpactGraph ig = impact(false, 10, Impact.RESOURCE_TYPE_VARIABLE, "WS-NET", "PAYROLL");
		assertEquals("[EMPIN, PAY.MASTER, PAY.PARMLIB|TAXPARM, PAYROLL.EMP-REC, PAYROLL.WS-EMP, PAYROLL.WS-NET, "
				+ "PAYROLL.WS-SALARY, PAYROLL.WS-SALARY-X, PAYROLL.WS-TAX, TAXCALC.LS-AMOUNT, TAXCALC.LS-TAX, "
				+ "TAXCALC.WS-TAX]", graph(ig, 0).toString());
		// Links go from the node expanded to the node reached, so in a backward walk they point
		// against the data flow, and ActualParameter links are marked backward.
		assertTrue(graph(ig, 1).contains("PAYROLL.WS-TAX -ActualParameter/backward-> TAXCALC.LS-TAX"));
		assertTrue(graph(ig, 1).contains("EMPIN -DataFlow-> PAY.MASTER"));
	}

	@Test
	public void eachResourceTypeFindsItsStartValues() {
		// The rid of the first screen found is passed under the name PAYMAP to every case, as the
		// rids map of doImpact.
		Iterable<OrientVertex> screens = new Impact(graph, null).runQuery("select @rid.asString() as r from BMSProxy");
		String screenRid = screens.iterator().next().getProperty("r");
		// Each row gives type, name, program, variable ids and the expected start names. WS-TAX
		// with no program starts in both programs that hold it. With variable id 20 the start is
		// REPORT.RPT-LINE though the name is "any". A field is given as table:field and a dataset
		// member in parentheses.
		Object[][] cases = {
				{ Impact.RESOURCE_TYPE_VARIABLE, "WS-TAX", null, null, "[PAYROLL.WS-TAX, TAXCALC.WS-TAX]" },
				{ Impact.RESOURCE_TYPE_VARIABLE, "any", null, Arrays.asList(20), "[REPORT.RPT-LINE]" },
				{ Impact.RESOURCE_TYPE_TABLE, "PAYTAB", null, null, "[PAYTAB]" },
				{ Impact.RESOURCE_TYPE_FIELD_TABLE, "PAYTAB:NET", null, null, "[NET]" },
				{ Impact.RESOURCE_TYPE_FILE, "EMPFILE", "PAYROLL", null, "[EMPIN]" },
				{ Impact.RESOURCE_TYPE_DATASET, "PAY.PARMLIB(TAXPARM)", null, null, "[PAY.PARMLIB|TAXPARM]" },
				{ Impact.RESOURCE_TYPE_DALFILE, "EMPDAL", null, null, "[EMPDAL]" },
				{ Impact.RESOURCE_TYPE_SCREEN, "PAYMAP", null, null, "[PAYMAP]" },
				{ Impact.RESOURCE_TYPE_COBOLPROGRAM, "200", null, null, "[TAXCALC]" },
				{ Impact.RESOURCE_TYPE_INCLUDE, "PAYREC.cpy", null, null, "[PAYREC.cpy]" } };
		// reached[i] is a node that the graph of the i-th case must hold.
		String[] reached = { "PAYROLL.WS-NET", "REPORT", "NET", "REPORT.RPT-LINE", "PAYROLL.EMP-REC", "TAXCALC.WS-TAX",
				"REPORT.RPT-LINE", "PAYROLL.WS-NET", "PAYROLL", "REPORT" };
		for (int i = 0; i < cases.length; i++) {
			Object[] c = cases[i];
			// Only the screen case runs backward.
			boolean forward = !Impact.RESOURCE_TYPE_SCREEN.equals(c[0]);
			ImpactGraph ig = impact(new MemGraph(), forward, 1, (String) c[0], (String) c[1], (String) c[2],
					(List<Integer>) c[3], Collections.singletonMap("PAYMAP", screenRid), true, null);
			assertEquals(c[0].toString(), c[4], names(ig.getStartNodes()));
			assertTrue(c[0] + " reaches " + reached[i], graph(ig, 0).contains(reached[i]));
		}
	}

	@Test
	public void wrongInputIsRefused() {
		// Refused inputs: an empty table, a field without its colon, a field with an empty table
		// part, a file with no program, a variable with no name and an unknown type.
		String[][] cases = { { Impact.RESOURCE_TYPE_TABLE, "" }, { Impact.RESOURCE_TYPE_FIELD_TABLE, "PAYTAB" },
				{ Impact.RESOURCE_TYPE_FIELD_TABLE, ":NET" }, { Impact.RESOURCE_TYPE_FILE, "EMPFILE" },
				{ Impact.RESOURCE_TYPE_VARIABLE, null }, { "unknown", "X" } };
		for (String[] c : cases) {
			try {
				impact(true, 1, c[0], c[1], null);
				fail(c[0] + " " + c[1] + " must be refused");
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void excludedResourcesGetNoNode() {
		// Each row holds an exclusion category, its entry, and a node present in the full run but
		// gone with the entry. For a variable, the node gone is its forefather when one is given
		// and the variable itself otherwise; an empty program still matches.
		Object[][] cases = {
				{ "dataset", map("dataset", "PAY.REPORT"), "PAY.REPORT" },
				{ "sqlfield", map("sqlfield", "NET", "sqltable", "PAYTAB"), "NET" },
				{ "bmsproxy", map("bmsproxy", "PAYMAP", "mapset", "PAYSET"), "PAYMAP" },
				{ "variable", map("program", "PAYROLL", "variable", "WS-SALARY", "forefather", "WS-EMP"), "PAYROLL.WS-EMP" },
				{ "variable", map("program", "PAYROLL", "variable", "WS-TAX", "forefather", ""), "PAYROLL.WS-TAX" },
				{ "variable", map("program", "", "variable", "WS-SALARY-X", "forefather", "WS-EMP"), "PAYROLL.WS-EMP" },
				{ "variable", map("program", "", "variable", "LS-TAX", "forefather", ""), "TAXCALC.LS-TAX" } };
		// The full run proves that each checked node is reached at all, so its absence below comes
		// from the exclusion.
		TreeSet<String> all = graph(impact(true, 10, Impact.RESOURCE_TYPE_DATASET, "PAY.MASTER", null), 0);
		for (Object[] c : cases) {
			HashMap<String, List<?>> exclude = new HashMap<String, List<?>>();
			// Each category maps to a list of entry maps, the shape the JSON exclusion file also
			// holds.
			exclude.put((String) c[0], new ArrayList<Object>(Arrays.asList(c[1])));
			ImpactGraph ig = impact(new MemGraph(), true, 10, Impact.RESOURCE_TYPE_DATASET, "PAY.MASTER", null, null,
					null, false, exclude);
			assertTrue(all.contains(c[2]));
			assertFalse(c[1] + " is excluded", graph(ig, 0).contains(c[2]));
		}
		HashMap<String, List<?>> exclude = new HashMap<String, List<?>>();
		exclude.put("dalfile", new ArrayList<Object>(Arrays.asList(map("dalfile", "EMPDAL"))));
		// Backward from PAY.REPORT, excluding the DAL file removes EMPDAL while NET is still
		// reached.
		ImpactGraph ig = impact(new MemGraph(), false, 10, Impact.RESOURCE_TYPE_DATASET, "PAY.REPORT", null, null,
				null, false, exclude);
		assertTrue(graph(ig, 0).contains("NET"));
		assertFalse(graph(ig, 0).contains("EMPDAL"));
		// Excluding the start table itself leaves no node: an excluded start value gets no node,
		// so nothing is expanded.
		exclude.put("sqltable", new ArrayList<Object>(Arrays.asList(map("sqltable", "PAYTAB"))));
		ig = impact(new MemGraph(), true, 10, Impact.RESOURCE_TYPE_TABLE, "PAYTAB", null, null, null, false, exclude);
		assertEquals("[]", graph(ig, 0).toString());
	}

	@Test
	public void programAndDatasetLevelJoinsOwners() throws Exception {
		// Level-2 pairs between programs and resources, where each variable end is replaced by its
		// program.
		TreeSet<String> expected = new TreeSet<String>(Arrays.asList("EMPIN -> PAYROLL", "NET -> REPORT",
				"PAY.MASTER -> EMPIN", "PAYROLL -> NET", "PAYROLL -> PAYMAP", "PAYROLL -> TAXCALC",
				"REPORT -> PAY.REPORT", "TAXCALC -> PAYROLL"));
		for (ImpactGraph ig : new ImpactGraph[] { new MemGraph(), new DiskGraph(false, tmp.newFile("g.db"), null) }) {
			impact(ig, true, 10, Impact.RESOURCE_TYPE_DATASET, "PAY.MASTER", null, null, null, true, null);
			TreeSet<String> level2 = new TreeSet<String>();
			// Label-less level-2 links print as "from --> to" and are shortened here to "from ->
			// to".
			for (String l : graph(ig, 2))
				level2.add(l.replace(" --> ", " -> "));
			assertEquals(expected, level2);
			long nodes = 0, links = 0;
			for (; ig.getNode(nodes) != null; nodes++)
				links += ig.getNode(nodes).out(2).size();
			// Equal counts mean no two nodes share a name, so each program got one node though
			// several variables lead to it.
			assertEquals("one node a program", graph(ig, 0).size(), nodes);
			// One link per pair, since a pair already cached gets no second link.
			assertEquals("one link a pair", expected.size(), links);
			ig.close();
		}
	}

	@Test
	public void cancelledBuildKeepsTheStart() {
		// The monitor is cancelled before the run, so the build stops before expanding the first
		// node. Only the start node remains, no level-2 links are added, and doImpact returns
		// true.
		NullProgressMonitor monitor = new NullProgressMonitor();
		monitor.setCanceled(true);
		MemGraph ig = new MemGraph();
		assertTrue(new Impact(graph, new StringWriter()).doImpact(ig, new NodeExpander(graph, true), true, 10,
				Impact.RESOURCE_TYPE_DATASET, Arrays.asList("PAY.MASTER"), null, null, null, true, null, null, null,
				monitor));
		assertEquals("[PAY.MASTER]", graph(ig, 0).toString());
	}

	@Test
	public void writesMetadataAndHeaders() throws Exception {
		File location = new File(tmp.getRoot(), "impact.db");
		StringWriter out = new StringWriter();
		// The DiskGraph gets no writer, but Impact's own writer gets a header line per node, the
		// start first and then the programs reached.
		DiskGraph ig = new DiskGraph(false, location, null);
		assertFalse(new Impact(graph, out).doImpact(ig, new NodeExpander(graph, true), true, 3,
				Impact.RESOURCE_TYPE_INCLUDE, Arrays.asList("PAYREC.cpy"), null, null, null, false, location, null,
				null, new NullProgressMonitor()));
		ig.close();
		assertEquals("PAYREC.cpy(Path)", out.toString().split("\n")[0]);
		assertEquals(new TreeSet<String>(Arrays.asList("PAYREC.cpy(Path)", "PAYROLL(Program)", "REPORT(Program)")),
				new TreeSet<String>(Arrays.asList(out.toString().split("\n"))));
		Properties p = new Properties();
		// The metadata file is written in the folder that holds the location.
		try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), Impact.META_FILE))) {
			p.load(in);
		}
		assertEquals("PAYAPP", p.getProperty("prjName"));
		assertEquals("3", p.getProperty("prjVersion"));
		assertEquals("true", p.getProperty(Impact.META_DIRECTION_FORWARD));
		assertEquals("3", p.getProperty(Impact.META_MAX_LEVEL));
		assertEquals("include", p.getProperty(Impact.META_RESOURCE_TYPE));
		// Resource names are stored under the prefix with an index counted from 0.
		assertEquals("PAYREC.cpy", p.getProperty(Impact.META_RESOURCE_PREFIX + 0));
		// Only the presence of the start date is checked, since its value changes with each run.
		assertTrue(p.containsKey(Impact.META_START_DATE_IMPACT));
	}
}
