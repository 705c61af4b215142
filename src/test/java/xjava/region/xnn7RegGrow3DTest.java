package xjava.region;

import static org.junit.Assert.*;

import org.junit.Test;

public class xnn7RegGrow3DTest
{

	@Test
	public void growsConnectedVoxelsOnly ()
	{
		// 3x3x2: a line along x in z = 0, voxel 14 at (2,1,1) touches 1 at a corner and 2 at an edge
		int [] vol = {1, 1, 1,  0, 0, 0,  0, 0, 0,
		              0, 0, 0,  0, 0, 1,  0, 0, 0};
		boolean [] msk = new boolean [vol.length];
		for (int i=0; i<vol.length; i++) msk[i] = vol[i] == 1;
		assertArrayEquals (new int [] {0, 1, 2, 14}, sorted (xnn7RegGrow3D.reggro3D (3, 3, 2, 0, 26, msk)));
		assertArrayEquals (new int [] {0, 1, 2}, sorted (xnn7RegGrow3D.reggro3D (3, 3, 2, 0, 6, msk)));
		assertEquals (0, xnn7RegGrow3D.reggro3D (3, 3, 2, 4, 26, msk).length);
		assertTrue (msk[0] && msk[14] && !msk[4]);

		// the int form keeps only the values in lo..hi
		vol[2] = 2;
		assertArrayEquals (new int [] {0, 1, 14}, sorted (xnn7RegGrow3D.reggro3D (3, 3, 2, 0, 26, 1, 1, vol)));
		assertArrayEquals (new int [] {0, 1, 2, 14}, sorted (xnn7RegGrow3D.reggro3D (3, 3, 2, 0, 26, 1, 2, vol)));
	}


	static int [] sorted (int [] a)
	{
		java.util.Arrays.sort (a);
		return a;
	}

}
