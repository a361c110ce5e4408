import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Build tool, not part of the game: writes the game data stream (/gamelib.0) from its readable
 * source, src/main/data/gamelib.txt. Usage: GamelibBuilder SOURCE OUTPUT.
 */
public final class GamelibBuilder {
    private GamelibBuilder() {
    }

    public static void main(String[] args) throws IOException {
        LineNumberReader in = new LineNumberReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
        int files = 0;
        Map<Integer, byte[]> packs = new HashMap<Integer, byte[]>();
        byte[] fallback = emptyPack();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].length() == 0 || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("directory")) {
                files = Integer.parseInt(words[1]);
            } else if (words[0].equals("pack")) {
                byte[] body = readPack(in);
                for (int i = 1; i < words.length; i++) {
                    if (words[i].equals("default")) {
                        fallback = body;
                    } else {
                        packs.put(Integer.valueOf(words[i]), body);
                    }
                }
            } else {
                throw new IOException(args[0] + ":" + in.getLineNumber() + ": unknown line " + line);
            }
        }
        in.close();

        // Header: chunk size (0: a single file), total length, entry count, then one offset each.
        ByteArrayOutputStream directory = new ByteArrayOutputStream();
        DataOutputStream dir = new DataOutputStream(directory);
        writeVarShort(dir, files);
        int headerLength = 8 + directory.size() + 4 * files;
        ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        Map<byte[], Integer> placed = new HashMap<byte[], Integer>();
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < files; i++) {
            byte[] body = packs.containsKey(i) ? packs.get(i) : fallback;
            Integer at = placed.get(body);
            if (at == null) {
                at = headerLength + bodies.size();
                placed.put(body, at);
                bodies.write(body);
            }
            offsets.add(at);
        }
        for (int i = 0; i < files; i++) {
            dir.writeInt(offsets.get(i));
        }
        int total = headerLength + bodies.size();
        File out = new File(args[1]);
        out.getParentFile().mkdirs();
        DataOutputStream file = new DataOutputStream(new FileOutputStream(out));
        file.writeInt(0);
        file.writeInt(total);
        directory.writeTo(file);
        bodies.writeTo(file);
        file.close();
    }

    private static byte[] emptyPack() throws IOException {
        return pack(new ByteArrayOutputStream(), 0, 0);
    }

    private static byte[] readPack(LineNumberReader in) throws IOException {
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        int count = 0;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String text = line.trim();
            if (text.length() == 0 || text.startsWith("#")) {
                continue;
            }
            if (text.equals("end")) {
                return pack(values, count, count);
            }
            String[] words = text.split("\\s+");
            DataOutputStream out = new DataOutputStream(values);
            if (words[0].equals("rect")) {
                // kind 13, a colour rectangle: new value, kind, the widget base (x, y, width,
                // height, shown), whether it is filled, and its RGB565 colour
                out.writeShort(0);
                out.writeByte(13);
                writeBase(out, words, 1);
                out.writeByte(Integer.parseInt(words[6]));
                writeVarShort(out, (short) Integer.decode(words[7]).intValue());
            } else {
                throw new IOException("line " + in.getLineNumber() + ": unknown value " + text);
            }
            count++;
        }
        throw new IOException("pack without end");
    }

    /** The widget base: x, y, width and height as shorts, then whether it is shown. */
    private static void writeBase(DataOutputStream out, String[] words, int at) throws IOException {
        for (int i = at; i < at + 4; i++) {
            out.writeShort(Integer.parseInt(words[i]));
        }
        out.writeByte(Integer.parseInt(words[at + 4]));
    }

    /** Flag byte, no dependency ids, entry count, value-table size, then the values. */
    private static byte[] pack(ByteArrayOutputStream values, int count, int tableSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(count);
        out.writeInt(tableSize);
        values.writeTo(out);
        return bytes.toByteArray();
    }

    /** The stream's variable-length short: 7 bits a byte, the low bit says another byte follows. */
    static void writeVarShort(DataOutputStream out, int v) throws IOException {
        if (v >= -64 && v <= 63) {
            out.writeByte((v << 1) & 0xFE);
        } else if (v >= -8192 && v <= 8191) {
            out.writeByte(((v & 0x7F) << 1) | 1);
            out.writeByte(((v >> 7) << 1) & 0xFE);
        } else {
            out.writeByte(((v & 0x7F) << 1) | 1);
            out.writeByte((((v >> 7) & 0x7F) << 1) | 1);
            out.writeByte(((v >> 14) << 1) & 0xFE);
        }
    }
}
