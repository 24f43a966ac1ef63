import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMIDlet extends MIDlet {
    protected final void startApp() {
        // GameScene reads the screen size and its level data when it loads, so the canvas comes
        // first, then the saved progress, then the scene.
        GameCanvas canvas = new GameCanvas(this);
        GameUtil.canvas = canvas;
        Fonts.cheatsEnabled = "true".equals(getAppProperty("Cheats"));
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            GameUtil.currentLevel = input.readInt();
            GameScene.readBestTimes(input);
            store.closeRecordStore();
        } catch (Exception e) {
            // No record yet: a first run.
            GameScene.initBestTimes();
        }

        canvas.scene = new GameScene();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
