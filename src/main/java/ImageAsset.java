import javax.microedition.lcdui.Image;

/** An image of the game data with its size. */
public final class ImageAsset {
    public short width;

    public short height;

    public Image image;
}
