/**
 * A city block record. Nodes keep a pool of 500 of them in slot 1; the state word is a node whose
 * int slot 0 holds the bit flags (bits 24-28) and the byte fields.
 */
public final class Task {
    public Node state;

    public Node occupant;

    public Node zone;

    public Node ready;

    public int level;

    public int counter;

    public int progress;

    public Task() {
        // Each record gets its own state node, Node(6), at construction; the other node fields
        // start null and the ints 0.
        state = new Node(6);
    }
}
