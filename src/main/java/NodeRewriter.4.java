import java.util.Vector;

/**
 * Node cleanup routines.
 */
public final class NodeRewriter {

    /**
     * Releases what a node holds in its slots, depending on its opcode.
     * Nodes referenced from the slots are released recursively where needed.
     */
    public static void releaseNode(Node node) {
        // Each case ends with its own return, so no opcode falls into the next one's cleanup.
        switch (node.opcode) {
            case 1:
            case 35:
            case 40:
            case 178:
            case 236:
                // The node is unlinked from its parent before its slot 4 reference is dropped.
                unlinkNode(null, node);
                node.slots[4] = null;
                return;
            case 9:
                // When this flag is set the node is left exactly as it is, and no slot is touched.
                if (CityLogic.skipPairRelease) {
                    return;
                }
                // Unlike case 10, there is no null guard here. Slots 1 and 3 must both hold nodes
                // whenever the pair flag is off.
                releaseNode((Node) node.slots[1]);
                releaseNode((Node) node.slots[3]);
                return;
            case 10:
            case 36:
                // releaseNode reads node.opcode, so passing null throws NullPointerException.
                // Every recursive call on an optional slot needs this guard.
                if ((Node) node.slots[3] != null) {
                    releaseNode((Node) node.slots[3]);
                }
                if ((Node) node.slots[5] != null) {
                    releaseNode((Node) node.slots[5]);
                }
                node.slots[3] = null;
                node.slots[5] = null;
                node.slots[6] = null;
                return;
            case 12:
                if (CityLogic.skipLayoutRelease) {
                    return;
                }
                releaseLayout(node);
                return;
            case 14:
            case 144:
            case 214:
                if ((Node) node.slots[1] != null) {
                    // The footer of the current context is looked up right before each applyState
                    // call that uses it.
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[1], footer);
                    node.slots[2] = null;
                    node.slots[1] = null;
                }
                return;
            case 21:
                if (CityLogic.skipBufferRelease) {
                    return;
                }
                // Each byte of the slot 2 buffer is overwritten with 0x66 before the node is
                // dropped. The array object itself stays in slot 2.
                for (int iter = 0; iter < ((byte[]) node.slots[2]).length; iter++) {
                    ((byte[]) node.slots[2])[iter] = 0x66;
                }
                // The presence of slot 9 decides whether slot 8 goes through applyState. Both
                // slots are cleared together.
                if ((Node) node.slots[9] != null) {
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[8], footer);
                    node.slots[9] = null;
                    node.slots[8] = null;
                }
                node.slots[3] = null;
                return;
            case 31:
                // A registered node is removed from the vector in slot 3 of the registry and keeps
                // its slot 4. An unregistered node loses slot 4 instead. Depth ends at 0 either
                // way.
                if (isRegistered(node)) {
                    ((Vector) CityLogic.nodeRegistry.slots[3]).removeElement(node);
                    node.depth = 0;
                    return;
                }
                node.slots[4] = null;
                node.depth = 0;
                return;
            case 38:
                node.slots[13] = null;
                node.slots[15] = null;
                CityLogic.releaseContainer(node);
                return;
            case 41:
            case 142:
                CityLogic.releaseOverlay(node);
                return;
            case 44:
                node.slots[7] = null;
                CityLogic.releaseWidget(node);
                return;
            case 45:
            case 53:
            case 174:
            case 220:
                node.slots[7] = null;
                releaseControl(node);
                return;
            case 46:
                releaseSection(node);
                return;
            case 54:
            case 84:
                {
                    node.slots[0] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[1], footer);
                    node.slots[1] = null;
                    node.slots[2] = null;
                    return;
                }
            case 62:
                {
                    // Link and owner are reset through slots 26 and 15 before slot 15 is nulled.
                    // Moving the nulling first would hand setOwner a null instead of the owned
                    // node.
                    CityLogic.setLink(null, (Node) node.slots[26]);
                    setOwner(null, (Node) node.slots[15]);
                    node.slots[17] = null;
                    node.slots[20] = null;
                    node.slots[18] = null;
                    node.slots[23] = null;
                    node.slots[25] = null;
                    node.slots[15] = null;
                    node.slots[14] = null;
                    node.slots[21] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[16], footer);
                    node.slots[16] = null;
                    CityLogic.releaseContainer(node);
                    return;
                }
            case 65:
            case 94:
            case 147:
                CityLogic.setHandler((Listener) null, (Node) node.slots[2]);
                node.slots[3] = null;
                return;
            case 66:
                CityLogic.releaseOverlay(node);
                return;
            // Opcodes 68 and 110 release nothing and skip the generic release that unlisted
            // opcodes get.
            case 68:
            case 110:
                return;
            case 71:
                if ((Node) node.slots[0] != null) {
                    if (isAttached(node)) {
                        CityLogic.setEnabled(false, node);
                    }
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[0], footer);
                    node.slots[0] = null;
                }
                return;
            case 73:
                {
                    node.slots[1] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[2], footer);
                    node.slots[2] = null;
                    node.slots[3] = null;
                    return;
                }
            case 74:
                // Fixed bounds tie this case to array sizes. Slots 21 and 23 need at least 3
                // entries. Slots 27 and 19 need at least 9, slots 18, 24 and 17 at least 6. A
                // shorter array throws ArrayIndexOutOfBoundsException partway through, leaving the
                // node half cleared.
                for (int row = 0; row < 3; row++) {
                    ((Node[]) node.slots[21])[row] = null;
                }
                // Grid slots: 3x3 cells, 3x2 pairs and one entry per row
                for (int row = 0; row < 3; row++) {
                    // Cells are stored row-major with three per row, so row 2, column 1 maps to 3
                    // * 2 + 1 = 7. The highest index, row 2 column 2, is 8.
                    int cellBase = 3 * row;
                    for (int col = 0; col < 3; col++) {
                        Node[] cells = (Node[]) node.slots[27];
                        int index = cellBase + col;
                        cells[index] = null;
                        ((Node[]) node.slots[19])[index] = null;
                    }
                    // Pair and side arrays use two entries per row. Row 2, column 1 maps to 2 * 2
                    // + 1 = 5, the last index touched.
                    int pairBase = 2 * row;
                    for (int col = 0; col < 2; col++) {
                        ((Node[]) node.slots[18])[pairBase + col] = null;
                    }
                    int sideBase = 2 * row;
                    for (int col = 0; col < 2; col++) {
                        Node[] cells = (Node[]) node.slots[24];
                        int index = sideBase + col;
                        cells[index] = null;
                        ((Node[]) node.slots[17])[index] = null;
                    }
                    ((Node[]) node.slots[23])[row] = null;
                }
                node.slots[14] = null;
                node.slots[15] = null;
                node.slots[22] = null;
                node.slots[20] = null;
                node.slots[26] = null;
                node.slots[25] = null;
                CityLogic.releaseContainer(node);
                return;
            case 76:
                {
                    if (CityLogic.skipGridRelease) {
                        return;
                    }
                    // The count in slot 20 is reset only when it is above zero. The reference is
                    // dropped in both cases.
                    if (CityLogic.getSlotInt(1, (Node) node.slots[20]) > 0) {
                        setCount(0, (Node) node.slots[20]);
                    }
                    node.slots[20] = null;
                    CityLogic.setLink(null, (Node) node.slots[28]);
                    node.slots[28] = null;
                    node.slots[32] = null;
                    node.slots[34] = null;
                    node.slots[23] = null;
                    // Each of the first four rows of slot 17 is cleared, and then the outer array
                    // itself is dropped. Slot 17 must hold at least four rows when this runs.
                    for (int iter = 0; iter < 4; iter++) {
                        ((Node[][]) node.slots[17])[iter] = null;
                    }
                    // The outer array is replaced by null only after its rows have been cleared.
                    node.slots[17] = (Node[][]) null;
                    node.slots[33] = null;
                    node.slots[22] = null;
                    node.slots[13] = null;
                    // These loops take their bound from the array length. Slots 35, 16, 15 and 29
                    // must therefore hold arrays, possibly empty, rather than null.
                    for (int iter = 0; iter < ((Node[]) node.slots[35]).length; iter++) {
                        ((Node[]) node.slots[35])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[16]).length; iter++) {
                        ((Node[]) node.slots[16])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[15]).length; iter++) {
                        ((Node[]) node.slots[15])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[29]).length; iter++) {
                        ((Node[]) node.slots[29])[iter] = null;
                    }
                    node.slots[24] = null;
                    node.slots[25] = null;
                    node.slots[26] = null;
                    if ((Node) node.slots[30] != null) {
                        clearSlots((Node) node.slots[30]);
                        node.slots[30] = null;
                    }
                    node.slots[36] = null;
                    node.slots[31] = null;
                    if ((Node) node.slots[12] != null) {
                        CityLogic.setHandler((Listener) null, (Node) node.slots[12]);
                        node.slots[12] = null;
                    }
                    node.slots[14] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[18], footer);
                    node.slots[19] = null;
                    node.slots[18] = null;
                    CityLogic.releaseContainer(node);
                    return;
                }
            case 78:
                {
                    if ((Node) node.slots[1] != null) {
                        releaseNode((Node) node.slots[1]);
                        node.slots[1] = null;
                    }
                    node.slots[0] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[2], footer);
                    node.slots[2] = null;
                    return;
                }
            case 79:
                {
                    node.slots[7] = null;
                    for (int iter = 0; iter < ((Node[]) node.slots[10]).length; iter++) {
                        ((Node[]) node.slots[10])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[16]).length; iter++) {
                        ((Node[]) node.slots[16])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[9]).length; iter++) {
                        ((Node[]) node.slots[9])[iter] = null;
                    }
                    node.slots[8] = null;
                    node.slots[15] = null;
                    if ((Node) node.slots[18] != null) {
                        // resetSlot runs while slot 18 is still set. The saved node then has slot
                        // 1 cleared and int 0 set to -1 before clearSlots empties it.
                        resetSlot(node);
                        Node saved = (Node) node.slots[18];
                        saved.slots[1] = null;
                        CityLogic.setInt(0, -1, saved);
                        clearSlots((Node) node.slots[18]);
                        node.slots[18] = null;
                    }
                    node.slots[17] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[14], footer);
                    node.slots[14] = null;
                    for (int iter = 0; iter < ((Node[]) node.slots[11]).length; iter++) {
                        ((Node[]) node.slots[11])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[12]).length; iter++) {
                        ((Node[]) node.slots[12])[iter] = null;
                    }
                    for (int iter = 0; iter < ((Node[]) node.slots[13]).length; iter++) {
                        ((Node[]) node.slots[13])[iter] = null;
                    }
                    // Slot 20 is emptied through clearSlots before its reference is dropped, as is
                    // done for slot 18 above.
                    if ((Node) node.slots[20] != null) {
                        clearSlots((Node) node.slots[20]);
                        node.slots[20] = null;
                    }
                    node.slots[19] = null;
                    return;
                }
            case 80:
                {
                    if (CityLogic.skipSessionRelease) {
                        return;
                    }
                    // For the child in slot 14 the order is fixed. Visibility is switched off
                    // first, then the child is attached to root, then released, then unlinked.
                    // Slot 14 itself is left set.
                    if ((Node) node.slots[14] != null) {
                        if (isShown((Node) node.slots[14]) && CityLogic.isVisible((Node) node.slots[15])) {
                            // Hiding happens only when the child is shown and slot 15 is visible.
                            setVisible(false, node);
                        }
                        CityLogic.attachToRoot((Node) node.slots[14]);
                        releaseNode((Node) node.slots[14]);
                        unlinkNode(null, (Node) node.slots[14]);
                    }
                    CityLogic.releaseChildren(node);
                    releaseExtras(node);
                    if ((Node) node.slots[19] != null) {
                        detachChild((Node) node.slots[19], node);
                        CityLogic.disposeResource((Node) node.slots[19]);
                        node.slots[19] = null;
                    }
                    CityLogic.setSelected(false, node);
                    CityLogic.disposeResource((Node) node.slots[17]);
                    if ((Node) node.slots[16] != null) {
                        detachChild((Node) node.slots[16], node);
                        node.slots[16] = null;
                    }
                    releaseBindings(node);
                    CityLogic.disposeResource((Node) node.slots[12]);
                    node.slots[20] = null;
                    // The extra node of the current context is finished first. The resource in its
                    // slot 1 is released afterwards.
                    Node actor = CityLogic.getExtra(getCurrentContext());
                    finishFrame(actor);
                    CityLogic.releaseResource((Node) actor.slots[1]);
                    node.slots[7] = null;
                    CityLogic.releaseWidget(node);
                    return;
                }
            case 82:
                {
                    node.slots[14] = null;
                    node.slots[11] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[10], footer);
                    CityLogic.releaseGeneric(node);
                    return;
                }
            case 87:
                releaseControl(node);
                return;
            case 90:
                {
                    if ((Node) node.slots[1] != null) {
                        clearSlots((Node) node.slots[1]);
                        node.slots[1] = null;
                    }
                    if ((Node) node.slots[2] != null) {
                        unlinkNode(null, (Node) node.slots[2]);
                    }
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[0], footer);
                    node.slots[0] = null;
                    return;
                }
            case 92:
                {
                    for (int iter = 0; iter < ((Node[]) node.slots[1]).length; iter++) {
                        ((Node[]) node.slots[1])[iter] = null;
                    }
                    node.slots[0] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[2], footer);
                    node.slots[3] = null;
                    node.slots[2] = null;
                    return;
                }
            case 93:
            case 96:
            case 215:
                CityLogic.releaseWidget(node);
                // The context parameter is set only after the widget has been released.
                CityLogic.setParam(25, 6, getCurrentContext());
                return;
            case 97:
                {
                    releaseNode((Node) node.slots[6]);
                    releaseNode((Node) node.slots[12]);
                    releaseNode((Node) node.slots[8]);
                    releaseNode((Node) node.slots[9]);
                    node.slots[19] = null;
                    node.slots[15] = null;
                    node.slots[16] = null;
                    node.slots[18] = null;
                    node.slots[17] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[13], footer);
                    node.slots[14] = null;
                    node.slots[13] = null;
                    node.slots[10] = null;
                    // The link in slot 7 is released last, after the four child nodes and all
                    // other slots.
                    releaseLink(null, (Node) node.slots[7]);
                    return;
                }
            case 101:
                if (CityLogic.skipRefRelease) {
                    return;
                }
                CityLogic.releaseRef((Node) node.slots[3]);
                CityLogic.releaseRef((Node) node.slots[1]);
                CityLogic.closeHandle((Node) node.slots[2]);
                return;
            case 111:
                releaseItem(node);
                node.slots[7] = null;
                node.slots[8] = null;
                node.slots[9] = null;
                node.slots[6] = null;
                unlinkNode(null, node);
                // The node is unlinked first and then attached to root. Its item data is released
                // before any slot is cleared.
                CityLogic.attachToRoot(node);
                return;
            case 115:
            case 167:
                CityLogic.releaseContainer(node);
                return;
            case 121:
                {
                    // The holder in slot 0 is dereferenced unconditionally, so it must be
                    // non-null. Its own slot 8 is cleared here, not slot 8 of this node.
                    Node holder = (Node) node.slots[0];
                    CityLogic.setLink(null, holder);
                    holder.slots[8] = null;
                    node.slots[1] = null;
                    return;
                }
            case 124:
                node.slots[12] = null;
                node.slots[15] = null;
                node.slots[13] = null;
                CityLogic.releaseContainer(node);
                return;
            case 133:
                if ((Node) node.slots[5] != null) {
                    finalizeNode((Node) node.slots[5]);
                }
                CityLogic.releaseGeneric(node);
                return;
            case 139:
                CityLogic.releaseWidget(node);
                return;
            case 152:
                {
                    // Entry 1 of slot 2 is reset and updated before the loop clears it. Entry 0
                    // receives no such reset.
                    if (((Node[]) node.slots[2])[1] != null) {
                        CityLogic.setInt(2, 0, ((Node[]) node.slots[2])[1]);
                        CityLogic.update(0, 0, ((Node[]) node.slots[2])[1]);
                    }
                    // Both slot 0 and slot 2 need at least two entries. Each non-null slot 2 entry
                    // is attached to root before its reference is dropped.
                    for (int iter = 0; iter < 2; iter++) {
                        ((Node[]) node.slots[0])[iter] = null;
                        if (((Node[]) node.slots[2])[iter] != null) {
                            CityLogic.attachToRoot(((Node[]) node.slots[2])[iter]);
                            ((Node[]) node.slots[2])[iter] = null;
                        }
                    }
                    node.slots[3] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[1], footer);
                    node.slots[1] = null;
                    return;
                }
            case 153:
            case 234:
                finishFrame(CityLogic.getExtra(getCurrentContext()));
                CityLogic.releaseGeneric(node);
                return;
            case 155:
                for (int iter = 0; iter < ((Node[]) node.slots[13]).length; iter++) {
                    ((Node[]) node.slots[13])[iter] = null;
                }
                node.slots[12] = null;
                if ((Node) node.slots[14] != null) {
                    clearSlots((Node) node.slots[14]);
                    node.slots[14] = null;
                }
                CityLogic.releaseContainer(node);
                return;
            case 172:
                {
                    Node list = (Node) node.slots[2];
                    if (list != null) {
                        // The entry count comes from getIntSlot0(1, list). Every entry in the slot
                        // 3 array below that count must be non-null, since its slot 5 is read. The
                        // node in slot 5 of each entry is released recursively.
                        for (int iter = 0; iter < getIntSlot0(1, list); iter++) {
                            releaseNode((Node) ((Node[]) list.slots[3])[iter].slots[5]);
                        }
                        node.slots[2] = null;
                    }
                    node.slots[5] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[3], footer);
                    node.slots[3] = null;
                    node.slots[4] = null;
                    return;
                }
            case 173:
                if ((Node) node.slots[14] != null) {
                    CityLogic.setEnabled(false, (Node) node.slots[14]);
                }
                CityLogic.releaseGeneric(node);
                return;
            case 176:
                unlinkNode(null, (Node) node.slots[23]);
                node.slots[23] = null;
                node.slots[21] = null;
                node.slots[22] = null;
                CityLogic.releaseOverlay(node);
                return;
            case 177:
                // The bounds of the slot 17 node keep their left edge and shrink the height by 4,
                // narrowed to short. A height of 20 becomes 16.
                CityLogic.setBounds(CityLogic.getLeft((Node) node.slots[17]), (short) (CityLogic.getHeight((Node) node.slots[17]) - 4), (Node) node.slots[17]);
                // Slot 21 must hold at least 8 FrameData entries and slot 20 at least 1.
                for (int iter = 0; iter < 8; iter++) {
                    ((FrameData[]) node.slots[21])[iter] = null;
                }
                for (int iter = 0; iter < 1; iter++) {
                    ((FrameData[]) node.slots[20])[iter] = null;
                }
                node.slots[22] = null;
                node.slots[23] = null;
                CityLogic.releaseOverlay(node);
                return;
            case 181:
                releasePopup(node);
                return;
            case 189:
                releaseNode((Node) node.slots[6]);
                return;
            case 192:
                {
                    if ((Node) node.slots[2] != null) {
                        releaseNode((Node) node.slots[2]);
                        node.slots[2] = null;
                    }
                    node.slots[1] = null;
                    node.slots[3] = null;
                    node.slots[9] = null;
                    node.slots[6] = null;
                    node.slots[7] = null;
                    node.slots[8] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[5], footer);
                    node.slots[5] = null;
                    Node footer2 = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[4], footer2);
                    node.slots[4] = null;
                    return;
                }
            case 193:
                if ((Node) node.slots[8] != null) {
                    clearSlots((Node) node.slots[8]);
                    node.slots[8] = null;
                }
                releasePopup(node);
                return;
            case 198:
                {
                    for (int iter = 0; iter < ((Node[]) node.slots[1]).length; iter++) {
                        ((Node[]) node.slots[1])[iter] = null;
                    }
                    // One footer lookup serves both applyState calls. Slot 4 is cleared only when
                    // slot 2 was present.
                    Node footer = getFooter(getCurrentContext());
                    if ((Node) node.slots[2] != null) {
                        CityLogic.applyState((Node) node.slots[2], footer);
                        node.slots[2] = null;
                        node.slots[4] = null;
                    }
                    if ((Node) node.slots[3] != null) {
                        CityLogic.applyState((Node) node.slots[3], footer);
                        node.slots[3] = null;
                    }
                    node.slots[0] = null;
                    return;
                }
            case 201:
                {
                    if ((Node) node.slots[6] != null) {
                        unlinkNode(null, (Node) node.slots[6]);
                    }
                    node.slots[6] = null;
                    node.slots[5] = null;
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[4], footer);
                    node.slots[4] = null;
                    Node footer2 = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[3], footer2);
                    node.slots[3] = null;
                    node.slots[1] = null;
                    node.slots[2] = null;
                    return;
                }
            case 208:
                {
                    // The footer fetched once here is reused for slot 2 after slots 3, 4 and 1 are
                    // dropped. Depth is set to 2 rather than 0.
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[3], footer);
                    node.slots[4] = null;
                    node.slots[3] = null;
                    node.depth = 2;
                    node.slots[1] = null;
                    CityLogic.applyState((Node) node.slots[2], footer);
                    node.slots[2] = null;
                    return;
                }
            case 210:
                {
                    if (CityLogic.skipPanelRelease) {
                        return;
                    }
                    // Slots 13 and 9 are released only when present. Their companion slots 22 and
                    // 23 are cleared only in that case too.
                    if ((Node) node.slots[13] != null) {
                        releaseNode((Node) node.slots[13]);
                        node.slots[13] = null;
                        node.slots[22] = null;
                    }
                    if ((Node) node.slots[9] != null) {
                        releaseNode((Node) node.slots[9]);
                        node.slots[9] = null;
                        node.slots[23] = null;
                    }
                    node.slots[11] = null;
                    node.slots[14] = null;
                    node.slots[21] = null;
                    node.slots[20] = null;
                    if ((Node) node.slots[15] != null) {
                        CityLogic.attachToRoot((Node) node.slots[15]);
                        node.slots[15] = null;
                    }
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[16], footer);
                    node.slots[19] = null;
                    node.slots[16] = null;
                    // Slot 6 is released without a null check, so a node with this opcode must
                    // always carry a node there.
                    releaseNode((Node) node.slots[6]);
                    return;
                }
            case 212:
                // Both slot 0 and slot 2 need at least four entries. Children in slot 0 are
                // released recursively, while nodes in slot 2 are only unlinked.
                for (int iter = 0; iter < 4; iter++) {
                    Node child = ((Node[]) node.slots[0])[iter];
                    if (child != null) {
                        releaseNode(child);
                        ((Node[]) node.slots[0])[iter] = null;
                    }
                    Node linked = ((Node[]) node.slots[2])[iter];
                    if (linked != null) {
                        unlinkNode(null, linked);
                        ((Node[]) node.slots[2])[iter] = null;
                    }
                }
                return;
            case 216:
                {
                    if ((Node) node.slots[2] != null) {
                        unlinkNode(null, (Node) node.slots[2]);
                        node.slots[2] = null;
                    }
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[1], footer);
                    node.slots[1] = null;
                    return;
                }
            case 221:
                // The node is reset before it is unlinked, and slot 4 is cleared afterwards.
                CityLogic.resetNode(node);
                unlinkNode(null, node);
                node.slots[4] = null;
                return;
            case 224:
                // Same sequence as for the slot 14 child of case 80: attach to root, release,
                // unlink, then drop the reference. Slot 10 must be non-null, because releaseNode
                // reads its opcode.
                CityLogic.attachToRoot((Node) node.slots[10]);
                releaseNode((Node) node.slots[10]);
                unlinkNode(null, (Node) node.slots[10]);
                node.slots[10] = null;
                CityLogic.disposeResource((Node) node.slots[11]);
                for (int iter = 0; iter < ((Node[]) node.slots[13]).length; iter++) {
                    ((Node[]) node.slots[13])[iter] = null;
                }
                node.slots[7] = null;
                CityLogic.releaseWidget(node);
                return;
            case 227:
                // The four arrays in slots 11, 22, 21 and 20 each need at least 9 entries.
                for (int iter = 0; iter < 9; iter++) {
                    ((FrameData[]) node.slots[11])[iter] = null;
                    ((Node[]) node.slots[22])[iter] = null;
                    ((Node[]) node.slots[21])[iter] = null;
                    ((Node[]) node.slots[20])[iter] = null;
                }
                setOwner(null, (Node) node.slots[17]);
                node.slots[14] = null;
                node.slots[12] = null;
                node.slots[13] = null;
                node.slots[19] = null;
                if ((Node) node.slots[25] != null) {
                    clearSlots((Node) node.slots[25]);
                    node.slots[25] = null;
                }
                node.slots[24] = null;
                node.slots[23] = null;
                node.slots[15] = null;
                node.slots[16] = null;
                CityLogic.releaseGeneric(node);
                return;
            case 228:
                {
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[10], footer);
                    node.slots[10] = null;
                    node.slots[11] = null;
                    releaseSection(node);
                    return;
                }
            case 230:
                node.slots[13] = null;
                node.slots[12] = null;
                CityLogic.releaseGeneric(node);
                return;
            case 235:
                releaseGroup(node);
                return;
            case 237:
                node.slots[7] = null;
                releaseControl(node);
                node.slots[11] = null;
                return;
            case 239:
                node.slots[14] = null;
                node.slots[13] = null;
                CityLogic.releaseContainer(node);
                return;
            case 240:
                node.slots[12] = null;
                node.slots[7] = null;
                node.slots[6] = null;
                node.slots[14] = null;
                // Slot 13 goes to clearSlots without a null check, unlike slot 15 below.
                clearSlots((Node) node.slots[13]);
                if ((Node) node.slots[15] != null) {
                    unlinkNode(null, (Node) node.slots[15]);
                    node.slots[15] = null;
                }
                for (int iter = 0; iter < ((Node[]) node.slots[10]).length; iter++) {
                    ((Node[]) node.slots[10])[iter] = null;
                }
                // Slots 8 and 9 are cleared whether or not slot 8 held a state to apply.
                if ((Node) node.slots[8] != null) {
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[8], footer);
                }
                node.slots[9] = null;
                node.slots[8] = null;
                return;
            case 241:
                {
                    node.slots[16] = null;
                    // Entry 3 of the int table in slot 6 is set to 221 before the state in slot 15
                    // is applied.
                    setIntEntry(3, 221, node);
                    Node footer = getFooter(getCurrentContext());
                    CityLogic.applyState((Node) node.slots[15], footer);
                    node.slots[15] = null;
                    CityLogic.releaseOverlay(node);
                    return;
                }
            // Every opcode not listed above falls back to the generic release.
            default:
                CityLogic.releaseGeneric(node);
                return;
        }
    }

    /**
     * Slot 6 must hold an int array, and idx must lie within its length, or the cast or store
     * throws.
     */
    public static void setIntEntry(int idx, int val, Node unitTable) {
        ((int[]) unitTable.slots[6])[idx] = val;
    }

    /**
     * Slot 3 must hold a short array, and idx must lie within its length, or the cast or store
     * throws.
     */
    public static void setShortEntry(int idx, short val, Node cell) {
        ((short[]) cell.slots[3])[idx] = val;
    }
}
