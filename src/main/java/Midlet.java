import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet
extends MIDlet
{
    protected Display display;
    private GameScreen                  game;
    private Alert                       errorAlert;


    public final void destroyApp(
            boolean unconditional)
    {
        notifyDestroyed();
    }


    protected final void startGame()
    {
        try
        {
            // The old screen reference is dropped before building a new one, so a restart does not
            // hold two screens at once.
            game = null;
            game = new GameScreen(this);
            game.startGame();
            display.setCurrent(game);
        }
        catch (Exception e)
        {
            System.out.println(e);
            // Any failure during setup is printed and shown as the error alert's text.
            showError(e.toString());
        }
    }


    public final void pauseApp() {}


    protected final void showError(String message)
    {
        // The alert replaces whatever screen the display had, and stays until it is dismissed.
        errorAlert = new Alert(
                "Midlet ERROR",
                message,
                null,
                null);
        errorAlert.setTimeout(
                Alert.FOREVER);
        errorAlert.setType(
                AlertType.ERROR);
        display.setCurrent(errorAlert);
    }


    public final void startApp()
    {
         // The display must be fetched before startGame, which sets the current screen on it.
         display = Display.getDisplay(this);
         startGame();
    }

}
