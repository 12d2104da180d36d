/*
 * Trie node with one child slot per alphabet symbol and an optional value.
 */
package suffixtree;

public class TrieNode<T> {
	
	TrieNode<T>[]		children;
	T					value;
	
	public TrieNode(int alphabetLength) {
		children = new TrieNode[alphabetLength];
	}

}
