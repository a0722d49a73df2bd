package com.raldabex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Draws the images of /x/draw.FORMAT?W*H*SPEC. SPEC is a list of commands separated by ';', each
 * "op,arg,...": "color,RRGGBB" (or AARRGGBB), "line,x1,y1,x2,y2", "rect,x,y,w,h", "fillrect,x,y,w,h",
 * "oval,x,y,w,h", "filloval,x,y,w,h", "text,x,y,TEXT". The background is transparent (white for
 * formats without alpha), the first color black.
 */
public class Graphics {
	/**
	 * The image encoded in that ImageIO format (png, jpg, gif, bmp); null when the spec or the format
	 * is wrong.
	 */
	static byte[] draw2D(int width, int height, String spec, String format) {
		try {
			boolean alpha = !format.equals("jpg") && !format.equals("jpeg") && !format.equals("bmp");
			BufferedImage image = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (!alpha) {
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, width, height);
			}
			g.setColor(Color.BLACK);
			for (String command : spec.split(";")) {
				String[] a = command.trim().split(",", command.trim().startsWith("text,") ? 4 : -1);
				if (a[0].isEmpty())
					continue;
				if (a[0].equals("color")) {
					g.setColor(new Color((int) Long.parseLong(a[1], 16), a[1].length() > 6));
					continue;
				}
				int[] n = new int[a[0].equals("text") ? 2 : 4];
				for (int i = 0; i < n.length; i++)
					n[i] = Integer.parseInt(a[i + 1].trim());
				switch (a[0]) {
				case "line": g.drawLine(n[0], n[1], n[2], n[3]); break;
				case "rect": g.drawRect(n[0], n[1], n[2], n[3]); break;
				case "fillrect": g.fillRect(n[0], n[1], n[2], n[3]); break;
				case "oval": g.drawOval(n[0], n[1], n[2], n[3]); break;
				case "filloval": g.fillOval(n[0], n[1], n[2], n[3]); break;
				case "text": g.drawString(a[3], n[0], n[1]); break;
				default: return null;
				}
			}
			g.dispose();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			return ImageIO.write(image, format, b) ? b.toByteArray() : null;
		} catch (Exception e) {
			if (Configuration.verboseLog)
				raldabex.errorLog("Graphics - " + spec + " - " + e);
			return null;
		}
	}
}
