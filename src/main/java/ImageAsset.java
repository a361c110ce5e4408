/*
 * Holds one decoded image of the game data and its size; read takes the nested PNG and then the
 * palette value, in that order, and hands both to CityLogic.loadImageInto, which fills this asset.
 */
import javax.microedition.lcdui.Image;

/** An image of the game data with its size (readValue kind 2). */
public final class ImageAsset {
    public short width;

    public short height;

    public Image image;

    public void read(Node node) {
        // An image: the PNG bytes (kind 23) and its palette (kind 3), both nested values, so
        // images can share one PNG with different palettes. The PNG must have its PLTE chunk
        // right after IHDR with as many entries as the palette; loadImageInto overwrites it.
        byte[] png = (byte[]) CityLogic.readValue((byte) 23, false, false, node);
        byte[] palette = (byte[]) CityLogic.readValue((byte) 3, false, false, node);
        CityLogic.loadImageInto(png, palette, this);
    }
}
