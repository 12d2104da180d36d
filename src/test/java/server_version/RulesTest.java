/*
 * Calls the static helpers of the analysis directly, with the tables from the data folder. The
 * setup reads the codon table once, and the symbol table twice (for nucleotides and for
 * reverse-complement symbols), into static maps. All tests share these maps only for reading. Most
 * cases are small hand-made inputs whose expected values can be worked out by hand. One test
 * writes a file into the working directory and deletes it before and after.
 */
package server_version;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import suffixtree.Suffixtree;

/** The rules the analysis rests on, with the shipped symbol and codon tables. */
public class RulesTest {

	/**
	 * Codon to amino-acid letter, from column 1 of the codon table, which has no header line.
	 */
	static HashMap<String, String> triplet2aa;
	/**
	 * Symbol to the nucleotides it stands for, from column 1 of the symbol table after its header
	 * line.
	 */
	static HashMap<Character, char[]> symbol2Nuc = new HashMap<>();
	/**
	 * Symbol to its complement symbol, from column 3 of the same table.
	 */
	static HashMap<Character, Character> symbol2RC = new HashMap<>();

	@BeforeClass
	public static void readTables() throws Exception {
		triplet2aa = TestGenomes.table(TestGenomes.CODONS, false, 1);
		TestGenomes.table(TestGenomes.SYMBOLS, true, 1).forEach((s, nuc) -> symbol2Nuc.put(s.charAt(0), nuc.toCharArray()));
		TestGenomes.table(TestGenomes.SYMBOLS, true, 3).forEach((s, rc) -> symbol2RC.put(s.charAt(0), rc.charAt(0)));
	}

	@Test
	public void isCDSNeedsStartStopFrameAndNoInnerStop() {
		// ATG start, TAA stop, 12 bases.
		assertTrue(MotifSetAnalysisComplementBatchServer.isCDS("ATGAAACCCTAA", triplet2aa));
		// GTG is also accepted as a start.
		assertTrue(MotifSetAnalysisComplementBatchServer.isCDS("GTGAAATGA", triplet2aa));
		// An N inside a codon makes it no CDS.
		assertFalse(MotifSetAnalysisComplementBatchServer.isCDS("ATGAANCCCTAA", triplet2aa));
		// 11 bases is no whole number of codons.
		assertFalse(MotifSetAnalysisComplementBatchServer.isCDS("ATGAAACCTAA", triplet2aa));
		// No start codon.
		assertFalse(MotifSetAnalysisComplementBatchServer.isCDS("AAAAAACCCTAA", triplet2aa));
		// No stop codon at the end.
		assertFalse(MotifSetAnalysisComplementBatchServer.isCDS("ATGAAACCCTAC", triplet2aa));
		// TAG in frame before the final stop.
		assertFalse(MotifSetAnalysisComplementBatchServer.isCDS("ATGTAGCCCTAA", triplet2aa));
	}

	@Test
	public void reverseComplementAndTranslate() {
		// Reversed, GATCRYN reads NYRCTAG. Complementing each symbol through the table, with R and
		// Y swapping and N staying N, gives NRYGATC.
		assertEquals("NRYGATC", MotifSetAnalysisComplementBatchServer.reverseComplement("GATCRYN", symbol2RC));
		try {
			// A symbol missing from the table must throw, with the symbol quoted in the message.
			MotifSetAnalysisComplementBatchServer.reverseComplement("GAXC", symbol2RC);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("'X'"));
		}
		// 11 bases give three codons, ATG AAA TAA, so the last two bases are dropped and the stop
		// shows as '*'.
		assertEquals("MK*", MotifSetAnalysisComplementBatchServer.translate("ATGAAATAAGC", triplet2aa));
	}

	@Test
	public void motifCodingSequenceCoversAllThreeFrames() {
		for (String motif : new String[]{"GAT", "GATC", "GAGGA"}) {
			HashMap<String, HashMap<Double, Double>[]> posProb = new HashMap<>();
			HashMap<String, HashMap<String, HashSet<Double>[]>> seqPos = new HashMap<>();
			HashMap<String, HashSet<String>[]> pep = MotifSetAnalysisComplementBatchServer.motifCodingSequence(new String[]{motif}, symbol2Nuc,
					triplet2aa, posProb, seqPos, symbol2RC);
			for (int frame = 0; frame < 3; frame++) {
				// Puts the motif in each reading frame by adding 0, 1 or 2 leading A's. It then
				// pads with A's to a multiple of three: GATC in frame 1 becomes AGATC, then
				// AGATCA.
				String padded = "AA".substring(0, frame) + motif;
				padded += "AA".substring(0, (3 - padded.length() % 3) % 3);
				String rc = TestGenomes.reverseComplement(padded);
				assertTrue(motif + frame, pep.get(MotifSetAnalysisComplementBatchServer.translate(padded, triplet2aa))[0].contains(padded));
				assertTrue(motif + frame, pep.get(MotifSetAnalysisComplementBatchServer.translate(rc, triplet2aa))[1].contains(rc));
				double centre = (motif.length() - 1) / 2.0 + frame;
				assertTrue(motif + frame, seqPos.get(padded).get(motif)[0].contains(centre));
				// On the reverse strand the centre is mirrored. For AGATCA the centre is (4 − 1)/2
				// + 1 = 2.5, and it maps to 6 − 1 − 2.5 = 2.5.
				assertTrue(motif + frame, seqPos.get(rc).get(motif)[1].contains(padded.length() - 1 - centre));
			}
			// Each strand's position distribution that is not empty must sum to 1.
			for (HashMap<Double, Double>[] distr : posProb.values())
				for (HashMap<Double, Double> strand : distr)
					if (!strand.isEmpty())
						assertEquals(1, strand.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-9);
		}
	}

	@Test
	public void motifConfidenceIsANormalApproximation() {
		// Four probabilities of 0.5 with 3 hits give index 2 equal to 1.0. This fits (3 − 2)/√1,
		// with mean 4 × 0.5 = 2 and variance 4 × 0.25 = 1.
		assertEquals(1.0, MotifSetAnalysisComplementBatchServer.computeMotifConfidence(3, new double[]{0.5, 0.5, 0.5, 0.5}, 0)[2], 1e-12);
		// No hits and zero probabilities give NaN at index 2, not a number.
		assertTrue(Double.isNaN(MotifSetAnalysisComplementBatchServer.computeMotifConfidence(0, new double[]{0, 0}, 0)[2]));
	}

	/**
	 * Counts occurrences at every start, so overlaps count: "GG" in "GGG" is 2.
	 */
	static int occurrences(String seq, String word) {
		int n = 0;
		for (int i = 0; i + word.length() <= seq.length(); i++)
			if (seq.startsWith(word, i))
				n++;
		return n;
	}

	@Test
	public void markovEstimateDividesByTheOverlapWords() {
		String seq = "GATCGATTACAGGATCCATTGACGATCAAGT";
		int n = seq.length();
		Suffixtree tree = new Suffixtree(seq);
		// The first-order estimate multiplies the overlapping 2-mer frequencies, GA, AT and TC
		// over n − 1. It then divides by the frequencies of the inner bases A and T, also taken
		// over n − 1.
		double first = occurrences(seq, "GA") * occurrences(seq, "AT") * occurrences(seq, "TC") / Math.pow(n - 1, 3)
				/ (occurrences(seq, "A") * occurrences(seq, "T") / Math.pow(n - 1, 2));
		assertEquals(first, MotifSetAnalysisComplementBatchServer.computeProbMarkov("GATC", tree, 1, n), 1e-12);
		// The zeroth order is the product of the four single-base frequencies over n.
		double zeroth = occurrences(seq, "G") * occurrences(seq, "A") * occurrences(seq, "T") * occurrences(seq, "C") / Math.pow(n, 4);
		assertEquals(zeroth, MotifSetAnalysisComplementBatchServer.computeProbMarkov("GATC", tree, 0, n), 1e-12);
	}

	@Test
	public void distanceConfidenceWritesItsDistancesIntoTheWorkingFolder() throws Exception {
		// A relative path: the method writes dists.txt into the current working directory, so the
		// test deletes it before and after.
		File dists = new File("dists.txt");
		dists.delete();
		try {
			double[] random = new Random(1).doubles(1000).toArray();
			// The seeded stream is reproducible. Its first draw is forced to 1.
			random[0] = 1;
			int[] potMotifPos = new int[20];
			double[] potMotifProb = new double[20];
			for (int i = 0; i < 20; i++) {
				potMotifPos[i] = 5 * i;
				potMotifProb[i] = 1;
			}
			double fraction = MotifSetAnalysisComplementBatchServer.computeMotifDistanceConfidence(new int[]{80, 5, 50, 20}, potMotifPos,
					potMotifProb, random, null, null, null, 0, 100, "geneX");
			assertTrue(fraction >= 0 && fraction <= 1);
			List<String> lines = Files.readAllLines(dists.toPath());
			// The first line holds the gene name and the real positions in ascending order, even
			// though they are given as 80, 5, 50, 20.
			assertEquals("real pos\tgeneX\t5\t20\t50\t80", lines.get(0));
			assertTrue(lines.get(lines.size() - 1).startsWith("rand dist2\t"));
		} finally {
			dists.delete();
		}
	}

	@Test
	public void motifConfidenceWindowWrapsAcrossTheGenomeEnd() {
		// Ten windows in a ring. The values 2 with probabilities 0.5 and 0.5 give (2 − 1)/√0.5 =
		// √2. The expected result puts that on windows 8, 9, 0 and 1, across the end of the ring,
		// and NaN on every other window.
		double[] z = MotifSetAnalysisComplementBatchServer.computeMotifConfidenceWindow(new int[]{2, 0}, new double[][]{{0.5, 0.5}, {0.5}},
				new int[][]{{8, 1}, {4, 4}}, new int[]{0}, 10);
		for (int window : new int[]{8, 9, 0, 1})
			assertEquals(Math.sqrt(2), z[window], 1e-12);
		for (int window = 2; window < 8; window++)
			assertTrue(Double.isNaN(z[window]));
	}

	/**
	 * The timeout makes a label arrangement that never settles fail instead of hanging the build.
	 */
	@Test(timeout = 60000)
	public void ringLabelsAloneOrCloseTogetherAreArranged() {
		assertArrayEquals(new double[]{0.3}, AnalyseMotifThreadComplementServer.arrangePositionsOnRing(new double[]{0.3}, new String[]{"x"}, 3000, 50), 0);
		double[] spread = AnalyseMotifThreadComplementServer.arrangePositionsOnRing(new double[]{0.300, 0.301, 0.302}, new String[]{"a", "b", "c"}, 3000, 50);
		assertEquals(0.301, spread[1], 1e-9);
		assertTrue(spread[0] < 0.300 && spread[2] > 0.302);
		// The outer labels move out by equal steps, while the middle one keeps its place.
		assertEquals(spread[1] - spread[0], spread[2] - spread[1], 1e-9);
	}
}
