/*
 * Exercises xSplitShrink3D on small synthetic masks whose necks are known in advance. The tests
 * assert only shapes: how many connected pieces the result has, that every result voxel lies in
 * the input mask, where the kept voxels sit, and the count written to anzSplit[0]. distSort
 * supplies the distances and sorted order that the variants taking dst and idx consume, so several
 * tests compute it once and pass the same arrays to each call. Output goes through System.out or
 * the static stream ps, and the tests capture and then restore it.
 */
package xjava.region;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import xjava.morph.xnLabeln;

/**
 * The jobs of xSplitShrink3D; their windows open under Xvfb.
 */
public class xSplitShrink3DTest
{

	/**
	 * These sizes match the size that main is expected to print for samples/discs.
	 */
	static final int NX = 100, NY = 60;


	// two discs of radius 15 joined through a neck, or one disc, as in samples/discs
	static boolean [] discs (boolean two)
	{
		boolean [] msk = new boolean [NX*NY];
		// The centres at x = 37 and x = 63 are 26 apart, less than two radii, so the discs
		// overlap. At x = 50 the neck keeps only |y-30| <= 7, since 13*13 + 7*7 <= 225, which is
		// about half the height of a disc.
		for (int y=0; y<NY; y++)
			for (int x=0; x<NX; x++)
				msk[x+y*NX] = two ? ((x-37)*(x-37)+(y-30)*(y-30) <= 225) || ((x-63)*(x-63)+(y-30)*(y-30) <= 225) : (x-50)*(x-50)+(y-30)*(y-30) <= 225;
		return msk;
	}


	static void assertTwoPiecesInside (boolean [] res, boolean [] msk)
	{
		// With faces false, corner-touching voxels count as joined, so two pieces means no
		// 8-connected path is left between them.
		assertEquals (2, xnLabeln.labelnBuf (NX, NY, 1, res, false).length);
		for (int i=0; i<res.length; i++) assertTrue (!res[i] || msk[i]);
	}


	static void assertNeckOnly (boolean [] res, boolean [] msk)
	{
		int anz = 0;
		for (int i=0; i<res.length; i++) {
			if (res[i]) {
				anz++;
				assertTrue (msk[i]);
				// The third argument is a tolerance: every kept voxel must lie within two columns
				// of the neck at x = 50.
				assertEquals (50, i % NX, 2);
			}
		}
		assertTrue (anz > 0);
	}


	static void assertNoSplit (int nx, int ny, int nz, boolean [] msk)
	{
		int [] anzSplit = new int [1];
		// No split means the count stays 0 and the result equals the input voxel for voxel.
		boolean [] res = xSplitShrink3D.splitShrink3D (nx, ny, nz, 1.0, 1.0, 1.0, msk, 1.0, 1, anzSplit);
		assertEquals (0, anzSplit[0]);
		assertArrayEquals (msk, res);
	}


	@Test
	public void mainPrintsSizeAndSplits ()
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream ();
		PrintStream out = System.out;
		// Restored in the finally block, so a failing main does not leave later tests writing into
		// buf.
		System.setOut (new PrintStream (buf, true));
		try {
			xSplitShrink3D.main (new String [] {"samples/discs/"});
		} finally {
			System.setOut (out);
		}
		assertTrue (buf.toString ().contains ("original mxyz = ( 100, 60, 1 ), dxyz = ( 1.0, 1.0, 1.0)"));
		assertTrue (buf.toString ().contains ("Number of splits: 1"));
	}


	@Test
	public void splitShrink3DWithSpacing ()
	{
		boolean [] two = discs (true);
		int [] anzSplit = new int [1];
		boolean [] res = xSplitShrink3D.splitShrink3D (NX, NY, 1, 1.0, 1.0, 1.0, two, 1.0, 2, anzSplit);
		assertEquals (1, anzSplit[0]);
		assertTwoPiecesInside (res, two);

		assertNoSplit (NX, NY, 1, discs (false));
	}


	@Test
	public void splitShrink3DWithGivenDistancesPrintsProgress ()
	{
		boolean [] two = discs (true);
		Object [] erg = xSplitShrink3D.distSort (NX, NY, 1, 1.0, 1.0, 1.0, two, 1);
		ByteArrayOutputStream buf = new ByteArrayOutputStream ();
		int [] anzSplit = new int [1];
		// ps is static and shared, so it is reset afterwards to keep other tests printing to
		// System.out.
		xSplitShrink3D.ps = new PrintStream (buf, true);
		try {
			xSplitShrink3D.splitShrink3D (NX, NY, 1, two, 1.0, 1, anzSplit, (double []) erg[0], (int []) erg[1], 5);
		} finally {
			xSplitShrink3D.ps = System.out;
		}
		assertEquals (1, anzSplit[0]);
		// The limit -1 keeps trailing empty strings, so the number of pieces minus one counts
		// every marker, even one at the very end. Five markers are expected when the last argument
		// is 5.
		assertEquals (5, buf.toString ().split ("current distance: ", -1).length - 1);
	}


	// a voxel whose in-mask neighbours sit at cube positions 7 and 12 is no junction
	@Test
	public void neighboursAtPositions7And12StayJoined ()
	{
		int n = 7;
		int [][] xyz = {{3,4,2}, {2,3,3}, {3,3,3}, {4,3,3}, {5,4,3}, {2,5,3}, {1,2,4}, {4,3,4}, {4,5,4}, {4,4,5}};
		boolean [] msk = new boolean [n*n*n];
		for (int [] p : xyz) msk[p[0]+p[1]*n+p[2]*n*n] = true;
		assertNoSplit (n, n, n, msk);
	}


	@Test
	public void olderAndBatchVariants ()
	{
		boolean [] two = discs (true);
		// Computed once; each variant below reads the same dst and idx.
		Object [] erg = xSplitShrink3D.distSort (NX, NY, 1, 1.0, 1.0, 1.0, two, 1);
		double [] dst = (double []) erg[0];
		int    [] idx = (int []) erg[1];
		int [] anzSplit = new int [1];
		assertTwoPiecesInside (xSplitShrink3D.splitShrink3DOLD (NX, NY, 1, two, 1.0, 1, anzSplit, dst, idx, 0), two);
		assertEquals (1, anzSplit[0]);
		// These calls pass null for anzSplit and still expect a mask back.
		assertNeckOnly (xSplitShrink3D.splitShrink3D2 (NX, NY, 1, two, 1.0, 1, null, dst, idx, 0), two);
		assertNeckOnly (xSplitShrink3D.splitShrink3D3 (NX, NY, 1, two, 1.0, 1, null, dst, idx, 0), two);
		// the same discs in the y-z plane, one voxel wide in x
		assertNeckOnly (xSplitShrink3D.splitShrink3D2 (1, NX, NY, two, 1.0, 1, null, dst, idx, 0), two);
	}


	// ten pairs of discs split in one batch; the batch variant stops there and keeps its result
	@Test
	public void batchVariantStopsAfterTenSplits ()
	{
		boolean [] msk = new boolean [NX*NY];
		for (int y=0; y<NY; y++) {
			for (int x=0; x<NX; x++) {
				// The 20 x 30 tiles give 5 x 2 = 10 tiles, each with two radius-4 discs at dx = -3
				// and dx = 3. The discs are 6 apart, so they overlap in a neck at x%20 = 10, where
				// |dy| <= 2.
				int dx = x%20-10, dy = y%30-15;
				msk[x+y*NX] = ((dx-3)*(dx-3)+dy*dy <= 16) || ((dx+3)*(dx+3)+dy*dy <= 16);
			}
		}
		Object [] erg = xSplitShrink3D.distSort (NX, NY, 1, 1.0, 1.0, 1.0, msk, 1);
		boolean [] res = xSplitShrink3D.splitShrink3D3 (NX, NY, 1, msk, 1.0, 1, null, (double []) erg[0], (int []) erg[1], 0);
		// Only neck voxels may remain, and each of the ten necks forms its own piece.
		for (int i=0; i<res.length; i++) assertTrue (!res[i] || (msk[i] && (i%NX%20 == 10)));
		assertEquals (10, xnLabeln.labelnBuf (NX, NY, 1, res, false).length);
	}


	// a chain of 34 discs falls into 34 pieces at its 33 necks in one batch
	@Test
	public void batchVariantsSplitAChainAtAllNecks ()
	{
		int nx = 212, ny = 12;
		boolean [] msk = new boolean [nx*ny];
		for (int y=0; y<ny; y++) {
			for (int x=0; x<nx; x++) {
				// Centres fall at x = 5 + 6k for k = 0 to 33. Integer division truncates toward
				// zero, so x = 0 and x = 1 belong to disc 0, and the min keeps the columns past
				// the last centre at disc 33. Neighbouring discs meet at x = 8 + 6k, where x%6 =
				// 2.
				int dx = x-5-6*Math.min (33, (x-2)/6), dy = y-6;
				msk[x+y*nx] = dx*dx+dy*dy <= 16;
			}
		}
		Object [] erg = xSplitShrink3D.distSort (nx, ny, 1, 1.0, 1.0, 1.0, msk, 1);
		boolean [] res2 = xSplitShrink3D.splitShrink3D2 (nx, ny, 1, msk, 1.0, 1, null, (double []) erg[0], (int []) erg[1], 0);
		boolean [] res3 = xSplitShrink3D.splitShrink3D3 (nx, ny, 1, msk, 1.0, 1, null, (double []) erg[0], (int []) erg[1], 0);
		for (boolean [] res : new boolean [][] {res2, res3}) {
			// Both batch variants must keep only columns with x%6 = 2 and leave 33 separate
			// pieces.
			for (int i=0; i<res.length; i++) assertTrue (!res[i] || (msk[i] && (i%nx%6 == 2)));
			assertEquals (33, xnLabeln.labelnBuf (nx, ny, 1, res, false).length);
		}
	}


	@Test
	public void distSortIsExactAndOrdered ()
	{
		int nx = 6, ny = 5, nz = 4;
		double [] d = {1, 2, 3};
		boolean [] msk = new boolean [nx*ny*nz];
		java.util.Arrays.fill (msk, true);
		// The background voxels are (0,0,0), (5,2,1) and (5,4,3).
		msk[0] = msk[47] = msk[nx*ny*nz-1] = false;
		Object [] erg = xSplitShrink3D.distSort (nx, ny, nz, d[0], d[1], d[2], msk, 1);
		double [] dst = (double []) erg[0];
		int    [] idx = (int []) erg[1];
		double [] srt = (double []) erg[2];
		int anz = 0;
		for (int i=0; i<msk.length; i++) {
			double min = Double.POSITIVE_INFINITY;
			for (int j=0; j<msk.length; j++) {
				// Brute force finds the smallest spaced distance to any background voxel; for a
				// background voxel, j = i gives 0. dst is checked at every index, so it holds one
				// entry per voxel in index order.
				double ex = (i%nx - j%nx)*d[0], ey = (i/nx%ny - j/nx%ny)*d[1], ez = (i/(nx*ny) - j/(nx*ny))*d[2];
				if (!msk[j]) min = Math.min (min, Math.sqrt (ex*ex+ey*ey+ez*ez));
			}
			assertEquals (min, dst[i], 1e-9);
			if (msk[i]) anz++;
		}
		// idx lists only mask voxels, and srt holds their distances in ascending order.
		assertEquals (anz, idx.length);
		for (int i=0; i<idx.length; i++) {
			assertTrue (msk[idx[i]]);
			assertEquals (dst[idx[i]], srt[i], 0);
			if (i > 0) assertTrue (srt[i-1] <= srt[i]);
		}
		// Two threads must reproduce every array exactly, with delta 0.
		Object [] erg2 = xSplitShrink3D.distSort (nx, ny, nz, d[0], d[1], d[2], msk, 2);
		assertArrayEquals (dst, (double []) erg2[0], 0);
		assertArrayEquals (idx, (int []) erg2[1]);
		assertArrayEquals (srt, (double []) erg2[2], 0);
	}

}
