import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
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

/**
 * Packs the game's data containers from their readable sources: java src/build/Pack.java SOURCES OUT.
 * A folder SOURCES/x becomes OUT/x.dat, a DataArchive (ralrarex.android.io.DataArchive) with one
 * entry per file. Sources are turned into entries by their names:
 * - a.txt: text; lines starting with '#' and blank lines are dropped, no newline after the last line.
 * - a.png.txt: the image a.png, drawn: a first line "w h", then "x y w h rrggbb [word]" per solid
 *   shape (a diamond for "^rrggbb"), the word written on it in black or white, whichever reads better.
 * - a.wav.txt: the sound a.wav, "hz ms" per tone (8 kHz, 8-bit mono PCM).
 * - a.spr: the sprite a (below); with a line "table b", its images go to a and its animations to b.
 * - anything else is taken as it is.
 * A file SOURCES/x.spr becomes OUT/x.dat, a sprite in the form ralrarex.android.ui.Sprite reads:
 * int image count, per image int length + PNG; int animation count, per animation int frame count,
 * per frame int part count, per part 8 ints {0, image, srcX, srcY, width, height, dx, dy}.
 * Its source lines: "image w h" starts an image, drawn by the shape lines that follow (as above);
 * "anim" starts an animation; "frame i sx sy w h dx dy ..." is a frame of it, 7 ints per part;
 * "grid n f w h dx dy seed [diamond]" adds n animations of f frames, each frame one part w x h
 * drawn at (dx, dy), on an image of their own: a solid rectangle (or diamond) per frame, coloured
 * per animation (seed shifts the colours), frames a shade apart, each with its frame number.
 * All numbers in the containers are big-endian.
 */
public class Pack {
    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : sorted(new File(args[0]))) {
            if (f.isDirectory())
                Files.write(new File(out, f.getName() + ".dat").toPath(), archive(f));
            else if (f.getName().endsWith(".spr"))
                Files.write(new File(out, f.getName().replace(".spr", ".dat")).toPath(), concat(sprite(lines(f))));
        }
    }

    static File[] sorted(File dir) {
        File[] fs = dir.listFiles();
        Arrays.sort(fs);
        return fs;
    }

    /** int 0, int payload length, int count, count names (int length + bytes), count offsets, count sizes, count flags, payload (entry = int length + bytes). */
    static byte[] archive(File dir) throws IOException {
        List<String> names = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        for (File f : sorted(dir)) {
            String n = f.getName();
            if (n.endsWith(".spr")) {
                List<String> spec = lines(f);
                byte[][] parts = sprite(spec);
                String[] t = spec.get(0).split(" ");
                names.add(n.substring(0, n.length() - 4));
                data.add(t[0].equals("table") ? parts[0] : concat(parts));
                if (t[0].equals("table")) {
                    names.add(t[1]);
                    data.add(parts[1]);
                }
            } else if (n.endsWith(".png.txt") || n.endsWith(".wav.txt")) {
                names.add(n.substring(0, n.length() - 4));
                data.add(n.endsWith(".png.txt") ? png(lines(f)) : wav(lines(f)));
            } else {
                names.add(n);
                data.add(n.endsWith(".txt") ? String.join("\n", lines(f)).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(f.toPath()));
            }
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(payload);
        int[] offsets = new int[data.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = p.size();
            p.writeInt(data.get(i).length);
            p.write(data.get(i));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(0);
        o.writeInt(payload.size());
        o.writeInt(names.size());
        for (String n : names) {
            o.writeInt(n.length());
            o.writeBytes(n);
        }
        for (int off : offsets)
            o.writeInt(off);
        for (byte[] d : data)
            o.writeInt(d.length);
        o.write(new byte[names.size()]);
        payload.writeTo(o);
        return bytes.toByteArray();
    }

    /** The lines of a source, without comments and blank lines. */
    static List<String> lines(File f) throws IOException {
        List<String> r = new ArrayList<>();
        for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            if (!s.isBlank() && !s.startsWith("#"))
                r.add(s);
        return r;
    }

    static byte[] concat(byte[][] parts) {
        byte[] r = Arrays.copyOf(parts[0], parts[0].length + parts[1].length);
        System.arraycopy(parts[1], 0, r, parts[0].length, parts[1].length);
        return r;
    }

    /** The images part and the animations part of a sprite. */
    static byte[][] sprite(List<String> spec) throws IOException {
        List<byte[]> images = new ArrayList<>();
        List<List<int[]>> anims = new ArrayList<>();
        List<String> image = null;
        for (String s : spec) {
            String[] v = s.split(" ");
            if (!v[0].matches("-?\\d+") && image != null) {
                images.add(png(image));
                image = null;
            }
            if (v[0].equals("image"))
                (image = new ArrayList<>()).add(v[1] + " " + v[2]);
            else if (v[0].equals("anim"))
                anims.add(new ArrayList<>());
            else if (v[0].equals("frame"))
                anims.get(anims.size() - 1).add(Arrays.stream(v).skip(1).mapToInt(Integer::parseInt).toArray());
            else if (v[0].equals("grid")) {
                int n = Integer.parseInt(v[1]), f = Integer.parseInt(v[2]), w = Integer.parseInt(v[3]), h = Integer.parseInt(v[4]);
                List<String> g = new ArrayList<>(List.of(f * w + " " + n * h));
                for (int a = 0; a < n; a++) {
                    List<int[]> frames = new ArrayList<>();
                    for (int i = 0; i < f; i++) {
                        float[] hsb = { (a + Integer.parseInt(v[7])) * 0.382f % 1, 0.6f, 0.95f - 0.4f * i / f };
                        g.add(i * w + " " + a * h + " " + w + " " + h + " " + (v.length > 8 ? "^" : "") + Integer.toHexString(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) & 0xFFFFFF) + " " + i);
                        frames.add(new int[] { images.size(), i * w, a * h, w, h, Integer.parseInt(v[5]), Integer.parseInt(v[6]) });
                    }
                    anims.add(frames);
                }
                images.add(png(g));
            } else if (image != null)
                image.add(s);
        }
        if (image != null)
            images.add(png(image));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(images.size());
        for (byte[] p : images) {
            o.writeInt(p.length);
            o.write(p);
        }
        int split = o.size();
        o.writeInt(anims.size());
        for (List<int[]> a : anims) {
            o.writeInt(a.size());
            for (int[] fr : a) {
                o.writeInt(fr.length / 7);
                for (int i = 0; i < fr.length; i++) {
                    if (i % 7 == 0)
                        o.writeInt(0);
                    o.writeInt(fr[i]);
                }
            }
        }
        byte[] all = b.toByteArray();
        return new byte[][] { Arrays.copyOf(all, split), Arrays.copyOfRange(all, split, all.length) };
    }

    /** A shape's colour "^rrggbb" makes it a diamond filling its rectangle. */
    static byte[] png(List<String> spec) throws IOException {
        String[] size = spec.get(0).split(" ");
        BufferedImage img = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (String s : spec.subList(1, spec.size())) {
            String[] v = s.split(" ", 6);
            int x = Integer.parseInt(v[0]), y = Integer.parseInt(v[1]), w = Integer.parseInt(v[2]), h = Integer.parseInt(v[3]);
            Color c = new Color(Integer.parseInt(v[4].replace("^", ""), 16));
            g.setColor(c);
            if (v[4].startsWith("^"))
                g.fillPolygon(new int[] { x + w / 2, x + w, x + w / 2, x }, new int[] { y, y + h / 2, y + h, y + h / 2 }, 4);
            else
                g.fillRect(x, y, w, h);
            if (v.length > 5)
                word(g, v[5], x, y, w, h, c);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** A word centred on a shape, as large as fits. */
    static void word(Graphics2D g, String word, int x, int y, int w, int h, Color c) {
        int size = Math.min(h * 3 / 4, 24);
        FontMetrics m;
        do {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            m = g.getFontMetrics();
        } while (m.stringWidth(word) > w - 2 && --size > 6);
        g.setColor(c.getRed() * 3 + c.getGreen() * 6 + c.getBlue() > 1280 ? Color.BLACK : Color.WHITE);
        g.drawString(word, x + (w - m.stringWidth(word)) / 2, y + (h - m.getHeight()) / 2 + m.getAscent());
    }

    /** RIFF WAVE, 8000 Hz, 8-bit unsigned mono: square-wave tones at half volume. */
    static byte[] wav(List<String> spec) throws IOException {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (String s : spec) {
            String[] v = s.split(" ");
            int hz = Integer.parseInt(v[0]), n = Integer.parseInt(v[1]) * 8;
            for (int i = 0; i < n; i++)
                pcm.write(hz == 0 ? 128 : (i * hz * 2 / 8000) % 2 == 0 ? 160 : 96);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeBytes("RIFF");
        o.writeInt(Integer.reverseBytes(36 + pcm.size()));
        o.writeBytes("WAVEfmt ");
        o.writeInt(Integer.reverseBytes(16));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeInt(Integer.reverseBytes(8000));
        o.writeInt(Integer.reverseBytes(8000));
        o.writeShort(Short.reverseBytes((short) 1));
        o.writeShort(Short.reverseBytes((short) 8));
        o.writeBytes("data");
        o.writeInt(Integer.reverseBytes(pcm.size()));
        pcm.writeTo(o);
        return b.toByteArray();
    }
}
