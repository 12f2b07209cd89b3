package PIRA;

import SellaNia.GloftGLMH;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The module's canvas: its thread loads the level, then runs, draws and flushes one frame every
 * 66 ms until gameOver, and hands back through AppController.exit.
 *
 * Resources (big-endian, as DataInputStream reads them), all under /PIRA/:
 * - gfx.bin: s16 N ids; per id u8 type: 0 none, 1 PNG image (s32 length, PNG bytes), 2 FrameCache
 *   stream (as FrameCache.load reads it). Images and FrameCaches share this id space.
 * - sprites.bin: s16 N; N Sprite streams (as Sprite.load reads them).
 * - kinds.bin: s16 K (21 kinds); then K s16 each of spriteIds, spriteSizes, kindSpeeds,
 *   spriteExtra.
 * - map.bin: s16 x0, y0, x1, y1 (level bounds, px); then 3 layers, each s16 tileset image id (-1:
 *   cells drawn as flat greys), s16 width, s16 height (tiles of 16 px), width * height u8 cells
 *   row by row. Layer 2 is the collision layer and is not drawn.
 * - scene.bin: s16 G groups; per group s16 n, then n s16: the group's record (0 kind, 1 flags, 2
 *   unused, 3 state, 4 x, 5 y (px), 6-9 bounds x0, y0, x1, y1 (px), 10-14 kind parameters).
 * - track<n>.mid (startTrack) and sound<n>.mid (playSound), MIDI.
 */
public class GameCanvas extends Canvas implements Runnable {
  static final int VIEW_W = 176;
  // The map view ends at row 195; the HUD fills the rows below.
  static final int VIEW_H = 195;

  static Thread thread;
  static Image buffer;
  public static Graphics screenGraphics;

  // Loop and states: 0 loading, 1 playing, 24 dead (the level restarts from the restart record).
  static int state;
  static int mode;
  static boolean gameOver;
  static boolean needsRedraw;
  static boolean mapReady;
  static boolean fade;
  static boolean slowMotion;
  // Set while the host has paused the MIDlet (AppController.pause); the loop advances nothing.
  static boolean paused;
  static int[] stats = new int[4];

  // Input bits: 0-3 UP DOWN LEFT RIGHT, 4-13 digits 0-9, 18 FIRE.
  static int keysDown;
  static int keysHit;
  static int keysCurrent;
  static int keysLast;
  static int keysPressed;

  // Camera: focusX/Y is the world point at the view's centre, cameraX/Y the view's top-left.
  static int cameraX;
  static int cameraY;
  static int viewX;
  static int viewY;
  static int cameraTargetX;
  static int cameraTargetY;
  static int focusX;
  static int focusY;
  static int[] cameraRect = new int[4];
  static int cameraSmoothing;
  static boolean cameraLocked;
  static boolean shaking;
  static int shakeTicks;
  static int impactTimer;
  static boolean impactPending;

  static Actor focusActor;
  static short[] probeBox = new short[4];

  static int[] mapPixelWidths = new int[3];
  static int[] mapPixelHeights = new int[3];
  static int[] mapTileWidths = new int[3];
  static int[] mapTileHeights = new int[3];
  static int[] layerImages = new int[3];
  static byte[][] layerTiles = new byte[3][];
  static int[] levelBounds = new int[4];

  static Level player;
  static Actor mainActor;
  static Actor menuButton;
  static Actor[] objects;
  static short[] objectSlots;
  static int[] nextLink;
  // Head of the live list, linked through nextLink; firstActive is the same list's head.
  static int firstObject = -1;
  static int firstActive = -1;
  static int drawCursor = -1;

  static short[] sceneData;
  static short[] savedScene;
  static int savedCounter;
  static int[] sceneOffsets;
  static int[] spriteIds;
  static int[] spriteSizes;
  static int[] kindSpeeds;
  static int[] spriteExtra;

  static Image[] images;
  static FrameCache[] fonts;
  static Sprite[] sprites;

  static DataInputStream stream;
  static Random random = new Random();
  static Player track;
  static Player sound;

  // Angle tables, 256 steps per turn: arcTable[i] is the angle of the slope i / 255 (0..32);
  // sinTable is a quarter wave in 1/16384.
  static byte[] arcTable = new byte[256];
  static int[] sinTable = new int[65];

  static {
    int k = 0;
    for (int i = 0; i < 256; i++) {
      while (k < 32 && Math.tan((k + 0.5) * Math.PI / 128) * 255 < i) {
        k++;
      }
      arcTable[i] = (byte) k;
    }
    for (int i = 0; i <= 64; i++) {
      sinTable[i] = (int) (Math.sin(i * Math.PI / 128) * 16384 + 0.5);
    }
  }

  public GameCanvas() {
    setFullScreenMode(true);
    buffer = Image.createImage(176, 220);
    screenGraphics = buffer.getGraphics();
  }

  public void startThread() {
    thread = new Thread(this);
    thread.start();
  }

  public void run() {
    try {
      loadLevel();
      while (!gameOver) {
        while (paused) Thread.sleep(66);
        long start = System.currentTimeMillis();
        if (state == 24) {
          restartLevel();
        }
        latchKeys();
        runActors();
        moveCamera();
        draw();
        repaint();
        serviceRepaints();
        long wait = 66 - (System.currentTimeMillis() - start);
        if (wait > 0) {
          Thread.sleep(wait);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (track != null) {
      track.close();
    }
    if (sound != null) {
      sound.close();
    }
    AppController.instance.exit(false);
  }

  protected void paint(Graphics g) {
    g.drawImage(buffer, 0, 0, 20);
  }

  protected void keyPressed(int keyCode) {
    int bit = keyBit(keyCode);
    keysDown |= bit;
    keysHit |= bit;
  }

  protected void keyReleased(int keyCode) {
    keysDown &= ~keyBit(keyCode);
  }

  int keyBit(int keyCode) {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
      return 1 << 4 + keyCode - KEY_NUM0;
    }
    int action = 0;
    try {
      action = getGameAction(keyCode);
    } catch (Exception e) {
      // not a game key
    }
    switch (action) {
      case UP:
        return 1;
      case DOWN:
        return 2;
      case LEFT:
        return 4;
      case RIGHT:
        return 8;
      case FIRE:
        return 1 << 18;
    }
    return 0;
  }

  // A key pressed and released between two frames still counts as down for one frame.
  static void latchKeys() {
    keysLast = keysCurrent;
    keysCurrent = keysDown | keysHit;
    keysHit = 0;
    keysPressed = keysCurrent & ~keysLast;
  }

  static boolean isPressed(int mask) {
    return (keysPressed & mask) != 0;
  }

  static boolean isHeld(int mask) {
    return (keysCurrent & keysLast & mask) != 0;
  }

  static boolean isReleased(int mask) {
    return (keysLast & ~keysCurrent & mask) != 0;
  }

  static boolean isKeyHeld(int mask) {
    return (keysCurrent & mask) != 0;
  }

  // Presses seen so far are used up: a key still down must be pressed again to count as pressed.
  static void resetInput() {
    keysPressed = 0;
    keysHit = 0;
    keysLast = keysCurrent;
  }

  static void setState(int newState) {
    state = newState;
  }

  // Keeps the scene records and the collectible count as they are now (the checkpoint has just
  // written the player's restart record); a restart after death starts from them.
  static void restoreState() {
    System.arraycopy(sceneData, 0, savedScene, 0, sceneData.length);
    savedCounter = Level.reservedCounter;
  }

  static void loadLevel() throws Exception {
    state = 0;
    mode = 0;
    gameOver = false;
    mapReady = false;
    fade = false;
    stats = new int[4];
    open("/PIRA/gfx.bin");
    int count = readShort();
    images = new Image[count];
    fonts = new FrameCache[count];
    FrameCache.resetCache(0, 0);
    for (int i = 0; i < count; i++) {
      int type = readByte();
      if (type == 1) {
        byte[] png = new byte[readInt()];
        readBytes(png);
        images[i] = Image.createImage(png, 0, png.length);
      } else if (type == 2) {
        fonts[i] = new FrameCache();
        fonts[i].load();
        fonts[i].reserveSlots(100, -1);
      }
    }
    FrameCache.resetCache(0, -1);
    stream.close();
    open("/PIRA/sprites.bin");
    sprites = new Sprite[readShort()];
    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = new Sprite();
      sprites[i].load();
    }
    stream.close();
    open("/PIRA/kinds.bin");
    count = readShort();
    spriteIds = readShorts(count);
    spriteSizes = readShorts(count);
    kindSpeeds = readShorts(count);
    spriteExtra = readShorts(count);
    stream.close();
    open("/PIRA/scene.bin");
    count = readShort();
    sceneOffsets = new int[count];
    short[][] records = new short[count][];
    int size = 0;
    for (int g = 0; g < count; g++) {
      records[g] = new short[readShort()];
      sceneOffsets[g] = size;
      size += records[g].length;
      for (int i = 0; i < records[g].length; i++) {
        records[g][i] = readShort();
      }
    }
    sceneData = new short[size];
    savedScene = new short[size];
    for (int g = 0; g < count; g++) {
      System.arraycopy(records[g], 0, sceneData, sceneOffsets[g], records[g].length);
    }
    restoreState();
    stream.close();
    stream = null;
    restartLevel();
  }

  // Loads the map layers again (push blocks mark the collision layer), takes the scene records
  // and the collectible count from the restart record, refills the pool and spawns every group.
  static void restartLevel() throws Exception {
    mapReady = false;
    open("/PIRA/map.bin");
    for (int i = 0; i < 4; i++) {
      levelBounds[i] = readShort();
    }
    for (int i = 0; i < 3; i++) {
      layerImages[i] = readShort();
      mapTileWidths[i] = readShort();
      mapTileHeights[i] = readShort();
      mapPixelWidths[i] = mapTileWidths[i] * 16;
      mapPixelHeights[i] = mapTileHeights[i] * 16;
      layerTiles[i] = new byte[mapTileWidths[i] * mapTileHeights[i]];
      readBytes(layerTiles[i]);
    }
    stream.close();
    stream = null;
    Actor.loadCollisionLayer();
    System.arraycopy(savedScene, 0, sceneData, 0, sceneData.length);
    Level.reservedCounter = savedCounter;
    resetPool(sceneOffsets.length + 32);
    for (int g = 0; g < sceneOffsets.length; g++) {
      spawnObject(g, false);
    }
    // The camera starts where the player's reset aimed it.
    focusX = cameraTargetX;
    focusY = cameraTargetY;
    moveCamera();
    mapReady = true;
    state = 1;
  }

  // Slot 0 holds the player; every slot starts free (-1), as does every group.
  static void resetPool(int size) {
    objects = new Actor[size];
    nextLink = new int[size];
    player = new Level();
    objects[0] = player;
    for (int i = 0; i < size; i++) {
      if (i > 0) {
        objects[i] = new Actor();
      }
      objects[i].slot = -1;
      nextLink[i] = -1;
    }
    objectSlots = new short[sceneOffsets.length];
    for (int i = 0; i < objectSlots.length; i++) {
      objectSlots[i] = -1;
    }
    firstObject = -1;
    firstActive = -1;
    drawCursor = -1;
    mainActor = player;
    menuButton = new Actor();
    focusActor = null;
  }

  /**
   * Takes a free slot (slot 0 for the kind-0 record, the player) and links it at the head of the
   * live list; a group's actor reads its record and is reset. Returns null when the slot is taken,
   * the pool is full or the record stays dormant.
   */
  static Actor spawnObject(int group, boolean force) {
    int s = 0;
    if (group < 0 || sceneData[sceneOffsets[group]] != 0) {
      s = 1;
      while (s < objects.length && objects[s].slot >= 0) {
        s++;
      }
      if (s == objects.length) {
        return null;
      }
    }
    Actor o = objects[s];
    if (!o.activate(s, group, force)) {
      return null;
    }
    nextLink[s] = firstObject;
    firstObject = s;
    firstActive = s;
    if (group >= 0) {
      objectSlots[group] = (short) s;
      o.reset();
    }
    return o;
  }

  // Frees the slot and unlinks it; null when the actor refuses to be released.
  static Actor destroyObject(int s) {
    Actor o = objects[s];
    if (!o.release()) {
      return null;
    }
    if (firstObject == s) {
      firstObject = nextLink[s];
    } else {
      int p = firstObject;
      while (p >= 0 && nextLink[p] != s) {
        p = nextLink[p];
      }
      if (p >= 0) {
        nextLink[p] = nextLink[s];
      }
    }
    firstActive = firstObject;
    nextLink[s] = -1;
    if (o.group >= 0 && objectSlots[o.group] == s) {
      objectSlots[o.group] = -1;
    }
    return o;
  }

  static void readBounds(int group, short[] box) {
    System.arraycopy(sceneData, sceneOffsets[group] + 6, box, 0, 4);
  }

  // Runs every live actor; Actor.remove moves drawCursor on when it takes out the current one.
  static void runActors() {
    drawCursor = firstObject;
    while (drawCursor >= 0) {
      int s = drawCursor;
      Actor o = objects[s];
      setFocus(o);
      applyFocus(0);
      o.update();
      if (o.slot == s) {
        o.animate();
      }
      if (drawCursor == s) {
        drawCursor = nextLink[s];
      }
    }
  }

  static void setFocus(Actor actor) {
    focusActor = actor;
  }

  // The tile probe: scans the collision layer around the focused actor's body box, toward its
  // facing; the results are Actor's static probe fields.
  static void applyFocus(int accumulate) {
    if (focusActor == null) {
      return;
    }
    focusActor.getBox(1, probeBox);
    Actor.scanAhead(probeBox, focusActor.facingSign(), accumulate);
  }

  static void setCameraTarget(int x, int y) {
    cameraTargetX = x;
    cameraTargetY = y;
  }

  // Locking runs the actors at a third of their speed (Actor.speed, scaleByTime).
  static void setCameraLocked(boolean locked) {
    cameraLocked = locked;
    slowMotion = locked;
  }

  /**
   * Moves the focus toward the target, keeping cameraSmoothing percent of the distance (0 snaps),
   * keeps the view inside the level bounds, then shakes it vertically while shakeTicks lasts.
   */
  static void moveCamera() {
    int dx = cameraTargetX - focusX;
    int dy = cameraTargetY - focusY;
    focusX += dx - dx * cameraSmoothing / 100;
    focusY += dy - dy * cameraSmoothing / 100;
    if (focusX > levelBounds[2] - VIEW_W / 2) {
      focusX = levelBounds[2] - VIEW_W / 2;
    }
    if (focusX < levelBounds[0] + VIEW_W / 2) {
      focusX = levelBounds[0] + VIEW_W / 2;
    }
    if (focusY > levelBounds[3] - (VIEW_H - VIEW_H / 2)) {
      focusY = levelBounds[3] - (VIEW_H - VIEW_H / 2);
    }
    if (focusY < levelBounds[1] + VIEW_H / 2) {
      focusY = levelBounds[1] + VIEW_H / 2;
    }
    cameraX = focusX - VIEW_W / 2;
    cameraY = focusY - VIEW_H / 2;
    if (impactPending) {
      impactPending = false;
      shaking = true;
      shakeTicks = impactTimer;
    }
    if (shaking) {
      cameraY += (shakeTicks & 1) != 0 ? 2 : -2;
      if (--shakeTicks <= 0) {
        shaking = false;
      }
    }
    viewX = cameraX;
    viewY = cameraY;
    cameraRect[0] = cameraX;
    cameraRect[1] = cameraY;
    cameraRect[2] = cameraX + VIEW_W;
    cameraRect[3] = cameraY + VIEW_H;
  }

  // The map (black while fade is off), the actors in list order (the player last) and the HUD.
  static void draw() {
    Graphics g = screenGraphics;
    g.setClip(0, 0, VIEW_W, VIEW_H);
    g.setColor(0);
    g.fillRect(0, 0, VIEW_W, VIEW_H);
    if (fade && mapReady) {
      drawLayer(g, 0);
      drawLayer(g, 1);
    }
    drawCursor = firstObject;
    while (drawCursor >= 0) {
      int s = drawCursor;
      objects[s].render(g);
      if (drawCursor == s) {
        drawCursor = nextLink[s];
      }
    }
    drawHud(g);
  }

  static void drawLayer(Graphics g, int layer) {
    Image tiles = layerImages[layer] >= 0 ? images[layerImages[layer]] : null;
    int w = mapTileWidths[layer];
    int x0 = cameraX < 0 ? 0 : cameraX / 16;
    int y0 = cameraY < 0 ? 0 : cameraY / 16;
    int x1 = Math.min(w - 1, (cameraX + VIEW_W) / 16);
    int y1 = Math.min(mapTileHeights[layer] - 1, (cameraY + VIEW_H) / 16);
    g.setClip(0, 0, VIEW_W, VIEW_H);
    for (int ty = y0; ty <= y1; ty++) {
      for (int tx = x0; tx <= x1; tx++) {
        int v = layerTiles[layer][ty * w + tx] & 0xff;
        if (v == 0) {
          continue;
        }
        int x = tx * 16 - cameraX;
        int y = ty * 16 - cameraY;
        if (tiles != null) {
          int cols = tiles.getWidth() / 16;
          g.drawRegion(tiles, v % cols * 16, v / cols * 16, 16, 16, 0, x, y, 20);
        } else {
          g.setColor((v & 0xf) * 0x111111);
          g.fillRect(x, y, 16, 16);
        }
      }
    }
  }

  // The band below the view: the player's health bar and the collectibles taken.
  static void drawHud(Graphics g) {
    g.setClip(0, VIEW_H, 176, 220 - VIEW_H);
    g.setColor(0);
    g.fillRect(0, VIEW_H, 176, 220 - VIEW_H);
    g.setColor(0x404040);
    g.fillRect(4, VIEW_H + 7, 62, 10);
    int w = Level.maxHp > 0 ? player.health * 60 / Level.maxHp : 0;
    g.setColor(0xff2000);
    g.fillRect(5, VIEW_H + 8, w < 0 ? 0 : w > 60 ? 60 : w, 8);
    g.setColor(0xffffff);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString("" + Level.reservedCounter, 172, VIEW_H + 4, 24);
    needsRedraw = false;
    menuButton.clearFlag(1073758208);
  }

  static void startTrack(int id) {
    track = play(track, "/PIRA/track" + id + ".mid");
  }

  static void playSound(int id) {
    sound = play(sound, "/PIRA/sound" + id + ".mid");
  }

  // Replaces the old player; silent unless the launcher's sound answer was yes.
  static Player play(Player old, String name) {
    if (!GloftGLMH.ready) {
      return old;
    }
    if (old != null) {
      old.close();
    }
    try {
      InputStream in = GameCanvas.class.getResourceAsStream(name);
      if (in == null) {
        return null;
      }
      Player p = Manager.createPlayer(in, "audio/midi");
      p.start();
      return p;
    } catch (Exception e) {
      return null;
    }
  }

  static void open(String name) {
    stream = new DataInputStream(GameCanvas.class.getResourceAsStream(name));
  }

  static int readInt() throws Exception {
    return stream.readInt();
  }

  static short readShort() throws Exception {
    return stream.readShort();
  }

  static byte readByte() throws Exception {
    return stream.readByte();
  }

  static void readBytes(byte[] data) throws Exception {
    stream.readFully(data);
  }

  static int[] readShorts(int count) throws Exception {
    int[] values = new int[count];
    for (int i = 0; i < count; i++) {
      values[i] = readShort();
    }
    return values;
  }

  // Inclusive on every edge: boxes [x0, y0, x1, y1] that only touch count as overlapping.
  static boolean rectsOverlap(short[] a, short[] b) {
    return a[2] >= b[0] && a[0] <= b[2] && a[3] >= b[1] && a[1] <= b[3];
  }

  static boolean rectContains(short[] box, int x, int y) {
    return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
  }

  static void moveRect(short[] box, int dx, int dy) {
    box[0] += dx;
    box[2] += dx;
    box[1] += dy;
    box[3] += dy;
  }

  // Octagonal approximation of the length of the vector (a, b).
  static int approxLength(int a, int b) {
    if (a < 0) a = -a;
    if (b < 0) b = -b;
    int min = a > b ? b : a;
    return a + b - (min >> 1) - (min >> 2) + (min >> 3);
  }

  // Inclusive on both ends, and the bounds may come in either order.
  static int randomRange(int min, int max) {
    if (max == min) {
      return min;
    }
    if (max < min) {
      int tmp = min;
      min = max;
      max = tmp;
    }
    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }

  /**
   * Angle of (dx, dy), 256 steps per turn, y down: 0 right, 64 down, 128 left, 192 up. Each octant
   * scales the smaller magnitude over the larger to 0..255 and looks it up in arcTable.
   */
  static int angleOf(int dx, int dy) {
    if (dx == 0) {
      return dy >= 0 ? 64 : 192;
    }
    if (dx > 0) {
      if (dy >= 0) {
        return dx >= dy ? arcTable[255 * dy / dx] : 64 - arcTable[255 * dx / dy];
      }
      if (dx >= -dy) {
        return 256 - arcTable[255 * -dy / dx] & 0xff;
      }
      return 192 + arcTable[255 * dx / -dy];
    }
    if (dy >= 0) {
      if (-dx >= dy) {
        return 128 - arcTable[255 * dy / -dx];
      }
      return 64 + arcTable[255 * -dx / dy];
    }
    if (-dx >= -dy) {
      return 128 + arcTable[255 * dy / dx];
    }
    return 192 - arcTable[255 * dx / dy];
  }

  static int sin(int angle) {
    angle &= 0xff;
    if (angle < 64) return sinTable[angle];
    if (angle < 128) return sinTable[128 - angle];
    if (angle < 192) return -sinTable[angle - 128];
    return -sinTable[256 - angle];
  }

  // The x part of a vector of length r at angle: r * cos(angle).
  static int sinScale(int r, int angle) {
    return (int) ((long) r * sin(angle + 64) >> 14);
  }

  // The y part of a vector of length r at angle: r * sin(angle).
  static int cosScale(int r, int angle) {
    return (int) ((long) r * sin(angle) >> 14);
  }

  // True when no solid cell (collision value 10 or more) lies on the line, sampled every 8 px.
  static boolean lineClear(int x0, int y0, int x1, int y1) {
    int dx = x1 - x0;
    int dy = y1 - y0;
    int n = Math.max(Math.abs(dx), Math.abs(dy)) / 8 + 1;
    for (int i = 0; i <= n; i++) {
      if (Actor.tileAt((x0 + dx * i / n) >> 4, (y0 + dy * i / n) >> 4) >= 10) {
        return false;
      }
    }
    return true;
  }
}
