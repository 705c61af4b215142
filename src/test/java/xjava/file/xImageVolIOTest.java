/*
 * Checks both input forms of xImageVolIO.readMskVol against masks worked out by hand: a folder of
 * PNG slices, and a MetaImage header with its raw file. JUnit's TemporaryFolder gives each test a
 * fresh folder to write into.
 */
package xjava.file;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xImageVolIOTest
{

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder ();


	@Test
	public void readsSlicesOfAFolderInNameOrder () throws Exception
	{
		File dir = tmp.newFolder ("slices");
		// Row z holds the greys of slice z. With lo = 1 and hi = 200, slice 0 gives false, true,
		// true, and slice 1 gives false, false, true, since 255 is above hi and 0 is below lo.
		int [][] grey = {{0, 1, 200}, {255, 0, 100}};
		// written as b then a, so that only the names give the order
		for (int z=1; z>=0; z--) {
			BufferedImage img = new BufferedImage (3, 1, BufferedImage.TYPE_BYTE_GRAY);
			for (int x=0; x<3; x++) img.getRaster ().setSample (x, 0, 0, grey[z][x]);
			ImageIO.write (img, "png", new File (dir, (z == 0 ? "a" : "b")+".png"));
		}
		// A non-image file in the folder must be skipped, because ImageIO.read returns null when
		// no reader accepts it.
		Files.write (new File (dir, "notes.txt").toPath (), "no image".getBytes ());
		Object [] erg = xImageVolIO.readMskVol (dir.getPath (), 1, 200);
		assertEquals (4, erg.length);
		assertArrayEquals (new Object [] {3, 1, 2}, new Object [] {erg[0], erg[1], erg[2]});
		assertArrayEquals (new boolean [] {false, true, true,  false, false, true}, (boolean []) erg[3]);

		try {
			// A folder with no slices throws, and the message carries the path, whose last part is
			// empty.
			xImageVolIO.readMskVol (tmp.newFolder ("empty").getPath (), 1, 255);
			fail ();
		} catch (IllegalArgumentException e) {
			assertTrue (e.getMessage ().contains ("empty"));
		}
	}


	@Test
	public void readsAMetaImageVolumeWithItsSpacing () throws Exception
	{
		File mhd = tmp.newFile ("vol.mhd");
		Files.write (mhd.toPath (), "ObjectType = Image\nNDims = 3\nDimSize = 2 1 2\nElementSpacing = 0.5 0.5 2.0\nElementType = MET_UCHAR\nElementDataFile = vol.raw\n".getBytes ());
		// Read unsigned, the byte 255 stays in range; as a signed byte it would be -1 and fall
		// below lo = 2. Grey 7 is kept and grey 1 is dropped.
		Files.write (tmp.newFile ("vol.raw").toPath (), new byte [] {0, (byte) 255, 7, 1});
		Object [] erg = xImageVolIO.readMskVol (mhd.getPath (), 2, 255);
		assertArrayEquals (new Object [] {2, 1, 2}, new Object [] {erg[0], erg[1], erg[2]});
		assertArrayEquals (new boolean [] {false, true, true, false}, (boolean []) erg[3]);
		// Elements 4 and 5 are skipped; the spacing sits at positions 6 to 8.
		assertArrayEquals (new Object [] {0.5, 0.5, 2.0}, new Object [] {erg[6], erg[7], erg[8]});
	}

}
