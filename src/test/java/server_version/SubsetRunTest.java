/*
 * Checks a batch run restricted to a gene list, covering the extra test line, the rows kept in the
 * single-gene table, the rings, and where the origin and terminus come from. Two genomes are
 * generated, and only genome A has origin and terminus entries. The one run in the setup is shared
 * by all three tests through static fields.
 */
package server_version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One run with a gene list (-l), the origin hidden (-so 0) and -ori/-ter for a genome without entries. */
public class SubsetRunTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared output folder of the single run, read by every test.
	 */
	static File out;
	static TestGenomes.Result run;

	@BeforeClass
	public static void analyseGeneSubset() throws Exception {
		File in = tmp.newFolder("in");
		out = tmp.newFolder("out");
		TestGenomes.writeGenome(in, "genomeA", 30000, 20, 400, -1, -1, 1, false);
		TestGenomes.writeGenome(in, "genomeC", 20000, 20, 400, -1, -1, 3, false);
		Files.writeString(new File(in, "oris.txt").toPath(), "genomeA\t5000\n");
		Files.writeString(new File(in, "ters.txt").toPath(), "genomeA\t20000\n");
		File motifs = tmp.newFile("motifs.txt");
		Files.writeString(motifs.toPath(), "GATC\n");
		File list = tmp.newFile("genes.txt");
		Files.writeString(list.toPath(), "gen1\nPROT_3\nunknown\n");
		// -ori and -ter are given for every genome, but only the unlisted genome C is expected to
		// use them, as the last test checks.
		run = TestGenomes.analyse(in, motifs, out, "-l", list.getPath(), "-so", "0", "-ori", "3000", "-ter", "16000", "-n", "2");
	}

	@Test
	public void testsAndListsOnlyTheGivenGenes() throws Exception {
		assertEquals(run.output(), 0, run.exit());
		for (String genome : new String[]{"genomeA", "genomeC"}) {
			List<String> global = TestGenomes.lines(out, "global_data_" + genome + ".txt");
			// Four tests of the single motif GATC plus the subset test as the fifth line.
			assertEquals(5, global.size());
			String[] subset = global.get(4).split("\t");
			assertEquals("subset bias", subset[1]);
			Double.parseDouble(subset[2]);
			List<String> single = TestGenomes.lines(out, "motif_data_single_genes_" + genome + "_GATC.txt");
			assertEquals(3, single.size());
			// The list matches gen1 by gene name and PROT_3 by CDS name. "unknown" matches
			// nothing, so the table keeps a header and two rows. Eleven characters cover "PROT_k",
			// a tab and "genk".
			assertEquals("PROT_1\tgen1", single.get(1).substring(0, 11));
			assertEquals("PROT_3\tgen3", single.get(2).substring(0, 11));
		}
	}

	@Test
	public void drawsRingsWithTheOriginHidden() throws Exception {
		assertEquals(run.output(), 0, run.exit());
		for (String genome : new String[]{"genomeA", "genomeC"})
			for (String ring : new String[]{"", "_annotated"})
				assertNotNull(ImageIO.read(new File(out, "chromosomal_distribution_motif_" + genome + "_GATC_all" + ring + ".png")));
	}

	@Test
	public void entriesReplaceTheOriginAndTerminusOptions() throws Exception {
		// Genome A's entries win over -ori 3000 and -ter 16000.
		assertEquals(List.of("5000\t20000"), TestGenomes.lines(out, "oriTer_genomeA.txt"));
		assertEquals(List.of("3000\t16000"), TestGenomes.lines(out, "oriTer_genomeC.txt"));
	}
}
