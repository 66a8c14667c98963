/*
 * Starts the game: startApp creates the canvas and restores the sound and key settings before
 * showing it, then installs the first scene. destroyApp releases the MIDI player before notifying
 * the platform.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Idol extends MIDlet {
    private GameCanvas canvas;

    static {
        long seed = System.currentTimeMillis();
        System.out.println(seed);
        new Random(seed);
    }
    
    public final void startApp() {
        canvas = new GameCanvas(this);
        canvas.loadSoundSetting();
        canvas.loadKeyCodes();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.setScene(new GameScreen(canvas));
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        canvas.releasePlayer();
        notifyDestroyed();
    }
}
