package xjava.morph;

import java.util.Arrays;

/**
 * Exact Euclidean distance transform with voxel spacing dx, dy, dz: for each voxel of msk the
 * distance to the nearest background voxel, 0 on the background. Squared distances are taken
 * along x, then y, then z, each line by the lower envelope of parabolas.
 */
public class xEucDistTransDxyz
{

	public double [] result;

	private int nx, ny, nz;
	private double dx, dy, dz;
	private boolean [] msk;


	public xEucDistTransDxyz (int nx, int ny, int nz, double dx, double dy, double dz, boolean [] msk)
	{
		this.nx  = nx;
		this.ny  = ny;
		this.nz  = nz;
		this.dx  = dx;
		this.dy  = dy;
		this.dz  = dz;
		this.msk = msk;
	}



	/**
	 * Computes result and returns {distances sorted ascending, voxel indices in that order}, ties
	 * in index order.
	 */
	public Object [] calcDistSort ()
	{
		return calcDistSort (1);
	}



	/**
	 * The same, the lines of each pass shared among nThreads threads.
	 */
	public Object [] calcDistSort (int nThreads)
	{
		result = new double [msk.length];
		for (int i=0; i<msk.length; i++) result[i] = msk[i] ? Double.POSITIVE_INFINITY : 0;
		for (int axis=0; axis<3; axis++) {
			final int a = axis;
			Thread [] th = new Thread [nThreads];
			for (int t=0; t<nThreads; t++) {
				final int t0 = t;
				th[t] = new Thread (() -> pass (a, t0, nThreads));
				th[t].start ();
			}
			try {
				for (int t=0; t<nThreads; t++) th[t].join ();
			} catch (InterruptedException e) {
				throw new RuntimeException (e);
			}
		}
		for (int i=0; i<result.length; i++) result[i] = Math.sqrt (result[i]);

		// Arrays.sort on objects is stable, so equal distances stay in index order
		Integer [] order = new Integer [result.length];
		for (int i=0; i<order.length; i++) order[i] = i;
		Arrays.sort (order, (p, q) -> Double.compare (result[p], result[q]));
		double [] dst = new double [order.length];
		int    [] idx = new int    [order.length];
		for (int i=0; i<order.length; i++) {
			idx[i] = order[i];
			dst[i] = result[idx[i]];
		}
		return new Object [] {dst, idx};
	}



	/**
	 * One pass along axis (0: x, 1: y, 2: z) over the lines t, t+nThreads, … of the volume.
	 */
	private void pass (int axis, int t, int nThreads)
	{
		int    n    = axis == 0 ? nx : (axis == 1 ? ny : nz);
		int    step = axis == 0 ? 1  : (axis == 1 ? nx : nx*ny);
		double d    = axis == 0 ? dx : (axis == 1 ? dy : dz);
		double [] f  = new double [n];
		int    [] v  = new int    [n];		// parabolas of the lower envelope
		double [] zz = new double [n+1];	// their borders, in units of length
		for (int l=t; l<result.length/n; l+=nThreads) {
			// the first voxel of line l, the lines running over the two other axes
			int start = axis == 0 ? l*nx : (axis == 1 ? l%nx + l/nx*nx*ny : l);
			int k = -1;
			for (int q=0; q<n; q++) {
				f[q] = result[start+q*step];
				if (f[q] == Double.POSITIVE_INFINITY) continue;
				double s = Double.NEGATIVE_INFINITY;
				while (k >= 0) {
					// where the parabolas of q and v[k] meet
					s = ((f[q] + q*d*q*d) - (f[v[k]] + v[k]*d*v[k]*d)) / (2*d*(q-v[k]));
					if (s > zz[k]) break;
					k--;
				}
				v[++k]  = q;
				zz[k]   = s;
				zz[k+1] = Double.POSITIVE_INFINITY;
			}
			// a line without background keeps infinity
			if (k < 0) continue;
			k = 0;
			for (int q=0; q<n; q++) {
				while (zz[k+1] < q*d) k++;
				result[start+q*step] = (q-v[k])*d*(q-v[k])*d + f[v[k]];
			}
		}
	}

}
