/*
 * Keeps app-wide references in static fields. The constructor stores the midlet, itself and the
 * midlet's Display. show creates and starts one GameCanvas on first use, then makes it current and
 * unpauses it. pause sets GameCanvas.paused, and exit clears the references, sets GloftGLMH.mode
 * to 2 and calls restoreState before dropping the midlet.
 */
package PIRA;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

public class AppController {
  public static long checksum = 1834839927;
  public static AppController instance = null;
  public static GameCanvas currentScreen = null;
  public static Display display = null;
  public static GloftGLMH midlet = null;

  public AppController(GloftGLMH midlet) {
    AppController.midlet = midlet;
    AppController.instance = this;
    AppController.display = Display.getDisplay(midlet);
  }

  public void show() {
    if (AppController.currentScreen == null) {
      AppController.currentScreen = new GameCanvas();
      AppController.currentScreen.startThread();
    }
    AppController.display.setCurrent(AppController.currentScreen);
    GameCanvas.paused = false;
  }

  public void pause() {
    GameCanvas.paused = true;
  }

  public void exit(boolean b) {
    instance = null;
    currentScreen = null;
    display = null;
    GloftGLMH.mode = 2;
    AppController.midlet.restoreState();
    AppController.midlet = null;
    System.gc();
  }
}
