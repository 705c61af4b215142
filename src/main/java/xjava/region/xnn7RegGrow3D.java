package xjava.region;

/**
 * Region growing from one seed voxel in a flat volume indexed x + y*nx + z*nx*ny.
 */
public class xnn7RegGrow3D
{

	/**
	 * Returns the indices of the voxels of msk connected to seed, nei being 6, 18 or 26
	 * neighbours. The array is empty when msk[seed] is false; msk is not changed.
	 */
	public static int [] reggro3D (int nx, int ny, int nz, int seed, int nei, boolean [] msk)
	{
		if (!msk[seed]) return new int [0];
		// 6 neighbours differ in one coordinate, 18 in up to two, 26 in up to three
		int maxDif = nei <= 6 ? 1 : (nei <= 18 ? 2 : 3);
		boolean [] done = new boolean [msk.length];
		int [] fill = new int [64];
		fill[0] = seed;
		done[seed] = true;
		int anz = 1;
		// fill is the result and the queue at once: voxels before p are expanded
		for (int p=0; p<anz; p++) {
			int x = fill[p] % nx;
			int y = fill[p] / nx % ny;
			int z = fill[p] / (nx*ny);
			for (int k=-1; k<=1; k++) {
				for (int j=-1; j<=1; j++) {
					for (int i=-1; i<=1; i++) {
						int dif = Math.abs (i)+Math.abs (j)+Math.abs (k);
						if ( (dif == 0) || (dif > maxDif) || (x+i < 0) || (x+i >= nx) || (y+j < 0) || (y+j >= ny) || (z+k < 0) || (z+k >= nz) ) continue;
						int q = fill[p] + i + j*nx + k*nx*ny;
						if ( (msk[q]) && (!done[q]) ) {
							done[q] = true;
							if (anz >= fill.length) {
								int [] fill2 = new int [2*fill.length];
								System.arraycopy (fill, 0, fill2, 0, anz);
								fill = fill2;
							}
							fill[anz++] = q;
						}
					}
				}
			}
		}
		int [] erg = new int [anz];
		System.arraycopy (fill, 0, erg, 0, anz);
		return erg;
	}



	/**
	 * The same for the voxels with lo <= vol <= hi.
	 */
	public static int [] reggro3D (int nx, int ny, int nz, int seed, int nei, int lo, int hi, int [] vol)
	{
		boolean [] msk = new boolean [vol.length];
		for (int i=0; i<vol.length; i++) msk[i] = (lo <= vol[i]) && (vol[i] <= hi);
		return reggro3D (nx, ny, nz, seed, nei, msk);
	}

}
