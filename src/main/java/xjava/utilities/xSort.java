package xjava.utilities;

import java.util.Arrays;

public class xSort
{

	/**
	 * Returns the indices that put a in ascending order; equal values keep their order.
	 */
	public static int [] sort (int [] a)
	{
		Integer [] order = new Integer [a.length];
		for (int i=0; i<a.length; i++) order[i] = i;
		// Arrays.sort on objects is a stable merge sort
		Arrays.sort (order, (p, q) -> Integer.compare (a[p], a[q]));
		int [] idx = new int [a.length];
		for (int i=0; i<a.length; i++) idx[i] = order[i];
		return idx;
	}

}
