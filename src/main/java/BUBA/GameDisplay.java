package BUBA;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

/**
 * Starts the game loop as the current screen and returns control to the launcher when destroyed.
 */
public final class GameDisplay
{
    public static GloftGLMH midlet = null;
    public static Display display = null;
    public static GameThread gameLoop = null;
    
    public static GameDisplay instance = null;
    
    public GameDisplay(GloftGLMH midlet)
    {
        GameDisplay.midlet = midlet;
        display = Display.getDisplay(GameDisplay.midlet);
        instance = this;
        gameLoop = new GameThread();
    }
    
    public void start()
    {
        if(display == null)
            display = Display.getDisplay(midlet);
        
        if(gameLoop == null)
            gameLoop = new GameThread();
        
        // Setting the shown canvas current again makes the host hide it after showing it.
        if(display.getCurrent() != gameLoop)
            display.setCurrent(gameLoop);
        // The loop thread is made on the first start only; a paused loop goes on on its own thread.
        if(gameLoop.gameThread == null)
        {
            gameLoop.gameThread = new Thread(gameLoop);
            gameLoop.gameThread.start();
        }
        gameLoop.running = false;
        gameLoop.handleStateEvent(GameThread.cameraY, 7);
    }
    
    public void pause()
    {
        gameLoop.running = true;
        gameLoop.handleStateEvent(GameThread.cameraY, 6);
    }
    
    public void destroy(boolean b)
    {
        instance = null;
        gameLoop = null;
        display = null;
        
        // Mode 2 makes restoreState rebuild the launcher canvas instead of quitting.
        GloftGLMH.mode = 2;
        midlet.restoreState();
        midlet = null;
        
        System.gc();
    }
}
