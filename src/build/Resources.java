/*
 * Writes the game's resources, in the formats that GameCanvas reads, into the folder that the
 * build packs: the images "0" to "14" and the splash pictures "l0" and "l1", the frame table
 * "ch", the fonts and character map "ft", the text sets from the readable files in the text
 * folder, and the music "0.mmf". All art is a blank placeholder: flat single-colour rectangles.
 *
 * Run by the build as: java src/build/Resources.java src/main/text target/classes
 */
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Images "0" and "1" are the fonts; the frame images start at 2.
 */
public class Resources {

    /** Per frame: image, x, y, width, height, colour; null for a frame that nothing draws. */
    private static final int[][] frames = new int[39][];
    /** Per font: glyph width, glyph height, ascent, space width, spacing, colour. */
    private static final int[][] fonts = { //
        {5, 8, 12, 3, 1, 0xF0E6D2}, //
        {6, 9, 10, 4, 1, 0xFFFFFF} //
    };
    private static File out;

    private static void frame(int index, int image, int x, int y, int width, int height, int colour) {
        frames[index] = new int[] {image, x, y, width, height, colour};
    }

    public static void main(String[] args) throws IOException {
        File texts = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        // Frame 0 is the slot size that Game lays the board out by. Frame 1 is 4 pixels larger, so
        // when drawn centred on a slot it shows as a 2-pixel rim.
        frame(0, 4, 0, 0, 24, 24, 0x5A6E8C); // a slot face down
        frame(1, 5, 0, 0, 28, 28, 0xF0D040); // the cursor's mark
        frame(14, 2, 0, 0, 176, 176, 0x2E5A3A); // the backgrounds, also the buffer's size
        frame(15, 3, 0, 0, 176, 176, 0x3A2E5A);
        // Frames 16 to 22 form the first style on image 6 and 23 to 31 the second on image 7, as
        // Backdrop.setStyle expects. Each piece sits 24 pixels right of the last, so image 7 is 9
        // × 24 = 216 wide. The & drops the alpha byte.
        for (int i = 0; i < 16; i++) { // the pieces: 7 of the first style, 9 of the second
            frame(16 + i, i < 7 ? 6 : 7, (i < 7 ? i : i - 7) * 24, 0, 24, 24,
                    Color.HSBtoRGB(i / 16f, 0.8f, 0.9f) & 0xFFFFFF);
        }
        frame(32, 8, 0, 0, 8, 3, 0xAF9161); // the panel's top and bottom edges
        frame(33, 9, 0, 0, 8, 3, 0xAF9161);
        frame(34, 10, 0, 0, 3, 12, 0xAF9161); // the menu slider's left, middle and right
        frame(35, 11, 0, 0, 4, 12, 0x6E5A4A);
        frame(36, 12, 0, 0, 3, 12, 0xAF9161);
        frame(37, 13, 0, 0, 9, 5, 0xAF9161); // the arrows above and below a menu
        frame(38, 14, 0, 0, 9, 5, 0xAF9161);

        for (int f = 0; f < fonts.length; f++) {
            write(String.valueOf(f), image(fonts[f][0], fonts[f][1], new int[][] {
                {0, 0, fonts[f][0], fonts[f][1], fonts[f][5]}}));
        }
        // Each image is as large as the furthest frame edge on it, and its palette follows frame
        // order. An image that no frame names comes out 0 by 0.
        for (int image = 2; image < 15; image++) {
            List<int[]> rects = new ArrayList<>();
            int width = 0, height = 0;
            for (int[] frame : frames) {
                if (frame != null && frame[0] == image) {
                    rects.add(new int[] {frame[1], frame[2], frame[3], frame[4], frame[5]});
                    width = Math.max(width, frame[1] + frame[3]);
                    height = Math.max(height, frame[2] + frame[4]);
                }
            }
            write(String.valueOf(image), image(width, height, rects.toArray(new int[0][])));
        }
        write("l0", image(128, 64, new int[][] {{0, 0, 128, 64, 0x3C64B4}}));
        write("l1", image(128, 64, new int[][] {{0, 0, 128, 64, 0xB4503C}}));
        write("ch", frameTable());
        write("0.mmf", new byte[0]);

        // The character map holds every character of the texts, and the digits and the point
        // that numbers and the version are written with.
        String[] sets = {"t", "t0", "t1"};
        List<List<String>> sources = new ArrayList<>();
        // A TreeSet keeps the map sorted by character code with no duplicates, so a glyph's index
        // is its rank.
        TreeSet<Character> chars = new TreeSet<>();
        for (char c : "0123456789.".toCharArray()) {
            chars.add(c);
        }
        for (String set : sets) {
            List<String> lines = readTexts(new File(texts, set + ".txt"));
            sources.add(lines);
            for (String line : lines) {
                // plain drops the placeholders, so their letters enter the map only where the text
                // itself uses them.
                for (char c : plain(line).toCharArray()) {
                    // Space and new line have their own codes in encode and need no glyph.
                    if (c != ' ' && c != '\n') {
                        chars.add(c);
                    }
                }
            }
        }
        StringBuilder map = new StringBuilder();
        for (char c : chars) {
            map.append(c);
        }
        write("ft", fontFile(map.toString()));
        // Every set uses the one map, so the single font file serves every language.
        for (int i = 0; i < sets.length; i++) {
            write(sets[i], textSet(sources.get(i), map.toString()));
        }
    }

    /**
     * Lines "index text", where \n is a new line, {version} the game's version and {level} the
     * level number. Blank lines and lines from # are skipped; missing indices stay empty.
     */
    private static List<String> readTexts(File file) throws IOException {
        List<String> texts = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Only the first space splits, so the text keeps its own spaces. A later line with the
            // same index replaces an earlier one.
            String[] parts = line.split(" ", 2);
            // A non-numeric index throws NumberFormatException and stops the build.
            int index = Integer.parseInt(parts[0]);
            while (texts.size() <= index) {
                texts.add("");
            }
            texts.set(index, parts.length > 1 ? parts[1] : "");
        }
        return texts;
    }

    private static String plain(String text) {
        return text.replace("\\n", "\n").replace("{version}", "").replace("{level}", "");
    }

    /** As GameCanvas.encodeText, plus -3 for {version} and -5 for {level}. */
    private static byte[] encode(String text, String map) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (text.startsWith("{version}", i)) {
                bytes.write(-3);
                // Skips the rest of the placeholder; the loop's i++ steps past its last character.
                i += "{version}".length() - 1;
            } else if (text.startsWith("{level}", i)) {
                bytes.write(-5);
                i += "{level}".length() - 1;
            } else if (text.startsWith("\\n", i)) {
                bytes.write(-2);
                i++;
            } else if (c == ' ') {
                bytes.write(-1);
            } else {
                int glyph = map.indexOf(c);
                // Glyphs 0 to 127 are written as they are. From 128 they count down from -8, so
                // 128 becomes -8 and 129 becomes -9, leaving -1 to -7 for control codes. A byte
                // reaches down to -128, so the map fits 249 glyphs. Every other character is in
                // the map, since main builds the map from these same texts.
                bytes.write(glyph < 128 ? glyph : -8 - (glyph - 128));
            }
        }
        return bytes.toByteArray();
    }

    /** Offset count, offsets, data length, data. */
    private static byte[] textSet(List<String> texts, String map) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // There is one more offset than there are texts, and the last one marks the end of the
        // data. Texts of 2 and 1 bytes give count 3, offsets 0, 2, 3, then length 3. Offsets are
        // shorts, so a set's data must stay under 65536 bytes.
        out.writeShort(texts.size() + 1);
        for (String text : texts) {
            out.writeShort(data.size());
            data.write(encode(text, map));
        }
        out.writeShort(data.size());
        out.writeShort(data.size());
        data.writeTo(out);
        return bytes.toByteArray();
    }

    /**
     * Per font: glyph count, X and Y offsets, widths, ascent, space width, spacing; then two bytes
     * and one UTF-16LE line per glyph holding its character. Every glyph shows its font's whole
     * image.
     */
    private static byte[] fontFile(String map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(fonts.length);
        for (int[] font : fonts) {
            out.writeByte(map.length());
            // The X offsets, then the Y offsets, one zero byte per glyph, so every glyph starts at
            // its image's corner.
            out.write(new byte[map.length() * 2]);
            for (int i = 0; i < map.length(); i++) {
                out.writeByte(font[0]);
            }
            out.writeByte(font[2]);
            out.writeByte(font[3]);
            out.writeByte(font[4]);
        }
        // FF FE is the UTF-16LE byte order mark. Each character then follows on its own line.
        out.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
        for (char c : map.toCharArray()) {
            out.write(("" + c + '\n').getBytes(StandardCharsets.UTF_16LE));
        }
        return bytes.toByteArray();
    }

    /**
     * Frame count, 0 extra sizes, image indices, X and Y offsets, widths, heights, and empty group
     * and animation tables.
     */
    private static byte[] frameTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(frames.length);
        out.writeShort(0);
        // The table goes field by field, not frame by frame: all image indices as shorts, then x,
        // y, width and height as one byte each, so those must stay within 0 to 255. The colour is
        // used only to draw the art here. A null frame writes zeros.
        for (int field = 0; field < 5; field++) {
            for (int[] frame : frames) {
                int value = frame == null ? 0 : frame[field];
                if (field == 0) {
                    out.writeShort(value);
                } else {
                    out.writeByte(value);
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            out.writeShort(0);
        }
        return bytes.toByteArray();
    }

    /**
     * A palette image of the given rectangles, as the chunks IHDR, PLTE, tRNS (absent) and IDAT,
     * each a short length, the data and the CRC.
     */
    private static byte[] image(int width, int height, int[][] rects) throws IOException {
        // Each row is a filter byte, left 0 for no filtering, then one palette index per pixel.
        // For example, 176 by 176 takes 176 × 177 = 31152 bytes.
        byte pixels[] = new byte[height * (width + 1)];
        ByteArrayOutputStream palette = new ByteArrayOutputStream();
        for (int r = 0; r < rects.length; r++) {
            int[] rect = rects[r];
            // write keeps only the low eight bits, so these three lines give red, green and blue.
            palette.write(rect[4] >> 16);
            palette.write(rect[4] >> 8);
            palette.write(rect[4]);
            for (int y = rect[1]; y < rect[1] + rect[3]; y++) {
                for (int x = rect[0]; x < rect[0] + rect[2]; x++) {
                    // A pixel's palette index is its rectangle's position. Later rectangles cover
                    // earlier ones, and uncovered pixels take index 0.
                    pixels[y * (width + 1) + 1 + x] = (byte) r;
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(width);
        ihdr.writeInt(height);
        // Bit depth 8 and colour type 3 (palette), then the standard compression and filter, and
        // no interlace.
        ihdr.write(new byte[] {8, 3, 0, 0, 0});
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib wrapper that IDAT data takes. close finishes the
        // stream before the bytes are read.
        DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
        deflater.write(pixels);
        deflater.close();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "PLTE", palette.toByteArray());
        // A length of 0xFFFF in tRNS's place marks that chunk as absent. Chunks have fixed places
        // and carry no type name.
        out.writeShort(-1);
        chunk(out, "IDAT", compressed.toByteArray());
        return bytes.toByteArray();
    }

    /**
     * The CRC covers type and data as in PNG, but only the two-byte length, the data and the CRC
     * are written, so data must stay under 65536 bytes.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeShort(data.length);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
            file.write(data);
        }
    }
}
