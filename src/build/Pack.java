// Packs the readable data in src/main/data into the files that the game reads (formats: GameCanvas.loadTexts,
// loadResourceTable, Sprite, GameScreen.loadStage): lang.txt gives /lang.dat, each N.pak.txt gives /N.pak and
// root.txt gives loose files at the jar root. Pictures are flat placeholders, sounds placeholder data.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Pack
{
    public static void main(String[] args) throws Exception
    {
        // The first argument is the folder of readable data and the second the output folder,
        // which is created when absent.
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        ByteArrayOutputStream lang = new ByteArrayOutputStream();
        DataOutputStream texts = new DataOutputStream(lang);
        List<String> lines = Files.readAllLines(new File(in, "lang.txt").toPath(), StandardCharsets.UTF_8);
        // lang.dat is an int count followed by one writeUTF string per line, so each line must
        // stay within writeUTF's 65535-byte limit.
        texts.writeInt(lines.size());
        for (String line : lines) {
            // A literal backslash-n in the text becomes a real line break.
            texts.writeUTF(line.replace("\\n", "\n"));
        }
        Files.write(new File(out, "lang.dat").toPath(), lang.toByteArray());
        for (File list : in.listFiles()) {
            String name = list.getName();
            if (name.endsWith(".pak.txt")) {
                // Dropping the four characters ".txt" turns "3.pak.txt" into the archive name
                // "3.pak".
                Files.write(new File(out, name.substring(0, name.length() - 4)).toPath(), archive(entries(in, list)));
            } else if (name.equals("root.txt")) {
                for (Map.Entry<String, byte[]> entry : entries(in, list).entrySet()) {
                    Files.write(new File(out, entry.getKey()).toPath(), entry.getValue());
                }
            }
        }
    }

    // one entry a line: "sprite NAME W H FRAMES RRGGBB", "png NAME.png W H RRGGBB", "sound NAME" or "map N"
    static Map<String, byte[]> entries(File dir, File list) throws Exception
    {
        // Insertion order is kept because archive lays out offsets and data in this order; a
        // repeated name replaces the earlier data but keeps its first position.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String line : Files.readAllLines(list.toPath())) {
            // A blank line splits to one empty field and matches no kind, so it is skipped.
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("sprite")) {
                int frames = Integer.parseInt(f[4]);
                // The table holds a frame count, then width and height, then two zero bytes per
                // frame, then two zero bytes, then width and height again; for 2 frames of 16x8 it
                // is [2,16,8,0,0,0,0,0,0,16,8].
                byte[] table = new byte[3 + 2 * frames + 4];
                table[0] = (byte) frames;
                // Width and height are cast to single bytes, so values above 255 wrap.
                table[1] = table[table.length - 2] = (byte) Integer.parseInt(f[2]);
                table[2] = table[table.length - 1] = (byte) Integer.parseInt(f[3]);
                entries.put(f[1] + ".sprite", table);
                entries.put(f[1] + ".png", png(f[2], f[3], f[5]));
            } else if (f[0].equals("png")) {
                entries.put(f[1], png(f[2], f[3], f[4]));
            } else if (f[0].equals("sound")) {
                entries.put(f[1] + ".sound", new byte[] {2, 74, 58, 64});
            } else if (f[0].equals("map")) {
                entries.put(f[1] + ".map", map(Files.readAllLines(new File(dir, f[1] + ".map.txt").toPath())));
            }
        }
        return entries;
    }

    static byte[] png(String width, String height, String rgb) throws Exception
    {
        BufferedImage image = new BufferedImage(Integer.parseInt(width), Integer.parseInt(height), BufferedImage.TYPE_INT_ARGB);
        // The alpha byte is forced to ff, so every placeholder picture is fully opaque.
        int argb = 0xff000000 | Integer.parseInt(rgb, 16);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // rows of text, a character a tile: '.' empty, 0-9 a-f solid tiles 0..15, A-L spawn markers 16..27
    static byte[] map(List<String> rows) throws Exception
    {
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(map);
        // The width comes from the first row, so a shorter later row throws
        // StringIndexOutOfBoundsException.
        int width = rows.get(0).length();
        out.writeInt(width);
        out.writeInt(rows.size());
        // Tiles are written column by column: rows "a." and "B1" give 2, 2, then 10, 17, 255, 1.
        for (int column = 0; column < width; column++) {
            for (String row : rows) {
                char c = row.charAt(column);
                // -1 and any character that is not a hex digit are written as the byte 0xFF; an
                // upper-case letter always takes the marker branch, so 'A' is 16 and not the hex
                // value 10.
                out.writeByte(c == '.' ? -1 : Character.isUpperCase(c) ? c - 'A' + 16 : Character.digit(c, 16));
            }
        }
        return map.toByteArray();
    }

    static byte[] archive(Map<String, byte[]> entries) throws Exception
    {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(table);
        int offset = 0;
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            out.writeUTF(entry.getKey());
            // Offsets count from the start of the data that follows the header, not from the start
            // of the file.
            out.writeInt(offset);
            out.writeShort(entry.getValue().length);
            offset += entry.getValue().length;
        }
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        out = new DataOutputStream(pak);
        // The header length counts both shorts plus the table; one 100-byte "a.png" entry gives a
        // 13-byte table, 17 here, and a 117-byte file.
        out.writeShort(4 + table.size());
        out.writeShort(entries.size());
        table.writeTo(out);
        for (byte[] data : entries.values()) {
            out.write(data);
        }
        return pak.toByteArray();
    }
}
