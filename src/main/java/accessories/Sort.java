/*
 * Sorts doubles, ints or Strings indirectly: each public entry fills a permutation with positions
 * 0..max-1, orders it by the values at those positions, and hands it back, leaving the value array
 * untouched. Recursive overloads sort the run that starts at p and has length r by halving it, and
 * merge combines the two sorted halves through the scratch array c. Positions from max on stay 0,
 * so max must not exceed the array length.
 */
package accessories;

public class Sort {
	
	// Merge sort with indices for doubles. The array to be sorted is left unchanged
	public static int [] mergesort(double [] d, int max) {
		int [] c = new int[d.length];
		int [] index = new int[d.length];
		for(int i=0;i<max;i++) {
			index[i]=i;
		}
		mergesort(index,d,c,0,max);
		return index;
	}
	public static void mergesort(int [] index, double [] a, int [] c,int p, int r) {
		// r is a length, not an end index: for p=0 and r=5 it gives q=2 and s=3, so the halves are
		// [0,2) and [2,5); runs of 0 or 1 need no work.
		if(r>1) {
			int q=r/2;
			int s=r-q;
			mergesort(index, a,c,p,q);
			mergesort(index, a,c,p+q,s);
			merge(index, a,c,p,q,s);
		}
	}
	
	private static void merge(int [] index, double [] a,int [] c,int p,int q,int s) {
		int i=0;
		int ai=p;
		int as=p+q;
		int r=p+q+s;
		int cs = p+q;
		
		// On ties the right half's index is taken first, so equal values may come out in a
		// different order than their positions.
		while(ai<as && cs<r) {
			if(a[index[ai]]<a[index[cs]]) {
				c[i++]=index[ai++];
			} else {
				c[i++]=index[cs++];
			}
		}
		while(ai<as) {
			c[i++]=index[ai++];
		}
		while(cs<r) {
			c[i++]=index[cs++];
		}
		
		// Every merge reuses c from slot 0, so c needs at least q+s slots; this copy puts the
		// merged run back in index[p..p+q+s).
		for(int j=0;j<q+s;j++) {
			index[p+j]=c[j];
		}
	}
	
	
	// Merge sort with indices for integers. The array to be sorted is left unchanged
	public static int [] mergesort(int [] d, int max) {
		int [] c = new int[d.length];
		int [] index = new int[d.length];
		for(int i=0;i<max;i++) {
			index[i]=i;
		}
		mergesort(index,d,c,0,max);
		return index;
	}

	/**
	 * The caller provides permutation and c, each at least max long, so buffers can be reused
	 * across sorts; the result lands in permutation.
	 */
	public static void mergesort(int []array, int max, int [] permutation, int [] c){
		for(int i=0;i<max;i++)
		{
			permutation[i]=i;
		}
		mergesort(permutation, array, c, 0, max);
	}

	public static void mergesort(int []a, int[] array, int [] c,int p, int r) {
		if(r>1) {
			int q=r/2;
			int s=r-q;
			mergesort(a, array, c,p,q);
			mergesort(a, array,c,p+q,s);
			merge(a, array,c,p,q,s);
		}
	}
	//merge array[a[p,...,p+q-1]] with array[a[p+q,...,p+q+s-1]], store result in a[p,...,p+q+s-1]
	private static void merge(int[] a, int [] array,int [] c,int p,int q,int s){
		int i=0;
		int ai=p;
		int as=p+q;
		int r=p+q+s;
		int cs = p+q;

		while(ai<as && cs<r){
			if(array[a[ai]]<array[a[cs]]){
				c[i++]=a[ai++];
			}else{
				c[i++]=a[cs++];
			}
		}
		while(ai<as){
			c[i++]=a[ai++];
		}
		while(cs<r){
			c[i++]=a[cs++];
		}
		for(int j=0;j<q+s;j++){
			a[p+j]=c[j];
		}
	}



	public static int[] mergesort(String []array, int max){
		int[]c = new int[array.length];
		int[] permutation = new int[array.length];
		for(int i=0;i<max;i++)
		{
			permutation[i]=i;
		}
		mergesort(permutation, array, c, 0, max);
		return permutation;
	}



	public static void mergesort(int []a, String[] array, int [] c,int p, int r) {
		if(r>1) {
			int q=r/2;
			int s=r-q;
			mergesort(a, array, c,p,q);
			mergesort(a, array,c,p+q,s);
			merge(a, array,c,p,q,s);
		}
	}
	//merge array[a[p,...,p+q-1]] with array[a[p+q,...,p+q+s-1]], store result in a[p,...,p+q+s-1]
	private static void merge(int[] a, String [] array,int [] c,int p,int q,int s){
		int i=0;
		int ai=p;
		int as=p+q;
		int r=p+q+s;
		int cs = p+q;

		while(ai<as && cs<r){
			if(array[a[ai]].compareTo(array[a[cs]])<0){
				c[i++]=a[ai++];
			}else{
				c[i++]=a[cs++];
			}
		}
		while(ai<as){
			c[i++]=a[ai++];
		}
		while(cs<r){
			c[i++]=a[cs++];
		}
		for(int j=0;j<q+s;j++){
			a[p+j]=c[j];
		}
	}

}
