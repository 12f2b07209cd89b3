/*
 * Loads and decodes the assets for a match, one step per call, and holds the tables those steps
 * fill. updateState chooses a step from animFrame2, rolls the random match settings, and calls the
 * loaders in order. loadStringTable and loadBlock read the packed "/RF08/o" resource, and
 * loadImageFrames decodes paletted run-length images into ARGB images. loadChunk splits a packed
 * byte array into tables. Every loader writes static fields that later steps read, so strings must
 * be loaded before any step that indexes it, and imageWidth and counter2 must be read right after
 * the load they describe.
 */
package game2;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method here is static, so the canvas instance adds no state of its own and each
 * call shares one set of tables.
 */
public class GameCanvas extends Canvas implements Runnable {
    private static boolean running = true;
    public static int currentState = 1;
    public static int animFrame2 = 0;
    public static boolean fullScreen = true;
    private static Graphics screenGraphics;
    public static String[] strings;
    static int screenState;
    private static int matchCount = 0;
    /**
     * mapData, cupPixels, cupRows and colOffsets each get one slot per "cup" image, filled by
     * loadImageFrames. The slot is the digit after "cup" in the path minus '1'.
     */
    static byte[][] mapData;
    /**
     * Each slot holds that file's palettes flattened row by row, so entry palette*colours+colour
     * matches gridValues[palette][colour].
     */
    static int[][] cupPixels;
    static int[] cupRows;
    static int[] colOffsets;
    public static Sprite overlaySprite;
    /**
     * Palette table of the image being decoded: one row per palette, one ARGB int per colour. It
     * is kept between loads only while currentState is 5 or 6.
     */
    static int[][] gridValues;
    /**
     * imageWidth and counter2 hold the width and height of the image most recently decoded by
     * loadImageFrames.
     */
    static int imageWidth;
    static int counter2;
    public static short[][] cellData;
    public static int menuIndex;
    public static int keyState;
    private static byte[] dataBuf;
    private static byte[] buffer;
    public static int screenId = 101;
    private static boolean paused;
    private static boolean confirmPending;
    private static SpriteSheet overlaySheet;
    private static Image smallBuffer;
    private static Image barBuffer;
    private static Image hudImage;
    private static Image hudFrameImage;
    private static Image panelImage;
    private static Image iconImage;
    private static Image randomFrameImage;
    private static Image footerImage;
    static Graphics smallBufferGraphics;
    static Graphics barBufferGraphics;
    public static int roundIndex = 0;
    public static boolean firstLoad = true;
    public static byte[] dataBytes;
    public static String statusText;
    private static int panelWidth;
    private static int panelHeight;
    static byte[][][] mapLayers;
    public static int rowHeight;
    public static byte subState = 0;
    private static int[] teamIds = new int[2];
    public static int homeIndex = 0;
    public static int awayIndex = 0;
    private static boolean needsRedraw = false;
    private static int blockMarkerA;
    private static int blockMarkerB;
    protected static int activeIndex;
    static byte[] decodedBlock;
    static Image sceneryImage;
    static Image backgroundImage;
    static int conditionType = 3;
    static int sceneType = 3;
    static int crowdType = 4;
    static int pitchType = 5;
    static int scrollDirection;
    static int scrollPosition;
    static int scrollLimit;
    public static long elapsedTime = 0L;
    public static boolean timerRunning = false;
    public static int frameDelay = 8;
    public static int animationFrame;
    /**
     * One entry per sheet 23, 24 and 25, filled by initButton. The base is the sheet's first width
     * times 6/5, and the trim is what that adds.
     */
    static byte[] charWidthBase = new byte[3];
    static byte[] charWidthTrim = new byte[3];
    public static int randomFactor;
    public static int conditionValue;
    private static short[] workBuffer;
    public static int matchType;
    public static byte[] bufferD;
    public static byte[] barOffsets;
    private static String[] teamNames;
    private static String[] choiceLabels = new String[2];
    private static byte[] tableA;
    private static byte[] tableB;
    static short[] indexTable;
    /**
     * Used to map team ids to name indices when nameTableMode is not 0.
     */
    private static short[] teamOrder = new short[58];
    private static int nameTableMode = 0;
    public static int skillLevel = 0;
    public static boolean useAltNames;
    /**
     * Maps a team id to a name index when useAltNames is set. Team ids are used directly as
     * positions, so they must stay below its length.
     */
    private static final int[] altNameIndices = {10, 55, 91, 147, 7, 137, 0, 64, 94, 96, 158, 10, 96, 137, 7, 7, 94, 117, 10, 167,
            64, 15, 117, 168, 137, 7, 121, 138};

    // One loading step per value of animFrame2.
    private static void updateState() {
        try {
            // Key state is cleared at the start of every step, whichever case runs.
            resetKeys();
            switch (animFrame2) {
                case 11:
                    // Counted after the increment, so the first match sees 1. The matchCount < 4
                    // test below therefore covers the first three matches.
                    matchCount++;
                    Unit.activeIndex = 0;
                    elapsedTime = 0L;
                    timerRunning = false;
                    firstLoad = false;
                    // 3 in sceneType, crowdType 4 and pitchType 5 mean "not chosen yet". A random
                    // value replaces it here, and a value set elsewhere is kept.
                    if (sceneType == 3) {
                        sceneType = randomRange(0, 2);
                    }
                    if (matchType == 2) {
                        conditionType = 0;
                    } else if (conditionType == 3) {
                        if (matchCount < 4) {
                            conditionType = 0;
                        } else {
                            // A roll of 1 gives condition 1, and rolls divisible by 5 (0 or 5)
                            // give 2. Any other roll gives 0: with 7 the result is 0, with 5 it is
                            // 2.
                            int roll = randomRange(0, 9);
                            conditionType = roll == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                        }
                        // pitchType follows conditionType only when the condition was just rolled.
                        // Condition 2 leaves pitchType at 5 so the next test picks it at random.
                        if (conditionType == 0) {
                            pitchType = 0;
                        } else if (conditionType == 1) {
                            pitchType = 4;
                        } else {
                            pitchType = 5;
                        }
                    }
                    if (pitchType == 5) {
                        // One roll picks plain pitch 0 outright; otherwise a second roll picks any
                        // pitch from 0 to 4.
                        pitchType = randomRange(0, 1) == 0 ? 0 : randomRange(0, 4);
                    }
                    chooseTeams();
                    // Three ways to map the two team ids to display names. The alternative index
                    // table wins over nameTableMode.
                    if (useAltNames) {
                        choiceLabels[0] = teamNames[altNameIndices[teamIds[0]]];
                        choiceLabels[1] = teamNames[altNameIndices[teamIds[1]]];
                    } else if (nameTableMode == 0) {
                        choiceLabels[0] = teamNames[teamIds[0]];
                        choiceLabels[1] = teamNames[teamIds[1]];
                    } else {
                        choiceLabels[0] = teamNames[teamOrder[teamIds[0]]];
                        choiceLabels[1] = teamNames[teamOrder[teamIds[1]]];
                    }
                    randomFactor = randomRange(1, 5);
                    // The range depends on conditionType: 20 to 30 for 0, 0 to 5 for 1, 6 to 19
                    // for 2.
                    conditionValue = conditionType == 0 ? randomRange(20, 30) : conditionType == 1 ? randomRange(0, 5) : randomRange(6, 19);
                    // The labels already hold the two names they need, so the full name table can
                    // be dropped before the match resources are loaded.
                    for (int i = 0; i < teamNames.length; i++) {
                        teamNames[i] = null;
                    }
                    releaseMenuResources();
                    if (SpriteSheet.sheets[9] != null) {
                        SpriteSheet.sheets[9].release();
                    }
                    if (SpriteSheet.sheets[7] != null) {
                        SpriteSheet.sheets[7].release();
                    }
                    prepareScene();
                    initMatch();
                    if (SpriteSheet.mainSheet != null) {
                        SpriteSheet.mainSheet.release();
                        SpriteSheet.frameData = (int[][]) null;
                    }
                    // The main sheet is reloaded after prepareScene and initMatch, once the menu
                    // sheets and frame data have been released.
                    SpriteSheet.mainSheet.load(strings[495]);
                    break;
                case 13:
                    loadPitch();
                    break;
                case 15:
                    // sceneType selects one of consecutive string entries, so 0 uses 523 and 2
                    // uses 525.
                    backgroundImage = Image.createImage(strings[523 + sceneType]);
                    break;
                case 17:
                    SpriteSheet.sheets[10].load(strings[505]);
                    // A roll below 5 scrolls in the -1 direction and starts at 2. Otherwise
                    // scrolling starts at the limit, which is from 40 to 60. Example: direction 1
                    // with limit 47 starts at 47.
                    scrollDirection = randomRange(0, 9) < 5 ? -1 : 1;
                    scrollLimit = randomRange(40, 60);
                    scrollPosition = scrollDirection == -1 ? 2 : scrollLimit;
                    break;
                case 19:
                    // conditionType is passed as the palette row, so the same pixel data is
                    // coloured per condition.
                    sceneryImage = loadImageFrames(strings[526 + sceneType], conditionType);
                    break;
                case 21:
                    loadBlock(sceneType);
                    break;
                case 23:
                    SpriteSheet.sheets[18].load(strings[513]);
                    SpriteSheet.sheets[19].load(strings[514]);
                    SpriteSheet.sheets[1].load(strings[496]);
                    // Fills crowdType only while it still has the "unset" value 4.
                    if (crowdType == 4) {
                        crowdType = randomRange(0, 3);
                    }
                    SpriteSheet.sheets[3].load(strings[498]);
                    Sprite.leftMarker.setAnimation(1, true);
                    Sprite.rightMarker.setAnimation(0, true);
                    SpriteSheet.sheets[21].load(strings[516]);
                    SpriteSheet.sheets[22].load(strings[517]);
                    // Scene 0 uses a different scenery sheet and start position from scenes 1 and
                    // 2.
                    if (sceneType == 0) {
                        SpriteSheet.sheets[15].load(strings[510]);
                        Sprite.scenery.posX = 687;
                        Sprite.scenery.posY = 575;
                    } else {
                        SpriteSheet.sheets[15].load(strings[521]);
                        Sprite.scenery.posX = 0;
                        Sprite.scenery.posY = 846;
                    }
                    Sprite.scenery.animation = 0;
                    // These sheets are exactly the ones initButton leaves unloaded and
                    // setupCharacters skips. Their sprites get their animations applied here, now
                    // that the sheets are loaded.
                    for (int i = 0; i < Sprite.count; i++) {
                        if (Sprite.sprites[i].sheetId == 3 || Sprite.sprites[i].sheetId == 1 || Sprite.sprites[i].sheetId == 21 || Sprite.sprites[i].sheetId == 22
                                || Sprite.sprites[i].sheetId == 15 || Sprite.sprites[i].sheetId == 17 || Sprite.sprites[i].sheetId == 18 || Sprite.sprites[i].sheetId == 19) {
                            Sprite.sprites[i].setAnimation(Sprite.sprites[i].animation, true);
                        }
                    }
                    break;
                case 25:
                    // The overlay sheet is created once and kept. Later passes only set its id and
                    // reload it.
                    if (null == overlaySheet) {
                        overlaySheet = new SpriteSheet();
                    }
                    overlaySheet.id = 50;
                    overlaySheet.load(strings[541]);
                    break;
                case 27:
                    workBuffer = new short[2580];
                    SpriteSheet.sheets[1].prepare();
                    // Remap slot 101 takes the first entry of the variant for the chosen
                    // pitchType, so case 11 must have settled pitchType first.
                    SpriteSheet.remap[101] = SpriteSheet.sheets[2].variants[pitchType][0];
                    break;
                case 29:
                    // Only match types 0, 3 and 6 load and parse the text resource. Other types
                    // end this step doing nothing.
                    if (matchType != 0 && matchType != 3 && matchType != 6) {
                        break;
                    }
                    loadResourceFile("/RF08/t");
                    parseTextData();
                    break;
                case 31:
                    iconImage = loadImageFrames(strings[531], 0);
                    break;
                case 33:
                    hudImage = loadImageFrames(strings[542], 0);
                    // Loads a strip of three frames and keeps one of them at random.
                    hudFrameImage = sliceFrame(loadImageFrames(strings[545], 0));
                    break;
                case 35:
                case 41:
                    break;
                case 37:
                    panelImage = loadImageFrames(strings[544], 0);
                    // Reads the size loadImageFrames just recorded, so nothing may load another
                    // image between these lines.
                    panelWidth = imageWidth;
                    panelHeight = counter2;
                    break;
                case 39:
                    randomFrameImage = sliceFrame(loadImageFrames(strings[530], 0));
                    break;
                case 45:
                    footerImage = loadImageFrames(strings[546], 0);
                    break;
                // Two offscreen buffers, 30x22 and 64x5, both cleared to black; only the small one
                // gets a clip.
                case 47:
                    smallBuffer = Image.createImage(30, 22);
                    smallBufferGraphics = smallBuffer.getGraphics();
                    smallBufferGraphics.setClip(0, 0, 30, 22);
                    smallBufferGraphics.setColor(0);
                    smallBufferGraphics.fillRect(0, 0, 30, 22);
                    barBuffer = Image.createImage(64, 5);
                    barBufferGraphics = barBuffer.getGraphics();
                    barBufferGraphics.setColor(0);
                    barBufferGraphics.fillRect(0, 0, 64, 5);
                    break;
                case 49:
                    homeIndex = Match.home.index;
                    awayIndex = Match.away.index;
                    Match.home.select(homeIndex);
                    Match.away.select(awayIndex);
                    // On skill level 0 or 1 and before the first round, the match mode, match type
                    // and level are overridden.
                    if (skillLevel <= 1 && roundIndex < 1) {
                        Match.mode = 2;
                        matchType = 6;
                        Match.level = skillLevel;
                    }
                    changeState(10);
                    // Jumps the step counter back to 38 after changing state, so loading does not
                    // run through this case again.
                    animFrame2 = 38;
                    break;
                default:
                    // Step values with no case, including the even ones between the odd steps,
                    // only run garbage collection and sleep for 10 ms.
                    System.gc();
                    Thread.sleep(10L);
                    break;
            }
        }
        catch (Exception e2) {
            // A failing step is printed and dropped; the caller is never told and the next step
            // runs anyway.
            e2.printStackTrace();
        }
    }

    // Cuts one of three side-by-side frames, chosen at random.
    private static Image sliceFrame(Image image) {
        Image frame = Image.createImage(image.getWidth() / 3, image.getHeight());
        // The strip is cut into three equal widths; the whole image is drawn shifted left by 0, 1
        // or 2 frame widths with the top-left anchor (20). Example: a 90-pixel strip gives a
        // 30-pixel frame, and frame 2 is drawn at x = -60.
        frame.getGraphics().drawImage(image, randomRange(0, 2) * -frame.getWidth(), 0, 20);
        return frame;
    }

    /**
     * Plays overlay animation sheet 24+index at (88, 84). The sheet is built and loaded only when
     * index changes; otherwise the cached sprite is reused.
     */
    public static void drawAnimation(int index, int mode) {
        int sheetOffset = index;
        if (overlaySprite == null || overlaySprite.sheetId != sheetOffset + 24) {
            overlaySprite = new Sprite();
            overlaySprite.sheetId = sheetOffset + 24;
            overlaySprite.sheet = new SpriteSheet();
            overlaySprite.sheet.id = sheetOffset + 24;
            overlaySprite.sheet.load(strings[555 + sheetOffset]);
        }
        // Mode 0 starts animation 1 from its first frame without looping; any other mode loops
        // animation 0.
        if (mode == 0) {
            overlaySprite.setAnimation(1, false);
            overlaySprite.restart();
        } else {
            overlaySprite.setAnimation(0, true);
        }
        overlaySprite.sheet.draw(screenGraphics, 88, 84, false, false, overlaySprite.frame, mode);
    }

    /**
     * Decodes the image fully in memory rather than in bands.
     */
    public static Image loadImageFrames(final String dirPath, final int dirType) throws Exception {
        return loadImageFrames(dirPath, dirType, false);
    }

    // Reads a paletted image; "cup" files only store their palettes and pixel data.
    public static Image loadImageFrames(final String dirPath, final int dirType, final boolean preLoad) throws Exception {
        // Header: 8 skipped bytes, width and height as little-endian shorts, then 10 more skipped
        // bytes. One byte gives the palette count and one the colours per palette.
        final DataInputStream openFileOnly = new DataInputStream(dirPath.getClass().getResourceAsStream(dirPath));
        openFileOnly.skipBytes(8);
        final int width = readShortLE(openFileOnly);
        final int height = readShortLE(openFileOnly);
        openFileOnly.skipBytes(10);
        int bandHeight = height;
        // With preLoad, pixels are decoded into bands of at most 4800 pixels. Example: width 120
        // gives bands of 40 rows.
        if (preLoad && width * bandHeight > 4800) {
            bandHeight = 4800 / width;
        }
        final int drawH = bandHeight * width;
        final int[] argb = new int[drawH];
        Image image = null;
        if (preLoad) {
            image = Image.createImage(width, height);
        }
        final int m1 = openFileOnly.readUnsignedByte();
        final int count = openFileOnly.readUnsignedByte();
        // Finds n, the bits needed for a colour index, and n2, the mask for it. Example: 16
        // colours gives m2 = 15, four shifts, n = 4 and mask 15; 1 colour gives n = 0 and mask 0.
        int m2 = count - 1;
        int n = 0;
        int n2 = 1;
        while (m2 != 0) {
            m2 >>= 1;
            n2 <<= 1;
            n++;
        }
        --n2;
        // In state 5 the existing palette table is reused and overwritten in place. It must
        // already have enough rows of enough entries for this file.
        if (currentState != 5) {
            gridValues = new int[m1][];
        }
        if (dirPath.length() == 13 && dirPath.substring(1, 4).equals("cup")) {
            cupPixels[dirPath.charAt(4) - '1'] = new int[m1 * count];
            cupRows[dirPath.charAt(4) - '1'] = count;
        }
        for (int i = 0; i < m1; ++i) {
            if (currentState != 5) {
                gridValues[i] = new int[count];
            }
            for (int j = 0; j < count; ++j) {
                final int readIntLE = readIntLE(openFileOnly);
                // Entries whose top (alpha) byte is zero become 0, so every fully transparent
                // colour is stored as the same value.
                gridValues[i][j] = (((readIntLE & 0xFF000000) != 0x0) ? readIntLE : 0);
                if (dirPath.length() == 13 && dirPath.substring(1, 4).equals("cup")) {
                    cupPixels[dirPath.charAt(4) - '1'][i * count + j] = gridValues[i][j];
                }
            }
        }
        // Two more shorts follow the palettes: an encoding tag, then the byte length of the pixel
        // data.
        final int readShortLE = readShortLE(openFileOnly);
        final int readShortLE2 = readShortLE(openFileOnly);
        // A "cup" file stops here. Its pixel bytes are stored raw with the index bit width, and no
        // image is returned.
        if (dirPath.length() == 13 && dirPath.substring(1, 4).equals("cup")) {
            colOffsets[dirPath.charAt(4) - '1'] = n;
            openFileOnly.readFully(mapData[dirPath.charAt(4) - '1'] = new byte[readShortLE2]);
            openFileOnly.close();
            return null;
        }
        final int n3 = width * height;
        int k = 0;
        int n4 = 0;
        if (preLoad) {
            // Tag 25840 packs a colour index in the low n bits and the run length minus one in the
            // high bits. Example: with n = 4, byte 0x23 writes colour 3 three times.
            if (readShortLE == 25840) {
                while (k < n3) {
                    final int n5 = openFileOnly.readUnsignedByte() & 0xFF;
                    final int n6 = gridValues[dirType][n5 & n2];
                    int n7 = n5 >> n;
                    while (n7-- >= 0) {
                        final int pos = k % drawH;
                        argb[pos] = n6;
                        ++k;
                        // A band is drawn when its buffer is full or the last pixel is written.
                        // Each band is placed below the one before it.
                        if (pos == drawH - 1 || k == n3) {
                            image.getGraphics().drawImage(Image.createRGBImage(argb, width, bandHeight, true), 0, n4, 0);
                            n4 += bandHeight;
                        }
                    }
                }
            }
        }
        else if (readShortLE == 25840) {
            while (k < n3) {
                final int n8 = openFileOnly.readUnsignedByte() & 0xFF;
                final int n9 = gridValues[dirType][n8 & n2];
                int l = n8 >> n;
                while (l-- >= 0) {
                    argb[k++] = n9;
                }
            }
        }
        else if (readShortLE == 10225) {
            while (k < n3) {
                final int n10 = openFileOnly.readUnsignedByte() & 0xFF;
                if (n10 > 127) {
                    final int n11 = gridValues[dirType][openFileOnly.readUnsignedByte() & 0xFF];
                    int n12 = n10 - 128;
                    while (n12-- > 0) {
                        argb[k++] = n11;
                    }
                }
                else {
                    argb[k++] = gridValues[dirType][n10];
                }
            }
        }
        else if (readShortLE == 22258) {
            while (k < n3) {
                final int n13 = openFileOnly.readUnsignedByte() & 0xFF;
                if (n13 > 127) {
                    int n14 = n13 - 128;
                    while (n14-- > 0) {
                        argb[k++] = gridValues[dirType][openFileOnly.readUnsignedByte() & 0xFF];
                    }
                }
                else {
                    final int n15 = gridValues[dirType][openFileOnly.readUnsignedByte() & 0xFF];
                    int n16 = n13;
                    while (n16-- > 0) {
                        argb[k++] = n15;
                    }
                }
            }
        }
        // States 5 and 6 keep the palette table after decoding.
        if (currentState != 5 && currentState != 6) {
            gridValues = null;
        }
        openFileOnly.close();
        imageWidth = width;
        counter2 = height;
        if (!preLoad) {
            image = Image.createRGBImage(argb, width, height, true);
        }
        System.gc();
        return image;
    }

    private static void loadStringTable(boolean fileItem) throws Exception {
        DataInputStream str = new DataInputStream("/RF08/o".getClass().getResourceAsStream("/RF08/o"));
        // Skips the leading table of 4-byte entries, whose count is the first short. Then it reads
        // the string count, skips that many 4-byte offsets, and reads the strings as UTF.
        str.skipBytes(str.readUnsignedShort() * 4);
        int cnt = str.readUnsignedShort();
        str.skipBytes(cnt * 4);
        strings = null;
        strings = new String[cnt];

        for (int i = 0; i < cnt; ++i) {
            strings[i] = str.readUTF();
        }

        str.close();
        str = null;

        // Doubles standalone apostrophes in these texts.
        for (int j = 0; j < 14; ++j) {
            String string = strings[73 + j];

            int k = 0;
            while (k < string.length()) {
                // The apostrophe is doubled if a space comes before it (past index 1), or if a
                // space, '!', ',' or '.' comes after it. It is also doubled at the end, or at the
                // start unless another apostrophe follows. After doubling, k steps past both
                // copies so the new quote is not examined again.
                if (string.charAt(k) != 39 || (k <= 1 || string.charAt(k - 1) != ' ') && (k >= string.length() - 1 || string.charAt(k + 1) != ' ' && string.charAt(k + 1) != '!' && string.charAt(k + 1) != ',' && string.charAt(k + 1) != '.') && k != string.length() - 1 && (k != 0 || string.charAt(k + 1) == 39)) {
                    ++k;
                } else {
                    String AAA = string.substring(0, k);
                    String CCC = string.substring(k + 1, string.length());
                    string = AAA + "''" + CCC;
                    k += 2;
                }
            }

            strings[73 + j] = string;
            string = null;
        }

    }

    /**
     * Reads block blockIndex from the same resource. The first int of the leading table gives how
     * many bytes to skip to reach a second offset table.
     */
    private static void loadBlock(int blockIndex) throws Exception {
        DataInputStream fs2 = new DataInputStream("/RF08/o".getClass().getResourceAsStream("/RF08/o"));
        byte[] buf = new byte[fs2.readUnsignedShort() * 4];
        fs2.readFully(buf);
        fs2.skipBytes(readInt(buf, 0));
        byte[] offsets = new byte[fs2.readUnsignedShort() * 4];
        fs2.readFully(offsets);
        int ofs;
        // Block i runs from offset i-1 (0 for the first block) to offset i, minus a 12-byte
        // header. Example: offsets 100 and 250 give block 1 a 138-byte body after skipping 112
        // bytes.
        if (blockIndex > 0) {
            ofs = readInt(offsets, (blockIndex - 1) * 4);
            fs2.skipBytes(ofs);
        } else {
            ofs = 0;
        }

        fs2.skip(12L);
        decodedBlock = new byte[readInt(offsets, blockIndex * 4) - 12 - ofs];
        fs2.readFully(decodedBlock);
        blockMarkerA = 2127;
        blockMarkerB = 915;
        fs2.close();
        fs2 = null;
    }

    /**
     * Creates sheet sprIndex. Its file, string 495+sprIndex, is loaded now except for sheets 1, 3,
     * 7, 9, 10, 15, 18, 19, 21 and 22, which stay empty here.
     */
    private static void initButton(final int sprIndex) {
        if (SpriteSheet.sheets == null) {
            SpriteSheet.sheets = new SpriteSheet[26];
        }
        SpriteSheet.sheets[sprIndex] = new SpriteSheet();
        SpriteSheet.sheets[sprIndex].id = sprIndex;
        if (495 + sprIndex != 498 && 495 + sprIndex != 496 && 495 + sprIndex != 516 && 495 + sprIndex != 517 && 495 + sprIndex != 505 && 495 + sprIndex != 510 && 495 + sprIndex != 513 && 495 + sprIndex != 514 && 495 + sprIndex != 504 && 495 + sprIndex != 502) {
            SpriteSheet.sheets[sprIndex].load(strings[495 + sprIndex]);
            if (sprIndex >= 23) {
                // Sheets 23, 24 and 25 map to slots 0, 1 and 2. Example: a first width of 10 gives
                // base 12 and trim 2, using integer division.
                final int n = sprIndex - 26 + 3;
                charWidthBase[n] = (byte) (SpriteSheet.sheets[sprIndex].widths[0] * 6 / 5);
                charWidthTrim[n] = (byte) (charWidthBase[n] - SpriteSheet.sheets[sprIndex].widths[0]);
            }
            return;
        }
    }

    private static void setupCharacters() {
        // Three text rows of the widest base plus padding. Example: base 12 gives (12 + 2) * 3 + 6
        // = 48.
        rowHeight = (charWidthBase[2] + 2) * 3 + 6;
        for (int itemIndex = 0; itemIndex < Sprite.count; ++itemIndex) {
            Sprite.sprites[itemIndex].sheet = SpriteSheet.sheets[Sprite.sprites[itemIndex].sheetId];
            // Animations are applied now only for sprites whose sheets initButton loaded. Sheets
            // loaded later, plus 17, are skipped here.
            if (Sprite.sprites[itemIndex].sheetId != 3 && Sprite.sprites[itemIndex].sheetId != 1 && Sprite.sprites[itemIndex].sheetId != 21 && Sprite.sprites[itemIndex].sheetId != 22 && Sprite.sprites[itemIndex].sheetId != 10 && Sprite.sprites[itemIndex].sheetId != 15 && Sprite.sprites[itemIndex].sheetId != 17 && Sprite.sprites[itemIndex].sheetId != 18 && Sprite.sprites[itemIndex].sheetId != 19 && Sprite.sprites[itemIndex].sheetId != 9 && Sprite.sprites[itemIndex].sheetId != 7) {
                Sprite.sprites[itemIndex].setAnimation(Sprite.sprites[itemIndex].animation, true);
            }
        }
    }

    /**
     * The first short counts the chunk offsets that follow. Chunk 0 starts right after that table,
     * and chunk k starts at the header end plus offset entry k-1.
     */
    static void loadChunk(byte[] data, int chunkIdx) {
        int offset = 2 + readShort(data, 0) * 2;
        if (chunkIdx != 0) {
            offset += readShort(data, 2 + (chunkIdx - 1) * 2);
        }

        int cnt;
        int i;
        int j;
        if (chunkIdx == 0) {
            // Counts are read as signed bytes, so each count must be from 0 to 127. Chunk 0 holds
            // layers, each a list of 8-byte records.
            cnt = data[offset++];
            mapLayers = new byte[cnt][][];

            for (i = 0; i < cnt; ++i) {
                j = data[offset++];
                mapLayers[i] = new byte[j][];

                for (int k = 0; k < j; ++k) {
                    mapLayers[i][k] = new byte[8];
                    System.arraycopy(data, offset, mapLayers[i][k], 0, 8);
                    offset += 8;
                }
            }
        } else if (chunkIdx == 1) {
            // Chunk 1: each row is a short length followed by that many shorts.
            cnt = data[offset++];
            cellData = new short[cnt][];

            for (i = 0; i < cnt; ++i) {
                j = readShort(data, offset);
                offset += 2;
                cellData[i] = new short[j];

                for (int m = 0; m < j; ++m) {
                    cellData[i][m] = readShort(data, offset);
                    offset += 2;
                }
            }
        } else {
            byte[] tmp;
            // Chunks 2 to 7 are a byte count and raw bytes, each sent to its own table. Chunk 8 is
            // a count of shorts, and any other index reads nothing.
            if (chunkIdx >= 2 && chunkIdx <= 7) {
                cnt = data[offset++];
                tmp = new byte[cnt];
                System.arraycopy(data, offset, tmp, 0, cnt);
                if (chunkIdx == 2) {
                    bufferD = tmp;
                } else if (chunkIdx == 3) {
                    barOffsets = tmp;
                } else if (chunkIdx == 4) {
                    tableA = tmp;
                } else if (chunkIdx == 5) {
                    tableB = tmp;
                } else if (chunkIdx == 6) {
                    dataBuf = tmp;
                } else if (chunkIdx == 7) {
                    buffer = tmp;
                }
            } else if (chunkIdx == 8) {
                cnt = data[offset++];
                indexTable = new short[cnt];

                for (i = 0; i < cnt; ++i) {
                    indexTable[i] = readShort(data, offset);
                    offset += 2;
                }
            }
        }

    }

    /**
     * Little-endian. Example: bytes 0x34 then 0x12 give 0x1234.
     */
    static int readShortLE(DataInputStream is) throws Exception {
        int v = 0;
        v |= is.readByte() & 255;
        v |= (is.readByte() & 255) << 8;
        return v;
    }

    /**
     * The fourth byte lands in the sign bit, so values of 0x80000000 and above come back negative.
     */
    static int readIntLE(DataInputStream is) throws Exception {
        int v = 0;
        v |= is.readByte() & 255;
        v |= (is.readByte() & 255) << 8;
        v |= (is.readByte() & 255) << 16;
        v |= (is.readByte() & 255) << 24;
        return v;
    }

    /**
     * Wraps one step past either end into 0 to n2-1. Example: -1 with n2 = 5 gives 4, and 5 gives
     * 0. Only values from -n2 up are wrapped correctly.
     */
    private static int wrapIndex(final int n, final int n2) {
        return (n + n2) % n2;
    }

    /**
     * Moves a menu index by one with wraparound. When either key is down, the first key decrements
     * and otherwise the second increments. Example: index 0 of 3 with the first key gives 2. A
     * redraw is requested only when b is set, and an earlier request is kept.
     */
    private static int stepToward(final int n, final int n2, int n3, final int n4, final boolean b) {
        if (isKeyPressedNow(n) || isKeyPressedNow(n2)) {
            n3 += (isKeyPressedNow(n) ? -1 : 1);
            n3 = wrapIndex(n3, n4);
            GameCanvas.needsRedraw = (b || GameCanvas.needsRedraw);
        }
        return n3;
    }
}
