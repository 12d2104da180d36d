package server_version;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the analysis rests on, with the shipped symbol and codon tables. */
public class RulesTest {

	static HashMap<String, String> triplet2aa;
	static HashMap<Character, char[]> symbol2Nuc = new HashMap<>();
	static HashMap<Character, Character> symbol2RC = new HashMap<>();

	@BeforeClass
	public static void readTables() throws Exception {
		triplet2aa = TestGenomes.table(TestGenomes.CODONS, false, 1);
		TestGenomes.table(TestGenomes.SYMBOLS, true, 1).forEach((s, nuc) -> symbol2Nuc.put(s.charAt(0), nuc.toCharArray()));
		TestGenomes.table(TestGenomes.SYMBOLS, true, 3).forEach((s, rc) -> symbol2RC.put(s.charAt(0), rc.charAt(0)));
	}

	@Test
	public void isCDSNeedsStartStopFrameAndNoInnerStop() {
		assertTrue(MotifSetAnalysisComplementBatchServer.isCDS("ATGAAACCCTAA", triplet2aa));
		assertTrue(MotifSetAnalysisComplementBatchServer.isCDS("GTGAAATGA", triplet2aa));
		assertFalse(MotifSetAnalysisComplementBatchServer.isCDS("ATGAANCCCTAA", triplet2aa));
		assertFalse(MotifSetAnalysisComplementBatchServer.isCDS("ATGAAACCTAA", triplet2aa));
		assertFalse(MotifSetAnalysisComplementBatchServer.isCDS("AAAAAACCCTAA", triplet2aa));
		assertFalse(MotifSetAnalysisComplementBatchServer.isCDS("ATGAAACCCTAC", triplet2aa));
		assertFalse(MotifSetAnalysisComplementBatchServer.isCDS("ATGTAGCCCTAA", triplet2aa));
	}

	@Test
	public void reverseComplementAndTranslate() {
		assertEquals("NRYGATC", MotifSetAnalysisComplementBatchServer.reverseComplement("GATCRYN", symbol2RC));
		try {
			MotifSetAnalysisComplementBatchServer.reverseComplement("GAXC", symbol2RC);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("'X'"));
		}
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
				String padded = "AA".substring(0, frame) + motif;
				padded += "AA".substring(0, (3 - padded.length() % 3) % 3);
				String rc = TestGenomes.reverseComplement(padded);
				assertTrue(motif + frame, pep.get(MotifSetAnalysisComplementBatchServer.translate(padded, triplet2aa))[0].contains(padded));
				assertTrue(motif + frame, pep.get(MotifSetAnalysisComplementBatchServer.translate(rc, triplet2aa))[1].contains(rc));
				double centre = (motif.length() - 1) / 2.0 + frame;
				assertTrue(motif + frame, seqPos.get(padded).get(motif)[0].contains(centre));
				assertTrue(motif + frame, seqPos.get(rc).get(motif)[1].contains(padded.length() - 1 - centre));
			}
			for (HashMap<Double, Double>[] distr : posProb.values())
				for (HashMap<Double, Double> strand : distr)
					if (!strand.isEmpty())
						assertEquals(1, strand.values().stream().mapToDouble(Double::doubleValue).sum(), 1e-9);
		}
	}

	@Test
	public void motifConfidenceIsANormalApproximation() {
		assertEquals(1.0, MotifSetAnalysisComplementBatchServer.computeMotifConfidence(3, new double[]{0.5, 0.5, 0.5, 0.5}, 0)[2], 1e-12);
		assertTrue(Double.isNaN(MotifSetAnalysisComplementBatchServer.computeMotifConfidence(0, new double[]{0, 0}, 0)[2]));
	}

	@Test
	public void motifConfidenceWindowWrapsAcrossTheGenomeEnd() {
		double[] z = MotifSetAnalysisComplementBatchServer.computeMotifConfidenceWindow(new int[]{2, 0}, new double[][]{{0.5, 0.5}, {0.5}},
				new int[][]{{8, 1}, {4, 4}}, new int[]{0}, 10);
		for (int window : new int[]{8, 9, 0, 1})
			assertEquals(Math.sqrt(2), z[window], 1e-12);
		for (int window = 2; window < 8; window++)
			assertTrue(Double.isNaN(z[window]));
	}

	@Test(timeout = 60000)
	public void ringLabelsAloneOrCloseTogetherAreArranged() {
		assertArrayEquals(new double[]{0.3}, AnalyseMotifThreadComplementServer.arrangePositionsOnRing(new double[]{0.3}, new String[]{"x"}, 3000, 50), 0);
		double[] spread = AnalyseMotifThreadComplementServer.arrangePositionsOnRing(new double[]{0.300, 0.301, 0.302}, new String[]{"a", "b", "c"}, 3000, 50);
		assertEquals(0.301, spread[1], 1e-9);
		assertTrue(spread[0] < 0.300 && spread[2] > 0.302);
		assertEquals(spread[1] - spread[0], spread[2] - spread[1], 1e-9);
	}
}
