/*
 * Runs a full-screen MIDP canvas that plays an intro, loads archives and then runs several menu
 * screens; these end by opening an update URL or by calling one of the midlet's start methods. The
 * constructor starts a thread that repaints about every 66 ms. Each paint calls update, which
 * turns the held key bits into per-frame press edges and dispatches on the integer state to one
 * handler. That handler draws into the midlet's off-screen buffer and may switch state. Handlers
 * share time, bReset, selMenuEntry, laststate and selection as per-screen counters and flags, so a
 * handler that enters another screen usually resets time and sets bReset to force a full redraw.
 * Images come from indexed archives read through loadResource and extractResource, and text comes
 * from one of them through getString.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Is both the canvas being drawn and the Runnable of the frame thread the constructor starts.
 */
class GameCanvas extends Canvas implements Runnable
{
	GameCanvas self;

	/**
	 * While true, run skips repaint, so no screen handler runs.
	 */
	boolean paused;
	boolean quit = false;
	/**
	 * Graphics of the midlet's off-screen buffer; every handler draws through it, not through the
	 * argument paint receives.
	 */
	Graphics g;

	Image buffer;


	long lastTime = System.currentTimeMillis();

	GloftGLMH midlet;


	/**
	 * Current screen that update dispatches on; 1 is the intro.
	 */
	int state = 1;
	Random random = new Random();
	/**
	 * Per-screen frame counter whose meaning depends on state: blink phase, loading step or
	 * progress step.
	 */
	int time = 0;
	BitmapText font1 = null;
	BitmapText font2 = null;
	BitmapText imgBkImage = null;
	BitmapText imgTiles = null;
	BitmapText font6 = null;
	BitmapText[] imgTabs = null;
	BitmapText font4 = null;
	static Image s_soImage = null;
	/**
	 * Call counter for waitFrames; it starts at -1 so the first call sees 0.
	 */
	int fd2 = -1;
	Stub mp3Data;
	Stub mp3Index;
	Player[] sounds = new Player[1];
	ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[1];
	boolean confirmExit = false;
	int selection;
	/**
	 * 1337 marks that no key release is waiting to be applied by paint.
	 */
	int fc = 1337;
	/**
	 * Screen that dialogs 10 and 11 redraw behind and return to; screens 2, 3, 4 and 9 set it on
	 * every frame.
	 */
	int laststate;

	public static final String[] s_urlPostfix = { "ASP3", "BBRK", "BUBA", "PIRA" };
	public static final int[] s_updateIdx = { 0, 1, 2, 3 };
	/**
	 * Inverse of s_updateIdx, filled in the constructor; it turns a menu position into the group
	 * index used for strings and URLs.
	 */
	int[] s_update_reverse = new int[4];
	public static final int[] s_operatorIdx = { 0 };
	int[] s_operator_reverse = new int[1];
	public static final String[] s_languageNames = { "ESPAÑOL" };
	public static final String[] s_language1 = { "SELECIONE IDIOMA" };
	public static final String[] s_language2 = { "SELECIONE" };
	int page = 0;
	int[] stripes1 = { 0x333300, 0x663300, 0xCC6600, 0xFF6633, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
	/**
	 * 8 bands times 20 rows times two insets gives these 320 values, filled by randomizeStripes.
	 */
	int[] stripes2 = new int[320];
	String fname;
	int fileCount;
	int nextStreamEntry;
	int[] filex;
	byte[][] files;
	InputStream is;
	private byte[] data;
	private short[] stringIndex;
	int keysLastFrame;
	int keysPressed;
	int keysReleasedUnseen;
	int keysReleased;
	int keysHeld = 0;
	int selMenuEntry = 0;
	/**
	 * When true, the current screen redraws everything on its next frame; screens clear it after
	 * that full redraw.
	 */
	boolean bReset = true;
	int elapsed;
	/**
	 * Both scroll timers are set to 1 by updateMainMenu and counted down by drawMenu, which moves
	 * the selection when one reaches 0.
	 */
	int s_iScrollTime_Up = 0;
	int s_iScrollTime_Down;
	int confirmSelection = 0;
	/**
	 * Index of the sound that is playing, or -1 when none is.
	 */
	int b_play = -1;
	/**
	 * Key bits, as mapKeyCode returns them, that handleCheat expects to be pressed in this order.
	 */
	int[] cheatKeys = { 16, 256, 8, 128, 256 };
	int cheatPos = 0;

	GameCanvas(GloftGLMH midlet)
	{
		this.setFullScreenMode(true);
		this.midlet = midlet;
		self = this;
		g = midlet.getBufferGraphics();
		// Inverts the table: s_update_reverse[s_updateIdx[i]] = i. With {0,1,2,3} the inverse
		// equals the table, for example s_update_reverse[2] = 2.
		for (int i = 0; i < 4; i++)
			s_update_reverse[s_updateIdx[i]] = i;

		for (int i = 0; i < 1; i++)
			s_operator_reverse[s_operatorIdx[i]] = i;

		Display.getDisplay(midlet).setCurrent(this);
		// The thread starts only after every field above is set, so run sees them.
		new Thread(this).start();
	}

	public void restoreDisplay()
	{
		if (paused)
		{
			paused = false;
			// Setting the shown canvas current again makes the host hide it after showing it.
			if (Display.getDisplay(midlet).getCurrent() != this)
				Display.getDisplay(midlet).setCurrent(this);
		}
	}
	/**
	 * The platform calls this when the canvas leaves the screen; pause moves any open menu into a
	 * dialog, so play resumes there.
	 */
	protected void hideNotify()
	{
		paused = true;
		pause();
	}
	protected void showNotify()
	{
		paused = false;
		restoreDisplay();
	}
	/**
	 * Moves the main menu (3) and the confirm screen (9) into dialog 11, and setup (4) into dialog
	 * 10; other states resume where they were. For the dialogs it restarts time and forces a
	 * redraw. If the exit confirmation was showing, it preselects option 1 in state 11 and option
	 * 0 in state 10.
	 */
	public void pause()
	{
		paused = true;
		if (state == 3 || state == 9)		state = 11;
		else if (state == 4)				state = 10;
		if (state == 10 || state == 11)
		{
			time = 0;
			bReset = true;
			if (confirmExit)
			{
				selection = 0;
				if (state == 11) selection = 1;
			}
		}
		// Clears held and edge bits, so a key that was down at hide time does not count as a press
		// after resuming.
		setInputLock(0);
	}
	public void shutdown()
	{
		// quit ends run's loop and makes paint and update return at once.
		quit = true;
		releaseResources();
		System.gc();
	}
	/**
	 * Called by run and twice by playIntro. It reopens /d1 fully into memory, reads font1 from
	 * entry 0 and leaves the other /d1 entries cached for initMenus.
	 */
	private void init()
	{
		g = midlet.getBufferGraphics();
		loadResource("/d1", true);
		font1 = new BitmapText();
		font1.load(extractResource(0, false), 0);
		// paint updates the canvas once the buffer is set, and that update may read another
		// archive; so the buffer is set only after the font has been read from /d1.
		buffer = midlet.getBufferImage();
	}

	private void loadResourceD4()
	{
		loadResource("/d4", true);
		// Each language owns two /d4 entries, the text at 2*languageIndex and its index right
		// after it; language 0 uses entries 0 and 1.
		byte[] data = extractResource(midlet.languageIndex<<1, false);
		byte[] index = extractResource((midlet.languageIndex<<1)+1, false);
		initStrings(data, index);
		// initStrings keeps a reference to the text array, so freeing the archive slot leaves the
		// strings readable.
		releaseResource(midlet.languageIndex<<1);
		releaseResource((midlet.languageIndex<<1)+1);
		closeResource();
	}
	/**
	 * Reads entries 1, 2 and 3 of the archive loaded last, which callers make /d1, and then closes
	 * it. loadResourceD4 closes its own archive, so initMenus has to run before it; after it,
	 * fileCount is 0 and every extract gives null.
	 */
	private void initMenus()
	{
		font2 = new BitmapText();
		font2.charMap = extractResource(1, false);
		font2.load(extractResource(2, false), 0);
		font2.initPalettes(2);
		font4 = new BitmapText();
		font4.load(extractResource(3, false), 0);
		closeResource();
	}
	void releaseResources()
	{
		font1 = null;
		imgBkImage = null;
		imgTiles = null;
		imgTabs = null;
		font4 = null;
		mp3Data = null;
		mp3Index = null;
		stripes2 = null;
		stripes1 = null;
		// stopSound indexes sounds, so it runs before the array is dropped.
		if (sounds != null)
			stopSound(b_play);
		sounds = null;
		soundStreams = null;
		System.gc();
	}
	/**
	 * Frame loop: serviceRepaints blocks until paint, and so update, has run. The thread then
	 * yields until 66 ms have passed since the previous frame, about 15 frames a second; a slower
	 * frame skips the wait. elapsed adds up the real frame times.
	 */
	public void run()
	{
		init();
		while (quit == false)
		{
			if (paused == false)
			{
				repaint();
				serviceRepaints();
			}
			try { while ((System.currentTimeMillis() - lastTime) < 66) Thread.yield(); }
			catch (Exception ex) { }
			elapsed += (System.currentTimeMillis() - lastTime);
			lastTime = System.currentTimeMillis();
		}
	}
	protected void paint(Graphics g)
	{
		// Nothing is drawn until init has set buffer, or after shutdown.
		if (buffer == null || this.g == null || quit) return;

		update();

		if (buffer != null && this.g != null)
		{
			// Anchor 20 is TOP|LEFT, so the buffer covers the canvas from its corner.
			g.drawImage(buffer, 0, 0, 20);
			// A release that keyReleased stored in fc is applied only now, after a frame has seen
			// the key as held; the marker is then restored.
			if(fc != 1337)
			{
				keyReleased(fc);
				fc = 1337;
			}
		}
	}
	public void update()
	{
		if (quit) return;

		// keys newly pressed and newly released since the last frame
		keysPressed = ~keysLastFrame & keysHeld;
		keysReleased = keysLastFrame & ~keysHeld;

		// Keeping this frame's bits means a key held over several frames gives an edge only once:
		// with 0x20 held, keysPressed is 0x20 on the first frame and 0 after that.
		keysLastFrame = keysHeld;

		switch (state)
		{
			case 0:
				drawSplash();
				break;
			case 1:
				// playIntro reports completion after loading menus and strings; state 15 then
				// shows the two logo screens.
				if (playIntro()) state = 15;
				break;
			case 2:
				laststate = state;
				updateLanguage();
				break;
			case 3:
				laststate = state;
				updateMainMenu();
				break;
			case 4:
				laststate = state;
				updateSetup();
				break;
			case 5:
				updateSplashDelay();
				break;
			case 6:
				updateLoading();
				break;
			case 8:
				updateExit();
				break;
			case 9:
				laststate = state;
				updateConfirm();
				break;
			case 10:
				drawDialog();
				break;
			case 11:
				drawConfirm();
				break;
			case 12:
				updateHelp();
				break;
			case 14:
				updateLaunch();
				break;
			case 15:
				// waitFrames(100) returns true on its 101st call, because fd2 starts at -1.
				if (waitFrames(100))
				{
					state = 0;
					time = 0;
				}
			default:
				break;
		}
	}

	/**
	 * Fills stripes2 as 8 bands of 20 rows, with a left and a right inset for each row. Each inset
	 * is a random 0..49, plus 20 per band, plus (j-10) squared, so the middle rows (j=10) reach
	 * furthest inward. Example, band 1, row 0: 20 + 100 + r gives 120 to 169.
	 */
	private void randomizeStripes()
	{
		int z = 0;
		for (int i = 0; i < 8; i++)
		{
			for (int j = 0; j < 20; j++)
			{
				int t = j - 10;
				if (t < 0) t = -t;
				t *= t;
				// nextInt may be negative, so % 50 gives -49..49 and abs folds it to 0..49.
				stripes2[z++] = Math.abs((random.nextInt() % 50)) + i * 20 + t;
				stripes2[z++] = Math.abs((random.nextInt() % 50)) + i * 20 + t;
			}
		}
	}
	/**
	 * Draws the first mask0 bands on rows 100..119, each band in its stripes1 colour, and reads
	 * stripes2 in the order randomizeStripes wrote it. mask1 pushes both ends outward by 10 pixels
	 * per unit. Later bands have larger insets, so they draw shorter lines over the earlier ones;
	 * a row whose ends cross is skipped.
	 */
	private void drawStripes(int mask0, int mask1)
	{
		int z = 0;
		for (int i = 0; i < mask0; i++)
		{
			g.setColor(stripes1[i]);
			for (int j = 0; j < 20; j++)
			{
				// Example: inset 30 with mask1 14 gives x1 = 30 - 140 = -110, so the line starts
				// off screen.
				int x1 = stripes2[z++] - (mask1 * 10);
				int x2 = 176 - stripes2[z++] + (mask1 * 10);
				if (x1 < x2) g.drawLine(x1, 100 + j, x2, 100 + j);
			}
		}
	}

	/**
	 * Runs once per frame in state 1 and counts frames in counter, which starts at -1. The first
	 * call and frame 10 both run init and clear the screen. Frames 11 to 18 animate the stripes,
	 * frame 19 draws font1 frame 0 centred, and frame 77 loads menus and strings and returns true.
	 */
	private boolean playIntro()
	{
		if ((counter == 10) || (time == 0)) init();

		counter++;
		if ((counter == 10) || (time == 0))
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, 176, 220);
			time++;
		}
		if (counter == 10) randomizeStripes();
		// Clears rows 90..129 so each stripe frame starts from black.
		if (counter >= 11 && counter <= 19)
		{
			g.setColor(0x000000);
			g.fillRect(0, 90, 176, 40);
		}
		if (counter >= 11 && counter <= 14)
		{
			// Frames 11..14 give mask0 2, 4, 6, 8 and mask1 14, 10, 6, 2, so bands are added while
			// their spread shrinks. Frames 15..18 then widen it again, with mask1 equal to mask0.
			int mask0 = (counter - 10) * 2;
			int mask1 = 2 * (9 - mask0);
			drawStripes(mask0, mask1);
		}
		if (counter >= 15 && counter <= 18)
		{
			int mask0 = (counter - 14) * 2;
			int mask1 = mask0;
			drawStripes(mask0, mask1);
		}
		if (counter == 19)
		{
			if (font1 != null) font1.paintFrame(g, 0, 88, 110, 0, 0, 0);
		}
		if (counter == 77)
		{
			initMenus();
			loadResourceD4();
			return true;
		}
		return false;
	}
	/**
	 * Counts calls in fd2 and returns true once fd2 reaches count. While bReset is set, calls up
	 * to fd2 = count/2 show font4 frame 0 on the colour fillBackground uses, and later calls show
	 * /logo_se.png centred on white. The image is loaded and dropped on every frame, so nothing is
	 * kept between frames.
	 */
	private boolean waitFrames(int count)
	{
		fd2++;
		if (bReset)
		{
			try
			{
				if (fd2 <= (count / 2))
				{
					g.setClip(0, 0, 176, 220);
					g.setColor(16746496);
					g.fillRect(0, 0, 176, 220);
					font4.paintFrame(g, 0, 88, 110, 0, 0, 0);
				}
				else
				{
					g.setColor(0xffffff);
					g.fillRect(0, 0, 176, 220);
					s_soImage = Image.createImage("/logo_se.png");
					// Anchor 3 is HCENTER|VCENTER.
					g.drawImage(s_soImage, 88, 110, 3);
					s_soImage = null;
				}
			}
			catch (Exception ex) { }
		}
		if (fd2 < count) return false;
		return true;
	}
	/**
	 * Opens an archive: a two-byte little-endian entry count, then one four-byte little-endian
	 * offset per count. Entry i spans offsets i to i+1, so the last offset only marks the end and
	 * fileCount-1 entries can be read. A read error is ignored and leaves the fields as far as
	 * they were filled.
	 */
	void loadResource(String name, boolean skip)
	{
		closeResource();
		fname = name;
		try
		{
			is = "a".getClass().getResourceAsStream(name);
			fileCount = is.read() & 0xff;
			fileCount += (is.read() & 0xff) << 8;

			filex = new int[fileCount];
			for (int i = 0; i < fileCount; i++)
			{
				filex[i] = is.read() & 0xff;
				filex[i] += (is.read() & 0xff) << 8;
				filex[i] += (is.read() & 0xff) << 16;
				filex[i] += (is.read() & 0xff) << 24;
			}
			// With skip set, the whole body is read into files now and the stream is closed. No
			// seeking is done, so entries must follow the table back to back. With offsets
			// {0,10,10,25}, files[0] gets 10 bytes, files[1] stays null and files[2] gets 15.
			if (skip)
			{
				files = new byte[fileCount][];
				for (int i = 0; i < fileCount - 1; i++)
				{
					int len = filex[i + 1] - filex[i];
					if (len > 0)
					{
						files[i] = new byte[len];
						new DataInputStream(is).readFully(files[i]);
					}
				}
				is.close();
				is = null;
				System.gc();
			}
			else
			{
				// nextStreamEntry is the index of the next entry the open stream is positioned at.
				nextStreamEntry = 0;
			}
		}
		catch (Exception ex)
		{
		}
		System.gc();
	}
	/**
	 * With fileCount 0 the range checks fail, so every extract gives null until the next
	 * loadResource.
	 */
	void closeResource()
	{
		if (is != null)
		{
			try
			{
				is.close();
				is = null;
			}
			catch (Exception ex) { }
		}
		fname = null;
		filex = null;
		files = null;
		fileCount = 0;
		System.gc();
	}
	/**
	 * Drops one cached entry so it can be collected; in streaming mode files is null and nothing
	 * happens.
	 */
	void releaseResource(int fileNum)
	{
		if (fileNum < 0 || fileNum >= fileCount - 1 || files == null) return;
		files[fileNum] = null;
	}
	/**
	 * In memory mode, when clone is false, the cached array itself is returned and is shared with
	 * files. In streaming mode entries must be requested in rising order: the stream skips from
	 * the start of the next unread entry to the one requested, reads it and moves nextStreamEntry
	 * past it. An entry already passed, a zero-length entry or an index out of range gives null.
	 */
	byte[] extractResource(int fileNum, boolean clone)
	{
		if (fileNum < 0 || fileNum >= fileCount - 1) return null;
		int len = filex[fileNum + 1] - filex[fileNum];
		if (len == 0) return null;
		byte[] b = null;
		if (files != null)
		{
			if (clone)
			{
				b = new byte[len];
				System.arraycopy(files, fileNum, b, 0, len);
				return b;
			}
			else
			{
				return files[fileNum];
			}
		}
		else
		{
			try
			{
				if (fileNum < nextStreamEntry) return null;
				// Example with offsets {0,10,10,25}, nextStreamEntry 0 and fileNum 2: skip 10
				// bytes, then read 15.
				int skip = filex[fileNum] - filex[nextStreamEntry];
				if (skip > 0) is.skip(skip);
				b = new byte[len];
				new DataInputStream(is).readFully(b);
				nextStreamEntry = fileNum + 1;
			}
			catch (Exception ex) { }
		}
		System.gc();
		return b;
	}

	/**
	 * stringIndex ends up holding each string's end offset, one past its zero terminator. With
	 * index data that is a two-byte little-endian count followed by that many two-byte
	 * little-endian offsets. Without index data the offsets come from scanning the text for zero
	 * bytes; "AB\0C\0" gives {3, 5}.
	 */
	void initStrings(byte[] data, byte[] indexData)
	{
		this.data = data;
		if (indexData != null)
		{
			int len = (indexData[0] & 0xff) | ((indexData[1] & 0xff) << 8);
			stringIndex = new short[len];
			int j = 2;
			for (int i = 0; i < len; i++)
			{
				stringIndex[i] = (short)((indexData[j++] & 0xff) + ((indexData[j++] & 0xff) << 8));
			}
		}
		else
		{
			int count = 0;
			for (int i = 0; i < this.data.length; i++)
				if (this.data[i] == 0) count++;
			stringIndex = new short[count];
			int j = 0;
			for (int i = 0; i < this.data.length; i++)
			{
				if (this.data[i] == 0) stringIndex[j++] = (short)(i + 1);
			}
		}
	}
	String getString(int idx)
	{
		if (idx < 0 || idx >= stringIndex.length) return "";
		// A string starts where the previous one ended, or at 0, and its length leaves out the
		// terminator. With {3,5}, idx 0 is 3-0-1 = 2 bytes "AB" and idx 1 is 5-3-1 = 1 byte "C".
		// Offsets are read unsigned, up to 65535.
		int last = idx == 0 ? 0 : stringIndex[idx - 1] & 0xffff;
		int len = (stringIndex[idx] & 0xffff) - last - 1;
		if (len == 0) return "";

		// The bytes are decoded with the platform's default encoding.
		return new String(data, last, len);
	}

	void setInputLock(int num)
	{
		inputLock = num;
		keysLastFrame = keysPressed = keysHeld = 0;
	}
	int inputLock;

	protected void keyPressed(int keyCode)
	{
		if (inputLock > 0) return;
		// Only the latest key is kept: a new press replaces keysHeld rather than adding to it.
		keysHeld = mapKeyCode(keyCode);
	}
	protected void keyRepeated(int keyCode)
	{
		if (inputLock > 0) return;
		keysHeld = mapKeyCode(keyCode);
	}
	/**
	 * When no release is pending (fc is 1337), the code is only stored. paint calls this method
	 * again with it after the next frame has been drawn, and that call takes the else path because
	 * fc is then set. This keeps the key in keysHeld for one more frame, so a tap shorter than a
	 * frame still gives a press edge in update.
	 */
	protected void keyReleased(int keyCode)
	{
		int k = mapKeyCode(keyCode);

		if (fc == 1337)
			fc = keyCode;
		else
		{
			// Clears the key only if a frame has already seen it. Otherwise the bit goes into
			// keysReleasedUnseen.
			if ((keysLastFrame & k) != 0)
				keysHeld &= ~k;
			else
				keysReleasedUnseen |= k;
		}
	}
	/**
	 * Turns a key code into a single bit. Negative codes are folded to their absolute value, so -5
	 * and 5 give the same bit, except -11, which has its own bit. Unlisted codes give 0; because
	 * keyPressed assigns rather than ORs, pressing such a key clears keysHeld.
	 */
	private int mapKeyCode(int keyCode)
	{
		if (keyCode != -11) keyCode = Math.abs(keyCode);

		switch (keyCode)
		{
		case -11:	return 0x400000;
		case 35:	return 0x080000; //#
		case 49:	return 0x000002; //1
		case 52:	return 0x000010; //4
		case 51:	return 0x000008; //3
		case 54:	return 0x000040; //6
		case 56:	return 0x000100; //8
		case 7:	    return 0x008000;
		case 6:	    return 0x010000;
		case 1:	    return 0x000400;
		case 3:	    return 0x001000;
		case 53:	return 0x000020; //5
		case 48:	return 0x000001; //0
		case 55:	return 0x000080; //7
		case 57:	return 0x000200; //9
		case 42:	return 0x040000; //*
		case -1000:	return 0x020000;
		case 4:	    return 0x002000;
		case 50:	return 0x000004; //2
		case 2:	    return 0x000800;
		case 5:	    return 0x004000;
		}
		return 0;
	}

	/**
	 * Main menu of five entries: 0 to 3 show a tab image from imgTabs, and 4 shows font4 frame 0
	 * with a prompt box. A move armed by updateMainMenu happens here one frame later, when its
	 * timer drops from 1 to 0, and it wraps between 0 and 4. With bReset the whole screen is
	 * redrawn; otherwise only the tab band (y 87..113) or the arrow and bottom strips are restored
	 * behind the parts that blink.
	 */
	private void drawMenu(boolean hasSelection)
	{
		if(hasSelection)
		{
			if(s_iScrollTime_Up > 0)
			{
				s_iScrollTime_Up--;
				if(s_iScrollTime_Up == 0)
				{
					selMenuEntry--;
					if(selMenuEntry < 0)
						selMenuEntry = 4;
					bReset = true;
				}
			}
			if(s_iScrollTime_Down > 0)
			{
				s_iScrollTime_Down--;
				if(s_iScrollTime_Down == 0)
				{
					selMenuEntry++;
					if(selMenuEntry >= 5)
						selMenuEntry = 0;
					bReset = true;
				}
			}
		}
		if (bReset)
		{
			g.setClip(0, 0, 176, 220);
			time = 0;
			if(selMenuEntry < 4)
				drawGradient();
			else
				fillBackground();
		}
		else
		{
			if(selMenuEntry < 4)
			{
				g.setClip(0, 87, 176, 27);
				drawGradient();
			}
			else
			{
				g.setClip(0, 87, 22, 27);
				fillBackground();
				g.setClip(154, 87, 22, 27);
				fillBackground();
				g.setClip(0, 171, 176, 114);
				fillBackground();
			}
		}
		g.setClip(0, 0,  176, 220);
		if(selMenuEntry == 4)
		{
			if(bReset)
				font4.paintFrame(g, 0, 88, 30, 0, 0, 0);

			// time runs 0..7 here, so on entry 4 the prompt shows while time is 0..3. In later
			// frames the bottom strip restored above hides it again.
			if (time < 4)
			{
				// The box fits the wider of strings 4 and 14, plus 2 pixels on each side. A width
				// of 60 gives a box from x 56 that is 64 wide.
				font2.updateStringSize(getString(4));
				int width = BitmapText.stringWidth;
				font2.updateStringSize(getString(14));
				if (width < BitmapText.stringWidth)
					width = BitmapText.stringWidth;
				g.setColor(-2423290);
				g.fillRect(88 - (width >> 1) - 2, 172, width + 4, 24);
				g.setColor(-1);
				g.drawRect(88 - (width >> 1) - 2 - 1, 171, width + 4 + 1, 25);
				font2.setPalette(0);
				font2.drawString(g, getString(4), 88, 173, 17);
				font2.drawString(g, getString(14), 88, 184, 17);
			}
			if (bReset)
			{
				font2.setPalette(2); font2.drawPage(g, getString(41), 88, 110, 3);
			}
		}
		else
		{
			if(bReset)
			{
				imgTabs[selMenuEntry].paintFrame(g, 0, 88, 110, 0, 0, 0);
				// Each entry owns four strings starting at 50; for entry 2, 50+4*2+1 = 59 is the
				// line drawn under the tab.
				font2.setPalette(2); font2.drawPage(g, getString(50 + 4 * s_update_reverse[selMenuEntry] + 1), 88, 208, 3);
			}
			else
			{
				imgTabs[selMenuEntry].paintFrame(g, 1, 88, 110, 0, 0, 0);
				// On tabs the prompt shows for time 4..7, and the band redraw at the start of the
				// next frame hides it.
				if(time >= 4)
				{
					font2.updateStringSize(getString(4));
					int w = BitmapText.stringWidth;
					font2.updateStringSize(getString(state == 4 ? 16 : 6));
					if (w < BitmapText.stringWidth)
						w = BitmapText.stringWidth;
					g.setColor(-2423290);
					g.fillRect(88 - (w >> 1) - 2, 86, w + 4, 24);
					font2.setPalette(0);
					font2.drawString(g, getString(4), 88, 87, 17);
					font2.drawString(g, getString(state == 4 ? 16 : 6), 88, 98, 17);
				}
			}
		}
		if (state != 4)
		{
			int x = 2;
			if (hasSelection)
			{
				// x = |3 - time| + 2 gives 5,4,3,2,3,4,5,6 over time 0..7, so the arrows bob; the
				// right arrow mirrors at 160 - x.
				x = 3 - time;
				if (x < 0) x = -x;
				x += 2; 
			}
			imgTiles.paintFrame(g, 0, x, 100, 0, 0, 0);
			imgTiles.paintFrame(g, 1, 160 - x, 100, 0, 0, 0);
		}
		drawCursor();
		// bReset is cleared last, so every step above saw the full-redraw frame.
		if(bReset)
			bReset = false;
	}
	/**
	 * Lists the four entries (strings 50, 54, 58, 62 through s_update_reverse) with font6 module
	 * icons and frames; the frame of the selected entry blinks. time cycles 0..8, and the
	 * highlight shows while it is under 4.
	 */
	private void updateLanguage()
	{
		if (bReset)
		{
			g.setClip(0, 0, 176, 220);
			time = 0;
			selMenuEntry = 0;
			drawGradient();
			bReset = false; font1.paintFrame(g, 0, 88, 25, 0, 0, 0);
			font2.setPalette(2); 
			font2.drawPage(g, getString(0), 88, 55, 1);
			for (int i = 0; i < 4; i++)
				font2.drawPage(g, getString(50 + s_update_reverse[i] * 4), 30, 98 + 25 * i, 20);
		}
		for (int i = 0; i < 4; i++)
		{
			font6.paintModule(g, i, 10, 95 + 25 * i, 0);
			g.setColor(0xFFFFFF);
			g.drawRect(8, 93 + 25 * i, 156, 18);
		}
		if (time < 4)
		{
			g.setColor(0xFF0000);
			g.drawRect(8, 93 + 25 * selMenuEntry, 156, 18);
		}
		// 0x404 holds the bits of codes 1 and '2' and moves up; 0x900 holds codes 2 and '8' and
		// moves down. Both wrap within 0..3.
		if ((keysPressed & 0x404) != 0)
		{
			selMenuEntry--;
			if (selMenuEntry < 0)
				selMenuEntry = 3;
		}
		else if ((keysPressed & 0x900) != 0)
		{
			selMenuEntry++;
			if (selMenuEntry >= 4)
				selMenuEntry = 0;
		}
		// Code 6 opens dialog 11. The fire mask 0x14020 also contains that bit, but the first
		// branch takes it.
		if ((keysPressed & 0x10000) != 0)
		{
			bReset = true; time = 0;
			state = 11;
			return;
		}
		else if ((keysPressed & 0x14020) != 0)
		{
			// selMenuEntry is kept, so the main menu opens on the entry that was chosen here.
			state = 3;
			bReset = true;

			return;
		}
		time++;
		if (time > 8)
			time = 0;
		drawCursor();
	}
	private void updateMainMenu()
	{
		drawMenu(true);
		if(selMenuEntry == 4)
			handleCheat();
		// Up keys (codes 1, 3, '2', '4') and down keys (codes 2, 4, '6', '8') only arm the timers
		// that drawMenu acts on.
		if ((keysPressed & 0x1414) != 0)
		{
			s_iScrollTime_Up = 1;
			s_iScrollTime_Down = 0;
		}
		else if ((keysPressed & 0x2940) != 0)
		{
			s_iScrollTime_Up = 0;
			s_iScrollTime_Down = 1;
		}
		time++;
		time &= 7;
		if((keysPressed & 0x10000) != 0)
		{
			bReset = true; time = 0;
			state = 11;

			return;
		}
		else if(selMenuEntry == 4 && ((keysPressed & 0x14020) != 0))
		{
			state = 14;
			bReset = true; time = 0;

			return;
		}
		if((keysPressed & 0x14020) != 0)
		{
			playSound(0);
			state = 9;
			bReset = true;
			confirmSelection = 0;

			return;
		}
	}
	/**
	 * Two-option dialog drawn over rows 80..139. When it came from the main menu it first restores
	 * the menu behind it. Option 0 returns to laststate. Option 1 first turns the dialog into the
	 * exit confirmation, and choosing it there shuts down and asks the midlet to quit.
	 */
	void drawDialog()
	{
		if (laststate == 3)
		{
			if (bReset)
			{
				drawMenu(true);
				selection = 0;
			}
			if(selMenuEntry < 4)
			{
				g.setClip(0, 80, 176, 60);
				drawGradient();
			}
			else
			{
				g.setClip(0, 80, 176, 130);
				fillBackground();
			}
		}
		time = 1;
		g.setClip(0, 80, 176, 60);
		g.setColor(0, 0, 0);
		g.fillRect(0, 80, 176, 60);
		g.setColor(255, 255, 255);
		g.drawLine(0, 80, 176, 80);
		g.drawLine(0, 139, 176, 139);
		int selectionPos = 0;
		if( selection == 0 ) selectionPos = confirmExit ? 101 : 89;
		else if( selection == 1 ) selectionPos = confirmExit ? 119 : 116;
		g.setColor(16746496); g.fillRect(38, selectionPos, 100, 16); g.setColor(255, 255, 255); g.drawRect(38, selectionPos, 100, 16);
		font2.setPalette(0);
		if (confirmExit)
			drawSubOptions();
		else
		{
			font2.drawString(g, getString(32), 88, 98, 3); font2.drawString(g, getString(35), 88, 125, 3);
		}
		// Any of the up or down bits flips between the two options.
		if ((keysPressed & 0xd04) != 0)
			selection = selection ^ 1;
		if ((keysPressed & 0x4020) != 0)
		{
			if (selection == 0)
			{
				time = 0;
				bReset = true;
				confirmExit = false;
				state = laststate;
			}
			else
			{
				if (confirmExit)
				{
					shutdown();
					midlet.quit();
				}
				else
				{
					selection = 0;
					confirmExit = true;
				}
			}
		}
		if (((keysPressed & 0x10000) != 0) || ((keysPressed & 0x400000) != 0))
		{
			bReset = true;
			state = laststate;
		}
	}
	void drawConfirm()
	{
		// The dialog over the main menu holds four options and is taller: size 75 puts its top
		// line at 110-37+7 = 80 and its bottom line at 110+37+10 = 157. Otherwise size 60 spans
		// 80..139.
		int size = 60;
		// Lowest selectable index: 0 normally, and 1 while the exit confirmation shows, where
		// options 1 and 2 are its two answers.
		int selectionmax = 0;
		if (laststate == 3)
		{
			size = 75;
		}
		if (laststate == 3)
		{
			if (bReset)
				drawMenu(true);

			if(selMenuEntry < 4)
			{
				if (laststate == 3)
					g.setClip(0, 110 - (size >> 1) + 10, 176, size);
				else
					g.setClip(0, 110 - (size >> 1), 176, size);
				drawGradient();
			}
			else
			{
				g.setClip(0, 110 - (size >> 1), 176, 110 + (size >> 1) - 10);
				fillBackground();
			}
		}
		else if(laststate == 4)
		{
			g.setClip(0, 171, 176, 38);
			fillBackground();
		}
		else if((laststate == 9) && bReset)
		{
			g.setClip(0, 0, 176, 220);
			fillBackground();
			font4.paintFrame(g, 0, 88, 30, 0, 0, 0);
			drawCursor();
			bReset = true;
		}
		time = 1;
		if (laststate == 3)
		{
			g.setClip(0, 110 - (size >> 1) + 7, 176, size + 3);
			g.setColor(0, 0, 0);
			g.fillRect(0, 110 - (size >> 1) + 7, 176, size + 3);
			g.setColor(255, 255, 255);
			g.drawLine(0, 110 - (size >> 1) + 7, 176, 110 - (size >> 1) + 7);
			g.drawLine(0, 110 + (size >> 1) + 10, 176, 110 + (size >> 1) + 10);
		}
		else
		{
			g.setClip(0, 110 - (size >> 1), 176, size);
			g.setColor(0, 0, 0);
			g.fillRect(0, 110 - (size >> 1), 176, size);
			g.setColor(255, 255, 255);
			g.drawLine(0, 110 - (size >> 1), 176, 110 - (size >> 1));
			g.drawLine(0, 110 + (size >> 1) - 1, 176, 110 + (size >> 1) - 1);
		}
		int selectionPos = 0;
		if( selection == 0 ) selectionPos = 83;
		else if( selection == 1 ) selectionPos = 101;
		else if( selection == 2 ) selectionPos = 119;
		else if( selection == 3 ) selectionPos = 135;
		g.setColor(16746496); g.fillRect(38, selectionPos, 100, 16); g.setColor(255, 255, 255); g.drawRect(38, selectionPos, 100, 16);
		font2.setPalette(0);
		if (confirmExit)
		{
			drawSubOptions();
			selectionmax = 1;
		}
		else
		{
			font2.drawString(g, getString(32), 88, 90, 3);
			if(laststate == 9)
				font2.drawString(g, getString(33), 88, 108, 3);
			else
				font2.drawString(g, getString(34), 88, 108, 3);
			if(laststate == 3)
			{
				font2.drawString(g, getString(33), 88, 126, 3);
				font2.drawString(g, getString(35), 88, 142, 3);
			}
			else
				font2.drawString(g, getString(35), 88, 126, 3);
		}
		// Down moves to the next option and wraps to selectionmax after the last one: 3 for the
		// four-option menu over state 3, and 2 otherwise.
		if ((keysPressed & 0x900) != 0)
		{
			if(laststate == 3)
			{
				if (confirmExit)
				{
					if (selection == 2)
						selection = selectionmax;
					else
						selection++;
				}
				else
				{
					if (selection == 3)
						selection = selectionmax;
					else
						selection++;
				}
			}
			else
			{
				if (selection == 2)
					selection = selectionmax;
				else
					selection++;
			}
		}
		if ((keysPressed & 0x404) != 0)
		{
			if(laststate == 3)
			{
				if (confirmExit)
				{
					if (selection == selectionmax)
						selection = 2;
					else
						selection--;
				}
				else
				{
					if (selection == selectionmax)
						selection = 3;
					else
						selection--;
				}
			}
			else
			{
				if (selection == selectionmax)
					selection = 2;
				else
					selection--;
			}
		}
		// Without the exit confirmation: selectionmax returns, 1 opens the language list (from 9)
		// or help, 2 opens the language list (from 3) or the exit confirmation, and 3 opens the
		// exit confirmation. With it: 1 cancels and 2 shuts down and quits.
		if ((keysPressed & 0x4020) != 0)
		{
			if ((selection == selectionmax) && !confirmExit)
			{
				time = 0;
				selection = selectionmax;
				bReset = true;
				state = laststate;
			}
			else if (selection == 1)
			{
				if (confirmExit)
				{
					confirmExit = false;
					time = 0;
					bReset = true;
					selection = 0;
					state = laststate;
				}
				else
				{
					if(laststate == 9)
					{
						time = 0;
						selection = selectionmax;
						bReset = true;
						state = 2;
					}
					else
					{
						time = 0;
						selection = selectionmax;
						bReset = true;
						state = 12;
					}
				}
			}
			else if (selection == 2)
			{
				if (confirmExit)
				{
					shutdown();
					midlet.quit();
				}
				else
				{
					if(laststate == 3)
					{
						time = 0;
						selection = selectionmax;
						bReset = true;
						state = 2;
					}
					else
					{
						confirmExit = true;
						selection = 1;
					}
				}
			}
			else if (selection == 3)
			{
				if (confirmExit)
				{
					shutdown();
					midlet.quit();
				}
				else
				{
					confirmExit = true;
					selection = 1;
				}
			}
		}
		// Code 6 or -11 closes the dialog and drops the exit confirmation.
		if ((keysPressed & 0x10000) != 0 || (keysPressed & 0x400000) != 0)
		{
			confirmExit = false;
			bReset = true;
			state = laststate;
		}
	}
	void drawSubOptions()
	{
		font2.drawString(g, getString(19), 88, 90, 3);
		font2.drawString(g, getString(30), 88, 108, 3);
		font2.drawString(g, getString(29), 88, 126, 3);
	}
	void fillBackground()
	{
		g.setColor(16746496);
		g.fillRect(0, 0, 176, 220);
		g.setColor(16746496);
	}
	/**
	 * Setup screen for the selected entry; it reloads /d1, the menus and strings first if font2
	 * was released. Within the 0..7 time cycle, time 0 redraws all, time 1 erases the prompt box
	 * and time 5 draws it, so the prompt shows for times 5 to 7.
	 */
	private void updateSetup()
	{
		if(font2 == null)
		{
			loadResource("/d1", true);
			initMenus();
			loadResourceD4();
		}
		font2.updateStringSize(getString(4));
		int width = BitmapText.stringWidth;
		font2.updateStringSize(getString(16));
		if (width < BitmapText.stringWidth)
			width = BitmapText.stringWidth;
		if (bReset)
		{
			time = 0;
			bReset = false;
		}
		if(time == 0)
		{
			g.setClip(0, 0, 176, 220);
			fillBackground();
			drawCursor();
			font4.paintFrame(g, 0, 88, 47, 0, 0, 0);
			font2.setPalette(2);
			font2.drawPage(g, getString(42), 88, 116, 3);
			// String 43 holds a %s placeholder that is replaced by the entry's name string: "A %s
			// B" with name N gives "A N B".
			String string = getString(43).substring(0, getString(43).indexOf("%s")) +
							getString(50 + 4 * s_update_reverse[selMenuEntry]) +
							getString(43).substring(getString(43).indexOf("%s")+2);
			font2.drawPage(g, string, 88, 135, 3);
		}
		if(time == 1)
		{
			g.setClip(88 - (width >> 1) - 2 - 1, 171, width + 4 + 2, 26);
			fillBackground();
		}
		if(time == 5)
		{
			g.setClip(88 - (width >> 1) - 2 - 1, 171, width + 4 + 2, 26);
			g.setColor(-2423290);
			g.fillRect(88 - (width >> 1) - 2, 172, width + 4, 24);
			g.setColor(-1);
			g.drawRect(88 - (width >> 1) - 2 - 1, 171, width + 4 + 1, 25);
			font2.setPalette(0);
			font2.drawString(g, getString(4), 88, 173, 17);
			font2.drawString(g, getString(16), 88, 184, 17);
		}
		time++;
		time &= 7;
		handleCheat();
		// Code 6 erases the prompt and opens dialog 10 without bReset; with laststate 4 that
		// dialog draws only its box over this screen.
		if((keysPressed & 0x10000) != 0)
		{
			g.setClip(88 - (width >> 1) - 2 - 1, 171, width + 4 + 2, 26);
			fillBackground();
			state = 10;
			return;
		}
		else if((keysPressed & 0x14020) != 0)
		{
			state = 14;
			bReset = true;
			time = 0;
			return;
		}
	}
	/**
	 * Confirm screen with two buttons; any up or down key flips confirmSelection. Fire on 1 leads
	 * to state 5, then 8, which hands off to the midlet. Fire on 0 opens the URL through state 14.
	 * Either way font1 is then released.
	 */
	private void updateConfirm()
	{
		if(font2 == null)
		{
			initMenus();
			loadResourceD4();
		}
		if (bReset)
		{
			time = 0;
			bReset = false;
		}
		if(time == 0)
		{
			g.setClip(0, 0, 176, 220);
			drawGradient();
			drawCursor();
			font1.paintFrame(g, 0, 88, 25, 0, 0, 0); 
			font2.setPalette(2);
			font2.drawPage(g, getString(1) + "\n" + getString(50 + 4 * s_update_reverse[selMenuEntry]), 88, 110, 3);
		}
		time = 1;
		if(confirmSelection == 1)
		{
			g.setColor(16746496); g.fillRect(38, 154, 100, 16); g.setColor(255, 255, 255); g.drawRect(38, 154, 100, 16);
		}
		else
		{
			g.setColor(16746496); g.fillRect(38, 181, 100, 16); g.setColor(255, 255, 255); g.drawRect(38, 181, 100, 16);
		}
		font2.setPalette(0);
		font2.drawString(g, getString(7), 88, 161, 3); font2.drawString(g, getString(8), 88, 188, 3);
		handleCheat();
		if ((keysPressed & 0x10000) != 0)
		{
			bReset = true;
			state = 11;
		}
		else if ((keysPressed & 0x4020) != 0)
		{
			bReset = true; 
			if(confirmSelection == 1)
			{
				state = 5;
			}
			else
			{
				state = 14;
				bReset = true; time = 0;
			}
			font1 = null;
			System.gc();
		}
		else if ((keysPressed & 0x1414) != 0 || (keysPressed & 0x2940) != 0)
		{
			bReset = true; 
			confirmSelection ^= 1;
		}
		else if ((keysPressed & 0x400000) != 0)
		{
			// Code -11 goes back to the main menu.
			bReset = true;
			state = 3;
		}
	}
	/**
	 * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, putting strings 29 and 30 in the two bottom
	 * corners.
	 */
	void drawSplash()
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 220);
		font2.setPalette(0);
		font2.drawString(g, getString(3), 88, 110, 17);
		font2.setPalette(0);
		font2.drawString(g, getString(29), 5, 215, 36); font2.drawString(g, getString(30), 171, 215, 40);
		if ((keysPressed & 0x8000) != 0 || (keysPressed & 0x10000) != 0 || (keysPressed & 0x400000) != 0)
		{
			// ready is set by code 6 or -11 and cleared by code 7; playSound does nothing while it
			// is false.
			GloftGLMH.ready = (keysPressed & 0x410000) != 0;
			progress = 0;
			elapsed = 0;
			state = 6;
			time = 0;
		}
	}
	/**
	 * Help pages cycled by down and up keys. There are six pages, or five when string 48, the last
	 * page's text, is blank.
	 */
	void updateHelp()
	{
		int len = 6;
		if(getString(48).trim().length() == 0) len--;
		if (bReset)
		{
			bReset = false;
			g.setColor(16746496);
			g.setClip(0, 0, 176, 220);
			g.fillRect(0, 0, 176, 220);
			font2.setPalette(2); 
			font2.drawString(g, getString(31), 171, 215, 40);
			font2.setPalette(2);
			if(page == 0)
			{
				font2.drawPage(g, getString(20) + ( (page == 0) ? ((MIDlet)GloftGLMH.instance).getAppProperty("MIDlet-Version") : "" ), 88, 110, 3);
			}
			else if(page == 1)
			{
				String string = getString(21) + "\n" +
								getString(44) + "\n" + "\n" +
								getString(22) + "\n" +
								getString(45);
				font2.drawPage(g, string, 88, 110, 3);
			}
			else if(page == 2)
			{
				String string = getString(23) + "\n" + "\n" +
					getString(24) + "\n" +
					getString(46);
				for(int i = 0; i < 1; i++)
				{
					string += "\n\n" + getString(50 + 4 * s_update_reverse[i]);
					string += "\n" + getString(50 + 4 * s_update_reverse[i]+3);
				}
				font2.drawPage(g, string, 88, 110, 3);
			}
			else if(page < 4)
			{
				// Page 3 lists groups 1, 2 and 3: (3-3)*3+2-1 = 1, then +1 and +2. Each group
				// shows its name (offset 0) and its offset-3 line.
				String string = getString(50 + 4 * s_update_reverse[(page - 3) * 3 + 2 - 1]);
				string += "\n" + getString(50 + 4 * s_update_reverse[(page - 3) * 3 + 2 - 1] + 3);
				for (int i = 1; i < 3; i++)
				{
					string += "\n\n" + getString(50 + 4 * s_update_reverse[(page - 3) * 3 + i + 2 - 1]);
					string += "\n" + getString(50 + 4 * s_update_reverse[(page - 3) * 3 + i + 2 - 1] + 3);
				}
				font2.drawPage(g, string, 88, 110, 3);
			}
			else if(page == 4)
			{
				String string = getString(25) + "\n" + getString(47);
				font2.drawPage(g, string, 88, 110, 3);
			}
			else
			{
				String string = getString(26) + "\n" + getString(48);
				font2.drawPage(g, string, 88, 110, 3);
			}
			time = 0;
		}
		// Arrows bob like the menu's, with x = |3 - time| + 2 over time 0..5.
		int x = 2;
		x = 3 - time;
		if (x < 0) x = -x;
		x += 2;
		// The arrow areas are erased with whatever colour is current before they are redrawn.
		g.setClip(0, 97, 22, 27);
		g.fillRect(0, 97, 22, 27);
		g.setClip(154, 97, 22, 27);
		g.fillRect(154, 97, 22, 27);
		g.setClip(0, 0, 176, 220);
		imgTiles.paintFrame(g, 0, x, 110, 0, 0, 0);
		imgTiles.paintFrame(g, 1, 160 - x, 110, 0, 0, 0);
		
		time = ++time % 6;
		if ((keysPressed & 0x2940) != 0)
		{
			page++;
			page %= len;
			bReset = true; 
		}
		else if ((keysPressed & 0x1414) != 0)
		{
			page--;
			if(page < 0)
				page = len - 1;
			bReset = true; 
		}
		else if ((keysPressed & 0x8000) != 0 || (keysPressed & 0x400000) != 0)
		{
			// Code 7 or -11 returns to laststate and resets to page 0.
			page = 0;
			bReset = true;
			time = 0;
			state = laststate;
		}
	}
	/**
	 * The progress bar has 7 steps and a frame 84 wide from x 46; the local selection is that step
	 * count. progress 3 fills 82*3/7 = 35 pixels, from x 47 to 82, and higher values are clamped
	 * to 7.
	 */
	void drawProgress(int progress)
	{
		int selection = 7;
		int width = 84;
		if (bReset)
		{
			g.setClip(0, 0, 176, 220);
			drawGradient();
			bReset = false;
		}
		if (progress > selection)
			progress = selection;
		g.setColor(-16756002);
		g.drawRect(88 - (width >> 1), 120, width, 2);
		g.setColor(-1);
		g.drawLine(88 - (width >> 1) + 1, 121, 88 - (width >> 1) + 1 + (width - 2) * progress / selection, 121);
		if (font2 != null)
		{
			font2.setPalette(0); 
			if (state == 14)
				font2.drawPage(g, getString(12), 88, 100, 3);
			else
				font2.drawPage(g, getString(17), 88, 100, 3);
			font2.drawPage(g, getString(18), 88, 150, 3);
		}
	}
	/**
	 * Loading screen that does one step per frame, keyed by time: /d2 entries 0 to 3, then /d3's
	 * four tabs, then a collection. Step 10 sets bReset so the background is redrawn. The bar
	 * grows to time*46/11, 41 pixels at time 10.
	 */
	void updateLoading()
	{
		if (imgBkImage == null)
		{
			g.setClip(0, 0, 176, 220);
			g.fillRect(0, 0, 176, 220);
		}
		else
		{
			if (bReset)
			{
				bReset = false;
				g.setClip(0, 0, 176, 220);
				g.setColor(-16777216);
				g.fillRect(0, 0, 176, 12);
				g.fillRect(0, 208, 176, 12);
				imgBkImage.paintFrame(g, 0, 88, 55, 0, 0, 0);
				imgBkImage.paintFrame(g, 1, 88, 110, 0, 0, 0);
				imgBkImage.paintFrame(g, 2, 88, 110, 0, 0, 0);
				imgBkImage.paintFrame(g, 3, 88, 165, 0, 0, 0);
			}
			if (font2 != null)
			{
				if (time <= 10)
				{
					font2.setPalette(0); 
					font2.drawString(g, getString(12), 88, 182, 17);
					g.setColor(-16753410);
					g.fillRect(65, 195, 46, 5);
					g.setColor(-1);
					g.fillRect(66, 196, time * 46 / 11, 3);
				}
			}
		}
		switch (time++)
		{
			case 0:
				loadResource("/d2", true);
				break;
			case 1:
				imgBkImage = new BitmapText();
				imgBkImage.load(extractResource(0, false), 0);
				break;
			case 2:
				imgTiles = new BitmapText();
				imgTiles.load(extractResource(1, false), 0);

				font6 = new BitmapText();
				font6.load(extractResource(2, false), 0);
				break;
			case 3:
			{
				for (int j = 0; j < 1; j++)
				{
					// The sound bytes are kept in a ByteArrayInputStream so playSound can rewind
					// it and replay them.
					soundStreams[j] = new ByteArrayInputStream(extractResource(3 + j, false));
				}
				break;
			}
			case 4:
				closeResource();
				break;
			case 5:
				loadResource("/d3", true);
				break;
			case 6:
				imgTabs = new BitmapText[4];
				for (int j = 0; j < 4; j++)
				{
					// /d3 holds the tab images at even entries 0, 2, 4 and 6, stored at position
					// s_updateIdx[j].
					imgTabs[s_updateIdx[j]] = new BitmapText();
					imgTabs[s_updateIdx[j]].load(extractResource(j<<1, false), 0);
				}
				break;
			case 7:
				closeResource();
				break;
			case 8:
				System.gc();
				break;

			case 10:
				bReset = true;
				break;
			default:
				break;
		}
		// After step 11, time cycles 12..19 and back to 11; at 12 the prompt area is repainted
		// from background frame 3, and at 16 the prompt box is drawn. Fire then opens the language
		// list.
		if (time > 11)
		{
			int x = 182;
			int width;
			
			font2.updateStringSize(getString(5));
			width = BitmapText.stringWidth;
			if (time % 10 == 2)
			{
			    g.setClip(88 - (width >> 1) - 2 - 1, x - 1, width + 4 + 2, 15);
			    imgBkImage.paintFrame(g, 3, 88, 165, 0, 0, 0);
			}
		    if (time % 10 == 6)
		    {
		        g.setClip(88 - (width >> 1) - 2 - 1, x - 1, width + 4 + 2, 15);
		        g.setColor(-2423290);
		        g.fillRect(88 - (width >> 1) - 2, x, width + 4, 13);
		        g.setColor(-1);
		        g.drawRect(88 - (width >> 1) - 2 - 1, x - 1, width + 4 + 1, 14);
				font2.setPalette(0);
				font2.drawString(g, getString(5), 88, x + 2 - 1, 17);
			}
		    if(time >= 20)
		    	time = 11;
			if ((keysPressed & 0x4020) != 0)
			{
				state = 2;
				bReset = true;
			}
		}
	}
	/**
	 * Launch screen: the bar grows one step per frame up to 7, and at time 6 the URL is opened
	 * once. A tab passes its reverse index, and entry 4 passes 4 itself.
	 */
	public void updateLaunch()
	{
		if(font2 == null)
		{
			loadResource("/d1", true);
			initMenus();
			loadResourceD4();
		}
		drawProgress(time);
		if (time == 6)
		{
			if(selMenuEntry < 4)
				midlet.openUpdateUrl(s_update_reverse[selMenuEntry]);
			else
				midlet.openUpdateUrl(selMenuEntry);
		}
		if(time < 7)
			time++;
	}
	/**
	 * Works only while a sound is marked as playing. A STARTED (400) player is stopped and a
	 * PREFETCHED (300) one is deallocated, then it is closed and its slot is cleared so playSound
	 * builds a new one.
	 */
	public void stopSound(int soundNum)
	{
		if (sounds != null && b_play >= 0 && soundNum >= 0)
		{
			try
			{
				if (sounds[soundNum].getState() == 400)
				{
					sounds[soundNum].stop();
				}
				if (sounds[soundNum].getState() == 300)
				{
					sounds[soundNum].deallocate();
				}
				b_play = -1;
				sounds[soundNum].close();
				sounds[soundNum] = null;
			}
			catch (Exception ex)
			{
				System.out.println("Stop Sound Exception" + ex);
			}
		}
	}
	void playSound(int snd)
	{
		if(GloftGLMH.ready == false) return;
		try
		{
			stopSound(b_play);
			// reset rewinds the stream to its start, so the same bytes play again each time.
			soundStreams[snd].reset();
			sounds[snd] = Manager.createPlayer(soundStreams[snd], "audio/midi");
			b_play = snd;
			sounds[snd].realize();
			sounds[snd].prefetch();
			((VolumeControl)((Controllable)sounds[snd]).getControl("VolumeControl")).setLevel(100);
			sounds[snd].start();
		}
		catch (Exception ex)
		{
			System.out.println("NR=" + snd + "EXCEPTION " + ex);
		}
	}
	int progress;
	int counter = -1;
	/**
	 * Sleeps one second inside the frame thread, so this screen advances once a second; after time
	 * 0..5 have been drawn it moves to state 8.
	 */
	void updateSplashDelay()
	{
		drawProgress(time++);
		try { Thread.sleep(1000); }
		catch (Exception ex) { }
		if (time > 5)
		{
			state = 8;
		}
	}
	/**
	 * Runs on every frame in state 8 and calls the midlet's start method that matches
	 * selMenuEntry; any other entry sets quit and opens the update URL.
	 */
	void updateExit()
	{
		drawProgress(time);
		switch(selMenuEntry)
		{
			case 0:
				midlet.startSplash();
				break;
			case 1:
				midlet.startMenu();
				break;
			case 2:
				midlet.startDisplay();
				break;
			case 3:
				midlet.startOptions();
				break;
			default:
			{
				quit = true;
				midlet.openUpdateUrl(s_update_reverse[selMenuEntry]);
				break;
			}
		}
	}
	// vertical blue gradient in 16.16 fixed point, brightest in the middle band
	void drawGradient()
	{
		int shift = 16;
		int y = 0;
		int half = 16;
		int bands = half * 2;
		// 220 rows in 32 bands gives a step of (220<<16)/32 = 6.875 pixels.
		int step = (220 << shift) / bands;
		int r0 = 0 << shift;
		int g0 = 0 << shift;
		int b0 = 0 << shift;
		int r1 = 0 << shift;
		int g1 = 57 << shift;
		int b1 = 156 << shift;
		int dr = (r1 - r0) / half;
		// dg = (57<<16)/16 is 3.5625 per band and db is 9.75, so band 15 reaches green (15*3.5625)
		// = 53 and blue 146 after the shift.
		int dg = (g1 - g0) / half;
		int db = (b1 - b0) / half;
		for (int i = 0; i < bands; i++)
		{
			// k climbs 0..15 over the upper half and runs 15..0 over the lower half, mirroring the
			// colours.
			int k = i > 15 ? bands - i - 1 : i;
			g.setColor(0xff000000 | ((r0 + dr * k) >> shift) << 16 | ((g0 + dg * k) >> shift) << 8 | ((b0 + db * k) >> shift));
			// The extra row overlaps the next band, so rounding of the fixed-point edges leaves no
			// gap.
			g.fillRect(0, y >> shift, 176, ((y + step) >> shift) - (y >> shift) + 1);
			y += step;
		}
	}
	private void drawCursor()
	{
		int x = 167;
		x = 1;;
		int y = 214;
		g.setColor(0x0000ff);
		g.fillTriangle(x, y, x + 8, y, x + 4, y + 4);
		g.setColor(0xff8800);
		g.fillTriangle(x+2, y+1, x + 8-2, y+1, x + 4, y + 4-1);
	}
	// shows the update URL once the key sequence in cheatKeys has been typed
	void handleCheat()
	{
		// Once the sequence is complete, the next key press starts matching again from the first
		// key.
		if (keysPressed != 0 && cheatPos >= cheatKeys.length)
			cheatPos = 0;
		if (cheatPos < cheatKeys.length)
		{
			// A press of the expected key advances the position; any other press resets it to 0.
			if ((keysPressed & cheatKeys[cheatPos]) != 0)
				cheatPos++;
			else if (keysPressed != 0)
				cheatPos = 0;
		}
		if (cheatPos == cheatKeys.length)
		{
			String empty = "";
			String text;
			if (selMenuEntry < 4)
				text = "Full-Version-URL-" + s_urlPostfix[s_update_reverse[selMenuEntry]] + ": " +
						midlet.getAppProperty("Full-Version-URL-" + s_urlPostfix[s_update_reverse[selMenuEntry]]);
			else
				text = "OPERATOR-URL: " + midlet.getAppProperty("OPERATOR-URL");
			g.setClip(0, 0, 176, 82);
			g.setColor(-16777216);
			g.fillRect(0, 0, 176, 82);
			int x = 2;
			int y = 2;
			while (text.length() > 0)
			{
				// The text is split into lines of 30 characters, drawn 11 pixels apart in the top
				// 82 rows.
				String line = text.substring(0, text.length() > 30 ? 30 : text.length());
				text = text.length() > 30 ? text.substring(30) : "";
				font2.drawString(g, line.toUpperCase(), x, y, 20);
				y += 11;
			}
		}
	}
}
