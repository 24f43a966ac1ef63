/*
 * Passes paint and key events from the host to the current GameScene, giving it both the key code
 * and its game action, and flags a pause when the canvas is hidden. On its own thread it repaints,
 * waits for the paint, then sleeps the Clock delay, until the scene's result is 3, when it ends
 * the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The full-screen canvas and the loop that repaints it until the scene quits.
public final class GameCanvas extends Canvas implements Runnable {
    public final MIDlet midlet;
    public GameScene scene;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    protected final void paint(Graphics graphics) {
        scene.paint(graphics);
    }

    protected final void keyPressed(int keyCode) {
        scene.handleKey(keyCode, getGameAction(keyCode));
    }

    protected final void keyReleased(int keyCode) {
        scene.releaseKey(keyCode, getGameAction(keyCode));
    }

    protected final void hideNotify() {
        GameUtil.pauseRequested = true;
    }

    public final void run() {
        while (scene.getResult() != 3) {
            repaint();
            // serviceRepaints blocks until paint has run, so each frame is drawn before the sleep
            // starts.
            serviceRepaints();
            try {
                Thread.sleep(Clock.getDelay());
            } catch (InterruptedException e) {
            }
        }

        midlet.notifyDestroyed();
    }
}
