/*
 * Build step: packs the plain-text resource sources into the three files the game reads from the
 * root of the jar. Run as: java src/build/Pack.java SRCDIR OUTDIR
 *   SRCDIR/images.txt -> OUTDIR/r0: 97 ints (offset of each resource, -1 unused, entry 40 the
 *                        negated size of "40", entry 96 the length of r0), then the data:
 *                        blank one-colour PNGs and silent MIDI clips
 *   SRCDIR/texts.txt  -> OUTDIR/l0: locale code, locale name, 162 string offsets, 162 strings
 *   SRCDIR/levels.txt -> OUTDIR/40: the level data read by buildTrack
 * All numbers are big-endian, as DataOutputStream writes them. Plain JDK only.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class Pack {

    public static void main(String[] args) throws IOException {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        byte[] levels = levels(lines(new File(src, "levels.txt")));
        Files.write(new File(out, "40").toPath(), levels);
        Files.write(new File(out, "r0").toPath(), resources(lines(new File(src, "images.txt")), levels.length));
        Files.write(new File(out, "l0").toPath(), texts(lines(new File(src, "texts.txt"))));
    }

    /** The lines of a source file, without blank lines and lines starting with #. */
    static List<String> lines(File file) throws IOException {
        List<String> list = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                list.add(line);
            }
        }
        return list;
    }

    /** The words of a line, without a trailing # comment. */
    static String[] words(String line) {
        return line.replaceAll("#.*", "").trim().split("\\s+");
    }

    /** r0: header of 97 offsets, then the pictures and sounds in id order. */
    static byte[] resources(List<String> lines, int levelSize) throws IOException {
        byte[][] data = new byte[96][];
        for (String line : lines) {
            String[] w = words(line);
            int id = Integer.parseInt(w[0]);
            if (w[1].equals("midi")) {
                data[id] = midi();
            } else {
                data[id] = png(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3], 16));
            }
        }
        int[] offsets = new int[97];
        Arrays.fill(offsets, -1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int k = 0; k < 96; k++) {
            if (data[k] != null) {
                offsets[k] = 97 * 4 + body.size();
                body.write(data[k]);
            }
        }
        offsets[40] = -levelSize;
        offsets[96] = 97 * 4 + body.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int offset : offsets) {
            out.writeInt(offset);
        }
        body.writeTo(out);
        return bytes.toByteArray();
    }

    /** A blank placeholder picture: a PNG of one flat colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A silent sound: MIDI format 0, one track of a 192-tick wait (1 s at 120 bpm) and its end. */
    static byte[] midi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0};
    }

    /** l0: "en-GB", "English", the offset of each of the 162 texts, then the texts. */
    static byte[] texts(List<String> lines) throws IOException {
        String[] texts = new String[162];
        Arrays.fill(texts, "");
        for (String line : lines) {
            int equals = line.indexOf('=');
            texts[Integer.parseInt(line.substring(0, equals).trim())] = line.substring(equals + 1);
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        out.writeUTF("en-GB");
        out.writeUTF("English");
        int base = head.size() + 162 * 4;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream strings = new DataOutputStream(body);
        for (String text : texts) {
            out.writeInt(base + body.size());
            strings.writeUTF(text);
        }
        body.writeTo(out);
        return head.toByteArray();
    }

    /** 40: the level count, a 2-byte offset per level (from the end of that offset), the levels. */
    static byte[] levels(List<String> lines) throws IOException {
        List<List<String>> groups = new ArrayList<>();
        for (String line : lines) {
            String[] w = words(line);
            if (w[0].equals("level")) {
                groups.add(new ArrayList<>());
            } else {
                groups.get(groups.size() - 1).add(line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(groups.size());
        for (int i = 0; i < groups.size(); i++) {
            // Level i starts at 1 + 2 * count + body.size(); its offset field ends at 1 + 2 * i + 2.
            out.writeShort(2 * (groups.size() - i - 1) + body.size());
            body.write(level(groups.get(i)));
        }
        body.writeTo(out);
        return bytes.toByteArray();
    }

    /** One level: sky, seed, cones, the track objects, then the pickups. */
    static byte[] level(List<String> lines) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        ByteArrayOutputStream pickups = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        DataOutputStream obj = new DataOutputStream(objects);
        DataOutputStream pick = new DataOutputStream(pickups);
        int objectCount = 0;
        int pickupCount = 0;
        for (String line : lines) {
            String[] w = words(line);
            switch (w[0]) {
                case "sky":
                    for (int i = 1; i <= 3; i++) {
                        out.writeInt(Integer.parseInt(w[i], 16));
                    }
                    break;
                case "seed":
                    out.writeShort(Integer.parseInt(w[1]));
                    break;
                case "cones":
                    for (int i = 1; i <= 3; i++) {
                        out.writeByte(Integer.parseInt(w[i]));
                    }
                    break;
                case "object": {
                    int type = Integer.parseInt(w[1]);
                    obj.writeByte(type);
                    obj.writeShort(Integer.parseInt(w[2]) / 4);
                    obj.writeByte(Integer.parseInt(w[3]) / 4);
                    objectCount++;
                    break;
                }
                case "pickup": {
                    int type = Integer.parseInt(w[1]);
                    pick.writeByte(type);
                    pick.writeShort(Integer.parseInt(w[2]) / 4);
                    // A stack of three fills three pickup slots from one record.
                    pickupCount += type == 27 ? 3 : 1;
                    break;
                }
                default:
                    break;
            }
        }
        out.writeByte(objectCount);
        objects.writeTo(out);
        out.writeByte(pickupCount);
        pickups.writeTo(out);
        return head.toByteArray();
    }
}
