/*
 * Reads image dimensions from a stream and rescales image bytes into a lightly softened JPEG. Both
 * methods print exceptions and swallow them instead of throwing, and they flush image resources in
 * finally blocks.
 */
package com.renrovio.utility.image;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ImageUtility {

	/**
	 * Takes ownership of the stream and always closes it. If decoding fails, including when
	 * ImageIO.read returns null, the map comes back empty.
	 */
	public static Map<String, Integer> getWidthAndHeight(InputStream inputStream) throws IOException {
		Map<String, Integer> map = new HashMap<>();

		BufferedImage sourceImg = null;
		try {

			sourceImg = ImageIO.read(inputStream);
			int width = sourceImg.getWidth();
			int height = sourceImg.getHeight();
			map.put("width", width);
			map.put("height", height);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (sourceImg != null) {
				sourceImg.flush();
			}
		}

		return map;
	}

	/**
	 * Errors are printed, not thrown, so output may be left empty. Per Image.getScaledInstance, a
	 * negative width or height keeps the aspect ratio: a 400x300 image with width 200 and height
	 * -1 becomes 200x150.
	 */
	public static void resize(byte[] bytes, ByteArrayOutputStream output, int width, int height) throws IOException {
		ImageIcon ii = null;
		Image i = null;
		Image resizedImage = null;
		Image temp = null;
		BufferedImage bufferedImage = null;
		Graphics g = null;
		Kernel kernel = null;
		ConvolveOp cOp = null;

		try {
			ii = new ImageIcon(bytes);
			i = ii.getImage();
			resizedImage = i.getScaledInstance(width, height, Image.SCALE_SMOOTH);
			// Wrapping in an ImageIcon waits for the scaled image to load, so getWidth(null) gives
			// the real size instead of -1.
			temp = new ImageIcon(resizedImage).getImage();

			// TYPE_INT_RGB has no alpha channel, which the JPEG writer below expects.
			bufferedImage = new BufferedImage(temp.getWidth(null), temp.getHeight(null),
					BufferedImage.TYPE_INT_RGB);

			g = bufferedImage.createGraphics();

			// Paints the whole canvas in the graphics' current colour first, so transparent areas
			// of the source show that colour.
			g.fillRect(0, 0, temp.getWidth(null), temp.getHeight(null));
			g.drawImage(temp, 0, 0, null);
			// slight softening kernel applied to the scaled image
			float softenFactor = 0.05f;
			// The weights sum to 1 (four times 0.05 plus 0.8), so overall brightness is kept while
			// each pixel takes 5% from each of its four direct neighbours.
			float[] softenArray = { 0, softenFactor, 0, softenFactor, 1 - (softenFactor * 4), softenFactor, 0,
					softenFactor, 0 };
			kernel = new Kernel(3, 3, softenArray);
			// EDGE_NO_OP copies the one-pixel border unchanged, because the 3x3 kernel cannot be
			// centred there.
			cOp = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
			bufferedImage = cOp.filter(bufferedImage, null);

			ImageIO.write(bufferedImage, "JPEG", output);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (i != null) {
				i.flush();
			}
			if (resizedImage != null) {
				resizedImage.flush();
			}
			if (temp != null) {
				temp.flush();
			}
			if (bufferedImage != null) {
				bufferedImage.flush();
			}
			if (g != null) {
				g.dispose();
			}
		}

	}
}
