/*
 * Splits a binary mask volume at thin necks by visiting mask voxels in order of their distance to
 * the background. distSort builds a Euclidean distance map using the voxel spacing and lists the
 * mask voxels in the order calcDistSort returns. splitShrink3D peels those voxels: it erases a
 * voxel when its in-mask neighbours stay connected without it, and it cuts the output where
 * removing the voxel would leave each adjacent part large and deep enough. splitShrink3D2 and
 * splitShrink3D3 instead clear whole equal-distance layers, relabel, and test a component that
 * broke apart with doesItSplit. The neighbourhood helpers rely on offset arrays whose index order
 * matches fixed adjacency tables. The only shared static state is ps.
 */
package xjava.region;

import java.awt.Color;
import java.io.PrintStream;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.morph.xEucDistTransDxyz;
import xjava.morph.xnLabeln;
import xjava.utilities.xSort;
import xjava.utilities.xUnique;

public class xSplitShrink3D
{

	/**
	 * Output stream for the progress lines of the splitShrink3D methods. It is public and static,
	 * so a caller can redirect it for every later call.
	 */
	public static PrintStream ps = System.out;


	/**
	 * Demo entry point: it reads a mask from the path in the first argument (or a built-in path),
	 * runs the split on one slice with fctRadius 1.0 and one thread per processor, then shows the
	 * input and the result.
	 */
	public static void main (String [] ss)
	{
		
		int mx=0, my=0, mz=0;
		double  dx=1.0,  dy=1.0,  dz=1.0;
		boolean [] msk = null;
		// readMskVol returns an Object array: sizes at 0 to 2, the boolean mask at 3, and, for
		// longer arrays, the spacing at 6 to 8.
		Object [] objMsk = xImageVolIO.readMskVol (ss.length > 0 ? ss[0] : "E:/Data/Images/Sample/Sample5/4prepared/", 1, 255);
		mx  = ((Integer)   objMsk[0]).intValue ();
		my  = ((Integer)   objMsk[1]).intValue ();
		mz  = ((Integer)   objMsk[2]).intValue ();
		msk = ((boolean[]) objMsk[3]);
		// Without spacing entries, dx, dy and dz stay 1.0, so the distances are counted in voxels.
		if (objMsk.length > 7) {
			dx = ((Double) objMsk[6]).doubleValue ();		// if the input is a volume
			dy = ((Double) objMsk[7]).doubleValue ();	
			dz = ((Double) objMsk[8]).doubleValue ();
		}
		// Only the first slice is processed. Because z runs slowest in the mask layout, the first
		// mx*my entries are exactly that slice.
		mz = 1;
		boolean [] wmsk = new boolean [mx*my];
		System.arraycopy (  msk, 0, wmsk, 0, wmsk.length);

		System.out.println ("original mxyz = ( "+mx+", "+my+", "+mz+" ), dxyz = ( "+dx+", "+dy+", "+dz+")");

		int   [] anzSplit = new int [1];
		// The one-element array acts as an out parameter that receives the number of splits.
		boolean [] nmsk = splitShrink3D (mx, my, mz,  dx, dy, dz, wmsk, 1.0, Runtime.getRuntime ().availableProcessors (), anzSplit);
		if (nmsk != null) {
			xDisplay.DispVol (mx, my, mz, 1024, 1024, 2, wmsk, "msk", true);
			xDisplay.DispVol (mx, my, mz, 1024, 1024, 2, nmsk, "nmsk", true);
		}
		System.out.println ("Number of splits: "+anzSplit[0]);
	}


	/**
	 * Convenience overload with no split counter and no precomputed distances; distSort runs
	 * inside.
	 */
	public static boolean [] splitShrink3D (int nx, int ny, int nz, double dx, double dy, double dz, boolean [] msk, double fctRadius, int nThreads) {
		return splitShrink3D (nx, ny, nz, dx, dy, dz, msk, fctRadius, nThreads, null, null, null, 0);
	}

	
	/**
	 * Same as above, but anzSplit[0] is incremented once per split that is counted.
	 */
	public static boolean [] splitShrink3D (int nx, int ny, int nz, double dx, double dy, double dz, boolean [] msk, double fctRadius, int nThreads, int [] anzSplit) {
		return splitShrink3D (nx, ny, nz, dx, dy, dz, msk, fctRadius, nThreads, anzSplit, null, null, 0);
	}


	/**
	 * Passes any precomputed dst and idx. If either is null, both are recomputed from msk and the
	 * spacing.
	 */
	public static boolean [] splitShrink3D (int nx, int ny, int nz, double dx, double dy, double dz, boolean [] msk, double fctRadius, int nThreads, int [] anzSplit, double [] dst, int [] idx) {
		return splitShrink3D (nx, ny, nz, dx, dy, dz, msk, fctRadius, nThreads, anzSplit, dst, idx, 0);
	}


	/**
	 * No spacing is taken here, so dst and idx must be non-null: the delegate indexes them without
	 * a null check.
	 */
	public static boolean [] splitShrink3D (int nx, int ny, int nz, boolean [] msk, double fctRadius, int nThreads, int [] anzSplit, double [] dst, int [] idx) {
		return splitShrink3D (nx, ny, nz, msk, fctRadius, nThreads, anzSplit, dst, idx, 0);
	}

	
	/**
	 * When distances are missing, distSort supplies the full distance volume as element 0 and the
	 * filtered voxel order as element 1. dst is therefore indexed by voxel position, not by rank,
	 * which is what dst[idx[i]] in the delegate needs.
	 */
	public static boolean [] splitShrink3D (int nx, int ny, int nz, double dx, double dy, double dz, boolean [] msk, double fctRadius, int nThreads, int [] anzSplit, double [] dst, int [] idx, int nInfo)
	{
		if ( (dst == null) || (idx == null) ) {
			Object [] erg    = distSort (nx, ny, nz, dx, dy, dz, msk, nThreads);
					    dst  = (double []) erg[0];
					    idx  =   (int []) erg[1];
		}
		return splitShrink3D (nx, ny, nz,  msk, fctRadius, nThreads, anzSplit, dst, idx, nInfo);
	}


	/**
	 * Same peeling loop as the splitShrink3D below, but with no kept set. Parts are size-checked
	 * and radius-checked only when fctRadius is below 1.0, and a single-voxel part already blocks
	 * a split. It returns mskOut without displaying it.
	 */
	public static boolean [] splitShrink3DOLD (int nx, int ny, int nz, boolean [] msk, double fctRadius, int nThreads, int [] anzSplit, double [] dst, int [] idx, int nInfo)
	{
		Object [] objNei = createNeighbours (nx, ny, nz);
		int   []    nei  = (int []) objNei[0];
		int   []    sx   = (int []) objNei[1];
		int   []    sy   = (int []) objNei[2];
		int   []    sz   = (int []) objNei[3];
		boolean [] mskIn = msk.clone ();
		boolean [] mskOut= msk.clone ();
		for (int i=0; i<idx.length; i++) {
			double rad = dst[idx[i]];
			// Prints about nInfo times. For example, 1000 voxels and nInfo 10 give a step of
			// 1000/10+1 = 101.
			if ((nInfo > 0) && (i % (idx.length / nInfo + 1) == 0)) ps.println ("current distance: "+rad);
			int x = idx[i] % nx;
			int y = idx[i] / nx % ny;
			int z = idx[i] / (nx*ny);

			boolean erase=false;
			if ( (1<=x)&&(x<nx-1) && (1<=y)&&(y<ny-1)&&(1<=z)&&(z<nz-1) ) { // inner voxel, all 26 neighbours exist
				if (checkAllowedA (mskIn, idx[i], nei)) erase = true;
			} else {
				if (checkAllowedB (nx, ny, nz, mskIn, idx[i], nei, sx, sy, sz)) erase = true;
			}
			if (erase) {
				mskIn [idx[i]]=false;
			} else {
				mskIn [idx[i]]=false;
				boolean [] found = new boolean [nei.length];
				boolean canSplit = false;
				for (int j=0; (!canSplit)&&(j<nei.length); j++) {
					if ( (nei[j] != 0) && (0<= x+sx[j]) && (x+sx[j] < nx) && (0<= y+sy[j]) && (y+sy[j] < ny) && (0<= z+sz[j]) && (z+sz[j] < nz) ) {
						if (mskIn[idx[i]+nei[j]])  canSplit = true;
					}
				}
				// With fctRadius of 1.0 or more, canSplit keeps the value from the plain neighbour
				// test above.
				if (fctRadius < 1.0) {
					for (int j=0; (canSplit)&&(j<nei.length); j++) {
						int fpos = idx[i]+nei[j];
						if ( (nei[j] != 0) && (!found[1+sx[j]+(1+sy[j])*3+(1+sz[j])*9]) ) {
							if ( (0<= x+sx[j]) && (x+sx[j] < nx) && (0<= y+sy[j]) && (y+sy[j] < ny) && (0<= z+sz[j]) && (z+sz[j] < nz) ) {
								if (mskIn[fpos]) {
									int   [] fill = xnn7RegGrow3D.reggro3D (nx, ny, nz, fpos, 26, mskIn);
									if (fill.length <= 1) canSplit = false;
									double rad1 = 0; 
					   				for (int p=0; p<fill.length; p++) {
								   		int dx1 = (fill[p]       % nx) - x;
								   		int dy1 = (fill[p] /nx   % ny) - y;
								   		int dz1 = (fill[p] /nx/ny)     - z;
								   		if ( (Math.abs (dx1)<=1)&&(Math.abs (dy1)<=1)&&(Math.abs (dz1)<=1) ) found[1+dx1+(1+dy1)*3+(1+dz1)*9] = true;
										rad1 = dst[fill[p]] > rad1 ? dst[fill[p]] : rad1;
								   	}
				   					System.out.println ("region growing "+fill.length+", "+rad1);
									if (!(rad <= rad1 * fctRadius)) canSplit = false;
								}
							}
						}
					}
				}
				mskIn [idx[i]]=true;
				if (canSplit) {
									  
					int [] fillOut = xnn7RegGrow3D.reggro3D (nx, ny, nz, idx[i], 26, mskOut);
					for   (int par=0; par<fillOut.length; par++) mskOut[fillOut[par]] = false;
					int [] fillIn  = xnn7RegGrow3D.reggro3D (nx, ny, nz, idx[i], 26, mskIn);
					for (int par=0; par<fillIn.length; par++) mskOut[fillIn[par]] = true;

					if (anzSplit  != null)   if ((fillOut.length > 1) && (fillIn.length > 0)) anzSplit[0]++;
					mskIn [idx[i]] = false;
					mskOut[idx[i]] = false;
				}
			}
		}
		return mskOut;
	}



	/**
	 * Core peeling pass. mskIn is the shrinking core and mskOut the result. For each voxel in idx
	 * order: erase it if its neighbours stay connected without it; keep it if it touches a kept
	 * voxel; otherwise test whether clearing it leaves two or more adequate parts. If so, replace
	 * its mskOut component by the mskIn core and cut at the voxel; if not, mark it kept. It
	 * displays both masks before returning.
	 */
	public static boolean [] splitShrink3D (int nx, int ny, int nz, boolean [] msk, double fctRadius, int nThreads, int [] anzSplit, double [] dst, int [] idx, int nInfo)
	{
		Object [] objNei = createNeighbours (nx, ny, nz);
		int   []    nei  = (int []) objNei[0];
		int   []    sx   = (int []) objNei[1];
		int   []    sy   = (int []) objNei[2];
		int   []    sz   = (int []) objNei[3];
		boolean [] mskIn = msk.clone ();
		boolean [] mskOut= msk.clone ();
		// Once a voxel is kept, every later voxel touching it is kept too. This stops growth
		// around a voxel that could not be cut.
		boolean [] kept  = new boolean [msk.length];	// voxels that could not be removed
		long m0 = System.currentTimeMillis ();
		for (int i=0; i<idx.length; i++) {
			double rad = dst[idx[i]];
			// Periodic progress is printed only when nInfo is between 1 and idx.length. A larger
			// nInfo switches to the per-voxel line further down.
			if ((nInfo > 0) && (nInfo <= idx.length) && (i % (idx.length / nInfo + 1) == 0)) ps.println ("current distance: "+rad+", "+((System.currentTimeMillis () - m0) / 1000)+" [sec]");
			int x = idx[i] % nx;
			int y = idx[i] / nx % ny;
			int z = idx[i] / (nx*ny);

			boolean erase=false;
			// Interior voxels skip the bounds checks, because all 26 offsets stay inside the
			// volume. Voxels on the border go through the checked variant.
			if ( (1<=x)&&(x<nx-1) && (1<=y)&&(y<ny-1)&&(1<=z)&&(z<nz-1) ) { // inner voxel, all 26 neighbours exist
				if (checkAllowedA (mskIn, idx[i], nei)) erase = true;
			} else {
				if (checkAllowedB (nx, ny, nz, mskIn, idx[i], nei, sx, sy, sz)) erase = true;
			}
			if (erase) {
				mskIn [idx[i]]=false;
			} else {
				// a voxel touching a kept voxel is kept as well
				boolean nextToKept = false;
				for (int j=0; (!nextToKept)&&(j<nei.length); j++) {
					if ( (nei[j] != 0) && (0<= x+sx[j]) && (x+sx[j] < nx) && (0<= y+sy[j]) && (y+sy[j] < ny) && (0<= z+sz[j]) && (z+sz[j] < nz) ) {
						if (kept[idx[i]+nei[j]])  nextToKept = true;
					}
				}
				if (nextToKept) {
					kept[idx[i]] = true;
				} else {
					// The voxel is cleared here so that the neighbour test and the region growing
					// below see the parts as they would be without it. It is set back before any
					// cut.
					mskIn [idx[i]]=false;
					boolean [] found = new boolean [nei.length];
					boolean canSplit = false;
					// If no neighbour is left in mskIn, there is nothing to separate, so the voxel
					// ends up kept.
					for (int j=0; (!canSplit)&&(j<nei.length); j++) {
						if ( (nei[j] != 0) && (0<= x+sx[j]) && (x+sx[j] < nx) && (0<= y+sy[j]) && (y+sy[j] < ny) && (0<= z+sz[j]) && (z+sz[j] < nz) ) {
							if (mskIn[idx[i]+nei[j]])  canSplit = true;
						}
					}
					for (int j=0; (canSplit)&&(j<nei.length); j++) {
						int fpos = idx[i]+nei[j];
						// found is indexed by neighbour position. Because createNeighbours orders
						// offsets with x fastest, 1+sx+(1+sy)*3+(1+sz)*9 equals j. Each part
						// touching the voxel is therefore grown only once, even when several of
						// its voxels are neighbours.
						if ( (nei[j] != 0) && (!found[1+sx[j]+(1+sy[j])*3+(1+sz[j])*9]) ) {
							if ( (0<= x+sx[j]) && (x+sx[j] < nx) && (0<= y+sy[j]) && (y+sy[j] < ny) && (0<= z+sz[j]) && (z+sz[j] < nz) ) {
								if (mskIn[fpos]) {
									int   [] fill = xnn7RegGrow3D.reggro3D (nx, ny, nz, fpos, 26, mskIn);
									// A part of four voxels or fewer blocks the split, so small
									// side branches are never cut off.
									if (fill.length <= 4) canSplit = false;
									double rad1 = 0; 
					   				for (int p=0; p<fill.length; p++) {
								   		int dx1 = (fill[p]       % nx) - x;
								   		int dy1 = (fill[p] /nx   % ny) - y;
								   		int dz1 = (fill[p] /nx/ny)     - z;
								   		if ( (Math.abs (dx1)<=1)&&(Math.abs (dy1)<=1)&&(Math.abs (dz1)<=1) ) found[1+dx1+(1+dy1)*3+(1+dz1)*9] = true;
										rad1 = dst[fill[p]] > rad1 ? dst[fill[p]] : rad1;
								   	}
									// Each part must reach a distance of at least rad/fctRadius.
									// For example, with rad 3.0 and fctRadius 1.0, a part whose
									// deepest voxel has dst 2.5 fails, because 3.0 <= 2.5 is
									// false.
									if (!(rad <= rad1 * fctRadius)) canSplit = false;
								}
							}
						}
					}
					if (nInfo > idx.length) ps.println ("current distance: "+rad+", "+((System.currentTimeMillis () - m0) / 1000)+" [sec], "+i+" of "+idx.length);
					// Restored before the region growing, so that fillIn joins all the parts
					// through this voxel.
					mskIn [idx[i]]=true;
					if (canSplit) {
						int pos = idx[i];
						// The whole mskOut component through pos is cleared and then refilled with
						// the mskIn component through pos. Voxels already peeled from that
						// component drop out of the result.
						int [] fillOut = xnn7RegGrow3D.reggro3D (nx, ny, nz, pos, 26, mskOut);
						for   (int par=0; par<fillOut.length; par++) mskOut[fillOut[par]] = false;
						int [] fillIn  = xnn7RegGrow3D.reggro3D (nx, ny, nz, pos, 26, mskIn);
						for (int par=0; par<fillIn.length; par++) mskOut[fillIn[par]] = true;

						// A split counts only if the replaced component had more than the single
						// voxel and the core was found.
						if (anzSplit  != null)   if ((fillOut.length > 1) && (fillIn.length > 0)) anzSplit[0]++;
						// Clearing the voxel in both masks is the actual cut. Later voxels then
						// see the parts as separate.
						mskIn [idx[i]] = false;
						mskOut[idx[i]] = false;
					} else {
						// The voxel stays in mskIn as part of the core, and its neighbours inherit
						// the kept state.
						kept[idx[i]] = true;
					}
				}
			}
		}
		xDisplay.DispVol (nx, ny, nz, 1024, 1024, 2, mskIn,  "wmsk", true);
		xDisplay.DispVol (nx, ny, nz, 1024, 1024, 2, mskOut, "nmsk", true);
		return mskOut;
	}



	/**
	 * Layer-wise variant. It clears all voxels sharing one distance value, relabels the remaining
	 * mask, and looks for former components that now hold two or more labels. If at least two of
	 * those parts are deep enough, performSplitting0 picks the cut voxels, which are collected in
	 * wmsk and returned. Colour views of each split box are shown.
	 */
	public static boolean [] splitShrink3D2 (int mx, int my, int mz, boolean [] msk, double fctRadius, int nThreads, int [] anzSplit, double [] dst, int [] idx, int nInfo)
	{
		boolean [] wmsk    = new boolean[msk.length];
		boolean [] mski    = msk.clone ();
		boolean [] mskPrev = msk.clone ();
		boolean [] wmski   = msk.clone ();
		// klab holds one array of voxel indices per connected component of the mask before the
		// current layer is removed.
		int [][] klab = xnLabeln.labelnBuf (mx, my, mz, mskPrev, false);
		int ii = 0;
		// With a limit of 3, all 26 neighbour offsets are kept.
		Object [] objNei  = createNeighbours2 (mx, my, mz, 3);
		int   []    nd   = (int []) objNei[0];
		int   [] ndx   = (int []) objNei[1];
		int   [] ndy   = (int []) objNei[2];
		int   [] ndz   = (int []) objNei[3];
		int nSplit = 5;

		// Voxels with equal distance must sit next to each other in idx, because a layer ends at
		// the first different value.
		while (ii < idx.length) {
			int    idx1 =  ii;
			// all voxels with the same distance are removed in one step
			while ((ii < idx.length) && (dst[idx[ii]] == dst[idx[idx1]]))  ii++;
			System.out.println ("================================================================> "+dst[idx[idx1]]+", "+dst[idx[ii-1]]);

			for (int i=idx1; i<ii; i++) 	wmski[idx[i]] = false;
			int [][] klab0= xnLabeln.labelnBuf (mx, my, mz, wmski, false);
			int []   ksp  = new int [msk.length];
			// ksp maps each voxel to its 1-based component number in the new labelling, and to 0
			// for voxels outside the remaining mask.
			for (int i=0; i<klab0.length; i++)
				for (int j=0; j<klab0[i].length; j++) 
					ksp[klab0[i][j]] = i+1;
			for (int i=0; i<klab.length; i++) {
				// does the former component now consist of at least two labels
				int j=0;
				int ikl0 = 0;
				while ( (j<klab[i].length) && (ksp[klab[i][j]]  == 0) ) j++;
				if (j<klab[i].length) ikl0 = ksp[klab[i][j]];
				int ikl1 = ikl0;
				while ( (j<klab[i].length) && ( (ksp[klab[i][j]]  == 0) || (ksp[klab[i][j]]  == ikl0) ) ) j++;
				if (j<klab[i].length) ikl1 = ksp[klab[i][j]];

				if (ikl0 != ikl1) {
					int anzSp = 0;
					int [] klabVal = new int [klab[i].length];
					// Builds the list of distinct new labels in the old component with a linear
					// search, so anzSp is the number of parts.
					for (int j1=0; j1<klab[i].length; j1++) {
						boolean klabe = false;
						int j2=0;
						while ((!klabe)&&(j2<anzSp)) if (ksp[klab[i][j1]]==klabVal[j2++]) klabe = true;
						if ((!klabe)&&(ksp[klab[i][j1]] > 0))  klabVal[anzSp++] = ksp[klab[i][j1]];
					}
					double [] klabDistA = new double [anzSp];
					//// maximum distances in each continuous region
					double klabDistE = 0;
					// klabDistA[k] is the deepest distance in part k. klabDistE is the deepest
					// distance among the old component's voxels that no longer belong to any part.
					for (int j1=0; j1<klab[i].length; j1++) {
						if (ksp[klab[i][j1]] > 0) {
							int j2=0;
							while ( (j2<anzSp)&&(ksp[klab[i][j1]] != klabVal[j2])  ) j2++;
							klabDistA[j2] = dst[klab[i][j1]] > klabDistA[j2] ? dst[klab[i][j1]] : klabDistA[j2];
						}
						if (ksp[klab[i][j1]] == 0) klabDistE = dst[klab[i][j1]] > klabDistE ? dst[klab[i][j1]] : klabDistE;
					}

					int anz = 0;
					// Counts parts at least as deep as the removed voxels, scaled by fctRadius.
					// For example, with removed depth 2.5, part depths 4.0, 2.0 and 3.1, and
					// fctRadius 1.0, anz is 2, so a split is handled.
					for (int j1=0; j1<anzSp; j1++) if (klabDistE <= klabDistA[j1]*fctRadius) anz++;

					System.out.print ("++++++++++++++++++ anzSplit="+anzSp+"  anzOk="+anz+"  maxDst0To1="+klabDistE+"  maxDst0" );
					for (int j1=0; j1<anzSp; j1++) System.out.print ("["+j1+"]="+klabDistA[j1]);
					System.out.println ();

					if (anz >= 2) {					// At least two Areas with smaller radius
						nSplit++;
						int showOnly = -1;
						boolean show = (showOnly < 0) || (nSplit == showOnly);
						// Argument mapping: the current mask wmski is passed as wmsk, ksp as the
						// labels, the old component as klabIdx, and mski last, where
						// performSplitting0 clears voxels that do not split.
						Object [] objErg =  performSplitting0 (mx, my, mz, wmski, ksp, klab[i], ndx, ndy, ndz, nd, mski);
						int [] messSpl0 = (int []) objErg[0];
						int [] messSpl  = (int []) objErg[1];
						int [] nBox     = (int []) objErg[2];	// 0: background, 1: component, 2: remaining mask
						int [] dims     = (int []) objErg[3];
						int xs = dims[0];
						int ys = dims[1];
						int zs = dims[2];
						int x0 = dims[3];
						int y0 = dims[4];
						int z0 = dims[5];
						System.out.println ("skip "+messSpl.length+" of "+(xs*ys*zs));

						int white  = new Color (255, 255, 255).getRGB ();
						int black  = new Color (  0,   0,   0).getRGB ();
						int red    = new Color (255,   0,   0).getRGB ();
						int green  = new Color (  0, 255,   0).getRGB ();
						int yellow = new Color (255, 255,   0).getRGB ();
						int blue   = new Color (  0,   0, 255).getRGB ();
						int [] rgbBox = new int [xs*ys*zs];
						// Box positions are mapped back to volume coordinates through the box
						// origin. The component colour (green) and the remaining-mask colour
						// (blue) override white.
						for (int pp=0; pp<nBox.length; pp++) {
							if (msk[pp%xs+x0+(pp/xs%ys+y0)*mx+(pp/(xs*ys)+z0)*mx*my]) rgbBox[pp] = white;
							else if (nBox[pp] == 0)                                       rgbBox[pp] = black;
							else                                                          rgbBox[pp] = yellow;
							if (nBox[pp] == 1)      rgbBox[pp] = green;
							else if (nBox[pp] == 2) rgbBox[pp] = blue;
						}
						for (int pp=0; pp<messSpl0.length; pp++) rgbBox[messSpl0[pp]] = red;
						if (show) xDisplay.DispRgbVol (xs, ys, zs, 1024, 1024, 2, rgbBox, "imsk01 ("+xs+", "+ys+", "+zs+")", true);

						// messSpl holds volume indices, while messSpl0 holds the same voxels as
						// box indices, used for the red marks above.
						for (int pp=0; pp<messSpl.length; pp++)     wmsk[messSpl[pp]] = true;
					}
				}
			}
			// The new labelling becomes the reference for the next layer.
			klab = klab0;
		}
		xDisplay.DispVol (mx, my, mz, 1024, 1024, 2, wmsk, "resMsk", true);
		return wmsk;
	}



	/**
	 * Same layer scheme as splitShrink3D2, but it also counts the voxels of each part, prints
	 * those counts in sorted order, and finds cut voxels with performSplitting on the whole
	 * volume. It returns early once nSplit exceeds maxSplit.
	 */
	public static boolean [] splitShrink3D3 (int mx, int my, int mz, boolean [] msk, double fctRadius, int nThreads, int [] anzSplit, double [] dst, int [] idx, int nInfo)
	{
		boolean [] wmsk    = new boolean[msk.length];
		boolean [] mski    = msk.clone ();
		boolean [] mskPrev = msk.clone ();
		boolean [] wmski   = msk.clone ();
		int [][] klab = xnLabeln.labelnBuf (mx, my, mz, mskPrev, false);
		int ii = 0;
		Object [] objNei  = createNeighbours2 (mx, my, mz, 3);
		int   []    nd   = (int []) objNei[0];
		int   [] ndx   = (int []) objNei[1];
		int   [] ndy   = (int []) objNei[2];
		int   [] ndz   = (int []) objNei[3];
		int nSplit = 1;

		while (ii < idx.length) {
			int    idx1 =  ii;
			// all voxels with the same distance are removed in one step
			while ((ii < idx.length) && (dst[idx[ii]] == dst[idx[idx1]]))  ii++;

			for (int i=idx1; i<ii; i++) 	wmski[idx[i]] = false;
			int [][] klab0= xnLabeln.labelnBuf (mx, my, mz, wmski, false);
			int []   ksp  = new int [msk.length];
			for (int i=0; i<klab0.length; i++)
				for (int j=0; j<klab0[i].length; j++) 
					ksp[klab0[i][j]] = i+1;
			for (int i=0; i<klab.length; i++) {
				// does the former component now consist of at least two labels
				int j=0;
				int ikl0 = 0;
				while ( (j<klab[i].length) && (ksp[klab[i][j]]  == 0) ) j++;
				if (j<klab[i].length) ikl0 = ksp[klab[i][j]];
				int ikl1 = ikl0;
				while ( (j<klab[i].length) && ( (ksp[klab[i][j]]  == 0) || (ksp[klab[i][j]]  == ikl0) ) ) j++;
				if (j<klab[i].length) ikl1 = ksp[klab[i][j]];

				if (ikl0 != ikl1) {
					System.out.print ("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! ");
					int anzSp = 0;
					int [] klabVal = new int [klab[i].length];
					for (int j1=0; j1<klab[i].length; j1++) {
						boolean klabe = false;
						int j2=0;
						while ((!klabe)&&(j2<anzSp)) if (ksp[klab[i][j1]]==klabVal[j2++]) klabe = true;
						if ((!klabe)&&(ksp[klab[i][j1]] > 0))  klabVal[anzSp++] = ksp[klab[i][j1]];
					}
					double [] klabDistA = new double [anzSp];
					int    [] klabDistN = new int    [anzSp];
					//// maximum distances in each continuous region
					double klabDistE = 0;
					for (int j1=0; j1<klab[i].length; j1++) {
						if (ksp[klab[i][j1]] > 0) {
							int j2=0;
							while ( (j2<anzSp)&&(ksp[klab[i][j1]] != klabVal[j2])  ) j2++;
							klabDistA[j2] = dst[klab[i][j1]] > klabDistA[j2] ? dst[klab[i][j1]] : klabDistA[j2];
							klabDistN[j2]++;
						}
						if (ksp[klab[i][j1]] == 0) klabDistE = dst[klab[i][j1]] > klabDistE ? dst[klab[i][j1]] : klabDistE;
					}
					// idx1x is an index order over the part sizes. It is used only for the
					// printout.
					int [] idx1x = xSort.sort (klabDistN);
					for (int j1=0; j1<anzSp; j1++) System.out.print ("["+j1+"]="+klabDistN[idx1x[j1]]+" ");
					System.out.println ();

					int anz = 0;
					for (int j1=0; j1<anzSp; j1++) if (klabDistE <= klabDistA[j1]*fctRadius) anz++;

					if (anz >= 2) {					// At least two Areas with smaller radius
						nSplit++;
						int maxSplit = 10;
						int showOnly = -1;
						boolean show = (showOnly < 0) || (nSplit == showOnly);
						// mskPrev (the mask before this layer) and wmski (the mask after it) are
						// passed. ksp and the old component select the voxels to test.
						int [] messSpl = performSplitting  (mx, my, mz, mskPrev, wmski, ksp, klab[i], ndx, ndy, ndz, nd);

						// the box is the whole volume
						int xs = mx;
						int ys = my;
						int zs = mz;
						int x0 = 0;
						int y0 = 0;
						int z0 = 0;
						int x1 = mx-1;
						int y1 = my-1;
						int z1 = mz-1;
						int [] nBox = new int [xs*ys*zs];	// 0: background, 1: component, 2: remaining mask
						// Since the box is the whole volume with origin 0, each component index
						// lands at its own volume position.
						for (int pp=0; pp<klab[i].length; pp++) nBox[klab[i][pp]%mx-x0+(klab[i][pp]/mx%my-y0)*xs+(klab[i][pp]/(mx*my)-z0)*xs*ys] = 1;
						int pb = 0;
						for (int z=z0; z<=z1; z++) {
							for (int y=y0; y<=y1; y++) {
								for (int x=x0; x<=x1; x++) {
									if (wmski[x+y*mx+z*mx*my]) nBox[pb] = 2;
									pb++;
								}
							}
						}

						int white  = new Color (255, 255, 255).getRGB ();
						int black  = new Color (  0,   0,   0).getRGB ();
						int red    = new Color (255,   0,   0).getRGB ();
						int green  = new Color (  0, 255,   0).getRGB ();
						int yellow = new Color (255, 255,   0).getRGB ();
						int blue   = new Color (  0,   0, 255).getRGB ();
						int [] rgbBox = new int [xs*ys*zs];
						for (int pp=0; pp<nBox.length; pp++) {
							if (msk[pp%xs+x0+(pp/xs%ys+y0)*mx+(pp/(xs*ys)+z0)*mx*my]) rgbBox[pp] = white;
							else if (nBox[pp] == 0)                                       rgbBox[pp] = black;
							else                                                          rgbBox[pp] = yellow;
							if (nBox[pp] == 1)      rgbBox[pp] = green;
							else if (nBox[pp] == 2) rgbBox[pp] = blue;
						}
						for (int pp=0; pp<messSpl.length; pp++) rgbBox[messSpl[pp]] = red;
						if (show) xDisplay.DispRgbVol (xs, ys, zs, 1024, 1024, 2, rgbBox, "imsk01 ("+xs+", "+ys+", "+zs+")", true);

						for (int pp=0; pp<messSpl.length; pp++)     wmsk[messSpl[pp]] = true;
						// Stops after the split count passes maxSplit and returns the splits so
						// far. nSplit starts at 1, so this happens after 10 splits.
						if (nSplit > maxSplit) return wmsk;
					}
				}
			}
			// The current mask becomes the previous one, so the next layer's test sees only the
			// newly removed voxels as removed.
			mskPrev = wmski.clone ();
			klab = klab0;
		}
		xDisplay.DispVol (mx, my, mz, 1024, 1024, 2, mski, "wMsk",   true);
		xDisplay.DispVol (mx, my, mz, 1024, 1024, 2, wmsk, "resMsk", true);
		return wmsk;
	}



		/**
		 * Computes the distance transform of msk with spacing dx, dy and dz, single-threaded when
		 * nThreads is 1 or less. It keeps the sorted entries that lie in the mask and have a
		 * non-negative distance. The result is {full distance volume, kept indices, their sorted
		 * values}.
		 */
		public static Object [] distSort (int mx, int my, int mz, double dx, double dy, double dz, boolean [] msk, int nThreads)
		{
			xEucDistTransDxyz ed = new xEucDistTransDxyz (mx, my, mz,  dx, dy, dz,  msk);

			Object [] objSort = nThreads <= 1 ? ed.calcDistSort () : ed.calcDistSort (nThreads);
			double []  volEdt  = ed.result;
			double []  sortIed = (double [])    objSort[0];
			int    []  idx     = (int[])       objSort[1];

			// The transform object and its sort result are dropped before the filtered copies are
			// allocated, so the large arrays can be reclaimed first.
			ed     = null;
			objSort= null;
			System.gc ();

			int []     idx0 = new int   [idx.length];
			double  [] sorI0= new double[sortIed.length];
			int anz = 0;
			for (int i=0; i<idx.length; i++) {
				// The filter keeps the relative order of the sort, so idx and sortIed stay in
				// step.
				if ( (msk[idx[i]]) &&  (volEdt[idx[i]] >= 0) ) {
					idx0   [anz]   = idx  [i];
					sorI0[anz++] = sortIed[i];
				}
			}
			idx   = new int    [anz];
			System.arraycopy (idx0,  0, idx,  0, anz);
			sortIed = new double [anz];
			System.arraycopy (sorI0, 0, sortIed, 0, anz);
			// Element 0 is the per-voxel distance volume, not the sorted values. Callers index it
			// with dst[idx[i]].
			return new Object [] {volEdt, idx, sortIed};
		}



	/**
	 * Reports whether an interior voxel can be erased without splitting its 26-neighbourhood. It
	 * returns true if the voxel is already cleared, or if all of its in-mask neighbours form one
	 * connected group. It returns false for a voxel with no set neighbour.
	 */
	private static boolean checkAllowedA (boolean [] msk, int idx, int [] nei)
	{
		if (!msk[idx]) return true;
		int anz = 0;
		// nei[13] is 0, so the centre counts itself. anz == 1 therefore means no neighbour is set.
		for (int i=0; i<nei.length; i++) if (msk[idx+nei[i]]) anz++;
		if (anz == 1) return false;					// Endkerbe
		int i = 0;
		while ( (i == 13) || ((i < nei.length) && (!msk[idx+nei[i]])) ) i++;	// first neighbour inside the object, the centre is skipped
		if (i < nei.length) {
			boolean [] found = growNeighoursA (msk, idx, i, nei);
			found[i]  = true;
			found[13] = true;
			// Any set neighbour that the flood did not reach lies in a second group, so erasing
			// the centre would disconnect the neighbourhood.
			for (int ii=0; ii<found.length; ii++) if ((!found[ii]) && (msk[idx+nei[ii]])) return false;
		}
		return true;
	}

	


	/**
	 * Same test as checkAllowedA for voxels on the volume border. Every neighbour access is
	 * guarded by isIn, so offsets that leave the volume count as cleared.
	 */
	private static boolean checkAllowedB (int nx, int ny, int nz, boolean [] msk, int idx, int [] nei, int [] sx, int [] sy, int [] sz)
	{
		if (!msk[idx]) return true;
		int anz = 0;
		for (int i=0; i<nei.length; i++) if ((isIn (nx, ny, nz, idx, sx[i], sy[i], sz[i])) && (msk[idx+nei[i]])) anz++;
		if (anz == 1) return false;					// Endkerbe
			int i = 0;
			while ( (i == 13) || ((i < nei.length) && ((!isIn (nx, ny, nz, idx, sx[i], sy[i], sz[i])) || (!msk[idx+nei[i]]))) ) i++; 	// first neighbour inside the object, the centre is skipped
			if (i<nei.length) {
				boolean [] found = growNeighoursB (nx, ny, nz, msk, idx, i, nei, sx, sy, sz);
				found[i]  = true;
				found[13] = true;
				for (int ii=0; ii<found.length; ii++) if ((!found[ii]) && (isIn (nx, ny, nz, idx, sx[ii], sy[ii], sz[ii])) && (msk[idx+nei[ii]])) return false;
			}
		return true;
	}	



	/**
	 * Flood fill over the 26 neighbour positions of a voxel, leaving out the centre. It starts at
	 * position id and returns which positions are set in msk and reachable from it.
	 */
	private static boolean [] growNeighoursA (boolean [] msk, int idx, int id, int [] nei)
	{
	
		// neiPos[w] lists the positions in the 3x3x3 block that touch position w, excluding the
		// centre 13. The numbering must match createNeighbours, where position =
		// (x+1)+(y+1)*3+(z+1)*9.
		int [][] neiPos = { 
										{ 1,  3,  9,  4, 10, 12},           
									    { 2,  0,  4, 10,  5,  3, 11,  9, 14, 12 },           
									    { 1,  5, 11,  4, 10, 14 },           
									    { 4,  6,  0, 12,  7,  1, 15,  9, 16, 10 },           
									    { 5,  3,  7,  1,  8,  6,  2,  0, 14, 12, 16, 10, 17, 15, 11,  9 },         
									    { 4,  8,  2, 14,  7,  1, 17, 11, 16, 10 },   
									    { 7,  3, 15,  4, 16, 12 },   
									    { 8,  6,  4, 16,  5,  3, 17, 15, 14, 12, },         
									    { 7,  5, 17,  4, 16, 14 },           
									    {10, 12, 18,  0, 19, 21,  1,  3, 22,  4 },           
									    {11,  9, 19,  1, 14, 12, 20, 18, 22,  2,  0,  4, 23, 21,  5,  3 },         
									    {10, 14, 20,  2, 19, 23,  1,  5, 22,  4 },           
									    {15,  9, 21,  3, 16, 10, 22, 24, 18,  4,  6,  0, 25, 19,  7,  1 },         
									    	    new int [0], // 13
									    {17, 11, 23,  5, 16, 10, 22, 26, 20,  4,  8,  2, 25, 19,  7,  1 },         
									    {16, 12, 24,  6, 25, 21,  7,  3, 22,  4 },           
									    {17, 15, 25,  7, 14, 12, 26, 24, 22,  8,  6,  4, 23, 21,  5,  3 },         
									    {16, 14, 26,  8, 25, 23,  7,  5, 22,  4 },           
									    {19, 21,  9, 22, 10, 12 },           
									    {20, 18, 22, 10, 23, 21, 11,  9, 14, 12 },           
									    {19, 23, 11, 22, 10, 14 },           
									    {22, 24, 18, 12, 25, 19, 15,  9, 16, 10 },         
									    {23, 21, 25, 19, 26, 24, 20, 18, 14, 12, 16, 10, 17, 15, 11,  9 },         
									    {22, 26, 20, 14, 25, 19, 17, 11, 16, 10 },   
									    {25, 21, 15, 22, 16, 12 },   
									    {26, 24, 22, 16, 23, 21, 17, 15, 14, 12 },         
									    {25, 23, 17, 22, 16, 14 }    };           
		// hm is an explicit stack. A position is pushed only while it is not done and is then
		// marked done, so at most 27 entries are pushed.
		int [] hm = new int [neiPos.length];
		hm[0] = id; 
		int p = 1;
		boolean [] found = new boolean [nei.length];
		boolean [] done  = new boolean [neiPos.length];
		while (p > 0) {
			int h = hm[p-1];
			p--;
			for (int i=0; i<neiPos[h].length; i++) {
				int w = neiPos[h][i];
				if (!done[w]) {
					if (msk[idx+nei[w]]) {
						hm[p++] = w;
						found[w] = true;
					}
				}
				done [w] = true;
			}
		}
		return found;
	}
	



	/**
	 * Border version of growNeighoursA. Positions outside the volume are treated as cleared and
	 * never pushed.
	 */
	private static boolean [] growNeighoursB (int nx, int ny, int nz, boolean [] msk, int idx, int id, int [] nei, int [] sx, int [] sy, int [] sz)
	{
	
		int [][] neiPos = { 
										{ 1,  3,  9,  4, 10, 12},           
									    { 2,  0,  4, 10,  5,  3, 11,  9, 14, 12 },           
									    { 1,  5, 11,  4, 10, 14 },           
									    { 4,  6,  0, 12,  7,  1, 15,  9, 16, 10 },           
									    { 5,  3,  7,  1,  8,  6,  2,  0, 14, 12, 16, 10, 17, 15, 11,  9 },         
									    { 4,  8,  2, 14,  7,  1, 17, 11, 16, 10 },   
									    { 7,  3, 15,  4, 16, 12 },   
									    { 8,  6,  4, 16,  5,  3, 17, 15, 14, 12, },         
									    { 7,  5, 17,  4, 16, 14 },           
									    {10, 12, 18,  0, 19, 21,  1,  3, 22,  4 },           
									    {11,  9, 19,  1, 14, 12, 20, 18, 22,  2,  0,  4, 23, 21,  5,  3 },         
									    {10, 14, 20,  2, 19, 23,  1,  5, 22,  4 },           
									    {15,  9, 21,  3, 16, 10, 22, 24, 18,  4,  6,  0, 25, 19,  7,  1 },         
									    	    new int [0], // 13
									    {17, 11, 23,  5, 16, 10, 22, 26, 20,  4,  8,  2, 25, 19,  7,  1 },         
									    {16, 12, 24,  6, 25, 21,  7,  3, 22,  4 },           
									    {17, 15, 25,  7, 14, 12, 26, 24, 22,  8,  6,  4, 23, 21,  5,  3 },         
									    {16, 14, 26,  8, 25, 23,  7,  5, 22,  4 },           
									    {19, 21,  9, 22, 10, 12 },           
									    {20, 18, 22, 10, 23, 21, 11,  9, 14, 12 },           
									    {19, 23, 11, 22, 10, 14 },           
									    {22, 24, 18, 12, 25, 19, 15,  9, 16, 10 },         
									    {23, 21, 25, 19, 26, 24, 20, 18, 14, 12, 16, 10, 17, 15, 11,  9 },         
									    {22, 26, 20, 14, 25, 19, 17, 11, 16, 10 },   
									    {25, 21, 15, 22, 16, 12 },   
									    {26, 24, 22, 16, 23, 21, 17, 15, 14, 12 },         
									    {25, 23, 17, 22, 16, 14 }    };           
		int [] hm = new int [neiPos.length];
		hm[0] = id; 
		int p = 1;
		boolean [] found = new boolean [nei.length];
		boolean [] done  = new boolean [neiPos.length];
		while (p > 0) {
			int h = hm[p-1];
			p--;
			for (int i=0; i<neiPos[h].length; i++) {
				int w = neiPos[h][i];
				if (!done[w]) {
					if ( (isIn (nx, ny, nz, idx, sx[w], sy[w], sz[w])) && (msk[idx+nei[w]]) ) {
						hm[p++] = w;
						found[w] = true;
					}
				}
				done [w] = true;
			}
		}
		return found;
	}
	



	/**
	 * Tests whether the voxel at linear index idx, moved by offset (x, y, z), is still inside an
	 * nx by ny by nz volume.
	 */
	private static boolean isIn (int nx, int ny, int nz, int idx, int x, int y, int z) {
		return  (  (0<=idx%nx+x) && (idx%nx+x<nx)  &&  (0<=idx/nx%ny+y) && (idx/nx%ny+y<ny)  &&  (0<=idx/(nx*ny)+z) && (idx/(nx*ny)+z<nz)  ) ;
	}	


	

	/**
	 * Builds all 27 offsets of the 3x3x3 block, with x fastest and then y and z, so offset 13 is
	 * the centre. It returns the linear offsets and their per-axis parts.
	 */
	private static Object [] createNeighbours (int mx, int my, int mz) {

		int [] sx = new int [27];
		int [] sy = new int [27];
		int [] sz = new int [27];
		int anz = 0;
		for (int z=-1; z<=1; z++) {
			for (int y=-1; y<=1; y++) {
				for (int x=-1; x<=1; x++) {
					sx[anz] = x;
					sy[anz] = y;
					sz[anz] = z;
					anz++;
				}
			}
		}

		int [] nei = new int [sx.length];
		// Linear offset for the x-fastest layout. For example, in a 100 by 50 volume, offset (1,
		// -1, 1) gives 1 - 100 + 5000 = 4901.
		for (int i=0; i<nei.length; i++) nei[i] = sx[i] + sy[i]*mx + sz[i]*mx*my;
		return new Object [] {nei, sx, sy, sz};
	}
	


	/**
	 * Builds the non-zero neighbour offsets whose coordinate sum |x|+|y|+|z| is at most
	 * distanzQuadrat. For steps of -1, 0 or 1 that sum equals the squared length, so a limit of 1
	 * gives 6 offsets, 2 gives 18, and 3 gives all 26, in x-fastest order.
	 */
	private static Object [] createNeighbours2 (int mx, int my, int mz, int distanzQuadrat) {

		int [] sx0 = new int [26];
		int [] sy0 = new int [26];
		int [] sz0 = new int [26];
		int anz = 0;
		for (int z=-1; z<=1; z++) {
			for (int y=-1; y<=1; y++) {
				for (int x=-1; x<=1; x++) {
					int dist = Math.abs(x)+Math.abs(y)+Math.abs(z);
					if ( (dist <= distanzQuadrat) && (dist > 0) ) {
						sx0[anz] = x;
						sy0[anz] = y;
						sz0[anz] = z;
						anz++;
					}
				}
			}
		}

		int [] sx = new int [anz];
		System.arraycopy (sx0, 0, sx, 0, anz);
		int [] sy = new int [anz];
		System.arraycopy (sy0, 0, sy, 0, anz);
		int [] sz = new int [anz];
		System.arraycopy (sz0, 0, sz, 0, anz);

		int [] nei = new int [sx.length];
		for (int i=0; i<nei.length; i++) nei[i] = sx[i] + sy[i]*mx + sz[i]*mx*my;
		return new Object [] {nei, sx, sy, sz};
	}
	



		/**
		 * Inspects the labelled neighbours of box voxel idx. It returns {anzB, first label found,
		 * flag bits, x, y, z}, with the coordinates given in the box. Only neighbours inside the
		 * box with alab > 0 count.
		 */
		private static int [] getNeiLabs (int idx, int xs, int ys, int zs, boolean [] wmsk, int mx, int my, int mz, int x0, int y0, int z0, int lab, int [] alab, int [] nx, int [] ny, int [] nz, int [] nei, int [] neiWMsk)
		{
			int x = idx % xs;
			int y = idx / xs % ys;
			int z = idx / (xs*ys);
			int anzB = 0;
			int nlabVal = 0;
			int iiRet   = 0;
			// bit 1: has label lab, bit 2: other label, bit 4: lab missing, bit 8: attached to wmsk
			for (int i=0; i<nei.length; i++) {
				if ( (0 <= x+nx[i]) && (x+nx[i]<xs)  &&  (0 <= y+ny[i]) && (y+ny[i]<ys)  &&  (0 <= z+nz[i]) && (z+nz[i]<zs)  &&  (alab[idx+nei[i]] > 0) ) {
					// wmsk is volume-sized. The box coordinate is shifted by x0, y0 and z0,
					// and neiWMsk[i] must be the volume offset with the same index i as nei[i].
					if (wmsk[x+x0+(y+y0)*mx+(z+z0)*mx*my +neiWMsk[i]]) iiRet |= 8;
					// anzB starts at 1 with the first label and then grows for every neighbour
					// whose label differs from that first one. So 0 means no labelled neighbour,
					// and 1 means all share one label; it is not a count of distinct labels.
					if (anzB == 0) {
						nlabVal = alab[idx+nei[i]]; 
						anzB++;
					} else {
						if (nlabVal != alab[idx+nei[i]]) anzB++;
					}
					if (alab[idx+nei[i]] == lab) iiRet |= 1;
					else                         iiRet |= 2;
				}
			}
			// With lab set to -1, as performSplitting0 passes it, bit 1 can never be set, so bit 4
			// is always set.
			if ((iiRet & 1) == 0) iiRet |= 4;
			return new int [] {anzB, nlabVal, iiRet, x, y, z};
		}
	



		/**
		 * Reports whether voxel i joins parts of amsk within its own neighbourhood. It copies the
		 * 3x3 block (when mz is 1) or the 3x3x3 block, with outside positions cleared, and
		 * compares how many distinct label values labeln yields with the centre set and with it
		 * cleared.
		 */
		private static boolean doesItSplit (int mx, int my, int mz, boolean [] amsk, int i)
		{
			int [] v1;
			int [] v2;
			if (mz == 1) {
				boolean [] vmsk = new boolean [9];
				int anz = 0;
				for (int y=-1; y<=1; y++) {
					for (int x=-1; x<=1; x++) {
						int xx = i%mx+x;
						int yy = i/mx+y;
						if ( (0 <= xx) && (xx < mx) && (0 <= yy) && (yy < my) ) {
							vmsk[anz] = amsk[xx+yy*mx];
						}
						anz++;
					}
				}
				// The centre is forced on and then off in the same small block, so the two
				// labelings differ only at that voxel.
				vmsk[vmsk.length/2] = true;
				int [] vMitLabel = xnLabeln.labeln (3, 3, vmsk, false);
				vmsk[vmsk.length/2] = false;
				int [] vOhneLabel = xnLabeln.labeln (3, 3, vmsk, false);
				v1 = xUnique.getUnique (vMitLabel);
				v2 = xUnique.getUnique (vOhneLabel);
			} else {
				boolean [] vmsk = new boolean [27];
				int anz = 0;
				for (int z=-1; z<=1; z++) {
					for (int y=-1; y<=1; y++) {
						for (int x=-1; x<=1; x++) {
							int xx = i%mx+x;
							int yy = i/mx%my+y;
							int zz = i/(mx*my)+z;
							if ( (0 <= xx) && (xx < mx) && (0 <= yy) && (yy < my) && (0 <= zz) && (zz < mz) ) {
								vmsk[anz] = amsk[xx+yy*mx+zz*mx*my];
							}
							anz++;
						}
					}
				}
				vmsk[vmsk.length/2] = true;
				int [] vMitLabel = xnLabeln.labeln (3, 3, 3, vmsk, false);
				vmsk[vmsk.length/2] = false;
				int [] vOhneLabel = xnLabeln.labeln (3, 3, 3, vmsk, false);
				v1 = xUnique.getUnique (vMitLabel);
				v2 = xUnique.getUnique (vOhneLabel);
			}
			// More distinct values without the centre means clearing it breaks one group into
			// several.
			return (v2.length > v1.length);
		}
	



		/**
		 * Finds the split voxels of one old component over its bounding box. Box entries are 1 for
		 * component voxels and 2 for voxels still in mski, where 2 wins. Each entry still at 1
		 * (removed in this layer) is tested with doesItSplit against the union mask m0. The volume
		 * indices of the voxels that split are returned.
		 */
		private static int [] performSplitting (int mx, int my, int mz, boolean [] wmsk, boolean [] mski, int [] klab, int [] klabIdx, int [] ndx, int [] ndy, int [] ndz, int [] nei)
		{
			int x0 = mx;
			int y0 = my;
			int z0 = mz;
			int x1 = 0;
			int y1 = 0;
			int z1 = 0;
			for (int i=0; i<klabIdx.length; i++) {
				int x = klabIdx[i] % mx;
				int y = klabIdx[i] / mx % my;
				int z = klabIdx[i] / (mx*my);
				x0 = x < x0 ? x : x0;
				y0 = y < y0 ? y : y0;
				z0 = z < z0 ? z : z0;
				x1 = x > x1 ? x : x1;
				y1 = y > y1 ? y : y1;
				z1 = z > z1 ? z : z1;
			}
			int xs = x1-x0+1;
			int ys = y1-y0+1;
			int zs = z1-z0+1;
			// Box size is the extent plus one per axis. For example, x from 10 to 14 gives xs = 5,
			// and box index = (x-x0) + (y-y0)*xs + (z-z0)*xs*ys.
			boolean [] m0 = new boolean [xs*ys*zs];
			int []     msk = new int [m0.length];
			for (int i=0; i<klabIdx.length; i++) {
				m0[klabIdx[i]%mx-x0+(klabIdx[i]/mx%my-y0)*xs+(klabIdx[i]/(mx*my)-z0)*xs*ys] = true;
				msk[klabIdx[i]%mx-x0+(klabIdx[i]/mx%my-y0)*xs+(klabIdx[i]/(mx*my)-z0)*xs*ys] = 1;
			}
			int    [] lb0 = new int [xs*ys*zs];
			int ii=0;
			for (int z=z0; z<=z1; z++) {
				for (int y=y0; y<=y1; y++) {
					for (int x=x0; x<=x1; x++) {
						if (mski[x+y*mx+z*mx*my])   {
							m0[ii] = true;
							msk[ii] = 2;
						}
						lb0[ii++] = klab[x+y*mx+z*mx*my];
					}
				}
			}
			int anz = 0;
			int [] fill2  =   new int [mx];
			for (int i=0; i<msk.length; i++) {
				if (msk[i] == 1) {
					int xx = i % xs;
					int yy = i / xs % ys;
					int zz = i / (xs*ys);
					if (doesItSplit (xs, ys, zs, m0, i)) {
						System.out.println ("splitttttttttttttttttttttttttttttttttttttttttttttttttttttttttttttttttt at "+(x0+xx)+", "+(y0+yy)+", "+(z0+zz));
						// The result buffer starts at mx entries and doubles when full. It is
						// trimmed to anz at the end.
						if (anz >= fill2.length)  {
							int []  fill20x = new int [2*fill2.length];
							System.arraycopy (fill2, 0, fill20x, 0, fill2.length);
							fill2 =  fill20x;
						}
						fill2[anz]  = xx+x0 + (yy+y0)*mx + (zz+z0)*mx*my;
						anz++;
					}
				}
			}

			int [] fill1 = new int [anz];
			System.arraycopy (fill2, 0, fill1, 0, anz);
			fill2 = fill1;

			return fill2;
		}
	



		/**
		 * Box-based split search used by splitShrink3D2. It groups the removed voxels of one
		 * component by region growing and keeps only groups that touch at least two new labels.
		 * Within those groups it keeps the voxels that doesItSplit accepts and clears the rest in
		 * wmski. It returns {box indices, volume indices, box entry map, box size and origin}.
		 */
		private static Object [] performSplitting0 (int mx, int my, int mz, boolean [] wmsk, int [] klab, int [] klabIdx, int [] ndx, int [] ndy, int [] ndz, int [] nei, boolean [] wmski)
		{
			int x0 = mx;
			int y0 = my;
			int z0 = mz;
			int x1 = 0;
			int y1 = 0;
			int z1 = 0;
			for (int i=0; i<klabIdx.length; i++) {
				int x = klabIdx[i] % mx;
				int y = klabIdx[i] / mx % my;
				int z = klabIdx[i] / (mx*my);
				x0 = x < x0 ? x : x0;
				y0 = y < y0 ? y : y0;
				z0 = z < z0 ? z : z0;
				x1 = x > x1 ? x : x1;
				y1 = y > y1 ? y : y1;
				z1 = z > z1 ? z : z1;
			}
			int xs = x1-x0+1;
			int ys = y1-y0+1;
			int zs = z1-z0+1;
			boolean [] m0 = new boolean [xs*ys*zs];
			int [] msk = new int [m0.length];
			for (int i=0; i<klabIdx.length; i++) {
				m0[klabIdx[i]%mx-x0+(klabIdx[i]/mx%my-y0)*xs+(klabIdx[i]/(mx*my)-z0)*xs*ys] = true;
				msk[klabIdx[i]%mx-x0+(klabIdx[i]/mx%my-y0)*xs+(klabIdx[i]/(mx*my)-z0)*xs*ys] = 1;
			}

			int  []    lb0 = new int [xs*ys*zs];
			int ii = 0;
			for (int z=z0; z<=z1; z++) {
				for (int y=y0; y<=y1; y++) {
					for (int x=x0; x<=x1; x++) {
						if (wmsk[x+y*mx+z*mx*my])   {
							m0[ii] = true;
							msk[ii] = 2;
						}
						lb0[ii++] = klab[x+y*mx+z*mx*my];
					}
				}
			}
			boolean [] done0 = new boolean [xs*ys*zs];
			int anz = 0;
			int [] fill200 = new int [mx];
			int [] fill2   = new int [xs];
			// Box-local offsets. The volume offsets in nei come from the same createNeighbours2
			// order, so index j names the same step in both, which getNeiLabs relies on.
			Object [] objNei  = createNeighbours2 (xs, ys, zs, 3);
			int   []    nd   = (int []) objNei[0];
			int   [] nx   = (int []) objNei[1];
			int   [] ny   = (int []) objNei[2];
			int   [] nz   = (int []) objNei[3];
			for (int i=0; i<msk.length; i++) {
				if ((msk[i] == 1) && (!done0[i])) {
					// Every voxel of the grown group is marked in done0, so each group is handled
					// once however many of its voxels the outer loop visits.
					int [] fill = xnn7RegGrow3D.reggro3D (xs, ys, zs, i, 26, 1, 1, msk);
					ii = 0;
					int [] f1 = new int [fill.length*nd.length];
					// collect the different labels touching this region
					for (int ff=0; ff<fill.length; ff++) {
						int xx = fill[ff] % xs;
						int yy = fill[ff] / xs % ys;
						int zz = fill[ff] / (xs*ys);
						done0[fill[ff]] = true;

						for (int j=0; j<nd.length; j++) {
							if ( (0<= xx+nx[j]) && (xx+nx[j]<xs)  &&  (0<= yy+ny[j]) && (yy+ny[j]<ys)  &&  (0<= zz+nz[j]) && (zz+nz[j]<zs)  &&  (lb0[fill[ff]+nd[j]] > 0) ) {
							
								boolean found = false;
								for (int k=0; (!found)&&(k<ii); k++) if (f1[k] == lb0[fill[ff]+nd[j]]) found = true;
								if (!found) {
									f1[ii++] = lb0[fill[ff]+nd[j]];
								}
							}
						}
					}
					// A group touching only one part would not separate anything, so all its
					// voxels are skipped.
					if (ii > 1) {
						int [] f11 = new int [fill.length];
						int anzB = 0;
						for (int ff=0; ff<fill.length; ff++) {
							int [] ig = getNeiLabs (fill[ff], xs, ys, zs, wmski, mx, my, mz, x0, y0, z0, -1, lb0, nx, ny, nz, nd, nei);
							int nanzLab   = ig[0];
							int nlabVal   = ig[1];
							int iiRet     = ig[2];
							int ixx       = ig[3];
							int iyy       = ig[4];
							int izz       = ig[5];
							boolean hasThisLabel = false;
							boolean hasOtherLabel = false;
							boolean missLabel = false;
							boolean attachedToWmak = false;
							boolean ndoesSplit = false;
							// The flags from here to the diagnostic print only feed that print.
							// The keep-or-clear decision below depends on doesItSplit alone.
							if ( (iiRet & 8) > 0 )                       attachedToWmak = true;
							else if (nanzLab == 1) { 
								for (int iy=0; iy<nd.length; iy++) {
									int ixxx = ixx+nx[iy];
									int iyyy = iyy+ny[iy];
									int izzz = izz+nz[iy];
									if ( (0<= ixxx) && (ixxx<xs)  &&  (0<= iyyy) && (iyyy<ys)  &&  (0<= izzz) && (izzz<zs)  && (msk[fill[ff]+nd[iy]] == 1) ) {
										int [] ig1 = getNeiLabs (fill[ff]+nd[iy], xs, ys, zs, wmski, mx, my, mz, x0, y0, z0, nlabVal, lb0, nx, ny, nz, nd, nei);
										int iiRet1     = ig1[2];
										if ((iiRet1 & 4) > 0) missLabel = true;
										if ( (iiRet1 & 1) > 0 ) hasThisLabel = true;
										else if ( (iiRet1 & 2) > 0 ) hasOtherLabel = true;
									}
								}
							} else if (nanzLab == 0) {
								boolean [] nmk = new boolean [msk.length];
								for   (int imk=0; imk<msk.length; imk++) if (msk[imk] == 1) nmk[imk] = true;
								ndoesSplit = doesItSplit (xs, ys, zs, nmk, fill[ff]);
							}
							if ((ixx+x0 == 391) &&  ((iyy+y0 == 98) || (iyy+y0 == 99)) ) System.out.println ("nanzLab:"+nanzLab+", missLabel:"+missLabel+", attachedToWmak:"+attachedToWmak+", doesSplit:"+ndoesSplit+", hasThisLabel:"+hasThisLabel+", hasOtherLabel:"+hasOtherLabel+", nlabVal:"+nlabVal);
							// m0 still contains all of the component's removed voxels plus the
							// current mask. Each voxel is therefore tested against the
							// neighbourhood as it was before the layer was removed.
							if (doesItSplit (xs, ys, zs, m0, fill[ff])) {
								f11[anzB++] = fill[ff];
								System.out.println ("splitttttttttttttttttttttttttttttttttttttttttttttttttttttttttttttttttt at "+(ixx+x0)+", "+(iyy+y0)+", "+(izz+z0)+", "+nanzLab+", "+missLabel+", "+ndoesSplit);
							} else {
								// Voxels that do not split are cleared from wmski, the caller's mski.
								wmski[ixx+x0+(iyy+y0)*mx + (izz+z0)*mx*my] = false;
							}
						}
						int [] fill1 = new int [anzB];
						System.arraycopy (f11, 0, fill1, 0, anzB);
						fill = fill1;

						for (int ff=0; ff<fill.length; ff++) {
							int xx = fill[ff] % xs;
							int yy = fill[ff] / xs % ys;
							int zz = fill[ff] / (xs*ys);
							// fill200 (volume indices, starting at mx) and fill2 (box indices,
							// starting at xs) are filled in step with the same anz. Each doubles
							// on its own when full.
							if (anz >= fill200.length) {
								int [] fill21 = new int [2*fill200.length];
								System.arraycopy (fill200, 0, fill21, 0, fill200.length);
								fill200 = fill21;
							}
							fill200[anz] = xx+x0 + (yy+y0)*mx + (zz+z0)*mx*my;
							if (anz >= fill2.length) {
								int [] fill22 = new int [2*fill2.length];
								System.arraycopy (fill2, 0, fill22, 0, fill2.length);
								fill2 = fill22;
							}
							fill2[anz] = fill[ff];
							anz++;
						}
					}
				}
			}

			int [] fill1 = new int [anz];
			System.arraycopy (fill200, 0, fill1, 0, anz);

			fill200 = fill1;
			fill1   = new int [anz];
			System.arraycopy (fill2, 0, fill1, 0, anz);
			fill2   = fill1;

			return new Object [] {fill2, fill200, msk, new int [] {xs, ys, zs, x0, y0, z0}};
		}
	



		/**
		 * Labels region around box voxels given by indices, with x1 and y1 as the box width and
		 * height and x0, y0, z0 as its origin. Each voxel gets lab. Its lowest-valued neighbours
		 * get lab0, and a path of strictly decreasing vol values from each of them is followed,
		 * marking the voxels on it with lab1 unless they already hold lab or lab0. It returns
		 * {region}.
		 */
		private static Object [] extendFallingDist (int mx, int my, int mz, int x1, int y1, int z1, int x0, int y0, int z0, int [] indices, double [] vol, int [] nei, int [] nx, int [] ny, int [] nz, int [] region, int lab, int lab0, int lab1)
		{
			int x2, y2, z2; 
			for (int j=0; j<indices.length; j++) {
				int pos0 = indices[j];
				x2 = pos0%x1+x0;
				y2 = pos0/x1%y1+y0;
				z2 = pos0/(x1*y1)+z0;
				int pos = x2+y2*mx+z2*mx*my;
				region[pos] = lab;
				double dist = vol[pos];
				// dist becomes the smallest vol among the checked neighbours, or the voxel's own
				// value if none is lower.
				for (int i=0; i<nei.length; i++) {
					int pos1 = pos+nei[i];
					int xx = x2+nx[i];
					int yy = y2+ny[i];
					int zz = z2+nz[i];
					if ( (0<= xx+nx[i]) && (xx+nx[i]<mx)  &&  (0<= yy+ny[i]) && (yy+ny[i]<my)  &&  (0<= zz+nz[i]) && (zz+nz[i]<mz) ) {
						if (vol[pos1] < dist) dist = vol[pos1];
					}
				}
				int [] n0 = new int [26];
				int    anz = 0;
				// n0 collects every checked neighbour at that minimum, so ties all start their own
				// descent.
				for (int i=0; i<nei.length; i++) {
					int pos1 = pos+nei[i];
					int xx = x2+nx[i];
					int yy = y2+ny[i];
					int zz = z2+nz[i];
					if ( (0<= xx+nx[i]) && (xx+nx[i]<mx)  &&  (0<= yy+ny[i]) && (yy+ny[i]<my)  &&  (0<= zz+nz[i]) && (zz+nz[i]<mz) ) {
						if (vol[pos1] <= dist)       n0[anz++] = pos1;
					}
				}
				// follow the steepest descent of the distance from each lowest neighbour
				for (int i=0; i<anz; i++) {
					int hm = n0[i];
					if (region[hm] != lab) region[hm] = lab0;
					double d = vol[n0[i]];
					// Each step moves to the neighbour with the lowest vol below the current
					// value. The walk ends when no neighbour is lower or the value reaches 0, so
					// it always stops.
					while (d > 0) {
						int pm = -1;
						for (int k=0; k<nei.length; k++) {
							int pos1 = hm+nei[k];
							int xx = pos1%mx;
							int yy = pos1/mx%my;
							int zz = pos1/(mx*my);
							if ( (0<= xx+nx[k]) && (xx+nx[k]<mx)  &&  (0<= yy+ny[k]) && (yy+ny[k]<my)  &&  (0<= zz+nz[k]) && (zz+nz[k]<mz) ) {
								if ((vol[hm+nei[k]] < d)) {
									d = vol[hm+nei[k]];
									pm = hm+nei[k];
								}
							}
						}
						if ( (pm >= 0) && (region[pm] != lab) && (region[pm] != lab0))  region[pm] = lab1;
						if (pm < 0) d = 0;
						else        hm = pm;
					}
				}
			}
			return new Object [] {region};
		}

}
