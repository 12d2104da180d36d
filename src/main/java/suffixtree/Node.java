package suffixtree;

public class Node 
{
	public int id;
	/**
	 * One child slot per alphabet symbol, fixed at construction.
	 */
	public Node [] children;
	public Node parent;
	public boolean dummyEnd;
	public boolean isLeaf;
	public int start,end,subtreeleaves, suffixStart;
	
	public Node(int alphabetSize)
	{
		this.children = new Node[alphabetSize];
		subtreeleaves = 0;
	}
	
	// fields separated by '|'; the second one is the parent's id
	@Override
	public String toString(){
		// parent is dereferenced, so calling this on a node without a parent throws.
		return "["+id+"|"+parent.id+"|"+dummyEnd+"|"+isLeaf+"|"+start+"|"+end+"|"+subtreeleaves+"|"+suffixStart+"]";
	}
}
