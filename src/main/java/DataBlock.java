/** A block of the game data, read by readValue kind 2. */
public final class DataBlock {
    public void read(Node node) {
        throw new IllegalStateException("unwritten");
    }
}
