/*
 * Stores an AWT image as gzip-compressed, Java-serialized ARGB pixels and rebuilds it on demand.
 * The constructor grabs every pixel into an int array of width times height, serializes it through
 * a best-compression gzip stream, and keeps only the bytes plus the dimensions. getImage reverses
 * this into a MemoryImageSource image. dispose drops the bytes, after which getImage fails and
 * returns null.
 */
package com.ti.education.shiny;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class PlainShinyImageIcon implements IShinyImageIcon {

	private static final long serialVersionUID = 1125446107508357379L;
	private static final Logger LOGGER = Logger.getLogger("PlainShinyImageIcon");
	private int w;
	private int h;
	private byte[] compressedImageArray;

	/**
	 * A null image leaves the bytes null and both sizes zero; errors are only logged.
	 */
	public PlainShinyImageIcon(final Image image) {
		try {
			if (null != image) {
				// With a null observer, an image that is not yet loaded reports -1 for both sizes.
				this.w = image.getWidth(null);
				this.h = image.getHeight(null);
				int fullImage[] = new int[w * h];
				PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, w, h, fullImage, 0, w);
				pixelGrabber.grabPixels();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				GZIPOutputStream gzipos = new GZIPOutputStream(bos) {
					{
						def.setLevel(Deflater.BEST_COMPRESSION);
					}
				};
				ObjectOutputStream oosCompressed = new ObjectOutputStream(gzipos);
				oosCompressed.writeObject(fullImage);
				oosCompressed.flush();
				// Closing finishes the gzip stream, writing its trailer, before the byte array is
				// read.
				oosCompressed.close();
				oosCompressed = null;
				gzipos.close();
				gzipos.flush();
				gzipos = null;
				this.compressedImageArray = bos.toByteArray();
				bos.flush();
				bos.close();
				bos = null;
				fullImage = null;
				pixelGrabber = null;
			}
		} catch (Exception e) {
			LOGGER.severe("Exception while trying to Compress the Image " + e.getMessage());
		}
	}

	@Override
	public Image getImage() {
		Image image = null;
		int fullImage[] = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(this.compressedImageArray);
			GZIPInputStream gzipis = new GZIPInputStream(bis);
			ObjectInputStream oisCompressed = new ObjectInputStream(gzipis);
			fullImage = (int[]) oisCompressed.readObject();
			oisCompressed.close();
			gzipis.close();
			bis.close();
			oisCompressed = null;
			gzipis = null;
			bis = null;
			final Toolkit tk = Toolkit.getDefaultToolkit();
			final ColorModel cm = ColorModel.getRGBdefault();
			// The pixels are read as default ARGB, one int per pixel, with rows w wide.
			image = tk.createImage(new MemoryImageSource(w, h, cm, fullImage, 0, w));
			fullImage = null;
			return image;
		} catch (Exception e) {
			LOGGER.severe("Exception while trying to Uncompress the Image " + e.getMessage());
			fullImage = null;
			return null;
		} finally {
			fullImage = null;
		}
	}

	@Override
	public void dispose() {
		this.compressedImageArray = null;
	}

}
