package xjava.display;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

/**
 * Windows that show one z slice of a volume, with a slider over z when nz > 1.
 */
public class xDisplay
{

	/**
	 * Shows mask voxels white on black.
	 */
	public static void DispVol (int nx, int ny, int nz, int maxWidth, int maxHeight, int zoom, boolean [] vol, String title, boolean show)
	{
		int white = Color.WHITE.getRGB ();
		int black = Color.BLACK.getRGB ();
		int [] rgb = new int [vol.length];
		for (int i=0; i<vol.length; i++) rgb[i] = vol[i] ? white : black;
		DispRgbVol (nx, ny, nz, maxWidth, maxHeight, zoom, rgb, title, show);
	}



	/**
	 * Shows the rgb values as they are, each voxel zoom x zoom pixels, in a window no larger than
	 * maxWidth x maxHeight. Returns at once; closing the window disposes of it.
	 */
	public static void DispRgbVol (int nx, int ny, int nz, int maxWidth, int maxHeight, int zoom, int [] rgb, String title, boolean show)
	{
		if (!show) return;
		SwingUtilities.invokeLater (() -> {
			JFrame frame = new JFrame (title);
			frame.setDefaultCloseOperation (JFrame.DISPOSE_ON_CLOSE);
			JLabel label = new JLabel (new ImageIcon (slice (nx, ny, 0, zoom, rgb)));
			frame.add (new JScrollPane (label), BorderLayout.CENTER);
			if (nz > 1) {
				JSlider slider = new JSlider (0, nz-1, 0);
				slider.addChangeListener (e -> label.setIcon (new ImageIcon (slice (nx, ny, slider.getValue (), zoom, rgb))));
				frame.add (slider, BorderLayout.SOUTH);
			}
			frame.pack ();
			frame.setSize (Math.min (frame.getWidth (), maxWidth), Math.min (frame.getHeight (), maxHeight));
			frame.setVisible (true);
		});
	}



	private static BufferedImage slice (int nx, int ny, int z, int zoom, int [] rgb)
	{
		BufferedImage img = new BufferedImage (nx*zoom, ny*zoom, BufferedImage.TYPE_INT_RGB);
		for (int y=0; y<ny*zoom; y++)
			for (int x=0; x<nx*zoom; x++)
				img.setRGB (x, y, rgb[x/zoom + y/zoom*nx + z*nx*ny]);
		return img;
	}

}
