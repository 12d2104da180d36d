/*
 * Stores values under character strings in a trie whose children are indexed by alphabet position.
 * The constructor inserts query i with value i, and findValues matches patterns that allow a set
 * of characters at each position.
 */
package suffixtree;

import java.util.HashMap;
import java.util.LinkedList;

public class Trie<T> {
	
	public TrieNode<T>			root;
	
	HashMap<Character, Integer>	symbol2Id	= new HashMap<Character, Integer>();
	
	public Trie(char[][] queries, T[] values, char[] alphabet) {
		for (int i = 0; i < alphabet.length; i++)
			symbol2Id.put(alphabet[i], i);
		root = new TrieNode<T>(symbol2Id.size());
		for (int i = 0; i < queries.length; i++) {
			insert(root, queries[i], values[i], 0);
		}
	}
	
	/**
	 * Creates missing nodes along the path and stores the value at the query's end, replacing an
	 * earlier value for the same query.
	 */
	@SuppressWarnings("unchecked")
    private void insert(TrieNode node, char[] query, T value, int depth) {
		if (depth == query.length) {
			node.value = value;
			return;
		}

		int pos = symbol2Id.get(query[depth]);
		
		TrieNode child = node.children[pos];
		
		if (child == null) {
			node.children[pos] = new TrieNode<T>(symbol2Id.size());
		}
		insert(node.children[pos], query, value, depth+1);
		
	}	
	
	public LinkedList<T> findValues(char[][] query){
		return findValues(root, query, 0);
	}
	
	/**
	 * Branches on every allowed character; each node reached at full depth adds its value, which
	 * may be null.
	 */
	public LinkedList<T> findValues(TrieNode<T> node, char[][] query, int depth) {
		if (depth == query.length) {
			LinkedList<T> res = new LinkedList<T>();
			res.add(node.value);
			return res;
		}
		LinkedList<T> res = new LinkedList<T>();
		for (int i = 0; i < query[depth].length; i++) {
			
			int pos = symbol2Id.get(query[depth][i]);
			
			TrieNode<T> child = node.children[pos];
			
			if (child != null) {
				res.addAll(findValues(child, query, depth+1));
			}
		}
		return res;
	}

}
