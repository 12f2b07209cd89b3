/*
 * Runs a full-screen launcher menu on a MIDP canvas driven by its own thread: run repaints about
 * every 66 ms, and paint calls update and then copies the shared off-screen buffer to the screen.
 * update turns the key bits set by the key callbacks into pressed and released masks and
 * dispatches on state to one method per screen. Each screen draws into the shared Graphics and
 * sets state, needRedraw and stateTimer to move between screens and to choose full or partial
 * redraws. Sprites and text come from resource archives with a little-endian offset table, read
 * through openArchive and readEntry, and the strings for the current language sit in one text
 * table read by getText. Choosing an entry ends, after a progress bar, in one of the midlet's
 * openGame calls.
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

class GameScreen extends Canvas implements Runnable {

  GameScreen screen;
  /**
   * Set by hideNotify and suspend, cleared by showNotify and resumeScreen; while set, run skips
   * repainting but keeps its frame timing going.
   */
  boolean paused;
  boolean stopped = false;	//set to stop the screen thread
  Graphics graphics;	//main graphics
  Image backBuffer;	//main off screen buffer
  /**
   * run busy-waits until frameDelay milliseconds have passed since this stamp, then renews it each
   * frame.
   */
  long lastFrameTime = System.currentTimeMillis();	//store last frame time
  /**
   * The midlet supplies the shared off-screen Graphics and Image, the application properties read
   * by drawAbout and checkCheat, and the openGame family of hand-off calls.
   */
  GloftGLMH midlet;
  /**
   * Screen selector dispatched by update: 1 intro stripes, 15 header and logo, 0 title, 6 asset
   * loading, 2 options list, 3 main menu, 9 dialog, 4 select menu, 10 and 11 overlay menus, 12
   * about, 14 and 5 progress bars, 8 the timed hand-off. Starting at 1 makes the stripe intro the
   * first screen.
   */
  int state = 1;
  Random random = new Random();
  /**
   * Per-screen frame counter reset on most transitions; each screen gives it its own meaning, such
   * as the first-frame flag of the intro, a blink phase wrapped with & 7 in the menus, or the step
   * number of loadStep and the loading bars.
   */
  int stateTimer = 0;

  /**
   * Sprites stay null until read from the archives: logo from /d1 in loadLogo, font and header
   * from /d1 in loadFonts, splash, arrows and menuItems from /d2 and optionSprites from /d3 in
   * loadStep; releaseAssets drops several of them.
   */
  TextSprite logo = null;
  TextSprite font = null;
  TextSprite splash = null;
  TextSprite arrows = null;
  TextSprite menuItems = null;
  TextSprite[] optionSprites = null;
  TextSprite header = null;
  /**
   * Created from a resource and set back to null within the same waitIntro frame, so the image is
   * held only while it is drawn.
   */
  static Image logoImage = null;

  // Logo screen frame counter
  int introTick = -1;

  // Overlay panels
  Panel overlay = null;
  Panel pauseOverlay = null;

  // MIDI sound players
  // 1 player per slot (0..N-1)
  Player[] players = new Player[1];
  // one stream per MIDI file (0..N-1)
  ByteArrayInputStream[] midiStreams = new ByteArrayInputStream[1];
  /**
   * Used by the overlay menus as a second-page flag: while true, drawSubMenu and drawConfirmMenu
   * show drawSoundLabels and choosing the exit row calls shutdown and exitApp; leaving an overlay
   * usually clears it.
   */
  boolean soundOn = false;
  // which sub-menu entry is highlighted
  int subSelection;

  /**
   * 1337 is the sentinel for no deferred release. keyReleased parks the first release here and
   * paint replays it after the next update, so a key pressed and released between two frames still
   * yields one keysPressed edge.
   */
  int pendingKey = 1337;

  // State to return to from the menu overlays
  int returnState;

  /**
   * Indexed through slotMap[menuIndex] to build the Full-Version-URL- property key that checkCheat
   * reads and shows.
   */
  public static final String[] urlSuffixes = new String[]{"ASP3", "BUBA", "PHBJ", "RF08"};
  /**
   * Maps menu position to slot number; menu entries 0 to 3 are slots, and menuIndex 4, past the
   * end, is the extra entry drawn on the plain background.
   */
  public static final int[] slotIndex = new int[]{0,1,2,3};
  /**
   * Inverse of slotIndex, filled in the constructor; text and URL lookups for a menu entry go
   * through it.
   */
  int[] slotMap = new int[slotIndex.length];
  public static final int[] singleSlot = { 0 };
  int[] singleSlotMap = new int[singleSlot.length];
  public static final String[] langSpanish = { "ESPAÑOL" };
  public static final String[] langPrompt = { "SELECIONE IDIOMA" };
  public static final String[] selectLabel = { "SELECIONE" };
  /**
   * Page shown by drawAbout, wrapped modulo the page count there.
   */
  int selectedOption = 0;
  // animated item positions for the option data list (slot 2 slides across)
  int[] itemX = new int[]{0,0,0,0};     // current X per item
  /**
   * Only index 2 moves: its X starts at 0 and steps by -1 until it hits itemLimit[2] = -5, then
   * flips to +1 until it reaches 30 and flips back, so the text swings between -5 and 30.
   */
  int[] itemSpeed = new int[]{0,-1,-1,-1};    // direction+speed per item
  /**
   * An item also reverses when it reaches 30, whatever its limit.
   */
  int[] itemLimit = new int[]{0,-29,-5,0};    // animation end X per item

  // Intro stripe animation state
  int introStep = -1;
  /**
   * One colour per stripe band; drawStripes uses the first count entries, so all eight appear only
   * when count is 8.
   */
  int[] starColors = new int[] {
    0x333300, 0x663300, 0xcc6600, 0xff6633, 0xffffff, 0xffffff, 0xffffff, 0xffffff
  };
  /**
   * 320 = 8 bands x 20 rows x 2 endpoints; initStars fills the pairs in band order and drawStripes
   * reads them back in the same order.
   */
  int[] starPositions = new int[320]; // stripe line endpoints

  // Archive/file reading state
  String archiveName;
  /**
   * Number of offsets in the header; entry i spans entryOffsets[i] to entryOffsets[i+1], so only
   * entryCount - 1 entries can be read and the last offset marks the end of the data.
   */
  int entryCount;
  /**
   * Streaming mode only: index of the entry the open stream is positioned at, so readEntry can
   * skip forward relative to it.
   */
  int archivePos;
  int[] entryOffsets;
  /**
   * Whole-archive mode only: every entry loaded up front, null for empty entries; the whole array
   * is null when streaming or closed.
   */
  byte[][] entryData;
  InputStream archiveStream;
  // Text table buffers
  private byte[] textBytes;
  /**
   * Per string, the byte position just after its null terminator, read as unsigned 16-bit; string
   * i starts where string i - 1 ends, or at 0 for the first.
   */
  private short[] textOffsets;
  /**
   * Key bits seen on the previous update, compared with keysState to find edges.
   */
  int keysDown;
  /**
   * Bits that went down since the last update; the screen methods react to this mask.
   */
  int keysPressed;
  int keysReleased;
  /**
   * Written by the key callbacks; keyPressed replaces it with the single bit of the latest key,
   * and keyReleased clears bits from it.
   */
  int keysState;
  /**
   * Collects releases of keys that were not down at the last update.
   */
  int pendingKeys;
  /**
   * keyPressed and keyRepeated record keys only while this is zero or below.
   */
  int inputLock;
  /**
   * Highlighted entry: 0 to 4 in the main menu, 0 to 3 in the options list; it also picks the slot
   * that drawLoading and showTimedMessage launch.
   */
  int menuIndex = 0;

  /**
   * When true, the current screen repaints its whole page on its next frame; most screens clear it
   * after that, and transitions set it so the new screen starts from a full draw.
   */
  boolean needRedraw = true;

  /**
   * Reset together with elapsed when leaving the title screen.
   */
  int frameCount;
  /**
   * Running sum of real frame durations in milliseconds, added by run.
   */
  int elapsed;
  // frames until the menu selection moves left/right
  int moveLeft;
  /**
   * Set to 1 by handleMainMenu on a key press; drawMainMenu counts it down on the next frame and
   * only then moves menuIndex and asks for a full redraw, so the move lands one frame later.
   */
  int moveRight;
  /**
   * Which of the two drawDialog buttons is highlighted: 1 the upper one, 0 the lower one.
   */
  int toggleIndex = 0;
  /**
   * Slot of the running MIDI player, or -1 when none; stopSound returns at once while it is
   * negative.
   */
  int playingSlot = -1;

  // Cheat code: Key4, Key8, Key3, Key7, Key8
  int[] cheatSequence = new int[] {0x0010, 0x0100, 0x0008, 0x0080, 0x0100}; // Key4, Key8, Key3, Key7, Key8
  /**
   * Number of cheatSequence keys matched so far; it equals the sequence length once the whole code
   * is entered.
   */
  int cheatIndex = 0;

  /**
   * Sets up full-screen drawing on the midlet's shared buffer, builds the slot inverse maps, makes
   * this canvas current and starts the loop thread. backBuffer stays null until run calls
   * loadLogo, so paint returns early until then.
   */
  GameScreen(GloftGLMH midlet) {

    //Setting screen to full screen mode
    setFullScreenMode(true);

    this.midlet = midlet;

    screen = this;

    //Get the graphics for the screen
    graphics = midlet.getBufferGraphics();

    // init slot maps (inverse of slotIndex for lookup by file number)
    for (int s = 0; s < slotIndex.length; s++) slotMap[slotIndex[s]] = s;
    // As with the loop just above, which turns slotIndex {0,1,2,3} into slotMap {0,1,2,3}, each
    // file number indexes the position that holds it.
    for (int s = 0; s < singleSlot.length; s++) singleSlotMap[singleSlot[s]] = s;

    // register this screen with the display
    Display.getDisplay(midlet).setCurrent(this);
    // start the screen thread
    (new Thread(this)).start();
  }

  /**
   * Makes the canvas current again only if it was paused; a second call does nothing.
   */
  public void resumeScreen() {
      if (paused) {
          paused = false;
          Display.getDisplay(midlet).setCurrent(this);
      }
  }

  /**
   * Called by the platform when the canvas leaves the screen; suspend also moves an open menu into
   * one of the overlay menus.
   */
  protected void hideNotify() {
      paused = true;
      suspend();
  }

  /**
   * paused is cleared before resumeScreen runs, so its guard is false and it does not call
   * setCurrent from here.
   */
  protected void showNotify() {
      paused = false;
      resumeScreen();
  }

  /**
   * Main menu (3) and dialog (9) switch to the confirm menu 11 and the select menu (4) to the sub
   * menu 10; the overlay is set to redraw fully, and if its second page was open the highlight
   * goes to row 1 for 11 or row 0 for 10.
   */
  public void suspend() {
    paused = true;
    if (state == 3 || state == 9) {
        state = 11;
    } else if (state == 4) {
        state = 10;
    }
    if (state == 10 || state == 11) {
        stateTimer = 0;
        needRedraw = true;
        if (soundOn) {
            subSelection = 0;
            if (state == 11) {
                subSelection = 1;
            }
        }
    }
    // Clearing the lock also wipes the key masks, so a key held when the screen was hidden does
    // not fire once it is back.
    this.setInputLock(0);
  }

  /**
   * Setting stopped ends run on its next pass and makes update and paint do nothing.
   */
  public void shutdown() {
      stopped = true;
      releaseAssets();
      System.gc();
  }

  // ─── Intro / Loading ──────────────────────────────────────────────

  private void loadLogo() {
      // Graphics and buffer image are taken fresh from the midlet on each call.
      graphics = midlet.getBufferGraphics();
      // /d1 is loaded whole and left open, so loadFonts, when called after this, can still read
      // entries 1 to 3 from it; entry 0 is the logo.
      openArchive("/d1", true);
      logo = new TextSprite();
      logo.load(readEntry(0, false), 0);
      // Assigned last; paint draws nothing until this is non-null.
      backBuffer = midlet.getBufferImage();
  }

  /**
   * Each language owns two entries of /d4: its text at 2 x language and its offset table at the
   * next index, e.g. language 1 uses entries 2 and 3.
   */
  private void loadMenuData() {
      openArchive("/d4", true);
      byte[] textData = readEntry(GloftGLMH.language << 1, false);
      byte[] offsetData = readEntry((GloftGLMH.language << 1) + 1, false);
      loadTextTable(textData, offsetData);
      // Releasing only drops the archive's reference; the text table keeps using the same arrays.
      releaseEntry(GloftGLMH.language << 1);
      releaseEntry((GloftGLMH.language << 1) + 1);
      closeArchive();
  }

  /**
   * Reads entries 1 to 3 of whatever archive is open, so the caller must have opened /d1 first;
   * the glyph table is set before load and init run.
   */
  private void loadFonts() {
      font = new TextSprite();
      font.charTable = readEntry(1, false);
      font.load(readEntry(2, false), 0);
      font.init(2);
      header = new TextSprite();
      header.load(readEntry(3, false), 0);
      // Closing the archive drops every loaded entry, the logo data included.
      closeArchive();
  }

  // ─── Asset Release ────────────────────────────────────────────────

  void releaseAssets() {
      logo = null;
      splash = null;
      arrows = null;
      optionSprites = null;
      header = null;
      overlay = null;
      pauseOverlay = null;
      starPositions = null;
      starColors = null;
      // stopSound needs players and playingSlot, so it runs before players is dropped.
      if (players != null) stopSound(playingSlot);
      players = null;
      midiStreams = null;
      System.gc();
  }

  // ═══════════════════════════════════════════════════════════════════
  //  Game Loop
  // ═══════════════════════════════════════════════════════════════════

  public void run() {
      // Load logo and show intro animation once
      loadLogo();
      // Each pass repaints and waits for serviceRepaints, so update and drawing run in step with
      // this thread, then spins with yield until frameDelay (66 ms, about 15 frames a second) has
      // passed.
      while (true) {
          if (stopped) {
              return;
          }

          // While paused nothing is drawn, but the loop keeps running so drawing resumes without
          // restarting anything.
          if (paused == false) {
            repaint();	//repaint
            serviceRepaints();
          }

          try {
              while (System.currentTimeMillis() - lastFrameTime < frameDelay) Thread.yield();
          } catch(Exception err) {
          }
          // Adds the full frame time, wait included.
          elapsed += System.currentTimeMillis() - lastFrameTime;
          lastFrameTime = System.currentTimeMillis();
      }
  }

  protected void paint(Graphics g) {
      // Skips everything until loadLogo has provided the buffer and graphics, or after shutdown.
      if ((backBuffer == null) || (graphics == null) || stopped) {
          return;
      }

      update();
      // Checked again because update runs screen code that can call loadLogo, which reassigns
      // both.
      if ((backBuffer == null) || (graphics == null)) {
          return;
      }
      // Anchor 20 is TOP | LEFT, so the buffer covers the canvas from its top-left corner.
      g.drawImage(backBuffer, 0, 0, 20);
      // Replays the release parked by keyReleased, now that update has seen the press.
      if (pendingKey != 1337) {
          keyReleased(pendingKey);
          pendingKey = 1337;
      }
  }

  public void update() {
      if (!stopped) {
          // Edge detection
          keysPressed = ~keysDown & keysState;
          // Example: keysDown 0x0004 and keysState 0x0404 give keysPressed 0x0400 and keysReleased
          // 0.
          keysReleased = keysDown & ~keysState;
          keysDown = keysState;
          switch (state) {

              case 0: drawTitle(); break;
              case 1:
                  if (updateIntro()) {
                      state = 15;
                  }
                  break;
              // Screens that can open an overlay record themselves in returnState every frame, so
              // states 10, 11 and 12 can go back to them.
              case 2: returnState = state; drawOptions(); break;
              case 3: returnState = state; handleMainMenu(); break;
              case 4: returnState = state; drawSelectMenu(); break;
              case 5: drawSplashSteps(); break;
              case 6: loadStep(); break;
              case 8: showTimedMessage(); break;
              case 9: returnState = state; drawDialog(); break;
              case 10: drawSubMenu(); break;
              case 11: drawConfirmMenu(); break;
              case 12: drawAbout(); break;
              case 14: drawLoading(); break;
              case 15:
                  // After 100 ticks of header and logo, the title screen takes over with a fresh
                  // counter.
                  if (waitIntro(100)) {
                      state = 0;
                      stateTimer = 0;
                  }
                  break;
          }
      }
  }

  // ═══════════════════════════════════════════════════════════════════
  //  Intro / loading
  // ═══════════════════════════════════════════════════════════════════

  // Generate random stripe endpoints
  private void initStars() {
      // Fills starPositions with two insets per row: 0 to 49 at random, plus 20 per band, plus (k
      // - 10) squared, so row 10 of a band has the smallest inset and rows 0 and 19 are pushed in
      // by 100 and 81. Example: band 1, row 0, random 7 gives 7 + 20 + 100 = 127.
      int idx = 0;
      for (int j = 0; j < 8; j++) {
          for (int k = 0; k < 20; k++) {
              int triangular = Math.abs(k - 10);
              triangular = triangular * triangular;
              starPositions[idx++] = Math.abs(random.nextInt() % 50) + j * 20 + triangular;
              starPositions[idx++] = Math.abs(random.nextInt() % 50) + j * 20 + triangular;
          }
      }
  }

  /**
   * Every band draws the same 20 rows, y 100 to 119, so later bands overdraw earlier ones. Each
   * offset step moves the left end 10 pixels left and the right end 10 pixels right; rows whose
   * ends cross are skipped. Example: insets 30 and 40 with offset 2 give a line from x 10 to x
   * 156.
   */
  private void drawStripes(int count, int offset) {
      int idx = 0;
      for (int j = 0; j < count; j++) {
          int color = starColors[j];
          graphics.setColor(color);
          for (int i = 0; i < 20; i++) {
              int x1 = starPositions[idx++] - offset * 10;
              int x2 = 176 - starPositions[idx++] + offset * 10;
              if (x1 < x2) {
                  graphics.drawLine(x1, 100 + i, x2, 100 + i);
              }
          }
      }
  }

  /**
   * Runs once per frame in state 1. The first call (stateTimer 0) loads the logo and blacks the
   * screen; step 10 blacks it again and builds the stripes; steps 11 to 14 draw 2, 4, 6 and 8
   * bands with offsets 14, 10, 6 and 2; steps 15 to 18 draw 2 to 8 bands with offsets 2 to 8; step
   * 19 draws the logo, which stays until step 77 loads fonts and text and returns true.
   */
  private boolean updateIntro() {
      // Tested before the increment, so this reload happens on the call that takes introStep from
      // 10 to 11, while the clear below happens on the call that reaches 10.
      if (introStep == 10 || stateTimer == 0) { loadLogo(); }
      introStep++;

      if (introStep == 10 || stateTimer == 0) {
          graphics.setColor(0x000000);
          graphics.fillRect(0, 0, 176, 220);
          stateTimer++;
      }

      if (introStep == 10) initStars();

      // clear the stripe band
      if (introStep >= 11 && introStep <= 19) {
          // The band y 90 to 129 covers the stripe rows 100 to 119, so each step erases the
          // previous one.
          graphics.setColor(0x000000);
          graphics.fillRect(0, 90, 176, 40);
      }

      // stripes close in
      if (introStep >= 11 && introStep <= 14) {
          int phase = (introStep - 10) *  2;
          drawStripes(phase, 2*(9 - phase));
      }

      // stripes widen again
      if (introStep >= 15 && introStep <= 18) {
          int phase = (introStep - 14) *  2;
          drawStripes(phase, phase);
      }

      // show full logo
      if (introStep == 19 && logo != null) {
          logo.drawFrame(graphics, 0, 88, 110, 0, 0, 0);
      }

      // Complete
      if (introStep == 77) {
          loadFonts();
          loadMenuData();
          return true;
      }

      return false;
  }

  // Show header, then the logo image, for a minimum frame count
  private boolean waitIntro(int minFrames) {
      // introTick starts at -1, so the first call counts tick 0.
      introTick++;
      if (needRedraw) {
          try {
              // For minFrames 100, ticks 0 to 50 show the header sprite on colour 90 and later
              // ticks show the logo image on white; needRedraw is not cleared here, so the image
              // is loaded and released on every frame it is drawn.
              if (introTick <= minFrames/2) {
                  graphics.setClip(0, 0, 176, 220);
                  graphics.setColor(90);
                  graphics.fillRect(0, 0, 176, 220);
                  header.drawFrame(graphics, 0, 88, 110, 0, 0, 0);
              } else {
                  graphics.setColor(0xFFFFFF);
                  graphics.fillRect(0, 0, 176, 220);
                  logoImage = Image.createImage("/logo_se.png");
                  // Anchor 3 is HCENTER | VCENTER, centring the image on the 176 x 220 screen.
                  graphics.drawImage(logoImage, 88, 110, 3);
                  logoImage = null;
              }
            } catch (Exception e) {
           }
      }
      // Returns true from tick 100 on; exceptions above are swallowed, so a missing image only
      // leaves the frame white.
      if (introTick < minFrames) return false;
      return true;
  }

  /**
   * Archive layout: a 2-byte little-endian offset count, that many 4-byte little-endian offsets,
   * then the entry data starting right after the table. Example: count 3 with offsets 0, 10 and 25
   * holds entry 0 of 10 bytes and entry 1 of 15 bytes. With loadAll every entry is read into
   * entryData and the stream closed; otherwise the stream stays open for forward reads by
   * readEntry.
   */
  void openArchive(String name, boolean loadAll) {
      // Any archive still open is closed first, so only one is open at a time.
      closeArchive();
      archiveName = name;
      try {
          // Read archive header: entry count + offset table
          archiveStream = "a".getClass().getResourceAsStream(name);
          // If the resource is not found the stream is null and this read throws; the catch
          // swallows it and entryCount stays 0 from closeArchive, so later reads return null.
          entryCount = archiveStream.read() & 0xFF;
          entryCount += (archiveStream.read() & 0xFF) << 8;
          entryOffsets = new int[entryCount];
          for (int i = 0; i < entryCount; i++) {
              entryOffsets[i] = archiveStream.read() & 0xFF;
              entryOffsets[i] += (archiveStream.read() & 0xFF) << 8;
              entryOffsets[i] += (archiveStream.read() & 0xFF) << 16;
              entryOffsets[i] += (archiveStream.read() & 0xFF) << 24;
          }

          if (loadAll) {
              // read all entries into memory upfront
              entryData = new byte[entryCount][];
              // Stops at entryCount - 1 because the last offset is only an end marker. Zero-size
              // entries stay null, and read may return fewer bytes than asked, so the inner loop
              // repeats until size bytes arrive or the stream ends.
              for (int i = 0; i < entryCount - 1; i++) {
                  int size = entryOffsets[i + 1] - entryOffsets[i];
                  if (size > 0) {
                      entryData[i] = new byte[size];
                      int got = 0;
                      while (got < size) {
                          int n = archiveStream.read(entryData[i], got, size - got);
                          if (n < 0) break;
                          got += n;
                      }
                  }
              }
              // Everything is in memory now, so the stream is closed; readEntry then serves from
              // entryData.
              archiveStream.close();
              archiveStream = null;
              System.gc();
          } else {
              // Streaming mode: the stream sits at the start of entry 0.
              archivePos = 0;
          }
      } catch (Exception e) {
      }
      System.gc();
  }

  /**
   * Resets every archive field; with entryCount 0 any later readEntry returns null and
   * releaseEntry does nothing.
   */
  void closeArchive() {
      if (archiveStream != null) {
          try {
              archiveStream.close();
              archiveStream = null;
          } catch (Exception e) {
          }
      }
      archiveName = null;
      entryOffsets = null;
      entryData = null;
      entryCount = 0;
      System.gc();
  }

  /**
   * Drops one loaded entry; the bounds match readEntry, and in streaming mode nothing happens.
   */
  void releaseEntry(int index) {
      if (index < 0 || index >= entryCount - 1 || entryData == null) {
          return;
      }
      entryData[index] = null;
  }

  /**
   * Returns entry index, or null for out-of-range or empty entries. In whole-archive mode it
   * returns the stored array itself unless force asks for a copy, so a caller that keeps it shares
   * it with entryData. In streaming mode entries must be asked for in ascending order: the stream
   * skips from archivePos to the entry, reads it and moves past it, and an index already passed
   * returns null.
   */
  byte[] readEntry(int index, boolean force) {
      if (index < 0 || index >= entryCount - 1) {
          return null;
      }
      int size = entryOffsets[index + 1] - entryOffsets[index];
      if (size == 0) {
          return null;
      }

      if (entryData != null) { //loaded whole archive
          if(force){
              byte[] data = new byte[size];
              System.arraycopy(entryData[index], 0, data, 0, size);
              return data;
          }else{
              return entryData[index];
          }
      }

      byte[] data = null;
      try {
          if (index < archivePos) {
              return null;
          }

          // The stream sits at the start of entry archivePos, so the gap is the difference of
          // offsets; e.g. archivePos 2 and index 4 skip entries 2 and 3.
          int skip = entryOffsets[index] - entryOffsets[archivePos];

          if (skip > 0) {
              archiveStream.skip(skip);
          }
          data = new byte[size];
          // readFully waits for size bytes; if the stream ends first it throws, the catch swallows
          // it and the partly filled array is still returned.
          new DataInputStream(archiveStream).readFully(data);
          // archivePos advances only after the read completed.
          archivePos = index + 1;
      } catch (Exception e) {
      }
      System.gc();
      return data;
  }
  // ═══════════════════════════════════════════════════════════════════
  //  Text table
  // ═══════════════════════════════════════════════════════════════════

  // Load all text data in bulk
  // data  = consecutive null-terminated strings
  // offsets = uint16 LE end positions (one per string)
  void loadTextTable(byte[] data, byte[] offsets) {
      // The array is kept as given; loadMenuData passes the archive's own entry array.
      textBytes = data;
      if (offsets != null) {
          // Offset table: a 2-byte little-endian count, then one 2-byte little-endian end position
          // per string. Example: bytes 02 00 04 00 09 00 give two strings ending at 4 and 9.
          int count = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;
          textOffsets = new short[count];
          int off = 2;
          for (int i = 0; i < count; i++) {
              textOffsets[i] = (short)((offsets[off++] & 0xFF) + ((offsets[off++] & 0xFF) << 8));
          }
      } else {
          // Generate offsets from null terminators
          int count = 0;
          // Without a table each zero byte ends a string, and its end is the position after it;
          // "ab\0c\0" gives ends 3 and 5.
          for (int p = 0; p < textBytes.length; p++) {
              if (textBytes[p] == (byte)0) count++;
          }
          textOffsets = new short[count];
          int idx = 0;
          for (int p = 0; p < textBytes.length; p++) {
              if (textBytes[p] == (byte)0) {
                  textOffsets[idx++] = (short)(p + 1); // offset = position after null terminator
              }
          }
      }
  }

  // Extract a string from the in-memory text table
  String getText(int index) {
      // An out-of-range index gives an empty string.
      if (index < 0 || index >= textOffsets.length) return "";
      int start = index == 0 ? 0 : textOffsets[index - 1] & 0xFFFF;
      int end = textOffsets[index] & 0xFFFF;
      // Example with ends 4 and 9: index 1 starts at 4 and takes 9 - 4 - 1 = 4 bytes, stopping
      // before the terminator at 8. Bytes decode with the platform default encoding.
      int len = end - start - 1; // exclude null terminator
      if (len == 0) return "";
      return new String(textBytes, start, len);
  }

  // ═══════════════════════════════════════════════════════════════════
  //  Input
  // ═══════════════════════════════════════════════════════════════════

  void setInputLock(int n) {
      // Sets the lock and clears held and pressed keys; keysReleased and pendingKeys are left as
      // they are.
      inputLock = n;
      keysDown = 0;
      keysPressed = 0;
      keysState = 0;
  }

  /**
   * A press replaces keysState with just this key's bit, so pressing a second key drops the first
   * from the mask; unmapped keys give 0 and clear it.
   */
  protected void keyPressed(int keyCode) {
      if (inputLock <= 0) {
          keysState = mapKey(keyCode);
      }
  }

  /**
   * A repeat stores the bit again; since keysDown already holds it, no new pressed edge appears.
   */
  protected void keyRepeated(int keyCode) {
      if (inputLock <= 0) {
          keysState = mapKey(keyCode);
      }
  }

  /**
   * The first release is parked in pendingKey and the method returns; paint calls back with the
   * parked code after the next update, and that call clears the bit if it was seen down, or adds
   * it to pendingKeys otherwise.
   */
  protected void keyReleased(int keyCode) {
      int key = mapKey(keyCode);
      if (pendingKey == 1337) {
          pendingKey = keyCode;
          return;
      }
      // Clear a held key, otherwise remember the release
      if ((keysDown & key) != 0) {
          keysState &= ~key;
      } else {
          pendingKeys |= key;
      }
  }

  /**
   * Negative codes are folded to positive except -11, which stays and maps to KeyClear. ASCII
   * digits 48 to 57 map to bits 0 to 9; codes 1 to 7 map to the direction, fire and soft key bits,
   * e.g. -6 becomes 6 and maps to KeySoftLeft. Unknown codes give 0.
   */
  private int mapKey(int key0) {
      if (key0 != -11) {
          key0 = Math.abs(key0);
      }
      switch (key0) {
          case 48: // Key0
              return 0x0001;
          case 49: // Key1
              return 0x0002;
          case 50: // Key2
              return 0x0004;
          case 51: // Key3
              return 0x0008;
          case 52: // Key4
              return 0x0010;
          case 53: // Key5
              return 0x0020;
          case 54: // Key6
              return 0x0040;
          case 55: // Key7
              return 0x0080;
          case 56: // Key8
              return 0x0100;
          case 57: // Key9
              return 0x0200;
          case -11:
              return 0x400000;
          case 1:
              return 0x0400;
          case 2:
              return 0x0800;
          case 6:
              return 0x10000;
          case 5:
              return 0x4000;
          case 7:
              return 0x8000;

          case 35: // #
              return 0x080000;
          case 42: // *
              return 0x040000;

          case 4:
              return 0x2000;
          case 3:
              return 0x1000;

          case -1000:
              return 0x020000;
          default:
              return 0;
      }
  }

  // ═══════════════════════════════════════════════════════════════════
  //  Drawing screens
  // ═══════════════════════════════════════════════════════════════════

  private void drawCursor() {
      // Draws a red down-pointing triangle in the bottom-left corner with a smaller triangle of
      // colour 90 inside it.
      int w = 167;
      int bx = 1;
      graphics.setColor(0xFF0000);
      graphics.fillTriangle(bx, 214, bx + 8, 214, bx + 4, 218);
      graphics.setColor(90);
      graphics.fillTriangle(bx + 2, 215, bx + 8 - 2, 215, bx + 4, 217);
  }

  /**
   * With animate it first applies a move queued by handleMainMenu, wrapping menuIndex over 0 to 4.
   * A full redraw paints the whole background and page; otherwise only the sprite band and, for
   * entry 4, the arrow columns and footer are repainted. Slot entries use the gradient and entry 4
   * the plain background.
   */
  private void drawMainMenu(boolean animate) {
      if (animate) {
          // Delayed selection move
          if (moveLeft > 0) {
              moveLeft--;
              if (moveLeft == 0) {
                  menuIndex--;
                  if (menuIndex < 0) menuIndex = 4;
                  needRedraw = true;
              }
          }
          if (moveRight > 0) {
              moveRight--;
              if (moveRight == 0) {
                  menuIndex++;
                  if (menuIndex >= 5) menuIndex = 0;
                  needRedraw = true;
              }
          }
      }

      if (needRedraw) {
          graphics.setClip(0, 0, 176, 220);
          // Full background redraw on selection change
          stateTimer = 0;
          if (menuIndex < slotIndex.length) {
              drawGradient();
          } else {
              drawBackground();
          }
      } else {
          // Partial redraw of sliding sprites area
          if (menuIndex < slotIndex.length) {
              // Partial redraw clip: rows 87 to 113, where frame 1 of the option sprite and the
              // blinking box are drawn.
              graphics.setClip(0, 87, 176, 27);
              drawGradient();
          } else {
              // For entry 4 the clips cover the two arrow columns and the area from y 171 down,
              // where the footer box blinks.
              graphics.setClip(0, 87, 22, 27);
              drawBackground();
              graphics.setClip(154, 87, 22, 27);
              drawBackground();
              graphics.setClip(0, 171, 176, 114);
              drawBackground();
          }
      }

      graphics.setClip(0, 0, 176, 220);

      // Entry 4 has no option sprite; it shows the header, its own description and a blinking box.
      if (menuIndex == 4) {
          if (needRedraw) {
              header.drawFrame(graphics, 0, 88, 47, 0, 0, 0);
          }
          // stateTimer cycles 0 to 7 in handleMainMenu, so the box shows on 4 frames and is erased
          // by the partial redraw on the next 4.
          if (stateTimer < 4) {
              // The box is as wide as the longer of strings 4 and 14 plus 4 pixels, centred on x
              // 88; e.g. l = 60 gives x 56 to 120.
              font.measure(getText(4));
              int l = TextSprite.textWidth;
              font.measure(getText(14));
              if (l < TextSprite.textWidth) l = TextSprite.textWidth;
              graphics.setColor(-2423290);
              graphics.fillRect(88 - (l >> 1) - 2, 172, l + 4, 24);
              graphics.setColor(0xffffff);
              graphics.drawRect(88 - (l >> 1) - 2 - 1, 171, l + 4 + 1, 25);
              font.setPalette(0);
              font.drawString(graphics, getText(4), 88, 173, 17);
              font.drawString(graphics, getText(14), 88, 184, 17);
          }
          if (needRedraw) {
              font.setPalette(2);
              font.drawWrappedString(graphics, getText(37), 88, 127, 3);
          }
      } else {
          // Regular menu item
          if (needRedraw) {
              optionSprites[menuIndex].drawFrame(graphics, 0, 88, 110, 0, 0, 0);
              font.setPalette(2);
              // Each slot owns four strings from 46: 46 + 4 x slot is its name and the next one
              // its description, e.g. slot 2 uses 54 and 55.
              font.drawWrappedString(graphics, getText(46 + 4*slotMap[menuIndex] + 1), 88, 208, 3);
          } else {
              optionSprites[menuIndex].drawFrame(graphics, 1, 88, 110, 0, 0, 0);
              // Opposite phase to entry 4: the box shows on frames 4 to 7, with string 16 in the
              // select menu and string 6 elsewhere.
              if (stateTimer >= 4) {
                  font.measure(getText(4));
                  int l = TextSprite.textWidth;
                  font.measure(getText(state == 4 ? 16 : 6));
                  if (l < TextSprite.textWidth) l = TextSprite.textWidth;
                  graphics.setColor(-2423290);
                  graphics.fillRect(88 - (l >> 1) - 2, 86, l + 4, 24);
                  font.setPalette(0);
                  font.drawString(graphics, getText(4), 88, 87, 17);
                  font.drawString(graphics, getText(state == 4 ? 16 : 6), 88, 98, 17);
              }
          }
      }

      // The select menu shows no arrows.
      if (state != 4) {
          // The arrows bounce: stateTimer 0 to 7 gives m = 3, 2, 1, 0, 1, 2, 3, 4, so the left
          // arrow sits at x 2 + m and the right one mirrored at 160 minus that.
          int m = animate ? 3 - stateTimer : 0;
          if (m < 0) m = -m;
          int arrowOff = 2 + m;
          arrows.drawFrame(graphics, 0, arrowOff, 100, 0, 0, 0);
          arrows.drawFrame(graphics, 1, 88 + 72 - arrowOff, 100, 0, 0, 0);
      }

      drawCursor();
      // Cleared only after the whole page is drawn, because the steps above test it.
      if (needRedraw) needRedraw = false;
  }

  /**
   * Draws the page once per needRedraw, then each frame redraws the four row texts inside their
   * clips, animates row 2, frames the rows, blinks the highlight and handles keys. Up and down
   * wrap over the four rows; the left soft key opens the confirm menu, and fire or 5 goes to the
   * main menu.
   */
  private void drawOptions() {
      if (needRedraw) {
          graphics.setClip(0, 0, 176, 220);
          stateTimer = 0;
          // A full redraw resets the highlight to the first row.
          menuIndex = 0;
          drawGradient();
          needRedraw = false;
          logo.drawFrame(graphics, 0, 88, 25, 0, 0, 0);
          font.setPalette(2);
          font.drawWrappedString(graphics, getText(0), 88, 55, 1);
      }

      // Draw option rows
      for (int i = 0; i < 4; i++) {
          // Clips to the 124 x 9 text strip of row i, so the moving text of row 2 cannot spill
          // onto the frames.
          graphics.setClip(30, 98 + 25 * i, 124, 9);
          if (i != 2) {
              // The row shows the name string 46 + 4 x slot.
              font.drawWrappedString(graphics, getText(46 + slotMap[i] * 4), 30, 98 + 25 * i, 20);
          } else {
              // Slot 2: animated scrolling text
              getText(46 + slotMap[i] * 4);
              // Row 2 repaints its strip with the gradient before drawing at the new X, erasing
              // the previous frame.
              drawGradient();
              font.drawWrappedString(graphics, getText(46 + slotMap[i] * 4), itemX[i], 98 + 25 * i, 20);
              itemX[i] += itemSpeed[i];
              // Reverses at the item's limit or at x 30; see itemX.
              if (itemX[i] == itemLimit[i] || itemX[i] == 30) {
                  itemSpeed[i] = -itemSpeed[i];
              }
          }
      }
      graphics.setClip(0, 0, 176, 220);

      // Draw item bg
      for (int i = 0; i < 4; i++) {
          menuItems.drawModule(graphics, i, 10, 95 + 25 * i, 0);
          graphics.setColor(0xffffff);
          graphics.drawRect(8, 93 + 25 * i, 156, 18);
      }

      // Highlight selected
      if (stateTimer < 4) {
          graphics.setColor(0xFF0000);
          // stateTimer runs 0 to 8 here, so the red frame shows on frames 0 to 3.
          graphics.drawRect(8, 93 + 25 * menuIndex, 156, 18);
      }

      if ((keysPressed & (KeyUp | Key2)) != 0) {
          menuIndex--;
          if (menuIndex < 0) menuIndex = 3;
      } else if ((keysPressed & (KeyDown | Key8)) != 0) {
          menuIndex++;
          if (menuIndex >= 4) menuIndex = 0;
      }

      // Checked first, so the left soft key never reaches the fire test below, which also lists
      // it.
      if ((keysPressed & KeySoftLeft) != 0) {
          needRedraw = true;
          stateTimer = 0;
          state = 11;
          return;
      }
      if ((keysPressed & (KeySoftLeft | KeyFire | Key5)) != 0) {
          state = 3;
          needRedraw = true;
          return;
      }

      stateTimer++;
      // Wraps after 8, giving a 9-frame blink cycle.
      if (stateTimer > 8) stateTimer = 0;
      drawCursor();
  }

  /**
   * Draws the menu, then records key presses for the next frame: left, up, 4 or 2 queue a move
   * back, right, down, 8 or 6 a move forward. The left soft key opens the confirm menu. Fire or 5
   * on entry 4 goes to the loading screen; on a slot it plays sound 0 and opens the dialog with
   * its lower button highlighted.
   */
  private void handleMainMenu() {
      drawMainMenu(true);

      // The cheat code is read only while entry 4 is shown.
      if (menuIndex == 4) checkCheat();

      if ((keysPressed & (KeyLeft | KeyUp | Key4 | Key2)) != 0) {
          moveLeft = 1;
          moveRight = 0;
      } else if ((keysPressed & (KeyRight | KeyDown | Key8 | Key6)) != 0) {
          moveLeft = 0;
          moveRight = 1;
      }

      stateTimer++;
      // Keeps the blink phase in 0 to 7 for drawMainMenu.
      stateTimer &= 7;

      if ((keysPressed & KeySoftLeft) != 0) {
          needRedraw = true;
          stateTimer = 0;
          state = 11;
          return;
      }

      if (menuIndex == 4 && (keysPressed & (KeySoftLeft | KeyFire | Key5)) != 0) {
          state = 14; // loading/progress state

          needRedraw = true;
          stateTimer = 0;
          return;
      }

      if ((keysPressed & (KeySoftLeft | KeyFire | Key5)) != 0) {
          playSound(0);
          state = 9;
          needRedraw = true;
          toggleIndex = 0;
          return;
      }
  }

  // ═══════════════════════════════════════════════════════════════════
  //  Menus
  // ═══════════════════════════════════════════════════════════════════

  void drawSubMenu() {
      // Only the main menu redraws itself underneath; opened from other states, the band is drawn
      // over whatever is on screen.
      if (returnState == 3) {
          if (needRedraw) {
              drawMainMenu(true);
              subSelection = 0;
          }
          // Each frame the area under the band is repainted in the background that matches the
          // entry.
          if (menuIndex < slotIndex.length) {
              graphics.setClip(0, 80, 176, 60);
              drawGradient();
          } else {
              graphics.setClip(0, 80, 176, 130);
              drawBackground();
          }
      }

      stateTimer = 1;

      // Black overlay band
      graphics.setClip(0, 80, 176, 60);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 80, 176, 60);
      graphics.setColor(255, 255, 255);
      graphics.drawLine(0, 80, 176, 80);
      graphics.drawLine(0, 139, 176, 139);

      // Highlight
      int sel = 0;
      // Row positions: first page rows at y 89 and 116, second page (soundOn) rows at y 101 and
      // 119.
      if (subSelection == 0)
          sel = soundOn ? 101 : 89;
      else if (subSelection == 1)
          sel = soundOn ? 119 : 116;

      graphics.setColor(90);
      graphics.fillRect(38, sel, 100, 16);
      graphics.setColor(255, 255, 255);
      graphics.drawRect(38, sel, 100, 16);

      font.setPalette(0);
      if (soundOn) {
          drawSoundLabels();
      } else {
          // First page texts are strings 28 and 31.
          font.drawString(graphics, getText(28), 88, 98, 3);
          font.drawString(graphics, getText(31), 88, 125, 3);
      }

      // Up/down toggles the entry, fire selects
      if ((keysPressed & (KeyDown | KeyUp | Key8 | Key2)) != 0) {
          // With two rows, up and down both just flip between 0 and 1.
          subSelection ^= 1;
      }

      // Row 0 closes the overlay; row 1 exits the application on the second page, or opens the
      // second page from the first.
      if ((keysPressed & (KeyFire | Key5)) != 0) {
          if (subSelection == 0) {
              stateTimer = 0;
              needRedraw = true;
              soundOn = false;
              state = returnState;
          } else {
              if (soundOn) {
                  shutdown();
                  midlet.exitApp();
              } else {
                  subSelection = 0;
                  soundOn = true;
              }
          }
      }

      // Left soft key or clear cancels
      if ((keysPressed & KeySoftLeft) != 0 || (keysPressed & KeyClear) != 0) {
          // Cancelling here leaves soundOn as it is.
          needRedraw = true;
          state = returnState;
      }
  }
  // ═══════════════════════════════════════════════════════════════════
  //  Dialogs
  // ═══════════════════════════════════════════════════════════════════

  void drawConfirmMenu() {
      int h;
      int skipY = 0;

      int heightOffset = 10;

      if (returnState == 3) {
          h = 75;
          skipY = 0;
      } else {
          h = 60;
          skipY = 0;
      }

      // Repaints what lies under the band, depending on which screen opened it.
      if (returnState == 3) {
          // Opened from the main menu
          if (needRedraw) {
              drawMainMenu(true);
          }

          if (menuIndex < slotIndex.length) {
              if (returnState == 3)
                  graphics.setClip(0, 110 - (h>>1) + heightOffset, 176, h);
              else
                  graphics.setClip(0, 110 - (h>>1), 176, h);
              drawGradient();
          } else {
              graphics.setClip(0, 110 - (h>>1), 176, 110 + (h>>1) - heightOffset);
              drawBackground();
          }
      } else if (returnState == 4) {
          // From select menu
          graphics.setClip(0, 171, 176, 38);
          drawBackground();
      }else if (returnState == 9) {
          if (needRedraw){
              graphics.setClip(0, 0, 176, 220);
              drawBackground();

              header.drawFrame(graphics, 0, 88, 47, 0, 0, 0);
              drawCursor();

              needRedraw = true;
          }
      }

      stateTimer = 1;

      if (returnState == 3) {
          graphics.setClip(0, 110 - (h>>1) + heightOffset - 3, 176, h + 3);
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 110 - (h>>1) + heightOffset - 3, 176, h + 3);
          graphics.setColor(255, 255, 255);
          graphics.drawLine(0, 110 - (h>>1) + heightOffset - 3, 176, 110 - (h>>1) + heightOffset - 3);
          graphics.drawLine(0, 110 + (h>>1) + heightOffset, 176, 110 + (h>>1) + heightOffset);
      } else {
          graphics.setClip(0, 110 - (h>>1), 176, h);
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 110 - (h>>1), 176, h);
          graphics.setColor(255, 255, 255);
          graphics.drawLine(0, 110 - (h>>1), 176, 110 - (h>>1));
          graphics.drawLine(0, 110 + (h>>1) - 1, 176, 110 + (h>>1) - 1);
      }

      // Breaking out of CHECK on the first page skips the second-page labels and leaves skipY at
      // 0.
      CHECK:
      {
          // Highlight
          int highlight = 0;

          // Highlight y per row: 83, 101, 119, 135.
          if (subSelection == 0)
              highlight = 83;
          else if (subSelection == 1)
              highlight = 101;
          else if (subSelection == 2)
              highlight = 119;
          else if (subSelection == 3)
              highlight = 135;

          graphics.setColor(90);
          graphics.fillRect(38, highlight, 100, 16);
          graphics.setColor(255, 255, 255);
          graphics.drawRect(38, highlight, 100, 16);

          font.setPalette(0);

          if(!soundOn){
              font.drawString(graphics, getText(28), 88, 90, 3);

              if (returnState == 9) {
                  font.drawString(graphics, getText(29), 88, 108, 3);
              } else {
                  font.drawString(graphics, getText(30), 88, 108, 3);
              }

              if (returnState == 3) {
                  font.drawString(graphics, getText(29), 88, 126, 3);
                  font.drawString(graphics, getText(31), 88, 142, 3);
              } else {
                  font.drawString(graphics, getText(31), 88, 126, 3);
              }
              break CHECK;
          }

          // skipY 1 makes navigation wrap between rows 1 and 2, so row 0 is never selected on the
          // second page.
          drawSoundLabels();
          skipY = 1;
      }

      // Menu navigation
      if ((keysPressed & (KeyDown | Key8)) != 0) {
          // From the main menu the first page has four rows (wrap after 3), otherwise three (wrap
          // after 2).
          if (returnState == 3) {
              if(soundOn)
                  if (subSelection == 2) {
                      subSelection = skipY;
                  } else {
                      subSelection++;
                  }
              else
                  if (subSelection == 3) {
                      subSelection = skipY;
                  } else {
                      subSelection++;
                  }
          } else {
              if (subSelection == 2) {
                  subSelection = skipY;
              } else {
                  subSelection++;
              }
          }
      }
      if ((keysPressed & (KeyUp | Key2)) != 0) {
          if (returnState == 3) {
              if(soundOn)
                  if (subSelection == skipY) {
                      subSelection = 2;
                  } else {
                      subSelection--;
                  }
              else
                  if (subSelection == skipY) {
                      subSelection = 3;
                  } else {
                      subSelection--;
                  }
          } else {
              if (subSelection == skipY) {
                  subSelection = 2;
              } else {
                  subSelection--;
              }
          }
      }

      // Row 0 on the first page closes. Row 1 closes on the second page; on the first it opens the
      // options list from the dialog or the about page otherwise. Row 2 exits on the second page;
      // on the first it opens the options list from the main menu, or the second page otherwise.
      // Row 3, first page from the main menu, opens the second page.
      if ((keysPressed & (KeyFire | Key5)) != 0) {
          if (subSelection == skipY && !soundOn) {
              stateTimer = 0;
              subSelection = skipY;
              needRedraw = true;
              state = returnState;
          } else
              if (subSelection == 1) {
                  if (soundOn) {
                      soundOn = false;
                      stateTimer = 0;
                      needRedraw = true;
                      subSelection = 0;
                      state = returnState;
                  } else {
                      if (returnState == 9) {
                          stateTimer = 0;
                          subSelection = skipY;
                          needRedraw = true;
                          state = 2;
                      } else {
                          stateTimer = 0;
                          subSelection = skipY;
                          needRedraw = true;
                          state = 12;
                      }
                  }
              } else
                  if (subSelection == 2) {
                      if (soundOn) {
                          shutdown();
                          midlet.exitApp();
                      } else {
                          if (returnState == 3) {
                              stateTimer = 0;
                              subSelection = skipY;
                              needRedraw = true;
                              state = 2;
                          } else {
                              soundOn = true;
                              subSelection = 1;
                          }
                      }
                  } else if (subSelection == 3) {
                      if (soundOn) {
                          shutdown();
                          midlet.exitApp();
                      } else {
                          soundOn = true;
                          subSelection = 1;
                      }
                  }
      }

      // Cancelling also leaves the second page.
      if ((keysPressed & KeySoftLeft) != 0 || (keysPressed & KeyClear) != 0) {
          soundOn = false;
          needRedraw = true;
          state = returnState;
      }
  }

  /**
   * Second-page labels: strings 19, 26 and 25 at y 90, 108 and 126.
   */
  void drawSoundLabels(){
      font.drawString(graphics, getText(19), 88, 90, 3);
      font.drawString(graphics, getText(26), 88, 108, 3);
      font.drawString(graphics, getText(25), 88, 126, 3);
  }

  // Vertical gradient: black at the edges, blue in the middle
  void drawGradient() {
      // Draws 32 horizontal bands over 220 rows in 16.16 fixed point, ramping from color1 to
      // color2 over the first 16 bands and back over the last 16. It fills whole rows and obeys
      // the current clip, so callers set a clip for partial redraws.
      int color1 = 0x000000;
      int color2 = 0x00399C;
      int y = 0;

      int shiftBits = 16;
      int total_steps = 16*2;
      int gradientRange = 220 << shiftBits;
      // (220 << 16) / 32 is 6.875 rows per band, kept fractional so the bands add up to exactly
      // 220 rows.
      int stepY = gradientRange / total_steps;

      int hshift = (color1 >> 16) << shiftBits;
      int gshift = ((color1 >> 8) & 0xff) << shiftBits;
      int bshift = 0 << shiftBits;

      int eRshift = (color2 >> 16) << shiftBits;
      int eGshift = ((color2 >> 8) & 0xff) << shiftBits;
      int eBshift = (color2 & 0xff) << shiftBits;

      // Step per band; blue gets (0x9C << 16) / 16, i.e. 9.75 per band, so band 15 reaches 146.
      int stepR = (eRshift - hshift) / (total_steps >> 1);
      int stepG = (eGshift - gshift) / (total_steps >> 1);
      int stepB = (eBshift - bshift) / (total_steps >> 1);
      int rowIndex = 0;

      for (int i = 0; i < total_steps; i++) {
          // Mirrors the index: bands 16 to 31 reuse 15 down to 0.
          rowIndex = i > (total_steps >> 1) - 1 ? total_steps - i - 1 : i;
          // setColor ignores the high byte, so the 0xff000000 leaves the colour unchanged.
          graphics.setColor(0xff000000 | (((hshift+stepR*rowIndex)>>shiftBits) << 16) | (((gshift+stepG*rowIndex)>>shiftBits) << 8) | (((bshift+stepB*rowIndex)>>shiftBits) << 0));
          // Height is the difference of the rounded band edges plus one, so rounding never leaves
          // an unpainted row.
          graphics.fillRect(0, y>>shiftBits, 176, (((y + stepY)>>shiftBits) - (y>>shiftBits)) + 1);
          y += stepY;
      }
  }

  /**
   * Fills the current clip area with colour 90; callers set the clip to limit what is repainted.
   */
  void drawBackground() {
      graphics.setColor(90);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setColor(90);
      graphics.fillArc(-34, -36, 244, 142, 180, 360);
  }

  /**
   * Loads fonts and text if needed, then on an 8-frame cycle draws the full page on frame 0,
   * erases the prompt box on frame 1 and draws it on frame 5. The description fills the "%s" in
   * string 39 with the slot name, e.g. "A %s B" with "X" gives "A X B". The left soft key erases
   * the box and opens the sub menu; fire or 5 starts the loading screen.
   */
  private void drawSelectMenu() {
      if (font == null) {
          // /d1 is opened here because loadFonts reads from whatever archive is open.
          openArchive("/d1", true);
          loadFonts();
          loadMenuData();
      }

      font.measure(getText(4));
      int l = TextSprite.textWidth;
      font.measure(getText(16));
      if (l < TextSprite.textWidth) l = TextSprite.textWidth;

      if (needRedraw) {
          // A full redraw restarts the cycle at frame 0.
          stateTimer = 0;
          needRedraw = false;
      }

      if (stateTimer == 0) {
          graphics.setClip(0, 0, 176, 220);
          drawBackground();

          drawCursor();

          header.drawFrame(graphics, 0, 88, 47, 0, 0, 0);

          font.setPalette(2);
          font.drawWrappedString(graphics, getText(38), 88, 126, 3);

          String languageProperty = new StringBuffer().append(getText(39).substring(0, getText(39).indexOf("%s"))).append(getText(46 + 4*slotMap[menuIndex])).append(getText(39).substring(getText(39).indexOf("%s") + 2)).toString();
          font.drawWrappedString(graphics, languageProperty, 88, 145, 3);
      }

      if (stateTimer == 1) {
          graphics.setClip(88 - (l >> 1) - 2 - 1, 171, l + 4 + 2, 26);
          drawBackground();
      }

      if (stateTimer == 5) {
          graphics.setClip(88 - (l >> 1) - 2 - 1, 171, l + 4 + 2, 26);
          graphics.setColor(-2423290);
          graphics.fillRect(88 - (l >> 1) - 2, 172, l + 4, 24);
          graphics.setColor(0xffffff);
          graphics.drawRect(88 - (l >> 1) - 2 - 1, 171, l + 4 + 1, 25);
          font.setPalette(0);
          font.drawString(graphics, getText(4), 88, 173, 17);
          font.drawString(graphics, getText(16), 88, 184, 17);
      }

      stateTimer++;
      stateTimer &= 7;

      // The cheat code can also be entered on this screen.
      checkCheat();

      if ((keysPressed & KeySoftLeft) != 0) {
          graphics.setClip(88 - (l >> 1) - 2 - 1, 171, l + 4 + 2, 26);
          drawBackground();
          state = 10; // SUB_MENU
      } else if ((keysPressed & (KeySoftLeft | KeyFire | Key5)) != 0) {
          state = 14; // loading screen

          needRedraw = true;
          stateTimer = 0;

      }
  }

  /**
   * Draws the logo and string 1 with the slot name once per needRedraw, then highlights one of two
   * buttons each frame. Fire on the upper button (string 7) goes to the splash progress, on the
   * lower (string 8) to the loading screen; either way the logo sprite is dropped. Any direction
   * key flips the buttons, the left soft key opens the confirm menu and clear returns to the main
   * menu.
   */
  void drawDialog() {
      if (font == null) {
          loadFonts();
          loadMenuData();
      }

      if (needRedraw) {
          stateTimer = 0;
          needRedraw = false;
      }

      if (stateTimer == 0) {
          graphics.setClip(0, 0, 176, 220);
          drawGradient();

          drawCursor();

          logo.drawFrame(graphics, 0, 88, 25, 0, 0, 0);
          font.setPalette(2);
          font.drawWrappedString(graphics, new StringBuffer().append(getText(1)).append("\n").append(getText(46 + 4*slotMap[menuIndex])).toString(), 88, 110, 3);
      }

      // Forcing 1 means the full page is drawn only on the first frame after needRedraw was set.
      stateTimer = 1;

      if (toggleIndex == 1) {
          graphics.setColor(90);
          graphics.fillRect(38, 154, 100, 16);
          graphics.setColor(255, 255, 255);
          graphics.drawRect(38, 154, 100, 16);
      } else {
          graphics.setColor(90);
          graphics.fillRect(38, 181, 100, 16);
          graphics.setColor(255, 255, 255);
          graphics.drawRect(38, 181, 100, 16);
      }

      font.setPalette(0);
      font.drawString(graphics, getText(7), 88, 161, 3);
      font.drawString(graphics, getText(8), 88, 188, 3);

      checkCheat();

      if ((keysPressed & KeySoftLeft) != 0) {
          needRedraw = true;
          state = 11;
          return;
      }

      if ((keysPressed & (KeyFire | Key5)) != 0) {
          needRedraw = true;
          if (toggleIndex == 1) {
              state = 5;
          } else {
              state = 14; // loading screen

              needRedraw = true;
              stateTimer = 0;
          }
          logo = null;
          System.gc();
          return;
      }

      if ((keysPressed & (KeyLeft | KeyUp | Key4 | Key2)) != 0 || (keysPressed & (KeyRight | KeyDown | Key8 | Key6)) != 0) {
          needRedraw = true;
          toggleIndex ^= 1;
      } else if ((keysPressed & KeyClear) != 0) {	// back
          needRedraw = true;
          state = 3;
      }
  }

  // ═══════════════════════════════════════════════════════════════════
  //  Loading
  // ═══════════════════════════════════════════════════════════════════

  void drawTitle() {
      // Shows string 3 centred and strings 25 and 26 in the bottom corners. The right soft key
      // starts with sound off, the left soft key or clear with sound on, and either one moves to
      // the asset loader with a fresh counter.
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, 176, 220);

      font.setPalette(0);
      font.drawString(graphics, getText(3), 88, 110, 17);

      font.setPalette(0);
      // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, pinning the labels to the lower
      // corners.
      font.drawString(graphics, getText(25), 5, 215, 36);
      font.drawString(graphics, getText(26), 171, 215, 40);

      if ((keysPressed & KeySoftRight) != 0 || (keysPressed & KeySoftLeft) != 0 || (keysPressed & KeyClear) != 0) {
          GloftGLMH.soundEnabled = (keysPressed & (KeySoftLeft | KeyClear)) != 0 ;
          frameCount = 0;
          elapsed = 0;
          state = 6; // loading screen
          stateTimer = 0;
      }
  }

  /**
   * Shows one or two pages, dropping the second when string 44 is blank. Page 0 shows string 20
   * followed by the MIDlet-Version application property, page 1 string 21. Right, down, 8 or 6 and
   * left, up, 4 or 2 cycle the pages, and the right soft key or clear goes back to the screen that
   * opened the confirm menu.
   */
  void drawAbout() {
      int selections = 2;
      if(getText(44).trim().length()==0){
          selections--;
      }
      if (needRedraw) {
          // Redraw the about page
          needRedraw = false;
          graphics.setColor(90);
          graphics.setClip(0, 0, 176, 220);
          graphics.fillRect(0, 0, 176, 220);
          font.setPalette(2);

          font.drawString(graphics, getText(27), 171, 215, 40);

          font.setPalette(2);
          if (selectedOption == 0) {
              font.drawWrappedString(graphics, new StringBuffer().append(getText(20)).append(selectedOption == 0 ? ((MIDlet) GloftGLMH.instance).getAppProperty("MIDlet-Version") : "").toString(), 88, 110, 3);
            } else {
              font.drawWrappedString(graphics, getText(21), 88, 110, 3);
            }

            stateTimer = 0;
        }

        // Arrow animation
        int tp = 2;
        // stateTimer 0 to 5 gives 3, 2, 1, 0, 1, 2 added to the base of 2, so the arrows bounce.
        int cursorPos = 3 - stateTimer;
        if (cursorPos < 0) {
            cursorPos = -cursorPos;
        }

        tp = 2 + cursorPos;

        // Clears the arrow columns with the current colour before the arrows are redrawn.
        graphics.setClip(0, 97, 22, 27);
        graphics.fillRect(0, 97, 22, 27);
        graphics.setClip(154, 97, 22, 27);
        graphics.fillRect(154, 97, 22, 27);

        graphics.setClip(0, 0, 176, 220);
        arrows.drawFrame(graphics, 0, tp, 110, 0, 0, 0);
        arrows.drawFrame(graphics, 1, 88 + 72 - tp, 110, 0, 0, 0);

        // Increment then modulo keeps stateTimer in 0 to 5.
        stateTimer = ++stateTimer % 6;

        if ((keysPressed & (KeyRight | KeyDown | Key8 | Key6)) != 0) {
            selectedOption++;
            selectedOption %= selections;
            needRedraw = true;
        } else if ((keysPressed & (KeyLeft | KeyUp | Key4 | Key2)) != 0) {
            selectedOption--;
            if (selectedOption < 0) {
                selectedOption = selections - 1;
            }
            needRedraw = true;
        } else if ((keysPressed & KeySoftRight) != 0 || (keysPressed & KeyClear) != 0) {
            selectedOption = 0;
            needRedraw = true;
            stateTimer = 0;
            state = returnState;
        }
  }

  /**
   * Draws an 84-pixel bar centred at x 88 and fills it in proportion to done out of 7, clamped at
   * 7; e.g. done 3 draws (82 x 3) / 7 = 35 pixels. String 12 shows in state 14 and string 17
   * otherwise, with string 18 below.
   */
  void drawProgress(int done) {
      int total = 7;
      int barW = 84;

      if (needRedraw) {
          graphics.setClip(0, 0, 176, 220);
          drawGradient();
          needRedraw = false;
      }

      if (done > total) done = total;

      graphics.setColor(-16756002);
      graphics.drawRect(88 - (barW >> 1), 120, barW, 2);
      graphics.setColor(0xffffffff);
      graphics.drawLine(88 - (barW >> 1) + 1, 121, 88 - (barW >> 1) + 1 + ((barW - 2) * done) / total, 121);

      if (font != null) {
          font.setPalette(0);
          if (state == 14) {
              font.drawWrappedString(graphics, getText(12), 88, 100, 3);
          } else {
              font.drawWrappedString(graphics, getText(17), 88, 100, 3);
          }
          font.drawWrappedString(graphics, getText(18), 88, 150, 3);
      }
  }

  /**
   * Each frame runs one step chosen by stateTimer and then increments it: 0 open /d2, 1 splash, 2
   * arrows and menu items, 3 the MIDI stream, 4 close, 5 open /d3, 6 option sprites, 7 close, 8
   * garbage collection, 10 request a redraw. Once stateTimer passes 11, twelve frames after the
   * start, the options list opens.
   */
  void loadStep() {
      if (splash == null) {
          graphics.setClip(0, 0, 176, 220);
          graphics.fillRect(0, 0, 176, 220);
      } else {
          if (needRedraw) {
              needRedraw = false;
          }

          // While stateTimer is at most 10 the bar fill is stateTimer x 46 / 11 pixels, e.g. 20 at
          // step 5.
          if(font != null && stateTimer <= 10){
              font.setPalette(0);
              font.drawString(graphics, getText(12), 88, 182, 17);
              graphics.setColor(-16753410);
              graphics.fillRect(65, 195, 46, 5);
              graphics.setColor(0xffffffff);
              graphics.fillRect(65+1, 195+1, (stateTimer*46)/(10+1), 3);
          }
      }

      switch (stateTimer++) {
          case 0:
              openArchive("/d2", true); // All loaded in one request
              break;
          case 1:
              splash = new TextSprite();
              splash.load(readEntry(0, false), 0);
              break;
          case 2:
              arrows = new TextSprite();
              arrows.load(readEntry(1, false), 0);
              menuItems = new TextSprite();
              menuItems.load(readEntry(2, false), 0);
              break;
          case 3:
              for (int s = 0; s < 1; s++) {
                  // A ByteArrayInputStream starts with its mark at 0, so the reset in playSound
                  // rewinds the MIDI data to the start for each play.
                  midiStreams[s] = new ByteArrayInputStream(readEntry(3 + s , false));
              }
              break;
          case 4:
              closeArchive();
              break;
          case 5:
              openArchive("/d3", true); // All loaded in one request
              break;
          case 6:
              // Option sprites sit in the even entries of /d3: slot s reads entry s << 1, i.e. 0,
              // 2, 4 and 6.
              optionSprites = new TextSprite[slotIndex.length];
              for (int s = 0; s < slotIndex.length; s++) {
                  optionSprites[slotIndex[s]] = new TextSprite();
                  optionSprites[slotIndex[s]].load(readEntry(s << 1, false), 0);
              }
              break;
          case 7:
              closeArchive();
              break;
          case 8:
              System.gc();
              break;
          case 10:
              needRedraw = true;
              break;
      }
      if (stateTimer > 11) {
          state = 2;
          needRedraw = true;
      }
  }

 /**
  * Loads fonts and text if needed, draws the bar at stateTimer, and at step 6 launches: slot
  * entries pass their slot number, entry 4 passes 4 itself. The counter stops at 7, so the launch
  * happens once.
  */
 public void drawLoading() {
     if (font == null) {
            openArchive("/d1", true);
            loadFonts();
            loadMenuData();
        }
     drawProgress(stateTimer);

      if (stateTimer == 6) {
          if (menuIndex < slotIndex.length) {
              midlet.openGame(slotMap[menuIndex]);
          } else {
              midlet.openGame(menuIndex);
          }
      }
      if (stateTimer < 7) {
          stateTimer++;
      }
  }

  /**
   * Stops, releases and closes player nr, then forgets it. Returns early when nothing is playing;
   * failures are printed, not thrown.
   */
  public void stopSound(int nr) {
      if (players == null || playingSlot < 0 || nr < 0){
          return;
      }
      try {
          // stop process
          if (players[nr].getState() == Player.STARTED){
              // Stopping leaves a started player prefetched, which the next check then
              // deallocates.
              players[nr].stop();
          }
          // release device
          if (players[nr].getState() == Player.PREFETCHED){
              players[nr].deallocate();
          }
          playingSlot = -1;
          players[nr].close();
          players[nr] = null;
      } catch (Exception Ex) {
          System.out.println(new StringBuffer().append("Stop Sound Exception").append(Ex).toString());
      }
  }

  /**
   * Plays slot nr from the start when sound was enabled on the title screen: stops the current
   * player, rewinds the stream, creates a MIDI player, realizes and prefetches it, sets the volume
   * to the top level 100 and starts it. Any failure is printed and leaves no sound.
   */
  void playSound(int nr) {
      if (!GloftGLMH.soundEnabled) {
          return;
      }
      try {
          stopSound(playingSlot);
          midiStreams[nr].reset();
          players[nr] = Manager.createPlayer(midiStreams[nr], "audio/midi");
          playingSlot = nr;
          players[nr].realize();
          players[nr].prefetch();
          ((VolumeControl) ((Controllable) players[nr]).getControl("VolumeControl")).setLevel(100);
          players[nr].start();
      } catch (Exception ex) {
          System.out.println(new StringBuffer().append("NR=").append(nr).append("EXCEPTION ").append(ex).toString());
      }
  }

  void drawSplashSteps() {
      // Shows the bar at stateTimer and advances it; entered from drawDialog at 1, it shows steps
      // 1 to 5 before state 8.
      drawProgress(stateTimer++);
      if (stateTimer > 5) {
          state = 8;
      }
  }

  void showTimedMessage() {
      try {
          // Blocks the loop thread for two seconds, during which the frame already on screen stays
          // up, before handing off by menuIndex.
          Thread.sleep(1000 * 2L);
      } catch (Exception ex) {
          ex.printStackTrace();
      }
      drawProgress(stateTimer);
      switch (menuIndex) {
          case 0:
              midlet.openFirstGame();
              break;
          case 1:
              midlet.openSecondGame();
              break;
          case 2:
              midlet.openThirdGame();
              break;
          case 3:
              midlet.openFourthGame();
              break;
          default:
              // Other entries stop the loop before launching.
              stopped = true;
              midlet.openGame(slotMap[menuIndex]);
      }
  }

  // ═══════════════════════════════════════════════════════════════════
  //  Cheat code
  // ═══════════════════════════════════════════════════════════════════

  void checkCheat() {
      // After a full match, the next key press starts over and is tested as the first key.
      if (keysPressed != 0 && cheatIndex >= cheatSequence.length) cheatIndex = 0;

      if (cheatIndex < cheatSequence.length) {
          // A wrong key resets the count to 0 without testing it as the first key, so 4, 8, 4
          // leaves the count at 0.
          if ((keysPressed & cheatSequence[cheatIndex]) != 0) cheatIndex++;
          else if (keysPressed != 0) cheatIndex = 0;
      }

      // Once matched, the text is drawn every frame until the next key press: the Full-Version-URL
      // property for slots, OPERATOR-URL for entry 4.
      if (cheatIndex == cheatSequence.length) {

          String prop;
          if (menuIndex < slotIndex.length) {
              prop = new StringBuffer().append("Full-Version-URL-").append(urlSuffixes[slotMap[menuIndex]]).append(": ").append(((MIDlet) midlet).getAppProperty(new StringBuffer().append("Full-Version-URL-").append(urlSuffixes[slotMap[menuIndex]]).toString())).toString();
          } else {
              prop = new StringBuffer().append("OPERATOR-URL: ").append(((MIDlet) midlet).getAppProperty("OPERATOR-URL")).toString();
          }

          graphics.setClip(0, 0, 176, 82);
          graphics.setColor(0x000000);
          graphics.fillRect(0, 0, 176, 82);

          // Lines of 30 characters are upper-cased and drawn 11 pixels apart from y 2 in the black
          // area above y 82; a 45-character text gives lines at y 2 and 13.
          int y = 2;
          int pixelsPerLine = 11;
          int pos = 2;
          int textOffset = 0;
          // Print the text in lines of 30 characters
          while (prop.length() > 0) {
              int to = prop.length() > 30 ? 30 : prop.length();
              String linea = prop.substring(0, to);
              prop = prop.length() > 30 ? prop.substring(30) : "";
              font.drawString(graphics, linea.toUpperCase(), pos, y + textOffset, 20);
              y += pixelsPerLine;
          }
      }
  }

  // ═══════════════════════════════════════════════════════════════════
  //  Static Constants
  // ═══════════════════════════════════════════════════════════════════

  // Key bits as produced by mapKey()
  private static final int Key2 = 0x0004;
  /**
   * Digit key bits follow 1 << digit, the values mapKey returns for codes 48 to 57 and
   * cheatSequence uses.
   */
  private static final int Key4 = 0x0010;
  private static final int Key5 = 0x0020;
  private static final int Key6 = 0x0040;
  private static final int Key8 = 0x0100;
  /**
   * mapKey gives KeyUp for code 1, KeyDown 2, KeyLeft 3, KeyRight 4, KeyFire 5, KeySoftLeft 6 and
   * KeySoftRight 7, after folding negative codes to positive.
   */
  private static final int KeyUp = 0x0400;
  private static final int KeyDown = 0x0800;
  private static final int KeyLeft = 0x1000;
  private static final int KeyRight = 0x2000;
  private static final int KeyFire = 0x4000;
  private static final int KeySoftRight = 0x8000;
  private static final int KeySoftLeft = 0x10000;
  /**
   * Only code -11 produces this bit.
   */
  private static final int KeyClear = 0x400000;

  // the frame delay
  private static final int frameDelay = 66;
}
