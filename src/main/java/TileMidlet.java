import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. It shows the PuzzleCanvas and starts the canvas's game loop on its
 * gameThread; everything else happens in the canvas.
 */
public class TileMidlet extends MIDlet {

    private PuzzleCanvas canvas;

    protected void startApp() {
        // startApp comes again after the phone resumes a paused MIDlet; the game keeps running.
        if (canvas == null) {
            canvas = new PuzzleCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.gameThread = new Thread(canvas);
            canvas.gameThread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
