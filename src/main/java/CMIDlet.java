/*
 * Lifecycle entry point: the constructor stores itself and a new Game in static fields, then the
 * platform's start and pause calls are forwarded to that Game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet

        extends MIDlet

{

    static public CMIDlet midlet = null;

    static public Game appCore = null;

    public CMIDlet()

    {

        midlet = this;

        appCore = new Game();

    }

    public final void startApp()

    {

        appCore.resumeDisplay();

    }

    public final void pauseApp()

    {

        Game.suspendGame();

    }

    public final void destroyApp(boolean unconditional)

    {

        // Clearing the current screen comes before notifyDestroyed.
        Display.getDisplay(this).setCurrent(null);

        notifyDestroyed();

        appCore = null;

    }

}
