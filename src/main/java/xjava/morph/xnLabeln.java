package xjava.morph;

/**
 * Connected-component labelling of a flat mask indexed x + y*nx + z*nx*ny. With faces the
 * voxels sharing a face (4 in 2D, 6 in 3D) are joined, else all 8 or 26 neighbours.
 */
public class xnLabeln
{

	public static int [] labeln (int nx, int ny, boolean [] msk, boolean faces)
	{
		return labeln (nx, ny, 1, msk, faces);
	}



	/**
	 * Returns 0 on the background and 1 to n in raster order of each component's first voxel.
	 */
	public static int [] labeln (int nx, int ny, int nz, boolean [] msk, boolean faces)
	{
		// union-find over the voxels, joining each voxel with its neighbours visited before it
		int [] par = new int [msk.length];
		for (int p=0; p<par.length; p++) par[p] = p;
		for (int p=0; p<msk.length; p++) {
			if (!msk[p]) continue;
			int x = p % nx;
			int y = p / nx % ny;
			int z = p / (nx*ny);
			for (int k=-1; k<=0; k++) {
				for (int j=-1; j<=1; j++) {
					for (int i=-1; i<=1; i++) {
						if ( (k == 0) && ((j > 0) || ((j == 0) && (i >= 0))) ) continue;	// not visited yet
						if ( (faces) && (Math.abs (i)+Math.abs (j)+Math.abs (k) > 1) ) continue;
						if ( (x+i < 0) || (x+i >= nx) || (y+j < 0) || (y+j >= ny) || (z+k < 0) ) continue;
						int q = p + i + j*nx + k*nx*ny;
						if (msk[q]) {
							int a = root (par, p);
							int b = root (par, q);
							if (a < b) par[b] = a;
							else       par[a] = b;
						}
					}
				}
			}
		}
		int [] lab = new int [msk.length];
		int n = 0;
		for (int p=0; p<msk.length; p++) {
			if (!msk[p]) continue;
			int r = root (par, p);
			if (lab[r] == 0) lab[r] = ++n;
			lab[p] = lab[r];
		}
		return lab;
	}



	/**
	 * Returns one array of voxel indices per component, in the order of labeln's labels.
	 */
	public static int [][] labelnBuf (int nx, int ny, int nz, boolean [] msk, boolean faces)
	{
		int [] lab = labeln (nx, ny, nz, msk, faces);
		int n = 0;
		for (int p=0; p<lab.length; p++) n = lab[p] > n ? lab[p] : n;
		int [] anz = new int [n+1];
		for (int p=0; p<lab.length; p++) anz[lab[p]]++;
		int [][] buf = new int [n][];
		for (int i=0; i<n; i++) buf[i] = new int [anz[i+1]];
		int [] pos = new int [n+1];
		for (int p=0; p<lab.length; p++) if (lab[p] > 0) buf[lab[p]-1][pos[lab[p]]++] = p;
		return buf;
	}



	private static int root (int [] par, int p)
	{
		while (par[p] != p) {
			par[p] = par[par[p]];
			p = par[p];
		}
		return p;
	}

}
