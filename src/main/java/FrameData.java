/**
 * A sprite sheet: eight shorts a frame (source x, y, width, height, offset x, y, flipped offset
 * x, y) and the image they cut from.
 */
public final class FrameData {
    /**
     * Eight entries a frame, so frame i starts at index 8 * i.
     */
    public short[] frames;

    public ImageAsset image;
}
