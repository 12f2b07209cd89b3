package SellaNia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read from one archive entry: modules (rectangles of an image), frames built from
 * modules, and palettes. Entry layout, all single bytes: module count, then x, y, w, h per module;
 * frame count, then per frame a part count and module, dx, dy (signed) per part, the offsets
 * taken from the point the frame is drawn at; palette count, then r, g, b per palette; the rest of
 * the entry is a PNG image. An entry with no image is a text font: it draws with the device font
 * in the colour of the current palette.
 */
class BitmapText
{
	/**
	 * Set by the owner before load; the device font needs no mapping of its own.
	 */
	byte[] charMap;
	static int stringWidth;

	Image[] images;
	int[] palettes;
	int palette;
	byte[] modules;
	byte[][] frames;
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	void load(byte[] data, int off)
	{
		// An empty archive entry reads as null and leaves nothing to draw.
		if (data == null) return;
		int count = data[off++] & 0xff;
		modules = new byte[count * 4];
		System.arraycopy(data, off, modules, 0, modules.length);
		off += modules.length;
		frames = new byte[data[off++] & 0xff][];
		for (int i = 0; i < frames.length; i++)
		{
			frames[i] = new byte[(data[off] & 0xff) * 3];
			System.arraycopy(data, off + 1, frames[i], 0, frames[i].length);
			off += 1 + frames[i].length;
		}
		palettes = new int[data[off++] & 0xff];
		for (int i = 0; i < palettes.length; i++, off += 3)
			palettes[i] = ((data[off] & 0xff) << 16) | ((data[off + 1] & 0xff) << 8) | (data[off + 2] & 0xff);
		images = new Image[palettes.length > 0 ? palettes.length : 1];
		if (off < data.length)
			images[0] = Image.createImage(data, off, data.length - off);
	}

	/**
	 * Makes the images of palettes 1..count from palette 0's image, with every pixel of palette 0's
	 * colour changed to the palette's colour.
	 */
	void initPalettes(int count)
	{
		if (images[0] == null) return;
		int w = images[0].getWidth();
		int h = images[0].getHeight();
		int[] rgb = new int[w * h];
		for (int p = 1; p <= count && p < palettes.length; p++)
		{
			images[0].getRGB(rgb, 0, w, 0, 0, w, h);
			for (int i = 0; i < rgb.length; i++)
				if ((rgb[i] & 0xffffff) == palettes[0])
					rgb[i] = (rgb[i] & 0xff000000) | palettes[p];
			images[p] = Image.createRGBImage(rgb, w, h, true);
		}
	}

	void setPalette(int p)
	{
		palette = p;
	}

	void paintModule(Graphics g, int module, int x, int y, int transform)
	{
		Image image = images[palette] != null ? images[palette] : images[0];
		int m = module * 4;
		g.drawRegion(image, modules[m] & 0xff, modules[m + 1] & 0xff, modules[m + 2] & 0xff, modules[m + 3] & 0xff,
			transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	void paintFrame(Graphics g, int frame, int x, int y, int transform, int offsetX, int offsetY)
	{
		byte[] parts = frames[frame];
		for (int i = 0; i < parts.length; i += 3)
			paintModule(g, parts[i] & 0xff, x + offsetX + parts[i + 1], y + offsetY + parts[i + 2], transform);
	}

	void updateStringSize(String s)
	{
		stringWidth = 0;
		int start = 0;
		for (int end = s.indexOf('\n'); ; end = s.indexOf('\n', start))
		{
			int w = font.stringWidth(end < 0 ? s.substring(start) : s.substring(start, end));
			if (w > stringWidth) stringWidth = w;
			if (end < 0) return;
			start = end + 1;
		}
	}

	void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		g.setFont(font);
		g.setColor(palettes[palette]);
		// The device font has no vertical centre anchor: the line is moved up by half its height.
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= font.getHeight() >> 1;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
			anchor |= Graphics.TOP;
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
			anchor |= Graphics.LEFT;
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws the lines of s, split at "\n", one under the other; a vertical centre or bottom anchor
	 * places the whole block.
	 */
	void drawPage(Graphics g, String s, int x, int y, int anchor)
	{
		int lines = 1;
		for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
			lines++;
		int h = font.getHeight();
		if ((anchor & Graphics.VCENTER) != 0)
			y -= lines * h >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= lines * h;
		anchor = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
		int start = 0;
		for (int end = s.indexOf('\n'); ; end = s.indexOf('\n', start), y += h)
		{
			drawString(g, end < 0 ? s.substring(start) : s.substring(start, end), x, y, anchor);
			if (end < 0) return;
			start = end + 1;
		}
	}
}
