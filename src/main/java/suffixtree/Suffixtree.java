/*
 * Builds a suffix tree over a text recoded as alphabet indices by inserting each suffix from the
 * root, then answers exact, degenerate and mismatch-tolerant substring queries against it. A
 * node's edge is the range start..end of seq. Its subtreeleaves counts the suffixes ending at or
 * below it, and that count sizes the arrays filled by the recursive getPositions helper. With no
 * end marker, a suffix ending inside the tree is kept by flagging a node dummyEnd with its
 * suffixStart. Trees are written as bracketed Newick-style text and read back by the two-string
 * constructor, which needs the same sequence.
 */
package suffixtree;

import java.io.BufferedWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class Suffixtree {
	
	/**
	 * Text as indices into alphabet; edges refer to it by start and end rather than holding
	 * characters.
	 */
	public int[]			seq;
	public char[]			alphabet;
	/**
	 * Maps each character to its index in the sorted alphabet; a character missing from it makes
	 * the Integer unboxing in a lookup throw NullPointerException.
	 */
	HashMap<Character, Integer>	charToIndex;	
	
	public Node				root;
	
	/**
	 * Derives the alphabet from the distinct characters and sorts it, so a symbol's index is its
	 * rank: for "gagtgag" the alphabet is a, g, t and seq becomes 1,0,1,2,1,0,1. The root is its
	 * own parent so toString can print a parent id for it.
	 */
	public Suffixtree(String sequence) {
		HashSet<Character> alphabetTmp = new HashSet<Character>();
		for (int i = 0; i < sequence.length(); i++) {
			alphabetTmp.add(sequence.charAt(i));
		}
		alphabet = new char[alphabetTmp.size()];
		Iterator<Character> iter = alphabetTmp.iterator();
		int index = 0;
		while (iter.hasNext()) {
			alphabet[index++] = iter.next();
		}
		Arrays.sort(alphabet);
		charToIndex = new HashMap<Character, Integer>();
		for (int i = 0; i < alphabet.length; i++) {
			charToIndex.put(alphabet[i], i);
		}
		seq = new int[sequence.length()];
		for (int i = 0; i < seq.length; i++) 
			seq[i] = charToIndex.get(sequence.charAt(i));
		root = new Node(alphabet.length);
		root.parent = root;
		root.id = 0;
		naive();
	}

	/**
	 * Arrays.sort reorders the caller's array in place; every character of the sequence must
	 * appear in it.
	 */
	public Suffixtree(String sequence, char[] alphabet) {
		this.alphabet = alphabet;
		Arrays.sort(alphabet);
		charToIndex = new HashMap<Character, Integer>();
		for (int i = 0; i < alphabet.length; i++) {
			charToIndex.put(alphabet[i], i);
		}
		seq = new int[sequence.length()];
		for (int i = 0; i < seq.length; i++) 
			seq[i] = charToIndex.get(sequence.charAt(i));
		root = new Node(alphabet.length);
		root.parent = root;
		root.id = 0;
		naive();
	}

	/**
	 * Restores a tree written by toNewick or writeNewick instead of building one; seq must match
	 * the original text, because readNewick slots each child by the first symbol of its edge.
	 */
	public Suffixtree(String newick, String sequence) {
		HashSet<Character> alphabetTmp = new HashSet<Character>();
		for (int i = 0; i < sequence.length(); i++) {
			alphabetTmp.add(sequence.charAt(i));
		}
		alphabet = new char[alphabetTmp.size()];
		Iterator<Character> iter = alphabetTmp.iterator();
		int index = 0;
		while (iter.hasNext()) {
			alphabet[index++] = iter.next();
		}
		Arrays.sort(alphabet);
		charToIndex = new HashMap<Character, Integer>();
		for (int i = 0; i < alphabet.length; i++) {
			charToIndex.put(alphabet[i], i);
		}
		seq = new int[sequence.length()];
		for (int i = 0; i < seq.length; i++) 
			seq[i] = charToIndex.get(sequence.charAt(i));
		readNewick(newick);
	}

	/**
	 * Inserts suffixes 0, 1, 2 and so on from the root, comparing symbol by symbol along edges,
	 * which is quadratic in the text length at worst; node ids follow creation order from 1.
	 */
	private void naive() {
		int pos, posSave, nodeId = 1;
		int suffix;
		Node node;
		
		for (suffix = 0; suffix < seq.length; suffix++) {
			pos = suffix;
			node = root;
			while (pos < seq.length) {
				// Each node passed on the way down gains one suffix below it, so the root ends
				// with seq.length.
				node.subtreeleaves++;
				// No edge starts with this symbol, so the rest of the suffix becomes a new leaf
				// edge running to the end of the text.
				if (node.children[seq[pos]] == null) {
					node.children[seq[pos]] = new Node(alphabet.length);
					node.children[seq[pos]].id = nodeId++;
					node.children[seq[pos]].start = pos;
					node.children[seq[pos]].end = seq.length - 1;
					node.children[seq[pos]].parent = node;
					node.children[seq[pos]].subtreeleaves = 1;
					node.children[seq[pos]].isLeaf = true;
					node.children[seq[pos]].suffixStart = suffix;
					break;
				}
				else {
					posSave = pos;
					Node parent = node;
					Node child = node.children[seq[pos]];
					int pos2 = child.start;
					while (pos < seq.length && pos2 <= child.end &&
					        seq[pos] == seq[pos2]) 
						{ pos++; pos2++; }
					// The suffix ran out. Mid-edge, the edge is split so the suffix ends at the
					// new dummyEnd node: inserting suffix 4 "gag" of "gagtgag" splits the edge
					// "agtgag" below "g" after "ag".
					if (pos == seq.length) {
						if (pos2 <= child.end) {
							Node split = new Node(alphabet.length);
							split.id = nodeId++;
							split.parent = parent;
							// The split node covers the old child's suffixes plus the one being
							// inserted, which the loop will not count again.
							split.subtreeleaves = child.subtreeleaves + 1;
							split.children[seq[pos2]] = child;
							split.start = posSave;
							split.end = pos - 1;
							child.parent = split;
							child.start = pos2;
							parent.children[seq[posSave]] = split;
							split.dummyEnd = true;
							split.suffixStart = suffix;
						}
						else {
							// The suffix ends exactly at an existing node; its count is raised
							// here because the break skips the next loop pass.
							child.dummyEnd = true;
							child.subtreeleaves++;
							child.suffixStart = suffix;
						}
						break;
					}
					else if (pos2 > child.end) {
						node = child;
					}
					else {
						// Mismatch inside an edge: split it there, keep the old child under its
						// next symbol and hang a leaf for the rest of the suffix off the split
						// node.
						Node split = new Node(alphabet.length);
						split.id = nodeId++;
						split.parent = parent;
						split.children[seq[pos2]] = child;
						split.start = posSave;
						split.end = pos - 1;
						split.subtreeleaves = child.subtreeleaves + 1;
						child.parent = split;
						child.start = pos2;
						parent.children[seq[posSave]] = split;
						Node leaf = new Node(alphabet.length);
						leaf.id = nodeId++;
						leaf.parent = split;
						leaf.start = pos;
						leaf.end = seq.length - 1;
						leaf.subtreeleaves = 1;
						leaf.isLeaf = true;
						leaf.suffixStart = suffix;
						split.children[seq[pos]] = leaf;
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns how often s occurs as the subtreeleaves of the node whose edge holds the end of s;
	 * on "gagtgag", "g" gives 4 and "gag" gives 2. An empty s returns the root count, the text
	 * length.
	 */
	public int count(String s) {
		int[] search = new int[s.length()];
		for (int i = 0; i < search.length; i++) 
			search[i] = charToIndex.get(s.charAt(i));
		int pos = 0, posSave, pos2;
		
		Node node = root;
		while (pos < search.length) {
			if (node.children[search[pos]] == null) {
				return 0;
			}
			else {
				posSave = pos;
				Node parent = node;
				Node child = node.children[search[pos]];
				pos2 = child.start;
				while (pos < search.length && pos2 <= child.end &&
				        search[pos] == seq[pos2]) 
					{ pos++; pos2++; }
				// Stopping inside an edge is a miss only when symbols of s remain and disagree;
				// running out of s mid-edge is a match.
				if (pos < search.length && pos2 <= child.end &&
				        search[pos] != seq[pos2])
					return 0;
				node = child;
			}
		}
		return node.subtreeleaves;
	}
	
	/**
	 * Returns the start positions of s, or null if it does not occur, in tree order with a suffix
	 * ending at the matched node first: "gag" on "gagtgag" gives 4, 0.
	 */
	public int[] getPositions(String s) {
		int[] search = new int[s.length()];
		for (int i = 0; i < search.length; i++) 
			search[i] = charToIndex.get(s.charAt(i));
		int pos = 0, pos2;
		
		Node node = root;
		while (pos < search.length) {
			if (node.children[search[pos]] == null) {
				return null;
			}
			else {
				Node child = node.children[search[pos]];
				pos2 = child.start;
				while (pos < search.length && pos2 <= child.end &&
				        search[pos] == seq[pos2]) 
					{ pos++; pos2++; }
				if (pos < search.length && pos2 <= child.end &&
				        search[pos] != seq[pos2])
					return null;
				else
					node = child;
			}
		}
		int[] res = new int[node.subtreeleaves];
		getPositions(node, res, 0);
		return res;
	}
	
	/**
	 * Motif positions each list allowed characters; they are converted to indices and the
	 * recursive result is flattened into an array that is empty when nothing matches.
	 */
	public int[] getPositionsDegenerate(char[][] motif) {
		int pos = 0;
		Node node = root;
		int[][] search = new int[motif.length][];
		for (int i = 0; i < search.length; i++) {
			search[i] = new int[motif[i].length];
			for (int j = 0; j < search[i].length; j++) {
				System.out.println(motif[i][j]);
				search[i][j] = charToIndex.get(motif[i][j]);
			}
		}
		LinkedList<Integer> resList = getPositionsDegenerate(search, root, 0);
		int[] res = new int[resList.size()];
		Iterator<Integer> iterI = resList.iterator();
		int index = 0;
		while (iterI.hasNext()) 
			res[index++] = iterI.next();
		return res;
	}
	
	/**
	 * For each allowed symbol at motif position pos, follows that child's edge while every edge
	 * symbol is in the allowed set of its motif position. If the motif ends on the edge, all
	 * positions below the child are added.
	 */
	private LinkedList<Integer> getPositionsDegenerate(int[][] motif, Node node,
	        int pos) {
		LinkedList<Integer> res = new LinkedList<Integer>();
		for (int i = 0; i < motif[pos].length; i++) {
			int posTmp = pos;
			if (node.children[motif[posTmp][i]] == null) {
			}
			else {
				Node child = node.children[motif[posTmp][i]];
				int pos2 = child.start;
				boolean match = false;
				if (pos2 <= child.end) {
					for (int j = 0; j < motif[posTmp].length; j++) {
						if (seq[pos2] == motif[posTmp][j]) {
							match = true;
							break;
						}
					}
				}
				while (posTmp < motif.length && pos2 <= child.end && match) {
					posTmp++;
					pos2++;
					if (pos2 <= child.end && posTmp < motif.length) {
						match = false;
						for (int j = 0; j < motif[posTmp].length; j++) {
							if (seq[pos2] == motif[posTmp][j]) {
								match = true;
								break;
							}
						}
					}
				}
				if (posTmp == motif.length && match) { // whole motif matched => collect all positions below
					int[] resInt = new int[child.subtreeleaves];
					getPositions(child, resInt, 0);
					for (int j = 0; j < resInt.length; j++)
						res.add(resInt[j]);
				}
				// Edge used up with motif positions left: the search continues below the child
				// from the reached position.
				if (posTmp < motif.length && pos2 > child.end && match) {
					LinkedList<Integer> tmp = 
					        getPositionsDegenerate(motif, child, posTmp);
					res.addAll(tmp);
				}
			}
		}
		
		return res;
	}

	/**
	 * Same walk as getPositions(String), on a pattern already coded as indices.
	 */
	public int[] getPositions(int[] search) {
		int pos = 0;
		
		Node node = root;
		while (pos < search.length) {
			if (node.children[search[pos]] == null) {
				return null;
			}
			else {
				Node child = node.children[search[pos]];
				int pos2 = child.start;
				while (pos < search.length && pos2 <= child.end &&
				        search[pos] == seq[pos2]) 
					{ pos++; pos2++; }
				if (pos < search.length && pos2 <= child.end &&
				        search[pos] != seq[pos2])
					return null;
				else
					node = child;
			}
		}
		int[] res = new int[node.subtreeleaves];
		getPositions(node, res, 0);
		return res;
	}
	
	/**
	 * Pre-order walk that writes the suffixStart of each leaf and dummyEnd node into positions
	 * from index and returns the next free index. For a tree built by naive, the start node's
	 * subtreeleaves equals the number of slots filled.
	 */
	private int getPositions(Node node, int[] positions, int index) {
		if (node.isLeaf) {
			positions[index] = node.suffixStart;
			return index + 1;
		}
		else {
			if (node.dummyEnd)
				positions[index++] = node.suffixStart;
			for (int i = 0; i < node.children.length; i++) 
				if (node.children[i] != null)
					index = getPositions(node.children[i], positions, index);
		}
		return index;
	}
	
	/**
	 * First entry is the mismatch count used; the rest are alignment starts of s with at most that
	 * many mismatches. Counts run from 0 up to maxMutations and stop at the first that finds any;
	 * the method returns null if none does, and an exact match gives 0 then its positions. For
	 * "gaga" on "gagtgag" with 3 allowed it returns 1, 4, 0, 2, where start 4 counts the symbol
	 * past the text end as a mismatch.
	 */
	public int[] getBestFitPositions(String s, int maxMutations) {
		int[] search = new int[s.length()];
		for (int i = 0; i < search.length; i++) 
			search[i] = charToIndex.get(s.charAt(i));
		int[] positions  = getPositions(search);
		
		if (positions != null) {
			int[] resFinal = new int[positions.length+1];
			resFinal[0] = 0;
			for (int i = 0; i < positions.length; i++) 
				resFinal[i+1] = positions[i];
			return resFinal;
		}
		
		Vector<Integer> res = null;
		int nRes = 0;
		for (int nMut = 0; nMut <= maxMutations; nMut++) {
			// nMut+1 disjoint windows of this length fit in the pattern, so nMut mismatches leave
			// at least one of them exact; every shift is tried as an exact-match seed.
			int windowSize = search.length / (nMut+1);
			
			int[] subsearch = new int[windowSize];
			int nShifts = search.length - windowSize + 1;
			for (int i = 0; i < nShifts; i++) {
				System.arraycopy(search, i, subsearch, 0, windowSize);
				positions  = getPositions(subsearch);
				if (positions != null) {
					for (int j = 0; j < positions.length; j++) {
						int currMutations = 0;
						int first, last;
						// The window sits at pattern offset i, so the alignment starts at
						// positions[j]-i. Symbols before the text start count as mismatches, and
						// the left comparison is cut to the symbols that exist.
						if (positions[j]<i) {
							currMutations += i-positions[j];
							first = positions[j];
						}
						else
							first = i;
						for (int k = 1; k <= first; k++) 
							if (seq[positions[j]-k] != search[i-k])
								currMutations++;
						// Pattern symbols running past the text end count as mismatches likewise,
						// and last limits the right comparison to the text.
						if (positions[j] - i + search.length > seq.length) { 
							currMutations += positions[j] - i + search.length -
							                 seq.length;
							last = seq.length - windowSize - positions[j];
						}
						else
							last = search.length - windowSize - i;
						for (int k = 0; k < last; k++) 
							if (seq[positions[j]+windowSize+k] != 
							   search[i+windowSize+k])
								currMutations++;
						// Alignments are keyed by their text start, which can be negative, and
						// kept once even when several windows find them.
						if (currMutations <= nMut) {
							if (res == null) {
								res = new Vector<Integer>();
								res.add(0, positions[j]-i);
								nRes++;
							}
							else {
								boolean isNew = true;
								for (int k = 0; k < nRes; k++) {
									if (res.get(k) == positions[j]-i) {
										isNew = false;
										break;
									}
								}
								if (isNew)
									res.add(nRes++, positions[j]-i);
							}
						}
					}
				}
			}
			// A hit at this count ends the search, so larger counts are not tried.
			if (res != null) {
				int[] resFinal = new int[nRes+1];
				resFinal[0] = nMut;
				for (int i = 0; i < nRes; i++)
					resFinal[i+1] = res.get(i);
				return resFinal;
			}
		}
		return null;
	}
	
	public String toString() {
		return this.toString(root);
	}
	
	/**
	 * One line per node in pre-order: id, parent id, edge start-->end, subtreeleaves.
	 */
	private String toString(Node node) {
		String s = node.id + " " + " " + node.parent.id +"   "
		           + node.start + "-->" + node.end +"   "+node.subtreeleaves+"\n";
		for (int i = 0; i < node.children.length; i++)
			if (node.children[i] != null)
				s += toString(node.children[i]);
					
		return s;
	}
	
	/**
	 * A leaf prints as [id|start|end|dummyEnd|suffixStart|subtreeleaves]; an inner node prints as
	 * its children in alphabet order inside parentheses, then the same bracket. The text ends with
	 * ';'.
	 */
	public String toNewick() {
		StringBuffer buf = new StringBuffer(10000000);
		toNewick(root, buf);
		return buf + ";";
	}
	
	public void toNewick(Node node, StringBuffer buf) {
		if (node.isLeaf) {
			buf.append("[" + node.id + "|" + node.start +"|"
			        + node.end + "|" + ((node.dummyEnd)?1:0) + "|"
			        + node.suffixStart + "|"
			        + node.subtreeleaves +"]");
		}
		else {
			buf.append("(");
			for (int i = 0; i < node.children.length; i++) {
				if (node.children[i] != null) {
					toNewick(node.children[i], buf);
					buf.append(",");
				}
			}
			// Removes the comma after the last child.
			buf.deleteCharAt(buf.length()-1);
			buf.append(")[" + node.id + "|" + node.start +"|"
			        + node.end + "|" + ((node.dummyEnd)?1:0) + "|"
			        + node.suffixStart + "|" + node.subtreeleaves +"]");
		}
	}
	
	public void writeNewick(BufferedWriter bwr) throws Exception {
		writeNewick(root, bwr);
		bwr.write(";");
	}
	
	/**
	 * Streams the same text as toNewick, writing a comma only between children so no buffer holds
	 * the whole tree.
	 */
	public void writeNewick(Node node, BufferedWriter bwr) throws Exception {
		if (node.isLeaf) {
			bwr.write("[" + node.id + "|" + node.start +"|"
			        + node.end + "|" + ((node.dummyEnd)?1:0) + "|"
			        + node.suffixStart + "|"
			        + node.subtreeleaves +"]");
		}
		else {
			bwr.write("(");
			boolean first = true;
			for (int i = 0; i < node.children.length; i++) {
				if (node.children[i] != null) {
					if (first)
						first = false;
					else
						bwr.write(",");
					writeNewick(node.children[i], bwr);
				}
			}
			bwr.write(")[" + node.id + "|" + node.start +"|"
			        + node.end + "|" + ((node.dummyEnd)?1:0) + "|"
			        + node.suffixStart + "|" + node.subtreeleaves +"]");
		}
	}
	
	private void readNewick(String newick) {
		// Ends at length-2 to skip the final ';'.
		readNewick(newick, null, 0, newick.length()-2);
	}
	
	/**
	 * Parses newick[start..end] as comma-separated sibling nodes, attaches them to parent and
	 * recurses into each parenthesised group.
	 */
	private void readNewick(String newick, Node parent, int start, int end) {
		int open = start;
		int close = start;
		int count = 0;
		while (close <= end) {
			switch (newick.charAt(close)) {
			case '(' :
				count++;
				break;
			case ')' :
				count--;
				break;
			}
			// Only a comma at parenthesis depth zero ends a sibling; nested commas belong to
			// deeper calls.
			if (newick.charAt(close) == ',' && count == 0) {
				if (newick.charAt(open) == '(') {
					// An inner node's info follows the last '[' of its segment; the substring
					// drops that '[' and the closing ']'.
					int infoStart = newick.substring(open, close).lastIndexOf('[');
					String[] data = newick.substring(open+infoStart+1,
					                                 close-1).split("\\|");
					Node node = new Node(alphabet.length);
					node.id					= Integer.parseInt(data[0]);
					node.start				= Integer.parseInt(data[1]);
					node.end				= Integer.parseInt(data[2]);
					node.dummyEnd				= data[3].charAt(0) == '1';
					node.suffixStart		= Integer.parseInt(data[4]);
					node.subtreeleaves		= Integer.parseInt(data[5]);
					node.parent				= parent;
					// The child goes in the slot of its edge's first text symbol, as naive placed
					// it.
					parent.children[seq[node.start]] = node;
					// Recurses on the text between the '(' and the ')' before the info block.
					readNewick(newick, node, open+1, open+infoStart-2);
				}
				else {
					String[] data = newick.substring(open+1, close-1).split("\\|");
					Node node = new Node(alphabet.length);
					node.id					= Integer.parseInt(data[0]);
					node.start				= Integer.parseInt(data[1]);
					node.end				= Integer.parseInt(data[2]);
					node.dummyEnd				= data[3].charAt(0) == '1';
					node.suffixStart		= Integer.parseInt(data[4]);
					node.subtreeleaves		= Integer.parseInt(data[5]);
					node.isLeaf				= true;
					node.parent				= parent;
					parent.children[seq[node.start]] = node;
				}
				open = close+1;
			}
			close++;
		}
		// After the scan, the last sibling runs from open to end with no trailing comma.
		if (newick.charAt(open) == '(') {
			int infoStart = newick.substring(open, close).lastIndexOf('[');
			String[] data = newick.substring(open+infoStart+1,
			                                 close-1).split("\\|");
			Node node = new Node(alphabet.length);
			// Only the top-level call has no parent; its node becomes root and its own parent.
			if (parent == null) {
				root				= node;
				node.parent			= root;
			}
			else
				node.parent			= parent;
			node.id					= Integer.parseInt(data[0]);
			node.start				= Integer.parseInt(data[1]);
			node.end				= Integer.parseInt(data[2]);
			node.dummyEnd				= data[3].charAt(0) == '1';
			node.suffixStart		= Integer.parseInt(data[4]);
			node.subtreeleaves		= Integer.parseInt(data[5]);
			if (parent != null)
				parent.children[seq[node.start]] = node;
			readNewick(newick, node, open+1, open+infoStart-2);
		}
		else {
			String[] data = newick.substring(open+1, close-1).split("\\|");
			Node node = new Node(alphabet.length);
			node.id					= Integer.parseInt(data[0]);
			node.start				= Integer.parseInt(data[1]);
			node.end				= Integer.parseInt(data[2]);
			node.dummyEnd			= data[3].charAt(0) == '1';
			node.suffixStart		= Integer.parseInt(data[4]);
			node.subtreeleaves		= Integer.parseInt(data[5]);
			node.isLeaf				= true;
			node.parent				= parent;
			parent.children[seq[node.start]] = node;
		}
	}
	
	/**
	 * Demonstrates exact and mismatch-tolerant search on a short text.
	 */
	public static void main(String[] args) {
		
		try {
			String sequence = "gagtgag";
			Suffixtree tree = new Suffixtree(sequence);
			System.out.println("########### perfect match position ##########");
			int[] positions  = tree.getPositions("gag");
			for (int i = 0;i < positions.length; i++)
				System.out.println(i + ": " + positions[i]);
			
			System.out.println("########### mismatch position ##########");
			positions  = tree.getBestFitPositions("gaga", 3);
			for (int i = 0; i < positions.length; i++)
				System.out.println(i + ": " + positions[i]);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
