/*
 * Static state and helpers shared by the game: the canvas that gives the screen size, the level
 * reached, a pause flag, random numbers, resource loading, text drawing and lookup, and saving
 * progress. canvas must be set before getScreenWidth or getScreenHeight is called. saveProgress
 * writes currentLevel and then GameScene's best times, the order in which GameMIDlet reads them
 * back at start.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    // The full-screen canvas, set by the MIDlet before GameScene loads.
    public static Canvas canvas;
    public static int currentLevel = 1;
    public static boolean pauseRequested;
    private static final Random randomSource = new Random();
    /**
     * Loaded when the class initialises, with flags 0, so it is neither mirrored nor recoloured.
     */
    public static final Sprite panel = Sprite.load("/panel.hex", 0);

    public static final int getScreenWidth() {
        return canvas.getWidth();
    }

    public static final int getScreenHeight() {
        return canvas.getHeight();
    }

    // Resources are stored as they are, so decode is never needed.
    public static final byte[] loadBytes(String path, boolean decode) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            InputStream input = GameUtil.class.getResourceAsStream(path);
            byte[] buffer = new byte[1024];
            // Copies the resource 1024 bytes at a time until read returns -1 at its end.
            for (int count = input.read(buffer); count > 0; count = input.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
            input.close();
        } catch (IOException e) {
        }

        return bytes.toByteArray();
    }

    // x == 10000 centres the text on the screen. A null graphics only measures.
    public static final int drawText(Graphics graphics, String text, int x, int y) {
        Font font = Font.getDefaultFont();
        int width = font.stringWidth(text);
        if (graphics != null) {
            graphics.setFont(font);
            graphics.setColor(0xFFFFFF);
            // The shift binds after the subtraction, so the centred x is (screen width - text
            // width) / 2: for 240 and 100 it is 140 >> 1 = 70.
            graphics.drawString(text, x == 10000 ? getScreenWidth() - width >> 1 : x, y, Graphics.TOP | Graphics.LEFT);
        }

        return width;
    }

    public static final int random(int bound) {
        return randomSource.nextInt(bound);
    }

    // /text.txt holds one text per line, the line number being its id.
    public static final String getText(int id) {
        String texts = new String(loadBytes("/text.txt", false));
        int start = 0;
        // Moves past id newlines, so for id 2 start lands just after the second '\n'.
        for (int i = 0; i < id; i++) {
            start = texts.indexOf('\n', start) + 1;
        }

        int end = texts.indexOf('\n', start);
        // The last line may have no newline, so then the text runs to the end of the string.
        return texts.substring(start, end < 0 ? texts.length() : end);
    }

    // Record 1 of the "progress" store holds the level reached, then the best times.
    public static final void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(currentLevel);
            GameScene.writeBestTimes(output);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // In an empty store addRecord creates record 1; after that, record 1 is overwritten in
            // place.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
