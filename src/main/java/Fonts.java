import javax.microedition.lcdui.Font;

public final class Fonts {
    // GameUtil.drawText draws with the system's default font.
    public static final int height = Font.getDefaultFont().getHeight();
    public static final int spacing = 2;
    public static boolean cheatsEnabled;
}
