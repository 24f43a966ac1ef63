/**
 * Holds the level picture count and the frame delay that the canvas loop sleeps between frames.
 */
public final class Clock {
    // Level pictures /picture1.hex to /picture3.hex
    public static final int pictureCount = 3;
    private static int delay = 200;

    public static final void setDelay(int milliseconds) {
        delay = milliseconds;
    }

    public static final int getDelay() {
        return delay;
    }
}
