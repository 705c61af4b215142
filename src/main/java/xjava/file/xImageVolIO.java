package xjava.file;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

public class xImageVolIO
{

	/**
	 * Reads a mask from a folder of slice images (file-name order gives z) or from a MetaImage
	 * header (.mhd) with a MET_UCHAR raw file. A voxel is in the mask when lo <= grey <= hi.
	 * Returns {nx, ny, nz, boolean [] msk}; a volume file adds {null, null, dx, dy, dz}.
	 */
	public static Object [] readMskVol (String path, int lo, int hi)
	{
		try {
			File f = new File (path);
			if (!f.isDirectory ()) return readMhd (f, lo, hi);
			File [] files = f.listFiles ();
			Arrays.sort (files);
			List<BufferedImage> slices = new ArrayList<BufferedImage> ();
			for (File s : files) {
				BufferedImage img = s.isFile () ? ImageIO.read (s) : null;
				if (img != null) slices.add (img);
			}
			if (slices.isEmpty ()) throw new IllegalArgumentException ("no readable slice in "+path);
			int nx = slices.get (0).getWidth ();
			int ny = slices.get (0).getHeight ();
			int nz = slices.size ();
			boolean [] msk = new boolean [nx*ny*nz];
			for (int z=0; z<nz; z++) {
				for (int y=0; y<ny; y++) {
					for (int x=0; x<nx; x++) {
						int grey = slices.get (z).getRaster ().getSample (x, y, 0);
						msk[x+y*nx+z*nx*ny] = (lo <= grey) && (grey <= hi);
					}
				}
			}
			return new Object [] {nx, ny, nz, msk};
		} catch (IOException e) {
			throw new UncheckedIOException (e);
		}
	}



	private static Object [] readMhd (File f, int lo, int hi) throws IOException
	{
		HashMap<String, String> head = new HashMap<String, String> ();
		for (String line : Files.readAllLines (f.toPath ())) {
			int eq = line.indexOf ('=');
			if (eq > 0) head.put (line.substring (0, eq).trim (), line.substring (eq+1).trim ());
		}
		String [] dim = head.get ("DimSize").split ("\\s+");
		String [] spc = head.getOrDefault ("ElementSpacing", "1 1 1").split ("\\s+");
		int nx = Integer.parseInt (dim[0]);
		int ny = Integer.parseInt (dim[1]);
		int nz = dim.length > 2 ? Integer.parseInt (dim[2]) : 1;
		double dz = spc.length > 2 ? Double.parseDouble (spc[2]) : 1.0;
		byte [] raw = Files.readAllBytes (new File (f.getAbsoluteFile ().getParentFile (), head.get ("ElementDataFile")).toPath ());
		boolean [] msk = new boolean [nx*ny*nz];
		for (int i=0; i<msk.length; i++) msk[i] = (lo <= (raw[i] & 0xff)) && ((raw[i] & 0xff) <= hi);
		return new Object [] {nx, ny, nz, msk, null, null, Double.parseDouble (spc[0]), Double.parseDouble (spc[1]), dz};
	}

}
