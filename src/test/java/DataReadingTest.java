/*
 * Static readers are run over small byte blocks; each read moves on through the block, so
 * consecutive calls return consecutive values.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game data's readers, over an in-memory data block (Node 51). */
public class DataReadingTest {
    /**
     * The ints are cast to bytes, so 0xFE is stored as -2. The data goes into slot 1.
     */
    private static Node block(int... bytes) {
        Node node = new Node(51);
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        node.slots[1] = data;
        return node;
    }

    @Test
    public void variableShortsTakeOneTwoOrThreeBytes() {
        // A single byte with a clear low bit gives 126 >> 1 = 63; 0xFE, which is -2 as a signed
        // byte, gives -1.
        assertEquals(63, NodeRewriter.readVarShort(block(126)));
        assertEquals(-1, NodeRewriter.readVarShort(block(0xFE)));
        // 627 = 0x273: low seven bits 0x73 with the "more" bit, then 4 shifted left by one
        assertEquals(627, NodeRewriter.readVarShort(block(0xE7, 0x08)));
        assertEquals(0x7FFF, NodeRewriter.readVarShort(block(0xFF, 0xFF, 0x02)));
    }

    @Test
    public void shortsAreBigEndianAndBooleansAreOneByte() {
        // The block holds two big-endian shorts, 0x1280 and 0xFFFE (-2), followed by the flag
        // bytes 1 and 0.
        Node node = block(0x12, 0x80, 0xFF, 0xFE, 0x01, 0x00);
        assertEquals(0x1280, NodeRewriter.readShort(node));
        assertEquals(-2, NodeRewriter.readShort(node));
        assertEquals(true, CityLogic.hasByteFlag(node));
        assertEquals(false, CityLogic.hasByteFlag(node));
    }
}
