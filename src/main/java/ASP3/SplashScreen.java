package ASP3;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the ASP3 module, whose game is not part of this program: a screen that shows the
 * module's name and hands back to the launcher on any key, as BUBA.GameDisplay does on its exit.
 * BBRK.MenuScreen is the same stand-in under that module's name.
 */
public class SplashScreen extends Canvas
{
    public static GloftGLMH midlet = null;
    
    String name;
    
    public SplashScreen(GloftGLMH midlet)
    {
        this(midlet, "ASP3");
    }
    
    protected SplashScreen(GloftGLMH midlet, String name)
    {
        SplashScreen.midlet = midlet;
        this.name = name;
        setFullScreenMode(true);
    }
    
    public void start()
    {
        Display.getDisplay(midlet).setCurrent(this);
    }
    
    public void pause()
    {
    }
    
    public void destroy(boolean b)
    {
        GloftGLMH.mode = 2;
        midlet.restoreState();
        midlet = null;
    }
    
    protected void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawString(name, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.BASELINE);
    }
    
    protected void keyPressed(int keyCode)
    {
        if(midlet != null)
            destroy(true);
    }
}
