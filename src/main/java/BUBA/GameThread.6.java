/*
 * Runs two independent scrolling menus (slots 0 and 1) and a pool of up to nine timed overlay
 * images, all held in static arrays indexed by menu slot or sprite slot. loadMenu fills a slot
 * from a binary resource and spawns its arrow sprites. handleInput then moves the cursor or cycles
 * the current entry's option, pushing events and marking single rows or the whole slot dirty, and
 * drawSlot repaints only what is dirty. Overlay images are added with addSprite and
 * setSpriteParams, and updateSprites steps them each frame through in, hold and out phases.
 * flushSpriteDirty turns the rectangles they last covered into clip regions before paintSprites
 * draws them one layer at a time.
 */
package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameThread extends Canvas implements Runnable
{
    public static Thread thread;
    public static Graphics graphics;
    public static int state;
    public static int nextState;
    public static int keyState;
    public static int frameCounter;
    public static byte[] resourceData;
    public static Sprite[] sprites = new Sprite[3];
    public static final String deviceModel = new String("SonyEricssonK700i");
    public static boolean inSlider;
    public static int phase;
    public static int timeStart;
    public static int timeElapsed;
    public static int timeLimit;
    public static boolean paused;
    public static int offsetX;
    public static int offsetY;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean backlightEnabled;
    public static Sprite mainFont;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int statusHeight;
    static int[] eventQueue = new int[50];
    public static short[] textOffsets;

    // per menu (2) and per entry (15)
    static short[][] itemTextIds = new short[2][15];
    /**
     * Value pushed as the second event when the entry is activated; a value of 0 together with a
     * code of -1 marks the entry as disabled.
     */
    static short[][] itemValues = new short[2][15];
    static short[][] itemCodes = new short[2][15];
    /**
     * Set when one row must be repainted; drawSlot clears it after painting that row.
     */
    static boolean[][] itemDirty = new boolean[2][15];
    /**
     * 1 means the option labels are text ids, 2 means they are numbers printed in decimal; any
     * other type draws no option.
     */
    static short[][] itemTypes = new short[2][15];
    static short[][] itemOptionIndex = new short[2][15];
    /**
     * Zero means the entry has no options, so the option-cycling branches of handleInput do
     * nothing on it.
     */
    static byte[][] itemOptionCount = new byte[2][15];
    /**
     * One event per option, pushed when that option becomes current; options with no event in the
     * resource get 0.
     */
    static short[][][] itemOptionEvents = new short[2][15][];
    static short[][][] itemOptionLabels = new short[2][15][];

    // per menu
    static Image[] menuBackground = new Image[2];
    static int[] menuBackgroundColor = new int[2];
    static byte[] optionAnchor = new byte[2];
    static short[] optionX = new short[2];
    static int[] itemCount = new int[2];
    /**
     * When true, moving past either end jumps to the other end, and updateLayout always shows both
     * arrows in their active frame.
     */
    static boolean[] menuWraps = new boolean[2];
    static short[] menuX = new short[2];
    /**
     * Y of the first visible row, derived in loadMenu from the cursor row position and the number
     * of rows above it.
     */
    static short[] menuTop = new short[2];
    static byte[] visibleRows = new byte[2];
    static byte[] rowHeight = new byte[2];
    static byte[] textAnchor = new byte[2];
    static Sprite[] arrowSprite = new Sprite[2];
    static SpriteInstance[] upArrow = new SpriteInstance[2];
    static SpriteInstance[] downArrow = new SpriteInstance[2];
    static int[] upArrowFrame = new int[2];
    static int[] downArrowFrame = new int[2];
    static int[] fontIndex = new int[2];
    static byte[] normalPalette = new byte[2];
    static byte[] selectedPalette = new byte[2];
    static byte[] disabledPalette = new byte[2];
    static byte[] selectedDisabledPalette = new byte[2];
    static int[] headerId = new int[2];
    static int[] menuTag = new int[2];
    static int[] menuMode = new int[2];
    static short[] menuWidth = new short[2];
    static short[] menuHeight = new short[2];
    static byte[] menuStyle = new byte[2];
    static int[] cursor = new int[2];
    /**
     * Index of the entry shown in the first visible row; handleInput keeps cursor - scrollTop
     * within 0 to visibleRows - 1.
     */
    static int[] scrollTop = new int[2];
    static int[] scrollOffset = new int[2];
    static Sprite[] rowSprite = new Sprite[2];
    static byte[] selectedRowFrame = new byte[2];
    static byte[] rowFrame = new byte[2];
    /**
     * Text id of an entry that loadMenu leaves out of the list; -1 means no entry is left out.
     */
    public static int messageId = -1;
    /**
     * When true, drawSlot paints the cursor row with the unselected palettes.
     */
    public static boolean hideSelection;
    /**
     * Forces drawSlot to repaint every visible row, not only rows whose itemDirty is set.
     */
    static boolean[] slotDirty = new boolean[2];

    // sprite slots (9)
    public static int spriteFrames;
    /**
     * A permutation of 0..8: the first spriteFrames entries are live slot indices and the rest are
     * free slots that addSprite hands out next.
     */
    static short[] spriteOrder = new short[9];
    static Image[] spriteImages = new Image[9];
    static byte[] spriteLayer = new byte[9];
    static short[] spriteMoveX = new short[9];
    static short[] spriteMoveY = new short[9];
    static short[] spriteInTime = new short[9];
    static byte[] spriteInBlink = new byte[9];
    static short[] spriteX = new short[9];
    static short[] spriteY = new short[9];
    static short[] spriteHoldTime = new short[9];
    static byte[] spriteHoldBlink = new byte[9];
    static short[] spriteOutX = new short[9];
    static short[] spriteOutY = new short[9];
    static short[] spriteOutTime = new short[9];
    static byte[] spriteOutBlink = new byte[9];
    static short[] spriteLeft = new short[9];
    static short[] spriteTop = new short[9];
    static short[] spriteWidth = new short[9];
    static short[] spriteHeight = new short[9];
    /**
     * Rectangle last painted by paintSprites, compared in updateSprites and used as the repaint
     * clip by flushSpriteDirty.
     */
    static short[] drawnLeft = new short[9];
    static short[] drawnTop = new short[9];
    static short[] drawnWidth = new short[9];
    static short[] drawnHeight = new short[9];
    /**
     * 0 while moving in, 1 while holding, 2 while moving out.
     */
    static byte[] spritePhase = new byte[9];
    /**
     * 0 hides the sprite, 2 and 3 blink on bits of spriteTimer, any other value keeps it visible.
     */
    static byte[] spriteBlink = new byte[9];
    static short[] spriteTimer = new short[9];
    static short[] spriteCenterX = new short[9];
    static short[] spriteCenterY = new short[9];
    /**
     * A new sprite is skipped on its first paintSprites call, so it is first drawn after
     * updateSprites has set its position.
     */
    static boolean[] spriteFresh = new boolean[9];
    static boolean[] spriteDirty = new boolean[9];
    static boolean[] spriteRemove = new boolean[9];
    /**
     * Set when the out phase ends; the next updateSprites then sets spriteRemove, and the one
     * after that pushes spriteEvent and frees the slot.
     */
    static boolean[] spriteFinished = new boolean[9];
    static int[] spriteEvent = new int[9];
    static Image[] icons = new Image[11];
    public static int screenWidth;
    static int[] dirtyRect = new int[4];

    /**
     * Reads the fields in the exact order of the resource layout; any exception, including an
     * entry count above 15, which indexes past the entry arrays, leaves the slot with no entries
     * and no sprites.
     */
    public static final void loadMenu(int menu, int resource)
    {
        try
        {
            DataInputStream stream = openResource(resource);
            menuX[menu] = stream.readShort();
            // Y of the row the cursor starts on; rowsAbove and rowsBelow count the visible rows on
            // each side of it.
            short y = stream.readShort();
            byte rowsAbove = stream.readByte();
            byte rowsBelow = stream.readByte();
            rowHeight[menu] = stream.readByte();
            textAnchor[menu] = stream.readByte();
            optionX[menu] = stream.readShort();
            optionAnchor[menu] = stream.readByte();
            int arrowSpriteId = stream.readInt();
            short upArrowX = stream.readShort();
            short upArrowY = stream.readShort();
            short downArrowX = stream.readShort();
            short downArrowY = stream.readShort();
            fontIndex[menu] = stream.readInt();
            normalPalette[menu] = stream.readByte();
            selectedPalette[menu] = stream.readByte();
            disabledPalette[menu] = stream.readByte();
            selectedDisabledPalette[menu] = stream.readByte();
            headerId[menu] = stream.readInt();
            menuTag[menu] = stream.readInt();
            menuMode[menu] = stream.readInt();
            menuWidth[menu] = stream.readShort();
            menuHeight[menu] = stream.readShort();
            menuStyle[menu] = stream.readByte();
            short rowSpriteId = stream.readShort();
            selectedRowFrame[menu] = stream.readByte();
            rowFrame[menu] = stream.readByte();
            menuWraps[menu] = stream.readByte() == 1;
            itemCount[menu] = stream.readInt();
            for(int item = 0; item < itemCount[menu]; item++)
            {
                itemTextIds[menu][item] = stream.readShort();
                itemValues[menu][item] = stream.readShort();
                itemCodes[menu][item] = stream.readShort();
                itemTypes[menu][item] = (short)stream.readByte();
                // The option count is stored as an int but truncated to a byte.
                byte optionCount = (byte)stream.readInt();
                itemOptionCount[menu][item] = optionCount;
                if(optionCount > 0)
                {
                    itemOptionLabels[menu][item] = new short[optionCount];
                    itemOptionEvents[menu][item] = new short[optionCount];
                    for(int option = 0; option < optionCount; option++)
                        itemOptionLabels[menu][item][option] = stream.readShort();

                    itemOptionIndex[menu][item] = 0;
                }
                // Events are matched to options by position, so a shorter event list leaves the
                // trailing options with event 0.
                byte eventCount = (byte)stream.readInt();
                for(int option = 0; option < optionCount; option++)
                    itemOptionEvents[menu][item][option] = option < eventCount ? stream.readShort() : (short)0;

                // the entry showing messageId is overwritten by the next one
                if(itemTextIds[menu][item] == messageId)
                    item--;
            }
            // For example, y=100, rowsAbove=2, rowsBelow=1 and rowHeight=20 give 4 visible rows
            // starting at menuTop=60.
            visibleRows[menu] = (byte)(1 + rowsAbove + rowsBelow);
            menuTop[menu] = (short)(y - rowsAbove * rowHeight[menu]);
            // With a messageId set, the count is reduced by one whether or not a matching entry
            // was found.
            if(messageId != -1)
                itemCount[menu]--;
            cursor[menu] = 0;
            scrollTop[menu] = 0;
            scrollOffset[menu] = 0;
            // Run before the arrows are spawned so that they start in the frames matching cursor
            // 0.
            updateLayout(menu);
            upArrow[menu] = null;
            downArrow[menu] = null;
            if(arrowSpriteId >= 0)
            {
                arrowSprite[menu] = loadSprite(arrowSpriteId);
                // The up arrow sits one row above the first visible row and the down arrow one row
                // below the last; with the numbers above, that is y=40 and y=140 before their own
                // offsets.
                upArrow[menu] = spawnSprite(arrowSprite[menu], 0, menuX[menu] + upArrowX,
                    y - (rowsAbove + 1) * rowHeight[menu] + upArrowY,
                    upArrowFrame[menu], 0, 2, true, false, -1, -1, 0);
                downArrow[menu] = spawnSprite(arrowSprite[menu], 0, menuX[menu] + downArrowX,
                    y + (rowsBelow + 1) * rowHeight[menu] + downArrowY,
                    downArrowFrame[menu], 0, 2, true, false, -1, -1, 0);
            }
            if(rowSpriteId >= 0)
                rowSprite[menu] = loadSprite(rowSpriteId);
            menuBackground[menu] = null;
            menuBackgroundColor[menu] = 0;
            markDirty(12);
            hideSelection = false;
        }
        catch(Exception e1)
        {
            // The slot is left empty so that drawSlot and handleInput find no entries.
            itemCount[menu] = 0;
            arrowSprite[menu] = null;
            upArrow[menu] = null;
            downArrow[menu] = null;
            rowSprite[menu] = null;
        }
    }

    public static final int getCursor(int i)
    {
        return cursor[i];
    }

    public static final int getCursorCode(int i)
    {
        return itemCodes[i][cursor[i]];
    }

    public static final int getCursorValue(int i)
    {
        return itemValues[i][cursor[i]];
    }

    /**
     * Selects option k modulo the option count, so k=5 with 3 options selects option 2; it pushes
     * no event and does not mark the row dirty.
     */
    public static final void setEntryVariant(int i, int j, int k)
    {
        byte byte0 = itemOptionCount[i][j];
        if(byte0 > 0)
            itemOptionIndex[i][j] = (short)(byte)(k % byte0);
    }

    /**
     * Linear search that returns the first entry with the given code, or -1 if there is none.
     */
    public static final int findEntry(int i, int j)
    {
        for(int k = 0; k < itemCount[i]; k++)
            if(itemCodes[i][k] == j)
                return k;

        return -1;
    }

    /**
     * The up arrow shows frame 1 when the cursor can move up and 0 otherwise, and the down arrow
     * shows 4 or 3 the same way; wrapping menus always use 1 and 4.
     */
    public static final void updateLayout(int i)
    {
        upArrowFrame[i] = cursor[i] > 0 || menuWraps[i] ? 1 : 0;
        downArrowFrame[i] = cursor[i] < itemCount[i] - 1 || menuWraps[i] ? 4 : 3;
    }

    /**
     * Also clears messageId, which is shared by both slots.
     */
    public static final void resetSlot(int i)
    {
        itemCount[i] = 0;
        arrowSprite[i] = null;
        if(upArrow[i] != null)
            hideSprite(upArrow[i]);
        if(downArrow[i] != null)
            hideSprite(downArrow[i]);
        rowSprite[i] = null;
        messageId = -1;
    }

    public static final void handleInput(int i)
    {
        // At most one branch runs per call; the activation mask is also tested here, so on an
        // entry with options it cycles the option instead of activating the entry.
        if ((isKeyPressed(8256) || isKeyPressed(393248)) && itemOptionCount[i][cursor[i]] > 0)
        {
            // next option of the current entry
            itemOptionIndex[i][cursor[i]]++;
            if(itemOptionIndex[i][cursor[i]] >= itemOptionCount[i][cursor[i]])
                itemOptionIndex[i][cursor[i]] = 0;
            short word1 = itemOptionIndex[i][cursor[i]];
            pushEvent(itemOptionEvents[i][cursor[i]][word1]);
            pushEvent(13);
            itemDirty[i][cursor[i]] = true;
        } else if (isKeyPressed(393248))
        {
            // Disabled entries, with value 0 and code -1, push nothing.
            if(getCursorValue(i) != 0 || getCursorCode(i) != -1)
            {
                pushEvent(12);
                pushEvent(getCursorValue(i));
            }
        } else if (isKeyPressed(1028))
        {
            // previous entry
            boolean flag = false;
            if(cursor[i] > 0)
            {
                cursor[i]--;
                // Scrolling by one row repaints the whole slot; otherwise only the old and new
                // cursor rows are repainted.
                if(cursor[i] < scrollTop[i])
                {
                    scrollTop[i] = cursor[i];
                    slotDirty[i] = true;
                } else
                {
                    itemDirty[i][cursor[i] + 1] = true;
                    itemDirty[i][cursor[i]] = true;
                }
                flag = true;
            } else
            if(menuWraps[i])
            {
                cursor[i] = itemCount[i] - 1;
                // Puts the last entry on the bottom row, for example 10 entries and 4 rows give
                // scrollTop 7; when everything fits, scrollTop stays as it is.
                if(visibleRows[i] < itemCount[i])
                    scrollTop[i] = (cursor[i] - visibleRows[i]) + 1;
                slotDirty[i] = true;
                flag = true;
            }
            if(flag)
            {
                updateLayout(i);
                // The arrow for the direction just moved gets frame 2 (5 in the other branch)
                // before its animation range is set back to its layout frame.
                setSpriteFrame(upArrow[i], 2, 1);
                setSpriteAnimRange(upArrow[i], upArrowFrame[i], 2);
                setSpriteFrame(downArrow[i], downArrowFrame[i], 2);
            }
        } else
        if (isKeyPressed(4352))
        {
            // next entry
            boolean flag1 = false;
            if(cursor[i] < itemCount[i] - 1)
            {
                cursor[i]++;
                // For example, with 4 visible rows and scrollTop 0, moving to entry 4 sets
                // scrollTop to 1 so that the cursor lands on the bottom row.
                if((cursor[i] - scrollTop[i]) >= visibleRows[i])
                {
                    scrollTop[i] = (cursor[i] - visibleRows[i]) + 1;
                    slotDirty[i] = true;
                } else
                {
                    itemDirty[i][cursor[i] - 1] = true;
                    itemDirty[i][cursor[i]] = true;
                }
                flag1 = true;
            } else
            if(menuWraps[i])
            {
                cursor[i] = 0;
                if(visibleRows[i] < itemCount[i])
                    scrollTop[i] = 0;
                slotDirty[i] = true;
                flag1 = true;
            }
            if(flag1)
            {
                updateLayout(i);
                setSpriteFrame(downArrow[i], 5, 1);
                setSpriteAnimRange(downArrow[i], downArrowFrame[i], 2);
                setSpriteFrame(upArrow[i], upArrowFrame[i], 2);
            }
        } else
        if (isKeyPressed(2064) && itemOptionCount[i][cursor[i]] > 0)
        {
            // previous option of the current entry
            itemOptionIndex[i][cursor[i]]--;
            // Going back from the first option wraps to the last.
            if(itemOptionIndex[i][cursor[i]] < 0)
                itemOptionIndex[i][cursor[i]] = (short)(itemOptionCount[i][cursor[i]] - 1);
            short word0 = itemOptionIndex[i][cursor[i]];
            pushEvent(itemOptionEvents[i][cursor[i]][word0]);
            pushEvent(13);
            itemDirty[i][cursor[i]] = true;
        }
    }

    /**
     * When flag is true, the header is drawn (unless headerId is 1560) and every visible row is
     * repainted.
     */
    public static final void drawSlot(int i, boolean flag)
    {
        if(flag)
        {
            if (headerId[i] != 1560)
                drawHeader(graphics, headerId[i]);
            slotDirty[i] = true;
        }
        setFullClip();
        boolean flag1 = slotDirty[i];
        // Visible rows past the last entry are skipped and not cleared.
        for(int j = 0; j < visibleRows[i]; j++)
        {
            int k = scrollTop[i] + j;
            if(k >= itemCount[i])
                continue;
            if(!itemDirty[i][k] && !flag1)
                continue;
            // l is the top of the row's band and i1 its text position; with menuTop 60, rowHeight
            // 20 and row 1, i1 is 80 and the band spans 70 to 90.
            int l = menuTop[i] + (j * rowHeight[i]) - (rowHeight[i] >> 1);
            int i1 = menuTop[i] + (j * rowHeight[i]);
            boolean flag2 = k == cursor[i];
            // Enabled entries use the normal or selected palette, and disabled ones use the
            // disabled variants.
            boolean flag3 = itemValues[i][k] != 0 || itemCodes[i][k] != -1;
            if(menuBackground[i] != null)
            {
                graphics.setClip(0, l, 176, rowHeight[i]);
                graphics.drawImage(menuBackground[i], 0, 0, 0);
                restoreClip();
            } else
            if(menuBackgroundColor[i] != 0)
            {
                graphics.setColor(menuBackgroundColor[i]);
                graphics.fillRect(0, l - 1, 176, rowHeight[i] + 1);
            }
            byte byte0;
            byte byte1;
            if(flag2 && !hideSelection)
            {
                byte0 = flag3 ? selectedPalette[i] : selectedDisabledPalette[i];
                byte1 = selectedRowFrame[i];
            } else
            {
                byte0 = flag3 ? normalPalette[i] : disabledPalette[i];
                byte1 = rowFrame[i];
            }
            if(rowSprite[i] != null)
                rowSprite[i].drawIcon(graphics, byte1, menuX[i], i1);
            // The entry text comes from getSpriteData by text id and is drawn with the slot's font
            // sprite, recoloured by the chosen palette.
            byte abyte0[] = getSpriteData(itemTextIds[i][k]);
            sprites[fontIndex[i]].setPalette(byte0);
            sprites[fontIndex[i]].drawText(graphics, abyte0, menuX[i], i1, textAnchor[i]);
            if(itemOptionCount[i][k] > 0)
            {
                sprites[fontIndex[i]].measureText(abyte0, 0, abyte0.length - 1);
                drawNumber(i, k, optionX[i], i1, optionAnchor[i], k == cursor[i]);
                // Set whenever a row with options is drawn; it is not cleared here.
                inSlider = true;
            }
            itemDirty[i][k] = false;
        }

        // Cleared only after the loop, so every dirty row is repainted in this call.
        slotDirty[i] = false;
        restoreClip();
    }

    public static final void drawNumber(int i, int j, int k, int l, int anchor, boolean flag1)
    {
        byte[] np;
        // Type 1 looks up the current option's label as text, and type 2 prints the option's
        // number as decimal digits.
        if(itemTypes[i][j] == 1)
        {
            np = getSpriteData(itemOptionLabels[i][j][itemOptionIndex[i][j]]);
        }
        else if(itemTypes[i][j] == 2)
        {
            // Counts digits by repeated division: 125 gives 12, then 1, so three bytes are
            // allocated for writeDecimal.
            int i1 = 1;
            int j1 = itemOptionLabels[i][j][itemOptionIndex[i][j]];
            for(; j1 >= 10; i1++)
                j1 /= 10;

            np = new byte[i1];
            writeDecimal(itemOptionLabels[i][j][itemOptionIndex[i][j]], np, 0);
        } else
        {
            return;
        }
        sprites[fontIndex[i]].drawText(graphics, np, k, l, anchor);
        if(flag1)
        {
            // arrows on both sides of the selected option
            int k1 = sprites[fontIndex[i]].measureText(np, 0, np.length - 1);
            // The anchor bits are the MIDP Graphics constants: with HCENTER (1) the text width is
            // split and rounded up, and with RIGHT (8) the whole width is subtracted, so that l1
            // is 9 pixels left of the text's left edge.
            int l1 = k - 9;
            if((anchor & 1) != 0)
                l1 -= (k1 >> 1) + (((k1 & 1) == 0) ? 0 : 1);
            else
            if((anchor & 8) != 0)
                l1 -= k1;
            // The right arrow starts 12 pixels past the left arrow plus the text width; for x=100,
            // a left anchor and width 20, the arrows go at 91 and 123.
            int i2 = l1 + 7 + 4 + k1 + 1;
            int j2 = l;
            byte byte0 = rowHeight[i];
            // With VCENTER (2) the arrows move up 6 pixels, and with BOTTOM (32) they move up one
            // row height.
            if((anchor & 2) != 0)
                j2 -= 6;
            else
            if((anchor & 32) != 0)
                j2 -= byte0;
            // Frames 6 and 7 of the slot's arrow sprite are the left and right markers;
            // arrowSprite must be loaded for any menu whose selected entry has options.
            arrowSprite[i].drawFrame(graphics, 6, 0, l1, j2, 0, 0, 0);
            arrowSprite[i].drawFrame(graphics, 7, 0, i2, j2, 0, 0, 0);
        }
    }

    /**
     * Frees every slot and restores spriteOrder to 0..8.
     */
    public static final void resetSprites()
    {
        spriteFrames = 0;
        for(short word0 = 0; word0 < 9; word0++)
        {
            spriteOrder[word0] = word0;
            spriteImages[word0] = null;
        }
    }

    /**
     * Returns the slot index, or -1 when all nine slots are in use. With no later setSpriteParams,
     * the sprite starts in phase 0 with a zero timer, so the first updateSprites switches it
     * straight to the hold phase.
     */
    public static final short addSprite(Image image, int i, int j, int k, int l, int i1)
    {
        if(spriteFrames >= 9)
            return -1;
        short word0 = spriteOrder[spriteFrames];
        spriteFrames++;
        spriteImages[word0] = image;
        spriteLayer[word0] = (byte)i;
        spriteMoveX[word0] = 0;
        spriteMoveY[word0] = 0;
        spriteInTime[word0] = 0;
        spriteInBlink[word0] = 0;
        spriteX[word0] = (short)j;
        spriteY[word0] = (short)k;
        // Times pass through scaleTo11 and are then counted down by one per updateSprites call.
        spriteHoldTime[word0] = (short)scaleTo11(l);
        spriteHoldBlink[word0] = (byte)i1;
        spriteOutX[word0] = 0;
        spriteOutY[word0] = 0;
        spriteOutTime[word0] = 0;
        spriteOutBlink[word0] = 0;
        drawnLeft[word0] = 0;
        drawnTop[word0] = 0;
        drawnWidth[word0] = 0;
        drawnHeight[word0] = 0;
        spritePhase[word0] = 0;
        spriteBlink[word0] = 0;
        spriteTimer[word0] = 0;
        // Kept off screen until updateSprites computes the real position.
        spriteCenterX[word0] = -1000;
        spriteCenterY[word0] = -1000;
        spriteLeft[word0] = -1000;
        spriteTop[word0] = -1000;
        spriteFresh[word0] = true;
        spriteDirty[word0] = false;
        spriteRemove[word0] = false;
        spriteFinished[word0] = false;
        spriteEvent[word0] = 0;
        return word0;
    }

    public static final void setSpriteParams(short word0, int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        // An index of -1 from a full addSprite is ignored, so its result can be passed in
        // directly.
        if(word0 < 0)
            return;
        spriteInBlink[word0] = (byte)i;
        spriteMoveX[word0] = (short)j;
        spriteMoveY[word0] = (short)k;
        spriteInTime[word0] = (short)scaleTo11(l);
        spriteOutBlink[word0] = (byte)i1;
        spriteOutX[word0] = (short)j1;
        spriteOutY[word0] = (short)k1;
        spriteOutTime[word0] = (short)scaleTo11(l1);
        spritePhase[word0] = 0;
        spriteBlink[word0] = (byte)i;
        // Starts the in phase: the timer counts down from the in time and the blink mode comes
        // from the in settings.
        spriteTimer[word0] = spriteInTime[word0];
    }

    /**
     * i is a position in spriteOrder, not a slot index; the last live entry is swapped into
     * position i, so a caller looping over positions must recheck i instead of advancing.
     */
    public static final void removeSprite2(int i)
    {
        spriteFrames--;
        short word0 = spriteOrder[i];
        spriteOrder[i] = spriteOrder[spriteFrames];
        spriteOrder[spriteFrames] = word0;
        spriteImages[word0] = null;
    }

    public static final void addIndicator(int i)
    {
        resetSprites();
        // Clears all other sprites and shows icons[i] centred at 88,110, holding with blink mode
        // 2, then leaving with blink mode 1; event 52 is pushed when it is removed.
        short word0 = addSprite(icons[i], 0, 88, 110, 2000, 2);
        setSpriteParams(word0, 0, 0, 0, 0, 1, 0, 0, 500);
        spriteEvent[word0] = 52;
    }

    public static final void updateSprites()
    {
        // Event 30 adds icons[2] at y 160, or at screenWidth - 60 in phase 3; for example, a width
        // of 240 gives 180.
        if(consumeEvent(30))
        {
            int i = 160;
            if(phase == 3)
                i = screenWidth - 220 + 160;
            short word0 = addSprite(icons[2], 0, 126, i, 2000, 2);
            setSpriteParams(word0, 0, 0, 0, 0, 1, 0, 0, 500);
        }
        int j;
        // The removal pass comes before the motion pass and does not advance j after a removal,
        // because removeSprite2 moves another sprite into position j.
        for(j = 0; j < spriteFrames;)
        {
            if(spriteRemove[spriteOrder[j]])
            {
                pushEvent(spriteEvent[spriteOrder[j]]);
                removeSprite2(j);
            } else
            {
                j++;
            }
        }

        for(j = 0; j < spriteFrames; j++)
        {
            short word1 = spriteOrder[j];
            byte byte2 = spritePhase[word1];
            short word2 = spriteX[word1];
            short word4 = spriteY[word1];
            short word6 = spriteTimer[word1];
            // In phase 0 the offset is move * timer / inTime, so with move 40, inTime 10 and timer
            // 5 the sprite is 20 pixels out, and it reaches (spriteX, spriteY) when the timer hits
            // 0.
            if(byte2 == 0)
            {
                short word10 = spriteInTime[word1];
                short word17 = spriteMoveX[word1];
                if(word17 != 0)
                    word2 += (word17 * word6) / word10;
                word17 = spriteMoveY[word1];
                if(word17 != 0)
                    word4 += (word17 * word6) / word10;
            } else
            if(byte2 == 2)
            {
                // In phase 2 the offset grows from 0 to the full move as the timer falls from
                // outTime to 0; phase 1 adds no offset.
                short word11 = spriteOutTime[word1];
                short word18 = spriteOutX[word1];
                if(word18 != 0)
                    word2 += (word18 * (spriteOutTime[word1] - word6)) / word11;
                word18 = spriteOutY[word1];
                if(word18 != 0)
                    word4 += (word18 * (spriteOutTime[word1] - word6)) / word11;
            }
            spriteCenterX[word1] = word2;
            spriteCenterY[word1] = word4;
            // Checked before the timer step below, so removal is flagged one update after the
            // sprite finished.
            if(spriteFinished[word1])
                spriteRemove[word1] = true;
            // When the timer reaches 0, the phase advances and loads the next phase's time and
            // blink mode; otherwise the timer counts down by one.
            if(spriteTimer[word1] == 0)
            {
                switch(byte2)
                {
                case 0:
                    spritePhase[word1] = 1;
                    spriteBlink[word1] = spriteHoldBlink[word1];
                    spriteTimer[word1] = spriteHoldTime[word1];
                    break;

                case 1:
                    spritePhase[word1] = 2;
                    spriteBlink[word1] = spriteOutBlink[word1];
                    spriteTimer[word1] = spriteOutTime[word1];
                    break;

                case 2:
                    spriteFinished[word1] = true;
                    break;
                }
            } else
            {
                spriteTimer[word1]--;
            }
            Image image = spriteImages[word1];
            int j1 = image.getWidth();
            int k1 = image.getHeight();
            // The stored position is the image centre, converted here to the top-left corner.
            int l1 = spriteCenterX[word1] - (j1 >> 1);
            int j3 = spriteCenterY[word1] - (k1 >> 1);
            // a zero width hides the sprite (blinking)
            switch(spriteBlink[word1])
            {
                default:
                    break;

                case 0:
                    j1 = 0;
                    break;

                case 2:
                    if((spriteTimer[word1] & 4) != 0)
                        j1 = 0;
                    break;

                case 3:
                    if((spriteTimer[word1] & 2) != 0)
                        j1 = 0;
                    break;
            }
            spriteLeft[word1] = (short)l1;
            spriteTop[word1] = (short)j3;
            spriteWidth[word1] = (short)j1;
            spriteHeight[word1] = (short)k1;
            // Ored in so that a change not yet flushed stays pending until flushSpriteDirty clears
            // it.
            spriteDirty[word1] |= j1 != drawnWidth[word1] || k1 != drawnHeight[word1] || l1 != drawnLeft[word1] || j3 != drawnTop[word1];
        }

    }

    /**
     * Has to run before paintSprites, which overwrites the drawn rectangle with the new one; a
     * rectangle of zero size covered nothing and adds no clip region.
     */
    public static final void flushSpriteDirty()
    {
        if(spriteFrames == 0)
            return;
        for(int i = 0; i < spriteFrames; i++)
        {
            short word0 = spriteOrder[i];
            if(spriteDirty[word0])
            {
                short word1 = drawnWidth[word0];
                short word2 = drawnHeight[word0];
                if(word1 != 0 && word2 != 0)
                    setClipRegion(drawnLeft[word0], drawnTop[word0], word1, word2);
                spriteDirty[word0] = false;
            }
        }

    }

    /**
     * Draws only the live sprites whose layer equals byte0.
     */
    public static final void paintSprites(byte byte0)
    {
        if(spriteFrames == 0)
            return;

        // Drawing is clipped below the status area.
        setClipBelowStatus();
        for(int obj_index = 0; obj_index < spriteFrames; obj_index++)
        {
            short poses_order1 = spriteOrder[obj_index];
            // A fresh sprite is skipped on the first call of any layer, even when it belongs to a
            // different layer.
            if(spriteFresh[poses_order1])
            {
                spriteFresh[poses_order1] = false;
                continue;
            }
            // Finished sprites keep their old drawn rectangle and are not drawn again.
            if(spriteFinished[poses_order1] || spriteLayer[poses_order1] != byte0)
            {
                continue;
            }
            short x1 = spriteLeft[poses_order1];
            short y1 = spriteTop[poses_order1];
            short width = spriteWidth[poses_order1];
            short height = spriteHeight[poses_order1];
            // A hidden or blinked-off sprite still records its zero-width rectangle, so the next
            // flushSpriteDirty adds no clip for it.
            if(width != 0 && height != 0)
                graphics.drawImage(spriteImages[poses_order1], x1, y1, 0);
            drawnLeft[poses_order1] = x1;
            drawnTop[poses_order1] = y1;
            drawnWidth[poses_order1] = width;
            drawnHeight[poses_order1] = height;
        }
    }
}
