/**
 * A resource that the game data reads by kind: a font (kind 4), a glyph table (kind 0), a sound
 * clip (kind 3) or, for kind 1, the holder of an audio channel.
 */
public final class Layout {
    public int kind;

    public Layout charset;

    public FrameData metrics;

    public int lineSpacing;

    public short[] coords;

    public short[] table;

    public Node sound;

    public Layout linked;

    public Node owner;

    public Layout(int kind) {
        this.kind = kind;
        // Only kind 1 gets an owner node, Node(17), here; for other kinds the constructor leaves
        // owner null.
        if (kind == 1) {
            owner = new Node(17);
        }
    }
}
