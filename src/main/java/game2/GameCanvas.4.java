/*
 * Paints the game's menu, list, message and loading screens onto a fixed 176x220 area, using the
 * shared Graphics object and state kept in static fields. The two list pages build rows from
 * groups of four shorts in moves, whose first two entries index board2; board2 then selects an
 * icon and a label. The list pages move up one pixel per call through scrollY and jump back once
 * the last row has passed. The text helpers split strings into lines at '^' separators, measure
 * the widest line and draw each line in turn. The ticker and box painters move their text three
 * pixels left per call and set hasCursor each time the text restarts.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state shown here is static, so every painter reads and changes the same scroll, ticker and
 * screen fields, whichever instance is on screen.
 */
public class GameCanvas extends Canvas implements Runnable {
   public static long lastTick = 0L;
   public static int screenState = 1;
   public static int animFrame2 = 0;
   public static boolean running = true;
   private static Graphics graphics;
   public static boolean enabled;
   public static String[] labelStrings;
   /**
    * Not used by any painter in this file.
    */
   static int focusIndex;
   static int menuBase;
   /**
    * Screen id that many painters test to pick titles, fonts and soft-key labels, for example 115,
    * 119, 113, 3 and 124.
    */
   public static int currentScreen;
   private static boolean saveMode;
   private static boolean viewMode;
   private static Sprite activeSprite;
   private static SpriteSheet dialog;
   private static Image background3;
   private static Image checkedIcon;
   private static Image arrowImage2;
   private static Image bannerImage2;
   private static Image bannerImageAlt;
   public static int difficulty3 = 0;
   /**
    * Reused by the list pages as the number of rows to draw in the current call.
    */
   private static int animTicks = 0;
   /**
    * Vertical start of the list pages; it drops by one per call and is reset to 120 or 100.
    */
   private static int scrollY = 0;
   /**
    * Reused by the list pages as the running y coordinate while rows are laid out.
    */
   private static int animSpeed = 0;
   private static boolean hasSave = false;
   public static String statusText;
   public static int lastLevel = -1;
   private static int clipWidth;
   private static int clipHeight;
   /**
    * Left x of text in drawTicker and drawTitledBox, which share this field.
    */
   private static int tickerX = 0;
   /**
    * Holds the pixel width returned by the last drawText call, used to detect when scrolling text
    * has left the area.
    */
   private static int infoCounter = 0;
   private static String infoText;
   private static boolean centerText = false;
   /**
    * clipLeft and clipRight are set by the box painters to the horizontal limits of the box just
    * drawn.
    */
   static int clipLeft;
   static int clipRight;
   /**
    * Scroll x used only by drawFilledBox, so that box scrolls apart from drawTicker and
    * drawTitledBox.
    */
   private static int tickerAnim = 0;
   private static boolean ready;
   public static int labelY = 0;
   private static boolean firstRun = true;
   private static boolean needsRedraw = false;
   static byte[][][] mapLayers;
   /**
    * Element 0 selects the tip text and the layer list shown by drawStatusPanel.
    */
   private static int[] keyBuffer = new int[1];
   private static int frameCounter;
   /**
    * Element 0 is the moves value whose row icons blink on the list pages.
    */
   private static int[] activeSides = new int[2];
   public static boolean paused = false;
   public static boolean paused2 = false;
   public static int cellSize = 8;
   private static boolean hasCursor;
   protected static int cursorX2;
   protected static int cursorY2;
   static String emptyText = null;
   public static int animIndex;
   static byte[] charWidthBase = new byte[3];
   public static int gameMode;
   /**
    * 100 records of six bytes each; updateStatusText caps its record index at 99 so it stays
    * inside the array.
    */
   private static byte[] boardCells2 = new byte[600];
   private static String[] labels;
   static String[] playerNames = new String[2];
   public static String[][] cardNames = new String[2][21];
   /**
    * Records of 14 bytes; getItemName compares byte 8 of the first 21 records.
    */
   public static byte[] itemData = new byte[588];
   /**
    * Maps a moves value to an icon id and a labels index; -1 marks an empty entry on the alternate
    * page.
    */
   private static short[] board2 = new short[58];
   private static int level = 0;
   /**
    * Rows of four shorts: two board2 indices and two numbers shown as a score, 28 rows in all.
    */
   private static short[] moves = new short[112];
   private static int size = 0;
   private static int mode2 = 0;
   private static int mode3;
   private static boolean sideFlag;

   private static void drawPageList() {
      // Resets the clip to the full screen, because drawIcon and drawTicker leave smaller clips
      // behind.
      graphics.setClip(0, 0, 176, 220);
      drawOutline(5, 38, 162, 113, 4, 7104883);
      fillRoundRect(5, 56, 162, 93, 4, 13816534, true);
      String title;
      // When mode2 is 1, the title comes from a range of labelStrings chosen by level; with level
      // 5 and offset 4 it is entry 213.
      if(mode2 == 1) {
         int offset;
         if(currentScreen == 115 && (mode3 != 3 || !sideFlag)) {
            offset = 4;
         } else {
            offset = 3;
         }

         if(!hasSave) {
            title = labelStrings[211];
         } else {
            title = labelStrings[level + 212 - offset];
         }
      } else {
         title = labelStrings[30];
      }

      drawLabel(13, 40, title, 1, 1, 2, false);
      animTicks = 0;

      // Counts rows until half of size is reached or the first column holds -1, so a -1 marks the
      // end of the list.
      while(animTicks < size >> 1 && moves[animTicks * 4] != -1) {
         ++animTicks;
      }

      animSpeed = scrollY;
      for(int row = 0; row < animTicks; ++row) {
         // a group header precedes every second row
         if(row % 2 == 0 && !hasSave && mode2 == 1) {
            animSpeed += 24;
            // Headers are drawn only inside the visible band, which charWidthBase[2] narrows at
            // both ends.
            if(animSpeed > 55 + charWidthBase[2] && animSpeed < 138 - charWidthBase[2]) {
               drawText(graphics, labelStrings[210] + " " + (char)('A' + (row >> 1)), 25, animSpeed + 3, 2, 1, 5);
            }

            animSpeed += 4;
         }

         animSpeed += 15;
         // Rows outside the band between 67 and 138 are laid out but not drawn, so they scroll in
         // and out of view.
         if(animSpeed > 67 && animSpeed < 138) {
            int side = 0;
            // side picks which move column goes on the left; the score numbers are swapped to
            // match.
            if(mode3 == 3) {
               if(currentScreen == 115) {
                  side = sideFlag && level >= 3 || level == 1 && !sideFlag || level == 2 || level == 7 ? 0 : 1;
               } else {
                  side = sideFlag && level < 6 ? 1 : 0;
               }
            }

            // The active entry is drawn in 5 of every 10 frames, which makes it blink.
            if(moves[row * 4 + side] != activeSides[0] || frameCounter % 10 < 5) {
               drawTileIcon(graphics, board2[moves[row * 4 + side]], 25, animSpeed);
               drawFrameOutline(graphics, board2[moves[row * 4 + side]], 25, animSpeed);
            }

            drawText(graphics, labels[board2[moves[row * 4 + side]]], 44, animSpeed + 3, 2, 1, 5);
            if(moves[row * 4 + (1 - side)] != activeSides[0] || frameCounter % 10 < 5) {
               drawTileIcon(graphics, board2[moves[row * 4 + (1 - side)]], 138, animSpeed);
               drawFrameOutline(graphics, board2[moves[row * 4 + (1 - side)]], 138, animSpeed);
            }

            drawText(graphics, labels[board2[moves[row * 4 + (1 - side)]]], 132, animSpeed + 3, 2, 4, 5);
            if(currentScreen == 115) {
               drawText(graphics, moves[row * 4 + 2 + side] + labelStrings[463] + moves[row * 4 + 3 - side], 89, animSpeed + 3, 2, 2, 5);
            } else {
               drawText(graphics, labelStrings[464], 88, animSpeed + 3, 2, 2, 5);
            }
         }
      }

      --scrollY;
      // The list height is taken as about 27 pixels per row with headers and 18 without; with 4
      // rows and headers that is 108, so scrollY returns to 120 once it falls below -77.
      if(scrollY + animTicks * (!hasSave && mode2 == 1 ? 3 : 2) * 18 / 2 < 31) {
         scrollY = 120;
      }

   }

   private static void drawPageListAlt() {
      short pairedIcon = -1;
      graphics.setClip(0, 0, 176, 220);
      drawOutline(5, 38, 162, 113, 4, 7104883);
      fillRoundRect(5, 56, 162, 93, 4, 13816534, true);
      if(mode2 == 4) {
         int offset;
         if(currentScreen == 115 && (mode3 != 3 || !sideFlag)) {
            offset = 4;
         } else {
            offset = 3;
         }

         if(!hasSave) {
            drawLabel(13, 40, labelStrings[211], 1, 1, 2, false);
         } else {
            // Title index for levels above 14; with level 16 and offset 3 it is entry 210.
            drawLabel(13, 40, labelStrings[212 + level - 15 - offset], 1, 1, 2, false);
         }
      }

      animTicks = 0;
      // Up to level 14 all 28 rows are shown, up to level 18 eight rows are shown, and above that
      // up to four rows are shown, stopping at the first -1.
      if(level <= 14) {
         animTicks = 28;
      } else if(level <= 18) {
         animTicks = 8;
      } else {
         while(animTicks < 4 && moves[animTicks * 4] != -1) {
            ++animTicks;
         }
      }

      animSpeed = scrollY;
      for(int row = 0; row < animTicks; ++row) {
         // Header every four rows up to level 14 and every two rows above it; the letter comes
         // from row shifted right by 2 or 1.
         if(row % (level > 14 ? 2 : 4) == 0 && !hasSave && (mode2 == 1 || mode2 == 4)) {
            animSpeed += 24;
            if(animSpeed > 55 + charWidthBase[2] && animSpeed < 138 - charWidthBase[2]) {
               drawText(graphics, labelStrings[210] + " " + (char)('A' + (row >> (level > 14 ? 1 : 2))), 25, animSpeed + 3, 2, 1, 4);
            }

            animSpeed += 4;
         }

         animSpeed += 15;
         if(animSpeed > 67 && animSpeed < 138) {
            // side stays 0 on this page, so the left column always shows the first entry of the
            // row.
            int side = 0;
            // remember the single filled entry of an incomplete pair
            if(board2[moves[row * 4 + (1 - side)]] == -1 || board2[moves[row * 4 + side]] == -1) {
               pairedIcon = board2[moves[row * 4 + (1 - side)]] == -1 ? board2[moves[row * 4 + side]] : board2[moves[row * 4 + (1 - side)]];
            }

            // On the last row of each group of four, a remembered icon is shown with the fixed
            // label 431 in place of that row's pair, and then cleared.
            if(row % 4 == 3 && pairedIcon != -1 && level < 15) {
               if(moves[row * 4 + (1 - side)] != activeSides[0] && moves[row * 4 + side] != activeSides[0] || frameCounter % 10 < 5) {
                  drawTileIcon(graphics, pairedIcon, 25, animSpeed);
                  drawFrameOutline(graphics, pairedIcon, 25, animSpeed);
               }

               drawText(graphics, labelStrings[431], 44, animSpeed + 3, 2, 1, 4);
               pairedIcon = -1;
            } else {
               if(moves[row * 4 + side] != activeSides[0] || frameCounter % 10 < 5) {
                  drawTileIcon(graphics, board2[moves[row * 4 + side]], 25, animSpeed + 2);
                  drawFrameOutline(graphics, board2[moves[row * 4 + side]], 25, animSpeed + 2);
               }

               drawText(graphics, labels[board2[moves[row * 4 + side]]], 44, animSpeed + 3, 2, 1, 4);
               if(moves[row * 4 + (1 - side)] != activeSides[0] || frameCounter % 10 < 5) {
                  drawTileIcon(graphics, board2[moves[row * 4 + (1 - side)]], 138, animSpeed + 2);
                  drawFrameOutline(graphics, board2[moves[row * 4 + (1 - side)]], 138, animSpeed + 2);
               }

               drawText(graphics, labels[board2[moves[row * 4 + (1 - side)]]], 132, animSpeed + 3, 2, 4, 4);
               if(currentScreen == 115) {
                  drawText(graphics, moves[row * 4 + 2 + side] + labelStrings[463] + moves[row * 4 + 3 - side], 89, animSpeed + 3, 2, 2, 4);
               } else {
                  drawText(graphics, labelStrings[464], 88, animSpeed + 3, 2, 2, 4);
               }
            }
         }
      }

      --scrollY;
      // Unlike drawPageList, the reset limit depends on level: 55 above level 14 and 200
      // otherwise, and scrollY restarts at 100.
      if(scrollY + animTicks * (!hasSave && mode2 == 4 ? 3 : 2) * 18 / 2 < (level > 14 ? 55 : 200)) {
         scrollY = 100;
      }

   }

   public static void updateStatusText() {
      // Record index is total goals minus one; with a 2 to 1 score it is record 2, bytes 12 to 17.
      int index = Match.home.score + Match.away.score - 1;
      if(index > 99) {
         index = 99;
      }

      // When bytes 0 and 2 differ, the name is chosen by byte 2 and label 429 is added; otherwise
      // it is chosen by byte 0.
      if(boardCells2[index * 6] != boardCells2[index * 6 + 2]) {
         if(boardCells2[index * 6 + 2] == 0) {
            lastLevel = 0;
            // lastLevel records which name source was used: 0 for a name from getItemName, 1 for
            // cardNames[1] indexed by byte 1.
            statusText = getItemName(index, lastLevel);
         } else {
            lastLevel = 1;
            statusText = cardNames[1][boardCells2[index * 6 + 1]];
         }

         statusText = statusText + labelStrings[429];
      } else if(boardCells2[index * 6] == 0) {
         lastLevel = 0;
         statusText = getItemName(index, lastLevel);
      } else {
         lastLevel = 1;
         statusText = cardNames[1][boardCells2[index * 6 + 1]];
      }

      // The text always ends with byte 3 of the record followed by an apostrophe.
      statusText = statusText + " " + boardCells2[index * 6 + 3] + "'";
   }

   public static String getItemName(int index, int side) {
      // Both branches of the condition give 21, so the loop always checks 21 item records.
      for(int item = 0; item < (mode2 == 4?21:21); ++item) {
         if(boardCells2[index * 6 + 1] == itemData[0 + item * 14 + 8]) {
            // A match for the side that is not the home side gives emptyText, not a name.
            if(side != Match.home.teamSide) {
               return emptyText;
            }

            return cardNames[side][item] + " ";
         }
      }

      // An empty string means no item record matched byte 1 of the record.
      return "";
   }

   private static void drawIcon(int x, int y, int type) {
      // The clip limits drawing to a clipWidth by clipHeight area at the icon's position.
      graphics.setClip(x, y, clipWidth, clipHeight);
      if(type == 1) {
         graphics.drawImage(checkedIcon, x, y, 0);
      } else {
         graphics.drawImage(arrowImage2, x, y, 0);
      }

   }

   private static void drawBackdrop(boolean skipMap, boolean shade) {
      graphics.setClip(0, 0, 176, 220);
      // The map and sprites are redrawn only when paused is set, paused2 is clear and skipMap is
      // false.
      if(!skipMap && paused && !paused2) {
         drawVisibleTiles(cursorX2, cursorY2);
         paintSprites();
      }

      if(shade && background3 != null) {
         graphics.setClip(0, 0, 176, 220);

         // background3 is drawn every second row from top to bottom, so it covers the screen
         // whatever its own height.
         for(int y = 0; y < 220; y += 2) {
            graphics.drawImage(background3, 0, y, 0);
         }
      }

   }

   public static void showMessage(String message, boolean hasRight, boolean hasLeft) {
      drawOverlay(0, 0);
      drawGradient();
      String text = message.trim();
      textWidth(text, 0);
      drawText(graphics, text, 5, 3, 0, 1, 0);
      // On screen 3, or on screen 124 while paused, the soft-key frame indices move up by 3 to the
      // alternate set.
      int offset = currentScreen != 3 && (currentScreen != 124 || !paused) ? 0 : 3;

      if(hasRight) {
         Sprite.overlay.sheet.drawPart(graphics, 8 + offset, 0, 0, 206, 0, 0);
         // The right key label is 447 on screen 114 and 280 elsewhere; the left key label is 21 on
         // screen 120 and 279 elsewhere.
         drawText(graphics, labelStrings[currentScreen == 114?447:280], 156, 219, 1, 10, 3);
      }

      if(hasLeft) {
         Sprite.overlay.sheet.drawPart(graphics, 7 + offset, 0, 0, 206, 0, 0);
         drawText(graphics, labelStrings[currentScreen == 120?21:279], 20, 219, 1, 10, 3);
      }

   }

   public static void drawOverlay(int x, int y) {
      int variant = 0;
      // Animation 1 is used on screen 3 and on screens 124 and 121 while paused; all other cases
      // use 0.
      if(currentScreen == 3 || currentScreen == 124 && paused || currentScreen == 121 && paused) {
         variant = 1;
      }

      Sprite.overlay.setAnimation(variant, false);
      Sprite.overlay.sheet.drawFrame(graphics, x, y, false, false, Sprite.overlay.frameIndex, 0);
   }

   private static void drawTicker() {
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(0);
      graphics.fillRect(0, 20, 176, 17);
      graphics.setColor(screenState == 4?4766212:1515606);
      graphics.fillRect(0, 21, 176, 15);
      graphics.setClip(0, 21, 176, 15);
      // Drawn inside the 15-pixel band clip; the width returned is used to detect when the text
      // has fully left the screen.
      infoCounter = drawText(graphics, infoText, tickerX, 28, 2, 17, 3);
      tickerX -= 3;
      // Once the right end of the text passes x 0, it restarts at the right edge and hasCursor
      // marks a completed pass.
      if(tickerX + infoCounter < 0) {
         tickerX = 176;
         hasCursor = true;
      }

      graphics.setClip(0, 0, 176, 220);
   }

   private static void drawTitledBox(String text, int x, int y, int width, int height) {
      clipLeft = x + 1;
      clipRight = x + width - 2;
      // Frame 12 is used for widths up to 72, 13 for 73 to 90 and 14 above 90.
      int frame = 12;
      if(width > 72) {
         if(width > 90) {
            frame = 14;
         } else {
            frame = 13;
         }
      }

      Sprite.overlay.sheet.drawPart(graphics, frame, 0, x, y + 2, 0, 0);
      // centerText is set only for this one drawText call and is cleared straight after.
      centerText = true;
      infoCounter = drawText(graphics, text, tickerX, y + height / 2, 2, 17, 4);
      centerText = false;
      tickerX -= 3;
      // The text restarts at clipRight once its right end is left of x plus 4.
      if(tickerX + infoCounter < x + 4) {
         tickerX = clipRight;
         hasCursor = true;
      }

   }

   private static void drawFilledBox(String text, int x, int y, int width, int height, int color) {
      graphics.setClip(0, 0, 176, 220);
      clipLeft = x;
      clipRight = x + width - 2;
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
      // Style 3 is used when the fill color matches the band color drawTicker uses on screenState
      // 4; any other color gives style 4.
      int style = color == 4766212 ? 3 : 4;

      infoCounter = drawText(graphics, text, tickerAnim, y + height / 2, 2, 17, style);
      tickerAnim -= 3;
      if(tickerAnim + infoCounter < x) {
         tickerAnim = clipRight;
         hasCursor = true;
      }

   }

   private static int drawTextLines(String text, int x, int y, int lineHeight, int font, int anchor, int style, int maxLines) {
      return drawTextBlock(text, x, y, lineHeight, font, anchor, style, maxLines, false, false);
   }

   private static int drawTextBlock(String text, int x, int y, int lineHeight, int font, int anchor, int style, int maxLines, boolean splitOnSpace, boolean exactSpacing) {
      int width = measureText(text);
      int left = x;
      // Anchor bit 4 aligns the text's right edge to x and bit 2 centers it; left is then raised
      // to at least 14 before the text is wrapped to end by 162.
      if((anchor & 4) != 0) {
         left -= width;
      } else if((anchor & 2) != 0) {
         left -= width >> 1;
      }

      if(left < 14) {
         left = 14;
      }

      String wrapped = wrapText(text, left, 162);
      if(!exactSpacing) {
         // Without exactSpacing the line step grows by a third, for example 9 becomes 12.
         lineHeight = lineHeight * 4 / 3;
      }

      if(wrapped == null) {
         return 0;
      }

      int length = wrapped.length();
      int start = 0;
      int lines = 0;
      int dashLines = 0;
      while(start < length) {
         // Lines are split at spaces (32) when splitOnSpace is set and at '^' (94) otherwise.
         int end = wrapped.indexOf(splitOnSpace?32:94, start);
         if(end == -1) {
            end = length;
         }

         // Lines above or below the screen are skipped but still counted, so the result is the
         // full line count.
         if(y > 0 && y < 220) {
            String line = wrapped.substring(start, end);
            if(currentScreen == 119 || currentScreen == 113 || currentScreen == -1) {
               // On long texts, the second '-' line seen has the application property named by
               // label 493 added to its end.
               if(dashLines == 1 && wrapped.length() > 300 && line != null && !line.equals("") && line.trim().charAt(0) == '-') {
                  line = line + " " + ((MIDlet) MainMidlet.midlet).getAppProperty(labelStrings[493]);
               }

               // lines starting with '-' are highlighted
               graphics.setColor(16777215);
               if(line.length() != 0 && line.charAt(0) == '-') {
                  graphics.setColor(16776960);
                  line = line.substring(1, line.length());
               }
            }

            if(currentScreen != 119 && currentScreen != 121 && currentScreen != 113 && currentScreen != -1) {
               int lineFont = 2;
               if((!saveMode || !viewMode) && currentScreen == 113) {
                  lineFont = 1;
               }

               if(maxLines == -1) {
                  drawText(graphics, line, x, y, lineFont, anchor, style);
               } else if(y >= labelY && y <= labelY + lineHeight * (maxLines - 1)) {
                  drawText(graphics, line, x, y, lineFont, anchor, style);
               }
            } else if(y >= 56 && y <= 164 - charWidthBase[2] * 2) {
               if(currentScreen != 119 && currentScreen != 113) {
                  if(currentScreen == -1) {
                     drawText(graphics, line, x, y, 2, 1, 5);
                  } else {
                     drawText(graphics, line, x, y, 2, 1, 5);
                  }
               } else {
                  drawText(graphics, line, x, y, 2, 2, 5);
               }
            }
         }

         // dashLines counts '-' lines after the check above, so the line that check tests is
         // counted once it has passed.
         if(currentScreen == 119 || currentScreen == 121 || currentScreen == 113 || currentScreen == -1) {
            String line = wrapped.substring(start, end);
            if(line != null && !line.equals("") && line.trim().charAt(0) == '-') {
               ++dashLines;
            }
         }

         y += lineHeight;
         start = end + 1;
         ++lines;
      }

      return lines;
   }

   private static void drawSidePanel() {
      if(animFrame2 == 0) {
         return;
      }

      graphics.setClip(0, 0, 176, 220);
      // The first run draws the full-screen version with the sprite and a larger bar; later calls
      // draw a small box, filling the background only when needsRedraw is set.
      if(firstRun) {
         fillBackground(0);
         if(activeSprite != null) {
            activeSprite.sheet.drawFrame(graphics, 88, 110, false, false, activeSprite.frameIndex, 0);
         }

         drawProgressBar(58, 165, 60, animFrame2 + 43, 73);
      } else {
         if(needsRedraw) {
            fillBackground(29238);
            needsRedraw = false;
         }

         drawOutline(19, 99, 138, 42, 4, 7104883);
         fillRoundRect(19, 99, 138, 42, 4, 13816534, true);
         drawText(graphics, labelStrings[319], 88, 114, 2, 18, 5);
         if(animFrame2 != 0) {
            drawProgressBar(48, 128, 80, animFrame2, 30);
         }
      }
   }

   static String wrapText(String text, int x, int maxX) {
      // The text is wrapped only if its widest line, starting at x, would pass maxX.
      if(x + measureText(text) > maxX) {
         text = insertBreaks(text, maxX - x);
      }

      return text;
   }

   // width of the widest '^'-separated line
   static int measureText(String text) {
      int pos = 0;
      int lineStart = 0;
      int widest = 0;
      // Without any '^', the width of the whole string is returned.
      if(text.indexOf(94) == -1) {
         return textWidth(text, 2);
      }

      for(; pos < text.length(); ++pos) {
         // The last character closes the final part and is included in that part's substring.
         // For "ab^cd" the parts measured are "ab" and "cd".
         if(text.charAt(pos) == '^' || pos == text.length() - 1) {
            int partEnd = text.charAt(pos) == '^' ? pos : pos + 1;
            String part = "";
            if(lineStart < partEnd) {
               part = text.substring(lineStart, partEnd);
            }

            int partWidth = textWidth(part, 2);
            if(widest < partWidth) {
               widest = partWidth;
            }

            lineStart = pos + 1;
         }
      }

      return widest;
   }

   static String insertBreaks(String text, int maxWidth) {
      int start = 0;
      int end = 1;
      String result = "";
      // replace single '^' breaks by spaces before re-wrapping
      int pos = 0;
      while(pos < text.length()) {
         // Only a '^' that is neither doubled nor at either end is removed, so "^^" stays as a
         // hard break; "ab^cd" becomes "ab cd" and "ab ^cd" becomes "ab cd".
         if(pos != 0 && pos != text.length() - 1 && text.charAt(pos - 1) != '^' && text.charAt(pos) == '^' && text.charAt(pos + 1) != '^') {
            String before = text.substring(0, pos);
            String after = text.substring(pos + 1, text.length());
            String gap = "";
            if(text.charAt(pos - 1) != ' ' && text.charAt(pos + 1) != ' ') {
               gap = " ";
               // pos moves past the inserted space; without a gap pos stays put so the character
               // moved into place is checked next.
               ++pos;
            }

            text = before + gap + after;
            continue;
         }

         ++pos;
      }

      do {
         // The chunk grows one character at a time while it fits in maxWidth and no '^' is
         // reached.
         if(textWidth(text.substring(start, end), 2) < maxWidth && text.charAt(end) != '^') {
            ++end;
         } else {
            if(text.charAt(end) != '^') {
               // When the chunk is too wide, end moves back to the last space in it; a chunk with
               // no space is cut in the middle of a word.
               if(text.charAt(end) == ' ' && text.substring(start, end).indexOf(32) != -1) {
                  --end;
               }

               while(end >= 0 && text.charAt(end) != ' ' && text.substring(start, end).indexOf(32) != -1) {
                  --end;
               }
            }

            // Each chunk is ended with '^', which the line splitter and measureText treat as the
            // line separator. start skips a space or '^' at the cut, and keeps any other character.
            result = result + text.substring(start, end) + "^";
            start = text.charAt(end) == ' ' || text.charAt(end) == '^' ? end + 1 : end;
            end = start + 1;
         }
      } while(end < text.length());

      int length = text.length();
      return result + text.substring(start, length);
   }

   private static void drawStatusPanel() {
      if(animFrame2 == 0) {
         return;
      }

      fillBackground(5133);
      drawOutline(14, 32, 146, 138, 4, 7104883);
      fillRoundRect(14, 32, 146, 138, 4, 13816534, true);
      Sprite.overlay.sheet.drawPart(graphics, 31, 0, 33, 42, 0, 0);
      drawText(graphics, labelStrings[252], 88, 42 + charWidthBase[1] / 2 - 2, 1, 2, 1);
      int tip = keyBuffer[0];
      // Tip text is chosen from entry 320 plus the tip index and wrapped to 138 pixels.
      String tipText = insertBreaks(labelStrings[320 + tip], 138);
      // The text is centered in a space of six lines at 10 pixels each; three lines start at y
      // 110.
      drawTextLines(tipText, 88, 80 + (6 - countLines(tipText)) * 10, 9, 1, 2, 5, -1);
      if(difficulty3 >= 1 || screenState != 10) {
         if(gameMode == 2) {
            drawText(graphics, labelStrings[112], 88, 152, 2, 2, 5);
         } else if(gameMode == 6) {
            drawText(graphics, labelStrings[110 + Match.resultType], 88, 152, 2, 2, 5);
         } else if(animFrame2 < 7) {
            if(playerNames[0] != null) {
               drawText(graphics, playerNames[0] + " " + labelStrings[430] + " " + playerNames[1], 88, 152, 2, 2, 5);
            }
         } else if((animFrame2 - 7) / 3 < 11) {
            drawText(graphics, cardNames[0][(animFrame2 - 7) / 3], 88, 152, 2, 2, 5);
         }
      }

      drawProgressBar(48, 163, 80, animFrame2, 38);
      if(mapLayers != null && tip < mapLayers.length && mapLayers[tip] != null) {
         // Layers are drawn only when the tip text uses four lines or fewer.
         if(countLines(tipText) <= 4) {
            for(int i = 0; i < mapLayers[tip].length; ++i) {
               // Each layer entry gives the sheet in byte 0, x in byte 3, y from the short at
               // offset 4 less 41, the frame from the short at offset 1, a horizontal flip when
               // byte 6 is 1, and byte 7 as the last drawFrame argument.
               SpriteSheet.sheets[mapLayers[tip][i][0]].drawFrame(graphics, mapLayers[tip][i][3] * 176 / 176, (readShort(mapLayers[tip][i], 4) - 5) * 220 / 220 + 2 - 38, mapLayers[tip][i][6] == 1, false, readShort(mapLayers[tip][i], 1), mapLayers[tip][i][7]);
            }
         }
      }
   }
}
