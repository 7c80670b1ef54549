import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Builds each folder under the source root into a pack of the same name, in the format
 * ResourcePack reads: three big-endian ints (total size, index size, entry count), then per entry
 * a 4-byte length, the name and byte 13, then the entries back to back. A file named X.png is
 * stored raw as entry X; a file named X.grid is a map, compiled into the bytes loadMap reads and
 * stored as entry X; any other file is text, stored as UTF-8 with a leading BOM (decodeBytes drops
 * the first character) and CRLF line ends (the script and config readers split at CR).
 */
public class PackBuilder {
    public static void main(String[] args) throws IOException {
        File[] packs = new File(args[0]).listFiles(File::isDirectory);
        for (File pack : packs) {
            build(pack, new File(args[1], pack.getName() + ".pak"));
        }
    }

    static void build(File dir, File out) throws IOException {
        File[] files = dir.listFiles(File::isFile);
        Arrays.sort(files);
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (File f : files) {
            String name = f.getName();
            byte[] bytes = Files.readAllBytes(f.toPath());
            boolean raw = name.endsWith(".png") || name.endsWith(".grid");
            if (name.endsWith(".grid")) {
                bytes = compileGrid(new String(bytes, StandardCharsets.UTF_8).split("\r?\n"));
            } else if (!raw) {
                String text = "\uFEFF" + new String(bytes, StandardCharsets.UTF_8).replace("\r\n", "\n").replace("\n", "\r\n");
                bytes = text.getBytes(StandardCharsets.UTF_8);
            }
            if (raw) {
                name = name.substring(0, name.lastIndexOf('.'));
            }
            // The reader cuts an index record at any byte 13, so no length may hold one; a text
            // entry gets a trailing line feed and an image or map a trailing zero byte until none
            // does.
            while (hasCarriageReturn(bytes.length)) {
                bytes = Arrays.copyOf(bytes, bytes.length + 1);
                bytes[bytes.length - 1] = (byte) (raw ? 0 : '\n');
            }
            if (bytes.length >= 32768) {
                throw new IOException(f + ": entries must stay under 32768 bytes");
            }
            writeInt(index, bytes.length);
            index.write(name.getBytes(StandardCharsets.UTF_8));
            index.write(13);
            data.write(bytes);
        }
        try (FileOutputStream o = new FileOutputStream(out)) {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, 12 + index.size() + data.size());
            writeInt(header, index.size());
            writeInt(header, files.length);
            header.writeTo(o);
            index.writeTo(o);
            data.writeTo(o);
        }
    }

    /**
     * A map source: a line "cols rows tileWidth tileHeight", one line of cols characters per row,
     * then lines "X name". '.' is floor (tile 1), '#' is wall (tile 2, blocked by its negative
     * layer-0 byte), and a letter X is a trigger cell (tile 3) that runs the script "/name". The
     * output is the header bytes, two layer bytes per cell (layer 1 empty), then the trigger table:
     * a 2-byte cell index, a 1-byte name length and the name.
     */
    static byte[] compileGrid(String[] lines) {
        String[] head = lines[0].trim().split(" ");
        int cols = Integer.parseInt(head[0]);
        int rows = Integer.parseInt(head[1]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String h : head) {
            out.write(Integer.parseInt(h));
        }
        ByteArrayOutputStream triggers = new ByteArrayOutputStream();
        int count = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                char ch = lines[1 + r].charAt(c);
                out.write(ch == '.' ? 1 : ch == '#' ? -2 : 3);
                out.write(0);
                if (Character.isLetter(ch)) {
                    for (int i = 1 + rows; i < lines.length; i++) {
                        if (lines[i].startsWith(ch + " ")) {
                            byte[] name = lines[i].substring(2).trim().getBytes(StandardCharsets.UTF_8);
                            triggers.write((r * cols + c) >> 8);
                            triggers.write(r * cols + c);
                            triggers.write(name.length);
                            triggers.write(name, 0, name.length);
                            count++;
                        }
                    }
                }
            }
        }
        out.write(count);
        out.write(triggers.toByteArray(), 0, triggers.size());
        return out.toByteArray();
    }

    static boolean hasCarriageReturn(int n) {
        for (int i = 0; i < 4; i++) {
            if (((n >> (8 * i)) & 0xFF) == 13) {
                return true;
            }
        }
        return false;
    }

    static void writeInt(ByteArrayOutputStream o, int v) {
        o.write(v >>> 24);
        o.write(v >>> 16);
        o.write(v >>> 8);
        o.write(v);
    }
}
