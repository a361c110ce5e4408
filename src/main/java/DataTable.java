/** A table of the game data, read by readValue kind 6. */
public final class DataTable {
    public void read(Node node) {
        throw new IllegalStateException("unwritten");
    }
}
