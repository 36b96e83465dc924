/*
 * Runs main end to end. The sample is loaded into the in-memory database that the config's
 * impact.db names, and System.out is captured around the call. The printed lines and the metadata
 * file are then checked.
 */
package com.ez.graphs.viewer.odb.impact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ez.graphs.viewer.odb.impact.model.ImpactTest;
import com.tinkerpop.blueprints.impls.orient.OrientGraphNoTx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImpactMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsTheImpactThatTheConfigSets() throws Exception {
		OrientGraphNoTx graph = ImpactTest.sample("memory:impact-main");
		File exclude = tmp.newFile("exclude.json");
		// Excluding EMP-REC in any program stops the walk after EMPIN, which leaves the two nodes
		// and one link counted below.
		Files.write(exclude.toPath(), "{\"variable\":[{\"program\":\"\",\"variable\":\"EMP-REC\",\"forefather\":\"\"}]}".getBytes());
		File config = tmp.newFile("impact.properties");
		Files.write(config.toPath(), Arrays.asList("impact.db=memory:impact-main", "impact.db.user=admin",
				"impact.db.password=admin", "impact.resource.type=dataset", "impact.resource.name=PAY.MASTER",
				"impact.direction.forward=true", "impact.max.level=3", "impact.exclude=" + exclude.getPath(),
				"impact.output=" + new File(tmp.getRoot(), "impact.db").getPath()));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// main wraps System.out when it runs, so the capture must be in place before the call.
		System.setOut(new PrintStream(printed, true));
		try {
			ImpactMain.main(new String[] { config.getPath() });
		} finally {
			System.setOut(stdout);
			graph.drop();
		}
		// The first line is DiskGraph's label for the resource start, then come the node headers,
		// then the statistics; \r is stripped so Windows line ends compare equal.
		assertEquals(Arrays.asList("Dataset:PAY.MASTER", "PAY.MASTER(DSName)", "EMPIN(DDNameProxy)",
				"DiskGraph: nodes.size=2; links.size=1; startNodes.size=1"),
				Arrays.asList(printed.toString().replace("\r", "").split("\n")));
		assertTrue(new File(tmp.getRoot(), "metadata.properties").exists());
	}
}
