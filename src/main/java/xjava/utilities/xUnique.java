package xjava.utilities;

import java.util.Arrays;

public class xUnique
{

	/**
	 * Returns the distinct values of a, ascending.
	 */
	public static int [] getUnique (int [] a)
	{
		int [] s = a.clone ();
		Arrays.sort (s);
		int anz = 0;
		for (int i=0; i<s.length; i++) if ( (anz == 0) || (s[i] != s[anz-1]) ) s[anz++] = s[i];
		return Arrays.copyOf (s, anz);
	}

}
