package BBRK;

import ASP3.SplashScreen;

import SellaNia.GloftGLMH;

/**
 * Stand-in for the BBRK module, whose game is not part of this program: ASP3's stand-in screen
 * under this module's name.
 */
public final class MenuScreen extends SplashScreen
{
    public MenuScreen(GloftGLMH midlet)
    {
        super(midlet, "BBRK");
    }
}
