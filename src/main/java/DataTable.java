/** A table of the game data, read by readValue kind 6. */
public final class DataTable {
    public Object[] values;

    public void read(Node node) {
        // A table of values: an int count, then that many values, each with its kind byte.
        values = new Object[NodeRewriter.readInt(node)];
        for (int i = 0; i < values.length; i++) {
            // Kind -1 makes readValue take each entry's kind from the stream; a count of 0 leaves
            // an empty array.
            values[i] = CityLogic.readValue((byte) -1, true, false, node);
        }
    }
}
