/*
 * Compiles a line-based text description into the binary game data stream: main reads "directory"
 * and "pack" lines, readPack turns each pack's lines into value bytes through the recursive
 * readValue, and main lays the packs out behind a directory of offsets. While a pack is read, the
 * static tableSize, dependencyEntries and names hold its state: every new value, nested ones
 * included, takes the next table entry, and a NAME: prefix or a @reference resolves to an entry by
 * counting them. That state is reset for each pack, so names never reach across packs. Values that
 * hold children buffer them first, because their count is written before them.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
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
import javax.imageio.ImageIO;

/**
 * Build tool, not part of the game: writes the game data stream (/gamelib.0) from its readable
 * source, src/main/data/gamelib.txt. Usage: GamelibBuilder SOURCE OUTPUT.
 */
public final class GamelibBuilder {
    private GamelibBuilder() {
    }

    public static void main(String[] args) throws IOException {
        LineNumberReader in = new LineNumberReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
        // Stays 0 without a "directory" line; the output is then only the 9-byte header with its
        // one-byte entry count.
        int files = 0;
        Map<Integer, byte[]> packs = new HashMap<Integer, byte[]>();
        // Ids the directory lists but no pack names point at this body; a "pack default" line
        // replaces the built-in empty pack, which is 13 bytes of header with no values.
        byte[] fallback = emptyPack();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            // A blank line splits to a single empty word, so both blank lines and # comments are
            // skipped here.
            if (words[0].length() == 0 || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("directory")) {
                // A later directory line overrides an earlier one; packs with ids at or above the
                // count are never written.
                files = Integer.parseInt(words[1]);
            } else if (words[0].equals("pack")) {
                int last = words.length;
                // Reset for each pack, so a pack without "after K" counts its own entries from 0;
                // with "pack 3 5 after 4" both ids get one body whose first own value has offset
                // 4.
                dependencyEntries = 0;
                if (last > 2 && words[last - 2].equals("after")) {
                    dependencyEntries = Integer.parseInt(words[last - 1]);
                    last -= 2;
                }
                // The body is read before the ids are stored, and the same array goes to every id
                // on the line; main relies on that identity to write it only once.
                byte[] body = readPack(in);
                for (int i = 1; i < last; i++) {
                    if (words[i].equals("default")) {
                        // "default" can sit among numeric ids; a later pack line naming an id
                        // again replaces its body.
                        fallback = body;
                    } else {
                        packs.put(Integer.valueOf(words[i]), body);
                    }
                }
            } else {
                // Anything other than directory or pack at the top level stops the build, naming
                // the source line.
                throw new IOException(args[0] + ":" + in.getLineNumber() + ": unknown line " + line);
            }
        }
        in.close();

        // Header: chunk size (0: a single file), total length, entry count, then one offset each.
        ByteArrayOutputStream directory = new ByteArrayOutputStream();
        DataOutputStream dir = new DataOutputStream(directory);
        // Only the entry count is written so far, so directory.size() below is the var-short's
        // length alone.
        writeVarShort(dir, files);
        // Two ints, the count, then a 4-byte offset each: 3 files give 8 + 1 + 12 = 21, so the
        // first body starts at byte 21.
        int headerLength = 8 + directory.size() + 4 * files;
        ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        // Keyed by the array object itself, as byte arrays keep Object's equals and hashCode, so
        // only bodies that are the same array are shared, not equal contents.
        Map<byte[], Integer> placed = new HashMap<byte[], Integer>();
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < files; i++) {
            // With 3 files and only pack 1 given, ids 0 and 2 both get the fallback, written once
            // at 21, and pack 1 follows at 34, after the fallback's 13 bytes.
            byte[] body = packs.containsKey(i) ? packs.get(i) : fallback;
            Integer at = placed.get(body);
            if (at == null) {
                at = headerLength + bodies.size();
                placed.put(body, at);
                bodies.write(body);
            }
            offsets.add(at);
        }
        // The offsets close the directory; headerLength already allowed 4 bytes for each.
        for (int i = 0; i < files; i++) {
            dir.writeInt(offsets.get(i));
        }
        // total counts the whole file, header included.
        int total = headerLength + bodies.size();
        File out = new File(args[1]);
        out.getParentFile().mkdirs();
        DataOutputStream file = new DataOutputStream(new FileOutputStream(out));
        file.writeInt(0);
        file.writeInt(total);
        // File order: the two ints, the directory, then the bodies in order of first use.
        directory.writeTo(file);
        bodies.writeTo(file);
        file.close();
    }

    private static byte[] emptyPack() throws IOException {
        return pack(new ByteArrayOutputStream(), 0, 0);
    }

    /** Values of the pack being read: every new value, nested ones too, takes a table entry. */
    private static int tableSize;

    /** The entries of the pack's direct dependencies, which back-references count first. */
    private static int dependencyEntries;

    /** The named values of the pack being read, by their back-reference offset. */
    private static Map<String, Integer> names = new HashMap<String, Integer>();

    /**
     * count is only the top-level values, while tableSize also counts nested ones, so a panel with
     * two rect children adds 1 to count and 3 to the table.
     */
    private static byte[] readPack(LineNumberReader in) throws IOException {
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(values);
        int count = 0;
        // Both are reset before the first value, as NAME: offsets are taken from tableSize and the
        // names are meant for this pack alone.
        tableSize = 0;
        names.clear();
        for (String text = nextLine(in); !text.equals("end"); text = nextLine(in)) {
            readValue(in, text, out);
            count++;
        }
        return pack(values, count, tableSize);
    }

    /** The next line that is not blank or a comment, trimmed. */
    private static String nextLine(LineNumberReader in) throws IOException {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String text = line.trim();
            if (text.length() != 0 && !text.startsWith("#")) {
                return text;
            }
        }
        // Running out of lines inside a pack or a nested value is an error, so every pack needs
        // its "end" line.
        throw new IOException("pack without end");
    }

    /** Writes the value on one line; a panel's children follow on the next lines up to "}". */
    private static void readValue(LineNumberReader in, String text, DataOutputStream out) throws IOException {
        String[] words = text.split("\\s+");
        // The offset is taken before the value below creates its entry, so the name stands for
        // that entry: with 4 dependency entries and 2 values read it is 6, written as 8.
        if (words[0].endsWith(":")) {
            // NAME: value -- the value can be referred to as @NAME
            names.put(words[0].substring(0, words[0].length() - 1), Integer.valueOf(dependencyEntries + tableSize));
            readValue(in, text.substring(words[0].length()).trim(), out);
            return;
        }
        if (words[0].equals("null")) {
            // Reference 1 is null; 0 marks a new value and 2 or more a back-reference, offset + 2.
            out.writeShort(1);
        } else if (words[0].equals("rect")) {
            // kind 13, a colour rectangle: new value, kind, the widget base (x, y, width,
            // height, shown), whether it is filled, and its RGB565 colour
            newValue(out, 13);
            // Words: rect X Y W H SHOWN FILLED COLOUR.
            writeBase(out, words, 1);
            out.writeByte(Integer.parseInt(words[6]));
            // Integer.decode takes 0x and # forms; the short cast keeps the low 16 bits, so 0xF800
            // becomes -2048, a two-byte var-short.
            writeVarShort(out, (short) Integer.decode(words[7]).intValue());
        } else if (words[0].equals("frames")) {
            // kind 12, a sprite sheet: COUNT frames of W x H, all cut from one blank image, drawn
            // DX, DY from where they are put (0, 0 without them)
            int n = Integer.parseInt(words[1]);
            // Words: frames N W H RGB, then optionally DX DY.
            int w = Integer.parseInt(words[2]);
            int h = Integer.parseInt(words[3]);
            // Eight shorts a frame; source x and y stay 0, so every frame cuts the same W x H
            // region at the image's corner.
            short[] frames = new short[8 * n];
            for (int i = 0; i < n; i++) {
                frames[8 * i + 2] = (short) w;
                frames[8 * i + 3] = (short) h;
                // Offsets are used only when both DX and DY are present; a single extra word is
                // ignored.
                if (words.length > 6) {
                    frames[8 * i + 4] = Short.parseShort(words[5]);
                    frames[8 * i + 5] = Short.parseShort(words[6]);
                }
            }
            newValue(out, 12);
            writeFrameData(out, frames, w, h, Integer.decode(words[4]).intValue());
        } else if (words[0].equals("font")) {
            // kind 14, a font: blank glyphs W x H for the codes 32..126 side by side in one
            // image, each W wide, the lines GAP apart
            int w = Integer.parseInt(words[1]);
            // Words: font W H GAP RGB.
            int h = Integer.parseInt(words[2]);
            int first = 32;
            int last = 126;
            int n = last - first + 1;
            short[] frames = new short[8 * n];
            for (int i = 0; i < n; i++) {
                // Glyph i is cut at x = i * W, so with W = 6 the letter A (65, i = 33) starts at x
                // 198; slot 6 gets W and slot 7 the character code.
                frames[8 * i] = (short) (i * w);
                frames[8 * i + 2] = (short) w;
                frames[8 * i + 3] = (short) h;
                frames[8 * i + 6] = (short) w;
                frames[8 * i + 7] = (short) (first + i);
            }
            newValue(out, 14);
            // the glyph map (kind 4, no kind byte): its frames (kind 5, no kind byte), the
            // lookup table's length and the line height in table[0]
            out.writeShort(0);
            // These nested values have no kind byte but still take entries, so a font takes 8 in
            // all: the font, glyph map, its frames, the sheet, the sheet's frames, the image, its
            // PNG and its palette.
            tableSize++;
            out.writeShort(0);
            tableSize++;
            writeShorts(out, frames);
            // 3 + 95 = 98.
            out.writeInt(3 + n);
            out.writeShort(h);
            // the sprite sheet: its own frames are replaced by the glyph map's
            newValue(out, 12);
            // The image is 95 glyphs wide, each W pixels.
            writeFrameData(out, new short[0], n * w, h, Integer.decode(words[4]).intValue());
            out.writeByte(Integer.parseInt(words[3]));
        } else if (words[0].equals("shorts")) {
            // kind 18, a short array: its count, then its values, a var-short each
            newValue(out, 18);
            // The count is a plain short; each value is cast to short first, so 70000 is written
            // as 4464.
            out.writeShort(words.length - 1);
            for (int i = 1; i < words.length; i++) {
                writeVarShort(out, (short) Integer.parseInt(words[i]));
            }
        } else if (words[0].equals("ints")) {
            // kind 19, an int table (Node 207): its count (an int) and its values, an int each
            newValue(out, 19);
            out.writeInt(words.length - 1);
            for (int i = 1; i < words.length; i++) {
                out.writeInt(Integer.parseInt(words[i]));
            }
        } else if (words[0].equals("sound")) {
            // kind 22, a sound (a Layout whose Node 126 holds it): the format byte (0, a WAV),
            // then its bytes (an int length and the bytes): a silent WAV of N samples, 8 kHz,
            // 8-bit mono
            int n = Integer.parseInt(words[1]);
            // Words: sound N.
            newValue(out, 22);
            out.writeByte(0);
            // The length covers the 44-byte WAV header and the samples: N = 800, a tenth of a
            // second at 8 kHz, gives 844.
            out.writeInt(44 + n);
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so the little-endian WAV fields are
            // byte-reversed; the RIFF size is the file length less its first 8 bytes.
            out.writeInt(Integer.reverseBytes(36 + n));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1 (PCM) and one channel, then sample and byte rate 8000, block align 1 and 8
            // bits a sample.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(n));
            for (int i = 0; i < n; i++) {
                // 128 is the midpoint of unsigned 8-bit samples, so every sample is silence.
                out.writeByte(128);
            }
        } else if (words[0].equals("map")) {
            // kind 23, a byte array of COLS x ROWS tiles, row by row: the next ROWS lines are the
            // rows, a character a tile, each character's tile given by a CHAR=TILE word
            int cols = Integer.parseInt(words[1]);
            // Words: map COLS ROWS, then CHAR=TILE words.
            int rows = Integer.parseInt(words[2]);
            Map<Character, Integer> legend = new HashMap<Character, Integer>();
            for (int i = 3; i < words.length; i++) {
                // The character is a word's first character and the tile the number after index 1;
                // a later word for the same character replaces the earlier.
                legend.put(Character.valueOf(words[i].charAt(0)), Integer.valueOf(words[i].substring(2)));
            }
            newValue(out, 23);
            out.writeInt(cols * rows);
            for (int row = 0; row < rows; row++) {
                // Rows come through nextLine, so they are trimmed and a row starting with # is
                // skipped as a comment; a space can have no legend word, and a row shorter than
                // COLS fails with an index exception.
                String line = nextLine(in);
                for (int col = 0; col < cols; col++) {
                    Integer tile = legend.get(Character.valueOf(line.charAt(col)));
                    if (tile == null) {
                        throw new IOException("line " + in.getLineNumber() + ": no tile for " + line.charAt(col));
                    }
                    // writeByte keeps the low 8 bits, so tiles 0 to 255 take one byte each.
                    out.writeByte(tile.intValue());
                }
            }
        } else if (words[0].equals("text")) {
            // kind 20, a text: its bytes (ISO 8859-1) with the terminating 0
            newValue(out, 20);
            // join puts single spaces between the words, so runs of spaces in the source collapse;
            // characters outside ISO 8859-1 become '?'.
            writeTextBytes(out, join(words, 1));
        } else if (words[0].startsWith("@")) {
            // a value read before: its offset in the direct dependency packs' entries, then in
            // this pack's own table
            out.writeShort(reference(words[0]) + 2);
        } else if (words[0].equals("panel")) {
            // kind 7, a panel (Node 145): the widget base, short 3, short 4, a flag (short 1),
            // a byte (short 2), then its children, each with its kind byte
            newValue(out, 7);
            // Words: panel X Y W H SHOWN S3 S4 S1 S2, then its children up to "}".
            writePanel(in, words, out);
        } else if (words[0].equals("button")) {
            // kind 10, a control (Node 134): a panel (as "panel", its children up to "}"), its
            // slot 5 (a @NAME after the command: the widget that takes its focus; else empty),
            // then whether it is enabled (short 5), short 7, whether it is connected (short 6),
            // short 9, and the command it sends (short 8)
            newValue(out, 10);
            writePanel(in, words, out);
            // words[15] is read after the children, so a @NAME put on one of them already
            // resolves; the line needs this 16th word even when it is no reference.
            out.writeShort(words[15].startsWith("@") ? reference(words[15]) + 2 : 1);
            // Words 10 to 14 are the five byte fields, in the order listed above.
            for (int i = 10; i < 15; i++) {
                out.writeByte(Integer.parseInt(words[i]));
            }
        } else if (words[0].equals("list") || words[0].equals("scroll")) {
            // kind 15, a list (Node 70): a panel (as "panel") whose display children are the
            // first three lines up to "}": its forward and back arrows and its scroll panel
            // (which holds the rows); the list then refers to these three again, then come
            // short 5, short 6 (flags), the row count (two var-shorts), the rows (the remaining
            // lines, usually @NAME of rows in the scroll panel), the row chosen first (-1 for
            // none), short 8 and short 7 (flags)
            // "scroll" is kind 9, a scroll panel (Node 32): the same up to its rows, without the
            // row chosen first and the shorts 8 and 7 (its SELECTED S8 S7 words are not written)
            boolean list = words[0].equals("list");
            // Both forms need at least 16 words, since word 15 decides whether a parts line
            // follows; only a list reads words 12 to 14.
            newValue(out, list ? 15 : 9);
            writePanelHead(words, out);
            int[] parts = new int[3];
            if (words[15].equals("parts")) {
                // "list ... parts {": its display children are the lines up to one
                // "parts @A @B @C", which names the two arrows and the scroll panel
                ByteArrayOutputStream shown = new ByteArrayOutputStream();
                // The display children are buffered, as their count comes before them; lastLine is
                // read right away, before another readValues call replaces it.
                int n = readValues(in, "parts", shown);
                String[] named = lastLine.split("\\s+");
                for (int i = 0; i < 3; i++) {
                    // named[1] to named[3] must be values already read, usually among the display
                    // children just buffered.
                    parts[i] = reference(named[i + 1]);
                }
                out.writeShort(n);
                shown.writeTo(out);
            } else {
                out.writeShort(3);
                for (int i = 0; i < 3; i++) {
                    // Each of the next three lines is recorded at the entry it is about to take,
                    // as NAME: does, so these parts need no names.
                    parts[i] = dependencyEntries + tableSize;
                    readValue(in, nextLine(in), out);
                }
            }
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            // Rows go to their own buffer because the references and counts precede them; those
            // take no table entries, so offsets named among the rows still match.
            int rowCount = readValues(in, "}", rows);
            for (int i = 0; i < 3; i++) {
                // +2 turns each offset into a back-reference.
                out.writeShort(parts[i] + 2);
            }
            out.writeByte(Integer.parseInt(words[10]));
            out.writeByte(Integer.parseInt(words[11]));
            writeVarShort(out, rowCount);
            writeVarShort(out, rowCount);
            rows.writeTo(out);
            if (list) {
                // Words: 12 is the row chosen first, 13 and 14 the shorts 8 and 7.
                out.writeInt(Integer.parseInt(words[12]));
                out.writeByte(Integer.parseInt(words[13]));
                out.writeByte(Integer.parseInt(words[14]));
            }
        } else if (words[0].equals("image")) {
            // kind 1, an image widget (Node 170): the widget base, its image (a blank IW x IH
            // image of colour RGB) and a byte whose bits 0 and 1 set shorts 1 and 2
            newValue(out, 1);
            // Words: image X Y W H SHOWN IW IH RGB BITS.
            writeBase(out, words, 1);
            writeImage(out, Integer.parseInt(words[6]), Integer.parseInt(words[7]), Integer.decode(words[8]).intValue());
            out.writeByte(Integer.parseInt(words[9]));
        } else if (words[0].equals("sprite")) {
            // kind 8, an animated sprite (Node 184): an image widget (as "image", a blank FW x FH
            // image of colour RGB, no bits), its sprite sheet (as "frames", N frames of FW x FH)
            // and the frame shown first (an int, 0)
            int n = Integer.parseInt(words[6]);
            // Words: sprite X Y W H SHOWN N FW FH RGB.
            int w = Integer.parseInt(words[7]);
            int h = Integer.parseInt(words[8]);
            int rgb = Integer.decode(words[9]).intValue();
            newValue(out, 8);
            writeBase(out, words, 1);
            writeImage(out, w, h, rgb);
            out.writeByte(0);
            short[] frames = new short[8 * n];
            for (int i = 0; i < n; i++) {
                frames[8 * i + 2] = (short) w;
                frames[8 * i + 3] = (short) h;
            }
            newValue(out, 12);
            writeFrameData(out, frames, w, h, rgb);
            out.writeInt(0);
        } else if (words[0].equals("track")) {
            // kind 17, a track (Node 135): no target (its user sets it), what it animates (a
            // byte, int 0), whether its values are offsets (a byte, depth), then its keyframes
            // (kind 18, no kind byte: a count, then var-shorts)
            newValue(out, 17);
            out.writeShort(1);
            out.writeByte(Integer.parseInt(words[1]));
            out.writeByte(Integer.parseInt(words[2]));
            // The keyframe array is a nested value without a kind byte, so it takes an entry here.
            out.writeShort(0);
            tableSize++;
            // Words: track A B, then the keyframes, so their count is words.length - 3.
            out.writeShort(words.length - 3);
            for (int i = 3; i < words.length; i++) {
                // Values are passed as ints, not cast to short, so those past 8191 take three
                // bytes.
                writeVarShort(out, Integer.parseInt(words[i]));
            }
        } else if (words[0].equals("sequence")) {
            // kind 16, a sequence (Node 149): int 2, the flag, int 1 (the time scale, 65536 for
            // 1:1), then its entries, each with its kind byte, up to "}"
            newValue(out, 16);
            // Words: sequence I F S, then its entries up to "}".
            out.writeInt(Integer.parseInt(words[1]));
            out.writeByte(Integer.parseInt(words[2]));
            out.writeInt(Integer.parseInt(words[3]));
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            // The entries are buffered because their count, an int, goes first.
            out.writeInt(readValues(in, "}", entries));
            entries.writeTo(out);
        } else if (words[0].equals("label")) {
            // kind 11, a text label (Node 7): the widget base, its text (kind 20, no kind byte),
            // its font (a value read before, @offset), the alignment byte (short 2), a discarded
            // var-short, whether it keeps to one line (short 1), then the text
            newValue(out, 11);
            writeBase(out, words, 1);
            // The text is every word from 10 on, so it may hold spaces; its nested value takes its
            // entry before the font reference is written.
            writeText(out, join(words, 10));
            // Word 6 is treated as a reference; its first character is dropped whatever it is.
            out.writeShort(reference(words[6]) + 2);
            out.writeByte(Integer.parseInt(words[7]));
            writeVarShort(out, Integer.parseInt(words[8]));
            out.writeByte(Integer.parseInt(words[9]));
        } else {
            throw new IOException("line " + in.getLineNumber() + ": unknown value " + text);
        }
    }

    /** @N or @NAME: the offset of a value read before. */
    private static int reference(String word) throws IOException {
        // The first character is dropped without a check.
        String name = word.substring(1);
        // Names of this pack win over numbers, so a name made of digits hides that offset; an
        // unknown name that is not a number throws NumberFormatException.
        if (names.containsKey(name)) {
            return names.get(name).intValue();
        }
        return Integer.parseInt(name);
    }

    /**
     * Joins the words from the index on with one space each; past the end it gives an empty
     * string.
     */
    private static String join(String[] words, int from) {
        StringBuffer text = new StringBuffer();
        for (int i = from; i < words.length; i++) {
            text.append(i > from ? " " : "").append(words[i]);
        }
        return text.toString();
    }

    /** A new value: reference 0 and its kind byte. */
    private static void newValue(DataOutputStream out, int kind) throws IOException {
        // Reference 0 marks a value written in place; each new value raises the entry count by
        // one.
        out.writeShort(0);
        out.writeByte(kind);
        tableSize++;
    }

    /** Kind 5 without its kind byte: the frame count, then eight var-shorts a frame. */
    private static void writeShorts(DataOutputStream out, short[] frames) throws IOException {
        // The frame count is a plain short, the shorts after it var-shorts.
        out.writeShort(frames.length / 8);
        for (int i = 0; i < frames.length; i++) {
            writeVarShort(out, frames[i]);
        }
    }

    /** Kind 20 without its kind byte: the length (var-short) and the bytes with the final 0. */
    private static void writeText(DataOutputStream out, String text) throws IOException {
        // The nested text has no kind byte but takes an entry.
        out.writeShort(0);
        tableSize++;
        writeTextBytes(out, text);
    }

    private static void writeTextBytes(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes("ISO-8859-1");
        // The length includes the terminating 0, so "OK" is written as 3, 'O', 'K', 0.
        writeVarShort(out, bytes.length + 1);
        out.write(bytes);
        out.writeByte(0);
    }

    /**
     * A sprite sheet after its kind byte: its frames (kind 5, no kind byte) and its image
     * (kind 2 with its kind byte): the PNG bytes (kind 23) and its palette (kind 3), both
     * without kind bytes. The image is blank, a single colour, as PNG with a two-entry palette;
     * the palette written beside it is the PNG's own palette chunk data and checksum, so the
     * reader's palette swap leaves the image as it is.
     */
    private static void writeFrameData(DataOutputStream out, short[] frames, int w, int h, int rgb) throws IOException {
        out.writeShort(0);
        tableSize++;
        writeShorts(out, frames);
        writeImage(out, w, h, rgb);
    }

    /** An image (kind 2 with its kind byte): its PNG (kind 23) and palette (kind 3). */
    private static void writeImage(DataOutputStream out, int w, int h, int rgb) throws IOException {
        newValue(out, 2);
        // BufferedImage needs positive sizes, so 0 becomes 1.
        byte[] png = blankPng(Math.max(w, 1), Math.max(h, 1), rgb);
        out.writeShort(0);
        tableSize++;
        // The nested PNG value: an entry, its int length, then its bytes.
        out.writeInt(png.length);
        out.write(png);
        // the chunk after the 8-byte signature and the 25-byte header chunk: 4 bytes length,
        // 4 bytes type, the palette entries, 4 bytes checksum
        int length = (png[33] & 0xFF) << 24 | (png[34] & 0xFF) << 16 | (png[35] & 0xFF) << 8 | png[36] & 0xFF;
        out.writeShort(0);
        tableSize++;
        // Two 3-byte entries make a length of 6, so the count written is 2 and 10 bytes follow: 6
        // of palette and the 4-byte CRC.
        out.writeShort(length / 3);
        out.write(png, 41, length + 4);
    }

    private static byte[] blankPng(int w, int h, int rgb) throws IOException {
        // Entry 0 is the requested colour and entry 1 black; a new image's pixels are all index 0,
        // so the image is a single colour.
        byte[] r = {(byte) (rgb >> 16), 0};
        byte[] g = {(byte) (rgb >> 8), 0};
        byte[] b = {(byte) rgb, 0};
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 2, r, g, b));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        byte[] png = bytes.toByteArray();
        int length = (png[33] & 0xFF) << 24 | (png[34] & 0xFF) << 16 | (png[35] & 0xFF) << 8 | png[36] & 0xFF;
        // A length of 6 at byte 33 confirms a two-entry PLTE right after IHDR, where writeImage
        // takes the palette from; anything else there stops the build.
        if (length != 6) {
            throw new IOException("the PNG writer did not put the palette right after the header");
        }
        return png;
    }

    /** A panel's fields after its kind: its head, then its children up to "}". */
    private static void writePanel(LineNumberReader in, String[] words, DataOutputStream out) throws IOException {
        writePanelHead(words, out);
        ByteArrayOutputStream children = new ByteArrayOutputStream();
        // Children are buffered because their count, a plain short, precedes them.
        out.writeShort(readValues(in, "}", children));
        children.writeTo(out);
    }

    /** The fields a panel and a list start with: the widget base, shorts 3 and 4, short 1, short 2. */
    private static void writePanelHead(String[] words, DataOutputStream out) throws IOException {
        // Words 1 to 5 are the base, 6 and 7 the shorts, 8 and 9 the bytes.
        writeBase(out, words, 1);
        out.writeShort(Integer.parseInt(words[6]));
        out.writeShort(Integer.parseInt(words[7]));
        out.writeByte(Integer.parseInt(words[8]));
        out.writeByte(Integer.parseInt(words[9]));
    }

    /** The line that ended the last readValues. */
    private static String lastLine;

    /** Reads the values, one a line, up to a line that starts with end, into buffer; returns how many. */
    private static int readValues(LineNumberReader in, String end, ByteArrayOutputStream buffer) throws IOException {
        DataOutputStream bufferOut = new DataOutputStream(buffer);
        int n = 0;
        // The test is startsWith, so any line beginning with the end word stops the loop; nested
        // values consume their own "}" first, so each loop ends on its own.
        for (lastLine = nextLine(in); !lastLine.startsWith(end); lastLine = nextLine(in)) {
            readValue(in, lastLine, bufferOut);
            n++;
        }
        return n;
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
        // Flag 0, then 0 dependency ids, so dependencyEntries only shifts the offsets inside the
        // pack.
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(count);
        out.writeInt(tableSize);
        values.writeTo(out);
        return bytes.toByteArray();
    }

    /** The stream's variable-length short: 7 bits a byte, the low bit says another byte follows. */
    static void writeVarShort(DataOutputStream out, int v) throws IOException {
        // One byte for -64 to 63: 5 becomes 10 and -1 becomes 0xFE; low bit 0 ends the value.
        if (v >= -64 && v <= 63) {
            out.writeByte((v << 1) & 0xFE);
        } else if (v >= -8192 && v <= 8191) {
            // Two bytes for -8192 to 8191: 100 becomes 0xC9 (low 7 bits shifted up, continuation
            // bit set), then 0x00; >> keeps the sign for the last byte.
            out.writeByte(((v & 0x7F) << 1) | 1);
            out.writeByte(((v >> 7) << 1) & 0xFE);
        } else {
            // The top byte takes bits 14 and up, so only -2^20 to 2^20 - 1 survive writeByte
            // whole.
            out.writeByte(((v & 0x7F) << 1) | 1);
            out.writeByte((((v >> 7) & 0x7F) << 1) | 1);
            out.writeByte(((v >> 14) << 1) & 0xFE);
        }
    }
}
