import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * src/data/promo.txt -> the "more games" screen's files (read by Resources): "games" (byte count; per game UTF
 * code, short name id, short text id, UTF link), the text bank descriptor "text" and its strings "t_en" in
 * FontManager's format (one locale "en", one byte a character, one string group holding every name and text),
 * and one placeholder PNG a game.
 */
public final class Promo {
    public static void build(File source, Data jar) throws Exception {
        List<String> strings = new ArrayList<>();
        ByteArrayOutputStream games = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(games);
        List<String[]> entries = new ArrayList<>();
        String[] entry = null;
        for (String line : Files.readAllLines(new File(source, "promo.txt").toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] word = line.split("\\s+", 2);
            if (word[0].equals("game")) {
                String[] game = word[1].split("\\s+");
                entries.add(entry = new String[] {game[0], game[1], game[2], null, null, null});
            } else {
                entry[List.of("link", "name", "text").indexOf(word[0]) + 3] = word[1];
            }
        }
        out.writeByte(entries.size());
        for (String[] game : entries) {
            out.writeUTF(game[0]);
            out.writeShort(strings.size());
            strings.add(game[4]);
            out.writeShort(strings.size());
            strings.add(game[5]);
            out.writeUTF(game[3]);
            jar.put(game[1], box(Integer.parseInt(game[2], 16)));
        }
        jar.put("games", games.toByteArray());

        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        DataOutputStream group = new DataOutputStream(bank);
        int offset = 0;
        for (String s : strings) {
            group.writeShort(offset);
            offset += s.length();
        }
        group.writeShort(offset);
        for (String s : strings) {
            group.write(s.getBytes(StandardCharsets.ISO_8859_1));
        }
        jar.put("t_en", bank.toByteArray());

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(text);
        head.write(new byte[] {1, 0, 0, 0, 0}); // version 1, load mode 0 (one file a locale), charset mask 0
        head.writeShort(0); // no resident strings
        head.write(new byte[] {1, 0, 1}); // one locale, pages 0..0, groups 1..1
        head.write("en   ".getBytes(StandardCharsets.US_ASCII));
        head.write(new byte[] {1, 0}); // one byte a character, no flags
        head.writeByte(0); // group 1: page 0, no flags
        head.writeShort(strings.size());
        head.writeShort(offset);
        jar.put("text", text.toByteArray());
    }

    private static byte[] box(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, 63, 63);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
