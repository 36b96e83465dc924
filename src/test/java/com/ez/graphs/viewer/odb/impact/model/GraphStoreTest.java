/*
 * Checks the stores behind ImpactGraph. A DiskGraph reopened from its file must keep its nodes,
 * values, links and id counter, and it must write label lines only for resources. It must also
 * reuse a level-1 link whose info matches. MemGraph and DiskGraph must both select links by level
 * mask.
 */
package com.ez.graphs.viewer.odb.impact.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.ez.graphs.viewer.odb.impact.model.disk.DiskGraph;
import com.ez.graphs.viewer.odb.impact.model.mem.MemGraph;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void diskGraphReopensWithItsNodesLinksAndIds() throws Exception {
		File file = tmp.newFile("g.db");
		// false starts a new graph in the file and the null writer prints no labels; the reopen
		// below passes true.
		DiskGraph g = new DiskGraph(false, file, null);
		VertexValue v = new VertexValue("WS-TAX", "#15:1", -1, "Variable");
		v.addContext(Impact.PROGRAM_NAME, "PAYROLL");
		long a = g.addNode(v, true).getId();
		long b = g.addNode(new VertexValue("NET", "#25:0", 1, "SQLFieldProxy"), false).getId();
		long l = g.addEdge(a, b, Collections.<String, Object>singletonMap("label", "DataFlow")).getId();
		g.close();

		// true opens the stored graph instead of starting a new one, so each assertion below
		// checks something read back from the file.
		g = new DiskGraph(true, file, null);
		Node start = g.getStartNodes().get(0);
		assertEquals(a, start.getId());
		assertEquals("WS-TAX", start.value().getVertexName());
		assertEquals("PAYROLL", start.value().getContext(Impact.PROGRAM_NAME));
		assertEquals(Arrays.asList(l), start.out());
		assertEquals(Arrays.asList(l), g.getNode(b).in());
		// Nodes can also be found by the id of their value.
		assertEquals("#25:0", g.getNode("#25:0").get(0).value().id());
		assertEquals("DataFlow", g.getLink(l).info("label"));
		assertEquals(b, g.getLink(l).to());
		// Ids go on from b+1 after the reopen, so the counter is stored and not restarted at 0.
		assertEquals(b + 1, g.addNode(new VertexValue("X", "#1:1", -1, "Variable"), false).getId());
		g.close();
	}

	@Test
	public void diskGraphWritesLabelsOfResourcesOnly() throws Exception {
		StringWriter out = new StringWriter();
		DiskGraph g = new DiskGraph(false, tmp.newFile("g.db"), new PrintWriter(out, true));
		VertexValue field = new VertexValue("NET", "#25:0", 1, "SQLFieldProxy");
		field.addContext(Impact.SQL_TABLE_NAME, "PAYTAB");
		g.addNode(field, true);
		// A Variable is not a resource, so it writes no line.
		g.addNode(new VertexValue("WS-NET", "#15:2", -1, "Variable"), false);
		g.addNode(new VertexValue("PAY.REPORT", "#30:0", 1, "DSName"), false);
		g.close();
		// Labels come from Utils.getImpactLabel, and an SQL field also shows its table, as in SQL
		// Field:PAYTAB:NET.
		assertEquals("SQL Field:PAYTAB:NET\nDataset:PAY.REPORT\n", out.toString().replace("\r", ""));
	}

	@Test
	public void diskGraphReusesLevelOneLinkWithInfo() throws Exception {
		DiskGraph g = new DiskGraph(false, tmp.newFile("g.db"), null);
		long a = g.addNode(new VertexValue("A", "#1:0", -1, "Variable"), true).getId();
		long b = g.addNode(new VertexValue("B", "#1:1", -1, "Variable"), false).getId();
		long first = g.addEdge(1, a, b, Collections.<String, Object>singletonMap("label", "DataFlow")).getId();
		assertEquals(first, g.addEdge(1, a, b, Collections.<String, Object>singletonMap("label", "DataFlow")).getId());
		// Different info gives a new link, and the same info again gives that link back.
		long call = g.addEdge(1, a, b, Collections.<String, Object>singletonMap("programCallDirection", "forward")).getId();
		assertNotEquals(first, call);
		assertEquals(call, g.addEdge(1, a, b, Collections.<String, Object>singletonMap("programCallDirection", "forward")).getId());
		g.close();
	}

	@Test
	public void levelMasksSelectEveryMatchingLevel() throws Exception {
		for (ImpactGraph g : new ImpactGraph[] { new MemGraph(), new DiskGraph(false, tmp.newFile("g.db"), null) }) {
			long a = g.addNode(new VertexValue("A", "#1:0", -1, "Program"), true).getId();
			long b = g.addNode(new VertexValue("B", "#1:1", -1, "Program"), false).getId();
			// Levels 1 and 2 are bits 1 and 2, so mask 3 selects both links and mask 2 only the
			// second.
			long l1 = g.addEdge(1, a, b).getId();
			long l2 = g.addEdge(2, a, b).getId();
			assertEquals(new HashSet<Long>(Arrays.asList(l1, l2)), new HashSet<Long>(g.getNode(a).out(3)));
			assertEquals(new HashSet<Long>(Arrays.asList(l1, l2)), new HashSet<Long>(g.getNode(b).in(3)));
			assertEquals(Arrays.asList(l2), g.getNode(a).out(2));
			try {
				// 3 sets two bits, so it is refused as a link type.
				g.getNode(a).addOut(3, l1);
				fail("a level that is not a power of 2 must be refused");
			} catch (IllegalArgumentException expected) {
			}
			g.close();
		}
	}
}
