/*
 * Tests the suffix tree, trie and index sort on inputs small enough to check by hand. Each test
 * builds its own structure, so nothing is shared. Positions come back in no fixed order and are
 * sorted before they are compared.
 */
package suffixtree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import accessories.Sort;

public class LibraryTest {

	/**
	 * Sorts in place and returns the same array. It is never called with null, since Arrays.sort
	 * would throw.
	 */
	static int[] sorted(int[] values) {
		Arrays.sort(values);
		return values;
	}

	@Test
	public void suffixtreeFindsExactPositionsAndCounts() {
		Suffixtree tree = new Suffixtree("gagtgag");
		assertArrayEquals(new int[]{0, 4}, sorted(tree.getPositions("gag")));
		assertEquals(2, tree.count("gag"));
		// In "gagtgag", g sits at 0, 2, 4 and 6.
		assertEquals(4, tree.count("g"));
		assertNull(tree.getPositions("gat"));
		assertEquals(0, tree.count("tt"));
	}

	@Test
	public void suffixtreeFindsDegenerateAndBestFitPositions() {
		Suffixtree tree = new Suffixtree("gagtgag");
		// Each position accepts a set of symbols: gag at 0, gtg at 2, gag at 4.
		assertArrayEquals(new int[]{0, 2, 4}, sorted(tree.getPositionsDegenerate(new char[][]{{'g'}, {'a', 't'}, {'g'}})));
		int[] exact = tree.getBestFitPositions("agt", 2);
		// Entry 0 is the number of mismatches and the rest are positions. The exact hit "agt" at 1
		// gives {0, 1}.
		assertArrayEquals(new int[]{0, 1}, exact);
		int[] fit = tree.getBestFitPositions("gaga", 3);
		// No exact "gaga" exists, so the best fit has one mismatch.
		assertEquals(1, fit[0]);
		assertArrayEquals(new int[]{0, 2, 4}, sorted(Arrays.copyOfRange(fit, 1, fit.length)));
		assertNull(tree.getBestFitPositions("tttt", 1));
	}

	@Test
	public void newickTextRebuildsTheSameTree() throws Exception {
		String sequence = "ACGTTGCAACGTAGGATCCATTGACGATCGGATCAAT";
		Suffixtree tree = new Suffixtree(sequence);
		StringWriter text = new StringWriter();
		BufferedWriter bwr = new BufferedWriter(text);
		tree.writeNewick(bwr);
		bwr.flush();
		assertEquals(tree.toNewick(), text.toString());
		Suffixtree read = new Suffixtree(text.toString(), sequence);
		for (String query : new String[]{"GATC", "A", "CGT", "AAT", "TTT"}) {
			assertEquals(query, tree.count(query), read.count(query));
			int[] positions = tree.getPositions(query);
			// Absent queries such as TTT return null from both trees. The null check keeps sorted
			// from receiving null.
			assertArrayEquals(query, positions == null ? null : sorted(positions), positions == null ? null : sorted(read.getPositions(query)));
		}
		assertEquals(tree.toString(), read.toString());
	}

	@Test
	public void trieFindsValuesForSymbolSets() {
		Trie<String> trie = new Trie<>(new char[][]{"AAA".toCharArray(), "AAC".toCharArray(), "GAT".toCharArray()}, new String[]{"K", "N", "D"},
				new char[]{'A', 'C', 'G', 'T'});
		// The symbol sets allow AAA, AAC and AAG. Only the first two are keys, so their values
		// come back in key order.
		assertEquals(List.of("K", "N"), trie.findValues(new char[][]{{'A'}, {'A'}, {'A', 'C', 'G'}}));
		assertEquals(List.of("D"), trie.findValues(new char[][]{{'A', 'G'}, {'A'}, {'T'}}));
	}

	@Test
	public void sortReturnsTheIndexPermutation() {
		// The result lists indices in ascending order of value: 1.5 sits at index 1, 2.5 at index
		// 2 and 3.5 at index 0.
		assertArrayEquals(new int[]{1, 2, 0}, Sort.mergesort(new double[]{3.5, 1.5, 2.5}, 3));
		assertArrayEquals(new int[]{1, 3, 2, 0}, Sort.mergesort(new int[]{9, 1, 5, 2}, 4));
		assertArrayEquals(new int[]{2, 0, 1}, Sort.mergesort(new String[]{"b", "c", "a"}, 3));
	}
}
