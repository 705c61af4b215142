package xjava.morph;

import static org.junit.Assert.*;

import org.junit.Test;

public class xnLabelnTest
{

	@Test
	public void cornersJoinOnlyWithoutFaces ()
	{
		// 2D: (0,0) and (1,1) touch at a corner, (3,1) stands alone
		boolean [] m2 = new boolean [4*2];
		m2[0] = m2[1+4] = m2[3+4] = true;
		assertArrayEquals (new int [] {1, 0, 0, 0,  0, 1, 0, 2}, xnLabeln.labeln (4, 2, m2, false));
		assertArrayEquals (new int [] {1, 0, 0, 0,  0, 2, 0, 3}, xnLabeln.labeln (4, 2, m2, true));

		// 3D: (1,0,0) and (0,1,1) touch at a corner; (2,2,0) and (2,2,1) share a face
		int n = 3;
		boolean [] m3 = new boolean [n*n*2];
		m3[1] = m3[1*n+n*n] = m3[2+2*n] = m3[2+2*n+n*n] = true;
		int [] lab = xnLabeln.labeln (n, n, 2, m3, false);
		assertEquals (lab[1], lab[n+n*n]);
		assertEquals (lab[2+2*n], lab[2+2*n+n*n]);
		assertNotEquals (lab[1], lab[2+2*n]);
		lab = xnLabeln.labeln (n, n, 2, m3, true);
		assertArrayEquals (new int [] {0, 1, 0,  0, 0, 0,  0, 0, 2,   0, 0, 0,  3, 0, 0,  0, 0, 2}, lab);

		// labelnBuf lists the voxels of each label, in label order
		int [][] buf = xnLabeln.labelnBuf (n, n, 2, m3, true);
		assertEquals (3, buf.length);
		for (int i=0; i<buf.length; i++)
			for (int p : buf[i]) assertEquals (i+1, lab[p]);
		assertEquals (4, buf[0].length + buf[1].length + buf[2].length);
	}

}
