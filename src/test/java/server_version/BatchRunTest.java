/*
 * Checks one full batch run over two generated genomes and two motif sets, and how the command
 * line refuses bad arguments. The whole analysis runs once in a child JVM before any test. Its
 * exit code, console log and output folder are kept in static fields that the first test reads.
 * The second test starts its own short runs and reads only their exit codes and logs.
 */
package server_version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BatchRunTest {

	/**
	 * Created once for the class, so the folders made in the setup outlive every test method and
	 * are removed after the last one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File in, out, motifs;
	static int genesA, genesB;
	/**
	 * Result of the single analysis. Both tests read it or the folders, so none of them starts the
	 * full run again.
	 */
	static TestGenomes.Result run;

	@BeforeClass
	public static void analyseTwoGenomes() throws Exception {
		in = tmp.newFolder("in");
		out = tmp.newFolder("out");
		// Genome A uses seed 1, no strand skew (skewFrom -1 gives purine probability 0.5), and
		// gets the extra 31-base BROKEN_1 CDS line. Thirty-one bases is no multiple of three, so
		// that line is no coding sequence.
		genesA = TestGenomes.writeGenome(in, "genomeA", 30000, 20, 400, -1, -1, 1, true);
		genesB = TestGenomes.writeGenome(in, "genomeB", 30000, 20, 400, -1, -1, 2, false);
		// A sequence with no matching .gff. The assertions below expect the log to count only 2
		// valid files and no output name to contain "lone".
		Files.copy(new File(in, "genomeB.fna").toPath(), new File(in, "lone.fna").toPath());
		Files.writeString(new File(in, "oris.txt").toPath(), "genomeA\t5000\ngenomeB\t8000\n");
		Files.writeString(new File(in, "ters.txt").toPath(), "genomeA\t20000\ngenomeB\t23000\n");
		motifs = tmp.newFile("motifs.txt");
		// Two motif sets: GATC alone, and GAGG with CCTCA. In output names the comma becomes an
		// underscore, giving GAGG_CCTCA.
		Files.writeString(motifs.toPath(), "GATC\nGAGG,CCTCA\n");
		run = TestGenomes.analyse(in, motifs, out, "-c", "2", "-wi", "5000", "-n", "3");
	}

	@Test
	public void writesEveryOutputPerGenomeAndMotifSet() throws Exception {
		// The log is the failure message, so a failed run shows its own output.
		assertEquals(run.output(), 0, run.exit());
		for (String genome : new String[]{"genomeA", "genomeB"}) {
			assertEquals(1, TestGenomes.lines(out, "oriTer_" + genome + ".txt").size());
			List<String> global = TestGenomes.lines(out, "global_data_" + genome + ".txt");
			// Two motif sets times four tests gives 8 lines per genome.
			assertEquals(8, global.size());
			for (String set : new String[]{"GATC", "GAGG_CCTCA"}) {
				// Keeps the test name and value (columns 1 and 2) of the lines for this set, in
				// file order.
				List<String> tests = global.stream().filter(l -> l.startsWith(set + "\t")).map(l -> l.split("\t")[1] + "\t" + l.split("\t")[2])
						.collect(Collectors.toList());
				assertEquals(4, tests.size());
				assertTrue(tests.get(0).startsWith("leading/lagging bias\t"));
				assertTrue(tests.get(1).startsWith("coding/template bias\t"));
				assertTrue(tests.get(2).startsWith("oriTer bias\t"));
				assertTrue(tests.get(3).startsWith("replichore bias\t"));
				// The first two tests (leading/lagging and coding/template) are unavailable
				// exactly when the set is GATC, which is its own reverse complement. For
				// GAGG_CCTCA neither line may carry that text.
				for (int i = 0; i < 2; i++)
					assertEquals(set.equals("GATC"), tests.get(i).endsWith("\tnot available: palindromic motif"));
				Double.parseDouble(tests.get(2).split("\t")[1]);

				String suffix = genome + "_" + set;
				assertTrue(TestGenomes.lines(out, "motif_positions_" + suffix + ".txt").size() > 10);
				List<String> single = TestGenomes.lines(out, "motif_data_single_genes_" + suffix + ".txt");
				// One header line plus one line per written gene. The broken CDS must not be
				// counted, which the next line checks.
				assertEquals(1 + (genome.equals("genomeA") ? genesA : genesB), single.size());
				assertTrue(single.stream().noneMatch(l -> l.startsWith("BROKEN_1")));
				assertEquals(4, TestGenomes.lines(out, "motif_data_codon_usage_over_under_represented_" + genome + "_all_" + set + ".txt").size());
				assertFalse(TestGenomes.lines(out, "chromosomal_motif_distribution_" + suffix + ".txt").isEmpty());
				// GATC gets only the "all" ring. The non-palindromic set also gets the four
				// strand-split rings. Each ring is expected both plain and annotated, and each
				// must decode as an image.
				for (String label : set.equals("GATC") ? new String[]{"all"} : new String[]{"all", "leading", "lagging", "coding", "template"})
					for (String ring : new String[]{"", "_annotated"})
						assertNotNull(ImageIO.read(new File(out, "chromosomal_distribution_motif_" + suffix + "_" + label + ring + ".png")));
			}
		}
		assertTrue(run.output().contains("valid files: 2"));
		assertTrue(run.output().contains("Not a valid cds 'BROKEN_1'"));
		// The file name is the message, so a stray output names itself.
		for (String name : out.list())
			assertFalse(name, name.contains("lone"));
	}

	@Test
	public void refusesMissingOutputFolderAndUnknownOption() throws Exception {
		// Started in the input folder without -o. The setup has already run, so the log files made
		// here cannot enter that analysis.
		TestGenomes.Result noOut = TestGenomes.run(in, "-f", in.getPath(), "-m", motifs.getPath());
		assertEquals(1, noOut.exit());
		assertTrue(noOut.output().contains("No output folder specified"));
		// Any unknown option must end with exit 1 and print the usage text, which the next two
		// assertions look for.
		TestGenomes.Result unknown = TestGenomes.run(in, "-f", in.getPath(), "-unknown", "1");
		assertEquals(1, unknown.exit());
		assertTrue(unknown.output(), unknown.output().contains("java -jar target/motif-set-analysis-1.0.jar [options...]"));
		assertTrue(unknown.output().contains("step in bp between neighbouring windows"));
	}
}
