/*
 * Starts the program by creating one Game bound to this MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private Game game;

    public Main() {
    }

    public void startApp() {
        // startApp may run again after a pause, so only one Game is ever made.
        if (game == null) {
            game = new Game(this);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
