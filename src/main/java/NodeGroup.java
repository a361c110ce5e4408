/*
 * A bare holder for a Vector of registered nodes, created empty and never replaced.
 */
import java.util.Vector;

/** A group that nodes are registered in (objects 6 and 9 of a group table). */
public final class NodeGroup {
    public final Vector nodes = new Vector();
}
