// ResourcePack: the build step that turns the plain-text sources in src/main/data into the game's
// resource files: /0 (resource index and payloads), the data files /1, /2, ..., /unicode_*.txt,
// /map13.txt and /images/*.png. Art and sound are placeholders: flat-colour images and silence.
// Run as: java src/build/ResourcePack.java <projectDir> <outDir>. Any bad input throws.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * A one-shot build step whose state all lives in static fields: main reads constants from
 * Main.java, then resources.txt and the string files fill res, fileNames and images, then index
 * writes /0 and the data files, and the text and image outputs follow.
 */
public class ResourcePack {
    /**
     * Offsets in /0 are written with writeShort, so LIMIT keeps them within 16 unsigned bits. A
     * data file is closed before it would pass FILE_TARGET, but an entry larger than that still
     * gets a file of its own.
     */
    static final int LIMIT = 65535, FILE_TARGET = 60000;
    /**
     * Each code gets lang/<code>.txt converted to unicode_<code>.txt, and each of those sources
     * must have exactly 450 lines.
     */
    static final String[] LANGS = {"en", "de", "fr", "ru"};
    /**
     * Group 1 is everything after the second token and the single space after it, so "string HELLO
     * Hi  there" gives "Hi  there" with its inner spacing kept. A line with nothing after the name
     * does not match and gives "".
     */
    static final Pattern TEXT = Pattern.compile("\\s*\\S+\\s+\\S+ (.*)");
    /**
     * Constant name to value, as parsed from Main.java. val looks tokens up here before parsing
     * them as numbers.
     */
    static final Map<String, Integer> names = new HashMap<>();
    /**
     * Insertion order here is the order of payloads in /0.
     */
    static final List<Object[]> res = new ArrayList<>();                  // {id, type, payload}
    /**
     * Resource id to source name, for duplicate checks and error messages.
     */
    static final Map<Integer, String> resNames = new HashMap<>();
    /**
     * "strings" lists by name token, kept so main can read STRA_LANGS_ID.
     */
    static final Map<String, String[]> arrays = new HashMap<>();
    static final Map<Integer, int[]> images = new LinkedHashMap<>();       // image id -> {width, height}
    /**
     * Holds image ids and sound ids alike. Its order decides both the order of the generated bytes
     * and their placement in data files.
     */
    static final Map<Integer, String> fileNames = new LinkedHashMap<>();   // file entry id -> name, in order
    /**
     * Packed key of image id, x and y, mapped to the frame's "image x y w h" text.
     */
    static final Map<Integer, String> frameKeys = new HashMap<>();         // Tile.toKey -> "image x y w h"
    static Path data;
    /**
     * Prefix "file:line: " that fail puts before each message.
     */
    static String where = "";

    public static void main(String[] args) throws Exception {
        // Lets BufferedImage and ImageIO run without a display.
        System.setProperty("java.awt.headless", "true");
        Path project = Path.of(args[0]), out = Path.of(args[1]);
        data = project.resolve("src/main/data");
        // Only "public static final int NAME = number;" declarations match. For example "public
        // static final int WORLD = 12;" stores WORLD=12, and a repeated name keeps the last value.
        Matcher m = Pattern.compile("public\\s+static\\s+final\\s+int\\s+(\\w+)\\s*=\\s*(-?\\d+)\\s*;")
                .matcher(Files.readString(project.resolve("src/main/java/biz/cyridor/isle/Main.java")));
        while (m.find()) names.put(m.group(1), Integer.parseInt(m.group(2)));

        // Must run first: it defines STRA_LANGS_ID and fills fileNames and images.
        readResources("resources.txt");
        String[] langIds = arrays.get("STRA_LANGS_ID");
        if (langIds == null || langIds.length < 2) fail("resources.txt needs strings STRA_LANGS_ID with two entries");
        // A string's id is val(name) times the hashCode of its language id, with int overflow
        // wrapping, so one NAME gives a different id in each language. Any collision is caught by
        // add.
        readStrings("strings_en.txt", langIds[0].hashCode());
        readStrings("strings_ru.txt", langIds[1].hashCode());
        where = "";

        Files.createDirectories(out.resolve("images"));
        List<byte[]> files = new ArrayList<>();
        // Image ids become flat PNGs sized to cover all their frames. Every other entry, meaning
        // each sound, becomes the same silent WAV. index walks fileNames in the same order, so
        // list position i matches entry i.
        for (Map.Entry<Integer, String> f : fileNames.entrySet()) {
            int[] size = images.get(f.getKey());
            files.add(size != null ? png(size[0], size[1], f.getValue()) : silentWav());
        }
        Files.write(out.resolve("0"), index(files, out));
        for (String lang : LANGS) {
            List<String> lines = Files.readAllLines(data.resolve("lang/" + lang + ".txt"));
            if (lines.size() != 450) fail("lang/" + lang + ".txt has " + lines.size() + " lines, not 450");
            // 6653 caps the length of each encoded line, counted in characters of the
            // comma-separated text.
            Files.writeString(out.resolve("unicode_" + lang + ".txt"), byteLines(lines, 6653, "lang/" + lang + ".txt"));
        }
        List<String> tokens = Files.readAllLines(data.resolve("map13.txt"));
        if (tokens.size() > 850 || tokens.contains("")) fail("map13.txt: at most 850 lines and no empty line");
        Files.writeString(out.resolve("map13.txt"), byteLines(tokens, 200, "map13.txt"));
        for (String line : Files.readAllLines(data.resolve("images.txt"))) {
            String[] t = line.trim().split("\\s+");
            // Trimming and splitting a blank line gives [""], so blank lines are skipped here
            // together with comments.
            if (t[0].isEmpty() || t[0].startsWith("#")) continue;
            if (t.length != 3) fail("images.txt: expected 'name width height': " + line);
            Files.write(out.resolve("images/" + t[0] + ".png"), png(Integer.parseInt(t[1]), Integer.parseInt(t[2]), t[0]));
        }
        System.out.println("ResourcePack: " + res.size() + " resources, " + fileNames.size() + " file entries -> " + out);
    }

    /** Writes the data files and returns the bytes of /0. */
    static byte[] index(List<byte[]> files, Path out) throws IOException {
        // The header holds the counts and entries, and the payloads collected in body are appended
        // after it.
        ByteArrayOutputStream header = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        if (res.size() > Short.MAX_VALUE || fileNames.size() > Short.MAX_VALUE) fail("too many entries");
        h.writeShort(res.size());
        for (Object[] r : res) {
            byte[] p = (byte[]) r[2];
            // Each entry records the end offset of its payload, not its start. Payloads of 10 and
            // 4 bytes are stored as 10 and 14, and a reader takes the start from the previous end.
            if (p.length > LIMIT) fail(resNames.get(r[0]) + ": payload of " + p.length + " bytes");
            body.write(p);
            // Checked after the write, so the end offset stored next still fits in 16 bits.
            if (body.size() > LIMIT) fail("/0 payloads exceed " + LIMIT + " bytes at " + resNames.get(r[0]));
            h.writeInt((Integer) r[0]);
            h.writeShort(body.size());
            h.writeByte((Integer) r[1]);
        }
        h.writeShort(files.size());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // type is the current data-file number, starting at 1. Files are named in base 36, so file
        // 10 is written as "a".
        int type = 1, i = 0;
        for (Map.Entry<Integer, String> f : fileNames.entrySet()) {
            byte[] b = files.get(i++);
            if (b.length > LIMIT) fail(f.getValue() + ": data file entry of " + b.length + " bytes");
            // A file entry id may not equal any resource id.
            if (resNames.containsKey(f.getKey())) fail(f.getValue() + " has the same id as resource " + resNames.get(f.getKey()));
            // Example: with 50000 bytes buffered and a 15000-byte entry next, 65000 > 60000, so
            // the buffer goes out as "1" and the entry starts "2". The size check keeps an
            // oversize entry from producing an empty file.
            if (file.size() > 0 && file.size() + b.length > FILE_TARGET) {
                Files.write(out.resolve(Integer.toString(type++, 36)), file.toByteArray());
                file.reset();
            }
            // The file number is stored as one byte.
            if (type > 255) fail("too many data files");
            file.write(b);
            h.writeInt(f.getKey());
            h.writeByte(type);
            // As in /0, this is the entry's end offset within its own data file.
            h.writeShort(file.size());
        }
        // Writes the last partly filled file. With no file entries, no data file is written.
        if (file.size() > 0) Files.write(out.resolve(Integer.toString(type, 36)), file.toByteArray());
        header.write(body.toByteArray());
        return header.toByteArray();
    }

    static void readResources(String fileName) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve(fileName));
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            where = fileName + ":" + (n + 1) + ": ";
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            String[] t = trimmed.split("\\s+");
            Matcher tm = TEXT.matcher(line);
            String text = tm.matches() ? tm.group(1) : "";
            // Handled before val(t[1]) because here t[1] is a file name. The nested call moves
            // where, but this loop sets it again on its next line.
            if (t[0].equals("include")) {
                readResources(t[1]);
                continue;
            }
            // data and ints resources keep type 1.
            int id = val(t[1]), type = 1;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            switch (t[0]) {
                case "string": type = 4; chars(o, text); break;
                case "strings": {
                    type = 5;
                    // The -1 limit keeps trailing empty items: "a | b | " gives ["a", "b", ""].
                    String[] items = text.split(" \\| ", -1);
                    if (items.length > 255) fail("more than 255 strings");
                    arrays.put(t[1], items);
                    o.writeByte(items.length);
                    for (String s : items) chars(o, s);
                    break;
                }
                case "tiles": {
                    type = 2;
                    List<int[]> frames = new ArrayList<>();
                    List<String> imageNames = new ArrayList<>();
                    // A directive with only a name starts the block form: indented frame lines up
                    // to the next blank line or the end of the file.
                    if (t.length == 2) {
                        // Advancing n here consumes the frame lines, and the outer loop's n++ then
                        // skips the blank line that ended the block.
                        while (++n < lines.size() && !lines.get(n).trim().isEmpty()) {
                            where = fileName + ":" + (n + 1) + ": ";
                            String[] f = lines.get(n).trim().split("\\s+");
                            // charAt(0) is safe because the trimmed line is non-empty.
                            if (!Character.isWhitespace(lines.get(n).charAt(0)) || f.length != 8) fail("expected an indented 'IMAGE x y w h transform ax ay'");
                            int[] v = new int[8];
                            // f[0] becomes an image id through val, while imageNames keeps the raw
                            // name for the file entry.
                            for (int k = 0; k < 8; k++) v[k] = val(f[k]);
                            frames.add(v);
                            imageNames.add(f[0]);
                        }
                    } else {
                        if (t.length != 6 && t.length != 8) fail("expected 'tiles NAME IMAGE count w h [ax ay]'");
                        for (int k = 0, count = val(t[3]); k < count; k++) {
                            int w = val(t[4]), h = val(t[5]);
                            // Strip form: count frames side by side on row 0. With count 3 and w
                            // 16, x is 0, 16 and 32, transform is 0, and the anchor defaults to
                            // 0,0.
                            frames.add(new int[]{val(t[2]), k * w, 0, w, h, 0, t.length == 8 ? val(t[6]) : 0, t.length == 8 ? val(t[7]) : 0});
                            imageNames.add(t[2]);
                        }
                    }
                    if (frames.isEmpty() || frames.size() > 255) fail("a tiles table needs 1..255 frames");
                    o.writeByte(frames.size());
                    for (int k = 0; k < frames.size(); k++) {
                        int[] f = frames.get(k);
                        // Validates the frame and grows its image before the bytes are written.
                        frame(f, imageNames.get(k), t[1]);
                        o.writeByte(0);
                        // Per frame: image id as an int, x, y, w and h as shorts, transform as a
                        // byte, then the anchor as two shorts.
                        o.writeInt(f[0]);
                        for (int j = 1; j < 5; j++) o.writeShort(f[j]);
                        o.writeByte(f[5]);
                        o.writeShort(f[6]);
                        o.writeShort(f[7]);
                    }
                    break;
                }
                case "sound": {
                    type = 10;
                    // Registering the id in fileNames makes main generate a WAV for it.
                    int file = val(t[2]);
                    if (fileNames.containsKey(file)) fail(t[2] + " is used twice");
                    fileNames.put(file, t[2]);
                    o.writeInt(file);
                    utf(o, "audio/x-wav");
                    break;
                }
                case "data": binary(o, t[2]); break;
                case "ints": {
                    o.writeShort(t.length - 2);
                    for (int k = 2; k < t.length; k++) o.writeInt(val(t[k]));
                    break;
                }
                // fail throws, so add is never reached for an unknown directive.
                default: fail("unknown directive " + t[0]);
            }
            add(id, type, b.toByteArray(), t[1]);
        }
    }

    /** Checks one frame's Tile.toKey against all others and grows its image to cover it. */
    static void frame(int[] f, String image, String table) {
        // Example: image 1 at x 16, y 0 gives ((32+1)*32+16)*32+0 = 34304. A repeated identical
        // frame is accepted, but different frames that produce the same key are rejected.
        int key = ((32 + f[0]) * 32 + f[1]) * 32 + f[2];
        String desc = f[0] + " " + f[1] + " " + f[2] + " " + f[3] + " " + f[4];
        String old = frameKeys.put(key, desc);
        if (old != null && !old.equals(desc)) fail(table + ": Tile key " + key + " of frame " + desc + " collides with " + old);
        if (f[3] <= 0 || f[4] <= 0 || f[1] < 0 || f[2] < 0) fail(table + ": bad frame " + desc);
        // An id already in fileNames but not in images was registered by a sound directive.
        if (fileNames.containsKey(f[0]) && !images.containsKey(f[0])) fail(table + ": image " + image + " is also a sound file");
        int[] size = images.computeIfAbsent(f[0], k -> new int[2]);
        // The image grows to the furthest right and bottom edges. Frames (0,0,16,16) and
        // (16,0,16,16) give a 32x16 image.
        size[0] = Math.max(size[0], f[1] + f[3]);
        size[1] = Math.max(size[1], f[2] + f[4]);
        // The first name used for an id is kept, and first use sets its place in data-file order.
        fileNames.putIfAbsent(f[0], image);
    }

    static void readStrings(String fileName, int langKey) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve(fileName));
        for (int n = 0; n < lines.size(); n++) {
            where = fileName + ":" + (n + 1) + ": ";
            String line = lines.get(n);
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            int sp = line.indexOf(' ');
            // The name runs up to the first space, and the text is everything after that one
            // space.
            String name = sp < 0 ? line : line.substring(0, sp);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            chars(new DataOutputStream(b), sp < 0 ? "" : line.substring(sp + 1));
            add(val(name) * langKey, 4, b.toByteArray(), name + "*" + langKey);
        }
    }

    static void add(int id, int type, byte[] payload, String name) {
        // Ids share one space across strings, tiles, sounds, data and per-language strings.
        if (resNames.containsKey(id)) fail(name + " has the same id as " + resNames.get(id));
        resNames.put(id, name);
        res.add(new Object[]{id, type, payload});
    }

    /** Compiles a *.bin.txt file (one directive per line) into bytes. */
    static void binary(DataOutputStream o, String fileName) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve(fileName));
        // Saved so that, after the included lines, errors again point at the resources.txt line.
        String outer = where;
        for (int n = 0; n < lines.size(); n++) {
            where = fileName + ":" + (n + 1) + ": ";
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] t = line.split("\\s+");
            switch (t[0]) {
                case "int": for (int k = 1; k < t.length; k++) o.writeInt(val(t[k])); break;
                // Both signed and unsigned 16-bit values are accepted. writeShort keeps the low 16
                // bits, so 65535 and -1 give the same bytes.
                case "short": for (int k = 1; k < t.length; k++) o.writeShort(ranged(t[k], -32768, 65535)); break;
                case "byte": for (int k = 1; k < t.length; k++) o.writeByte(ranged(t[k], -128, 255)); break;
                case "bool":
                    for (int k = 1; k < t.length; k++) {
                        if (!t[k].equals("true") && !t[k].equals("false")) fail("bad bool " + t[k]);
                        o.writeBoolean(t[k].equals("true"));
                    }
                    break;
                // Values from names are ints widened to long, and anything else is parsed as a
                // long literal.
                case "long": o.writeLong(names.containsKey(t[1]) ? names.get(t[1]) : Long.parseLong(t[1])); break;
                // substring(4) drops "utf " from the trimmed line: "utf a  b" gives "a  b".
                case "utf": utf(o, line.length() > 4 ? line.substring(4) : ""); break;
                case "ints":
                    // "ints -" writes a count of -1 with no values after it.
                    if (t.length == 2 && t[1].equals("-")) { o.writeShort(-1); break; }
                    o.writeShort(t.length - 1);
                    for (int k = 1; k < t.length; k++) o.writeInt(val(t[k]));
                    break;
                case "shorts":
                    o.writeShort(t.length - 1);
                    for (int k = 1; k < t.length; k++) o.writeShort(ranged(t[k], -32768, 65535));
                    break;
                default: fail("unknown directive " + t[0]);
            }
        }
        where = outer;
    }

    static void chars(DataOutputStream o, String s) throws IOException {
        // Prefix is the count of chars, followed by two bytes per char: "Hi" is 00 02 00 48 00 69.
        if (s.length() > Short.MAX_VALUE) fail("string too long");
        o.writeShort(s.length());
        o.writeChars(s);
    }

    static void utf(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > Short.MAX_VALUE) fail("string too long");
        // Prefix is the plain UTF-8 byte count: "é" writes 00 02 C3 A9.
        o.writeShort(b.length);
        o.write(b);
    }

    /** Each line becomes the comma-separated signed bytes of its UTF-8 text, read by StringTable.load. */
    static String byteLines(List<String> lines, int maxChars, String fileName) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < lines.size(); n++) {
            StringBuilder line = new StringBuilder();
            // Bytes are signed: "é" (C3 A9) becomes "-61,-87", and "A" becomes "65".
            for (byte x : lines.get(n).getBytes(StandardCharsets.UTF_8)) line.append(line.length() > 0 ? "," : "").append(x);
            if (line.length() >= maxChars) fail(fileName + ":" + (n + 1) + ": line too long for the game's reader");
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    static byte[] png(int w, int h, String name) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The colour is the low 24 bits of the name's hashCode, so each name always gets the same
        // colour.
        int c = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, c);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** 0.1 s of silence: 8 kHz, 8-bit unsigned, mono PCM WAV. */
    static byte[] silentWav() {
        // 800 one-byte samples at 8000 Hz give the 0.1 s.
        int n = 800;
        byte[] b = new byte[44 + n];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int k = 0; k < 4; k++) System.arraycopy(tags[k].getBytes(StandardCharsets.US_ASCII), 0, b, at[k], 4);
        // The RIFF size counts everything after its own 8 bytes: 44 + n - 8.
        le(b, 4, 36 + n, 4);
        le(b, 16, 16, 4);     // fmt chunk size
        le(b, 20, 1, 2);      // PCM
        le(b, 22, 1, 2);      // mono
        le(b, 24, 8000, 4);   // sample rate
        le(b, 28, 8000, 4);   // byte rate
        le(b, 32, 1, 2);      // block align
        le(b, 34, 8, 2);      // bits per sample
        le(b, 40, n, 4);
        // For unsigned 8-bit PCM, 0x80 is the zero level.
        java.util.Arrays.fill(b, 44, b.length, (byte) 0x80);
        return b;
    }

    static void le(byte[] b, int at, int v, int len) {
        // Little-endian: v = 8000 with len 4 gives 40 1F 00 00.
        for (int k = 0; k < len; k++) b[at + k] = (byte) (v >> (8 * k));
    }

    static int val(String tok) {
        Integer v = names.get(tok);
        if (v != null) return v;
        try {
            return Integer.parseInt(tok);
        } catch (NumberFormatException e) {
            fail("unknown name " + tok);
            // Never reached, since fail always throws.
            return 0;
        }
    }

    static int ranged(String tok, int min, int max) {
        int v = val(tok);
        if (v < min || v > max) fail(tok + " is out of range");
        return v;
    }

    static void fail(String message) {
        // Outside file reading, where is "", so the message stands alone.
        throw new IllegalStateException(where + message);
    }
}
