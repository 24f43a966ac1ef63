import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite resource is a frame count byte, then each frame as a 2-byte length and that many bytes
 * of PNG. Flag 32 mirrors the frames. Flag 4096 recolours them: each colour channel is scaled by
 * loadMode / 128 (loadMode read as unsigned) and loadOffset is added.
 */
public final class Sprite {
    public static int loadMode;
    public static int loadOffset;

    public Image[] frames;
    public int width;
    public int height;

    // Level pictures are /picture1.hex to /picture<Clock.pictureCount>.hex.
    public Sprite(int flags, int pictureIndex) {
        this("/picture" + pictureIndex + ".hex", flags);
    }

    private Sprite(String path, int flags) {
        byte[] data = GameUtil.loadBytes(path, false);
        frames = new Image[data[0] & 255];
        int offset = 1;
        for (int i = 0; i < frames.length; i++) {
            int length = (data[offset] & 255) << 8 | data[offset + 1] & 255;
            frames[i] = convert(Image.createImage(data, offset + 2, length), flags);
            offset += 2 + length;
        }

        width = frames[0].getWidth();
        height = frames[0].getHeight();
    }

    public static final Sprite load(String path, int flags) {
        return new Sprite(path, flags);
    }

    public static final Sprite loadPicture(int pictureIndex, int flags) {
        return new Sprite(flags, pictureIndex);
    }

    public final void draw(Graphics graphics, int frame, int x, int y) {
        graphics.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static final Image convert(Image image, int flags) {
        int width = image.getWidth();
        int height = image.getHeight();
        if ((flags & 32) != 0) {
            image = Image.createImage(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
        }

        if ((flags & 4096) == 0) {
            return image;
        }

        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            pixels[i] = pixel & 0xFF000000 | shade(pixel >> 16) << 16 | shade(pixel >> 8) << 8 | shade(pixel);
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    private static final int shade(int channel) {
        return Math.max(0, Math.min(255, ((channel & 255) * (loadMode & 255) >> 7) + loadOffset));
    }
}
