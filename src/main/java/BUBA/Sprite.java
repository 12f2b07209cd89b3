package BUBA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite loaded from bytes: frame rectangles over one PNG image, animations made of those
 * frames, and palettes that recolour the image. Resources 38 and 39 (sprites[0] and [1]) are the
 * text fonts; they have no glyph art, so text is drawn with the device font in the colour of the
 * selected palette.
 *
 * <p>Byte format, big-endian as read by DataInputStream, starting at the offset given to load:
 * <pre>
 * u8  F                          frame count
 * F x { u16 x, u16 y, u8 w, u8 h, s16 ox, s16 oy }
 *                                rectangle in the image; it is drawn with its top-left corner at
 *                                (x + ox, y + oy) from the draw point
 * u8  A                          animation count
 * A x { u8 n }                   frames in each animation
 * (sum of n) x { u8 frame, u8 duration, s8 dx, s8 dy, u8 flags }
 *                                the animation frames, animation after animation: the frame drawn,
 *                                its time in updates, its shift, and flags (0x10 and 0x20 queue a
 *                                cell's events as the frame is entered)
 * u8  P                          palette count (may be 0)
 * u8  C                          colours in each palette
 * P x C x s32                    colours 0xRRGGBB; palette 0 holds the colours the image is drawn
 *                                in, and palette p draws every pixel of colour palette0[i] in
 *                                colour p[i]
 * s32 L                          length of the PNG image that follows (0: no image)
 * L bytes                        the PNG image
 * </pre>
 * A font has no image and at least one frame; the height of frame 0 is the gap between lines, and
 * colour 0 of the selected palette is the text colour (black with no palette). Text bytes are
 * single characters through charMap; byte 10 breaks the line.
 */
public class Sprite
{
    /** The device font that draws the text. */
    static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    /**
     * Width and height of the text last laid out by layoutText.
     */
    public static int frameWidth;
    public static int frameHeight;

    /**
     * While clipStart is not -1, drawText draws only the bytes from clipStart up to, not
     * including, clipEnd.
     */
    public static int clipStart = -1;
    public static int clipEnd = -1;

    /** The PNG image; a caller may drop it once the palette images it needs are built. */
    public Image image;

    /** The palettes: frames[p] holds the colours of palette p. */
    public int[][] frames;

    /** Maps each text byte to the character drawn. */
    public byte[] charMap;

    /**
     * Set together by callers that keep a sprite with its image to draw it in several palettes;
     * the drawing does not depend on them.
     */
    public boolean visible;
    public boolean mirrored;

    short[] frameX;
    short[] frameY;
    byte[] frameWidths;
    public byte[] frameHeights;
    short[] offsetX;
    short[] offsetY;

    /** Frames in each animation, and the index of each animation's first record in frameInfo. */
    byte[] animLength;
    public short[] animStart;

    /** Five bytes for each animation frame: frame, duration, dx, dy, flags. */
    public byte[] frameInfo;

    int palette;

    /** The colours of palette 0 as loaded, which are the colours found in the image. */
    int[] imageColours;

    /** The image built for each palette, and a sum of the palette colours it was built with. */
    Image[] paletteImages;
    int[] paletteSums;

    /** Reads length bytes from in and loads the sprite from them, starting at offset. */
    public void load(InputStream in, int offset, int length) throws IOException
    {
        byte[] data = new byte[length];
        new DataInputStream(in).readFully(data);
        load(data, offset);
    }

    /** Loads the sprite from data, starting at offset. */
    public void load(byte[] data, int offset)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset,
                    data.length - offset));
            int count = in.readUnsignedByte();
            frameX = new short[count];
            frameY = new short[count];
            frameWidths = new byte[count];
            frameHeights = new byte[count];
            offsetX = new short[count];
            offsetY = new short[count];
            for (int i = 0; i < count; i++)
            {
                frameX[i] = in.readShort();
                frameY[i] = in.readShort();
                frameWidths[i] = in.readByte();
                frameHeights[i] = in.readByte();
                offsetX[i] = in.readShort();
                offsetY[i] = in.readShort();
            }
            count = in.readUnsignedByte();
            animLength = new byte[count];
            animStart = new short[count];
            int records = 0;
            for (int i = 0; i < count; i++)
            {
                animLength[i] = in.readByte();
                animStart[i] = (short)records;
                records += animLength[i] & 0xFF;
            }
            frameInfo = new byte[records * 5];
            in.readFully(frameInfo);
            count = in.readUnsignedByte();
            int colours = in.readUnsignedByte();
            frames = new int[count][colours];
            for (int p = 0; p < count; p++)
            {
                for (int i = 0; i < colours; i++)
                {
                    frames[p][i] = in.readInt();
                }
            }
            imageColours = count > 0 ? (int[])frames[0].clone() : new int[0];
            paletteImages = new Image[count > 0 ? count : 1];
            paletteSums = new int[paletteImages.length];
            int length = in.readInt();
            if (length > 0)
            {
                byte[] png = new byte[length];
                in.readFully(png);
                image = Image.createImage(png, 0, length);
            }
        }
        catch (IOException e)
        {
        }
    }

    /** Selects the palette that frames and text are drawn in. */
    public void setPalette(int p)
    {
        palette = p;
    }

    public int getPalette()
    {
        return palette;
    }

    /**
     * Builds the image of palette p, so that it is still drawn after the caller drops the PNG
     * image. The whole image is converted, whatever frames first to last (-1: the last frame)
     * the caller names; copyFrom is -1 at every caller.
     */
    public void setFrameRange(int p, int first, int last, int copyFrom)
    {
        int saved = palette;
        palette = p;
        paletteImage();
        palette = saved;
    }

    public void setFrameRange(int p, int frame)
    {
        setFrameRange(p, frame, frame, -1);
    }

    /** Drops the image and the palette images. */
    public void release()
    {
        image = null;
        for (int i = 0; i < paletteImages.length; i++)
        {
            paletteImages[i] = null;
        }
    }

    /**
     * The image in the selected palette, built again when that palette's colours have changed;
     * null when there is no image.
     */
    Image paletteImage()
    {
        int p = palette < paletteImages.length ? palette : 0;
        if (image == null)
        {
            return paletteImages[p];
        }
        if (frames.length == 0)
        {
            paletteImages[0] = image;
            return image;
        }
        int[] colours = frames[p];
        int sum = 0;
        for (int i = 0; i < colours.length; i++)
        {
            sum = sum * 31 + colours[i];
        }
        if (paletteImages[p] == null || paletteSums[p] != sum)
        {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int k = 0; k < pixels.length; k++)
            {
                int rgb = pixels[k] & 0xFFFFFF;
                for (int i = 0; i < colours.length; i++)
                {
                    if ((imageColours[i] & 0xFFFFFF) == rgb)
                    {
                        pixels[k] = (pixels[k] & 0xFF000000) | (colours[i] & 0xFFFFFF);
                        break;
                    }
                }
            }
            paletteImages[p] = Image.createRGBImage(pixels, w, h, true);
            paletteSums[p] = sum;
        }
        return paletteImages[p];
    }

    /** Draws frame f with its offset from (x, y); a frame that is not in the file is skipped. */
    public void drawFrame(Graphics g, int f, int x, int y)
    {
        Image img = paletteImage();
        if (img == null || f < 0 || f >= frameX.length)
        {
            return;
        }
        int w = frameWidths[f] & 0xFF;
        int h = frameHeights[f] & 0xFF;
        if (w > 0 && h > 0)
        {
            g.drawRegion(img, frameX[f], frameY[f], w, h,
                    javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + offsetX[f], y + offsetY[f],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws frame number frame of animation anim, counted modulo the animation's length. */
    public void drawFrame(Graphics g, int anim, int frame, int x, int y)
    {
        int n = animLength[anim] & 0xFF;
        if (n == 0)
        {
            return;
        }
        int r = (animStart[anim] + frame % n) * 5;
        drawFrame(g, frameInfo[r] & 0xFF, x + frameInfo[r + 2], y + frameInfo[r + 3]);
    }

    /** As drawFrame(g, anim, frame, x, y); every caller passes 0 for flags, hx and hy. */
    public void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int hx, int hy)
    {
        drawFrame(g, anim, frame, x, y);
    }

    /**
     * Stores in buf the left, top, right and bottom edges, times 256, of frame f drawn at (x, y).
     * Every caller passes 0 for flags, hx and hy.
     */
    public void getFrameBounds(int[] buf, int f, int x, int y, int flags, int hx, int hy)
    {
        int left = x + offsetX[f];
        int top = y + offsetY[f];
        buf[0] = left << 8;
        buf[1] = top << 8;
        buf[2] = (left + (frameWidths[f] & 0xFF)) << 8;
        buf[3] = (top + (frameHeights[f] & 0xFF)) << 8;
    }

    /** As getFrameBounds, for frame number frame of animation anim. */
    public void getBounds(int[] buf, int anim, int frame, int x, int y, int flags, int hx, int hy)
    {
        int r = (animStart[anim] + frame % (animLength[anim] & 0xFF)) * 5;
        getFrameBounds(buf, frameInfo[r] & 0xFF, x + frameInfo[r + 2], y + frameInfo[r + 3], flags,
                hx, hy);
    }

    public int frameCount(int anim)
    {
        return animLength[anim] & 0xFF;
    }

    /** The time, in updates, that frame number frame of animation anim is shown. */
    public int frameDuration(int anim, int frame)
    {
        return frameInfo[(animStart[anim] + frame) * 5 + 1] & 0xFF;
    }

    public int getLineHeight()
    {
        return FONT.getHeight();
    }

    char charAt(byte[] text, int i)
    {
        int b = text[i] & 0xFF;
        return (char)(charMap != null ? charMap[b] & 0xFF : b);
    }

    /** The width of the widest line in text from first to last, both included. */
    public int measureText(byte[] text, int first, int last)
    {
        int widest = 0;
        int w = 0;
        for (int i = first; i <= last; i++)
        {
            if (text[i] == 10)
            {
                w = 0;
                continue;
            }
            w += FONT.charWidth(charAt(text, i));
            if (w > widest)
            {
                widest = w;
            }
        }
        return widest;
    }

    /**
     * Breaks text in place, turning the last space that fits into byte 10, so that no line is
     * wider than width (0: no breaking). Sets frameWidth and frameHeight to the size of the text
     * and returns its line count. flag is false at every caller.
     */
    public int layoutText(byte[] text, int width, boolean flag)
    {
        int lines = 1;
        int lineStart = 0;
        int space = -1;
        for (int i = 0; i < text.length; i++)
        {
            if (text[i] == 10)
            {
                lines++;
                lineStart = i + 1;
                space = -1;
            }
            else if (text[i] == 32)
            {
                space = i;
            }
            else if (width > 0 && space >= 0 && measureText(text, lineStart, i) > width)
            {
                text[space] = 10;
                lines++;
                lineStart = space + 1;
                space = -1;
            }
        }
        frameWidth = measureText(text, 0, text.length - 1);
        int gap = frameHeights[0] & 0xFF;
        frameHeight = lines * (getLineHeight() + gap) - gap;
        return lines;
    }

    public int layoutText(byte[] text, int width)
    {
        return layoutText(text, width, false);
    }

    public int layoutText(byte[] text, boolean flag)
    {
        return layoutText(text, 0, flag);
    }

    /**
     * Draws text (only clipStart to clipEnd while clipStart is not -1) at (x, y) placed by the
     * Graphics anchor: LEFT, HCENTER or RIGHT for each line, TOP, VCENTER or BOTTOM for the block.
     */
    public void drawText(Graphics g, byte[] text, int x, int y, int anchor)
    {
        int start = 0;
        int end = text.length;
        if (clipStart != -1)
        {
            start = clipStart;
            end = clipEnd;
        }
        int pitch = getLineHeight() + (frameHeights[0] & 0xFF);
        int lines = 1;
        for (int i = start; i < end; i++)
        {
            if (text[i] == 10)
            {
                lines++;
            }
        }
        int height = lines * pitch - (frameHeights[0] & 0xFF);
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height >> 1;
        }
        int colour = g.getColor();
        g.setFont(FONT);
        int p = palette < frames.length ? palette : 0;
        g.setColor(frames.length > 0 ? frames[p][0] & 0xFFFFFF : 0);
        char[] chars = new char[end - start];
        int lineStart = start;
        for (int i = start; i <= end; i++)
        {
            if (i < end && text[i] != 10)
            {
                continue;
            }
            int n = 0;
            for (int k = lineStart; k < i; k++)
            {
                chars[n++] = charAt(text, k);
            }
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0)
            {
                lx -= FONT.charsWidth(chars, 0, n) >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0)
            {
                lx -= FONT.charsWidth(chars, 0, n);
            }
            g.drawChars(chars, 0, n, lx, y, Graphics.TOP | Graphics.LEFT);
            y += pitch;
            lineStart = i + 1;
        }
        g.setColor(colour);
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte)text.charAt(i);
        }
        drawText(g, bytes, x, y, anchor);
    }
}
