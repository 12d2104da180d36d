/*
 * Checks that the origin and terminus come from the entry files only for genomes listed there, and
 * that any other genome gets its own prediction from its sequence. Genome A is listed and its
 * entries must be copied unchanged. Genome B is unlisted and has a built-in strand skew. Its
 * predicted origin and terminus must each land within 5000 bp of where that skew flips.
 */
package server_version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OriTerPredictionTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void genomeWithoutEntriesGetsItsOwnGcSkewPrediction() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		TestGenomes.writeGenome(in, "genomeA", 30000, 20, 400, -1, -1, 1, false);
		// Bases in [100000, 250000) are purine with probability 0.58, so G is drawn with 0.29 and
		// C with 0.21. Elsewhere the two are swapped, so the GC skew changes sign at 100000 and
		// 250000. Gaps of 3000 to 6000 bases keep most of that skew between the genes.
		TestGenomes.writeGenome(in, "genomeB", 300000, 3000, 6000, 100000, 250000, 4, false);
		Files.writeString(new File(in, "oris.txt").toPath(), "genomeA\t5000\n");
		Files.writeString(new File(in, "ters.txt").toPath(), "genomeA\t20000\n");
		File motifs = tmp.newFile("motifs.txt");
		Files.writeString(motifs.toPath(), "GATC\n");
		TestGenomes.Result run = TestGenomes.analyse(in, motifs, out, "-n", "1");
		assertEquals(run.output(), 0, run.exit());
		assertEquals(List.of("5000\t20000"), TestGenomes.lines(out, "oriTer_genomeA.txt"));
		String[] oriTer = TestGenomes.lines(out, "oriTer_genomeB.txt").get(0).split("\t");
		// Origin first, then terminus. Each is allowed 5000 bp either way of its skew boundary.
		assertTrue(oriTer[0], Math.abs(Integer.parseInt(oriTer[0]) - 100000) < 5000);
		assertTrue(oriTer[1], Math.abs(Integer.parseInt(oriTer[1]) - 250000) < 5000);
	}
}
