/*
 * Serves as the MIDlet entry point: it picks a two-letter language code, creates a 176 by 220
 * off-screen image and a GameCanvas, then forwards the platform's start, pause and destroy calls.
 * Each call goes to the first present of the canvas or the four screen modules, checked in a fixed
 * order with the canvas first. Each start method drops the canvas before creating and starting one
 * screen module. When a module ends, restoreState clears every module reference and either
 * rebuilds the canvas in a state chosen by the static mode or ends the application.
 */
package SellaNia;

import BBRK.MenuScreen;

import BUBA.GameDisplay;

import PIRA.AppController;

import ASP3.SplashScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GloftGLMH extends MIDlet
{
    public static int timeout = 60000;
    
    public static GloftGLMH instance;
    public static boolean ready;
    
    public GameCanvas gameCore;
    
    public Image buffer = null;
    public Graphics bufferGraphics = null;
    
    public static final String[] moduleNames =
    {
        "ASP3", // SplashScreen
        "BBRK", // MenuScreen
        "BUBA", // GameDisplay
        "PIRA" // AppController
    };
    
    public static final int[] moduleIds =
    {
        0, // SplashScreen
        1, // MenuScreen
        2, // GameDisplay
        3 // AppController
    };
    
    public static final String[] supportedLanguages =
    {
        "SP"
    };
    
    int[] moduleIndex = new int[4];
    
    public SplashScreen splash = null;
    public MenuScreen menu = null;
    public GameDisplay gameDisplay = null;
    public AppController options = null;
    
    public static int mode = 0;
    public static String language = null;
    public static int languageIndex = 0;
    
    public GloftGLMH()
    {
        // Builds the inverse of moduleIds; because the ids run 0 to 3 in order, each entry maps to
        // itself.
        for(int i = 0; i < 4; ++i)
            moduleIndex[moduleIds[i]] = i;
        
        mode = 0;
        languageIndex = -1;
        
        // The JAD Language property is tried first, then the device locale; only their first two
        // characters are compared, ignoring case, so a value beginning with "sp" selects index 0.
        if(getAppProperty("Language") != null && getAppProperty("Language").length() > 1)
            for(int i = 0; i < supportedLanguages.length; ++i)
                if(getAppProperty("Language").substring(0, 2).toLowerCase().equals(supportedLanguages[i].toLowerCase()))
                {
                    languageIndex = i;
                    language = supportedLanguages[i];
                    break;
                }
        
        if(languageIndex == -1 && System.getProperty("microedition.locale") != null && System.getProperty("microedition.locale").length() > 1)
            for(int i = 0; i < supportedLanguages.length; ++i)
                if(System.getProperty("microedition.locale").substring(0, 2).toLowerCase().equals(supportedLanguages[i].toLowerCase()))
                {
                    languageIndex = i;
                    language = supportedLanguages[i];
                    break;
                }
                
        // With no match from either source, the first supported language is used.
        if(languageIndex == -1)
        {
            languageIndex = 0;
            language = supportedLanguages[0];
        }
        
        instance = this;
        createBuffer();
        gameCore = new GameCanvas(this);
    }
    
    public void startSplash()
    {
        disposeGame();
        splash = new SplashScreen(this);
        splash.start();
    }
    
    public void startMenu()
    {
        disposeGame();
        menu = new MenuScreen(this);
        menu.start();
    }
    
    public void startDisplay()
    {
        disposeGame();
        gameDisplay = new GameDisplay(this);
        gameDisplay.start();
    }
    
    public void startOptions()
    {
        disposeGame();
        options = new AppController(this);
        options.show();
    }
    
    public void startApp()
    {
        try
        {
            // Only the first non-null reference receives the call, so the canvas takes precedence
            // over any screen still set.
            if(gameCore != null)
                gameCore.restoreDisplay();
            else if(splash != null)
                splash.start();
            else if(menu != null)
                menu.start();
            else if(gameDisplay != null)
                gameDisplay.start();
            else if(options != null)
                options.show();
        }
        catch(Exception e)
        {
            System.out.println("Exception " + e + " in startApp");
        }
    }
    
    public void pauseApp()
    {
        try
        {
            if(gameCore != null)
                gameCore.pause();
            else if(splash != null)
                splash.pause();
            else if(menu != null)
                menu.pause();
            else if(gameDisplay != null)
                gameDisplay.pause();
            else if(options != null)
                options.pause();
        }
        catch(Exception e)
        {
            System.out.println("Exception " + e + " in pauseApp");
        }
    }
    
    public void destroyApp(boolean b)
    {
        try
        {
            if(gameCore != null)
            {
                quit();
            }
            else if(splash != null)
                splash.destroy(b);
            else if(menu != null)
                menu.destroy(b);
            else if(gameDisplay != null)
                gameDisplay.destroy(b);
            else if(options != null)
                options.exit(b);
        }
        catch(Exception e)
        {
            System.out.println("Exception " + e + " in destroyApp");
        }
    }
    
    public void restoreState()
    {
        // This local hides the static mode: it records which module was active, while the static
        // field decides what is rebuilt.
        int mode = -1;
        
        if(gameCore != null)
            mode = -1;
        else if(splash != null)
            mode = 0;
        else if(menu != null)
            mode = 1;
        else if(gameDisplay != null)
            mode = 2;
        else if(options != null)
            mode = 3;
        
        splash = null;
        menu = null;
        gameDisplay = null;
        options = null;
        System.gc();
        
        // GameDisplay.destroy sets the static mode to 2 before calling here; with the game display
        // as the active module, the canvas is rebuilt with selMenuEntry 2 and state 4. Any static
        // mode other than 2 or 3 ends the application.
        if(this.mode == 2)
        {
            gameCore = new GameCanvas(this);
            gameCore.selMenuEntry = mode;
            gameCore.state = 4;
        }
        else if(this.mode == 3)
        {
            gameCore = new GameCanvas(this);
            gameCore.selMenuEntry = mode;
            gameCore.state = 14;
        }
        else
            quit();
    }
    
    void disposeGame()
    {
        if(gameCore != null)
        {
            // Sets the canvas quit flag, then drops the reference so the next module starts
            // without it.
            gameCore.quit = true;
            gameCore = null;
        }
        
        System.gc();
    }
    
    void quit()
    {
        disposeGame();
        notifyDestroyed();
    }
    
    public Graphics getBufferGraphics()
    {
        return bufferGraphics;
    }
    
    public Image getBufferImage()
    {
        return buffer;
    }
    
    void openUpdateUrl(int index)
    {
        if(gameCore != null)
        {
            gameCore.shutdown();
            disposeGame();
        }
        
        String url = "";
        
        // An index below 4 names a module; for example, 2 reads the property
        // Full-Version-URL-BUBA, and any other index reads OPERATOR-URL.
        if(index < 4)
            url = getAppProperty("Full-Version-URL-" + moduleNames[index]);
        else
            url = getAppProperty("OPERATOR-URL");
        
        try
        {
            if(url != null)
                platformRequest(url);
        }
        catch(Exception e)
        {
            System.out.println("Exception " + e + " in cGame.Shop_Update");
        }
        
        // The application ends whether or not the request was made.
        notifyDestroyed();
    }
    
    void createBuffer()
    {
        try
        {
            // Fixed 176 by 220 image; a failure leaves buffer and bufferGraphics null.
            buffer = Image.createImage(176, 220);
            bufferGraphics = buffer.getGraphics();
        }
        catch(Exception e)
        {
            System.out.println("Exception " + e + " in GloftGLMH()");
        }
    }
}
